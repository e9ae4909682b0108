/*
 * Robolectric tests of private chat between the app, logged in as alice, and a second client Peer
 * acting as bob on the AppHost server. Each test has bob or alice send a request. heartbeat and
 * civml read bob's pending commands by commandtype, which these tests use as 1 for a request, 2
 * for agreed, 3 for closed or refused and 13 for a deleted message. On alice's side, dialogTitled
 * waits for the request dialog, texts flattens the visible text of a view tree, and rows reads the
 * chat screen's message list by reflection. tearDown closes bob's client only when a test opened
 * it, then stops the host.
 */
package com.calnolia.zzchatroom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.AppHost;
import com.calnolia.zzchatroom.Peer;
import com.calnolia.zzchatroom.R;

import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import com.calnolia.zzchatroom.bean.ZZChatMsgRespon;
import com.calnolia.zzchatroom.service.UserActionService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import chatserver.Notices;
import chatserver.State;

/** Private chat requests, sessions and their messages, with the app and a second client. */
@RunWith(RobolectricTestRunner.class)
public class PrivateChatJobsTest {
    /**
     * These are the user ids of alice and bob (老张) on the test server.
     */
    static final String ALICE = "100003";
    static final String BOB = "100004";
    private AppHost host;
    /**
     * bob stays null in any test that never opens a second client.
     */
    private Peer bob;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // This sets the server's serverIntervel entry before any client logs in.
        host.server.getState().intervals.put("serverIntervel", "300");
    }

    @After
    public void tearDown() throws Exception {
        if (bob != null) {
            bob.close();
        }
        host.stop();
    }

    /** The peer's heartbeat: its civml (all of them) and prms. */
    static JSONObject heartbeat(Peer peer) throws Exception {
        // The reply is parsed as JSON and holds the civml, prms and pcs arrays that the tests
        // read.
        return JSON.parseObject(peer.act("getserverstatuformobile", "mcs", "0", "parivatemsgmaxid", "-100"));
    }

    /** The peer's civml commands of this type. */
    static JSONArray civml(Peer peer, String type) throws Exception {
        // Each call makes a fresh heartbeat, and if there is no command of the given type the
        // array is empty.
        JSONArray found = new JSONArray();
        for (Object o : heartbeat(peer).getJSONArray("civml")) {
            if (type.equals(((JSONObject) o).getString("commandtype"))) {
                found.add(o);
            }
        }
        return found;
    }

    /** The newest dialog, once its title contains the text. */
    static Dialog dialogTitled(AppHost host, String text) {
        // The result of waitUntil is ignored, because the assertion below fails with the dialog's
        // actual texts as its message.
        host.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text), 8000);
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        assertTrue(texts(d.getWindow().getDecorView()), texts(d.getWindow().getDecorView()).contains(text));
        return d;
    }

    /** All texts of a view tree, one per line. */
    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        // Only visible TextViews are added, but the recursion still enters every child group, so a
        // visible child is counted even when its parent is hidden.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            b.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                b.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return b.toString();
    }

    static String content(String text) {
        // The text is wrapped without escaping, so callers pass plain text that contains no markup
        // characters.
        return "<zzChatMessage><txt>" + text + "</txt></zzChatMessage>";
    }

    /** Bob asks alice for a private chat, she agrees, both sides open the session and write. */
    @Test
    public void requestAgreedOpensSessionAndMessagesGoBothWays() throws Exception {
        assertNotNull(host.logIn("alice", "alice123"));
        bob = new Peer(host.server, BOB);
        // bob's request makes the app show a dialog titled with his name, [老张].
        bob.act("privatechatcmd", "checkuid", ALICE);

        Dialog ask = dialogTitled(host, "[老张]向您发起私聊");
        ask.findViewById(R.id.btnAgreed).performClick();
        TopicSiChatActivity chat = host.waitFor(TopicSiChatActivity.class, 8000);
        assertNotNull(chat);
        assertEquals(BOB, chat.sendid);
        assertEquals("老张", ((TextView) chat.findViewById(R.id.head_text_title)).getText().toString());

        // Agreeing queues a type 2 command for bob, sent by alice and carrying the session guid.
        JSONArray agreed = civml(bob, "2");
        assertEquals(1, agreed.size());
        String session = agreed.getJSONObject(0).getString("guid");
        assertEquals(ALICE, agreed.getJSONObject(0).getString("sendrid"));

        ((EditText) chat.findViewById(R.id.et_msg)).setText("你好，老张");
        chat.findViewById(R.id.bt_send).performClick();
        assertTrue(host.waitUntil(() -> texts(chat.findViewById(R.id.lv_msgwindow)).contains("你好，老张"), 5000));
        JSONArray prms = new JSONArray();
        // The prms are added across polls, and a failed heartbeat is rethrown unchecked because
        // the lambda cannot throw checked exceptions.
        assertTrue(host.waitUntil(() -> {
            try {
                prms.addAll(heartbeat(bob).getJSONArray("prms"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return !prms.isEmpty();
        }, 5000));
        assertTrue(prms.toJSONString(), prms.getJSONObject(0).getString("content_mobile").contains("<txt>你好，老张</txt>"));
        // Alice's message goes into the agreed session.
        assertEquals(session, prms.getJSONObject(0).getString("chatroomguid"));

        // bob's reply is type 2 into the same session, and it must appear on alice's screen.
        bob.act("sendmsg", "chatroomguid", session, "type", "2", "receiverid", ALICE, "receivername", "小李",
                "content", content("收到"));
        assertTrue(host.waitUntil(() -> texts(chat.findViewById(R.id.lv_msgwindow)).contains("收到"), 8000));
    }

    /** Bob asks, alice agrees: alice's chat screen and the session guid. */
    private TopicSiChatActivity agreedSession() throws Exception {
        assertNotNull(host.logIn("alice", "alice123"));
        bob = new Peer(host.server, BOB);
        bob.act("privatechatcmd", "checkuid", ALICE);
        dialogTitled(host, "[老张]向您发起私聊").findViewById(R.id.btnAgreed).performClick();
        // If the chat screen does not open within 8 seconds, this returns null.
        return host.waitFor(TopicSiChatActivity.class, 8000);
    }

    /** The texts of the chat screen's rows. */
    static List<String> rows(TopicSiChatActivity chat) {
        List<String> texts = new ArrayList<>();
        // mDataArrays is read by reflection because it is the chat screen's list of message rows.
        List<ZZChatMsgRespon> rows = ReflectionHelpers.getField(chat, "mDataArrays");
        for (ZZChatMsgRespon r : rows) {
            texts.add(r.getContent_mobile().getText());
        }
        return texts;
    }

    /** The session reopened from the message list loads older messages on pull; closing it there tells bob. */
    @Test
    public void sessionFromMessageListLoadsOlderOnPullAndClosesThere() throws Exception {
        TopicSiChatActivity first = agreedSession();
        String session = civml(bob, "2").getJSONObject(0).getString("guid");
        // Twelve messages are sent, more than the ten the reopened screen loads as its first page.
        for (int i = 1; i <= 12; i++) {
            bob.act("sendmsg", "chatroomguid", session, "type", "2", "receiverid", ALICE, "receivername", "小李",
                    "content", content("第" + i + "条"));
        }
        assertTrue(host.waitUntil(() -> rows(first).contains("第12条"), 8000));
        // head_text_num leaves the chat screen for the message list.
        first.findViewById(R.id.head_text_num).performClick();
        host.pump();

        MainMsgActivity list = host.tab(host.newest(MainActivity.class), 1);
        ListView lv = list.findViewById(R.id.pull_refresh_list);
        // The list holds a header, the 老张 session and a footer, so the session sits at position 1.
        assertTrue(host.waitUntil(() -> lv.getAdapter().getCount() == 3, 5000)); // header, 老张, footer
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 0);
        assertTrue(host.waitUntil(() -> host.newest(TopicSiChatActivity.class) != first, 5000));
        TopicSiChatActivity chat = host.newest(TopicSiChatActivity.class);
        // The first page holds the ten newest messages, 第3条 to 第12条.
        assertTrue(host.waitUntil(() -> rows(chat).size() == 10, 5000));
        assertEquals("第3条", rows(chat).get(0));

        SwipeRefreshLayout pull = chat.findViewById(R.id.single_chat_swipe_refresh_layout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        assertTrue(host.waitUntil(() -> rows(chat).size() == 12, 5000));
        assertEquals("第1条", rows(chat).get(0));
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        // A second pull finds nothing older and shows this toast.
        assertTrue(host.toasted("数据全部加载完成", 5000));
        chat.findViewById(R.id.head_text_num).performClick();
        host.pump();

        // swipe menu of the 老张 row: delete
        ViewGroup row = (ViewGroup) lv.getAdapter().getView(1, null, lv);
        ((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
        JSONArray closed = new JSONArray();
        assertTrue(host.waitUntil(() -> {
            try {
                closed.addAll(civml(bob, "3"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return !closed.isEmpty();
        }, 5000));
        // Deleting the session in the list sends bob a close (type 3) from alice, and bob is left
        // with no open session.
        assertEquals(ALICE, closed.getJSONObject(0).getString("sendrid"));
        assertEquals(0, heartbeat(bob).getJSONArray("pcs").size());
    }

    /**
     * Alice asks bob from a user menu; bob agrees and her chat opens (civml 2);
     * asked again, the open session is shown at once; a message the server deletes leaves the screen
     * (civml 13); bob closes and her chat screen closes (civml 3).
     */
    @Test
    public void appRequestAgreedOpensChatUntilPeerCloses() throws Exception {
        MainActivity main = host.logIn("alice", "alice123");
        bob = new Peer(host.server, BOB);
        // The same intent is started twice, first to ask and later to reopen.
        Intent ask = new Intent(main, UserActionService.class).setAction("privatechat")
                .putExtra("userid", BOB).putExtra("username", "老张");
        main.startService(ask);
        host.pump();
        JSONArray request = new JSONArray();
        assertTrue(host.waitUntil(() -> {
            try {
                request.addAll(civml(bob, "1"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return !request.isEmpty();
        }, 5000));
        // The guid of alice's request is the session guid that bob then agrees to.
        String session = request.getJSONObject(0).getString("guid");
        assertEquals(ALICE, request.getJSONObject(0).getString("sendrid"));
        bob.act("agreeprivatechatcmd", "checkuid", ALICE, "guid", session);
        TopicSiChatActivity chat = host.waitFor(TopicSiChatActivity.class, 5000);
        assertNotNull(chat);
        assertEquals(BOB, chat.sendid);

        chat.findViewById(R.id.head_text_num).performClick();
        // Leaving the screen keeps the session recorded in AppContext.priChat under bob's id.
        assertTrue(host.waitUntil(() -> AppContext.priChat.containsKey(BOB), 5000));
        // With the session in priChat, asking again opens a new chat screen for the same session
        // (qguid) and sends bob no second request.
        main.startService(ask);
        assertTrue(host.waitUntil(() -> host.newest(TopicSiChatActivity.class) != chat, 5000));
        TopicSiChatActivity again = host.newest(TopicSiChatActivity.class);
        assertNotSame(chat, again);
        assertEquals(session, again.getIntent().getStringExtra("qguid"));
        assertEquals(1, civml(bob, "1").size());

        // The guid of bob's sent message, taken from its reply, is what the type 13 notice below
        // names.
        JSONObject sent = JSON.parseObject(bob.act("sendmsg", "chatroomguid", session, "type", "2",
                "receiverid", ALICE, "receivername", "小李", "content", content("撤回这条")));
        assertTrue(host.waitUntil(() -> rows(again).contains("撤回这条"), 5000));
        State state = host.server.getState();
        // The server's Notices area sends alice a type 13 from bob that names the message and the
        // session, and the row then leaves her screen.
        state.area(Notices.class).send(state.user(BOB), ALICE, "13", "",
                "{\"guid\":\"" + sent.getString("guid") + "\",\"chatroomguid\":\"" + session + "\"}");
        assertTrue(host.waitUntil(() -> !rows(again).contains("撤回这条"), 5000));

        // bob closing the session makes alice's screen finish with a toast, and her priChat entry
        // is removed.
        bob.act("cancelprivatechatcmd", "checkuid", ALICE, "guid", session);
        assertTrue(host.waitUntil(again::isFinishing, 5000));
        assertEquals("对方已关闭私聊窗口！", ShadowToast.getTextOfLatestToast());
        assertTrue(host.waitUntil(() -> !AppContext.priChat.containsKey(BOB), 5000));
    }

    /** Alice refuses bob's request; bob is told (civml 3), no session opens. */
    @Test
    public void refusedRequestTellsInviter() throws Exception {
        assertNotNull(host.logIn("alice", "alice123"));
        bob = new Peer(host.server, BOB);
        bob.act("privatechatcmd", "checkuid", ALICE);
        Dialog ask = dialogTitled(host, "[老张]向您发起私聊");
        // btncancle refuses the request and dismisses the dialog.
        ask.findViewById(R.id.btncancle).performClick();
        assertFalse(ask.isShowing());
        JSONArray refused = new JSONArray();
        assertTrue(host.waitUntil(() -> {
            try {
                refused.addAll(civml(bob, "3"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return !refused.isEmpty();
        }, 5000));
        assertEquals(ALICE, refused.getJSONObject(0).getString("sendrid"));
        // No chat screen opens, and bob has no session.
        assertNull(host.newest(TopicSiChatActivity.class));
        assertEquals(0, heartbeat(bob).getJSONArray("pcs").size());
    }

    /** The chat screen's own check: an empty message is not sent. */
    @Test
    public void emptyMessageIsNotSent() throws Exception {
        TopicSiChatActivity chat = agreedSession();
        // A condition that is never true simply waits the full 300 ms, which gives the empty first
        // page time to load.
        host.waitUntil(() -> false, 300); // the first page (empty) loads
        // The message box was never filled, so the send is refused.
        chat.findViewById(R.id.bt_send).performClick();
        assertEquals("请输入要发送的消息", ShadowToast.getTextOfLatestToast());
        assertTrue(rows(chat).isEmpty());
    }
}
