package com.calnolia.zzchatroom.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.LocalActivityManager;
import android.widget.EditText;
import android.widget.ListView;

import com.calnolia.zzchatroom.AppHost;
import com.calnolia.zzchatroom.Peer;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.activity.ChatActivity;
import com.calnolia.zzchatroom.activity.ChatAndTopicFragmentActivity;
import com.calnolia.zzchatroom.activity.LoginActivity;
import com.calnolia.zzchatroom.activity.MainActivity;
import com.calnolia.zzchatroom.fragment.ChatRoomFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import chatserver.ChatServer;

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
}
