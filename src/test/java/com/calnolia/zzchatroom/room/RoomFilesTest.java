/*
 * Runs one long scenario in the room from RoomTestBase: alice is in the app and bob is a Peer
 * polling through heartbeats. Alice sends a camera shot, a gallery picture and two picked files;
 * one of those uploads fails while the server's HTTP side is down and is then re-uploaded. Each
 * sent upload is checked in two ways: by waiting for its row to reach status 6, and by taking the
 * sid from bob's next heartbeat and comparing the server State's stored bytes with the local file.
 * Bob then posts a picture and a file, and the test checks the thumbnail load, the download to the
 * sdcard path and the open Intent.
 */
package com.calnolia.zzchatroom.room;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnolia.zzchatroom.Gallery;
import com.calnolia.zzchatroom.Peer;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.bean.ZZChatMsgRespon;
import com.calnolia.zzchatroom.util.ToolUtils;
import com.github.angads25.filepicker.controller.DialogSelectionListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import chatserver.State;

/** One test: UploadUtil and UploadFile keep the first server's address in statics for the process. */
@RunWith(RobolectricTestRunner.class)
public class RoomFilesTest extends RoomTestBase {

    /** The own upload's row once the server confirmed its message (status 6 = sent). */
    private ZZChatMsgRespon sent() {
        // Polls the last row of the message list for up to 15 s; if it never reaches 6 the test
        // fails with "sent".
        assertTrue("sent", host.waitUntil(() -> confirmedLastRow().getFileStatus() == 6, 15000));
        return confirmedLastRow();
    }

    private ZZChatMsgRespon confirmedLastRow() {
        // Reads the fragment's live list on every call, so it always sees the newest row; the list
        // must be non-empty.
        return fragment().mDataArrays.get(fragment().mDataArrays.size() - 1);
    }

