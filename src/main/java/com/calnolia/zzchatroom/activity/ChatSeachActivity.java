/*
 * Lets the user search a list of chat groups by name and open a match. The list arrives in the
 * launching intent's extras under "majorBeanList" or "drawBeanList", and which key is present
 * decides the adapter and seachType. onCreate binds the views before init, because init uses them
 * at once. Each text change clears seachList, refills it with matches and refreshes the adapter
 * built on it. Tapping a result closes this screen and opens ChatAndTopicFragmentActivity; in mode
 * 0, long-pressing a type "2" entry shows a dialog that opens EverythingWithoutActivity.
 */
package com.calnolia.zzchatroom.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.adapter.ChatDrawAdapter;
import com.calnolia.zzchatroom.adapter.ChatMajorAdapter;
import com.calnolia.zzchatroom.bean.ChatMsgInfo;
import com.calnolia.zzchatroom.tran.MessageEvent;
import com.calnolia.zzchatroom.view.CustomDia;

import java.util.ArrayList;
import java.util.List;

public class ChatSeachActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private EditText seach_con;
	private ImageView clean;
	private TextView cancle;
	private ListView seach_listView;
	private TextView seachNone;
	/**
	 * The full source list from the intent extras. It stays null if neither extra key is present.
	 */
	private List<ChatMsgInfo> list;
	/**
	 * Matches for the current query. It is created once in init, handed to the adapter, and only
	 * cleared and refilled after that, never reassigned.
	 */
	private List<ChatMsgInfo> seachList;
	/**
	 * The concrete type is ChatMajorAdapter when seachType is 0 and ChatDrawAdapter when it is 1;
	 * later code casts on that basis.
	 */
	private BaseAdapter adapter;
	private LinearLayout listview_linearlayout;
	// 搜索的类型 0是专业群 1是规划图
	private int seachType = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_seach_list);
		// This must run before init, since init dereferences every view field it sets.
		findViewId();
		init();
	}

	/***
	 * eventbus默认主线程
	 */
	@Override
	public void onEventMainThread(MessageEvent msg) {
		
	}

	private void init() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // "majorBeanList" is checked first, so if both extras are present the major list and mode
        // 0 win.
        List<ChatMsgInfo> majorList = (List<ChatMsgInfo>) bundle
                .getSerializable("majorBeanList");
        List<ChatMsgInfo> drawBeanList = (List<ChatMsgInfo>) bundle
                .getSerializable("drawBeanList");
        seachList = new ArrayList<ChatMsgInfo>();
        if (majorList != null) {
            list = majorList;
            adapter = new ChatMajorAdapter(this, seachList);
            seachType = 0;
        } else if (drawBeanList != null) {
            list = drawBeanList;
            adapter = new ChatDrawAdapter(this, seachList);
            seachType = 1;
        }
        seach_listView.setAdapter(adapter);
        cancle.setOnClickListener(this);
        clean.setOnClickListener(this);
        // A touch-down on the list while there are no results closes the screen without animation,
        // like tapping outside it. Returning true consumes the event; with results it returns
        // false, so scrolling and item clicks work as normal.
        seach_listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (seachList == null || seachList.size() <= 0) {
                        finish();
                        ChatSeachActivity.this.overridePendingTransition(0, 0);
                        return true;
                    }
                }
                return false;
            }
        });
        seach_listView.setOnItemClickListener(this);
        seach_con.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Empty text is skipped here; afterTextChanged handles the clearing. Matching is a
                // case-sensitive substring test on getName(), so typing "设计" keeps every group
                // whose name contains those two characters.
                if (s != null && s.length() > 0) {
                    // 遍历
                    seachList.clear();
                    for (ChatMsgInfo chat : list) {
                        if (chat.getName().contains(s)) {
                            seachList.add(chat);
                        }
                    }
                    adapter.notifyDataSetChanged();
                    // This swaps the "no result" text and the list: for example, zero matches
                    // shows seachNone and hides the list container.
                    if (seachList != null && seachList.size() > 0) {
                        seachNone.setVisibility(View.GONE);
                        listview_linearlayout.setVisibility(View.VISIBLE);
                    } else {
                        seachNone.setVisibility(View.VISIBLE);
                        listview_linearlayout.setVisibility(View.GONE);
                    }

                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Once the field is empty, the clear button hides, old results are dropped, and
                // the container turns transparent so the list area shows no white panel. Any
                // non-empty text turns the background white.
                if (s.length() == 0) {
                    clean.setVisibility(View.GONE);
                    seachList.clear();
                    adapter.notifyDataSetChanged();
                    listview_linearlayout.setVisibility(View.GONE);
                    listview_linearlayout.setVisibility(View.VISIBLE);
                    listview_linearlayout
                            .setBackgroundResource(R.color.transparent);
                } else {
                    clean.setVisibility(View.VISIBLE);
                    listview_linearlayout
                            .setBackgroundResource(R.color.white);
                }

            }
        });
        // The cast holds because seachType 0 is set only together with a ChatMajorAdapter. Mode 1
        // gets neither the callbacks nor long-press handling.
        if (seachType == 0) {
            ((ChatMajorAdapter) adapter)
                    .setCallbackFrom(new ChatMajorAdapter.ChatCallBack() {

                        @Override
                        public void clickEverythingWithout(View v,
                                                           ChatMsgInfo chat) {
                            // "type" "1" is the same value the dialog's "近期挂单" row sends, and "0"
                            // below matches its "我的挂单" row.
                            Intent intent = new Intent(ChatSeachActivity.this,
                                    EverythingWithoutActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("type", "1");
                            bundle.putSerializable("chatmsginfo", chat);
                            intent.putExtras(bundle);
                            startActivity(intent);

                        }

                        @Override
                        public void clickEverythingWithoutMy(View v,
                                                             ChatMsgInfo chat) {
                            Intent intent = new Intent(ChatSeachActivity.this,
                                    EverythingWithoutActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("type", "0");
                            bundle.putSerializable("chatmsginfo", chat);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    });
            // 绑定长按监听
            seach_listView
                    .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                        @Override
                        public boolean onItemLongClick(AdapterView<?> parent,
                                                       final View view, int position, long id) {// 长按事件

                            // 专业群组
                            final ChatMsgInfo info = seachList
                                    .get(position);
                            // Only entries of type "2" open the dialog. Returning true for every
                            // long press stops it from also firing as an item click.
                            if ("2".equals(info.getType())) {
                                showEverythingWithoutDialog(view, info);
                            }

                            return true;
                        }

                    });
        }
    }
	/**
	 * Builds a custom two-row dialog for one group. show() runs before the window is configured,
	 * and setContentView then replaces the dialog's default content with R.layout.alertdialog. The
	 * width is fixed at 280dp, converted to pixels by CustomDia.dp2px, and the height wraps the
	 * content.
	 */
	private void showEverythingWithoutDialog(final View v, final ChatMsgInfo info) {
		// 显示对话框
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		final Window window = dlg.getWindow();
		// 设置窗口里的内容,点击监听事件需要自己写
		window.setWindowAnimations(R.style.PopupAnimation);
		window.setLayout(CustomDia.dp2px(this, 280),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setContentView(R.layout.alertdialog);

		// First row: recent listings, sent to EverythingWithoutActivity with "type" "1" and the
		// group as "chatmsginfo". The dialog is cancelled after the launch.
		TextView tv_paizhao = (TextView) window.findViewById(R.id.tv_content1);
		tv_paizhao.setText("近期挂单");
		tv_paizhao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(ChatSeachActivity.this,
						EverythingWithoutActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("type", "1");
				bundle.putSerializable("chatmsginfo", info);
				intent.putExtras(bundle);
				startActivity(intent);
				dlg.cancel();
			}
		});
		
		// The second row is shown here, so the layout can also serve as a one-row dialog
		// elsewhere. It sends "type" "0" for the user's own listings.
		LinearLayout ll_content2 = (LinearLayout) window.findViewById(R.id.ll_content2);
		ll_content2.setVisibility(View.VISIBLE);
		TextView tv_content2 = (TextView) window.findViewById(R.id.tv_content2);
		tv_content2.setText("我的挂单");
		tv_content2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ChatSeachActivity.this,
						EverythingWithoutActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("type", "0");
				bundle.putSerializable("chatmsginfo", info);
				intent.putExtras(bundle);
				startActivity(intent);
				dlg.cancel();

			}
		});

	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen without a transition animation. Other keys return false without
		// calling super, so this activity does no default key handling for them.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			this.overridePendingTransition(0, 0);
			return true;
		}
		return false;
	}

	private void findViewId() {
		cancle = (TextView) findViewById(R.id.cancle);
		clean = (ImageView) findViewById(R.id.clean);
		seach_con = (EditText) findViewById(R.id.et_seach);
		listview_linearlayout = (LinearLayout) findViewById(R.id.listview_linearlayout);
		seachNone = (TextView) findViewById(R.id.seach_none1);
		seach_listView = (ListView) findViewById(R.id.seach_listView);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clean:
			// Clearing the text triggers afterTextChanged's empty branch, which resets the results
			// and hides this button.
			seach_con.setText("");
			break;
		case R.id.cancle:
			finish();
			// Passing 0, 0 turns off the exit animation, the same as every other close path here.
			this.overridePendingTransition(0, 0);
			break;
		default:

			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 点击搜索结果进行跳转并传递群组数据
		finish();
		this.overridePendingTransition(0, 0);
		ChatMsgInfo info = seachList.get(position);
		Intent intent = new Intent(this, ChatAndTopicFragmentActivity.class);
		intent.putExtra("chatroomInfo", info);
		startActivity(intent);
	}
}
