/*
 * Robolectric tests drive the app after login against the in-process chat server that AppHost
 * owns, then check the results in views, in the xUtils database and in the server's own state.
 * Each test gets a fresh host from setUp, and tearDown closes any Peer before stopping that host,
 * so no test sees another's data. The server's answers arrive asynchronously, so most checks poll
 * with waitUntil under a timeout in milliseconds instead of asserting at once. The count helper
 * reads row counts for the database checks.
 */
package com.calnolia.zzchatroom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.AppHost;
import com.calnolia.zzchatroom.Peer;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.bean.ChatMsgInfo;
import com.calnolia.zzchatroom.bean.CountryArea;
import com.calnolia.zzchatroom.bean.OwnInfo;
import com.calnolia.zzchatroom.bean.RscrBean;
import com.lidroid.xutils.db.sqlite.Selector;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import chatserver.ChatServer;
import chatserver.MeActs;

/** The main screen after login, the room list, room search and the heartbeat. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * ROOM2 is the room a Peer enters and the one the search opens; both ids are matched against
     * server state and intent extras.
     */
    static final String ROOM1 = "2a0c1e7e-0000-4000-8000-000000000201";
    static final String ROOM2 = "2a0c1e7e-0000-4000-8000-000000000202";
    private AppHost host;
    /**
     * Only tests that need a second client create a Peer, so this stays null in the others.
     */
    private Peer peer;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() throws Exception {
        // The null check covers every test that never creates a Peer.
        if (peer != null) {
            peer.close();
        }
        // The Peer was built on host.server, so it is closed before the server stops.
        host.stop();
    }

    /**
     * Loads every row of cls whose column equals value and returns how many there are. For
     * example, count(CountryArea.class, "parentsid", "10046") counts the provinces under that
     * parent, which the tests expect to be 34.
     */
    static long count(Class<?> cls, String column, String value) throws Exception {
        return AppContext.myDbUtils.findAll(Selector.from(cls).where(column, "=", value)).size();
    }

    /** After login getowninfo, getarea and getrsrc fill the local tables; the alias result sends the push token. */
    @Test
    public void loginLoadsProfileAreasKeywordsAndPushToken() throws Exception {
        host.logIn("alice", "alice123");
        // Both tables must be filled. An exception, such as one thrown while a table is not yet
        // created, counts as not ready instead of failing the test.
        assertTrue(host.waitUntil(() -> {
            try {
                return count(CountryArea.class, "parentsid", "10046") == 34
                        && AppContext.myDbUtils.findAll(RscrBean.class).size() == 65;
            } catch (Exception e) {
                return false;
            }
        }, 10000));
        // the 数据加载中 dialog closes once getrsrc has answered
        Field loading = MainActivity.class.getDeclaredField("progressDialog");
        loading.setAccessible(true);
        MainActivity main = host.newest(MainActivity.class);
        assertTrue(host.waitUntil(() -> {
            try {
                return !((com.calnolia.zzchatroom.view.CustomDia) loading.get(main)).isShowing();
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        // The local profile row holds what getowninfo returned for alice.
        OwnInfo own = AppContext.myDbUtils.findFirst(OwnInfo.class);
        assertEquals("100003", own.getUid());
        assertEquals("小李", own.getUsername());
        assertEquals("100", own.getScore());
        assertEquals("2", own.getIs_show_qualification());
        assertEquals("北京市", ((CountryArea) AppContext.myDbUtils.findFirst(Selector.from(CountryArea.class)
                .where("sid", "=", "20001"))).getName());

        // The server's Me area keeps one push record per uid.
        MeActs.Me me = host.server.getState().area(MeActs.Me.class);
        String regId = MiPushClient.getRegId(AppHost.app());
        assertNotNull(regId);
        // Passes once the token stored for uid 100003 equals the push client's registration id.
        assertTrue(host.waitUntil(() -> me.push.containsKey("100003")
                && regId.equals(me.push.get("100003").token), 5000));
    }

    /** Both room kinds from the server's list; the province filter keeps the drawing rooms of one province. */
    @Test
    public void roomListBothKindsAndProvinceFilter() throws Exception {
        MainActivity main = host.logIn("alice", "alice123");
        ChatActivity chat = (ChatActivity) host.tab(main, 0);
        ListView major = (ListView) chat.findViewById(R.id.lvMajorMain);
        // The count includes one header row and one footer row, so 3 rooms give 5.
        assertTrue(host.waitUntil(() -> major.getAdapter().getCount() == 3 + 2, 5000));
        // Index 1 is the first room because index 0 is the header.
        assertEquals("建筑设计交流", ((ChatMsgInfo) major.getAdapter().getItem(1)).getName());

        // This header button switches to the drawing-room list and hides the major list.
        chat.findViewById(R.id.main_head_myqa).performClick();
        ListView draw = (ListView) chat.findViewById(R.id.lvDrawMain);
        assertTrue(host.waitUntil(() -> draw.getAdapter().getCount() == 2 + 2, 5000));
        assertEquals(View.VISIBLE, draw.getVisibility());
        assertEquals(View.GONE, major.getVisibility());
        // the provinces come from getarea (once loaded)
        assertTrue(host.waitUntil(() -> {
            try {
                return count(CountryArea.class, "parentsid", "10046") == 34;
            } catch (Exception e) {
                return false;
            }
        }, 10000));
        TextView province = (TextView) chat.findViewById(R.id.right_left_text);
        // 全部 is the label of the unfiltered state.
        assertEquals("全部", province.getText().toString());
        province.performClick();
        Field popField = ChatActivity.class.getDeclaredField("pop");
        popField.setAccessible(true);
        PopupWindow pop = (PopupWindow) popField.get(chat);
        ListView provinces = (ListView) pop.getContentView().findViewById(R.id.province_listview);
        // 35 rows are the 34 provinces plus the leading 全部 row.
        assertEquals(35, provinces.getAdapter().getCount());
        // 上海市 (20009) is row 9 after 全部
        View row = provinces.getAdapter().getView(9, null, provinces);
        row.performClick();
        assertEquals("上海市", province.getText().toString());
        // One drawing room is left, plus the header and footer rows.
        assertEquals(1 + 2, draw.getAdapter().getCount());
        assertEquals("上海施工图审查", ((ChatMsgInfo) draw.getAdapter().getItem(1)).getName());
    }

    /** A Peer entering a room raises its count; a full room refuses entry with a toast. */
    @Test
    public void roomCountsFollowAnotherClient() throws Exception {
        // A short serverIntervel makes the client poll status often enough for the waits below.
        host.server.getState().intervals.put("serverIntervel", "300");
        MainActivity main = host.logIn("alice", "alice123");
        ChatActivity chat = (ChatActivity) host.tab(main, 0);
        ListView major = (ListView) chat.findViewById(R.id.lvMajorMain);
        assertTrue(host.waitUntil(() -> major.getAdapter().getCount() == 5, 5000));
        assertEquals("0", ((ChatMsgInfo) major.getAdapter().getItem(2)).getCount());

        peer = new Peer(host.server, "100004");
        // getserverstatuformobile with cg puts the Peer into ROOM2, as the server-side count
        // confirms.
        peer.act("getserverstatuformobile", "cg", ROOM2, "qi", "0");
        assertEquals(1, host.server.countInRoom(ROOM2));
        // The new count reaches the list only on a later poll, hence the wait.
        assertTrue(host.waitUntil(() -> "1".equals(((ChatMsgInfo) major.getAdapter().getItem(2)).getCount()), 5000));
        View row = major.getAdapter().getView(2, null, major);
        // The row shows the count over the maxcount, here 1 of 500.
        assertEquals("1/500", ((TextView) row.findViewById(R.id.tv_room_count)).getText().toString());

        // the room is full: the list refuses to open it
        host.server.getState().room(ROOM2).maxcount = "1";
        // The next wait depends on this version change to bring maxcount 1 to the client.
        host.server.getState().roomVersions.put("2", "2");
        assertTrue(host.waitUntil(() -> "1".equals(((ChatMsgInfo) major.getAdapter().getItem(2)).getMaxcount()), 5000));
        // With a count of 1 and a maxcount of 1, the click is refused with a toast.
        major.performItemClick(row, 2, 2);
        assertEquals("该频道在线人数已达到上限，请稍候进入。", ShadowToast.getTextOfLatestToast());
        // No activity was started, so the room did not open.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    /** A tap on the blank footer row or the header row of either room list, or a long press on the footer, opens nothing. */
    @Test
    public void blankRowsOfRoomListsOpenNothing() throws Exception {
        MainActivity main = host.logIn("alice", "alice123");
        ChatActivity chat = (ChatActivity) host.tab(main, 0);
        ListView major = (ListView) chat.findViewById(R.id.lvMajorMain);
        assertTrue(host.waitUntil(() -> major.getAdapter().getCount() == 5, 5000));
        // Index 4 is the footer and index 0 is the header; neither row is backed by a room.
        major.performItemClick(null, 4, 4);
        major.performItemClick(null, 0, 0);
        // False means the long press on the footer is not consumed.
        assertEquals(false, major.getOnItemLongClickListener().onItemLongClick(major, null, 4, 4));
        chat.findViewById(R.id.main_head_myqa).performClick();
        ListView draw = (ListView) chat.findViewById(R.id.lvDrawMain);
        assertTrue(host.waitUntil(() -> draw.getAdapter().getCount() == 2 + 2, 5000));
        // The drawing list has 2 rooms, so index 3 is its footer.
        draw.performItemClick(null, 3, 3);
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    /** The search header opens ChatSeachActivity; typing filters the rooms by name, a miss shows the none text. */
    @Test
    public void searchRooms() throws Exception {
        MainActivity main = host.logIn("alice", "alice123");
        ChatActivity chat = (ChatActivity) host.tab(main, 0);
        ListView major = (ListView) chat.findViewById(R.id.lvMajorMain);
        assertTrue(host.waitUntil(() -> major.getAdapter().getCount() == 5, 5000));
        // The search header sits at adapter position 0 of the wrapping HeaderViewListAdapter.
        View header = ((android.widget.HeaderViewListAdapter) major.getAdapter()).getView(0, null, major);
        header.findViewById(R.id.ll_seachview).performClick();
        ChatSeachActivity search = host.waitFor(ChatSeachActivity.class, 5000);
        assertNotNull(search);
        EditText text = (EditText) search.findViewById(R.id.et_seach);
        ListView list = (ListView) search.findViewById(R.id.seach_listView);
        text.setText("结构");
        // The asserts run straight after setText, so the filtering is expected to have finished by
        // then.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("结构设计交流", ((ChatMsgInfo) list.getAdapter().getItem(0)).getName());
        text.setText("没有这个");
        assertEquals(View.VISIBLE, search.findViewById(R.id.seach_none1).getVisibility());
        text.setText("交流");
        // Two room names contain 交流, and index 1 is ROOM2.
        assertEquals(2, list.getAdapter().getCount());

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // getNextStartedActivity consumes the intent, whose chatroomInfo extra carries the chosen
        // room.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChatAndTopicFragmentActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(ROOM2, ((ChatMsgInfo) open.getSerializableExtra("chatroomInfo")).getGuid());
        // The search screen finishes itself after opening the room.
        assertTrue(search.isFinishing());
    }

    /** The "intervel" broadcast switches the heartbeat to a room (cg) and back to the room list. */
    @Test
    public void heartbeatServerAndRoomModes() throws Exception {
        host.server.getState().intervals.put("serverIntervel", "300");
        host.logIn("alice", "alice123");
        ChatServer.Conn conn = host.server.session("100003");
        // Three or more status requests with no room show the heartbeat running in list mode.
        assertTrue(host.waitUntil(() -> conn.statusRequests >= 3, 5000));
        assertEquals(null, conn.room);

        // intervel_status with a guid and queueId moves the heartbeat into that room.
        AppHost.app().sendBroadcast(new Intent("intervel").putExtra("intervel", "intervel_status")
                .putExtra("guid", ROOM1).putExtra("queueId", "0"));
        assertTrue(host.waitUntil(() -> ROOM1.equals(conn.room), 5000));
        assertEquals(1, host.server.countInRoom(ROOM1));

        // intervel_server returns the heartbeat to list mode, and the server then drops the client
        // from ROOM1.
        AppHost.app().sendBroadcast(new Intent("intervel").putExtra("intervel", "intervel_server"));
        assertTrue(host.waitUntil(() -> conn.room == null, 5000));
        assertEquals(0, host.server.countInRoom(ROOM1));
        assertEquals(5, AppContext.coc.size());
    }
}
