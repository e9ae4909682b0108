package com.calnolia.zzchatroom.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.LocalActivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.ListView;

import com.calnolia.zzchatroom.AppHost;
import com.calnolia.zzchatroom.Peer;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.activity.ChatActivity;
import com.calnolia.zzchatroom.activity.ChatAndTopicFragmentActivity;
import com.calnolia.zzchatroom.activity.LoginActivity;
import com.calnolia.zzchatroom.activity.MainActivity;
import com.calnolia.zzchatroom.bean.UserInfo;
import com.calnolia.zzchatroom.bean.ZZChatMsgRespon;
import com.calnolia.zzchatroom.fragment.ChatRoomFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import chatserver.Messages;

@RunWith(RobolectricTestRunner.class)
public class ChatRoomJobsTest {
    static final String ROOM = "2a0c1e7e-0000-4000-8000-000000000201";
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        host.server.getState().intervals.put("serverIntervel", "500");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Logs in, opens the first 专业 room from the room list and waits for its history reply. */
    ChatAndTopicFragmentActivity enterRoom(String name, String password) {
        LoginActivity login = host.launchConnected();
        ((EditText) login.findViewById(R.id.login_username)).setText(name);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        MainActivity main = host.waitFor(MainActivity.class, 15000);
        assertNotNull(main);
        LocalActivityManager tabs = ReflectionHelpers.getField(main, "activityGroup");
        ChatActivity chat = (ChatActivity) tabs.getCurrentActivity();
        ListView rooms = chat.findViewById(R.id.lvMajorMain);
        assertTrue("room list", host.waitUntil(() -> rooms.getAdapter() != null && rooms.getAdapter().getCount() > 3, 10000));
        rooms.performItemClick(null, 1, 0);
        ChatAndTopicFragmentActivity room = host.waitFor(ChatAndTopicFragmentActivity.class, 5000);
        assertNotNull(room);
        assertTrue("input enabled", host.waitUntil(() -> fragment().getView().findViewById(R.id.bt_send).isEnabled(), 10000));
        return room;
    }

    static ChatRoomFragment fragment() {
        return ChatRoomFragment.getChatRoom();
    }

    @Test
    public void entersRoomWithHistoryAndMembers() throws Exception {
        try (Peer bob = new Peer(host.server, "100004")) {
            bob.act("getserverstatuformobile", "cg", ROOM, "qi", "0", "isfirst", "1");
            bob.act("sendmsg", "chatroomguid", ROOM, "type", "1", "receiverid", "0", "receivername", "所有人",
                    "content", "<zzChatMessage>&lt;txt&gt;早上好&lt;/txt&gt;</zzChatMessage>");
            ChatAndTopicFragmentActivity room = enterRoom("alice", "alice123");
            assertTrue(host.waitUntil(() -> fragment().mDataArrays.size() == 1, 5000));
            assertEquals("早上好", fragment().mDataArrays.get(0).getContent_mobile().getText());
            assertTrue(host.waitUntil(() -> room.personAdapter.getGroupCount() > 0, 5000));
        }
    }

    /** The room's message list shows a row with this text. */
    boolean shown(String text) {
        return host.waitUntil(() -> findText(fragment().getView().findViewById(R.id.lv_msgwindow), text), 5000);
    }

    static boolean findText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (findText(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The peer's in-room heartbeat: the room messages it has not seen yet. */
    static String heartbeat(Peer peer) throws Exception {
        return peer.act("getserverstatuformobile", "cg", ROOM, "qi", "0");
    }

    /** The last row of the list once the server confirmed it (guid and queueid set). */
    ZZChatMsgRespon confirmedLast() {
        assertTrue("confirmed", host.waitUntil(() -> {
            List<ZZChatMsgRespon> rows = fragment().mDataArrays;
            return rows.get(rows.size() - 1).getQueueId() != null && !rows.get(rows.size() - 1).getCreatedate().equals("-100");
        }, 5000));
        List<ZZChatMsgRespon> rows = fragment().mDataArrays;
        return rows.get(rows.size() - 1);
    }

    /** A click on a member in the room's member list (the SlidingMenu), which selects or unselects it. */
    static void clickMember(ChatAndTopicFragmentActivity room, String uid) {
        ExpandableListView list = ReflectionHelpers.getField(room, "expandableListView");
        for (int g = 0; g < room.personAdapter.getGroupCount(); g++) {
            for (int c = 0; c < room.personAdapter.getChildrenCount(g); c++) {
                if (((UserInfo) room.personAdapter.getChild(g, c)).getUid().equals(uid)) {
                    View row = room.personAdapter.getChildView(g, c, false, null, list);
                    int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    list.performItemClick(row, flat, 0);
                    return;
                }
            }
        }
        throw new AssertionError("no member " + uid);
    }

    @Test
    public void sendsTextAndFacesToAllOrChosenMembers() throws Exception {
        try (Peer bob = new Peer(host.server, "100004")) {
            heartbeat(bob);
            ChatAndTopicFragmentActivity room = enterRoom("alice", "alice123");
            View view = fragment().getView();
            ((EditText) view.findViewById(R.id.et_msg)).setText("大家好");
            view.findViewById(R.id.bt_send).performClick();
            ZZChatMsgRespon mine = confirmedLast();
            assertNotNull(host.server.getState().area(Messages.class).byGuid(mine.getGuid()));
            assertTrue(shown("大家好"));
            String crms = heartbeat(bob);
            assertTrue(crms, crms.contains("大家好") && crms.contains("\"receiverid\":\"0\""));

            bob.act("sendmsg", "chatroomguid", ROOM, "type", "1", "receiverid", "0", "receivername", "所有人",
                    "content", "<zzChatMessage>&lt;txt&gt;你好小李&lt;/txt&gt;</zzChatMessage>");
            assertTrue(shown("你好小李"));

            view.findViewById(R.id.image_face).performClick();
            GridView faces = view.findViewById(R.id.gv_emoji);
            faces.performItemClick(null, 0, 0);
            assertTrue(confirmedLast().getContent_mobile().getImg_src().contains("baiduface"));
            assertTrue(heartbeat(bob).contains("/ChatRoom/images/baiduface/"));

            assertTrue(host.waitUntil(() -> room.personAdapter.getGroupCount() > 0, 5000));
            clickMember(room, "100004");
            ((EditText) view.findViewById(R.id.et_msg)).setText("只给老张");
            view.findViewById(R.id.bt_send).performClick();
            assertEquals("100004", confirmedLast().getReceiverid());
            crms = heartbeat(bob);
            assertTrue(crms, crms.contains("只给老张") && crms.contains("\"receivername\":\"老张\""));
        }
    }

    /** An empty text is not sent: the toast the room shows for it. */
    @Test
    public void emptyTextIsNotSent() {
        enterRoom("alice", "alice123");
        fragment().getView().findViewById(R.id.bt_send).performClick();
        assertEquals("请输入要发送的消息", ShadowToast.getTextOfLatestToast());
        assertTrue(fragment().mDataArrays.isEmpty());
    }
}
