package com.calnolia.zzchatroom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.app.LocalActivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calnolia.zzchatroom.AppHost;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.bean.EverythingWithoutInfo;
import com.calnolia.zzchatroom.fragment.EverythingWithoutFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import chatserver.QuestionActs;
import chatserver.State;

/** Jobs 20-25: pending reward questions (挂单) of a chat room. */
@RunWith(RobolectricTestRunner.class)
public class QuestionJobsTest {
    static final String ROOM = "2a0c1e7e-0000-4000-8000-000000000201";
    private AppHost host;
    private State state;
    private QuestionActs.Area questions;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        state = host.server.getState();
        questions = state.area(QuestionActs.Area.class);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private ChatActivity logIn(String name, String password) throws Exception {
        LoginActivity login = host.launchConnected();
        ((EditText) login.findViewById(R.id.login_username)).setText(name);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        MainActivity main = host.waitFor(MainActivity.class, 15000);
        assertNotNull(main);
        Field group = MainActivity.class.getDeclaredField("activityGroup");
        group.setAccessible(true);
        ChatActivity chat = (ChatActivity) ((LocalActivityManager) group.get(main)).getCurrentActivity();
        ListView rooms = chat.findViewById(R.id.lvMajorMain);
        assertTrue("room list", host.waitUntil(() -> rooms.getAdapter().getCount() > 3, 10000));
        return chat;
    }

    /** Clicks the first room's 近期挂单 (recent) or 我的挂单 (mine) button. */
    private EverythingWithoutActivity openList(ChatActivity chat, boolean mine) {
        ListView rooms = chat.findViewById(R.id.lvMajorMain);
        View row = rooms.getAdapter().getView(1, null, rooms);
        row.findViewById(mine ? R.id.tv_everything_without_my : R.id.tv_everything_without).performClick();
        return host.waitFor(EverythingWithoutActivity.class, 5000);
    }

    private List<String> titles(Fragment page) {
        ListView list = page.getView().findViewById(R.id.bill_listview);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((EverythingWithoutInfo) list.getAdapter().getItem(i)).getTitle());
        }
        return out;
    }

    private boolean shows(Fragment page, List<String> expected) {
        return host.waitUntil(() -> page.getView() != null && expected.equals(titles(page)), 8000);
    }

    private State.User user(String uid) {
        return state.user(uid);
    }

    /** Job 20: the room's open questions under 近期挂单, the closed ones under 已结; 我的挂单 has only mine. */
    @Test
    public void browsesRecentAndOwnQuestionsByTab() throws Exception {
        questions.add(user("100004"), ROOM, "梁配筋怎么算", "", 0);
        QuestionActs.Question closed = questions.add(user("100003"), ROOM, "楼梯间防火", "", 0);
        closed.fixStatus = "1";
        questions.add(user("100003"), ROOM, "风管尺寸", "", 10);
        ChatActivity chat = logIn("alice", "alice123");
        TextView recent = chat.findViewById(R.id.lvMajorMain) == null ? null
                : ((ListView) chat.findViewById(R.id.lvMajorMain)).getAdapter().getView(1, null,
                (ViewGroup) chat.findViewById(R.id.lvMajorMain)).findViewById(R.id.tv_everything_without);
        assertEquals("近期挂单(2)", recent.getText().toString());

        EverythingWithoutActivity list = openList(chat, false);
        assertEquals("【建筑设计交流】近期挂单", ((TextView) list.findViewById(R.id.head_text_title)).getText().toString());
        assertEquals(4, list.fragments.size());
        assertTrue(shows(list.fragments.get(0), List.of("风管尺寸", "梁配筋怎么算")));
        android.support.v4.view.ViewPager pager = list.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        host.pump();
        assertTrue(shows(list.fragments.get(1), List.of("楼梯间防火")));
        list.finish();

        EverythingWithoutActivity mine = openList(chat, true);
        assertEquals(6, mine.fragments.size());
        assertTrue(shows(mine.fragments.get(0), List.of("风管尺寸")));
    }
}
