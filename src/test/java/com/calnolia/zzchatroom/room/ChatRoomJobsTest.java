/*
 * Robolectric tests that drive the chat room screen against a local server held by host, which
 * comes from RoomTestBase. A second member, a Peer with id 100004, heartbeats and posts through
 * the server while the app user logs in as alice and enters ROOM. Each test acts through views
 * (send, clicks, long presses, popup menus) and then checks the fragment's mDataArrays, the
 * server's Messages area, or the text the peer receives from heartbeat. Server replies arrive
 * asynchronously, so host.waitUntil polls a condition for up to a time limit in milliseconds, and
 * host.pump runs pending work before a dialog or toast is read.
 */
package com.calnolia.zzchatroom.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calnolia.zzchatroom.AppHost;
import com.calnolia.zzchatroom.Peer;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.activity.ChatAndTopicFragmentActivity;
import com.calnolia.zzchatroom.activity.QuestionAddActivity;
import com.calnolia.zzchatroom.bean.ZZChatMsgRespon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import chatserver.Messages;

@RunWith(RobolectricTestRunner.class)
public class ChatRoomJobsTest extends RoomTestBase {

    @Test
    public void entersRoomWithHistoryAndMembers() throws Exception {
        // try-with-resources closes the peer when the test ends, even if an assertion fails.
        try (Peer bob = new Peer(host.server, "100004")) {
            heartbeat(bob);
            say(bob, "早上好");
            ChatAndTopicFragmentActivity room = enterRoom("alice", "alice123");
            assertNotNull(shown("早上好"));
            // Only bob's message is in the loaded history, so his heartbeat adds no entry to the
            // list.
            assertEquals(1, fragment().mDataArrays.size());
            // The member list fills asynchronously; one group holding two children means both bob,
            // who heartbeated before alice entered, and alice are counted.
            assertTrue(host.waitUntil(() -> room.personAdapter.getGroupCount() == 1
                    && room.personAdapter.getChildrenCount(0) == 2, 5000));
            assertEquals("用户", room.personAdapter.getGroup(0));
        }
    }

    @Test
    public void sendsTextAndFacesToAllOrChosenMembers() throws Exception {
        try (Peer bob = new Peer(host.server, "100004")) {
            heartbeat(bob);
            ChatAndTopicFragmentActivity room = enterRoom("alice", "alice123");
            send("大家好");
            ZZChatMsgRespon mine = confirmedLast();
            // Finding the sent message's guid in the server's Messages area proves the send was
            // stored, not just drawn on screen.
            assertNotNull(host.server.getState().area(Messages.class).byGuid(mine.getGuid()));
            assertNotNull(shown("大家好"));
            // heartbeat returns what the peer received; receiverid "0" is what a message sent to
            // all members carries here.
            String crms = heartbeat(bob);
            assertTrue(crms, crms.contains("大家好") && crms.contains("\"receiverid\":\"0\""));

            say(bob, "你好小李");
            assertNotNull(shown("你好小李"));

            // Opening the face panel and clicking position 0 sends a face, whose image source and
            // the peer's copy both point into the baiduface folder.
            view(R.id.image_face).performClick();
            GridView faces = view(R.id.gv_emoji);
            faces.performItemClick(null, 0, 0);
            assertTrue(confirmedLast().getContent_mobile().getImg_src().contains("baiduface"));
            assertTrue(heartbeat(bob).contains("/ChatRoom/images/baiduface/"));

            // Choosing member 100004 makes the next send private, so both receiverid and
            // receivername name that member.
            clickMember(room, "100004");
            send("只给老张");
            assertEquals("100004", confirmedLast().getReceiverid());
            crms = heartbeat(bob);
            assertTrue(crms, crms.contains("只给老张") && crms.contains("\"receivername\":\"老张\""));
        }
    }

    /** A typed apostrophe reaches the server and the other members as typed. */
    @Test
    public void sendsTextWithApostrophe() throws Exception {
        try (Peer bob = new Peer(host.server, "100004")) {
            heartbeat(bob);
            enterRoom("alice", "alice123");
            send("it's done");
            ZZChatMsgRespon mine = confirmedLast();
            // The stored content_mobile wraps the text in zzChatMessage and txt elements, with the
            // apostrophe kept as typed.
            assertEquals("<zzChatMessage><txt>it's done</txt></zzChatMessage>",
                    host.server.getState().area(Messages.class).byGuid(mine.getGuid()).getString("content_mobile"));
            String crms = heartbeat(bob);
            assertTrue(crms, crms.contains("it's done"));
        }
    }

    /** A room at its maximum count is not entered. */
    @Test
    public void fullRoomIsNotEntered() throws Exception {
        // maxcount is held as a string; with bob online, a limit of "1" makes the room full.
        host.server.getState().room(ROOM).maxcount = "1";
        try (Peer bob = new Peer(host.server, "100004")) {
            heartbeat(bob);
            openRoomList("alice", "alice123").performItemClick(null, 1, 0);
            host.pump();
            assertEquals("该频道在线人数已达到上限，请稍候进入。", ShadowToast.getTextOfLatestToast());
            // No room activity is created, so the list screen stays in front after the toast.
            assertEquals(null, host.newest(ChatAndTopicFragmentActivity.class));
        }
    }

