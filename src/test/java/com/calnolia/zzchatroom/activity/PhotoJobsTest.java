/*
 * Robolectric tests that drive the app through AppHost against a ChatServer started fresh for each
 * test, covering photo picking, preview, camera and upload from pending questions and topics, the
 * file picker dialog, links in messages, and full-size views of received pictures. setUp clears
 * Gallery.pictures and registers Gallery under the MediaStore authority, so the PNGs that
 * picture() writes into DCIM are the device's pictures. serverHolds then looks for those exact
 * bytes among the server's stored files. returnResult hands an activity result from one screen to
 * another. Most tests reach their screen by way of enterRoom, which opens the first 专业 room from
 * alice's room list.
 */
package com.calnolia.zzchatroom.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.calnolia.zzchatroom.Peer;
import com.calnolia.zzchatroom.bean.ZZChatMsgRespon;
import com.calnolia.zzchatroom.fragment.ChatRoomFragment;
import android.Manifest;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import com.calnolia.zzchatroom.imagezoom.PhotoView;
import com.github.angads25.filepicker.model.FileListItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import java.nio.charset.StandardCharsets;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calnolia.zzchatroom.AppHost;
import com.calnolia.zzchatroom.Gallery;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.imagezoom.PhotoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import chatserver.ChatServer;
import chatserver.Messages;
import chatserver.State;
import chatserver.TopicActs;