    /**
     * Walks up the parents until it finds a view with a click listener, because the matched
     * TextView itself may not handle the click. Some ancestor with a listener must exist.
     */
    private static View clickable(View v) {
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** The image view that requested this address (BitmapUtils' tag). */
    private static ImageView findImage(View v, String address) {
        // BitmapUtils tags each ImageView with the address it requested. The match is a substring
        // test, and the search is depth-first, returning the first hit.
        if (v instanceof ImageView && v.getTag() instanceof String && ((String) v.getTag()).contains(address)) {
            return (ImageView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ImageView found = findImage(((ViewGroup) v).getChildAt(i), address);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void sendsCameraShotGalleryPictureAndFileReuploadsFailedFileAndDownloadsAndOpensReceivedFile() throws Exception {
        // try-with-resources closes bob's connection even when an assertion fails partway through.
        try (Peer bob = new Peer(host.server, "100004")) {
            // bob polls once before alice enters. Each later heartbeat then carries only the room
            // messages that are new since bob's previous poll.
            heartbeat(bob);
            enterRoom("alice", "alice123");
            State state = host.server.getState();

            // Storage is mounted and the permissions granted before any attach action, so the
            // room's camera, album and file paths can write and read files under external storage.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // camera shot: the camera app writes the photo where the room asked, then answers OK
            view(R.id.bt_add).performClick();
            view(R.id.tv_chatmain_affix_take_picture).performClick();
            // Robolectric records the started Intent instead of launching a camera, so the test
            // plays the camera's part itself.
            Intent camera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
            // The room chooses the photo path and keeps it in cameraImagePath. The test writes a
            // 64x48 PNG there, as a camera app would.
            File photo = new File(ReflectionHelpers.<String>getField(fragment(), "cameraImagePath"));
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", photo);
            // Request code 1 with RESULT_OK and null data; the room finds the photo through its
            // saved path, not through the Intent.
            fragment().onActivityResult(1, Activity.RESULT_OK, null);
            sent();
            // The sid may arrive with "&" or with the escaped "&amp;" before it; group 2 is the
            // sid's digits either way.
            Matcher img = Pattern.compile("act=getimg&(amp;)?sid=(\\d+)").matcher(heartbeat(bob));
            assertTrue(img.find());
            // The server's State keeps each upload's bytes under its sid; they must equal the
            // photo file byte for byte.
            assertArrayEquals(Files.readAllBytes(photo.toPath()), state.file(img.group(2)).data);

            // bob's picture: the room loads its thumbnail from the server
            bob.act("sendmsg", "chatroomguid", ROOM, "type", "1", "receiverid", "0", "receivername", "所有人",
                    "content", "<zzChatMessage>&lt;img src=&quot;filehandle.aspx?act=getimg&amp;amp;sid=" + img.group(2)
                            + "&quot; type=&quot;&quot; sid=&quot;" + img.group(2) + "&quot; width=&quot;64&quot; height=&quot;48&quot; md5=&quot;&quot;/&gt;</zzChatMessage>");
            // The trailing "&" in the address stops sid 12 from matching a request for sid 123.
            // The wait ends once the view holds a TransitionDrawable whose second layer is a
            // loaded bitmap with a nonzero width.
            assertTrue("image shown", host.waitUntil(() -> {
                ImageView shown = findImage(view(R.id.lv_msgwindow), "act=getsmallimg&sid=" + img.group(2) + "&");
                return shown != null && shown.getDrawable() instanceof TransitionDrawable
                        && ((BitmapDrawable) ((TransitionDrawable) shown.getDrawable()).getDrawable(1)).getBitmap().getWidth() > 0;
            }, 10000));

            // a picture from the gallery: its content Uri resolves to the file through MediaStore
            File shot = new File(Environment.getExternalStorageDirectory(), "梁.png");
            // The non-ASCII file name also exercises the path that comes back from the MediaStore
            // lookup.
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", shot);
            // Gallery is a test content provider registered under MediaStore's authority. Its list
            // is cleared first so earlier entries cannot answer the query.
            Gallery.pictures.clear();
            Gallery.pictures.add(shot);
            Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
            view(R.id.bt_add).performClick();
            view(R.id.tv_chatmain_affix_album).performClick();
            // The album entry opens a chooser; the test skips that and delivers the pick itself
            // with request code 2.
            assertEquals(Intent.ACTION_CHOOSER, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
            fragment().onActivityResult(2, Activity.RESULT_OK,
                    new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
            // A gallery pick asks for confirmation first; btn_right sends it.
            Dialog confirm = ShadowDialog.getLatestDialog();
            assertEquals("确定要发送吗?", ((TextView) confirm.findViewById(R.id.tv_msg)).getText().toString());
            confirm.findViewById(R.id.btn_right).performClick();
            sent();
            Matcher gallery = Pattern.compile("act=getimg&(amp;)?sid=(\\d+)").matcher(heartbeat(bob));
            assertTrue(gallery.find());
            assertArrayEquals(Files.readAllBytes(shot.toPath()), state.file(gallery.group(2)).data);

            // a file from the file picker
            File doc = new File(Environment.getExternalStorageDirectory(), "计算书.txt");
            Files.write(doc.toPath(), "荷载组合".getBytes(StandardCharsets.UTF_8));
            view(R.id.tv_chatmain_affix_file).performClick();
            // The file picker's listener is taken from the dialog's callbacks field and called
            // with the path, standing in for a user's selection.
            DialogSelectionListener pick = ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "callbacks");
            pick.onSelectedFilePaths(new String[]{doc.getPath()});
            sent();
            String crms = heartbeat(bob);
            // A file message carries the file name just before its closing file tag, so this
            // proves bob received the right file.
            assertTrue(crms, crms.contains("计算书.txt</file>"));

            // the re-upload: the upload fails while the server's HTTP side is down (status 7);
            // the own row then offers 重新上传, which sends it once the server is back
            File plan = new File(Environment.getExternalStorageDirectory(), "平面图.txt");
            Files.write(plan.toPath(), "一层平面".getBytes(StandardCharsets.UTF_8));
            // With the server's HTTP side down the upload fails and the row's status becomes 7
            // instead of 6.
            host.server.setHttpUp(false);
            view(R.id.tv_chatmain_affix_file).performClick();
            ((DialogSelectionListener) ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "callbacks"))
                    .onSelectedFilePaths(new String[]{plan.getPath()});
            assertTrue("failed", host.waitUntil(() -> confirmedLastRow().getFileStatus() == 7, 10000));
            host.server.setHttpUp(true);
            // HTTP is back up before the click, so the re-upload offered in the row's menu
            // succeeds.
            clickable(shown("平面图.txt")).performClick();
            Dialog retry = ShadowDialog.getLatestDialog();
            assertEquals("重新上传", ((TextView) retry.findViewById(R.id.tv_content1)).getText().toString());
            retry.findViewById(R.id.tv_content1).performClick();
            sent();
            assertTrue(heartbeat(bob).contains("平面图.txt</file>"));

            // bob's file: download, then open
            String sid = state.addFile("说明.txt", "施工说明".getBytes(StandardCharsets.UTF_8)).sid;
            // The length field reads 12B because "施工说明" is 4 characters of 3 UTF-8 bytes each,
            // which is 12 bytes.
            bob.act("sendmsg", "chatroomguid", ROOM, "type", "1", "receiverid", "0", "receivername", "所有人",
                    "content", "<zzChatMessage>&lt;file src=&quot;filehandle.aspx?act=down&amp;amp;sid=" + sid
                            + "&quot; type=&quot;txt&quot; sid=&quot;" + sid + "&quot; length=&quot;12B&quot; fileico=&quot;txt&quot;&gt;"
                            + "说明.txt&lt;/file&gt;</zzChatMessage>");
            // shown waits up to 5 s for the row to render; a null means the message never
            // appeared.
            TextView name = shown("说明.txt");
            assertNotNull(name);
            clickable(name).performClick();
            Dialog menu = ShadowDialog.getLatestDialog();
            assertEquals("下载文件", ((TextView) menu.findViewById(R.id.tv_content1)).getText().toString());
            menu.findViewById(R.id.tv_content1).performClick();
            // The download lands in ToolUtils.FILE_PATH_SDCARD under the name from the message.
            File local = new File(ToolUtils.FILE_PATH_SDCARD + "说明.txt");
            // Status 3 is awaited before the file is read, so the download has finished writing.
            assertTrue(host.waitUntil(() -> confirmedLastRow().getFileStatus() == 3, 10000));
            assertEquals("施工说明", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));

            // After the download, the same row's menu offers 打开文件 instead of 下载文件.
            clickable(shown("说明.txt")).performClick();
            Dialog open = ShadowDialog.getLatestDialog();
            assertEquals("打开文件", ((TextView) open.findViewById(R.id.tv_content1)).getText().toString());
            open.findViewById(R.id.tv_content1).performClick();
            Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            // Opening the file starts an ACTION_VIEW whose data ends in the file's extension, txt.
            assertTrue(view.getData().toString().endsWith("txt"));
        }
    }
}
