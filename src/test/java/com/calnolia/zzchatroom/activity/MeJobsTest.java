/*
 * Tests the 我 tab and the screens it leads to: the profile and scores, the QR card, profile
 * editing through EditActivity and the wheel pickers, the checks on each field, offline refusals,
 * avatar choice, settings, logout, the resources tab, and where a clicked push notification leads.
 * Most tests log in through AppHost against a fresh ChatServer, then check what the app sent by
 * reading the server's State and its MeActs.Me area, which holds the profiles and push
 * registrations. Activities started for a result are not connected to their caller when run this
 * way, so forResult starts them through the host and hands their result back; edit and wheel build
 * on it. tearDown's stop has to run before the next test.
 */
package com.calnolia.zzchatroom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.AppHost;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.encrypt.DESA;
import com.calnolia.zzchatroom.receiver.MiPushCustomReceiver;
import com.calnolia.zzchatroom.util.PreferencesUtils;
import com.calnolia.zzchatroom.util.ToolUtils;
import com.calnolia.zzchatroom.wheel.widget.base.WheelView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import chatserver.MeActs;
import chatserver.State;

/** My profile, editing it, avatar, settings, the resources tab and push. */
@RunWith(RobolectricTestRunner.class)
public class MeJobsTest {
    /**
     * This is the uid that the server's State holds for the account most tests log in with.
     */
    private static final String ALICE = "100003";
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * It looks up the server's area for 我 requests by its class, so tests can read the saved
     * profiles and push records after the app's calls.
     */
    private MeActs.Me me() {
        return host.server.getState().area(MeActs.Me.class);
    }

