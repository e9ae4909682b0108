/*
 * Drives the login screen through AppHost against a fresh ChatServer for each test: tourist and
 * account logins, an apostrophe in the name and password, automatic login from saved credentials,
 * the register page's script bridge, the server-choice dialog, and refused or unreachable logins.
 * setUp builds an AppHost, whose constructor clears the app's static AppContext state and writes
 * the server's socket port into the ipPort preferences, so every launch connects to this test's
 * server. Tests change accounts in the server's State before launching, then check
 * AppContext.loginUser, toasts and the preferences the app writes. tearDown's stop has to run
 * after every test so that no connection or EventBus work reaches the next one.
 */
package com.calnolia.zzchatroom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.AppHost;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.bean.LoginSettingInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import chatserver.ChatServer;
import chatserver.Frame;
import chatserver.State;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    /**
     * Rebuilt before each test; it owns the server and every activity and service controller that
     * the test started.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // The no-argument constructor starts a ChatServer built with (0, 0) and saves its socket
        // port as the app's custom server.
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // Without this, the app's client and EventBus threads would outlive the test and could
        // post into the next test's looper.
        host.stop();
    }


    /**
     * Only fills the form and clicks, with no launch and no wait, so one LoginActivity can be
     * tried several times and the toast checked after each try.
     */
    private void logIn(LoginActivity login, String name, String password) {
        ((EditText) login.findViewById(R.id.login_username)).setText(name);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
    }

    /**
     * These are the same preference files the app reads: saveUser for automatic login, ipPort for
     * the chosen server and serverAddress for the preset list.
     */
    private static SharedPreferences prefs(String name) {
        return AppHost.app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void touristLogsInAndSeesMain() {
        // launchConnected returns only after AppContext.hostUrl holds this server's HTTP host, so
        // the tourist click happens on a connected app.
        host.launchConnected().findViewById(R.id.visitor_login_btn).performClick();
        MainActivity main = host.waitFor(MainActivity.class, 15000);
        assertNotNull(main);
        // A tourist's id is assigned by the server, so the test checks it with the app's own
        // tourist-id rule instead of comparing it to a fixed value.
        assertTrue(AppContext.isIdVisitor(AppContext.loginUser.getUserEternalId()));
    }

    @Test
    public void accountLogsInAndSeesMain() {
        logIn(host.launchConnected(), "alice", "alice123");
        assertNotNull(host.waitFor(MainActivity.class, 15000));
        // This is the uid that the server's State holds for this login name.
        assertEquals("100003", AppContext.loginUser.getUserEternalId());
    }

    /** Apostrophes are sent as typed (the password goes out hashed, so the login name is what shows it). */
    @Test
    public void apostropheInNameAndPasswordLogsIn() {
        // The account is changed before launch, so the server compares the login against the new
        // name and the new password hash.
        State.User alice = host.server.getState().user("100003");
        alice.loginName = "o'alice";
        // The server stores passwords as Frame.md5 values, so this hash must match what the typed
        // password hashes to.
        alice.pwdMd5 = Frame.md5("it's123");
        logIn(host.launchConnected(), "o'alice", "it's123");
        assertNotNull(host.waitFor(MainActivity.class, 15000));
        assertEquals("100003", AppContext.loginUser.getUserEternalId());
    }

    @Test
    public void savedUidAndVerifyPassLogInAutomatically() {
        State.User bob = host.server.getState().user("100004");
        // A fresh sign is stored on the server and in saveUser under the same values, so the app
        // can log in from this pair without the form.
        bob.verifyPass = Frame.newSign();
        prefs("saveUser").edit().putString("loginUid", bob.uid).putString("verifyPass", bob.verifyPass).commit();
        // Nothing is typed or clicked, so reaching MainActivity shows that the saved uid and
        // verifyPass were used.
        host.launch();
        assertNotNull(host.waitFor(MainActivity.class, 15000));
        assertEquals("100004", AppContext.loginUser.getUserEternalId());
    }

    /** What the register page's script does: client.call(json) on the bridge RegisterActivity added. */
    private void page(WebView web, String json) throws Exception {
        // "client" is the interface name that the page's script calls, and the object is the one
        // RegisterActivity registered under it.
        Object bridge = shadowOf(web).getJavascriptInterface("client");
        Method call = bridge.getClass().getMethod("call", String.class);
        // This lets the reflective call go through even when the bridge's class is not public.
        call.setAccessible(true);
        call.invoke(bridge, json);
        // It runs what the call posted, such as a javascript: load or a finish, before the caller
        // inspects the WebView or the activity.
        host.pump();
    }

    @Test
    public void registerPageCreatesAccountAndLogsIn() throws Exception {
        LoginActivity login = host.launchConnected();
        login.findViewById(R.id.regist_btn).performClick();
        RegisterActivity register = host.waitFor(RegisterActivity.class, 5000);
        WebView web = register.findViewById(R.id.item_infomation_web);
        // The page comes from the HTTP host given in the proxy reply, so only its path and query
        // are checked.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/ZZMobile/Register.aspx?ctype=1"));
        // The page's script: getmkey → the app answers clientSetMachineKey(key)
        page(web, "{\"act\":\"getmkey\"}");
        String js = shadowOf(web).getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:clientSetMachineKey(\""));
        // The app answers with a javascript: URL; splitting, for example, clientSetMachineKey("K")
        // on quote marks gives K at index 1.
        String mkey = js.split("\"")[1];
        // the form POST, then registsuc with the new name and password
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + AppContext.hostUrl
                + "/ZZMobile/Register.aspx?act=regist").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // The key is URL-encoded because it is sent inside a form body.
            out.write(("loginname=carol&pwd=carol123&mkey=" + URLEncoder.encode(mkey, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        String reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The server reports a created account with result "1".
        assertTrue(reply, reply.contains("\"result\":\"1\""));
        page(web, "{\"act\":\"registsuc\",\"loginname\":\"carol\",\"pwd\":\"carol123\"}");
        // registsuc makes RegisterActivity finish with a result, which Robolectric does not send
        // back to the caller by itself.
        assertTrue(register.isFinishing());
        // The result is handed to LoginActivity by hand, and LoginActivity then logs in with the
        // new name and password.
        shadowOf(login).receiveResult(register.getIntent(), shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
        assertNotNull(host.waitFor(MainActivity.class, 15000));
        // The new account's uid is assigned at registration, so it is looked up by its name.
        State.User carol = host.server.getState().userByName("carol");
        assertEquals(carol.uid, AppContext.loginUser.getUserEternalId());
    }

    /** Opens the server dialog; returns its list after a layout pass. */
    private ListView openServerDialog(LoginActivity login) {
        login.findViewById(R.id.setting).performClick();
        // The pump lets the dialog lay out its rows, because getChildAt reaches only rows that
        // have been laid out.
        host.pump();
        return ShadowDialog.getLatestDialog().findViewById(R.id.serverlist);
    }

    /**
     * It reads the visible label of one laid-out row of the dialog's server list.
     */
    private static String show(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.tv_login_setting_show)).getText().toString();
    }

    @Test
    public void serverDialogSavesPresetOrCustomServer() {
        // a server picked earlier from a proxy reply's list (zid 11 = the stand-in's 本机 entry),
        // saved with that list, so the app's fallback hosts are not in its list
        String port = String.valueOf(host.server.getSocketPort());
        prefs("serverAddress").edit().putString("本机", JSON.toJSONString(
                new LoginSettingInfo("11", "本机", ChatServer.HOST, port))).commit();
        prefs("ipPort").edit().putString("zid", "11").commit();
        LoginActivity login = host.launchConnected();
        ListView list = openServerDialog(login);
        // There are exactly two rows: the one saved preset and the custom entry after it.
        assertEquals(2, list.getChildCount());
        assertEquals("本机", show(list, 0));
        assertEquals("自定义", show(list, 1));
        // custom chosen with no address → toast and the address input dialog
        list.getChildAt(1).performClick();
        // The server dialog is kept because the input dialog becomes the latest dialog, and saving
        // is pressed again on the server dialog afterwards.
        Dialog servers = ShadowDialog.getLatestDialog();
        servers.findViewById(R.id.set_save).performClick();
        assertTrue(host.toasted("请填写自定义服务器地址", 2000));
        Dialog input = ShadowDialog.getLatestDialog();
        ViewGroup rows = input.findViewById(R.id.rootLayout);
        ((EditText) rows.getChildAt(0).findViewById(R.id.input)).setText("127.0.0.2");
        ((EditText) rows.getChildAt(1).findViewById(R.id.input)).setText("61200");
        // The input dialog's confirm button stores the typed address for the custom row; the
        // second save then writes it to ipPort.
        input.findViewById(R.id.btn_right).performClick();
        servers.findViewById(R.id.set_save).performClick();
        // The custom pick writes the zid the app uses for its custom entry together with the typed
        // address and port.
        assertEquals("9999", prefs("ipPort").getString("zid", ""));
        assertEquals("127.0.0.2", prefs("ipPort").getString("ip", ""));
        assertEquals("61200", prefs("ipPort").getString("port", ""));
        // the preset from the proxy reply
        list = openServerDialog(login);
        // Picking the preset writes its own zid, host and port back over the custom values.
        list.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.set_save).performClick();
        assertEquals("11", prefs("ipPort").getString("zid", ""));
        assertEquals(ChatServer.HOST, prefs("ipPort").getString("ip", ""));
        assertEquals(port, prefs("ipPort").getString("port", ""));
    }

    @Test
    public void forgotPasswordIsAnnounced() {
        // A plain launch is enough here, since this toast does not need the server.
        host.launch().findViewById(R.id.find_password_btn).performClick();
        assertEquals("忘记密码功能将在后续版本更新", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyOrWrongCredentialsAreRefused() {
        LoginActivity login = host.launchConnected();
        // An empty password is refused on the device itself, so the toast comes without a server
        // reply.
        logIn(login, "alice", "");
        assertTrue(host.toasted("亲！帐号或密码不能为空哦", 2000));
        logIn(login, "alice", "wrong-password");
        // The wrong password goes to the server and the toast follows its refusal, so the wait is
        // longer.
        assertTrue(host.toasted("登录失败，请稍后重试", 10000));
        // A short wait confirms that no MainActivity arrives after either refusal.
        assertNull(host.waitFor(MainActivity.class, 500));
    }

    @Test
    public void noReachableServerIsReported() throws Exception {
        int closed;
        // Binding a socket to port 0 and then closing it leaves a port on ChatServer.HOST where
        // nothing listens.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(ChatServer.HOST))) {
            closed = s.getLocalPort();
        }
        // This overwrites the port that AppHost saved; launch is used instead of launchConnected
        // because no proxy reply can come.
        AppHost.useServer(closed);
        host.launch();
        assertTrue(host.toasted("服务器连接失败！", 10000));
    }
}
