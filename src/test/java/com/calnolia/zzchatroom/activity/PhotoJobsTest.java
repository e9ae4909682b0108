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
import android.app.LocalActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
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
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import chatserver.ChatServer;
import chatserver.State;

@RunWith(RobolectricTestRunner.class)
public class PhotoJobsTest {
    /** The app keeps the first HTTP host in statics (UploadFile.GET_URL, UploadUtil), so every test's server uses one port. */
    private static int httpPort;
    private AppHost host;

    /** The device's pictures, as the media provider lists them: _id, _data, bucket, width, height. */
    public static class Gallery extends ContentProvider {
        static final List<File> pictures = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            for (int i = pictures.size() - 1; i >= 0; i--) { // newest first
                String id = String.valueOf(i + 1);
                if (!uri.getLastPathSegment().equals("media") && !uri.getLastPathSegment().equals(id)) {
                    continue;
                }
                MatrixCursor.RowBuilder row = c.newRow();
                for (String col : projection) {
                    row.add(col.equals(MediaStore.Images.Media._ID) ? id
                            : col.equals(MediaStore.Images.Media.DATA) ? pictures.get(i).getPath()
                            : col.equals(MediaStore.Images.Media.BUCKET_DISPLAY_NAME) ? "Camera" : "8");
                }
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        if (httpPort == 0) {
            try (ServerSocket s = new ServerSocket(0)) {
                httpPort = s.getLocalPort();
            }
        }
        host = new AppHost(new ChatServer(0, httpPort).start());
        Gallery.pictures.clear();
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** A small PNG of one colour in the device's picture folder, listed by the media provider. */
    private static byte[] picture(String name, int rgb) throws Exception {
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), out.toByteArray());
        Gallery.pictures.add(f);
        return out.toByteArray();
    }

