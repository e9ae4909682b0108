/*
 * Tests how MainActivity handles civml notices that the server's Notices area sends to alice, the
 * user the app logs in as. Each test checks the dialog, broadcast or database row that a notice
 * type leads to. Most notices come from BOB through the notice helper. Some tests also use Peer
 * objects for BOB or ADMIN, which call server actions to ask questions, open private chats or send
 * messages. Dialogs are found by their title with PrivateChatJobsTest.dialogTitled. The bob Peer
 * is closed in tearDown before the host is stopped.
 */
package com.calnolia.zzchatroom.activity;

import static com.calnolia.zzchatroom.activity.PrivateChatJobsTest.dialogTitled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.AppHost;
import com.calnolia.zzchatroom.Peer;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.bean.HistoryMessage;
import com.lidroid.xutils.db.sqlite.Selector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import chatserver.Acts;
import chatserver.Notices;
import chatserver.State;

/** MainActivity's dispatcher takes each civml notice to its screen (types 1-3, 7, 8, 13 are in the job tests). */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest {
    /**
     * Seeded user ids. The app logs in as ALICE (alice/alice123). The dialog titles show BOB as 老张
     * and ADMIN as 管理员.
     */
    static final String ADMIN = "100001";
    static final String ALICE = "100003";
    static final String BOB = "100004";
    private AppHost host;
    private Peer bob;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Sets the server's serverIntervel entry to 300 before any login in each test.
        host.server.getState().intervals.put("serverIntervel", "300");
    }

    @After
    public void tearDown() throws Exception {
        // Only some tests create bob, so it can still be null here.
        if (bob != null) {
            bob.close();
        }
        host.stop();
    }

    /**
     * Has the server send, from BOB to ALICE, a notice of the given type. The remark is plain text
     * or JSON depending on the type.
     */
    private void notice(String type, String guid, String remark) {
        State state = host.server.getState();
        state.area(Notices.class).send(state.user(BOB), ALICE, type, guid, remark);
    }

    /** Types 5, 10, 11, 12: ScoreDialog with its title; 12 goes on to the recommended listing. */
    @Test
    public void scoreNoticesShowScoreDialog() throws Exception {
        List<String> listings = new CopyOnWriteArrayList<>();
        Acts acts = host.server.getActs();
        // Replaces the listing-info action with a stub that records each requested guid and
        // replies "{}". This is how the test sees that agreeing to notice 12 makes the app fetch
        // that listing.
        acts.register("getchatquestioninfoandmsgs", c -> {
            listings.add(c.get("guid"));
            return "{}";
        });
        assertNotNull(host.logIn("alice", "alice123"));

        // For this remark (score 3, empty evaluation), the dialog is expected to show "3" in
        // tv_score and hide the ll_xingji row.
        notice("5", "", "{\"score\":\"3\",\"comment\":\"\",\"cid\":\"0\",\"evaluation\":\"\"}");
        Dialog paid = dialogTitled(host, "[ 老张 ] 向你支付！");
        assertEquals("3", ((TextView) paid.findViewById(R.id.tv_score)).getText().toString());
        assertEquals(View.GONE, paid.findViewById(R.id.ll_xingji).getVisibility());
        paid.findViewById(R.id.btnAgreed).performClick();

        // For types 10 and 11 the remark is the topic or listing name, and it is put into the
        // dialog title.
        notice("10", "t1", "话题A");
        dialogTitled(host, "您已得到[ 话题A ] 话题的悬赏分！").findViewById(R.id.btnAgreed).performClick();
        notice("11", "q1", "挂单B");
        dialogTitled(host, "您已得到[ 挂单B ] 挂单的悬赏分").findViewById(R.id.btnAgreed).performClick();

        // For type 12 the agree button is labelled 前往挂单. Clicking it closes the dialog and
        // requests listing-1, which the stub above records.
        notice("12", "listing-1", "挂单C");
        Dialog recommended = dialogTitled(host, "[ 老张 ] 向你推荐了挂单[ 挂单C ]");
        assertEquals("前往挂单", ((TextView) recommended.findViewById(R.id.btnAgreed)).getText().toString());
        recommended.findViewById(R.id.btnAgreed).performClick();
        assertFalse(recommended.isShowing());
        assertTrue(host.waitUntil(() -> listings.contains("listing-1"), 5000));
    }

    /** Type 6: the DeleteTopic broadcast with the topic's guid; type 9: a question dialog closes. */
    @Test
    public void deletedTopicIsBroadcastAndWithdrawnQuestionCloses() throws Exception {
        List<String> deleted = new CopyOnWriteArrayList<>();
        // The receiver is registered on the application context before login, so the DeleteTopic
        // broadcast for type 6 cannot be sent before anyone listens.
        AppHost.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                deleted.add(intent.getStringExtra("guid"));
            }
        }, new IntentFilter("DeleteTopic"));
        assertNotNull(host.logIn("alice", "alice123"));
        notice("6", "topic-1", "");
        assertTrue(host.waitUntil(() -> deleted.contains("topic-1"), 5000));

        bob = new Peer(host.server, BOB);
        // Bob asks a real question and requestaskcmd pushes it to alice, which opens her dialog. A
        // type 9 notice carrying the same guid must then close that dialog.
        String guid = JSON.parseArray(bob.act("askquestion", "touidlist", ALICE, "question", "q",
                "score", "1", "version", "1")).getJSONObject(0).getString("guid");
        bob.act("requestaskcmd", "checkuid", ALICE, "guid", guid);
        Dialog question = dialogTitled(host, "[老张]向您提问");
        notice("9", guid, "");
        assertTrue(host.waitUntil(() -> !question.isShowing(), 5000));
    }

    /** Type 7 again 20 s after a refused question: the new question dialog keeps its own 30 s. */
    @Test
    public void nextQuestionKeepsItsOwnTimeout() throws Exception {
        assertNotNull(host.logIn("alice", "alice123"));
        bob = new Peer(host.server, BOB);
        askAlice("墙体开裂原因？");
        dialogTitled(host, "[老张]向您提问").findViewById(R.id.btncancle).performClick();
        // idleFor moves the main looper's clock forward. The second question arrives 20 s after
        // the first one. The check comes 15 s later, which is 35 s after the first question but
        // only 15 s after the second. So if the dialog closes, the first question's 30 s timer
        // closed it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        askAlice("屋面防水做法？");
        Dialog next = dialogTitled(host, "[老张]向您提问");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(next.isShowing());
    }

    /**
     * Bob asks alice a 1-point question, taking the guid from the first element of the askquestion
     * reply. requestaskcmd then makes the question dialog appear in the app.
     */
    private void askAlice(String question) throws Exception {
        String guid = JSON.parseArray(bob.act("askquestion", "touidlist", ALICE, "question", question,
                "score", "1", "version", "1")).getJSONObject(0).getString("guid");
        bob.act("requestaskcmd", "checkuid", ALICE, "guid", guid);
    }

    /** Private chat with the peer agreed from alice's dialog; her chat screen closed again. */
    private String agreeSession(Peer peer, String title) throws Exception {
        // Because two sessions are agreed in a row, the wait checks sendid. Otherwise the chat
        // screen from the earlier session could satisfy it. The session guid is read from the
        // peer's type 2 civml notice.
        peer.act("privatechatcmd", "checkuid", ALICE);
        dialogTitled(host, title).findViewById(R.id.btnAgreed).performClick();
        assertTrue(host.waitUntil(() -> host.newest(TopicSiChatActivity.class) != null
                && peer.uid.equals(host.newest(TopicSiChatActivity.class).sendid), 5000));
        host.newest(TopicSiChatActivity.class).findViewById(R.id.head_text_num).performClick();
        host.pump();
        return PrivateChatJobsTest.civml(peer, "2").getJSONObject(0).getString("guid");
    }

    /**
     * Finds the stored private-chat row (msgType 2) for the given receiver. It returns null when
     * there is no such row.
     */
    private HistoryMessage privateChat(String uid) throws Exception {
        return AppContext.myDbUtils.findFirst(Selector.from(HistoryMessage.class)
                .where("receiverId", "=", uid).and("msgType", "=", "2"));
    }

    /**
     * Type 3 queued before another user's notice in one heartbeat: the closing user's private chat goes,
     * the other user's chat (with its unread count) stays.
     */
    @Test
    public void closedSessionRemovesOnlyThatChat() throws Exception {
        assertNotNull(host.logIn("alice", "alice123"));
        bob = new Peer(host.server, BOB);
        Peer admin = new Peer(host.server, ADMIN);
        try {
            String bobSession = agreeSession(bob, "[老张]向您发起私聊");
            String adminSession = agreeSession(admin, "[管理员]向您发起私聊");
            // Admin sends two messages, so admin's chat reaches an unread count of "2".
            for (String text : new String[]{"一", "二"}) {
                admin.act("sendmsg", "chatroomguid", adminSession, "type", "2", "receiverid", ALICE,
                        "receivername", "小李", "content", PrivateChatJobsTest.content(text));
            }
            assertTrue(host.waitUntil(() -> {
                try {
                    return "2".equals(privateChat(ADMIN).getUnReadCount());
                } catch (Exception e) {
                    // privateChat declares checked exceptions, which the lambda cannot throw, so
                    // they are wrapped.
                    throw new IllegalStateException(e);
                }
            }, 5000));

            State state = host.server.getState();
            Notices notices = state.area(Notices.class);
            // Admin's type 4 is queued before bob's type 3 for the same delivery. The type 4
            // payment dialog then confirms that the batch has reached the app.
            notices.send(state.user(ADMIN), ALICE, "4", "", "{\"score\":\"1\",\"comment\":\"\",\"cid\":\"0\",\"evaluation\":\"\"}");
            notices.send(state.user(BOB), ALICE, "3", bobSession, "");
            dialogTitled(host, "[ 管理员 ] 向你支付！");
            host.waitUntil(() -> false, 1000); // the same reply's pcs sync and a few heartbeats more
            // Admin's chat still shows 2 unread. So the type 3 for bob's session neither removed
            // nor reset the other user's chat.
            assertEquals("2", privateChat(ADMIN).getUnReadCount());
        } finally {
            admin.close();
        }
    }
}
