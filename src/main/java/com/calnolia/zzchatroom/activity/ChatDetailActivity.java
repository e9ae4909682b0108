/*
 * Shows the chat detail settings screen: a header with a back entry, several tappable text entries
 * and two toggles. onCreate inflates chat_detail, findViewById looks up the controls, and init
 * then fills the header and registers this activity as the click and checked-change listener.
 * onClick and onCheckedChanged dispatch by view id. Most entries only show a toast, while clearing
 * messages and flipping the do-not-disturb toggle show the shared progressDialog and dismiss it
 * after two seconds, without changing any data here.
 */
package com.calnolia.zzchatroom.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.tran.TranObject;

public class ChatDetailActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private RelativeLayout main_relativelayout_header;
    private LinearLayout head_view;// 上方导航栏view
    private TextView headTitle;// 上方导航栏文字view
    private TextView back;// 上面导航栏返回
    private TextView chatImg;// 聊天图片
    private TextView chatBG;// 聊天背景
    private TextView chatContext;// 聊天内容
    private TextView infrom;// 举报
    private TextView clearMsg;// 清空记录
    private ToggleButton toTop;// 消息置顶开关
    private ToggleButton noDisturbing;// 消息免打扰开关
    /**
     * Created once in init and reused by both onClick and onCheckedChanged, so it must exist
     * before any listener can fire.
     */
    private ProgressDialog progressDialog;// 等待框
    private TextView head_text_count; // 顶部计数栏

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_detail);
        // Must run before init, because init dereferences every view field this call assigns.
        findViewById();// 获取界面控件
        init();// 一些初始化
    }

    /**
     * Sets up the shared header so that only the title and the back entry are visible, then
     * attaches this activity as the listener for every entry and toggle.
     */
    private void init() {
        progressDialog = new ProgressDialog(ChatDetailActivity.this);
        head_view.setVisibility(View.VISIBLE);// 绘制上方的导航栏
        headTitle.setText("聊天详情");
        head_text_count.setVisibility(View.GONE);
        // The header's head_text_num view is reused as the back entry; onClick finishes the
        // activity when that id is clicked.
        back.setVisibility(View.VISIBLE);
        back.setText("返回");
        back.setOnClickListener(this);

        chatImg.setOnClickListener(this);
        chatBG.setOnClickListener(this);
        chatContext.setOnClickListener(this);
        infrom.setOnClickListener(this);
        clearMsg.setOnClickListener(this);
        toTop.setOnCheckedChangeListener(this);
        noDisturbing.setOnCheckedChangeListener(this);
    }

    @Override
    public void getMessage(TranObject msg) {

    }

    /**
     * A single listener serves all the text entries, so each case must match an id registered in
     * init; an unknown id falls through to default and does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_text_num:
                finish();
                break;
            case R.id.tv_chatImg:
                Toast.makeText(this, "聊天图片", Toast.LENGTH_LONG).show();
                break;
            case R.id.tv_chatBG:
                Toast.makeText(this, "设置当前聊天背景", Toast.LENGTH_LONG).show();
                break;
            case R.id.tv_chatContent:
                Toast.makeText(this, "查找聊天内容", Toast.LENGTH_LONG).show();
                break;
            case R.id.tv_inform:
                Toast.makeText(this, "举报", Toast.LENGTH_LONG).show();
                break;
            case R.id.tv_clearMsg:
                // Clearing only shows the wait dialog for 2000 ms; the Handler is created on the
                // UI thread in this callback, so the dismiss runnable runs there too.
                progressDialog.setMessage("正在清空消息...");
                progressDialog.show();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        progressDialog.dismiss();// 等待框消失
                    }
                }, 2000);
                break;
            default:
                break;
        }
    }

    private void findViewById() {
        main_relativelayout_header = (RelativeLayout) findViewById(R.id.main_relativelayout_header);
        head_view = (LinearLayout) findViewById(R.id.head_view);
        head_text_count = (TextView) findViewById(R.id.head_text_count);
        headTitle = (TextView) findViewById(R.id.head_text_title);
        back = (TextView) findViewById(R.id.head_text_num);

        chatImg = (TextView) findViewById(R.id.tv_chatImg);
        chatBG = (TextView) findViewById(R.id.tv_chatBG);
        chatContext = (TextView) findViewById(R.id.tv_chatContent);
        infrom = (TextView) findViewById(R.id.tv_inform);
        clearMsg = (TextView) findViewById(R.id.tv_clearMsg);
        toTop = (ToggleButton) findViewById(R.id.tb_to_top);
        noDisturbing = (ToggleButton) findViewById(R.id.tb_no_disturbing);
    }

    /**
     * Called for both toggles, including when the user switches them off.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.tb_to_top:
                // Only switching pin-to-top on gives feedback; switching it off shows nothing.
                if (isChecked) {
                    Toast.makeText(this, "消息置顶", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.tb_no_disturbing:
                // Both states show the same dialog and dismiss it after 2000 ms; the two branches
                // differ in nothing but isChecked.
                progressDialog.setMessage("正在设置免打扰...");
                // Keeps a tap outside the dialog from closing it before the timed dismiss.
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
                if (isChecked) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            progressDialog.dismiss();// 等待框消失
                        }
                    }, 2000);
                } else {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            progressDialog.dismiss();// 等待框消失
                        }
                    }, 2000);
                }
                break;
            default:
                break;
        }
    }
}
