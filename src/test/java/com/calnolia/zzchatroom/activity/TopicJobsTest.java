/*
 * Exercises the topic features of a chat room, such as listing, type filter, search, posting,
 * editing, deleting, replies, reward payment and expert Q&A, by driving the app's activities under
 * Robolectric against a ChatServer that runs in the test. Most tests prepare server data first,
 * either through Peer connections that act as other clients (100004, 100002, or 100003 on a second
 * connection) or by writing to State directly. They then log in as alice through openRoom and
 * check both the screens and server state such as scores and stored topics. Popup menus are
 * reached through the latest PopupWindow and dialogs through ShadowDialog, and all waits carry
 * timeouts. Peers are closed by try-with-resources, and the AppHost is created before each test
 * and stopped after it.
 */
package com.calnolia.zzchatroom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.AppHost;
import com.calnolia.zzchatroom.Peer;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.bean.CountryArea;
import com.calnolia.zzchatroom.bean.RscrBean;
import com.lidroid.xutils.db.sqlite.Selector;
import com.calnolia.zzchatroom.bean.TopicInfoRequest;
import com.calnolia.zzchatroom.wheel.widget.base.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import chatserver.Messages;
import chatserver.Notices;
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
        ListView rooms = host.roomList(name, password);
        // the topic types come with getrsrc (parent 232: 建筑, 结构, 给排水 ...) before the topic page reads them
        assertTrue(host.waitUntil(() -> count232() == 21, 10000));
        rooms.performItemClick(rooms.getChildAt(1), 1, 1);
        return host.waitFor(ChatAndTopicFragmentActivity.class, 5000);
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

    /**
     * Polls rows() for up to 5 s, so the checks see the list after it settles; passing "" waits
     * for an empty list.
     */
    private boolean lists(ChatAndTopicFragmentActivity room, String names) {
        return host.waitUntil(() -> names.equals(rows(room)), 5000);
    }

    /**
     * Looks the view up in the latest popup window, so it is only valid right after the click that
     * opened that popup.
     */
    private static View popup(int id) {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    /** bob's topics (one with a reward), a Q&A record of alice's; alice filters, searches and opens her Q&A list. */
    @Test
    public void browseFilterAndSearchTopics() throws Exception {
        State state = host.server.getState();
        // Two topics from account 100004: one with a 10-point reward for 24 hours, one with no
        // reward.
        try (Peer bob = new Peer(host.server, "100004")) {
            bob.act("addtopic", "topicname", "钢梁节点", "type", "", "content", "<zzChatMessage><txt>节点怎么做</txt></zzChatMessage>",
                    "rewardscore", "10.0", "rewardtime", "24");
            bob.act("addtopic", "topicname", "楼板裂缝", "type", "", "content", "<zzChatMessage><txt>裂缝</txt></zzChatMessage>",
                    "rewardscore", "", "rewardtime", "");
        }
        // Only the first topic holds a reward: 100 − 10 = 90.
        assertEquals(90, state.user("100004").score);
        // A Q&A record asked by 100003 of 100002 with a reward of 20, written straight into server
        // state.
        state.area(TopicActs.TopicArea.class).addQuestion(state.user("100003"), state.user("100002"), "桩基承载力", 20);
        ChatAndTopicFragmentActivity room = openRoom("alice", "alice123");
        // The later-posted topic is listed first.
        assertTrue(lists(room, "楼板裂缝,钢梁节点"));
        // type filter: 悬赏话题 (the popup's third row)
        room.findViewById(R.id.topiTypeSelect).performClick();
        ListView types = (ListView) popup(R.id.lv_topic_type);
        // Row index 2, after 全部 and 我的话题.
        types.getAdapter().getView(2, null, types).performClick();
        assertEquals("悬赏话题", ((TextView) room.findViewById(R.id.topiTypeSelect)).getText().toString());
        assertTrue(lists(room, "钢梁节点"));
        // search
        ((EditText) room.findViewById(R.id.topicSeach)).setText("裂缝");
        assertTrue(lists(room, "楼板裂缝"));
        ((EditText) room.findViewById(R.id.topicSeach)).setText("");
        // Clearing the search brings back both topics.
        assertTrue(lists(room, "楼板裂缝,钢梁节点"));
        // my Q&A
        room.findViewById(R.id.topic_select_layout).performClick();
        popup(R.id.main_head_myqa).performClick();
        assertTrue(lists(room, "桩基承载力"));
    }

    /**
     * Counts cached RscrBean rows with parentsid 232; any exception from the query counts as 0, so
     * the wait in openRoom keeps polling.
     */
    private static long count232() {
        try {
            return AppContext.myDbUtils.findAll(Selector.from(RscrBean.class).where("parentsid", "=", "232")).size();
        } catch (Exception e) {
            return 0;
        }
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** alice posts a reward topic with a type picked on the wheel; the reward leaves her score; the type filter finds it. */
    @Test
    public void postTopicWithTypeAndReward() throws Exception {
        ChatAndTopicFragmentActivity room = openRoom("alice", "alice123");
        room.findViewById(R.id.iv_add).performClick();
        TopicAddActivity add = host.waitFor(TopicAddActivity.class, 3000);
        add.findViewById(R.id.add_topic_zhuanye).performClick();
        MyWheelSelectActivity wheel = host.waitFor(MyWheelSelectActivity.class, 3000);
        ((WheelView) wheel.findViewById(R.id.id_province_wheel)).setCurrentItem(5); // 请选择, then 建筑 结构 给排水 暖通 电气
        wheel.findViewById(R.id.btn_confirm_wheel).performClick();
        assertTrue(wheel.isFinishing());
        // Robolectric does not pass a finished activity's result back by itself, so the wheel's
        // result code and intent are delivered to add against the intent add started for result.
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent,
                shadowOf(wheel).getResultCode(), shadowOf(wheel).getResultIntent());
        assertEquals("电气", ((TextView) add.findViewById(R.id.add_topic_zhuanye)).getText().toString());
        type(add, R.id.add_topin_name, "钢柱脚设计");
        type(add, R.id.add_topin_content, "柱脚锚栓怎么布置");
        type(add, R.id.add_topic_seco, "10");
        type(add, R.id.add_topic_date, "24");
        add.findViewById(R.id.rightButton).performClick();
        assertTrue(host.toasted("发布成功！", 5000));
        assertTrue(add.isFinishing());
        State.User alice = host.server.getState().user("100003");
        // The 10-point reward leaves her score: 100 − 10 = 90.
        assertEquals(90, alice.score);
        // the type filter lists it under 电气 (全部, 我的话题, 悬赏话题, then the types)
        room.findViewById(R.id.topiTypeSelect).performClick();
        ListView types = (ListView) popup(R.id.lv_topic_type);
        // The filter list has three fixed rows, then 建筑, 结构, 给排水, 暖通, 电气 at positions 3 to 7, so
        // 电气 is at 7; the wheel is one further because of its 请选择 row.
        assertEquals("电气", ((CountryArea) types.getAdapter().getItem(7)).getName());
        types.getAdapter().getView(7, null, types).performClick();
        assertTrue(lists(room, "钢柱脚设计"));
        // Position 8, the next type, has no topics, so the list must empty.
        types.getAdapter().getView(8, null, types).performClick();
        assertTrue(lists(room, ""));
    }

    /**
     * Linear search of the server's topics by topic_name; returns the first match or null. The
     * JSONObject is the one held in server state, so later reads see later server changes.
     */
    private static JSONObject topic(State state, String name) {
        for (JSONObject t : state.area(TopicActs.TopicArea.class).topics()) {
            if (t.getString("topic_name").equals(name)) {
                return t;
            }
        }
        return null;
    }

    /** The own avatar that getowninfo (the profile step) caches: one's own pending replies show it. */
    private static void ownAvatar() {
        if (AppContext.own.getHead_icon() == null) {
            AppContext.own.setHead_icon("72");
        }
    }

    /** A topic "屋面防水" (reward 10) of the creator with one reply of bob's; alice opens it from her topic page. */
    private TopicInfoActivityNew openTopic(Peer creator, Peer bob) throws Exception {
        // The creator posts a 10-point reward topic and 100004 replies with type 4 against its
        // guid and sid.
        creator.act("addtopic", "topicname", "屋面防水", "type", "", "content", "<zzChatMessage><txt>卷材还是涂料</txt></zzChatMessage>",
                "rewardscore", "10", "rewardtime", "24");
        JSONObject t = topic(host.server.getState(), "屋面防水");
        bob.act("addtopicmsg", "type", "4", "chatroomguid", t.getString("topic_guid"), "sid", t.getString("sid"),
                "content", "<zzChatMessage><txt>先看节点</txt></zzChatMessage>");
        // The caller owns the 100004 Peer through try-with-resources, so the creator is closed
        // here only when it is a different Peer.
        if (creator != bob) {
            creator.close();
        }
        ChatAndTopicFragmentActivity room = openRoom("alice", "alice123");
        assertTrue(lists(room, "屋面防水"));
        ListView list = room.findViewById(R.id.topicListView);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        TopicInfoActivityNew info = host.waitFor(TopicInfoActivityNew.class, 5000);
        // Exactly one row: the reply, since the topic itself is not in mDataArrays.
        assertTrue(host.waitUntil(() -> info.mDataArrays.size() == 1, 5000));
        ownAvatar();
        return info;
    }

    /**
     * Unwraps the nested content_mobile of a reply to the text it carries.
     */
    private static String text(TopicInfoRequest m) {
        return m.getContent_mobile().getContent_mobile();
    }

    /** Notice type 14 (13 and 15 take the same branch): a reply the server deleted leaves the open topic page. */
    @Test
    public void deletedReplyNoticesDropRowsFromTopicPage() throws Exception {
        try (Peer bob = new Peer(host.server, "100004")) {
            TopicInfoActivityNew info = openTopic(bob, bob);
            String guid = topic(host.server.getState(), "屋面防水").getString("topic_guid");
            // The reply's guid is the first message stored for the topic.
            String reply = host.server.getState().area(Messages.class).in(guid).get(0).getString("guid");
            JSONObject remark = new JSONObject();
            remark.put("guid", reply);
            remark.put("chatroomguid", guid);
            // Sends notice type 14 to 100003 with a null sender; the remark names both the reply
            // and its topic so the open page can find the row.
            host.server.getState().area(Notices.class).send(null, "100003", "14", reply, remark.toJSONString());
            assertTrue(host.waitUntil(() -> info.mDataArrays.isEmpty(), 10000));
        }
    }

    /** alice reads bob's topic and replies with text and a face; bob's page gets both through taqms. */
    @Test
    public void readTopicAndReply() throws Exception {
        try (Peer bob = new Peer(host.server, "100004")) {
            TopicInfoActivityNew info = openTopic(bob, bob);
            JSONObject t = topic(host.server.getState(), "屋面防水");
            // bob has the topic open too
            bob.act("gettopicmsg", "guid", t.getString("topic_guid"), "sid", t.getString("sid"), "type", "4");
            ListView replies = info.findViewById(R.id.topic_listview);
            // Position 0 of topic_listview is the topic head; replies start at 1, which is why
            // userMenu passes i + 1.
            View head = replies.getAdapter().getView(0, null, replies);
            assertEquals("屋面防水", ((TextView) head.findViewById(R.id.send_nickName)).getText().toString());
            assertTrue(((TextView) head.findViewById(R.id.topic_content)).getText().toString().contains("卷材还是涂料"));
            assertEquals("先看节点", text(info.mDataArrays.get(0)));
            info.findViewById(R.id.bt_send).performClick();
            // An empty message is refused with a toast before anything is sent.
            assertEquals("请输入要发送的消息", ShadowToast.getTextOfLatestToast());
            type(info, R.id.et_msg, "用卷材");
            info.findViewById(R.id.bt_send).performClick();
            // A queue id on the new row is the sign used here that the send completed.
            assertTrue(host.waitUntil(() -> info.mDataArrays.size() == 2 && info.mDataArrays.get(1).getQueueId() != null, 5000));
            info.findViewById(R.id.image_face).performClick();
            GridView faces = info.findViewById(R.id.gv_emoji);
            faces.performItemClick(faces.getAdapter().getView(0, null, faces), 0, 0);
            assertTrue(host.waitUntil(() -> info.mDataArrays.size() == 3 && info.mDataArrays.get(2).getQueueId() != null, 5000));
            // Three messages, reply 先看节点 plus alice's two, read from the live server object.
            assertEquals("3", t.getString("msgcount"));
            // alice's two replies reach bob's page with its next heartbeat
            JSONArray taqms = JSON.parseObject(bob.act("getserverstatuformobile", "tqg", t.getString("topic_guid")))
                    .getJSONObject("taqms").getJSONArray("topicmsgs");
            assertEquals(2, taqms.size());
            assertTrue(taqms.getJSONObject(0).getString("content_mobile").contains("<txt>用卷材</txt>"));
            // The face reply is recognised by type="1" in its content.
            assertTrue(taqms.getJSONObject(1).getString("content_mobile").contains("type=\"1\""));
            // bob's reply shows on alice's open page with its next poll
            bob.act("addtopicmsg", "type", "4", "chatroomguid", t.getString("topic_guid"), "sid", t.getString("sid"),
                    "content", "<zzChatMessage><txt>先做试验段</txt></zzChatMessage>");
            // The fourth row has no action from alice behind it; it must arrive through the page's
            // own polling, hence the 15 s wait.
            assertTrue(host.waitUntil(() -> info.mDataArrays.size() == 4, 15000));
            assertEquals("先做试验段", text(info.mDataArrays.get(3)));
        }
    }

    /** Long-press on row i of the topic page, then the menu entry id. */
    private void menu(ChatAndTopicFragmentActivity room, int i, int id) {
        ListView list = room.findViewById(R.id.topicListView);
        View row = list.getAdapter().getView(i, null, list);
        list.getOnItemLongClickListener().onItemLongClick(list, row, i, i);
        View entry = popup(id);
        assertEquals(View.VISIBLE, entry.getVisibility());
        entry.performClick();
    }

    /** The system brings the room back to the front when a screen started from it finishes. */
    private void back(Activity room) {
        for (ActivityController<? extends Activity> a : host.activities) {
            if (a.get() == room) {
                // Pause then resume runs the room's resume path; the list check after back()
                // relies on it.
                a.pause().resume();
            }
        }
    }

    private static void confirm() {
        // btn_right of the latest dialog is its confirm button.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
    }

    /** alice edits her topic from the long-press menu (TopicUpdateActivity), then deletes it; her reward comes back. */
    @Test
    public void editAndDeleteOwnTopic() throws Exception {
        // A Peer for 100003 posts before the app logs in, so the topic is already listed when the
        // room opens: 100 − 20 = 80.
        try (Peer alicePhone = new Peer(host.server, "100003")) {
            alicePhone.act("addtopic", "topicname", "基坑支护", "type", "", "content",
                    "<zzChatMessage><txt>支护方案</txt></zzChatMessage>", "rewardscore", "20", "rewardtime", "48");
        }
        State.User alice = host.server.getState().user("100003");
        assertEquals(80, alice.score);
        ChatAndTopicFragmentActivity room = openRoom("alice", "alice123");
        assertTrue(lists(room, "基坑支护"));
        menu(room, 0, R.id.up_edit);
        TopicUpdateActivity edit = host.waitFor(TopicUpdateActivity.class, 5000);
        assertNotNull(edit);
        assertEquals("基坑支护", ((EditText) edit.findViewById(R.id.add_topin_name)).getText().toString());
        assertEquals("支护方案", ((EditText) edit.findViewById(R.id.add_topin_content)).getText().toString().trim());
        // The reward posted as "20" is shown as "20.0".
        assertEquals("20.0", ((EditText) edit.findViewById(R.id.add_topic_seco)).getText().toString());
        type(edit, R.id.add_topin_name, "");
        edit.findViewById(R.id.rightButton).performClick();
        assertEquals("话题名称不能为空！", ShadowToast.getTextOfLatestToast());
        host.pump(); // ButterKnife takes the next click once the looper has run
        type(edit, R.id.add_topin_name, "深基坑支护");
        type(edit, R.id.add_topic_seco, "30");
        edit.findViewById(R.id.rightButton).performClick();
        assertTrue(host.toasted("发布成功！", 5000));
        assertTrue(edit.isFinishing());
        JSONObject t = topic(host.server.getState(), "深基坑支护");
        // Raising the reward from 20 to 30 charges the difference: 80 − 10 = 70, with the server
        // storing "30.00".
        assertEquals("30.00", t.getString("rewardscore"));
        assertEquals(70, alice.score);
        back(room);
        assertTrue(lists(room, "深基坑支护"));
        menu(room, 0, R.id.up_del);
        confirm();
        assertTrue(host.toasted("删除成功！", 5000));
        assertTrue(lists(room, ""));
        // Deleting returns the full 30-point reward: 70 + 30 = 100.
        assertEquals(100, alice.score);
    }

    /** alice edits a topic whose picture the server lacks (sid 999): the loading dialog still closes over the text. */
    @Test
    public void editTopicWithMissingPicture() throws Exception {
        try (Peer alicePhone = new Peer(host.server, "100003")) {
            // The content references picture sid 999, which the server does not hold.
            alicePhone.act("addtopic", "topicname", "基坑支护", "type", "", "content", "<zzChatMessage><txt>支护方案</txt>"
                    + "<img src=\"filehandle.aspx?act=getimg&sid=999\" type=\"\" sid=\"999\" width=\"8\" height=\"8\" md5=\"\"/>"
                    + "</zzChatMessage>", "rewardscore", "", "rewardtime", "");
        }
        ChatAndTopicFragmentActivity room = openRoom("alice", "alice123");
        assertTrue(lists(room, "基坑支护"));
        menu(room, 0, R.id.up_edit);
        TopicUpdateActivity edit = host.waitFor(TopicUpdateActivity.class, 5000);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals("加载数据中 ...", ((TextView) loading.findViewById(R.id.tv_msg)).getText().toString());
        // The loading dialog must close even though the picture cannot be fetched, and the text
        // still fills in.
        assertTrue("loading dialog still open", host.waitUntil(() -> !loading.isShowing(), 10000));
        assertEquals("支护方案", ((EditText) edit.findViewById(R.id.add_topin_content)).getText().toString().trim());
    }

    /** alice's Q&A record: edited from the long-press menu (an empty title is refused), then deleted. */
    @Test
    public void editAndDeleteQaEntry() throws Exception {
        State state = host.server.getState();
        // q is the server's live object, so the title change can be read from it directly.
        JSONObject q = state.area(TopicActs.TopicArea.class).addQuestion(state.user("100003"), state.user("100002"), "桩基承载力", 20);
        ChatAndTopicFragmentActivity room = openRoom("alice", "alice123");
        room.findViewById(R.id.topic_select_layout).performClick();
        popup(R.id.main_head_myqa).performClick();
        assertTrue(lists(room, "桩基承载力"));
        menu(room, 0, R.id.up_edit);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("桩基承载力", ((EditText) dialog.findViewById(R.id.agreed_quesContent)).getText().toString());
        ((EditText) dialog.findViewById(R.id.agreed_quesContent)).setText(" ");
        dialog.findViewById(R.id.btnAgreed).performClick();
        assertEquals("问答名字不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.agreed_quesContent)).setText("单桩承载力");
        dialog.findViewById(R.id.btnAgreed).performClick();
        assertTrue(host.toasted("修改成功！", 5000));
        assertEquals("单桩承载力", q.getString("question_title"));
        assertTrue(lists(room, "单桩承载力"));
        menu(room, 0, R.id.up_del);
        confirm();
        assertTrue(host.toasted("删除成功！", 5000));
        assertTrue(lists(room, ""));
    }

    /** Long-press on reply i of the topic page: its user menu (SelectPicPopupWindow). */
    private static void userMenu(TopicInfoActivityNew info, int i) {
        // The long-click listener is called with a null view and position i + 1, since row 0 is
        // the topic head.
        ListView replies = info.findViewById(R.id.topic_listview);
        replies.getOnItemLongClickListener().onItemLongClick(replies, null, i + 1, i + 1);
    }

    private static int shown(int id) {
        return popup(id).getVisibility();
    }

    /** alice pays her topic's reward to bob's reply: bob's score rises and he is told (civml 10); a second payment is refused. */
    @Test
    public void payTopicRewardToReply() throws Exception {
        try (Peer bob = new Peer(host.server, "100004")) {
            // alice's Peer is not in the try; openTopic closes it because it is not the same Peer
            // as the one for 100004.
            TopicInfoActivityNew info = openTopic(new Peer(host.server, "100003"), bob);
            State.User alice = host.server.getState().user("100003");
            // The reward was taken when the topic was posted: 100 − 10 = 90.
            assertEquals(90, alice.score);
            userMenu(info, 0);
            assertEquals(View.VISIBLE, shown(R.id.zhifu));
            popup(R.id.zhifu).performClick();
            assertTrue(host.toasted("悬赏支付成功！", 5000));
            // 100004 gains the reward, 100 + 10 = 110, while alice stays at 90 because the points
            // were already deducted.
            assertEquals(110, host.server.getState().user("100004").score);
            assertEquals(90, alice.score);
            // A heartbeat of 100004 with mcs 0 returns the payment notice, commandtype 10, with
            // the topic name as remark.
            JSONArray civml = JSON.parseObject(bob.act("getserverstatuformobile", "mcs", "0")).getJSONArray("civml");
            assertEquals("10", civml.getJSONObject(0).getString("commandtype"));
            assertEquals("屋面防水", civml.getJSONObject(0).getString("remark"));
            userMenu(info, 0);
            popup(R.id.zhifu).performClick();
            // A second payment is refused and the score stays 110.
            assertTrue(host.toasted("话题已悬赏！", 5000));
            assertEquals(110, host.server.getState().user("100004").score);
        }
    }

    /** The user menu of a reply: on bob's, profile, friend, private chat, ask and pay; on one's own, only the profile. */
    @Test
    public void replyUserMenu() throws Exception {
        try (Peer bob = new Peer(host.server, "100004")) {
            TopicInfoActivityNew info = openTopic(bob, bob);
            // alice replies so that reply 1 is her own and reply 0 belongs to 100004.
            type(info, R.id.et_msg, "收到");
            info.findViewById(R.id.bt_send).performClick();
            assertTrue(host.waitUntil(() -> info.mDataArrays.size() == 2 && info.mDataArrays.get(1).getQueueId() != null, 5000));
            userMenu(info, 1);
            assertEquals(View.VISIBLE, shown(R.id.see_info));
            for (int id : new int[]{R.id.add_frnd, R.id.si_chat, R.id.quest, R.id.pay, R.id.zhifu}) {
                assertEquals(View.GONE, shown(id));
            }
            userMenu(info, 0);
            for (int id : new int[]{R.id.see_info, R.id.add_frnd, R.id.si_chat, R.id.quest, R.id.pay}) {
                assertEquals(View.VISIBLE, shown(id));
            }
            assertEquals(View.GONE, shown(R.id.zhifu)); // bob's own topic: alice has no reward to pay
            popup(R.id.si_chat).performClick();
            // Private chat starts a service with action privatechat and the other user's id.
            Intent chat = shadowOf(info).getNextStartedService();
            assertEquals("privatechat", chat.getAction());
            assertEquals("100004", chat.getStringExtra("userid"));
            userMenu(info, 0);
            popup(R.id.see_info).performClick();
            // The profile entry opens FriendDetailActivity with friendId set to the user of the
            // reply.
            Intent profile = shadowOf(info).getNextStartedActivity();
            assertEquals(FriendDetailActivity.class.getName(), profile.getComponent().getClassName());
            assertEquals("100004", profile.getStringExtra("friendId"));
        }
    }

    /** alice's Q&A with the expert: the expert's answer shows unread in her list and in the session; her reply reaches him by taqms. */
    @Test
    public void expertQaSession() throws Exception {
        State state = host.server.getState();
        // alice asks expert 100002 with a 20-point reward; the guid identifies the session in the
        // expert's heartbeat.
        JSONObject q = state.area(TopicActs.TopicArea.class).addQuestion(state.user("100003"), state.user("100002"), "桩基承载力", 20);
        String qguid = q.getString("question_guid");
        try (Peer expert = new Peer(host.server, "100002")) {
            ListView list = myQaAnswered(expert, q);
            View row = list.getAdapter().getView(0, null, list);
            // The expert's answer counts as one unread message in alice's list.
            assertEquals("1", ((TextView) row.findViewById(R.id.unread_msg)).getText().toString());
            assertEquals("解决：王工", ((TextView) row.findViewById(R.id.quest_eName)).getText().toString());
            list.performItemClick(row, 0, 0);
            TopicQuestActivity qa = host.waitFor(TopicQuestActivity.class, 5000);
            // The session is opened with the expert as sendid.
            assertEquals("100002", qa.getIntent().getStringExtra("sendid"));
            assertTrue(host.waitUntil(() -> qa.mDataArrays.size() == 1, 5000));
            assertEquals("请说明桩型", text(qa.mDataArrays.get(0)));
            ownAvatar();
            type(qa, R.id.et_msg, "灌注桩");
            qa.findViewById(R.id.bt_send).performClick();
            assertTrue(host.waitUntil(() -> qa.mDataArrays.size() == 2 && qa.mDataArrays.get(1).getQueueId() != null, 5000));
            expertGetsOnly(expert, qguid, "灌注桩");
        }
    }

    /** alice's Q&A reply, typed while the network is down, times out; a tap on its fail mark sends it to the session. */
    @Test
    public void expertQaReplyResentAfterTimeout() throws Exception {
        State state = host.server.getState();
        JSONObject q = state.area(TopicActs.TopicArea.class).addQuestion(state.user("100003"), state.user("100002"), "桩基承载力", 20);
        String qguid = q.getString("question_guid");
        try (Peer expert = new Peer(host.server, "100002")) {
            ListView list = myQaAnswered(expert, q);
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            TopicQuestActivity qa = host.waitFor(TopicQuestActivity.class, 5000);
            assertTrue(host.waitUntil(() -> qa.mDataArrays.size() == 1, 5000));
            ownAvatar();
            // The current network info is saved so it can be restored after the send has timed
            // out.
            ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = cm.getActiveNetworkInfo();
            shadowOf(cm).setActiveNetworkInfo(null);
            type(qa, R.id.et_msg, "灌注桩");
            qa.findViewById(R.id.bt_send).performClick();
            // With no active network the send cannot go out; the row is marked isTimeout 1 within
            // 30 s.
            assertTrue(host.waitUntil(() -> qa.mDataArrays.size() == 2 && qa.mDataArrays.get(1).getIsTimeout() == 1, 30000));
            shadowOf(cm).setActiveNetworkInfo(network);
            RecyclerView rows = qa.findViewById(R.id.lv_msgwindow);
            // A holder for position 1 is created and bound by hand so its fail mark can be
            // clicked.
            RecyclerView.ViewHolder holder = rows.getAdapter().createViewHolder(rows, rows.getAdapter().getItemViewType(1));
            rows.getAdapter().bindViewHolder(holder, 1);
            holder.itemView.findViewById(R.id.loading_right).performClick();
            assertTrue(host.waitUntil(() -> qa.mDataArrays.size() == 2 && qa.mDataArrays.get(1).getQueueId() != null, 5000));
            // Exactly one copy reaches the expert, so the timed-out attempt was not also
            // delivered.
            expertGetsOnly(expert, qguid, "灌注桩");
        }
    }

    /** The expert answers Q&A q first; alice's 我的问答 list then holds it. */
    private ListView myQaAnswered(Peer expert, JSONObject q) throws Exception {
        // The expert answers with type 5, addressed to 100003, before the app logs in, so alice's
        // list already shows the answer.
        expert.act("addtopicmsg", "type", "5", "chatroomguid", q.getString("question_guid"), "sid", q.getString("sid"),
                "receiverid", "100003", "content", "<zzChatMessage><txt>请说明桩型</txt></zzChatMessage>");
        ChatAndTopicFragmentActivity room = openRoom("alice", "alice123");
        room.findViewById(R.id.topic_select_layout).performClick();
        popup(R.id.main_head_myqa).performClick();
        assertTrue(lists(room, "桩基承载力"));
        return room.findViewById(R.id.topicListView);
    }

    /** The expert's heartbeat for the Q&A brings exactly one message of alice's, with this text. */
    private void expertGetsOnly(Peer expert, String qguid, String text) throws Exception {
        // The expert's heartbeat with tqg for the session returns the messages it has not yet
        // received; exactly one must come back.
        JSONArray taqms = JSON.parseObject(expert.act("getserverstatuformobile", "tqg", qguid))
                .getJSONObject("taqms").getJSONArray("topicmsgs");
        assertEquals(1, taqms.size());
        assertTrue(taqms.getJSONObject(0).getString("content_mobile").contains("<txt>" + text + "</txt>"));
    }

    /** The new-topic screen's checks, each once, then the server's refusal of a reward above the user's score. */
    @Test
    public void postTopicMistakesAreRefused() throws Exception {
        ChatAndTopicFragmentActivity room = openRoom("alice", "alice123");
        room.findViewById(R.id.iv_add).performClick();
        TopicAddActivity add = host.waitFor(TopicAddActivity.class, 3000);
        // Columns are name, reward, time and expected toast; each row trips a different check in
        // order: empty name, non-numeric reward, three decimals, missing time, zero time.
        String[][] cases = {
                {"", "", "", "话题名称不能为空！"},
                {"钢柱脚", "abc", "", "请输入正确的悬赏分！"},
                {"钢柱脚", "1.234", "24", "话题悬赏积分小数点后不能超过两位小数！"},
                {"钢柱脚", "5", "", "悬赏时间不能为空！"},
                {"钢柱脚", "5", "0", "请输入有效的话题悬赏时间！"},
        };
        for (String[] c : cases) {
            type(add, R.id.add_topin_name, c[0]);
            type(add, R.id.add_topic_seco, c[1]);
            type(add, R.id.add_topic_date, c[2]);
            add.findViewById(R.id.rightButton).performClick();
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        // 500 passes the local checks but is above alice's 100 points, so the server refuses it;
        // the screen stays open, her score is unchanged and no topic is stored.
        type(add, R.id.add_topic_seco, "500");
        type(add, R.id.add_topic_date, "24");
        add.findViewById(R.id.rightButton).performClick();
        assertTrue(host.toasted("积分不足！", 5000));
        assertFalse(add.isFinishing());
        assertEquals(100, host.server.getState().user("100003").score);
        assertTrue(host.server.getState().area(TopicActs.TopicArea.class).topics().isEmpty());
    }

    /** A topic deleted after the list showed it: opening it says so and the list drops it; special characters are not searched. */
    @Test
    public void deletedTopicAndBadSearchOnTopicPage() throws Exception {
        try (Peer bob = new Peer(host.server, "100004")) {
            bob.act("addtopic", "topicname", "楼板裂缝", "type", "", "content", "<zzChatMessage><txt>裂缝</txt></zzChatMessage>",
                    "rewardscore", "", "rewardtime", "");
            ChatAndTopicFragmentActivity room = openRoom("alice", "alice123");
            assertTrue(lists(room, "楼板裂缝"));
            // The topic is deleted after alice's list already shows it.
            assertTrue(bob.act("deletetopic", "sid", topic(host.server.getState(), "楼板裂缝").getString("sid")).contains("success"));
            ListView list = room.findViewById(R.id.topicListView);
            // Opening the stale row gives 此话题已删除！, drops it from the list and opens no topic page.
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            assertTrue(host.toasted("此话题已删除！", 5000));
            assertTrue(lists(room, ""));
            assertNull(host.newest(TopicInfoActivityNew.class));
            ((EditText) room.findViewById(R.id.topicSeach)).setText("&");
            assertTrue(host.toasted("不能输入特殊字符！", 2000));
        }
    }
}