    private MyActivity myTab(MainActivity main) throws Exception {
        // MainActivity's tab 4 holds MyActivity.
        MyActivity my = (MyActivity) host.tab(main, 4);
        TextView name = (TextView) my.findViewById(R.id.tv_nickname);
        // The nickname appears only after the getowninfo reply fills the page; 小李 is the nickname
        // the server starts with for this account.
        assertTrue(host.waitUntil(() -> "小李".equals(name.getText().toString()), 5000));
        return my;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Runs the activity the click starts for a result, lets it act, and hands its result back to the caller. */
    private <T extends Activity> void forResult(Activity caller, View click, Class<T> cls, java.util.function.Consumer<T> act) {
        click.performClick();
        // The intent is taken before any pump, because pump would drain this queue and start the
        // activity itself with no link back to the caller.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), started.getComponent().getClassName());
        // Starting it through the host registers its controller, so later pumps close it once it
        // finishes.
        T screen = host.start(cls, started);
        act.accept(screen);
        // This runs whatever act posted, so a finish triggered by a reply has taken effect before
        // the check.
        host.pump();
        assertTrue(screen.isFinishing());
        // The activity's result code and intent are passed to the caller's onActivityResult, which
        // stands in for the result the caller would get back.
        shadowOf(caller).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private void edit(EditMyDataActivity data, int field, String value) {
        // Each field row opens EditActivity; the save button sends the value, and the wait covers
        // checks that ask the server first, such as the email check.
        forResult(data, data.findViewById(field), EditActivity.class, e -> {
            ((EditText) e.findViewById(R.id.edit_seting)).setText(value);
            e.findViewById(R.id.rightButton).performClick();
            host.waitUntil(e::isFinishing, 5000);
        });
    }

    private void wheel(EditMyDataActivity data, int row, String flag, int index) {
        // The "city" flag opens the three-level province, city and district picker; every other
        // flag opens the single-wheel picker.
        Class<? extends Activity> cls = "city".equals(flag) ? MainWheelActivity.class : MyWheelSelectActivity.class;
        forResult(data, data.findViewById(row), cls, w -> {
            assertEquals(flag, w.getIntent().getStringExtra("flag"));
            boolean city = w instanceof MainWheelActivity;
            ((WheelView) w.findViewById(city ? R.id.id_province : R.id.id_province_wheel)).setCurrentItem(index);
            w.findViewById(city ? R.id.btn_confirm : R.id.btn_confirm_wheel).performClick();
        });
    }

    /** The 我 tab shows my profile and scores from getowninfo; 我的名片 is a QR code of DESA(uid). */
    @Test
    public void profileScoresAndQrCard() throws Exception {
        MainActivity main = host.logIn("alice", "alice123");
        MyActivity my = myTab(main);
        // The account starts with 100 points, which the tab shows as LV1.
        assertEquals("100", text(my, R.id.tv_zz_score));
        assertEquals("LV1", text(my, R.id.tv_lv));

        // scores moved on the server show at the next visit
        host.server.getState().user(ALICE).score = 450;
        me().add(host.server.getState().user(ALICE), "merits_score", "3"); // three likes of her 工业
        // Switching to another tab and back makes MyActivity ask for the profile again.
        host.tab(main, 0);
        host.tab(main, 4);
        assertTrue(host.waitUntil(() -> "450".equals(text(my, R.id.tv_zz_score)), 5000));
        // At 450 points the level shown is LV3.
        assertEquals("LV3", text(my, R.id.tv_lv));
        assertEquals("3", text(my, R.id.gongye));

        my.findViewById(R.id.tv_visiting).performClick();
        Dialog card = ShadowDialog.getLatestDialog();
        assertEquals("小李", ((TextView) card.findViewById(R.id.tv_my_nickname)).getText().toString());
        // The card's bitmap is read pixel by pixel and decoded with ZXing, so the test checks the
        // code itself and not just the image.
        Bitmap qr = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.qr_image)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        // The QR text is DESA-encrypted; decrypting it gives back the uid.
        assertEquals(ALICE, DESA.decrypt(code));
    }

    /** Waits until the 65 keywords are saved locally, which the profile editor's wheels read. */
    private boolean keywordsSaved() {
        // It polls the local database that the login fills in the background.
        return host.waitUntil(() -> {
            try {
                // Until the table is created, findAll may throw; the catch treats that as not
                // saved yet.
                return AppContext.myDbUtils.findAll(com.calnolia.zzchatroom.bean.RscrBean.class).size() == 65;
            } catch (Exception e) {
                return false;
            }
        }, 10000);
    }

    /** Text fields through EditActivity, picks through the wheels, saved by modifyuserparam. */
    @Test
    public void editProfileSavedOnServer() throws Exception {
        MainActivity main = host.logIn("alice", "alice123");
        // The wheels read their items from the local keyword table, so the editor is opened only
        // after all 65 rows are saved.
        assertTrue(keywordsSaved());
        MyActivity my = myTab(main);
        my.findViewById(R.id.tv_more).performClick();
        EditMyDataActivity data = host.waitFor(EditMyDataActivity.class, 5000);
        assertEquals("小李", text(data, R.id.etNackeName));

        edit(data, R.id.etNackeName, "李小白");
        edit(data, R.id.etQQ, "123456");
        edit(data, R.id.etTele, "13800001111");
        edit(data, R.id.etImpressions, "画图的人");
        edit(data, R.id.etEmail, "alice@example.com");
        // Changing the email shows a notice about the activation mail; it is checked right away,
        // before later toasts replace it.
        assertEquals("系统已向修改的邮箱发送激活邮件", ShadowToast.getTextOfLatestToast());
        assertEquals("alice@example.com", text(data, R.id.etEmail));
        wheel(data, R.id.rlSex, "sex", 1);
        wheel(data, R.id.rlEducationalBackground, "educationbackground", 4);
        // City index 2 shows 河北省 with its first city and district, as the next assertions check.
        wheel(data, R.id.rlAddress, "city", 2);
        assertEquals("女", text(data, R.id.etSex));
        assertEquals("本科", text(data, R.id.etEducationalBackground));
        assertEquals("河北省,石家庄市,长安区", text(data, R.id.etAddress));
        ((CheckBox) data.findViewById(R.id.ckQQ)).setChecked(true);

        // A single save sends every field edited above to the server together.
        data.findViewById(R.id.rightButton).performClick();
        assertTrue(host.toasted("保存成功", 5000));
        assertTrue(data.isFinishing());
        State.User alice = host.server.getState().user(ALICE);
        assertEquals("李小白", alice.nickname);
        JSONObject p = me().profiles.get(ALICE);
        assertEquals("123456", p.getString("qq"));
        // A checked ckQQ box is sent as is_show_qq "0".
        assertEquals("0", p.getString("is_show_qq"));
        assertEquals("13800001111", p.getString("tel"));
        assertEquals("alice@example.com", p.getString("email"));
        assertEquals("1", p.getString("sex"));
        // The wheel picks are saved as the server's ids and not as the text shown.
        assertEquals("21305", p.getString("education"));
        assertEquals("20003", p.getString("province_sid"));
        assertEquals("30031", p.getString("city_sid"));
        assertEquals("40031", p.getString("area_sid"));
        // The 感念 field is stored under the key "signutre".
        assertEquals("画图的人", p.getString("signutre"));

        // back on the 我 tab: the saved profile
        host.tab(main, 0);
        host.tab(main, 4);
        assertTrue(host.waitUntil(() -> "李小白".equals(text(my, R.id.tv_nickname)), 5000));
        assertEquals("河北省,石家庄市,长安区", text(my, R.id.tv_address));
        assertEquals("画图的人", text(my, R.id.tv_signer));
    }

    /** 台湾省's only city 台北市 has no districts: no district is kept from the last city, and the area saves empty. */
    @Test
    public void cityWithoutDistrictsSavesNoArea() throws Exception {
        MainActivity main = host.logIn("alice", "alice123");
        assertTrue(keywordsSaved());
        myTab(main).findViewById(R.id.tv_more).performClick();
        EditMyDataActivity data = host.waitFor(EditMyDataActivity.class, 5000);
        // Index 31 is 台湾省, whose only city is 台北市.
        wheel(data, R.id.rlAddress, "city", 31); // 台湾省
        // The trailing comma marks an empty district.
        assertEquals("台湾省,台北市,", text(data, R.id.etAddress));

        data.findViewById(R.id.rightButton).performClick();
        assertTrue(host.toasted("保存成功", 5000));
        JSONObject p = me().profiles.get(ALICE);
        assertEquals("20032", p.getString("province_sid"));
        assertEquals("30321", p.getString("city_sid"));
        // area_sid is sent empty rather than carried over from the city picked before.
        assertEquals("", p.getString("area_sid"));
    }

    /** Each mistake EditActivity checks, a taken email (checkemail "2") and a taken nickname (modifyuserparam "0"). */
    @Test
    public void editMistakes() throws Exception {
        MainActivity main = host.logIn("alice", "alice123");
        // Giving another account this email makes the email check report it as taken.
        me().profile(host.server.getState().user("100004")).put("email", "bob@example.com");
        // Each row lists the field title that picks EditActivity's rule, the typed value, and the
        // toast expected when it is refused.
        String[][] cases = {
                {"昵称", "", "昵称不能为空"},
                {"昵称", "李", "昵称不能少于两个字"},
                {"昵称", "李#白", "昵称不能输入特殊字符"},
                {"Q Q", "123", "QQ号码应为4-16位的数字"},
                {"姓名", "王", "真实姓名不能少于两个字"},
                {"姓名", "王@五", "姓名不能输入特殊字符"},
                {"邮箱", "alice@", "邮箱设置不正确，请重新设置"},
                {"邮箱", "bob@example.com", "该邮箱已经注册，请重新填写邮箱"},
                {"单位", "公司$", "公司名称不能输入特殊字符"},
                {"手机", "12345", "手机号7-12位"},
                {"毕业院校", "大学#", "学校名称不能输入特殊字符"},
                {"所学专业", "建筑%", "专业名称不能输入特殊字符"},
                {"感念", "好\uD83D\uDE00", "感念不能输入特殊字符"},
        };
        for (String[] c : cases) {
            // EditActivity is started directly; the title extra selects which checks apply, and
            // price is left empty.
            EditActivity e = host.start(EditActivity.class, new Intent().putExtra("title", c[0]).putExtra("price", ""));
            ((EditText) e.findViewById(R.id.edit_seting)).setText(c[1]);
            e.findViewById(R.id.rightButton).performClick();
            assertTrue(c[0] + " " + c[1], host.toasted(c[2], 5000));
            // A refused value keeps the editor open.
            assertFalse(e.isFinishing());
        }

        MyActivity my = myTab(main);
        my.findViewById(R.id.tv_more).performClick();
        EditMyDataActivity data = host.waitFor(EditMyDataActivity.class, 5000);
        ((EditText) data.findViewById(R.id.etNackeName)).setText("老张");
        data.findViewById(R.id.rightButton).performClick();
        assertTrue(host.toasted("昵称已存在", 5000));
        assertFalse(data.isFinishing());
        // Neither the server nor the locally cached OwnInfo took the refused nickname.
        assertEquals("小李", host.server.getState().user(ALICE).nickname);
        assertEquals("小李", AppContext.myDbUtils.findFirst(com.calnolia.zzchatroom.bean.OwnInfo.class).getUsername());
    }

    /** Without a network the profile save, a wheel pick and an avatar pick stop with a toast. */
    @Test
    public void noNetworkChecks() throws Exception {
        MainActivity main = host.logIn("alice", "alice123");
        MyActivity my = myTab(main);
        my.findViewById(R.id.tv_more).performClick();
        EditMyDataActivity data = host.waitFor(EditMyDataActivity.class, 5000);
        // The network is removed only after the editor is open, so each check below happens at the
        // moment of the action.
        shadowOf((ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);

        ((EditText) data.findViewById(R.id.etNackeName)).setText("李小白");
        data.findViewById(R.id.rightButton).performClick();
        assertEquals("请检查当前网络连接", ShadowToast.getTextOfLatestToast());
        assertFalse(data.isFinishing());

        data.findViewById(R.id.rlSex).performClick();
        MyWheelSelectActivity sex = host.waitFor(MyWheelSelectActivity.class, 5000);
        // Toasts are reset because the same text was already shown, and the assertion must see the
        // one the wheel itself raises.
        ShadowToast.reset();
        sex.findViewById(R.id.btn_confirm_wheel).performClick();
        assertEquals("请检查当前网络连接", ShadowToast.getTextOfLatestToast());
        assertFalse(sex.isFinishing());

        SetMyHeadPhotosActivity head = host.start(SetMyHeadPhotosActivity.class, new Intent());
        ((GridView) head.findViewById(R.id.gv_head_photos)).performItemClick(null, 0, 0);
        assertEquals("请检查网络是否正常连接", ShadowToast.getTextOfLatestToast());
        // After a pump, the server still holds the old nickname and head icon, so nothing was
        // sent.
        host.pump();
        assertEquals("小李", host.server.getState().user(ALICE).nickname);
        assertEquals("72", host.server.getState().user(ALICE).headicon);
    }

    /** A built-in avatar picked in SetMyHeadPhotosActivity becomes my head icon. */
    @Test
    public void changeAvatar() throws Exception {
        MainActivity main = host.logIn("alice", "alice123");
        MyActivity my = myTab(main);
        forResult(main, my.findViewById(R.id.personal_icon), SetMyHeadPhotosActivity.class, s -> {
            GridView grid = (GridView) s.findViewById(R.id.gv_head_photos);
            // The grid lists 120 built-in avatars, and the item names start at "1", so position 4
            // holds "5".
            assertEquals(120, grid.getAdapter().getCount());
            assertEquals("5", grid.getAdapter().getItem(4));
            grid.performItemClick(null, 4, 4);
            host.waitUntil(s::isFinishing, 5000);
        });
        assertEquals("头像设置成功", ShadowToast.getTextOfLatestToast());
        assertEquals("5", host.server.getState().user(ALICE).headicon);
        // The new icon is also held in AppContext.own, from which the app shows it.
        assertEquals("5", AppContext.own.getHead_icon());
    }

    /** The push switches (setreceivepushmsg), clearing the cache, the update check. */
    @Test
    public void settingsPushSwitchesCacheAndUpdate() throws Exception {
        MainActivity main = host.logIn("alice", "alice123");
        MyActivity my = myTab(main);
        my.findViewById(R.id.iv_setting).performClick();
        SettingActivity setting = host.waitFor(SettingActivity.class, 5000);
        assertEquals("注销登录", text(setting, R.id.bt_logout));
        CheckBox chat = (CheckBox) setting.findViewById(R.id.close_push_pindao);
        CheckBox friend = (CheckBox) setting.findViewById(R.id.close_push_firnd);
        // Both push switches start on.
        assertTrue(chat.isChecked() && friend.isChecked());
        chat.performClick();
        friend.performClick();
        // Turning off chat and friend pushes sends setreceivepushmsg, and the server records each
        // as "0".
        assertTrue(host.waitUntil(() -> me().push.containsKey(ALICE) && "0".equals(me().push.get(ALICE).chat)
                && "0".equals(me().push.get(ALICE).friend), 5000));
        friend.performClick();
        // Turning friend pushes back on sends "1" again.
        assertTrue(host.waitUntil(() -> "1".equals(me().push.get(ALICE).friend), 5000));
        // The same choices are stored locally under the keys pindao and firnd.
        assertFalse(PreferencesUtils.getBoolean(setting, "pindao", true));
        assertTrue(PreferencesUtils.getBoolean(setting, "firnd", false));

        File cached = new File(ToolUtils.IMAGE_PATH, "x.jpg");
        cached.getParentFile().mkdirs();
        // A file is written into the app's image cache so the clear can be checked.
        Files.write(cached.toPath(), new byte[2048]);
        setting.findViewById(R.id.clear_cache).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("清除应用缓存,将删除已下载的文件和图片,是否继续?", ((TextView) ask.findViewById(R.id.tv_msg)).getText().toString());
        ask.findViewById(R.id.btn_right).performClick();
        assertTrue(host.toasted("清理缓存成功", 5000));
        assertFalse(cached.exists());

        // The server is set to offer version 9.0, and the update check should then show that
        // version in a dialog.
        host.server.setUpdate("9.0", false, "新版本");
        setting.findViewById(R.id.tv_update).performClick();
        assertTrue(host.waitUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // The earlier clear-cache dialog is ruled out, so only a new dialog with the version
            // title counts.
            return d != ask && d != null && d.findViewById(R.id.title) != null
                    && "最新版本：9.0".equals(((TextView) d.findViewById(R.id.title)).getText().toString());
        }, 10000));
    }

