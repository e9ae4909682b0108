/*
 * Tests paying points. Alice pays bob through UserActionService's pay dialog. Bob pays the expert
 * with payscorewithevaluation, and the app, logged in as the expert, shows a ScoreDialog. The pay
 * dialog's input checks are also tested. score(uid) reads each user's balance directly from the
 * server state. By the asserts, alice and bob start with 100 points and the expert with 500.
 */
package com.calnolia.zzchatroom.activity;

import static com.calnolia.zzchatroom.activity.PaidQuestionJobsTest.userAction;
import static com.calnolia.zzchatroom.activity.PrivateChatJobsTest.civml;
import static com.calnolia.zzchatroom.activity.PrivateChatJobsTest.dialogTitled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnolia.zzchatroom.AppHost;
import com.calnolia.zzchatroom.Peer;
import com.calnolia.zzchatroom.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Paying a user with an evaluation; the payee's ScoreDialog (civml 4). */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {
    static final String EXPERT = "100002";
    static final String ALICE = "100003";
    static final String BOB = "100004";
    private AppHost host;
    private Peer bob;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        host.server.getState().intervals.put("serverIntervel", "300");
    }

    @After
    public void tearDown() throws Exception {
        if (bob != null) {
            bob.close();
        }
        host.stop();
    }

    /**
     * Reads the user's current balance from the server state, not from the app.
     */
    private int score(String uid) {
        return host.server.getState().user(uid).score;
    }

    /** Alice pays bob 10 points with a comment: 支付成功, the points move, bob is told (civml 4). */
    @Test
    public void payMovesScoreAndTellsPayee() throws Exception {
        MainActivity main = host.logIn("alice", "alice123");
        bob = new Peer(host.server, BOB);
        Dialog pay = userAction(host, main, "pay", BOB, "老张", "向[老张]支付");
        // The fields are filled only after ratingLayout has become GONE for payee bob.
        assertTrue(host.waitUntil(() -> pay.findViewById(R.id.ratingLayout).getVisibility() == View.GONE, 5000));
        ((EditText) pay.findViewById(R.id.score)).setText("10");
        ((EditText) pay.findViewById(R.id.comment)).setText("谢谢");
        pay.findViewById(R.id.rightBtn).performClick();
        assertTrue(host.toasted("支付成功", 5000));
        assertFalse(pay.isShowing());
        // 100 - 10 = 90 for alice and 100 + 10 = 110 for bob.
        assertEquals(90, score(ALICE));
        assertEquals(110, score(BOB));
        // The type 4 notice's remark is itself a JSON string, so it is parsed a second time.
        JSONObject remark = JSON.parseObject(civml(bob, "4").getJSONObject(0).getString("remark"));
        assertEquals("10", remark.getString("score"));
        assertEquals("谢谢", remark.getString("comment"));
    }

    /** Bob pays the expert (the app's user) 5 points rated 4 stars: the expert sees ScoreDialog with them. */
    @Test
    public void payeeSeesScoreDialogWithEvaluation() throws Exception {
        host.logIn("expert", "expert123");
        bob = new Peer(host.server, BOB);
        // isPro is "1" for the expert, which is why this payment can carry an evaluation.
        assertEquals("1", JSON.parseObject(bob.act("getuserevaluationscore", "checkuid", EXPERT)).getString("isPro"));
        // A state of "1" in the reply means the payment was accepted.
        assertEquals("1", JSON.parseObject(bob.act("payscorewithevaluation", "score", "5.0", "checkuid", EXPERT,
                "comment", "讲得清楚", "evaluation", "4.0")).getString("state"));
        Dialog dialog = dialogTitled(host, "[ 老张 ] 向你支付！");
        // The "5.0" sent is shown as "5", and the 4.0 rating is labelled 满意.
        assertEquals("5", ((TextView) dialog.findViewById(R.id.tv_score)).getText().toString());
        assertEquals("讲得清楚", ((TextView) dialog.findViewById(R.id.tv_remark)).getText().toString());
        assertEquals(4.0f, ((RatingBar) dialog.findViewById(R.id.ratingBar)).getRating(), 0.01);
        assertEquals("满意", ((TextView) dialog.findViewById(R.id.tv_pingj)).getText().toString());
        // 500 + 5 = 505 for the expert and 100 - 5 = 95 for bob.
        assertEquals(505, score(EXPERT));
        assertEquals(95, score(BOB));
        dialog.findViewById(R.id.btnAgreed).performClick();
        assertFalse(dialog.isShowing());
    }

    /** The checks of the pay dialog, each once, and a payment above the balance refused by the server. */
    @Test
    public void payDialogRejectsBadInput() throws Exception {
        MainActivity main = host.logIn("alice", "alice123");
        Dialog pay = userAction(host, main, "pay", BOB, "老张", "向[老张]支付");
        assertTrue(host.waitUntil(() -> pay.findViewById(R.id.ratingLayout).getVisibility() == View.GONE, 5000));
        EditText score = pay.findViewById(R.id.score);
        EditText comment = pay.findViewById(R.id.comment);
        // Each row holds score text, comment text and the expected toast, tried in order. The
        // comment in the fifth row is 101 characters long, one over the 100 limit. 1000 is above
        // alice's 100 points.
        String[][] cases = {{"", "", "支付金额不能为空"}, {"abc", "", "请输入正确的支付金额！"},
                {"1.234", "", "金额小数点后不能超过两位小数！"}, {"0", "", "金额不能小于等于0！"},
                {"5", new String(new char[101]).replace('\0', '字'), "备注内容不能超过100字！"},
                {"1000", "", "积分余额不足"}};
        for (String[] c : cases) {
            score.setText(c[0]);
            comment.setText(c[1]);
            pay.findViewById(R.id.rightBtn).performClick();
            assertTrue(c[2], host.toasted(c[2], 5000));
        }
        assertTrue(pay.isShowing());
        // None of the rejected cases moved any points.
        assertEquals(100, score(ALICE));
        assertEquals(100, score(BOB));
    }
}
