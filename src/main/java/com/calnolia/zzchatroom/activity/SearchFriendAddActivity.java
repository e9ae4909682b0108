/*
 * Sends a keyword search over the socket and shows the users in the reply. doSearch tags each
 * request with a new random mark kept in searchSign. onEventMainThread accepts only a type-4 frame
 * whose parsed reply names that mark as its parent; it fills the list the adapter reads and then
 * clears the mark. Emptying the search box clears the list. A tap on a row either opens the user's
 * card or, in pick mode, returns the username.
 */
package com.calnolia.zzchatroom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.adapter.FriendSeachAdapter;
import com.calnolia.zzchatroom.bean.FriendBean;
import com.calnolia.zzchatroom.bean.ResponMessage;
import com.calnolia.zzchatroom.tran.MessageEvent;
import com.calnolia.zzchatroom.tran.TranObject;
import com.calnolia.zzchatroom.util.SingleChatHelper;
import com.calnolia.zzchatroom.util.ToastUtil;
import com.calnolia.zzchatroom.view.EverythingWithoutControlDia;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 搜索用户：按关键字在服务器上查找用户（act "search"，回复为用户数组）。
 * A tap on a user opens the user's card (FriendDetailActivity), where the user can be added as a
 * friend. Started with action ACTION_EVERYUSERSEARCH the tap instead picks the user: the screen
 * closes with result code 0 and extra "username".
 */
public class SearchFriendAddActivity extends BaseActivity implements View.OnClickListener {

	private EditText seach_con;
	private View llSearchResult;
	private TextView tvSearchNone;
	private FriendSeachAdapter mAdapter;
	/**
	 * The adapter's backing list, changed in place: replaced on each reply and cleared when the
	 * box is emptied. Tapped rows are looked up here by position.
	 */
	private final List<FriendBean> data = new ArrayList<FriendBean>();
	private boolean isPickUser;
	/**
	 * The mark of the pending search, or null when none is pending. Only a reply that carries it
	 * is shown.
	 */
	private String searchSign;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_seach_list);
		// Pick mode depends only on the action of the starting intent.
		isPickUser = EverythingWithoutControlDia.ACTION_EVERYUSERSEARCH.equals(getIntent().getAction());

		ListView listView = (ListView) findViewById(R.id.search_friend_listview);
		llSearchResult = findViewById(R.id.search_friend_result);
		tvSearchNone = (TextView) findViewById(R.id.tv_no_search_friend);
		findViewById(R.id.search_friend_cancle).setOnClickListener(this);
		findViewById(R.id.search_friend_clean).setOnClickListener(this);
		seach_con = (EditText) findViewById(R.id.search_friend_content);
		seach_con.setHint("输入用户名搜索");
		seach_con.setSingleLine(true);
		seach_con.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		seach_con.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Runs on any editor action, including the keyboard's search key, with the trimmed
				// text. Returning true marks the action as handled.
				doSearch(seach_con.getText().toString().trim());
				return true;
			}
		});
		seach_con.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Emptying the box, by hand or with the clean button, clears the results and hides
				// the "none found" text. The result area itself stays visible.
				if (s.length() == 0) {
					data.clear();
					mAdapter.notifyDataSetChanged();
					tvSearchNone.setVisibility(View.GONE);
				}
			}
		});

		mAdapter = new FriendSeachAdapter(data, this);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FriendBean user = data.get(position);
				if (isPickUser) {
					Intent result = new Intent();
					result.putExtra("username", user.getUsername());
					setResult(0, result);
					finish();
				} else {
					Intent intent = new Intent(SearchFriendAddActivity.this, FriendDetailActivity.class);
					intent.putExtra("friendId", user.getUid());
					String name = user.getNickname();
					// A null or empty nickname falls back to the username: nickname "" with
					// username "user01" passes "user01".
					intent.putExtra("friendname", name == null || name.isEmpty() ? user.getUsername() : name);
					startActivity(intent);
				}
			}
		});
	}

	private void doSearch(String key) {
		// Input that is only whitespace trims to empty and sends nothing.
		if (key.isEmpty()) {
			return;
		}
		// A new search replaces the mark, so a reply to an earlier search that arrives later is
		// dropped.
		searchSign = SingleChatHelper.getRandomMark();
		SingleChatHelper.getData(SingleChatHelper.sendSearchFriendMsgToServerNew(searchSign, key));
	}

	@Override
	public void onEventMainThread(MessageEvent event) {
		TranObject<String> msg = event.getObject();
		// Skips every frame while no search is pending. Because this method is overridden,
		// getMessage is not used on this screen.
		if (msg == null || msg.getType() != 4 || searchSign == null) {
			return;
		}
		ResponMessage message = ResponMessage.parseXml(new ByteArrayInputStream(msg.getObject().getBytes()));
		if (message == null || !searchSign.equals(message.getSignParent())) {
			return;
		}
		// Cleared before parsing, so a duplicate reply with the same mark is ignored.
		searchSign = null;
		data.clear();
		try {
			// The reply text is a JSON array of users; a null result leaves the list empty.
			List<FriendBean> users = JSON.parseArray(message.getMsgStr(), FriendBean.class);
			if (users != null) {
				data.addAll(users);
			}
		} catch (Exception e) {
			// After a parse failure the list stays empty, so the "none found" text shows along
			// with the toast.
			ToastUtil.showShort("搜索失败，请稍后重试");
		}
		mAdapter.notifyDataSetChanged();
		llSearchResult.setVisibility(View.VISIBLE);
		tvSearchNone.setVisibility(data.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_friend_clean:
			// Setting empty text triggers afterTextChanged, which clears the results.
			seach_con.setText("");
			break;
		case R.id.search_friend_cancle:
			finish();
			break;
		default:
			break;
		}
	}
}
