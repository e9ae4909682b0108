/*
 * Searches stored HistoryMessage rows as the user types and opens the matching chat when a result
 * is tapped. Each text change clears the shared historyMessages list, refills it with a LIKE query
 * on receiverName, and notifies the adapter built around that same list instance, so the list must
 * be changed in place, never replaced. Empty text hides the clear icon and leaves a transparent
 * result area. Cancel, back, and a tap on an empty result list close the screen without animation.
 */
package com.calnolia.zzchatroom.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.adapter.MsgSearchAdapter;
import com.calnolia.zzchatroom.bean.HistoryMessage;
import com.calnolia.zzchatroom.tran.MessageEvent;

import java.util.ArrayList;
import java.util.List;

public class MsgSearchActivity extends BaseActivity implements View.OnClickListener {
	private ListView mList;
	private TextView tvCancleSearch,tvSearchNoMsg;
	private EditText etSeachKeyWords;
	private ImageView cleanKeyWords;
	private LinearLayout llSearchResult;
	private MsgSearchAdapter mAdapter;
	private AppContext appContext;
	/**
	 * Backing list shared with MsgSearchAdapter; cleared and refilled on each text change.
	 */
	private List<HistoryMessage> historyMessages=new ArrayList<HistoryMessage>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.msg_search);
		findViewId();
		init();
	}

	@Override
	public void onEventMainThread(MessageEvent msgEvent) {
		
	}

	private void findViewId() {
		mList = (ListView) findViewById(R.id.msg_seach_lsitView);
		llSearchResult = (LinearLayout) findViewById(R.id.msg_seach_result);
		tvCancleSearch = (TextView) findViewById(R.id.msg_cancle);
		cleanKeyWords = (ImageView) findViewById(R.id.msg_clean);
		etSeachKeyWords = (EditText) findViewById(R.id.msg_seach_content);
		tvSearchNoMsg = (TextView) findViewById(R.id.tv_no_search_history_msg);
	}
	@SuppressLint("ClickableViewAccessibility")
	private void init() {
		appContext=(AppContext) getApplicationContext();
		mAdapter = new MsgSearchAdapter(historyMessages, MsgSearchActivity.this);
		mList.setAdapter(mAdapter);
		tvCancleSearch.setOnClickListener(this);
		cleanKeyWords.setOnClickListener(this);
		mList.setOnTouchListener(new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// With no results the list area acts as a dismiss zone: a touch closes the screen
				// and consumes the event.
				if(historyMessages==null||historyMessages.size()<=0){
					finish();
					overridePendingTransition(0, 0);
					return true;
				}
			}
			return false;
			}
		});
	    etSeachKeyWords.addTextChangedListener(new TextWatcher() {
	
		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}
		@Override
		public void afterTextChanged(Editable s) {
			if (s.toString().length() > 0) {
				try {
					historyMessages.clear();
					// Example: typing "an" queries receiverName like "%an%", matching any name
					// containing that text; if the query throws, the list stays cleared and the
					// no-match text appears.
					List<HistoryMessage> historylist = appContext.myDbUtils
							.findAll(Selector.from(HistoryMessage.class).where(
									"receiverName", "like", "%" + s.toString()
											+ "%"));
					historyMessages.addAll(historylist);
				} catch (DbException e) {
					e.printStackTrace();
				}
				if (historyMessages.size() > 0) {
					llSearchResult.setVisibility(View.VISIBLE);
					tvSearchNoMsg.setVisibility(View.GONE);
				} else {
					llSearchResult.setVisibility(View.GONE);
					tvSearchNoMsg.setVisibility(View.VISIBLE);
					tvSearchNoMsg.setText("未找到匹配消息对应的联系人");
				}
				cleanKeyWords.setVisibility(View.VISIBLE);
				// A white background marks active results, while the empty-text branch makes it
				// transparent.
				llSearchResult.setBackgroundResource(R.color.white);
			} else {
				cleanKeyWords.setVisibility(View.GONE);
				historyMessages.clear();
				llSearchResult.setVisibility(View.VISIBLE);
				llSearchResult.setBackgroundResource(R.color.transparent);
			}
			// Runs on both branches so the view reflects the cleared or refilled list.
			mAdapter.notifyDataSetChanged();
		  }
		});
	    mList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			String SendId=historyMessages.get(position).getReceiverId();
			String SendName=historyMessages.get(position).getReceiverName();
			// msgType "1" opens the one-to-one chat with receiveId and receiveName; any other type
			// opens the topic chat with sendid, sendName and the message guid as qguid, started as
			// a new task from the application context.
			if(historyMessages.get(position).getMsgType().equals("1")){
				Intent intent=new Intent(MsgSearchActivity.this,SingleChatRoomActivityNew.class);
				intent.putExtra("receiveId", SendId);
				intent.putExtra("receiveName", SendName);
				startActivity(intent);
			}else{
				Intent intent=new Intent(appContext,TopicSiChatActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    intent.putExtra("sendid", historyMessages.get(position).getReceiverId());
			    intent.putExtra("sendName", historyMessages.get(position).getReceiverName());
			    intent.putExtra("qguid", historyMessages.get(position).getGuid());
			    startActivity(intent);
			}		
			// Closing after starting the chat keeps the search screen off the back stack.
			finish(); // 结束
		 } 
		});
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.msg_cancle:
			finish();
			overridePendingTransition(0, 0);
			break;
		case R.id.msg_clean:
			 // Clearing the text fires afterTextChanged, which empties the list and hides this
			 // icon.
			 etSeachKeyWords.setText("");
			 mAdapter.notifyDataSetChanged();
			break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes without animation and consumes the key; every other key returns false
		// without reaching the default handler.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(0, 0);
			 return true;
		}
		return false;
	}
	
}