    private boolean serverHolds(byte[] data) {
        synchronized (host.server.getState()) {
            for (State.StoredFile f : host.server.getState().files.values()) {
                if (Arrays.equals(f.data, data)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Plays the system: hands a finished screen's result to the screen (or fragment) that asked for it. */
    private void returnResult(Activity caller, Activity finished) {
        host.pump();
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        host.pump();
    }

    private ChatAndTopicFragmentActivity enterRoom() throws Exception {
        LoginActivity login = host.launchConnected();
        ((EditText) login.findViewById(R.id.login_username)).setText("alice");
        ((EditText) login.findViewById(R.id.login_password)).setText("alice123");
        login.findViewById(R.id.login_btn).performClick();
        MainActivity main = host.waitFor(MainActivity.class, 15000);
        assertNotNull(main);
        Field group = MainActivity.class.getDeclaredField("activityGroup");
        group.setAccessible(true);
        ChatActivity chat = (ChatActivity) ((LocalActivityManager) group.get(main)).getCurrentActivity();
        ListView rooms = (ListView) chat.findViewById(R.id.lvMajorMain);
        assertTrue(host.waitUntil(() -> rooms.getAdapter() != null && rooms.getAdapter().getCount() > 1, 10000));
        rooms.performItemClick(null, 1, 1); // below the search header: the first 专业 room
        ChatAndTopicFragmentActivity room = host.waitFor(ChatAndTopicFragmentActivity.class, 5000);
        assertNotNull(room);
        return room;
    }

    private EveryAddActivity openPendingQuestionForm() throws Exception {
        ChatAndTopicFragmentActivity room = enterRoom();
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
        return grid.getAdapter().getView(position, null, grid);
    }

    private static String title(PhotoPickActivity pick) {
        return ((TextView) pick.findViewById(R.id.accomplish)).getText().toString();
    }

    /** Job 57 from a pending question (job 22): pick two of the device's pictures, preview them, take one back, post: the other is uploaded. */
    @Test
    public void pendingQuestionPicksPreviewsAndUploadsPhotos() throws Exception {
        byte[] first = picture("a.png", 0xff0000);
        picture("b.png", 0x00ff00);
        byte[] third = picture("c.png", 0x0000ff);
        EveryAddActivity add = openPendingQuestionForm();
        add.findViewById(R.id.popPhoto).performClick();
        PhotoPickActivity pick = host.waitFor(PhotoPickActivity.class, 5000);
        assertNotNull(pick);
        GridView grid = (GridView) pick.findViewById(R.id.gridView);
        assertTrue(host.waitUntil(() -> grid.getAdapter() != null, 5000));
        assertEquals(4, grid.getAdapter().getCount()); // the camera, then c, b, a
        assertEquals("完成(0/10)", title(pick));
        cell(pick, 1).findViewById(R.id.cb_all_photo).performClick();
        cell(pick, 3).findViewById(R.id.cb_all_photo).performClick();
        assertEquals("完成(2/10)", title(pick));
        pick.findViewById(R.id.accomplish).performClick();
        returnResult(add, pick);

        GridView shown = (GridView) add.findViewById(R.id.viewshow);
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertEquals(3, shown.getAdapter().getCount()); // two pictures and the add cell
        shown.performItemClick(null, 1, 1);
        ImagePreviewActivity preview = host.waitFor(ImagePreviewActivity.class, 5000);
        assertNotNull(preview);
        assertEquals("2/2", ((TextView) preview.findViewById(R.id.tv_image_preview_title)).getText().toString());
        ViewPager pages = (ViewPager) preview.findViewById(R.id.vp_image_preview);
        assertTrue(host.waitUntil(() -> pages.getChildCount() == 2
                && ((PhotoView) pages.getChildAt(1)).getDrawable() != null, 5000));
        preview.findViewById(R.id.tv_image_preview_back).performClick();
        host.pump();

        // the add cell reopens the picker with the picks checked; one is taken back
        shown.performItemClick(null, 2, 2);
        PhotoPickActivity again = host.waitFor(PhotoPickActivity.class, 5000);
        assertNotSame(pick, again);
        GridView grid2 = (GridView) again.findViewById(R.id.gridView);
        assertTrue(host.waitUntil(() -> grid2.getAdapter() != null, 5000));
        assertEquals("完成(2/10)", title(again));
        CheckBox c = (CheckBox) cell(again, 1).findViewById(R.id.cb_all_photo);
        assertTrue(c.isChecked());
        c.performClick();
        again.findViewById(R.id.accomplish).performClick();
        returnResult(add, again);
        assertEquals(2, shown.getAdapter().getCount());

        ((EditText) add.findViewById(R.id.add_topin_name)).setText("梁的配筋怎么算");
        add.findViewById(R.id.rightButton).performClick();
        assertTrue("picture not uploaded", host.waitUntil(() -> serverHolds(first), 15000));
        assertFalse(serverHolds(third));
    }

    /**
     * The pick limit (AppContext.MAXIMG, 10): an 11th pick and the camera at the limit are refused with a toast; below it
     * the camera item takes a shot, which is picked and returned at once; a full form refuses to open the picker.
     */
    @Test
    public void pickLimitAndCameraItem() throws Exception {
        for (int i = 0; i < 11; i++) {
            picture("p" + i + ".png", 0x102030 * (i + 1));
        }
        EveryAddActivity add = openPendingQuestionForm();
        add.findViewById(R.id.popPhoto).performClick();
        PhotoPickActivity pick = host.waitFor(PhotoPickActivity.class, 5000);
        GridView grid = (GridView) pick.findViewById(R.id.gridView);
        assertTrue(host.waitUntil(() -> grid.getAdapter() != null, 5000));
        for (int i = 1; i <= 10; i++) {
            cell(pick, i).findViewById(R.id.cb_all_photo).performClick();
        }
        assertEquals("完成(10/10)", title(pick));
        CheckBox eleventh = (CheckBox) cell(pick, 11).findViewById(R.id.cb_all_photo);
        eleventh.performClick();
        assertFalse(eleventh.isChecked());
        assertEquals("最多只能选择10张", ShadowToast.getTextOfLatestToast());
        assertEquals("完成(10/10)", title(pick));
        int toasts = ShadowToast.shownToastCount();
        cell(pick, 0).performClick();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("最多只能选择10张", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        cell(pick, 10).findViewById(R.id.cb_all_photo).performClick();
        assertEquals("完成(9/10)", title(pick));
        cell(pick, 0).performClick();
        Intent capture = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // the camera app writes its shot where it was asked to
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] shot = picture("shot.png", 0xffffff);
        Files.write(new File(out.getPath()).toPath(), shot);
        shadowOf(pick).receiveResult(capture, Activity.RESULT_OK, new Intent());
        assertTrue(pick.isFinishing());
        returnResult(add, pick);
        assertEquals(11, ((GridView) add.findViewById(R.id.viewshow)).getAdapter().getCount());

        add.findViewById(R.id.popPhoto).performClick();
        assertEquals("最多能添加10张图片", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }
}
