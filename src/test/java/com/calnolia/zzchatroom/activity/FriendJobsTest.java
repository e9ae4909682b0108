/*
 * Drives the friend, chat and recent-message screens end to end against the test ChatServer, with
 * a new AppHost for each test. Each test seeds server state directly (groups, members, nicknames,
 * scores, profiles), logs user 100003 in through the login form, selects a MainActivity tab and
 * acts on its real views. A Peer logged in as user 100004 plays the other side: it sends messages
 * and fetches its own heartbeat replies. Results are checked in three places: the views the
 * adapters build, the server's state, and the app's local database through count. Small helpers
 * act on the last shown dialog (tap, type, pick) and build long presses, swipes and QR camera
 * frames.
 */
package com.calnolia.zzchatroom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.hardware.Camera;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.ListView;

import com.calnolia.zzchatroom.receiver.MiPushCustomReceiver;
import com.xiaomi.mipush.sdk.MiPushMessage;

import android.support.v7.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.calnolia.zzchatroom.bean.FriendBean;
import com.calnolia.zzchatroom.bean.HistoryMessage;
import com.calnolia.zzchatroom.encrypt.DESA;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.calnolia.zzchatroom.bean.P2pBean;
import com.lidroid.xutils.db.sqlite.Selector;

import chatserver.FriendActs;
import chatserver.MeActs;
import chatserver.State;

