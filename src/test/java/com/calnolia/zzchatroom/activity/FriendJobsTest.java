package com.calnolia.zzchatroom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.AppHost;
import com.calnolia.zzchatroom.Peer;
import com.calnolia.zzchatroom.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import chatserver.State;

@RunWith(RobolectricTestRunner.class)
public class FriendJobsTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private State.User user(String uid) {
        return host.server.getState().user(uid);
    }

    /** alice (100003) logs in with the account form; returns her MainActivity. */
    private MainActivity logIn() {
        LoginActivity login = host.launchConnected();
        ((EditText) login.findViewById(R.id.login_username)).setText("alice");
        ((EditText) login.findViewById(R.id.login_password)).setText("alice123");
        login.findViewById(R.id.login_btn).performClick();
        MainActivity main = host.waitFor(MainActivity.class, 15000);
        assertNotNull(main);
        return main;
    }

    private Activity openTab(MainActivity main, int index) throws Exception {
        ((TabHost) main.findViewById(R.id.tabhost)).getTabWidget().getChildAt(index).performClick();
        host.pump();
        Field group = MainActivity.class.getDeclaredField("activityGroup");
        group.setAccessible(true);
        return ((LocalActivityManager) group.get(main)).getCurrentActivity();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The group row at this position as FriendsAdapter draws it: "name online/count". */
    private static String groupRow(ExpandableListView list, int group) {
        View row = list.getExpandableListAdapter().getGroupView(group, false, null, list);
        return text(row, R.id.group_text) + " " + text(row, R.id.group_count);
    }

    private boolean toasted(String text, long millis) {
        return host.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), millis);
    }

    /** Job 42: bob is alice's friend and online; the 好友 tab lists her groups, a tap on 我的好友 shows 1/1 and bob 在线. */
    @Test
    public void friendListByGroupWithOnlineCounts() throws Exception {
        user("100003").groups.get(0).members.add("100004");
        try (Peer bob = new Peer(host.server, "100004")) {
            FriendActivity friends = (FriendActivity) openTab(logIn(), 2);
            ExpandableListView list = friends.findViewById(R.id.list);
            ExpandableListAdapter adapter = list.getExpandableListAdapter();
            assertEquals(2, adapter.getGroupCount());
            assertEquals("我的好友 1/1", groupRow(list, 0));
            list.performItemClick(list, 1, 1); // the search bar is the list's header
            assertTrue(host.waitUntil(() -> adapter.getChildrenCount(0) == 1, 5000));
            View child = adapter.getChildView(0, 0, true, null, list);
            assertEquals("老张", text(child, R.id.nickName));
            assertEquals("在线", text(child, R.id.tv_is_online));
            assertEquals("陌生人 0/0", groupRow(list, 1));
        }
    }
}
