package com.calnolia.zzchatroom.room;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnolia.zzchatroom.AppHost;
import com.calnolia.zzchatroom.Peer;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.activity.ChatAndTopicFragmentActivity;
import com.calnolia.zzchatroom.bean.UserInfo;
import com.calnolia.zzchatroom.bean.ZZChatMsgRespon;
import com.calnolia.zzchatroom.fragment.ChatRoomFragment;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Two clients in room 201: the app (AppHost, logged in through its screens) and Peers. */
abstract class RoomTestBase {
    static final String ROOM = "2a0c1e7e-0000-4000-8000-000000000201";
    AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Each test gets a new AppHost, so this value never carries over between tests.
        host.server.getState().intervals.put("serverIntervel", "500");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The 专业 room list of the 聊天室 tab; item 1 is room 201. */
    ListView roomList;

    /** Logs in, opens the first 专业 room from the room list and waits for its history reply. */
    ChatAndTopicFragmentActivity enterRoom(String name, String password) {
        // Position 1 is room 201; the click passes no row view and id 0.
        openRoomList(name, password).performItemClick(null, 1, 0);
        ChatAndTopicFragmentActivity room = host.waitFor(ChatAndTopicFragmentActivity.class, 5000);
        assertNotNull(room);
        // An enabled send button is taken as the history reply having arrived; this waits up to 10
        // s.
        assertTrue("input enabled", host.waitUntil(() -> view(R.id.bt_send).isEnabled(), 10000));
        return room;
    }

    /** Logs in and waits for the room list of the 聊天室 tab. */
    ListView openRoomList(String name, String password) {
        ListView rooms = host.roomList(name, password);
        roomList = rooms;
        return rooms;
    }

    static ChatRoomFragment fragment() {
        return ChatRoomFragment.getChatRoom();
    }

    static <T extends View> T view(int id) {
        return fragment().getView().findViewById(id);
    }

    void send(String text) {
        ((EditText) view(R.id.et_msg)).setText(text);
        view(R.id.bt_send).performClick();
    }

    /** The room's message list shows a row with this text: its view. */
    TextView shown(String text) {
        TextView[] found = new TextView[1];
        // If no row shows the text within 5 s, found[0] stays null and null is returned.
        host.waitUntil(() -> (found[0] = findText(view(R.id.lv_msgwindow), text)) != null, 5000);
        return found[0];
    }

    /**
     * Depth-first, a view before its children; contains is used, so a row with longer text also
     * matches.
     */
    static TextView findText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** The peer's in-room heartbeat reply: the room messages it has not seen yet, its os. */
    static String heartbeat(Peer peer) throws Exception {
        return peer.act("getserverstatuformobile", "cg", ROOM, "qi", "0", "os", "1");
    }

    /** The peer's heartbeats until one brings this text (up to 5 s), all of them joined. */
    static String heartbeatsUntil(Peer peer, String text) throws Exception {
        StringBuilder all = new StringBuilder();
        long end = System.currentTimeMillis() + 5000;
        // The joined replies are returned even if the text never came, and a text split across two
        // replies also counts.
        while (!all.toString().contains(text) && System.currentTimeMillis() < end) {
            all.append(heartbeat(peer));
            Thread.sleep(50);
        }
        return all.toString();
    }

    static String say(Peer peer, String text) throws Exception {
        return peer.act("sendmsg", "chatroomguid", ROOM, "type", "1", "receiverid", "0", "receivername", "所有人",
                "content", "<zzChatMessage>&lt;txt&gt;" + text + "&lt;/txt&gt;</zzChatMessage>");
    }

    /** The last row of the list once the server confirmed it (guid, queueid and time set). */
    ZZChatMsgRespon confirmedLast() {
        assertTrue("confirmed", host.waitUntil(() -> {
            List<ZZChatMsgRespon> rows = fragment().mDataArrays;
            // A createdate of "-100" counts as not yet set; an empty list throws from get(-1).
            return rows.get(rows.size() - 1).getQueueId() != null && !rows.get(rows.size() - 1).getCreatedate().equals("-100");
        }, 5000));
        // Read again after the wait: a row that arrived meanwhile is the one returned.
        List<ZZChatMsgRespon> rows = fragment().mDataArrays;
        return rows.get(rows.size() - 1);
    }

    /** The member's row in the room's member list (the SlidingMenu), with its flat list position. */
    View memberRow(ChatAndTopicFragmentActivity room, String uid, int[] flat) {
        assertTrue("members", host.waitUntil(() -> room.personAdapter.getGroupCount() > 0, 5000));
        // Read by field name, so a rename breaks this only at run time.
        ExpandableListView list = ReflectionHelpers.getField(room, "expandableListView");
        room.getSlidingMenu().showMenu();
        host.pump();
        for (int g = 0; g < room.personAdapter.getGroupCount(); g++) {
            for (int c = 0; c < room.personAdapter.getChildrenCount(g); c++) {
                if (((UserInfo) room.personAdapter.getChild(g, c)).getUid().equals(uid)) {
                    // Flat positions count group headers: with group 0 expanded and holding 3
                    // children, child 0 of group 1 is at 5.
                    flat[0] = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    // Null when that row is outside the visible part of the list.
                    return list.getChildAt(flat[0] - list.getFirstVisiblePosition());
                }
            }
        }
        throw new AssertionError("no member " + uid);
    }

    /** A click on a member, which selects or unselects it as a receiver. */
    void clickMember(ChatAndTopicFragmentActivity room, String uid) {
        int[] flat = new int[1];
        View row = memberRow(room, uid, flat);
        ExpandableListView list = ReflectionHelpers.getField(room, "expandableListView");
        list.performItemClick(row, flat[0], 0);
    }

    /** A long press on a member: the user menu it opens. */
    Dialog memberMenu(ChatAndTopicFragmentActivity room, String uid) {
        memberRow(room, uid, new int[1]).performLongClick();
        host.pump();
        // The latest dialog of the test: an earlier one passes the check if the long press opened
        // none.
        Dialog menu = ShadowDialog.getLatestDialog();
        assertNotNull(menu);
        return menu;
    }
}