    /** 注销登录 asks, removes the push registration (deletepushuserinfo) and returns to LoginActivity. */
    @Test
    public void logOutBackToLogin() throws Exception {
        MainActivity main = host.logIn("alice", "alice123");
        // After login the app registers a push token; logout is checked against that record.
        assertTrue(host.waitUntil(() -> me().push.containsKey(ALICE) && !me().push.get(ALICE).token.isEmpty(), 5000));
        MyActivity my = myTab(main);
        my.findViewById(R.id.iv_setting).performClick();
        SettingActivity setting = host.waitFor(SettingActivity.class, 5000);
        // This LoginActivity is kept so that a newly started one can be told apart from it.
        LoginActivity first = host.newest(LoginActivity.class);
        setting.findViewById(R.id.bt_logout).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("确定要注销登录吗？", ((TextView) ask.findViewById(R.id.tv_msg)).getText().toString());
        ask.findViewById(R.id.btn_right).performClick();
        // An emptied token shows that deletepushuserinfo reached the server.
        assertTrue(host.waitUntil(() -> me().push.get(ALICE).token.isEmpty(), 5000));
        assertTrue(host.waitUntil(() -> host.newest(LoginActivity.class) != first, 5000));
        // Logout also clears the saved uid, so the next launch does not log in automatically.
        assertEquals("", AppHost.app().getSharedPreferences("saveUser", Context.MODE_PRIVATE).getString("loginUid", ""));
        assertTrue(AppContext.islogout);
        assertTrue(setting.isFinishing());
    }

