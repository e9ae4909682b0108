/*
 * Searches the locally stored friends by username or nickname as the user types, lists the
 * matches, opens a one-to-one chat on tap and a friend-management menu on long press. Each text
 * change runs doSearch, which queries AppContext.myDbUtils and refills the shared data list that
 * the adapter reads. A menu action shows progressDialog through its LoadingCallback. A later
 * ActionDoneEvent dismisses that dialog, shows the event's message and, on success, reruns the
 * search so the list reflects the change.
 */
package com.calnolia.zzchatroom.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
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
import com.calnolia.zzchatroom.adapter.FriendSeachAdapter;
import com.calnolia.zzchatroom.bean.FriendBean;
import com.calnolia.zzchatroom.bean.FriendGroupBean;
import com.calnolia.zzchatroom.service.UserActionService;
import com.calnolia.zzchatroom.tran.MessageEvent;
import com.calnolia.zzchatroom.util.FriendControlUtil;
import com.calnolia.zzchatroom.util.ToastUtil;
import com.calnolia.zzchatroom.view.CustomDia;

import java.util.ArrayList;
import java.util.List;

/**
 * 类名称：FriendSeachAcivity
 * 描述：好友搜索界面
 *
 */
public class FriendSeachAcivity extends BaseActivity implements View.OnClickListener {
	private EditText seach_con;
	private ImageView clean;
	private TextView cancle, tvSearchNoFriend;
	private ListView mListview;
	private FriendSeachAdapter mAdapter;
	/**
	 * The adapter is built over this exact list, so doSearch and onClick clear and refill it in
	 * place and then notify the adapter rather than assigning a new list.
	 */
	private List<FriendBean> data = new ArrayList<FriendBean>();
	private ProgressDialog progressDialog;
	private LinearLayout llSearchResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.friend_seach_list);
		progressDialog = new ProgressDialog(this);
		// Because the dialog can be cancelled, a user who dismisses it early makes isShowing
		// false, and the matching ActionDoneEvent is then ignored with no toast and no refresh.
		progressDialog.setCancelable(true);
		findViewId();
	}

	@Override
	public void onEventMainThread(MessageEvent msg) {

	}

	/**
	 * Acts only while the progress dialog is showing, which is the state a menu action's onLoading
	 * puts it in; the search is rerun with the trimmed current text so that a moved, renamed or
	 * deleted friend shows its new state.
	 */
	public void onEventMainThread(FriendControlUtil.ActionDoneEvent event) {
		if (event != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
				ToastUtil.showShort(event.msg);
				if (event.isSuccess) {
					doSearch(seach_con.getText().toString().trim());
				}
			}
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	private void findViewId() {
		mListview = (ListView) findViewById(R.id.search_friend_listview);
		llSearchResult = (LinearLayout) findViewById(R.id.search_friend_result);
		tvSearchNoFriend = (TextView) findViewById(R.id.tv_no_search_friend);
		cancle = (TextView) findViewById(R.id.search_friend_cancle);
		clean = (ImageView) findViewById(R.id.search_friend_clean);
		seach_con = (EditText) findViewById(R.id.search_friend_content);
		cancle.setOnClickListener(this);
		clean.setOnClickListener(this);
		mAdapter = new FriendSeachAdapter(data, this);
		mListview.setAdapter(mAdapter);
		// A touch-down on the list while there are no results closes the screen without an
		// animation, and returning true consumes that touch; with results it returns false so item
		// clicks and long presses still fire.
		mListview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (data == null || data.size() <= 0) {
						finish();
						overridePendingTransition(0, 0);
						return true;
					}
				}
				return false;
			}
		});
		seach_con.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Passes the raw text, so a lone space searches for "% %", whereas the refresh
				// after an ActionDoneEvent searches with the trimmed text.
				doSearch(s.toString());
			}
		});
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(FriendSeachAcivity.this,
						SingleChatRoomActivityNew.class);
				// The position indexes data directly, and the chosen friend's uid and username go
				// to the chat screen with the caller's name; finishing afterwards means Back from
				// the chat does not return here.
				String friendId = data.get(position).getUid();
				intent.putExtra("receiveId", friendId);
				intent.putExtra("receiveName", data.get(position).getUsername());
				intent.putExtra("activityName", "FriendSeachAcivity");
				startActivity(intent);
				finish();
			}
		});

		mListview
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, final int position, long id) {
						// Returning true marks the long press as handled so the item click that
						// opens the chat does not also run.
						showFriendControlMenu(data.get(position), position);
						hideSoftInputView();
						return true;
					}
				});
	}

	/**
	 * Clears the results first, so a database error or an empty key always leaves an empty list. A
	 * non-empty key is wrapped as a LIKE pattern on username OR nickname; for example "li" becomes
	 * "%li%" and matches both "lily" and "Ali".
	 */
	private void doSearch(String keyStr) {
		if (data != null) {
			data.clear();
		}

		if (keyStr.length() > 0) {
			try {
				List<FriendBean> result = AppContext.myDbUtils
						.findAll(Selector
								.from(FriendBean.class)
								.where("username", "like", "%" + keyStr + "%")
								.or("nickname", "like", "%" + keyStr + "%"));
				data.addAll(result);
			} catch (DbException e) {
				// On a DbException the list stays empty, and the "no match" text below is shown.
				e.printStackTrace();
			}
			if (data.size() > 0) {
				tvSearchNoFriend.setVisibility(View.GONE);
				llSearchResult.setVisibility(View.VISIBLE);
			}else{
				tvSearchNoFriend.setText("未找到匹配好友");
				tvSearchNoFriend.setVisibility(View.VISIBLE);
				llSearchResult.setVisibility(View.GONE);
			}
			clean.setVisibility(View.VISIBLE);
			// The result area gets a white background while a key is entered and a transparent one
			// when the key is empty.
			llSearchResult.setBackgroundResource(R.color.white);
		} else {
			clean.setVisibility(View.GONE);
			data.clear();
			llSearchResult.setVisibility(View.VISIBLE);
			llSearchResult.setBackgroundResource(R.color.transparent);
		}
		mAdapter.notifyDataSetChanged();
	}

	private void showFriendControlMenu(final FriendBean friendBean,
			final int position) {
		// Buttons appear in the order addBtn is called, and the dialog is shown only by an
		// explicit show().
		CustomDia customDia = new CustomDia(this,
				CustomDia.DiaType.MULTIBTNORINPUT).cancelable(true);
		// Finds the friend's group among groups of type "0"; it stays null both when no such group
		// exists and when the query fails, and null selects the stranger menu below.
		FriendGroupBean groupBean = null;
		try {
			groupBean = AppContext.myDbUtils
					.findFirst(Selector.from(FriendGroupBean.class)
							.where("sid", "=", friendBean.getGroupid())
							.and("type", "=", "0"));
		} catch (DbException e) {
			e.printStackTrace();
		}
		// If either the logged-in user or the selected friend has a visitor id, only the
		// delete-stranger button is offered, and the early return skips every other button.
		if (AppContext.isIdVisitor(AppContext.loginUser.getUserEternalId())
				|| AppContext.isIdVisitor(friendBean.getUid())) {
			customDia.addBtn("删除陌生人",
					new CustomDia.BtnCallback() {
						@Override
						public void onclick(CustomDia dialog) {
							dialog.dismiss();
							FriendControlUtil.showDeleteFriendDia(FriendSeachAcivity.this,
									friendBean.getGroupid(), friendBean,
									new FriendControlUtil.LoadingCallback() {

										@Override
										public void onLoading() {
											progressDialog.setMessage("删除中……");
											progressDialog.show();
										}
									});
						}
					}).show();
			return;
		}

		// A friend outside any type "0" group gets add (the move dialog with false) and
		// delete-stranger; otherwise they get move (true) and delete-friend.
		if (groupBean == null) {
			customDia
					.addBtn("添加好友",
							new CustomDia.BtnCallback() {
								@Override
								public void onclick(CustomDia dialog) {
									dialog.dismiss();
									FriendControlUtil.showSelectMoveGroupDialog(
											FriendSeachAcivity.this, false,
											friendBean, new FriendControlUtil.LoadingCallback() {
												@Override
												public void onLoading() {
													progressDialog
															.setMessage("添加中……");
													progressDialog.show();
												}
											});
								}
							})
					.addBtn("删除陌生人",
							new CustomDia.BtnCallback() {
								@Override
								public void onclick(CustomDia dialog) {
									dialog.dismiss();
									FriendControlUtil.showDeleteFriendDia(
											FriendSeachAcivity.this,
											friendBean.getGroupid(),
											friendBean, new FriendControlUtil.LoadingCallback() {

												@Override
												public void onLoading() {
													progressDialog
															.setMessage("删除中……");
													progressDialog.show();
												}
											});
								}
							});
		} else {
			customDia
					.addBtn("移动好友",
							new CustomDia.BtnCallback() {

								@Override
								public void onclick(CustomDia dialog) {
									dialog.dismiss();
									FriendControlUtil.showSelectMoveGroupDialog(
											FriendSeachAcivity.this, true,
											friendBean, new FriendControlUtil.LoadingCallback() {
												@Override
												public void onLoading() {
													progressDialog
															.setMessage("移动中……");
													progressDialog.show();
												}
											});
								}
							})
					.addBtn("删除好友",
							new CustomDia.BtnCallback() {

								@Override
								public void onclick(CustomDia dialog) {
									dialog.dismiss();
									FriendControlUtil.showDeleteFriendDia(
											FriendSeachAcivity.this,
											friendBean.getGroupid(),
											friendBean, new FriendControlUtil.LoadingCallback() {

												@Override
												public void onLoading() {
													progressDialog
															.setMessage("删除中……");
													progressDialog.show();
												}
											});
								}
							});
		}
		// Remark, ask and pay are added in both non-visitor branches, after the branch-specific
		// buttons.
		customDia.addBtn("修改备注", new CustomDia.BtnCallback() {

			@Override
			public void onclick(CustomDia dialog) {
				dialog.dismiss();
				FriendControlUtil.showRenameDia(FriendSeachAcivity.this, friendBean,
						new FriendControlUtil.LoadingCallback() {
							@Override
							public void onLoading() {
								progressDialog.setMessage("修改中……");
								progressDialog.show();
							}
						});
			}
		}).addBtn("提问", new CustomDia.BtnCallback() {
			@Override
			public void onclick(CustomDia dialog) {
				dialog.dismiss();
				// Ask and pay hand the friend's uid and username to UserActionService under the
				// action names "askquestion" and "pay"; they show no progress dialog.
				Intent intent = new Intent(FriendSeachAcivity.this,
						UserActionService.class);
				intent.setAction("askquestion");
				intent.putExtra("userid", friendBean.getUid());
				intent.putExtra("username", friendBean.getUsername());
				startService(intent);
			}
		}).addBtn("支付", new CustomDia.BtnCallback() {
			@Override
			public void onclick(CustomDia dialog) {
				dialog.dismiss();
				Intent intent = new Intent(FriendSeachAcivity.this,
						UserActionService.class);
				intent.setAction("pay");
				intent.putExtra("userid", friendBean.getUid());
				intent.putExtra("username", friendBean.getUsername());
				startService(intent);
			}
		});
		customDia.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_friend_clean:
			// Setting empty text fires the text watcher, which runs doSearch with an empty key and
			// so hides the clean button and resets the result area's background.
			seach_con.setText("");
			data.clear();
			mAdapter.notifyDataSetChanged();
			break;
		case R.id.search_friend_cancle:
			finish();
			overridePendingTransition(0, 0);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen with no transition and is reported as handled; every other key
		// returns false without reaching the superclass.
		boolean isPressEsc = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(0, 0);
			isPressEsc = true;
		}
		return isPressEsc;
	}

	public void hideSoftInputView() {
		InputMethodManager manager = ((InputMethodManager) this
				.getSystemService(INPUT_METHOD_SERVICE));
		// Uses the search field's window token, so the keyboard is hidden for the window that
		// holds that field.
		manager.hideSoftInputFromWindow(seach_con.getWindowToken(), 0);
	}
}
