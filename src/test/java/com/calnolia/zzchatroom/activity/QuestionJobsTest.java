/*
 * Drives the chat room's pending-question screens end to end under Robolectric, with a real
 * ChatServer behind an AppHost in the same JVM. Each test seeds questions or messages straight
 * into the server State, logs in through the UI and clicks through the screens. It then checks
 * what the screens show and what the server state holds: titles, scores, notices and stored files.
 * The helpers below wrap repeated steps: opening a list, reading a page's titles, opening the 更多
 * menu, the manage dialog and its confirm dialog, and handing back activity results. Every wait
 * polls through AppHost with a millisecond timeout instead of sleeping for a fixed time.
 */
package com.calnolia.zzchatroom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.Window;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.ListView;
import android.widget.TextView;

import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.AppHost;
import com.calnolia.zzchatroom.Peer;
import com.calnolia.zzchatroom.R;
import com.alibaba.fastjson.JSONObject;
import com.calnolia.zzchatroom.adapter.TopicEveryChatAdapter;
import com.calnolia.zzchatroom.bean.EverythingWithoutInfo;
import com.calnolia.zzchatroom.bean.ImageInfo;
import com.calnolia.zzchatroom.bean.ZZChatMsgRespon;
import com.calnolia.zzchatroom.fragment.ChatRoomFragment;
import com.calnolia.zzchatroom.view.EverythingWithoutControlDia;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import chatserver.ChatServer;
import chatserver.Messages;
import chatserver.Notices;
import chatserver.QuestionActs;
import chatserver.State;

/** Pending reward questions (挂单) of a chat room. */
@RunWith(RobolectricTestRunner.class)
public class QuestionJobsTest {
    /**
     * Room guid that the seeded questions and messages are filed under; the room row at adapter
     * position 1 of the login list is the one these tests open.
     */
    static final String ROOM = "2a0c1e7e-0000-4000-8000-000000000201";
    /** The app keeps the first HTTP host in statics (UploadFile.GET_URL, UploadUtil), so every test's server uses one port. */
    private static int httpPort;
    /**
     * Rebuilt in setUp for every test, so no screen or server state carries over between tests.
     */
    private AppHost host;
    private State state;
    /**
     * The server's question store, which tests both seed and inspect: questions, collected and
     * each Question's status fields.
     */
    private QuestionActs.Area questions;

    @Before
    public void setUp() throws Exception {
        // Only the first test picks the port; later tests keep the static value so they match what
        // the app already cached.
        if (httpPort == 0) {
            // Binding port 0 lets the OS choose a free port; the socket is closed at once so the
            // server can bind that number.
            try (ServerSocket s = new ServerSocket(0)) {
                httpPort = s.getLocalPort();
            }
        }
        // A fresh server each test, its HTTP side on the shared httpPort; start() returns the
        // server that AppHost wraps.
        host = new AppHost(new ChatServer(0, httpPort).start());
        state = host.server.getState();
        questions = state.area(QuestionActs.Area.class);
    }

    @After
    public void tearDown() {
        // Must run after every test, because the next test's server binds the same httpPort.
        host.stop();
    }

    private ChatActivity logIn(String name, String password) throws Exception {
        // roomList logs in and returns the room list view; its context is the ChatActivity the
        // tests drive.
        return (ChatActivity) host.roomList(name, password).getContext();
    }

    /** Clicks the first room's 近期挂单 (recent) or 我的挂单 (mine) button. */
    private EverythingWithoutActivity openList(ChatActivity chat, boolean mine) {
        ListView rooms = chat.findViewById(R.id.lvMajorMain);
        // Builds a fresh row view for adapter position 1 so its buttons can be clicked without the
        // ListView being laid out.
        View row = rooms.getAdapter().getView(1, null, rooms);
        row.findViewById(mine ? R.id.tv_everything_without_my : R.id.tv_everything_without).performClick();
        // Waits up to 5000 ms for the list screen the click starts.
        return host.waitFor(EverythingWithoutActivity.class, 5000);
    }