    /** For a tourist: the 我 tab has no profile; the settings button reads 登录 and goes to LoginActivity. */
    @Test
    public void touristProfileAndLogin() throws Exception {
        host.launchConnected().findViewById(R.id.visitor_login_btn).performClick();
        MainActivity main = host.waitFor(MainActivity.class, 15000);
        String uid = AppContext.loginUser.getUserEternalId();
        MyActivity my = (MyActivity) host.tab(main, 4);
        // For a tourist, the level field reads 游客登录 and the profile links are hidden.
        assertEquals("游客登录", text(my, R.id.tv_lv));
        assertEquals(View.GONE, my.findViewById(R.id.tv_more).getVisibility());
        assertEquals(View.GONE, my.findViewById(R.id.tv_visiting).getVisibility());
        assertTrue(host.waitUntil(() -> me().push.containsKey(uid) && !me().push.get(uid).token.isEmpty(), 5000));
        // a tourist gets no getowninfo, only the area and keyword tables
        assertTrue(host.waitUntil(() -> {
            try {
                return AppContext.myDbUtils.findAll(com.calnolia.zzchatroom.bean.RscrBean.class).size() == 65;
            } catch (Exception e) {
                return false;
            }
        }, 10000));
        // No getowninfo was made, so no OwnInfo row exists locally.
        assertEquals(null, AppContext.myDbUtils.findFirst(com.calnolia.zzchatroom.bean.OwnInfo.class));

        my.findViewById(R.id.iv_setting).performClick();
        SettingActivity setting = host.waitFor(SettingActivity.class, 5000);
        // For a tourist, the logout button reads 登录.
        assertEquals("登录", text(setting, R.id.bt_logout));
        LoginActivity first = host.newest(LoginActivity.class);
        setting.findViewById(R.id.bt_logout).performClick();
        // Pressing it still removes the tourist's push registration before LoginActivity opens.
        assertTrue(host.waitUntil(() -> me().push.get(uid).token.isEmpty(), 5000));
        assertTrue(host.waitUntil(() -> host.newest(LoginActivity.class) != first, 5000));
    }