    /** An empty text is not sent: the toast the room shows for it. */
    @Test
    public void emptyTextIsNotSent() {
        enterRoom("alice", "alice123");
        // Whitespace alone counts as empty: it gives the toast and adds nothing to the list.
        send("  ");
        assertEquals("请输入要发送的消息", ShadowToast.getTextOfLatestToast());
        assertTrue(fragment().mDataArrays.isEmpty());
    }

    @Test
    public void pullLoadsOlderMessages() throws Exception {
        try (Peer bob = new Peer(host.server, "100004")) {
            // 20 messages are posted; the room first shows the newest 15 (消息6 to 消息20), one pull
            // adds the remaining 20 - 15 = 5 at the top, and a second pull finds none and toasts.
            for (int i = 1; i <= 20; i++) {
                say(bob, "消息" + i);
            }
            enterRoom("alice", "alice123");
            assertTrue(host.waitUntil(() -> fragment().mDataArrays.size() == 15, 5000));
            assertEquals("消息6", fragment().mDataArrays.get(0).getContent_mobile().getText());
            pull();
            assertTrue(host.waitUntil(() -> fragment().mDataArrays.size() == 20, 5000));
            assertEquals("消息1", fragment().mDataArrays.get(0).getContent_mobile().getText());
            pull();
            assertTrue(host.toasted("没有更多消息", 5000));
        }
    }

    /** The pull-to-refresh gesture's end: the layout's refresh listener. */
    private void pull() {
        // The gesture itself is not simulated: the private mListener field is read by reflection
        // and called directly.
        SwipeRefreshLayout layout = view(R.id.swipe_refresh_layout);
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(layout, "mListener");
        // Refreshing is set first so the listener sees the same layout state it would during a
        // real pull.
        layout.setRefreshing(true);
        listener.onRefresh();
    }

    @Test
    public void messageMenuCopiesShowsReceiversAndOffersPendingQuestionOnOwnMessages() throws Exception {
        try (Peer bob = new Peer(host.server, "100004")) {
            heartbeat(bob);
            say(bob, "请看图纸");
            enterRoom("alice", "alice123");
            // A long press on another member's message opens a menu whose first item copies the
            // text to the clipboard and whose third row stays hidden.
            Dialog menu = longPress("请看图纸");
            menu.findViewById(R.id.tv_content1).performClick();
            ClipboardManager clip = (ClipboardManager) AppHost.app().getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals("请看图纸", clip.getText().toString());
            assertEquals(View.GONE, menu.findViewById(R.id.ll_content3).getVisibility());

            // The second item opens a popup naming sender and receivers, here 老张 to 所有人.
            longPress("请看图纸").findViewById(R.id.tv_content2).performClick();
            PopupWindow pop = lastPopup();
            assertEquals("【老张】 对【所有人】 ", ((TextView) pop.getContentView().findViewById(R.id.send)).getText().toString());

            send("我的问题");
            confirmedLast();
            Dialog own = longPress("我的问题");
            // On alice's own message the third row is made visible only after an asynchronous
            // step, so it is polled, and its label is 挂单.
            assertTrue(host.waitUntil(() -> own.findViewById(R.id.ll_content3).getVisibility() == View.VISIBLE, 5000));
            assertEquals("挂单", ((TextView) own.findViewById(R.id.tv_content3)).getText().toString());
        }
    }

    /** The room menu: 屏蔽他人 keeps only what is sent to me (history and heartbeat), 取消屏蔽 undoes it; 清空消息 empties the list. */
    @Test
    public void roomMenuShieldsOthersAndClearsMessages() throws Exception {
        try (Peer bob = new Peer(host.server, "100004")) {
            heartbeat(bob);
            say(bob, "大家早");
            // This private message is addressed to 100003, and it survives shielding, which keeps
            // only what is sent to alice.
            bob.act("sendmsg", "chatroomguid", ROOM, "type", "1", "receiverid", "100003", "receivername", "小李",
                    "content", "<zzChatMessage>&lt;txt&gt;小李你好&lt;/txt&gt;</zzChatMessage>");
            ChatAndTopicFragmentActivity room = enterRoom("alice", "alice123");
            // The history holds bob's broadcast and the private message.
            assertTrue(host.waitUntil(() -> fragment().mDataArrays.size() == 2, 5000));
            room.findViewById(R.id.right_left_text).performClick();
            TextView shield = lastPopup().getContentView().findViewById(R.id.shield_menu);
            assertEquals("屏蔽他人", shield.getText().toString());
            shield.performClick();
            // Shielding drops the broadcast, leaving 1 message.
            assertTrue(host.waitUntil(() -> fragment().mDataArrays.size() == 1, 5000));
            assertNotNull(shown("小李你好"));
            say(bob, "开会了");
            bob.act("sendmsg", "chatroomguid", ROOM, "type", "1", "receiverid", "100003", "receivername", "小李",
                    "content", "<zzChatMessage>&lt;txt&gt;记得带图纸&lt;/txt&gt;</zzChatMessage>");
            // While shielded, the new broadcast 开会了 is not added and the new private message is,
            // so the count is 2.
            assertNotNull(shown("记得带图纸"));
            assertEquals(2, fragment().mDataArrays.size());

            room.findViewById(R.id.right_left_text).performClick();
            View menu = lastPopup().getContentView();
            assertEquals("取消屏蔽", ((TextView) menu.findViewById(R.id.shield_menu)).getText().toString());
            menu.findViewById(R.id.shield_menu).performClick();
            // Unshielding reloads everything: two broadcasts and two private messages make 4.
            assertTrue(host.waitUntil(() -> fragment().mDataArrays.size() == 4, 5000));

            room.findViewById(R.id.right_left_text).performClick();
            lastPopup().getContentView().findViewById(R.id.clean_menu).performClick();
            // Clearing empties the list at once, so no wait is needed.
            assertTrue(fragment().mDataArrays.isEmpty());
        }
    }

