package com.calnolia.zzchatroom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.LocalActivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.AppHost;
import com.calnolia.zzchatroom.Peer;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.fragment.TopicFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import chatserver.State;
import chatserver.TopicActs;

@RunWith(RobolectricTestRunner.class)
public class TopicJobsTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Logs in, opens the first room from the room list and returns its topic page. */
    private ChatAndTopicFragmentActivity openRoom(String name, String password) throws Exception {
        LoginActivity login = host.launchConnected();
        ((EditText) login.findViewById(R.id.login_username)).setText(name);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        MainActivity main = host.waitFor(MainActivity.class, 15000);
        System.out.println("TM " + System.currentTimeMillis() % 100000);
        Field group = MainActivity.class.getDeclaredField("activityGroup");
        group.setAccessible(true);
        ChatActivity chat = (ChatActivity) ((LocalActivityManager) group.get(main)).getCurrentActivity();
        ListView rooms = chat.findViewById(R.id.lvMajorMain);
        assertTrue(host.waitUntil(() -> rooms.getAdapter() != null && rooms.getAdapter().getCount() > 1, 5000));
        System.out.println("TR " + System.currentTimeMillis() % 100000);
        rooms.performItemClick(rooms.getChildAt(1), 1, 1);
        return host.waitFor(ChatAndTopicFragmentActivity.class, 5000);
    }

    private TopicFragment topics(ChatAndTopicFragmentActivity room) {
        return (TopicFragment) room.getFragmentManager().findFragmentById(R.id.main_right_fragment);
    }

    /** The topic names (or Q&A titles) the topic page lists, after it settles. */
    private String rows(ChatAndTopicFragmentActivity room) {
        ListView list = room.findViewById(R.id.topicListView);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = row.findViewById(row.findViewById(R.id.quest_name) != null ? R.id.quest_name : R.id.tvTopicName_topic);
            sb.append(sb.length() == 0 ? "" : ",").append(name.getText());
        }
        return sb.toString();
    }

    private boolean lists(ChatAndTopicFragmentActivity room, String names) {
        boolean ok = host.waitUntil(() -> names.equals(rows(room)), 5000);
        System.out.println("ROWS " + rows(room) + " " + System.currentTimeMillis() % 100000);
        return ok;
    }

    private static View popup(int id) {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    /** bob's topics (one with a reward), a Q&A record of alice's; alice filters, searches and opens her Q&A list. */
    @Test
    public void browseFilterAndSearchTopics() throws Exception {
        State state = host.server.getState();
        try (Peer bob = new Peer(host.server, "100004")) {
            bob.act("addtopic", "topicname", "钢梁节点", "type", "", "content", "<zzChatMessage><txt>节点怎么做</txt></zzChatMessage>",
                    "rewardscore", "10.0", "rewardtime", "24");
            bob.act("addtopic", "topicname", "楼板裂缝", "type", "", "content", "<zzChatMessage><txt>裂缝</txt></zzChatMessage>",
                    "rewardscore", "", "rewardtime", "");
        }
        assertEquals(90, state.user("100004").score);
        state.area(TopicActs.TopicArea.class).addQuestion(state.user("100003"), state.user("100002"), "桩基承载力", 20);
        System.out.println("T0 " + System.currentTimeMillis() % 100000);
        ChatAndTopicFragmentActivity room = openRoom("alice", "alice123");
        System.out.println("T1 " + System.currentTimeMillis() % 100000);
        assertTrue(lists(room, "楼板裂缝,钢梁节点"));
        // type filter: 悬赏话题 (the popup's third row)
        room.findViewById(R.id.topiTypeSelect).performClick();
        ListView types = (ListView) popup(R.id.lv_topic_type);
        types.getAdapter().getView(2, null, types).performClick();
        assertEquals("悬赏话题", ((TextView) room.findViewById(R.id.topiTypeSelect)).getText().toString());
        assertTrue(lists(room, "钢梁节点"));
        // search
        ((EditText) room.findViewById(R.id.topicSeach)).setText("裂缝");
        assertTrue(lists(room, "楼板裂缝"));
        ((EditText) room.findViewById(R.id.topicSeach)).setText("");
        assertTrue(lists(room, "楼板裂缝,钢梁节点"));
        // my Q&A
        room.findViewById(R.id.topic_select_layout).performClick();
        popup(R.id.main_head_myqa).performClick();
        assertTrue(lists(room, "桩基承载力"));
    }
}