    /** The 资源 tab opens the installed reader app, else JumpActivity's download page. */
    @Test
    public void resourcesTabOpensAppOrDownloadPage() throws Exception {
        MainActivity main = host.logIn("alice", "alice123");
        JumpActivity jump = (JumpActivity) host.tab(main, 3);
        // With no reader app installed, the tab's WebView loads the download page.
        WebView web = (WebView) jump.findViewById(R.id.webview);
        assertEquals("https://book.download.example/dl/d.aspx?type=android&soft=zzreader", shadowOf(web).getLastLoadedUrl());

        host.tab(main, 0);
        // This registers a launcher activity under the package the tab looks for, standing in for
        // an installed reader.
        ComponentName reader = new ComponentName("com.calnolia.app", "com.calnolia.app.Main");
        shadowOf(AppHost.app().getPackageManager()).addActivityIfNotPresent(reader);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(AppHost.app().getPackageManager()).addIntentFilterForActivity(reader, launcher);
        android.widget.TabHost tabHost = (android.widget.TabHost) main.findViewById(R.id.tabhost);
        // The tab is clicked directly rather than through host.tab, whose pump would consume the
        // started intent.
        tabHost.getTabWidget().getChildAt(3).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.calnolia.app", started.getComponent().getPackageName());
        // The tab does not switch, so the previous tab stays current.
        assertEquals(0, tabHost.getCurrentTab());
    }

