/*
 * Activity that, while in the foreground, listens for a "dialog" broadcast carrying a
 * TopicQuestConfirmAndCancel and shows a notice dialog for it. onResume registers the receiver and
 * onPause unregisters it, so this activity shows no dialog for broadcasts sent while it is paused.
 * The receiver stores the payload in the confirm field and passes it to showDialogScore. That
 * method picks the message text and the visible sections from the payload's command type and
 * remark.
 */
package com.calnolia.zzchatroom.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.bean.TopicQuestConfirmAndCancel;

public class DialogActivity extends FragmentActivity {
    /**
     * Most recent payload read from a "dialog" broadcast; the receiver sets it just before
     * building the dialog.
     */
    TopicQuestConfirmAndCancel confirm;

    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("TPush", "---- 这是广播的一个注册，推送。。。。" + intent.getAction());
            // Checks the same single action the filter registers; a matching intent has its
            // serializable "confirm" extra read and shown at once.
            if (intent.getAction().equals("dialog")) {
                confirm = (TopicQuestConfirmAndCancel) intent.getSerializableExtra("confirm");
                showDialogScore(confirm);
            }
        }
    };

    /**
     * Registers the receiver for the "dialog" action with the default category; each call must be
     * balanced by unregDialogMsg, which onPause makes.
     */
    public void regiDialogPushMsg() {
        IntentFilter intentFilter = new IntentFilter("dialog");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only this app may send "dialog": not exported from API 33, and before that guarded by
        // a signature permission that only this app holds.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter, getPackageName() + ".permission.DIALOG", null);
        }
    }

    public void unregDialogMsg() {
        // Android throws IllegalArgumentException when the receiver is not registered, so calls
        // must stay paired with regiDialogPushMsg.
        unregisterReceiver(receiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause limits the dialogs to the time the
        // activity is in the foreground.
        regiDialogPushMsg();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregDialogMsg();
    }

    /**
     * Builds a full-size dialog that is not cancelable, so back presses and outside taps do not
     * close it; only the buttons dismiss it.
     */
    public void showDialogScore(TopicQuestConfirmAndCancel quest) {
        View view = getLayoutInflater().inflate(R.layout.accept_question, null, true);
        final Dialog alertDialog = new Dialog(this, R.style.loading_dialog);
        alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alertDialog.setCancelable(false);
        alertDialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // The dialog is shown before its views are filled in; the lookups below change the live
        // view, so the new text still appears.
        alertDialog.show();
        // 评价 备注 星级
        LinearLayout ll_comment = (LinearLayout) view.findViewById(R.id.ll_comment);
        LinearLayout ll_beizhu = (LinearLayout) view.findViewById(R.id.ll_beizhu);
        LinearLayout ll_xingji = (LinearLayout) view.findViewById(R.id.ll_xingji);
        TextView tv_score = (TextView) view.findViewById(R.id.tv_score);
        TextView tv_remark = (TextView) view.findViewById(R.id.tv_remark);
        TextView questAndrEX = (TextView) view.findViewById(R.id.agreed_questAndrEX);
        TextView btn = (TextView) view.findViewById(R.id.btnAgreed);
        EditText questName = (EditText) view.findViewById(R.id.agreed_quesContent);
        EditText questScore = (EditText) view.findViewById(R.id.agreed_questScore);
        RatingBar bar = (RatingBar) view.findViewById(R.id.ratingBar);
        TextView pingj = (TextView) view.findViewById(R.id.tv_pingj);
        // 找到按钮和view
        final TextView btnCanle = (TextView) view.findViewById(R.id.btncancle);
        View view_accept = view.findViewById(R.id.view_accept);
        // 更改内容
        btnCanle.setText("取消");
        btn.setText("确定");
        btn.setBackgroundResource(R.drawable.dialog_shape);
        // 隐藏按钮
        btnCanle.setVisibility(View.GONE);
        view_accept.setVisibility(View.GONE);
        // 设置 风格
        if (quest.getCommandtype().equalsIgnoreCase("10")) {// 话题悬赏
            questAndrEX.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            questAndrEX.setText("\t您已得到[ " +
                    quest.getRemark().replace("amp;", "").replace("&lt;", "<").replace("&quot;", "\"").replace("&#39;", "'").replace("&gt;", ">") + " ] 话题的悬赏分！");
        } else if (quest.getCommandtype().equalsIgnoreCase("11")) {
            questAndrEX.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            questAndrEX.setText("\t您已得到[ " +
                    quest.getRemark().replace("amp;", "").replace("&lt;", "<").replace("&quot;", "\"").replace("&#39;", "'").replace("&gt;", ">") + " ] 挂单的悬赏分");
        } else if (quest.getCommandtype().equalsIgnoreCase("12")) { // 挂单推荐

            questAndrEX.setEllipsize(TextUtils.TruncateAt.END);
            questAndrEX.setSingleLine(false);
            questAndrEX.setMaxLines(3);
            String msgStr = quest.getRemark();
            // Decodes "&amp;" last, so "&amp;lt;" ends as the literal text "&lt;"; each run of
            // newlines becomes one space so the text suits the three-line limit.
            msgStr = msgStr.replace("&lt;", "<").replace("&quot;", "\"")
                    .replace("&gt;", ">").replace("&#39;", "'")
                    .replace("&apos;", "'").replace("&amp;", "&")
                    .replaceAll("\\n+", " ");
            questAndrEX.setText("\t[ " + quest.getSendername() + " ]" + " 向你推荐了挂单[ " + msgStr + " ]");
        } else if (quest.getCommandtype().equalsIgnoreCase("4") || quest.getCommandtype().equalsIgnoreCase("5")) {
            ll_comment.setVisibility(View.VISIBLE);
            ll_beizhu.setVisibility(View.VISIBLE);
            questAndrEX.setEllipsize(TextUtils.TruncateAt.END);
            questAndrEX.setGravity(Gravity.LEFT);
            questAndrEX.setSingleLine(false);
            //comment  score  cid evaluation
            JSONObject obj = JSONObject.parseObject(quest.getRemark());
            questAndrEX.setText("\t[ " + quest.getSendername() + " ] 向你支付！");
            tv_score.setText(obj.getString("score"));
            tv_remark.setText(obj.getString("comment").replace("amp;", "").replace("&lt;", "<").replace("&quot;", "\"").replace("&#39;", "'").replace("&gt;", ">"));
            String cid = obj.get("cid").toString();
            String evaluation = obj.get("evaluation").toString();
            // cid为"0"时没有评价
            if (!cid.equals("0")) {
                ll_xingji.setVisibility(View.VISIBLE);
                // The bar takes the exact value, while the label uses the value truncated to an
                // integer: "3.5" shows 3.5 stars and the case 3 label. Values outside 1 to 5 leave
                // the label text unchanged.
                bar.setRating(Float.valueOf(evaluation.trim()));
                double eval = Double.valueOf(evaluation.trim());
                int evals = (int) eval;
                switch (evals) {
                    case 1:
                        pingj.setText("很不满意");
                        break;
                    case 2:
                        pingj.setText("不满意");
                        break;
                    case 3:
                        pingj.setText("一般");
                        break;
                    case 4:
                        pingj.setText("满意");
                        break;
                    case 5:
                        pingj.setText("非常满意");
                        break;
                }
            } else {
                ll_xingji.setVisibility(View.GONE);
            }
        }
        // These input fields from the shared layout are hidden for every command type.
        questName.setVisibility(View.GONE);
        questScore.setVisibility(View.GONE);
        // 事件
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons only dismiss the dialog; nothing about the payload is sent back.
                alertDialog.dismiss();
            }
        });
        btnCanle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

}