@RunWith(RobolectricTestRunner.class)
public class FriendJobsTest {
    /**
     * Created fresh before each test and stopped after it. Its constructor resets the app's static
     * state, and stop ends the connection and the server.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        AppContext.maxMessageSid = ""; // a new install holds no friend message (the static outlives each test's app)
        host.server.getState().intervals.put("serverIntervel", "1000"); // heartbeats each second
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Returns the server's own record. Changes made to it before login are what the app receives,
     * and the record can be checked after the app acts.
     */
    private State.User user(String uid) {
        return host.server.getState().user(uid);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The group row at this position as FriendsAdapter draws it: "name online/count". */
    private static String groupRow(ExpandableListView list, int group) {
        // Has the adapter build a fresh group view instead of reading the list's children, so the
        // row can be checked even when it is not laid out.
        View row = list.getExpandableListAdapter().getGroupView(group, false, null, list);
        return text(row, R.id.group_text) + " " + text(row, R.id.group_count);
    }

    /** Bob is alice's friend and online; the 好友 tab lists her groups, a tap on 我的好友 shows 1/1 and bob 在线. */
    @Test
    public void friendListByGroupWithOnlineCounts() throws Exception {
        // Group 0 of user 100003 lists 100004 before login, so the friend list the app fetches
        // already has one member.
        user("100003").groups.get(0).members.add("100004");
        try (Peer bob = new Peer(host.server, "100004")) {
            FriendActivity friends = (FriendActivity) host.tab(host.logIn("alice", "alice123"), 2);
            ExpandableListView list = friends.findViewById(R.id.list);
            ExpandableListAdapter adapter = list.getExpandableListAdapter();
            assertEquals(2, adapter.getGroupCount());
            assertEquals("我的好友 1/1", groupRow(list, 0));
            list.performItemClick(list, 1, 1); // the search bar is the list's header
            // The children load only after the group is tapped, so their count is polled.
            assertTrue(host.waitUntil(() -> adapter.getChildrenCount(0) == 1, 5000));
            View child = adapter.getChildView(0, 0, true, null, list);
            assertEquals("老张", text(child, R.id.nickName));
            assertEquals("在线", text(child, R.id.tv_is_online));
            assertEquals("陌生人 0/0", groupRow(list, 1));
            // The friend is also saved in the local database, under the server's sid for that
            // group.
            FriendBean saved = AppContext.myDbUtils.findFirst(Selector.from(FriendBean.class).where("uid", "=", "100004"));
            assertEquals(user("100003").groups.get(0).sid, saved.getGroupid());
            // Closing the peer's socket ends its session on the server. A second tap on the group
            // then reloads it, and the online count drops to 0/1.
            bob.close();
            assertTrue(host.waitUntil(() -> host.server.session("100004") == null, 5000));
            list.performItemClick(list, 1, 1);
            assertTrue(host.waitUntil(() -> groupRow(list, 0).equals("我的好友 0/1"), 5000));
            assertTrue(host.waitUntil(() -> "[离线请留言]".equals(text(adapter.getChildView(0, 0, true, null, list), R.id.tv_is_online)), 5000));
        }
    }

    /** The text of each row of a chat list, as ChatMsgAdapter binds it ("<" received, ">" sent). */
    private static String rows(RecyclerView list) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each item is bound into a new holder instead of read from the RecyclerView's
            // children, so every item is read even when the list is not laid out.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            View own = holder.itemView.findViewById(R.id.container_from); // the adapter's "from" side is the user's own
            // A row counts as received when it has no container_from view or that view is hidden,
            // and its text is then read from content_to.
            boolean received = own == null || own.getVisibility() != View.VISIBLE;
            TextView content = holder.itemView.findViewById(received ? R.id.content_to : R.id.content_from);
            // A missing content view is written as "?", so a row of an unexpected type shows up in
            // a failed comparison instead of throwing.
            out.append(received ? "<" : ">").append(content == null ? "?" : content.getText()).append('\n');
        }
        return out.toString();
    }

    /**
     * Bob wrote while alice was away; her heartbeat brings it (fm, stored as P2pBean), a tap on bob in
     * the friend list opens the chat with it as history; her answer reaches bob's client with his next heartbeat.
     */
    @Test
    public void chatWithFriend() throws Exception {
        // Both directions are seeded, so each user has the other in group 0.
        user("100003").groups.get(0).members.add("100004");
        user("100004").groups.get(0).members.add("100003");
        try (Peer bob = new Peer(host.server, "100004")) {
            // The peer sends its message before the app logs in, so the app can only get it from
            // the server after login. The text travels entity-escaped inside the zzChatMessage
            // wrapper.
            bob.act("sendp2pmsg", "checkuid", "100004", "receiverid", "100003", "receivername", "小李",
                    "content", "<zzChatMessage>&amp;lt;txt&amp;gt;在吗&amp;lt;/txt&amp;gt;</zzChatMessage>");
            FriendActivity friends = (FriendActivity) host.tab(host.logIn("alice", "alice123"), 2);
            // A long timeout, because the login and the tab setup come before the message arrives.
            // setUp sets heartbeats to one second.
            assertTrue(host.waitUntil(() -> count(P2pBean.class) == 1, 20000));
            ExpandableListView list = friends.findViewById(R.id.list);
            list.performItemClick(list, 1, 1);
            assertTrue(host.waitUntil(() -> list.getExpandableListAdapter().getChildrenCount(0) == 1, 5000));
            // Expanding the group gives the friend a real flat position, 2, after the search
            // header and the group row; the next click uses it.
            list.expandGroup(0);
            host.pump();
            list.performItemClick(list, 2, list.getExpandableListAdapter().getChildId(0, 0));
            SingleChatRoomActivityNew chat = host.waitFor(SingleChatRoomActivityNew.class, 5000);
            assertNotNull(chat);
            RecyclerView rows = chat.findViewById(R.id.lv_msgwindow);
            // The message of a failed assertion shows the rows actually bound, so a mismatch
            // prints them.
            assertTrue(rows(rows), host.waitUntil(() -> rows(rows).equals("<在吗\n"), 5000));
            ((EditText) chat.findViewById(R.id.et_msg)).setText("在，请讲");
            chat.findViewById(R.id.bt_send).performClick();
            assertTrue(rows(rows), host.waitUntil(() -> rows(rows).equals("<在吗\n>在，请讲\n"), 5000));
            // The peer fetches its own heartbeat to see what the server holds for it. The reply
            // lists the new message under sender 100003, with its text in plain <txt> markup.
            String beat = bob.act("getserverstatuformobile", "fs", "0");
            assertTrue(beat, beat.contains("\"fm\":{\"100003\":[") && beat.contains("<txt>在，请讲</txt>"));
            // bob's answer, carried again by a second reply (sent before the first one came back), is listed once
            bob.act("sendp2pmsg", "checkuid", "100004", "receiverid", "100003", "receivername", "小李",
                    "content", "<zzChatMessage>&amp;lt;txt&amp;gt;收到，四点见&amp;lt;/txt&amp;gt;</zzChatMessage>");
            assertTrue(rows(rows), host.waitUntil(() -> rows(rows).endsWith("<收到，四点见\n"), 5000));
            // With maxMessageSid set to "2", the test idles through three seconds of heartbeats
            // and then checks that the list still holds each message exactly once.
            AppContext.maxMessageSid = "2";
            host.waitUntil(() -> false, 3000);
            assertEquals("<在吗\n>在，请讲\n<收到，四点见\n", rows(rows));
        }
    }

    /**
     * A push about bob's message, clicked, opens the chat with him; alice sends a face from the
     * emoji keyboard and a camera picture (uploaded first), and bob's heartbeat brings both.
     */
    @Test
    public void pushOpensFriendChatForFacesAndPictures() throws Exception {
        try (Peer bob = new Peer(host.server, "100004")) {
            MainActivity main = host.logIn("alice", "alice123");
            // A push with extra.type 2 and the id and name of user 100004 is handed straight to
            // the receiver's click handler, as if its notification had been tapped.
            MiPushMessage push = new MiPushMessage();
            Map<String, String> extra = new HashMap<>();
            extra.put("extra.type", "2");
            extra.put("extra.receiveId", "100004");
            extra.put("extra.receiveName", "老张");
            push.setExtra(extra);
            new MiPushCustomReceiver().onNotificationMessageClicked(main, push);
            SingleChatRoomActivityNew chat = host.waitFor(SingleChatRoomActivityNew.class, 5000);
            assertNotNull(chat);
            assertEquals("老张", ((TextView) chat.findViewById(R.id.head_text_title)).getText().toString());
            chat.findViewById(R.id.image_face).performClick();
            GridView faces = chat.findViewById(R.id.gv_emoji);
            // Item 0 of the emoji grid is the face that is sent.
            faces.performItemClick(faces, 0, 0);
            // The camera action is tried only with external storage reported as mounted.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            chat.findViewById(R.id.tv_chatmain_affix_take_picture).performClick();
            Intent camera = shadowOf((Application) AppHost.app()).getNextStartedActivity(); // the camera app's part
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
            // The app chooses the output file and names it in the intent. The test writes a 40×30
            // PNG there in place of a photo.
            File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
            Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            try (OutputStream out = new FileOutputStream(photo)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // No data intent is returned: the result only reports success, and the app reads the
            // file it named.
            shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
            String[] beat = new String[1];
            // Each poll fetches a heartbeat for user 100004 until its reply holds both act=getimg
            // and baiduface. A failed act counts as not yet.
            assertTrue(host.waitUntil(() -> {
                try {
                    beat[0] = bob.act("getserverstatuformobile", "fs", "0");
                } catch (Exception e) {
                    return false;
                }
                return beat[0].contains("act=getimg") && beat[0].contains("baiduface");
            }, 10000));
        }
    }

    /** A new group from the 好友 header button, then renamed and deleted from its long-press menu. */
    @Test
    public void friendGroupsAddRenameDelete() throws Exception {
        FriendActivity friends = (FriendActivity) host.tab(host.logIn("alice", "alice123"), 2);
        ExpandableListView list = friends.findViewById(R.id.list);
        friends.findViewById(R.id.iv_add).performClick();
        // An empty name is refused with a toast.
        tap("添加好友分组");
        tap("确定");
        assertTrue(host.toasted("好友分组名称不能为空", 2000));
        type("同学");
        tap("确定");
        assertTrue(host.toasted("添加分组成功", 5000));
        // Index 2: the new group follows the two the user already has.
        State.Group added = user("100003").groups.get(2);
        assertEquals("同学", added.name);
        // On screen it is group 1, ahead of the strangers group.
        assertEquals("同学 0/0", groupRow(list, 1));
        // Flat position 2 is this group's header: the search bar takes 0 and the first group takes
        // 1.
        longPress(list, 2);
        tap("修改分组名称");
        type("大学同学");
        tap("确定");
        assertTrue(host.toasted("分组名称修改成功", 5000));
        assertEquals("大学同学", added.name);
        assertEquals("大学同学 0/0", groupRow(list, 1));
        longPress(list, 2);
        tap("删除好友分组");
        assertTrue(host.toasted("删除分组成功", 5000));
        assertEquals(2, user("100003").groups.size());
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
    }

    /**
     * Bob's long-press menu in the friend list: a remark, a move to another group; then found
     * by the friend search under his remark, and deleted from its menu.
     */
    @Test
    public void friendRemarkMoveSearchDelete() throws Exception {
        State.User alice = user("100003");
        alice.groups.get(0).members.add("100004");
        // A third group is added to the server state before login, so the app receives it.
        State.Group colleagues = new State.Group(host.server.getState().nextGroupSid(), "同事", "0", true);
        alice.groups.add(colleagues);
        FriendActivity friends = (FriendActivity) host.tab(host.logIn("alice", "alice123"), 2);
        ExpandableListView list = friends.findViewById(R.id.list);
        assertEquals("同事 0/0", groupRow(list, 1)); // sorted before the strangers
        list.performItemClick(list, 1, 1);
        assertTrue(host.waitUntil(() -> list.getExpandableListAdapter().getChildrenCount(0) == 1, 5000));
        // Flat 2 is now the friend row inside the expanded first group, so the menu that opens is
        // the friend's, not a group's.
        longPress(list, 2);
        tap("修改备注");
        type("张工");
        tap("确定");
        assertTrue(host.toasted("修改成功", 5000));
        assertEquals("张工", text(list.getExpandableListAdapter().getChildView(0, 0, true, null, list), R.id.nickName));
        longPress(list, 2);
        tap("移动好友");
        pick("同事");
        assertTrue(host.toasted("移动好友成功", 5000));
        assertTrue(colleagues.members.contains("100004"));
        // After the move the first group is empty and group 1 holds the friend.
        assertEquals(0, list.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(1));

        list.findViewById(R.id.seach_layout).performClick(); // the search bar, the list's header
        FriendSeachAcivity search = host.waitFor(FriendSeachAcivity.class, 5000);
        assertNotNull(search);
        ((EditText) search.findViewById(R.id.search_friend_content)).setText("没有");
        assertEquals("未找到匹配好友", ((TextView) search.findViewById(R.id.tv_no_search_friend)).getText().toString());
        ((EditText) search.findViewById(R.id.search_friend_content)).setText("张");
        ListView found = search.findViewById(R.id.search_friend_listview);
        assertEquals(1, found.getAdapter().getCount());
        View row = found.getAdapter().getView(0, null, found);
        // The row shows the remark, and the search matched on it.
        assertEquals("张工", text(row, R.id.nickName));
        found.getOnItemLongClickListener().onItemLongClick(found, row, 0, 0); // what a long press on the row does
        tap("删除好友");
        // The second tap confirms in the follow-up dialog.
        tap("删除");
        assertTrue(host.toasted("删除成功", 5000));
        // The friend is gone from every group on the server, and the search result empties too.
        assertTrue(alice.groups.stream().noneMatch(g -> g.members.contains("100004")));
        assertEquals(0, found.getAdapter().getCount());
    }

    /** A friend whose name is longer than a remark may be: the remark box opens with its first 16 characters. */
    @Test
    public void remarkForFriendWithLongName() throws Exception {
        user("100003").groups.get(0).members.add("100004");
        user("100004").nickname = "上海建筑设计研究院结构所老张工程师"; // 17 characters
        FriendActivity friends = (FriendActivity) host.tab(host.logIn("alice", "alice123"), 2);
        ExpandableListView list = friends.findViewById(R.id.list);
        list.performItemClick(list, 1, 1);
        assertTrue(host.waitUntil(() -> list.getExpandableListAdapter().getChildrenCount(0) == 1, 5000));
        longPress(list, 2);
        tap("修改备注");
        EditText input = ShadowDialog.getLatestDialog().findViewById(R.id.agreed_quesContent);
        // The box holds the first 16 characters; the 17th is dropped.
        assertEquals("上海建筑设计研究院结构所老张工程", input.getText().toString());
        type("张工");
        tap("确定");
        assertTrue(host.toasted("修改成功", 5000));
    }

    /**
     * Alice finds bob with 添加 → 搜索用户, opens his card, taps 添加好友, keeps the first group of the
     * group picker, and he becomes her friend in it.
     */
    @Test
    public void addFriendFoundBySearch() throws Exception {
        FriendActivity friends = (FriendActivity) host.tab(host.logIn("alice", "alice123"), 2);
        friends.findViewById(R.id.iv_add).performClick();
        tap("搜索用户");
        SearchFriendAddActivity search = host.waitFor(SearchFriendAddActivity.class, 5000);
        EditText key = search.findViewById(R.id.search_friend_content);
        key.setText("bob");
        // This search runs from the keyboard's search action, not on text change.
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView found = search.findViewById(R.id.search_friend_listview);
        assertTrue(host.waitUntil(() -> found.getAdapter().getCount() == 1, 5000));
        View row = found.getAdapter().getView(0, null, found);
        assertEquals("老张", text(row, R.id.nickName));
        found.performItemClick(row, 0, 0);
        FriendDetailActivity card = host.waitFor(FriendDetailActivity.class, 5000);
        assertNotNull(card);
        assertTrue(host.waitUntil(() -> "老张".equals(((TextView) card.findViewById(R.id.tv_nickname)).getText().toString()), 5000));
        assertEquals(View.VISIBLE, card.findViewById(R.id.add_friend).getVisibility());
        card.findViewById(R.id.add_friend).performClick();
        // The request is peeked, not consumed, so the wheel's result can later be delivered
        // against it.
        Intent pickGroup = shadowOf(card).peekNextStartedActivityForResult().intent;
        MyWheelSelectActivity wheel = host.waitFor(MyWheelSelectActivity.class, 5000);
        // Confirming without turning the wheel keeps the first group.
        wheel.findViewById(R.id.btn_confirm_wheel).performClick();
        assertTrue(wheel.isFinishing());
        // The finished wheel's result code and intent are handed to the card by hand.
        shadowOf(card).receiveResult(pickGroup, shadowOf(wheel).getResultCode(), shadowOf(wheel).getResultIntent());
        assertTrue(host.toasted("添加好友成功", 5000));
        assertTrue(user("100003").groups.get(0).members.contains("100004"));
        assertTrue(user("100004").groups.get(1).members.contains("100003")); // a stranger to bob
        assertEquals(View.VISIBLE, card.findViewById(R.id.bt_send_message).getVisibility());
    }

    /** 扫一扫 reads bob's card (the QR of his encrypted uid) from a camera frame and opens his card. */
    @Test
    public void addFriendByScanningCard() throws Exception {
        FriendActivity friends = (FriendActivity) host.tab(host.logIn("alice", "alice123"), 2);
        friends.findViewById(R.id.iv_add).performClick();
        tap("扫一扫");
        MipcaActivityCapture scan = host.waitFor(MipcaActivityCapture.class, 5000);
        assertNotNull(scan);
        // The capture activity's camera field is read by reflection so that frames can be fed to
        // it directly.
        Field f = MipcaActivityCapture.class.getDeclaredField("camera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(scan);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A QR of plain text is refused with a toast, which is read right after the callback.
        shadowOf(camera).invokePreviewCallback(frame("hello", size.width, size.height));
        assertEquals("无法识别的二维码", ShadowToast.getTextOfLatestToast());
        // A QR holding DESA.encrypt of the uid opens that user's card and finishes the scanner.
        shadowOf(camera).invokePreviewCallback(frame(DESA.encrypt("100004"), size.width, size.height));
        FriendDetailActivity card = host.waitFor(FriendDetailActivity.class, 5000);
        assertNotNull(card);
        assertTrue(scan.isFinishing());
        assertTrue(host.waitUntil(() -> "老张".equals(((TextView) card.findViewById(R.id.tv_nickname)).getText().toString()), 5000));
        assertEquals(View.VISIBLE, card.findViewById(R.id.add_friend).getVisibility());
    }

    /**
     * A tap on bob's avatar in the friend list opens his card; a like raises his 工业 score, a second one
     * the same day is refused, a dislike lowers his 术业 score; 更多 shows his more-data page.
     */
    @Test
    public void friendProfileLikesAndMoreData() throws Exception {
        user("100003").groups.get(0).members.add("100004");
        // The card below shows LV3 for this score.
        user("100004").score = 500;
        JSONObject saved = host.server.getState().area(MeActs.Me.class).profile(user("100004")); // as 编辑资料 saves it
        saved.putAll(Map.of("sex", "1", "qq", "12345", "is_show_qq", "0", "school", "同济大学")); // 学校 not 公开
        FriendActivity friends = (FriendActivity) host.tab(host.logIn("alice", "alice123"), 2);
        ExpandableListView list = friends.findViewById(R.id.list);
        list.performItemClick(list, 1, 1);
        // Child 2 is the friend row once the group has expanded, and its head view is the avatar
        // that opens the card.
        assertTrue(host.waitUntil(() -> list.getChildCount() > 2 && list.getChildAt(2).findViewById(R.id.head) != null, 5000));
        list.getChildAt(2).findViewById(R.id.head).performClick();
        FriendDetailActivity card = host.waitFor(FriendDetailActivity.class, 5000);
        assertNotNull(card);
        TextView gongye = card.findViewById(R.id.gongye);
        // The card fills asynchronously, with the 工业 count starting at 0.
        assertTrue(host.waitUntil(() -> "0".equals(gongye.getText().toString()), 5000));
        assertEquals("LV3", ((TextView) card.findViewById(R.id.tv_lv)).getText().toString());
        assertEquals(View.VISIBLE, card.findViewById(R.id.bt_send_message).getVisibility());
        card.findViewById(R.id.top_gongye).performClick();
        assertTrue(host.toasted("点赞成功", 5000));
        assertTrue(host.waitUntil(() -> "1".equals(gongye.getText().toString()), 5000));
        card.findViewById(R.id.top_gongye).performClick();
        assertTrue(host.toasted("您今天已经对其进行过顶或踩", 5000));
        card.findViewById(R.id.down_daoye).performClick();
        assertTrue(host.toasted("踩成功", 5000));
        assertTrue(host.waitUntil(() -> "-1".equals(((TextView) card.findViewById(R.id.shuye)).getText().toString()), 5000));
        card.findViewById(R.id.friend_more).performClick();
        FriendDetailMoreDataActivity more = host.waitFor(FriendDetailMoreDataActivity.class, 5000);
        assertNotNull(more);
        assertEquals("老张", ((TextView) more.findViewById(R.id.etNackeName)).getText().toString());
        assertEquals("女", ((TextView) more.findViewById(R.id.etSex)).getText().toString());
        assertEquals("12345", ((TextView) more.findViewById(R.id.etQQ)).getText().toString());
        // The school, not marked public, shows as a single space instead of its value.
        assertEquals(" ", ((TextView) more.findViewById(R.id.etGraduateInstitutions)).getText().toString());
    }

    /**
     * Bob's message while alice was away shows in the 消息 tab with one unread; a tap opens the chat and
     * tells the server it is read; a swipe on the row and its delete button remove the conversation.
     */
    @Test
    public void recentMessagesReadAndDelete() throws Exception {
        // The peer logs in, sends and disconnects before the app logs in, so the message waits on
        // the server.
        try (Peer bob = new Peer(host.server, "100004")) {
            bob.act("sendp2pmsg", "checkuid", "100004", "receiverid", "100003", "receivername", "小李",
                    "content", "<zzChatMessage>&amp;lt;txt&amp;gt;在吗&amp;lt;/txt&amp;gt;</zzChatMessage>");
        }
        MainMsgActivity messages = (MainMsgActivity) host.tab(host.logIn("alice", "alice123"), 1);
        ListView list = messages.findViewById(R.id.pull_refresh_list);
        // The list must be visible and hold more than its header before the row is read.
        assertTrue(host.waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 1, 10000));
        View row = list.getChildAt(1); // after the search header
        assertEquals("老张", text(row, R.id.tv_linkName));
        assertEquals("在吗", text(row, R.id.tv_linkMsg));
        assertEquals("1", text(row, R.id.tv_unread_message));
        list.performItemClick(row, 1, 0);
        SingleChatRoomActivityNew chat = host.waitFor(SingleChatRoomActivityNew.class, 5000);
        assertNotNull(chat);
        List<JSONObject> sent = host.server.getState().area(FriendActs.Friends.class).messages;
        // Opening the chat sets the status of the server's stored message to "1".
        assertTrue(host.waitUntil(() -> "1".equals(sent.get(0).getString("status")), 5000));
        chat.findViewById(R.id.head_text_num).performClick(); // 返回
        host.pump();
        // The swipe reveals the row's second child, whose first child is the delete button.
        swipe(list, list.getChildAt(1));
        ((ViewGroup) ((ViewGroup) list.getChildAt(1)).getChildAt(1)).getChildAt(0).performClick(); // the delete button
        host.pump();
        // The delete removes the local history, and the list keeps no data rows besides its header
        // and footer.
        assertEquals(0, count(HistoryMessage.class));
        assertEquals(0, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
    }

    /** The 消息 tab's search finds the conversation with bob by his name and opens it. */
    @Test
    public void searchRecentMessages() throws Exception {
        try (Peer bob = new Peer(host.server, "100004")) {
            bob.act("sendp2pmsg", "checkuid", "100004", "receiverid", "100003", "receivername", "小李",
                    "content", "<zzChatMessage>&amp;lt;txt&amp;gt;在吗&amp;lt;/txt&amp;gt;</zzChatMessage>");
        }
        MainMsgActivity messages = (MainMsgActivity) host.tab(host.logIn("alice", "alice123"), 1);
        // The search reads the local history, so the test first waits until the conversation is
        // stored.
        assertTrue(host.waitUntil(() -> count(HistoryMessage.class) == 1, 10000));
        messages.findViewById(R.id.ll_seachview).performClick();
        MsgSearchActivity search = host.waitFor(MsgSearchActivity.class, 5000);
        assertNotNull(search);
        EditText key = search.findViewById(R.id.msg_seach_content);
        key.setText("小王");
        // Text with no match shows the empty-result message at once.
        assertEquals("未找到匹配消息对应的联系人", ((TextView) search.findViewById(R.id.tv_no_search_history_msg)).getText().toString());
        key.setText("老");
        ListView found = search.findViewById(R.id.msg_seach_lsitView);
        assertEquals(1, found.getAdapter().getCount());
        View row = found.getAdapter().getView(0, null, found);
        assertEquals("老张", text(row, R.id.msg_nickName));
        found.performItemClick(row, 0, 0);
        SingleChatRoomActivityNew chat = host.waitFor(SingleChatRoomActivityNew.class, 5000);
        assertNotNull(chat);
        assertEquals("老张", ((TextView) chat.findViewById(R.id.head_text_title)).getText().toString());
        assertTrue(search.isFinishing());
    }

    /** A finger drawn from the right edge of the row to its left. */
    private void swipe(ListView list, View row) {
        // The swipe starts at the row's middle, 5 px inside the right edge. It moves 40 px every
        // 10 ms for ten steps, and the ACTION_UP lands 400 px further left at 120 ms. Every event
        // shares down time t.
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() - 5;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * 40, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - 400, y, 0));
        host.pump();
    }

    /** A camera preview frame (NV21) showing the QR code of this text. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // The QR code is a square two thirds of the frame height wide: a 480-high frame gives
        // 320×320.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height * 2 / 3, height * 2 / 3);
        // NV21 is a full-size luma plane followed by half-size interleaved chroma, so it takes
        // width·height·3/2 bytes. The fill of 128 leaves the chroma neutral, and only the luma
        // plane is written below.
        byte[] nv21 = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The code is centred: with width 640 and a 320-wide code, qx = x − 160, so
                // columns 160–479 carry the code and every other pixel stays white (255).
                int qx = x - (width - qr.getWidth()) / 2;
                int qy = y - (height - qr.getHeight()) / 2;
                boolean dark = qx >= 0 && qy >= 0 && qx < qr.getWidth() && qy < qr.getHeight() && qr.get(qx, qy);
                nv21[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return nv21;
    }

    /** A tap on the row with this text in the list of the dialog shown last. */
    private void pick(String text) {
        // Items are matched by String.valueOf, and the click passes the position as the id as
        // well.
        ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                host.pump();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    /**
     * Group rules: past the group limit the server refuses a new one; deleting a group that holds friends asks
     * first, and its friends move to 我的好友.
     */
    @Test
    public void groupLimitAndDeletingAGroupWithFriends() throws Exception {
        State.User alice = user("100003");
        State.Group mates = new State.Group(host.server.getState().nextGroupSid(), "同学", "0", true);
        mates.members.add("100004");
        alice.groups.add(mates);
        // Groups are added until the user has 20. A further group is then refused and the count
        // stays 20.
        for (int i = alice.groups.size(); i < 20; i++) {
            alice.groups.add(new State.Group(host.server.getState().nextGroupSid(), "组" + i, "0", true));
        }
        FriendActivity friends = (FriendActivity) host.tab(host.logIn("alice", "alice123"), 2);
        friends.findViewById(R.id.iv_add).performClick();
        tap("添加好友分组");
        type("再一组");
        tap("确定");
        assertTrue(host.toasted("已达分组上限，无法添加分组", 5000));
        assertEquals(20, alice.groups.size());
        ExpandableListView list = friends.findViewById(R.id.list);
        // The seeded group with one member shows 0/1, because that member is not connected.
        assertEquals("同学 0/1", groupRow(list, 1));
        longPress(list, 2);
        tap("删除好友分组");
        tap("删除"); // 被删除组内好友将会移至默认分组我的好友,是否继续删除?
        assertTrue(host.toasted("删除分组成功", 5000));
        assertEquals(19, alice.groups.size());
        // The deleted group's member is moved into the first group.
        assertTrue(alice.groups.get(0).members.contains("100004"));
    }

    /**
     * Refusals the screens show: moving bob into the group he is in, adding him again from his card (after a
     * login the card does not know he is a friend yet), and sending an empty chat message.
     */
    @Test
    public void friendActionsRefused() throws Exception {
        user("100003").groups.get(0).members.add("100004");
        FriendActivity friends = (FriendActivity) host.tab(host.logIn("alice", "alice123"), 2);
        ExpandableListView list = friends.findViewById(R.id.list);
        list.performItemClick(list, 1, 1);
        assertTrue(host.waitUntil(() -> list.getChildCount() > 2 && list.getChildAt(2).findViewById(R.id.head) != null, 5000));
        longPress(list, 2);
        tap("移动好友");
        // A move into the group the friend is already in is refused.
        pick("我的好友");
        assertTrue(host.toasted("已在列表中", 5000));

        list.getChildAt(2).findViewById(R.id.head).performClick();
        FriendDetailActivity card = host.waitFor(FriendDetailActivity.class, 5000);
        card.findViewById(R.id.add_friend).performClick();
        MyWheelSelectActivity wheel = host.waitFor(MyWheelSelectActivity.class, 5000);
        wheel.findViewById(R.id.btn_confirm_wheel).performClick();
        // The result is delivered by hand as in addFriendFoundBySearch, and the server answers
        // that they are already friends.
        shadowOf(card).receiveResult(shadowOf(card).peekNextStartedActivityForResult().intent,
                shadowOf(wheel).getResultCode(), shadowOf(wheel).getResultIntent());
        assertTrue(host.toasted("对方已是您的好友", 5000));

        card.findViewById(R.id.friend_back).performClick();
        list.performItemClick(list.getChildAt(2), 2, list.getExpandableListAdapter().getChildId(0, 0));
        SingleChatRoomActivityNew chat = host.waitFor(SingleChatRoomActivityNew.class, 5000);
        ((EditText) chat.findViewById(R.id.et_msg)).setText("  ");
        chat.findViewById(R.id.bt_send).performClick();
        assertEquals("请输入要发送的消息", ShadowToast.getTextOfLatestToast());
        assertTrue(host.server.getState().area(FriendActs.Friends.class).messages.isEmpty());
    }

    /** What a long-press on the list row at this flat position does: the screen's context menu. */
    private void longPress(ExpandableListView list, int flat) {
        // The looper is pumped first so the list is laid out and its children exist.
        host.pump();
        // The flat position becomes a child index once the first visible position is subtracted,
        // because the list holds views only for visible rows.
        list.getChildAt(flat - list.getFirstVisiblePosition()).performLongClick(); // the menu is the screen's own dialog
        host.pump();
    }

    private static View find(View root, String text) {
        // Only shown views match, so text in a hidden part of the dialog is passed over. The first
        // match in depth-first order wins.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** A tap on the text in the dialog shown last. */
    private void tap(String text) {
        // The last dialog's decor view is searched, and an absent text fails with that text as the
        // message.
        View v = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        assertNotNull(text, v);
        v.performClick();
        host.pump();
    }

    /** Typing into the input field of the dialog shown last. */
    private void type(String text) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.agreed_quesContent)).setText(text);
    }

    private static long count(Class<?> cls) {
        try {
            // Any failure of the count query returns -1, so a waitUntil comparing against a count
            // keeps polling instead of throwing.
            return AppContext.myDbUtils.count(Selector.from(cls));
        } catch (Exception e) {
            return -1;
        }
    }
}