    private void pushClick(Map<String, String> extra) {
        // The message is marked as notified, which is how a clicked notification reaches the
        // receiver.
        MiPushMessage m = new MiPushMessage();
        m.setNotified(true);
        m.setContent("新消息");
        m.setExtra(extra);
        // The receiver is called directly with the message under the SDK's own extra key.
        new MiPushCustomReceiver().onReceive(AppHost.app(),
                new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").putExtra(PushMessageReceiver.KEY_MESSAGE, m));
    }

    /** A clicked push opens the friend chat (type 2) or the private chat (type 3); logged out it opens LoginActivity. */
    @Test
    public void pushClickOpensChats() throws Exception {
        Map<String, String> friend = new HashMap<>();
        friend.put("extra.type", "2");
        friend.put("extra.receiveId", "100004");
        friend.put("extra.receiveName", "老张");
        pushClick(friend);
        // Before any login, the push leads to LoginActivity instead of a chat.
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // logIn pumps, so the start queue is drained and the next intent read below comes from
        // this push.
        host.logIn("alice", "alice123");
        pushClick(friend);
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SingleChatRoomActivityNew.class.getName(), chat.getComponent().getClassName());
        assertEquals("100004", chat.getStringExtra("receiveId"));
        assertEquals("老张", chat.getStringExtra("receiveName"));

        Map<String, String> topic = new HashMap<>();
        topic.put("extra.type", "3");
        topic.put("extra.sendid", "100002");
        topic.put("extra.sendName", "王工");
        topic.put("extra.qguid", "q-1");
        pushClick(topic);
        // Type 3 opens TopicSiChatActivity with the sender and the question id from the extras.
        Intent si = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TopicSiChatActivity.class.getName(), si.getComponent().getClassName());
        assertEquals("100002", si.getStringExtra("sendid"));
        assertEquals("q-1", si.getStringExtra("qguid"));
    }
}
