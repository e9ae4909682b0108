/*
 * Starts four activities directly through AppHost, each with a bare or hand-built Intent, and
 * checks what each screen does on its own. The checks cover views, toasts, dialogs, the local
 * database and shared preferences. The first-run import runs by itself and moves on to the next
 * screens. The chat-detail screen answers clicks and back. The dialog screen reacts to a
 * broadcast, and the picture screen loads a file from its path or refuses a sid of -200. setUp
 * builds a new AppHost before each test and tearDown stops it after.
 */
package com.calnolia.zzchatroom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.AppHost;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.bean.CountryArea;
import com.calnolia.zzchatroom.bean.RscrBean;
import com.calnolia.zzchatroom.bean.TopicQuestConfirmAndCancel;
import com.calnolia.zzchatroom.widget.SmoothImageView;
import com.lidroid.xutils.db.sqlite.Selector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Screens of the first commit that no other screen starts, started as the system would. */
@RunWith(RobolectricTestRunner.class)
public class UnstartedScreensTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** First-run import: the assets' resources and areas land in the local database, then guide and login. */
    @Test
    public void initDataImportsAssetsThenGuideAndLogin() throws Exception {
        // The import needs no input: it runs once the screen starts and then hands over to the
        // next screens without any clicks.
        InitDataActivity init = host.start(InitDataActivity.class, new Intent());
        // waitFor polls for up to 10 s; a null here means the import never got as far as the login
        // screen.
        assertNotNull(host.waitFor(LoginActivity.class, 10000));
        // The guide screen must already exist by the time login appears, so the import leads
        // through the guide.
        assertNotNull(host.newest(GuideActivity.class));
        assertTrue(init.isFinishing());
        // The expected label is rebuilt from the bar's final progress rather than from a fixed
        // percentage. Both the label and the bar are driven by the same value, so a progress of,
        // say, 100 must read "( 100 %)".
        int progress = ((ProgressBar) init.findViewById(R.id.getready_pro)).getProgress();
        assertTrue(progress > 0);
        assertEquals("正在升级本地数据( " + progress + " %)\n注：不消耗流量",
                ((TextView) init.findViewById(R.id.getready_tv)).getText().toString());
        // Exactly 34 CountryArea rows with parentsid 10046 must have been imported from the
        // assets.
        assertEquals(34, AppContext.myDbUtils.findAll(
                Selector.from(CountryArea.class).where("parentsid", "=", "10046")).size());
        assertFalse(AppContext.myDbUtils.findAll(RscrBean.class).isEmpty());
        // The preference defaults to true when absent, so reading false proves the import wrote
        // the flag.
        assertFalse(AppHost.app().getSharedPreferences("saveUser", Context.MODE_PRIVATE)
                .getBoolean("isFirst", true));
    }

    /** Chat details: header, an entry's toast, the clear-records wait dialog, back. */
    @Test
    public void chatDetailEntriesAndBack() {
        ChatDetailActivity detail = host.start(ChatDetailActivity.class, new Intent());
        assertEquals("聊天详情", ((TextView) detail.findViewById(R.id.head_text_title)).getText().toString());
        detail.findViewById(R.id.tv_chatImg).performClick();
        assertEquals("聊天图片", ShadowToast.getTextOfLatestToast());
        // Clearing records shows a wait dialog that does not close at once; it stays open until
        // the main looper runs its queued work.
        detail.findViewById(R.id.tv_clearMsg).performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        // Advances the main looper by 2000 ms of virtual time so the queued dismissal runs without
        // a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertFalse(wait.isShowing());
        // The header's head_text_num view acts as the back button and finishes the screen.
        detail.findViewById(R.id.head_text_num).performClick();
        assertTrue(detail.isFinishing());
    }

    /** The "dialog" broadcast shows a payment notice with its score, comment and rating. */
    @Test
    public void dialogActivityShowsPaymentNotice() {
        // The screen receives its content only through the broadcast sent below, not through its
        // start Intent.
        DialogActivity activity = host.start(DialogActivity.class, new Intent());
        TopicQuestConfirmAndCancel confirm = new TopicQuestConfirmAndCancel();
        confirm.setCommandtype("4");
        confirm.setSendername("alice");
        confirm.setRemark("{\"score\":\"5\",\"comment\":\"thanks &lt;3\",\"cid\":\"7\",\"evaluation\":\"4\"}");
        activity.sendBroadcast(new Intent("dialog").putExtra("confirm", confirm));
        // Delivers the pending broadcast so the receiver runs and builds the dialog before the
        // assertions.
        host.pump();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("\t[ alice ] 向你支付！", text(dialog, R.id.agreed_questAndrEX));
        assertEquals("5", text(dialog, R.id.tv_score));
        assertEquals("thanks <3", text(dialog, R.id.tv_remark));
        // An evaluation of "4" gives the label 满意 and a rating of exactly 4 stars.
        assertEquals("满意", text(dialog, R.id.tv_pingj));
        assertEquals(4f, ((RatingBar) dialog.findViewById(R.id.ratingBar)).getRating(), 0f);
        // The confirm button only closes the notice.
        dialog.findViewById(R.id.btnAgreed).performClick();
        assertFalse(dialog.isShowing());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** A picture shown full size from its local path; a picture the server marked broken (-200) is refused. */
    @Test
    public void imageDetailShowsPictureOrRefusesBrokenOne() throws Exception {
        // Writes a real 60x40 PNG into the cache directory so the screen has an actual file to
        // decode from the given path.
        File png = new File(AppHost.app().getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageDetailActivity shown = host.start(ImageDetailActivity.class, new Intent()
                .putExtra("image_path", png.getPath()).putExtra("width", 30).putExtra("height", 20));
        // The screen builds its view in code and puts a SmoothImageView as the first child of its
        // content frame.
        ImageView view = (ImageView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(view instanceof SmoothImageView);
        assertEquals(60, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        assertFalse(shown.isFinishing());

        // With img_sid -200 the screen toasts and finishes without loading anything, so the
        // missing file at this path never matters.
        ImageDetailActivity broken = host.start(ImageDetailActivity.class, new Intent()
                .putExtra("image_path", "file:///none.png").putExtra("img_sid", "-200"));
        assertEquals("图片异常", ShadowToast.getTextOfLatestToast());
        assertTrue(broken.isFinishing());
    }
}
