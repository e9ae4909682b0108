/*
 * Tests paid questions between alice, the user in the app, and other users who act through the
 * server as Peers. Alice asks from a user menu via UserActionService and its ask dialog. A peer
 * asks alice with askquestion followed by requestaskcmd. When a question is agreed,
 * TopicQuestActivity opens; when it is refused, the dialogs close. Peers read their notices with
 * PrivateChatJobsTest.civml by type: 7 is the request, 8 the agreement, 9 the refusal. Balances
 * are checked directly in the server state.
 */
package com.calnolia.zzchatroom.activity;

import static com.calnolia.zzchatroom.activity.PrivateChatJobsTest.civml;
import static com.calnolia.zzchatroom.activity.PrivateChatJobsTest.dialogTitled;
import static com.calnolia.zzchatroom.activity.PrivateChatJobsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnolia.zzchatroom.AppHost;
import com.calnolia.zzchatroom.Peer;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.service.UserActionService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A question asked of a user for a score, agreed or refused. */
@RunWith(RobolectricTestRunner.class)
public class PaidQuestionJobsTest {
    /**
     * Seeded user ids. Dialog titles show EXPERT as 王工 and BOB as 老张, and the app logs in as
     * ALICE.
     */
    static final String EXPERT = "100002";
    static final String ALICE = "100003";
    static final String BOB = "100004";
    private AppHost host;
    private Peer peer;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Sets the server's serverIntervel entry to 300 before each test logs in.
        host.server.getState().intervals.put("serverIntervel", "300");
    }

    @After
    public void tearDown() throws Exception {
        // Only the tests that need one create a peer.
        if (peer != null) {
            peer.close();
        }
        host.stop();
    }

    /** What a user menu's 提问/支付 item does: starts UserActionService with the action and the user. */
    static Dialog userAction(AppHost host, Activity from, String action, String uid, String name, String title) {
        from.startService(new Intent(from, UserActionService.class).setAction(action)
                .putExtra("userid", uid).putExtra("username", name));
        host.pump();
        return dialogTitled(host, title);
    }

    /** Alice asks the expert a question for 20 points; the expert agrees, is paid, and alice opens the Q&A screen. */
    @Test
    public void askedUserAgreesAndAskerOpensQuestion() throws Exception {
        MainActivity main = host.logIn("alice", "alice123");
        peer = new Peer(host.server, EXPERT);
        Dialog ask = userAction(host, main, "askquestion", EXPERT, "王工", "向[王工]提问");
        ((EditText) ask.findViewById(R.id.content)).setText("梁的配筋怎么算？");
        ((EditText) ask.findViewById(R.id.score)).setText("20");
        // After the request is sent, the right button's text becomes a countdown starting with
        // "等待对方同意(". The test uses that change to know the request went out.
        ask.findViewById(R.id.rightBtn).performClick();
        assertTrue(host.waitUntil(() -> ((TextView) ask.findViewById(R.id.rightBtn)).getText().toString()
                .startsWith("等待对方同意("), 5000));

        // Each poll adds whatever type 7 notices the expert has so far. The wait ends once at
        // least one has arrived.
        JSONArray request = new JSONArray();
        assertTrue(host.waitUntil(() -> {
            try {
                request.addAll(civml(peer, "7"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return !request.isEmpty();
        }, 5000));
        String guid = request.getJSONObject(0).getString("guid");
        JSONObject question = JSON.parseObject(peer.act("getquestion", "question_guid", guid));
        assertEquals("梁的配筋怎么算？", question.getString("content"));
        // The server returns the score as "20.0" even though "20" was typed.
        assertEquals("20.0", question.getString("score"));
        JSONObject agreed = JSON.parseObject(peer.act("agreeaskcmd", "checkuid", ALICE, "guid", guid));

        TopicQuestActivity quest = host.waitFor(TopicQuestActivity.class, 5000);
        assertNotNull(quest);
        assertFalse(ask.isShowing());
        // The sid from the agree reply becomes the qsid extra of the Q&A screen.
        assertEquals(agreed.getString("sid"), quest.getIntent().getStringExtra("qsid"));
        assertEquals(guid, quest.getIntent().getStringExtra("qguid"));
        assertEquals(EXPERT, quest.getIntent().getStringExtra("sendid"));
        assertEquals("梁的配筋怎么算？", ((TextView) quest.findViewById(R.id.head_text_title)).getText().toString());
        // Alice's 100 points drop by 20 to 80, and the expert's 500 rise by 20 to 520.
        assertEquals(80, host.server.getState().user(ALICE).score);
        assertEquals(520, host.server.getState().user(EXPERT).score);
    }

    /** Bob asks alice: she sees the question with its score, agrees and opens the Q&A screen; bob is told (civml 8). */
    @Test
    public void questionToAppShownAndAgreed() throws Exception {
        assertNotNull(host.logIn("alice", "alice123"));
        peer = new Peer(host.server, BOB);
        String guid = JSON.parseArray(peer.act("askquestion", "touidlist", ALICE, "question", "墙体开裂原因？",
                "score", "5", "version", "1")).getJSONObject(0).getString("guid");
        peer.act("requestaskcmd", "checkuid", ALICE, "guid", guid);

        Dialog dialog = dialogTitled(host, "[老张]向您提问");
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("墙体开裂原因？"));
        // The agree dialog is prefilled with the 5 points bob offered.
        assertEquals("5", ((EditText) dialog.findViewById(R.id.agreed_questScore)).getText().toString());
        dialog.findViewById(R.id.btnAgreed).performClick();
        TopicQuestActivity quest = host.waitFor(TopicQuestActivity.class, 5000);
        assertNotNull(quest);
        assertEquals(guid, quest.getIntent().getStringExtra("qguid"));
        assertEquals(BOB, quest.getIntent().getStringExtra("sendid"));
        JSONObject told = civml(peer, "8").getJSONObject(0);
        // The guid of the type 8 notice is the qsid and the question guid joined by a comma.
        assertEquals(quest.getIntent().getStringExtra("qsid") + "," + guid, told.getString("guid"));
    }

    /** Refusals: alice refuses bob's question (bob gets civml 9); the expert refuses alice's, her waiting dialog closes. */
    @Test
    public void refusedQuestionsCloseTheDialogs() throws Exception {
        MainActivity main = host.logIn("alice", "alice123");
        peer = new Peer(host.server, BOB);
        String guid = JSON.parseArray(peer.act("askquestion", "touidlist", ALICE, "question", "q",
                "score", "1", "version", "1")).getJSONObject(0).getString("guid");
        peer.act("requestaskcmd", "checkuid", ALICE, "guid", guid);
        Dialog dialog = dialogTitled(host, "[老张]向您提问");
        // btncancle is the refuse button. It closes the dialog at once, and bob then receives
        // exactly one type 9 notice.
        dialog.findViewById(R.id.btncancle).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(host.waitUntil(() -> {
            try {
                return civml(peer, "9").size() == 1;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 5000));

        Peer expert = new Peer(host.server, EXPERT);
        try {
            // The roles are reversed here: alice asks the expert, with no score entered.
            Dialog ask = userAction(host, main, "askquestion", EXPERT, "王工", "向[王工]提问");
            ((EditText) ask.findViewById(R.id.content)).setText("在吗");
            ask.findViewById(R.id.rightBtn).performClick();
            JSONArray request = new JSONArray();
            assertTrue(host.waitUntil(() -> {
                try {
                    request.addAll(civml(expert, "7"));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                return !request.isEmpty();
            }, 5000));
            // The expert refuses, using the guid taken from its type 7 notice. Alice's waiting
            // dialog must close, and no Q&A screen may open.
            expert.act("cancelaskcmd", "checkuid", ALICE, "guid", request.getJSONObject(0).getString("guid"));
            assertTrue(host.waitUntil(() -> !ask.isShowing(), 5000));
            assertNull(host.newest(TopicQuestActivity.class));
        } finally {
            expert.close();
        }
    }

    /** The checks of the ask dialog, each once: empty question, bad score, three decimals, score above the balance. */
    @Test
    public void askDialogRejectsBadInput() throws Exception {
        // No Peer is needed, because the request never leaves the dialog.
        MainActivity main = host.logIn("alice", "alice123");
        Dialog ask = userAction(host, main, "askquestion", BOB, "老张", "向[老张]提问");
        EditText content = ask.findViewById(R.id.content);
        EditText score = ask.findViewById(R.id.score);
        // Each step fixes the previous error, so the next check is reached. The sequence is: empty
        // question, then "abc", then "1.234" (three decimals), then 500, which is above alice's
        // 100 points.
        ask.findViewById(R.id.rightBtn).performClick();
        assertTrue(host.toasted("问答名称不能为空！", 5000));
        content.setText("问题");
        score.setText("abc");
        ask.findViewById(R.id.rightBtn).performClick();
        assertTrue(host.toasted("请输入正确的积分！", 5000));
        score.setText("1.234");
        ask.findViewById(R.id.rightBtn).performClick();
        assertTrue(host.toasted("积分小数点后不能超过两位小数！", 5000));
        score.setText("500");
        ask.findViewById(R.id.rightBtn).performClick();
        assertTrue(host.toasted("积分余额不足", 5000));
        // The dialog stays open after every rejection.
        assertTrue(ask.isShowing());
    }
}