    private List<String> titles(Fragment page) {
        ListView list = page.getView().findViewById(R.id.bill_listview);
        List<String> out = new ArrayList<>();
        // Reads the adapter in display order, so callers compare ordered lists; the newest
        // question comes first.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((EverythingWithoutInfo) list.getAdapter().getItem(i)).getTitle());
        }
        return out;
    }

    private boolean shows(Fragment page, List<String> expected) {
        // Polls for up to 8000 ms until the fragment's view exists and its titles equal expected
        // exactly; false on timeout, never an exception.
        return host.waitUntil(() -> page.getView() != null && expected.equals(titles(page)), 8000);
    }

    private State.User user(String uid) {
        return state.user(uid);
    }

    /** The room's open questions under 近期挂单, the closed ones under 已结; 我的挂单 has only mine. */
    @Test
    public void browsesRecentAndOwnQuestionsByTab() throws Exception {
        // Three questions: one open by 100004, one by 100003 closed just below, and one open by
        // 100003 with a reward of 10.
        questions.add(user("100004"), ROOM, "梁配筋怎么算", "", 0);
        QuestionActs.Question closed = questions.add(user("100003"), ROOM, "楼梯间防火", "", 0);
        // fixStatus "1" moves this question out of the open tab and into the closed one.
        closed.fixStatus = "1";
        questions.add(user("100003"), ROOM, "风管尺寸", "", 10);
        ChatActivity chat = logIn("alice", "alice123");
        ListView rooms = chat.findViewById(R.id.lvMajorMain);
        TextView recent = rooms.getAdapter().getView(1, null, rooms).findViewById(R.id.tv_everything_without);
        // Two of the three seeded questions are still open, so the counter reads (2).
        assertEquals("近期挂单(2)", recent.getText().toString());

        EverythingWithoutActivity list = openList(chat, false);
        assertEquals("【建筑设计交流】近期挂单", ((TextView) list.findViewById(R.id.head_text_title)).getText().toString());
        // The room's list has four tabs; the personal list opened below has six.
        assertEquals(4, list.fragments.size());
        // "风管尺寸" was added last yet is listed first: newest first.
        assertTrue(shows(list.fragments.get(0), List.of("风管尺寸", "梁配筋怎么算")));
        android.support.v4.view.ViewPager pager = list.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        host.pump();
        // The page for tab 1 is only checked after the pager switches to it and the main looper is
        // pumped.
        assertTrue(shows(list.fragments.get(1), List.of("楼梯间防火")));
        list.finish();

        EverythingWithoutActivity mine = openList(chat, true);
        // The personal list shows only the logged-in user's questions. "风管尺寸" is alice's only open
        // one; her closed "楼梯间防火" stays out of tab 0.
        assertEquals(6, mine.fragments.size());
        assertTrue(shows(mine.fragments.get(0), List.of("风管尺寸")));
    }

    /** The list screen's 更多 menu entry (seach_menu or add_menu). */
    private void menu(EverythingWithoutActivity list, int item) {
        // right_left_text is the 更多 button; it shows a PopupWindow holding the menu entries.
        list.findViewById(R.id.right_left_text).performClick();
        // Robolectric records the last popup shown, which is the menu just opened.
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        pop.getContentView().findViewById(item).performClick();
    }

    /** Hands a finished screen's result back to the screen that started it, as the system does. */
    private void returnResult(Activity caller, Activity finished) {
        // Feeds the finished screen's result code and data into the caller's onActivityResult. The
        // Intent only names the finished class, since the caller's handling checks the result code
        // and data it receives.
        shadowOf(caller).receiveResult(new Intent(caller, finished.getClass()), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        // Pumping runs the caller's reaction to the result, such as reloading its list.
        host.pump();
    }

    /** A title search needs a keyword; by creator it finds that user's questions. */
    @Test
    public void searchesQuestionsByTitleOrCreator() throws Exception {
        questions.add(user("100004"), ROOM, "梁配筋怎么算", "", 0);
        questions.add(user("100002"), ROOM, "柱配筋", "", 0);
        questions.add(user("100004"), ROOM, "风管尺寸", "", 0);
        EverythingWithoutActivity list = openList(logIn("alice", "alice123"), false);
        menu(list, R.id.seach_menu);
        EverythingWithoutSeachActivity search = host.waitFor(EverythingWithoutSeachActivity.class, 5000);
        Fragment page = search.getFragmentManager().findFragmentById(R.id.seach_fragment);
        EditText keywords = page.getView().findViewById(R.id.et_keywords);
        // The screen finds the keyword box through getCurrentFocus, so the box must hold focus
        // before the search action fires.
        keywords.requestFocus();
        shadowOf(search).setCurrentFocus(keywords); // Robolectric's getCurrentFocus reads only this
        keywords.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // An empty keyword never reaches the server; only the toast appears.
        assertTrue(host.toasted("请输入关键字", 8000));

        keywords.setText("配筋");
        keywords.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Both titles contain 配筋; "柱配筋" was added after "梁配筋怎么算", so it comes first.
        assertTrue(shows(page, List.of("柱配筋", "梁配筋怎么算")));
        ((RadioButton) page.getView().findViewById(R.id.radiogbutton_creater)).setChecked(true);
        // With the creator button checked, the keyword is matched against the poster's name; 老张
        // owns 100004's two questions, listed newest first.
        keywords.setText("老张");
        keywords.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(shows(page, List.of("风管尺寸", "梁配筋怎么算")));
    }

    /**
     * Types title, content and reward into the add form and submits; it returns the same screen so
     * the test can submit again after a rejected try.
     */
    private EveryAddActivity fill(EveryAddActivity add, String title, String content, String score) {
        ((EditText) add.findViewById(R.id.add_topin_name)).setText(title);
        ((EditText) add.findViewById(R.id.add_topin_content)).setText(content);
        ((EditText) add.findViewById(R.id.add_topic_seco)).setText(score);
        // rightButton submits; each rejected try leaves the screen open for the next fill.
        add.findViewById(R.id.rightButton).performClick();
        return add;
    }

    /** A post with a reward takes the points from the poster and is listed in the room. */
    @Test
    public void postsQuestionWithReward() throws Exception {
        EverythingWithoutActivity list = openList(logIn("alice", "alice123"), false);
        menu(list, R.id.add_menu);
        EveryAddActivity add = host.waitFor(EveryAddActivity.class, 5000);
        // The checks run in order: empty title, title over 200, content over 500, a reward that is
        // not a number, more than two decimals, then too few points.
        fill(add, "", "内容", "");
        assertTrue(host.toasted("挂单标题不能为空！", 8000));
        // 201 characters is one past the 200 limit.
        fill(add, "题".repeat(201), "内容", "");
        assertTrue(host.toasted("挂单标题不能超过200字！", 8000));
        fill(add, "标题", "文".repeat(501), "");
        assertTrue(host.toasted("挂单内容不能超过500字！", 8000));
        fill(add, "标题", "内容", "abc");
        assertTrue(host.toasted("请输入正确的悬赏分！", 8000));
        // "1.234" has three decimals, one more than allowed.
        fill(add, "标题", "内容", "1.234");
        assertTrue(host.toasted("悬赏积分小数点后不能超过两位小数！", 8000));
        // 500 is more than alice's 100 points, so the post is refused for lack of points.
        fill(add, "标题", "内容", "500");
        assertTrue(host.toasted("积分不足！", 8000));

        // A valid post with a reward of 30.
        fill(add, "屋面防水做法", "卷材还是涂膜？", "30");
        assertTrue(host.toasted("挂单添加成功！", 8000));
        assertTrue(add.isFinishing());
        // The list screen only reloads once it gets the add screen's result.
        returnResult(list, add);
        QuestionActs.Question q = questions.questions.get(0);
        assertEquals("屋面防水做法", q.title);
        assertTrue(q.content.contains("卷材还是涂膜？"));
        assertEquals("1", q.rewardStatus);
        // The reward is taken when the question is posted: 100 - 30 = 70.
        assertEquals(70, user("100003").score);
        assertTrue(shows(list.fragments.get(0), List.of("屋面防水做法")));
    }

    /** Opens the question at this row of the list page. */
    private EverythingChatActivity openQuestion(Fragment page, int row) {
        // performItemClick with a null view still calls the item click listener with this position
        // and id.
        ListView list = page.getView().findViewById(R.id.bill_listview);
        list.performItemClick(null, row, row);
        EverythingChatActivity chat = host.waitFor(EverythingChatActivity.class, 5000);
        // The message box is enabled only once the discussion is ready, so callers can type as
        // soon as this returns.
        assertTrue("input enabled", host.waitUntil(() -> chat.findViewById(R.id.et_msg).isEnabled(), 8000));
        return chat;
    }

    private TopicEveryChatAdapter rows(EverythingChatActivity chat) {
        ListView list = chat.findViewById(R.id.lv_msgwindow);
        // The discussion list carries a header (the question itself), so the adapter is unwrapped
        // to reach the message rows.
        return (TopicEveryChatAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /**
     * Index of the first message row whose text equals the given text, counting from the wrapped
     * adapter's first row and not the header.
     */
    private int row(EverythingChatActivity chat, String text) {
        TopicEveryChatAdapter rows = rows(chat);
        for (int i = 0; i < rows.getCount(); i++) {
            if (text.equals(((ZZChatMsgRespon) rows.getItem(i)).getContent_mobile().getText())) {
                return i;
            }
        }
        // -1 means no such row yet; callers poll until the index is 0 or more.
        return -1;
    }

    /** The user menu of a message row (its avatar), as an AlertDialog window. */
    private Window userMenu(EverythingChatActivity chat, int row) {
        ListView list = chat.findViewById(R.id.lv_msgwindow);
        // Clicking the row's avatar opens the user menu as an AlertDialog; the latest dialog is
        // that menu.
        rows(chat).getView(row, null, list).findViewById(R.id.icon_to).performClick();
        return ShadowAlertDialog.getLatestAlertDialog().getWindow();
    }

    /** The discussion shows the question and its messages; a reply is sent to it, the reward paid to a helper. */
    @Test
    public void discussesQuestionAndPaysReward() throws Exception {
        // Posted by alice (100003) with a reward of 20, so her 100 points drop to 80; the content
        // is in message markup.
        QuestionActs.Question q = questions.add(user("100003"), ROOM, "梁配筋怎么算",
                "<zzChatMessage><txt>跨度6米</txt></zzChatMessage>", 20);
        // A type "6" message from 100004, tied to the question through the question models, so it
        // counts as a reply.
        state.area(Messages.class).add(state, ROOM, user("100004"), "6", "100003", "小李",
                "<zzChatMessage><txt>用HRB400</txt></zzChatMessage>", QuestionActs.models(state, q.guid));
        EverythingWithoutActivity list = openList(logIn("alice", "alice123"), false);
        assertTrue(shows(list.fragments.get(0), List.of("梁配筋怎么算")));
        EverythingChatActivity chat = openQuestion(list.fragments.get(0), 0);
        View head = ((HeaderViewListAdapter) ((ListView) chat.findViewById(R.id.lv_msgwindow)).getAdapter())
                .getView(0, null, null);
        // The header counts the one seeded reply; the wait covers the header filling in after
        // load.
        assertTrue(host.waitUntil(() -> "1 回复".equals(((TextView) head.findViewById(R.id.topic_reply)).getText().toString()), 5000));
        assertEquals("跨度6米", ((TextView) head.findViewById(R.id.topic_content)).getText().toString());
        // The reward is shown with two decimals: 20 becomes 20.00.
        assertEquals("悬赏分：20.00", ((TextView) head.findViewById(R.id.topic_score)).getText().toString());
        assertTrue(host.waitUntil(() -> row(chat, "用HRB400") >= 0, 5000));

        // own rows take the head icon of getowninfo (not answered by this stand-in area)
        AppContext.own.setHead_icon(user("100003").headicon);
        // Sending with an empty box never reaches the server; only the toast appears.
        chat.findViewById(R.id.bt_send).performClick();
        assertTrue(host.toasted("请输入要发送的消息", 8000));
        ((EditText) chat.findViewById(R.id.et_msg)).setText("谢谢");
        chat.findViewById(R.id.bt_send).performClick();
        // A sent row gets its guid only once the server has accepted it, so the wait covers the
        // round trip.
        assertTrue(host.waitUntil(() -> row(chat, "谢谢") >= 0
                && ((ZZChatMsgRespon) rows(chat).getItem(row(chat, "谢谢"))).getGuid() != null, 5000));
        // Index 1 is alice's reply, after the seeded message at index 0; it goes out as type "6"
        // tied to the same question.
        JSONObject sent = state.area(Messages.class).in(ROOM).get(1);
        assertEquals("6", sent.getString("type"));
        assertEquals(q.guid, sent.getJSONArray("questionmodellist").getJSONObject(0).getString("guid"));

        // ll_content6, the pay-reward entry, is shown in the menu of another user's reply.
        Window menu = userMenu(chat, row(chat, "用HRB400"));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.ll_content6).getVisibility());
        menu.findViewById(R.id.tv_content6).performClick();
        assertTrue(host.toasted("悬赏支付成功", 8000));
        // Alice paid the 20 when posting, so she stays at 80 while 100004 goes from 100 to 100 +
        // 20 = 120.
        assertEquals(80, user("100003").score);
        assertEquals(120, user("100004").score);
        // The helper is told of the payment with a notice whose command type is "11".
        assertEquals("11", state.area(Notices.class).after("100004", 0).getJSONObject(0).getString("commandtype"));
        // Once paid, the header's name field shows the paid helper, 老张.
        assertTrue(host.waitUntil(() -> "老张".equals(((TextView) head.findViewById(R.id.topic_name)).getText().toString()), 5000));
        // A paid question hides the pay entry on a fresh menu.
        assertEquals(View.GONE, userMenu(chat, row(chat, "用HRB400")).findViewById(R.id.ll_content6).getVisibility());
    }

    /** Long-presses a row of a list page: the question's manage dialog (EverythingWithoutControlDia). */
    private Window manage(Fragment page, int row) {
        ListView list = page.getView().findViewById(R.id.bill_listview);
        // Calls the long-click listener directly, passing a freshly built row view, since the
        // ListView is never laid out.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);
        return ShadowAlertDialog.getLatestAlertDialog().getWindow();
    }

    /** Picks an action of the manage dialog and confirms it; returns the confirm dialog's text once answered. */
    private String confirm(Window menu, int action, String name) {
        // Each manage action opens its own confirm dialog, which becomes the latest dialog.
        menu.findViewById(action).performClick();
        // ShadowDialog is used here rather than ShadowAlertDialog because the confirm dialog is
        // the one shown last.
        Window ok = ShadowDialog.getLatestDialog().getWindow();
        if (name != null) {
            ((EditText) ok.findViewById(R.id.et_name)).setText(name);
        }
        ok.findViewById(R.id.okcancel_ok).performClick();
        TextView title = ok.findViewById(R.id.okcancel_title);
        // The progress bar turns GONE when the request has been answered; the title then holds the
        // server's message.
        host.waitUntil(() -> ok.findViewById(R.id.okcancel_progressbar).getVisibility() == View.GONE, 8000);
        // The result of the wait is not checked; the caller asserts on this text.
        String text = title.getText().toString();
        // Cancel closes the confirm dialog so the next action starts from a fresh one.
        ok.findViewById(R.id.okcancel_cancel).performClick();
        return text;
    }

    /** The creator evaluates a question, re-lists it, collects it and clears it (the unpaid reward returns). */
    @Test
    public void creatorEvaluatesRelistsCollectsAndClears() throws Exception {
        // A reward of 20 takes alice from 100 to 80 points at once.
        QuestionActs.Question q = questions.add(user("100003"), ROOM, "梁配筋怎么算", "", 20);
        assertEquals(80, user("100003").score);
        EverythingWithoutActivity list = openList(logIn("alice", "alice123"), true);
        Fragment open = list.fragments.get(0);
        assertTrue(shows(open, List.of("梁配筋怎么算")));
        Window menu = manage(open, 0);
        // An open question shows 处理中 and no re-list entry.
        assertEquals("处理中", ((TextView) menu.findViewById(R.id.state)).getText().toString());
        assertEquals(View.GONE, menu.findViewById(R.id.reshelf).getVisibility());
        // Evaluating sets finishStatus "1", which drops the question from the open tab.
        assertEquals("评价挂单成功！", confirm(menu, R.id.satisfaction, null));
        assertEquals("1", q.finishStatus);
        assertTrue(shows(open, List.of()));
        Fragment closed = list.fragments.get(1);
        ((android.support.v4.view.ViewPager) list.findViewById(R.id.pager)).setCurrentItem(1);
        assertTrue(shows(closed, List.of("梁配筋怎么算")));

        // On a closed question the end entry is hidden and re-list is offered.
        menu = manage(closed, 0);
        assertEquals("已结单", ((TextView) menu.findViewById(R.id.state)).getText().toString());
        assertEquals(View.GONE, menu.findViewById(R.id.endbill).getVisibility());
        // Re-listing sets fixStatus back to "0", so the question returns to the open tab.
        assertEquals("重新挂起挂单成功！", confirm(menu, R.id.reshelf, null));
        assertEquals("0", q.fixStatus);
        assertTrue(shows(open, List.of("梁配筋怎么算")));

        menu = manage(open, 0);
        // The second collect of the same question is refused; the server's message ends with a
        // space.
        assertEquals("收藏挂单成功！", confirm(menu, R.id.enshrine, null));
        assertEquals("重复操作 ", confirm(manage(open, 0), R.id.enshrine, null));
        assertTrue(questions.collected.get("100003").contains(q.guid));
        // Clearing marks the question cleared and refunds the unpaid reward: 80 + 20 = 100.
        assertEquals("清除挂单成功！", confirm(manage(open, 0), R.id.clear, null));
        assertTrue(q.cleared);
        assertEquals(100, user("100003").score);
        assertTrue(shows(open, List.of()));
    }

    /** A recommendation needs a name, not one's own; the recipient gets civml 12 and may remove it. */
    @Test
    public void recommendsQuestionAndRecipientRemovesIt() throws Exception {
        QuestionActs.Question q = questions.add(user("100003"), ROOM, "梁配筋怎么算", "", 0);
        questions.add(user("100002"), ROOM, "柱配筋", "", 0);
        // Peer acts as alice (100003) straight on the server, recommending her question to bob
        // without the UI.
        try (Peer alice = new Peer(host.server, "100003")) {
            alice.act("sendchatquestiontouser", "guid", q.guid, "sendusername", "bob", "chatroom_guid", ROOM);
        }
        ChatActivity chat = logIn("bob", "bob123");
        EverythingWithoutActivity list = openList(chat, true);
        // Tab 4 of the six in the personal list holds the questions recommended to the user.
        Fragment recommended = list.fragments.get(4);
        ((android.support.v4.view.ViewPager) list.findViewById(R.id.pager)).setCurrentItem(4);
        assertTrue(shows(recommended, List.of("梁配筋怎么算")));

        Window menu = manage(recommended, 0);
        // On a recommended question the clear entry reads 删除推荐 and removes only the
        // recommendation.
        assertEquals("删除推荐", ((TextView) menu.findViewById(R.id.clear_text)).getText().toString());
        assertEquals("删除推荐成功！", confirm(menu, R.id.clear, null));
        assertTrue(shows(recommended, List.of()));

        list.finish();
        list = openList(chat, false);
        Fragment open = list.fragments.get(0);
        assertTrue(shows(open, List.of("柱配筋", "梁配筋怎么算")));
        // Row 0 is "柱配筋", newest first; it is owned by the other seeded user, not bob.
        manage(open, 0).findViewById(R.id.recommend).performClick();
        Window ok = ShadowDialog.getLatestDialog().getWindow();
        ok.findViewById(R.id.okcancel_ok).performClick();
        assertTrue(host.toasted("请输入被发送用户", 8000));
        // btn_browse starts the user search for a result, with ACTION_EVERYUSERSEARCH as its
        // action.
        ok.findViewById(R.id.btn_browse).performClick();
        SearchFriendAddActivity pick = host.waitFor(SearchFriendAddActivity.class, 5000);
        assertEquals(EverythingWithoutControlDia.ACTION_EVERYUSERSEARCH, pick.getIntent().getAction());
        // The result goes to the list screen, because the dialog started the picker through it;
        // the dialog then fills et_name with the picked name.
        shadowOf(list).receiveResult(pick.getIntent(), 0, new Intent().putExtra("username", "bob"));
        assertEquals("bob", ((EditText) ok.findViewById(R.id.et_name)).getText().toString());
        ok.findViewById(R.id.okcancel_cancel).performClick();
        // Bob may not recommend to himself, a name with no user is refused, and so is the owner of
        // the question. The server's messages end with a space.
        assertEquals("不能向自己推荐挂单 ", confirm(manage(open, 0), R.id.recommend, "bob"));
        assertEquals("被推荐人不存在 ", confirm(manage(open, 0), R.id.recommend, "nobody"));
        assertEquals("该挂单属于被推荐人，无法推荐 ", confirm(manage(open, 0), R.id.recommend, "expert"));
        assertEquals("推荐挂单成功！", confirm(manage(open, 0), R.id.recommend, "alice"));
        // Alice (100003) gets the recommendation as a notice with command type "12" and the
        // question's guid.
        JSONObject notice = state.area(Notices.class).after("100003", 0).getJSONObject(0);
        assertEquals("12", notice.getString("commandtype"));
        assertEquals(questions.questions.get(0).guid, notice.getString("guid"));
    }

    /**
     * The RecyclerView adapter is held as a generic type without a checked cast, hence the
     * suppression.
     */
    @SuppressWarnings("unchecked")
    /** The room message menu (long-press on the row of this text) of the first room. */
    private Window messageMenu(ChatRoomFragment room, String text) {
        RecyclerView rows = room.getView().findViewById(R.id.lv_msgwindow);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = rows.getAdapter();
        // Finds the data row by its text, then builds and binds a holder for it, since the
        // RecyclerView is never laid out.
        for (int i = 0; i < room.mDataArrays.size(); i++) {
            if (text.equals(room.mDataArrays.get(i).getContent_mobile().getText())) {
                RecyclerView.ViewHolder row = adapter.createViewHolder(rows, adapter.getItemViewType(i));
                adapter.bindViewHolder(row, i);
                // Own and others' messages use different bubbles; whichever one is visible takes
                // the long-press.
                View content = row.itemView.findViewById(R.id.content_from);
                (content.getVisibility() == View.VISIBLE ? content : row.itemView.findViewById(R.id.content_to)).performLongClick();
                return ShadowAlertDialog.getLatestAlertDialog().getWindow();
            }
        }
        // Fails the test when no row has this text.
        throw new AssertionError("no row " + text);
    }

    /** The sender turns a room message into a question from its long-press menu, once. */
    @Test
    public void turnsRoomMessageIntoQuestion() throws Exception {
        ListView rooms = logIn("alice", "alice123").findViewById(R.id.lvMajorMain);
        // Position 1 is the room row; clicking it opens the room screen.
        rooms.performItemClick(null, 1, 1);
        ChatAndTopicFragmentActivity roomScreen = host.waitFor(ChatAndTopicFragmentActivity.class, 5000);
        ChatRoomFragment room = (ChatRoomFragment) roomScreen.getFragmentManager().findFragmentById(R.id.content_frame);
        EditText input = room.getView().findViewById(R.id.et_msg);
        assertTrue(host.waitUntil(input::isEnabled, 8000));
        input.setText("楼板开洞怎么加强");
        room.getView().findViewById(R.id.bt_send).performClick();
        // The first row's guid is set once the server has stored the message.
        assertTrue(host.waitUntil(() -> !room.mDataArrays.isEmpty() && room.mDataArrays.get(0).getGuid() != null, 5000));
        // The server's copy of the message supplies the guid that the question is checked against.
        String msgGuid = state.area(Messages.class).in(ROOM).get(0).getString("guid");

        Window menu = messageMenu(room, "楼板开洞怎么加强");
        // The to-question entry appears only after the menu has checked the message, so the test
        // polls for it.
        assertTrue(host.waitUntil(() -> menu.findViewById(R.id.ll_content3).getVisibility() == View.VISIBLE, 5000));
        menu.findViewById(R.id.tv_content3).performClick();
        // The menu opens the topic setting screen with the message text already in the title.
        EverySettingActivity setting = host.waitFor(EverySettingActivity.class, 5000);
        EditText title = setting.findViewById(R.id.add_topin_name);
        assertEquals("楼板开洞怎么加强", title.getText().toString());
        // The reward field is shown here, so this screen can post a question with a reward.
        assertEquals(View.VISIBLE, setting.findViewById(R.id.add_topic_seco).getVisibility());
        title.setText("");
        setting.findViewById(R.id.rightButton).performClick();
        assertTrue(host.toasted("话题名称不能为空！", 8000));
        title.setText("楼板开洞加强做法");
        ((EditText) setting.findViewById(R.id.add_topic_seco)).setText("1.234");
        setting.findViewById(R.id.rightButton).performClick();
        assertTrue(host.toasted("话题悬赏积分小数点后不能超过两位小数！", 8000));
        ((EditText) setting.findViewById(R.id.add_topic_seco)).setText("10");
        setting.findViewById(R.id.rightButton).performClick();
        // A reward of 10 takes alice from 100 to 90, and the question keeps the message's guid.
        assertTrue(host.toasted("挂单添加成功！", 8000));
        QuestionActs.Question q = questions.questions.get(0);
        assertEquals("楼板开洞加强做法", q.title);
        assertEquals(msgGuid, q.msgGuid);
        assertTrue(q.content.contains("楼板开洞怎么加强"));
        assertEquals(90, user("100003").score);

        Window again = messageMenu(room, "楼板开洞怎么加强");
        // A condition that is never true makes this a fixed wait of about 1000 ms, giving the menu
        // time to settle before the entry is checked.
        host.waitUntil(() -> false, 1000);
        assertEquals(View.GONE, again.findViewById(R.id.ll_content3).getVisibility());
    }

    /** A post with a picture: the picks come back from the picker, are uploaded, and the post names them. */
    @Test
    public void postsQuestionWithPicture() throws Exception {
        EverythingWithoutActivity list = openList(logIn("alice", "alice123"), false);
        menu(list, R.id.add_menu);
        EveryAddActivity add = host.waitFor(EveryAddActivity.class, 5000);
        add.findViewById(R.id.popPhoto).performClick();
        // peekNextStartedActivityForResult reads the pending request without consuming it, so its
        // intent can be handed back below.
        Intent pickRequest = shadowOf(add).peekNextStartedActivityForResult().intent;
        assertEquals(PhotoPickActivity.class.getName(), pickRequest.getComponent().getClassName());
        // A real 40 by 30 PNG is written so the upload has a file to send.
        File photo = new File(add.getCacheDir(), "beam.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<ImageInfo> picks = new ArrayList<>(List.of(new ImageInfo(photo.getPath())));
        // The picked pictures come back under "data" as an ArrayList of ImageInfo, as the picker
        // returns them.
        shadowOf(add).receiveResult(pickRequest, Activity.RESULT_OK, new Intent().putExtra("data", picks));
        assertEquals(View.VISIBLE, add.findViewById(R.id.viewshow).getVisibility());

        fill(add, "节点详图", "见附图", "");
        // The longer timeout covers the upload that runs before the post.
        assertTrue(host.toasted("挂单添加成功！", 15000));
        QuestionActs.Question q = questions.questions.get(0);
        // No reward was entered, so rewardStatus is "0".
        assertEquals("0", q.rewardStatus);
        // Only one file was uploaded, so the first key of the server's files is its sid.
        String sid = state.files.keySet().iterator().next();
        assertTrue(q.content, q.content.contains("<img src=\"filehandle.aspx?act=getimg&sid=" + sid + "\""));
    }

    /** Refused for its reward, then sent again with its picture swapped: the post names the new upload, not the first. */
    @Test
    public void resendAfterRefusalUploadsSwappedPicture() throws Exception {
        EverythingWithoutActivity list = openList(logIn("alice", "alice123"), false);
        menu(list, R.id.add_menu);
        EveryAddActivity add = host.waitFor(EveryAddActivity.class, 5000);
        // pickPicture feeds a picked picture back to the add screen and returns its bytes.
        AppHost.pickPicture(add, "beam.png", 40);
        fill(add, "节点详图", "见附图", "500");
        assertTrue(host.toasted("积分不足！", 15000));
        // The refused post has still uploaded the first picture; its sid is kept to prove it is
        // not named later.
        String firstSid = state.files.keySet().iterator().next();

        GridView shown = add.findViewById(R.id.viewshow);
        // Deleting the only picture drops the grid from 2 cells to 1; the grid keeps one cell
        // beyond the pictures.
        shown.getAdapter().getView(0, null, shown).findViewById(R.id.delimg).performClick();
        assertEquals(1, shown.getAdapter().getCount());
        // The bytes of the new picture are kept to find its upload among the stored files.
        byte[] column = AppHost.pickPicture(add, "column.png", 50);
        assertEquals(2, shown.getAdapter().getCount());
        fill(add, "节点详图", "见附图", "30");
        assertTrue(host.toasted("挂单添加成功！", 15000));
        String content = questions.questions.get(0).content;
        assertFalse(content, content.contains("act=getimg&sid=" + firstSid + "\""));
        // Matches stored files by their bytes to find the sid of the column.png upload.
        String newSid = state.files.values().stream().filter(f -> Arrays.equals(f.data, column))
                .map(f -> f.sid).findFirst().orElse(null);
        assertTrue(content, content.contains("<img src=\"filehandle.aspx?act=getimg&sid=" + newSid + "\""));
    }

    /** The discussion opens on its last 10 messages; a pull loads the older ones, then there are no more. */
    @Test
    public void loadsOlderDiscussionMessages() throws Exception {
        QuestionActs.Question q = questions.add(user("100003"), ROOM, "梁配筋怎么算", "", 0);
        for (int i = 1; i <= 12; i++) {
            state.area(Messages.class).add(state, ROOM, user("100004"), "6", "100003", "小李",
                    "<zzChatMessage><txt>消息" + i + "</txt></zzChatMessage>", QuestionActs.models(state, q.guid));
        }
        EverythingWithoutActivity list = openList(logIn("alice", "alice123"), false);
        assertTrue(shows(list.fragments.get(0), List.of("梁配筋怎么算")));
        EverythingChatActivity chat = openQuestion(list.fragments.get(0), 0);
        // 12 messages, of which the newest 10 are shown, so the first row is 消息3 (12 - 10 + 1).
        assertTrue(host.waitUntil(() -> rows(chat).getCount() == 10 && row(chat, "消息3") == 0, 5000));
        // SwipeRefreshLayout keeps its listener in the private field mListener; reading it by
        // reflection lets the test fire a pull without a gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener pull = (SwipeRefreshLayout.OnRefreshListener)
                listener.get(chat.findViewById(R.id.swipe_refresh_layout));
        // The first pull loads the two older messages, so 消息1 becomes row 0 of 12.
        pull.onRefresh();
        assertTrue(host.waitUntil(() -> rows(chat).getCount() == 12 && row(chat, "消息1") == 0, 5000));
        // A second pull finds nothing older, and the screen says so with a toast.
        pull.onRefresh();
        assertTrue(host.toasted("没有更多消息了！", 8000));
    }
}