@RunWith(RobolectricTestRunner.class)
public class PhotoJobsTest {
    /** The app keeps the first HTTP host in statics (UploadFile.GET_URL, UploadUtil), so every test's server uses one port. */
    private static int httpPort;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // The port is chosen once per JVM and then reused by every later test, because the app
        // keeps the first HTTP host in its statics.
        if (httpPort == 0) {
            // Binding port 0 makes the OS pick a free port, and the socket is closed at once so
            // that ChatServer can bind it.
            try (ServerSocket s = new ServerSocket(0)) {
                httpPort = s.getLocalPort();
            }
        }
        // Each test gets a new server and state, while the HTTP port stays shared.
        host = new AppHost(new ChatServer(0, httpPort).start());
        // Gallery.pictures is static, so pictures from earlier tests would otherwise change the
        // grid counts asserted below, such as the four cells in the first test.
        Gallery.pictures.clear();
        // With Gallery registered under the MediaStore authority, the app's media queries are
        // answered from Gallery.pictures.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        // The external storage state is set to mounted, because picture() and the file tests write
        // under external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** A small PNG of one colour in the device's picture folder, listed by the media provider. */
    private static byte[] picture(String name, int rgb) throws Exception {
        // An 8x8 image of one colour is enough, and distinct colours give distinct PNG bytes, so
        // serverHolds can tell each picture apart.
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), name);
        // The DCIM folder may not exist yet in a fresh Robolectric file system.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), out.toByteArray());
        // The file is added to Gallery.pictures, which the registered provider lists.
        Gallery.pictures.add(f);
        // The bytes returned are the same bytes written to the file, so a caller can compare them
        // with what the server stored.
        return out.toByteArray();
    }

    private boolean serverHolds(byte[] data) {
        // The lock is taken on the state object while its files map is iterated, because the
        // server works on it from its own threads.
        synchronized (host.server.getState()) {
            for (State.StoredFile f : host.server.getState().files.values()) {
                // Files are matched by content, not by name or sid, so the check does not depend
                // on how the app names an upload.
                if (Arrays.equals(f.data, data)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Plays the system: hands a finished screen's result to the screen (or fragment) that asked for it. */
    private void returnResult(Activity caller, Activity finished) {
        // The first pump lets the finished screen run its setResult and finish before its result
        // is read.
        host.pump();
        // The finished screen's starting intent is passed as the request, and the caller's
        // onActivityResult gets its result code and data.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        // The second pump runs the work the caller does in onActivityResult, such as refreshing
        // its grid.
        host.pump();
    }

    private ChatAndTopicFragmentActivity enterRoom() throws Exception {
        ListView rooms = host.roomList("alice", "alice123");
        // Position 0 is the search header, so position 1 is the first 专业 room.
        rooms.performItemClick(null, 1, 1); // below the search header: the first 专业 room
        ChatAndTopicFragmentActivity room = host.waitFor(ChatAndTopicFragmentActivity.class, 5000);
        assertNotNull(room);
        return room;
    }

    private EveryAddActivity openPendingQuestionForm() throws Exception {
        ChatAndTopicFragmentActivity room = enterRoom();
        // This opens the room's popup menu, and the add_every entry in it starts the
        // pending-question form.
        room.findViewById(R.id.right_left_text).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.add_every).performClick();
        EveryAddActivity add = host.waitFor(EveryAddActivity.class, 5000);
        assertNotNull(add);
        return add;
    }

    /** The grid cell at position, as the picker's adapter draws it (0 = the camera cell). */
    private static View cell(PhotoPickActivity pick, int position) {
        GridView grid = (GridView) pick.findViewById(R.id.gridView);
        // A null convertView makes the adapter build a fresh cell from its current state, and
        // clicks on that cell's checkbox reach the adapter's own listeners.
        return grid.getAdapter().getView(position, null, grid);
    }

    private static String title(PhotoPickActivity pick) {
        // The accomplish button's text shows the pick count against the limit, for example
        // 完成(2/10).
        return ((TextView) pick.findViewById(R.id.accomplish)).getText().toString();
    }

    /** From a pending question: pick two of the device's pictures, preview them, take one back, post: the other is uploaded. */
    @Test
    public void pendingQuestionPicksPreviewsAndUploadsPhotos() throws Exception {
        // Three pictures are made, and only first and third are kept to check which one the server
        // ends up holding.
        byte[] first = picture("a.png", 0xff0000);
        picture("b.png", 0x00ff00);
        byte[] third = picture("c.png", 0x0000ff);
        EveryAddActivity add = openPendingQuestionForm();
        add.findViewById(R.id.popPhoto).performClick();
        PhotoPickActivity pick = host.waitFor(PhotoPickActivity.class, 5000);
        assertNotNull(pick);
        GridView grid = (GridView) pick.findViewById(R.id.gridView);
        assertTrue(host.waitUntil(() -> grid.getAdapter() != null, 5000));
        // The pictures are listed newest first after the camera cell, so cell 1 is c.png and cell
        // 3 is a.png.
        assertEquals(4, grid.getAdapter().getCount()); // the camera, then c, b, a
        assertEquals("完成(0/10)", title(pick));
        // This picks c.png (third) and a.png (first).
        cell(pick, 1).findViewById(R.id.cb_all_photo).performClick();
        cell(pick, 3).findViewById(R.id.cb_all_photo).performClick();
        assertEquals("完成(2/10)", title(pick));
        pick.findViewById(R.id.accomplish).performClick();
        returnResult(add, pick);

        GridView shown = (GridView) add.findViewById(R.id.viewshow);
        assertEquals(View.VISIBLE, shown.getVisibility());
        // The form's grid shows the two picks followed by an add cell at position 2.
        assertEquals(3, shown.getAdapter().getCount()); // two pictures and the add cell
        // Position 1 is the second pick, so the preview title reads 2/2.
        shown.performItemClick(null, 1, 1);
        ImagePreviewActivity preview = host.waitFor(ImagePreviewActivity.class, 5000);
        assertNotNull(preview);
        assertEquals("2/2", ((TextView) preview.findViewById(R.id.tv_image_preview_title)).getText().toString());
        ViewPager pages = (ViewPager) preview.findViewById(R.id.vp_image_preview);
        // The test waits until both pages exist and the second page's image has loaded.
        assertTrue(host.waitUntil(() -> pages.getChildCount() == 2
                && ((PhotoView) pages.getChildAt(1)).getDrawable() != null, 5000));
        preview.findViewById(R.id.tv_image_preview_back).performClick();
        host.pump();

        // the add cell reopens the picker with the picks checked; one is taken back
        shown.performItemClick(null, 2, 2);
        PhotoPickActivity again = host.waitFor(PhotoPickActivity.class, 5000);
        // The add cell starts a new picker instance rather than bringing back the old one.
        assertNotSame(pick, again);
        GridView grid2 = (GridView) again.findViewById(R.id.gridView);
        assertTrue(host.waitUntil(() -> grid2.getAdapter() != null, 5000));
        assertEquals("完成(2/10)", title(again));
        // Cell 1 is c.png, which is still checked from the first pick, and clicking it unchecks it
        // so only a.png stays.
        CheckBox c = (CheckBox) cell(again, 1).findViewById(R.id.cb_all_photo);
        assertTrue(c.isChecked());
        c.performClick();
        again.findViewById(R.id.accomplish).performClick();
        returnResult(add, again);
        // One picture plus the add cell gives two.
        assertEquals(2, shown.getAdapter().getCount());

        ((EditText) add.findViewById(R.id.add_topin_name)).setText("梁的配筋怎么算");
        add.findViewById(R.id.rightButton).performClick();
        assertTrue("picture not uploaded", host.waitUntil(() -> serverHolds(first), 15000));
        // c.png was taken back before posting, so its bytes must not reach the server.
        assertFalse(serverHolds(third));
    }

    /**
     * The pick limit (AppContext.MAXIMG, 10): an 11th pick and the camera at the limit are refused with a toast; below it
     * the camera item takes a shot, which is picked and returned at once; a full form refuses to open the picker.
     */
    @Test
    public void pickLimitAndCameraItem() throws Exception {
        for (int i = 0; i < 11; i++) {
            // Each colour is a different multiple of the same base value, so every one of the 11
            // PNGs has distinct bytes.
            picture("p" + i + ".png", 0x102030 * (i + 1));
        }
        EveryAddActivity add = openPendingQuestionForm();
        add.findViewById(R.id.popPhoto).performClick();
        PhotoPickActivity pick = host.waitFor(PhotoPickActivity.class, 5000);
        GridView grid = (GridView) pick.findViewById(R.id.gridView);
        assertTrue(host.waitUntil(() -> grid.getAdapter() != null, 5000));
        // Cells 1 to 10 hold the ten newest pictures, which brings the count to the limit.
        for (int i = 1; i <= 10; i++) {
            cell(pick, i).findViewById(R.id.cb_all_photo).performClick();
        }
        assertEquals("完成(10/10)", title(pick));
        // Cell 11 holds the 11th picture, one past the limit.
        CheckBox eleventh = (CheckBox) cell(pick, 11).findViewById(R.id.cb_all_photo);
        eleventh.performClick();
        assertFalse(eleventh.isChecked());
        assertEquals("最多只能选择10张", ShadowToast.getTextOfLatestToast());
        assertEquals("完成(10/10)", title(pick));
        int toasts = ShadowToast.shownToastCount();
        // Cell 0 is the camera, and at the limit it only adds one more toast.
        cell(pick, 0).performClick();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("最多只能选择10张", ShadowToast.getTextOfLatestToast());
        // At the limit no camera intent is queued.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        // Unchecking one pick leaves 9 of 10, which makes room for the camera shot.
        cell(pick, 10).findViewById(R.id.cb_all_photo).performClick();
        assertEquals("完成(9/10)", title(pick));
        cell(pick, 0).performClick();
        Intent capture = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // the camera app writes its shot where it was asked to
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // picture() is reused here to make the PNG bytes for the shot, and it also lists shot.png
        // in Gallery.
        byte[] shot = picture("shot.png", 0xffffff);
        // The shot is written to the path the capture intent asked for, just as a camera app
        // would.
        Files.write(new File(out.getPath()).toPath(), shot);
        // The camera result goes straight to the picker, which adds the shot to its picks and
        // finishes.
        shadowOf(pick).receiveResult(capture, Activity.RESULT_OK, new Intent());
        assertTrue(pick.isFinishing());
        returnResult(add, pick);
        // Nine picks plus the shot give 10 pictures, and the add cell makes 11.
        assertEquals(11, ((GridView) add.findViewById(R.id.viewshow)).getAdapter().getCount());

        add.findViewById(R.id.popPhoto).performClick();
        // With 10 pictures already in the form, the picker is refused before it opens.
        assertEquals("最多能添加10张图片", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    /** The next screen the app asked the system for (a gallery, a camera: no screen of the app), taken off the queue. */
    private static Intent systemScreen(String action) {
        // getNextStartedActivity removes the intent from the queue, so the next call sees the
        // following start.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(action, intent.getAction());
        return intent;
    }

    /**
     * A file chosen in the file picker dialog (its list and 发送 button) is uploaded; a camera that
     * returns no picture sends nothing. (Gallery picture, camera shot, download and opening: room.RoomFilesTest.)
     */
    @Test
    public void roomFilePickerDialogAndEmptyCameraShot() throws Exception {
        ChatAndTopicFragmentActivity room = enterRoom();
        RecyclerView rows = (RecyclerView) room.findViewById(R.id.lv_msgwindow);
        // The row count before anything is sent is the baseline for the checks that follow.
        int before = rows.getAdapter().getItemCount();

        File plan = new File(Environment.getExternalStorageDirectory(), "plan.txt");
        byte[] text = "一层平面图 v2".getBytes(StandardCharsets.UTF_8);
        Files.write(plan.toPath(), text);
        // Storage permissions are granted before the dialog opens, so that it can list plan.txt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        room.findViewById(R.id.tv_chatmain_affix_file).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // The dialog's list is filled once the queued work has run.
        host.pump();
        ListView files = (ListView) picker.findViewById(R.id.fileList);
        int at = -1;
        // The list is searched for plan.txt by name, and if the name repeated, the last match
        // would win.
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if (((FileListItem) files.getAdapter().getItem(i)).getFilename().equals("plan.txt")) {
                at = i;
            }
        }
        assertTrue(at >= 0);
        // Passing the cell's view as well as its position lets the dialog's item handler mark the
        // file as chosen.
        files.performItemClick(files.getAdapter().getView(at, null, files), at, at);
        picker.findViewById(R.id.select).performClick();
        assertTrue("file not uploaded", host.waitUntil(() -> serverHolds(text), 10000));
        // The upload adds exactly one row to the message window.
        assertEquals(before + 1, rows.getAdapter().getItemCount());

        // a camera that returns without a picture: nothing is sent
        room.findViewById(R.id.tv_chatmain_affix_take_picture).performClick();
        // The result is RESULT_OK but nothing was written at the capture output, so the app toasts
        // and sends no row.
        shadowOf(room).receiveResult(systemScreen(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK, new Intent());
        assertEquals("文件不存在或文件错误", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, rows.getAdapter().getItemCount());
    }

    /**
     * This is the guid of the first 专业 room, the one enterRoom opens.
     */
    private static final String ROOM = "2a0c1e7e-0000-4000-8000-000000000201";

    /** bob's message in the first 专业 room, sent from his own client before the app enters. */
    private void bobSays(String content) throws Exception {
        // bob is logged in as his own client, and try-with-resources closes his connection once
        // the message is sent.
        try (Peer bob = new Peer(host.server, "100004")) {
            // & is escaped first, so the entities added by the later replacements are not escaped
            // a second time, and for example <a> becomes &lt;a&gt;.
            bob.act("sendmsg", "chatroomguid", ROOM, "type", "1", "receiverid", "0", "receivername", "所有人",
                    "content", "<zzChatMessage>" + content.replace("&", "&amp;").replace("<", "&lt;")
                            .replace(">", "&gt;").replace("\"", "&quot;") + "</zzChatMessage>");
        }
    }

    private static View find(View v, String text) {
        // The search is depth first and returns the first TextView whose text contains the string.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private View shown(ChatAndTopicFragmentActivity room, String text) {
        // The one-element array lets the lambda hand its result back, since a lambda cannot assign
        // a local variable.
        View[] found = new View[1];
        assertTrue(text, host.waitUntil(() -> (found[0] = find(room.findViewById(R.id.lv_msgwindow), text)) != null, 10000));
        return found[0];
    }

    /** A link in a room message asks, then opens in the app's own browser. */
    @Test
    public void linkInMessageOpensInnerBrowser() throws Exception {
        // The link points at the test server's own HTTP port, so the inner browser has a real
        // address to load.
        String url = "http://" + ChatServer.HOST + ":" + httpPort + "/ZZMobile/Register.aspx?ctype=1";
        bobSays("<url src=\"" + url + "\">图纸说明</url>");
        ChatAndTopicFragmentActivity room = enterRoom();
        TextView link = (TextView) shown(room, "图纸说明");
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        Dialog ask = ShadowDialog.getLatestDialog();
        // The confirmation dialog shows the full URL, and btn_right accepts it.
        assertEquals(url, ((TextView) ask.findViewById(R.id.tv_msg)).getText().toString());
        ask.findViewById(R.id.btn_right).performClick();
        InnerWebviewActivity web = host.waitFor(InnerWebviewActivity.class, 5000);
        assertNotNull(web);
        // The shadow WebView records the last URL it was asked to load.
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.item_infomation_web)).getLastLoadedUrl());
    }

    /** A topic's picked photo is uploaded when the topic is posted. */
    @Test
    public void topicPostAndReplyUploadPictures() throws Exception {
        byte[] photo = picture("topic.png", 0x808000);
        ChatAndTopicFragmentActivity room = enterRoom();
        room.findViewById(R.id.right_left_text).performClick();
        // The topic_menu entry switches the room to its topic list, and iv_add then opens the
        // topic form.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.topic_menu).performClick();
        host.pump();
        room.findViewById(R.id.iv_add).performClick();
        TopicAddActivity add = host.waitFor(TopicAddActivity.class, 5000);
        assertNotNull(add);
        add.findViewById(R.id.popPhoto).performClick();
        PhotoPickActivity pick = host.waitFor(PhotoPickActivity.class, 5000);
        GridView grid = (GridView) pick.findViewById(R.id.gridView);
        assertTrue(host.waitUntil(() -> grid.getAdapter() != null, 5000));
        cell(pick, 1).findViewById(R.id.cb_all_photo).performClick();
        pick.findViewById(R.id.accomplish).performClick();
        returnResult(add, pick);
        // One picture plus the add cell gives two.
        assertEquals(2, ((GridView) add.findViewById(R.id.viewshow)).getAdapter().getCount());

        ((EditText) add.findViewById(R.id.add_topin_name)).setText("地下室防水做法");
        add.findViewById(R.id.rightButton).performClick();
        assertTrue("picture not uploaded", host.waitUntil(() -> serverHolds(photo), 10000));
        assertTrue(host.toasted("发布成功！", 10000));

        // a reply with a picture: a camera shot in the topic's reply box is uploaded, then posted with addtopicmsg
        room.findViewById(R.id.topiTypeSelect).performClick(); // the type filter's 全部 reloads the list
        ListView types = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.lv_topic_type);
        types.getAdapter().getView(0, null, types).performClick();
        ListView topics = (ListView) room.findViewById(R.id.topicListView);
        // The only topic is the one just posted.
        assertTrue(host.waitUntil(() -> topics.getAdapter() != null && topics.getAdapter().getCount() == 1, 10000));
        topics.performItemClick(topics.getAdapter().getView(0, null, topics), 0, 0);
        TopicInfoActivityNew info = host.waitFor(TopicInfoActivityNew.class, 5000);
        assertNotNull(info);
        info.findViewById(R.id.tv_chatmain_affix_take_picture).performClick();
        Uri out = systemScreen(MediaStore.ACTION_IMAGE_CAPTURE).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] shot = picture("reply.png", 0x336699);
        Files.write(new File(out.getPath()).toPath(), shot);
        // onActivityResult is called directly with request code 1 and no data, just after the shot
        // is written at the capture output.
        info.onActivityResult(1, Activity.RESULT_OK, null);
        assertTrue("reply picture not uploaded", host.waitUntil(() -> serverHolds(shot), 10000));
        // The guid of the posted topic is read from the server's topic area, so the reply can be
        // looked up in that topic's messages.
        String guid = host.server.getState().area(TopicActs.TopicArea.class).topics().get(0).getString("topic_guid");
        // A posted picture reply carries a getimg link in its content_mobile.
        assertTrue("reply not posted", host.waitUntil(() -> host.server.getState().area(Messages.class).in(guid)
                .stream().anyMatch(m -> m.getString("content_mobile").contains("act=getimg")), 10000));
    }

    /** ImagePreviewUtil on received pictures: a tap downloads one full size and shows it; one the server lacks shows 图片异常. */
    @Test
    public void receivedPictureShownFullSize() throws Exception {
        byte[] photo = picture("site.png", 0x446688);
        // The sid the server gave this file is put into bob's first message, while the second
        // message uses a sid the server does not have.
        String sid = host.server.getState().addFile("site.png", photo).sid;
        for (String s : new String[]{sid, "999"}) {
            bobSays("<img src=\"filehandle.aspx?act=getimg&sid=" + s + "\" type=\"\" sid=\"" + s
                    + "\" width=\"8\" height=\"8\" md5=\"m" + s + "\"/>");
        }
        ChatAndTopicFragmentActivity room = enterRoom();
        RecyclerView rows = (RecyclerView) room.findViewById(R.id.lv_msgwindow);
        List<ZZChatMsgRespon> list = ChatRoomFragment.getChatRoom().mDataArrays;
        // The test waits until both messages are in the room fragment's data list before it clicks
        // their rows.
        assertTrue(host.waitUntil(() -> list.size() == 2, 10000));
        host.pump();

        // Row 0 is the picture that the server holds.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.chat_to_image).performClick();
        PopupWindow full = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(full.isShowing());
        // While the picture is not yet downloaded, img_src starts with file, and once the download
        // is done it is replaced by a local path.
        assertTrue("downloaded", host.waitUntil(() -> !list.get(0).getContent_mobile().getImg_src().startsWith("file"), 10000));
        // The downloaded file must match the stored bytes exactly.
        assertArrayEquals(photo, Files.readAllBytes(new File(list.get(0).getContent_mobile().getImg_src()).toPath()));
        PhotoView view = (PhotoView) full.getContentView().findViewById(R.id.img);
        assertTrue(host.waitUntil(() -> view.getDrawable() != null, 5000));
        view.performClick();

        // Row 1 refers to sid 999, which the server lacks, so the popup closes with a toast.
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.chat_to_image).performClick();
        PopupWindow missing = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(host.toasted("图片异常", 10000));
        assertFalse(missing.isShowing());
    }
}