    /**
     * Popups are tracked on the application's shadow, so the newest one is the menu just opened.
     */
    private static PopupWindow lastPopup() {
        return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Pumping after the long press lets the dialog be built before the latest dialog is read.
     */
    private Dialog longPress(String text) {
        shown(text).performLongClick();
        host.pump();
        return ShadowDialog.getLatestDialog();
    }

    /** 提问 in the room's attachment panel: QuestionAddActivity sends the question to the room. */
    @Test
    public void asksQuestionInRoom() throws Exception {
        try (Peer bob = new Peer(host.server, "100004")) {
            heartbeat(bob);
            enterRoom("alice", "alice123");
            // The add button opens the attachment panel, and its question item launches
            // QuestionAddActivity.
            view(R.id.bt_add).performClick();
            view(R.id.tv_chatmain_affix_question).performClick();
            com.calnolia.zzchatroom.activity.QuestionAddActivity ask =
                    host.waitFor(com.calnolia.zzchatroom.activity.QuestionAddActivity.class, 5000);
            assertNotNull(ask);
            ask.findViewById(R.id.rightButton).performClick();
            assertEquals("发问内容不能为空", ShadowToast.getTextOfLatestToast());
            ((android.widget.EditText) ask.findViewById(R.id.add_topin_content)).setText(new String(new char[501]).replace('\0', '问'));
            ask.findViewById(R.id.rightButton).performClick();
            assertEquals("发问内容不能超过500字", ShadowToast.getTextOfLatestToast());
            ((android.widget.EditText) ask.findViewById(R.id.add_topin_content)).setText("梁的配筋怎么算");
            ask.findViewById(R.id.rightButton).performClick();
            // A valid question finishes the screen; the peer then sees it flagged isQue "1".
            assertTrue(host.waitUntil(ask::isFinishing, 5000));
            String crms = heartbeat(bob);
            assertTrue(crms, crms.contains("\"isQue\":\"1\"") && crms.contains("梁的配筋怎么算"));
            // the room reloads its history on the screen's result, and so shows the question
            fragment().onActivityResult(5, shadowOf(ask).getResultCode(), shadowOf(ask).getResultIntent());
            assertNotNull(shown("梁的配筋怎么算"));
            // The reloaded history puts the question at index 0, carrying its isQue flag.
            assertEquals("1", fragment().mDataArrays.get(0).getIsQue());
        }
    }

    /** A question whose picture cannot be uploaded: the loading dialog closes, 添加发问失败！ shows, nothing is posted. */
    @Test
    public void questionWithPictureFailsWhenUploadFails() throws Exception {
        enterRoom("alice", "alice123");
        view(R.id.bt_add).performClick();
        view(R.id.tv_chatmain_affix_question).performClick();
        QuestionAddActivity ask = host.waitFor(QuestionAddActivity.class, 5000);
        // Attaching a picture shows the preview area, so the send path also has to upload the
        // picture.
        AppHost.pickPicture(ask, "beam.png", 40);
        assertEquals(View.VISIBLE, ask.findViewById(R.id.viewshow).getVisibility());

        // With HTTP down the upload fails; the test waits up to 15000 ms for the failure toast,
        // then checks the loading dialog is closed and nothing was stored for ROOM.
        host.server.setHttpUp(false);
        ((android.widget.EditText) ask.findViewById(R.id.add_topin_content)).setText("见附图");
        ask.findViewById(R.id.rightButton).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals("正在添加发问……", ((TextView) loading.findViewById(R.id.tv_msg)).getText().toString());
        assertTrue(host.toasted("添加发问失败！", 15000));
        assertFalse(loading.isShowing());
        assertTrue(host.server.getState().area(Messages.class).in(ROOM).isEmpty());
    }
}
