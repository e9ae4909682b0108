/*
 * Builds the long-press menu for one item of a list, shows its reward, state and timeout, and runs
 * the actions the user picks there: rating, favouriting, recommending to another user, re-posting,
 * clearing or removing a recommendation. A tap on an action opens a second confirmation dialog.
 * Its OK button sends an encrypted XML request on the thread pool and stores a fresh random tag
 * for that action in a flag field. getMessage later receives server replies and accepts only those
 * whose signParent equals one of the stored tags. It then parses the JSON body, writes the result
 * into the confirmation dialog or a toast, and may call the Callback and refresh the other
 * fragments. showLongDialog must run before any confirmation dialog is cancelled, because the
 * cancel handler may dismiss dlg.
 */
package com.calnolia.zzchatroom.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.activity.EverythingWithoutActivity;
import com.calnolia.zzchatroom.activity.SearchFriendAddActivity;
import com.calnolia.zzchatroom.bean.EverythingWithoutInfo;
import com.calnolia.zzchatroom.bean.EverythingWithoutResponInfo;
import com.calnolia.zzchatroom.bean.EverythingWithoutSendCollectchatquestionInfo;
import com.calnolia.zzchatroom.bean.EverythingWithoutSendEndBillInfo;
import com.calnolia.zzchatroom.bean.EverythingWithoutSendRemovechatquestionInfo;
import com.calnolia.zzchatroom.bean.EverythingWithoutSendRepeathandupInfo;
import com.calnolia.zzchatroom.bean.EverythingWithoutSendchatquestiontouserInfo;
import com.calnolia.zzchatroom.bean.OsChatInfo;
import com.calnolia.zzchatroom.bean.ResponMessage;
import com.calnolia.zzchatroom.fragment.EverythingWithoutFragment;
import com.calnolia.zzchatroom.tran.TranObject;
import com.calnolia.zzchatroom.util.EncryptUtil;
import com.calnolia.zzchatroom.util.ToastUtil;

import java.util.Locale;
import java.util.concurrent.ExecutorService;

/**
 * One instance serves one item (info) shown in one list page (type, typeStr); all request tags and
 * dialog state live in its fields.
 */
public class EverythingWithoutControlDia implements OnClickListener {

	/**
	 * Passed to startActivityForResult when browsing contacts for a recommendation, so the result
	 * arrives in the activity's onActivityResult with this code.
	 */
	public static final int REQUEST_EVERYUSERSEARCH = 17;
	public static final String ACTION_EVERYUSERSEARCH = "ACTION_EVERYUSERSEARCH";

	private Activity activity;
	private EverythingWithoutFragment fragment;
	private View view;
	private EverythingWithoutInfo info;
	private String type;
	private String typeStr;
	/**
	 * Computed once in the constructor. It is true when AppContext.os lists at least one admin or
	 * when the logged-in user created the item. It gates the re-post and rating buttons.
	 */
	private boolean isCan;
	private ExecutorService cachedThreadPool;
	private Callback callback;

	/**
	 * dlg is the long-press menu; dialog is the current confirmation dialog and is set to null on
	 * cancel, which makes getMessage fall back to a toast.
	 */
	private AlertDialog dlg;
	private Dialog dialog;
	/**
	 * Set by a successful reply so that the next cancel also closes the long-press menu; cancel
	 * resets it.
	 */
	private boolean isSucceed = false;
	/**
	 * Set when the server answers "repeat". Nothing shown resets it, so every later cancel on this
	 * instance also closes the long-press menu.
	 */
	private boolean isRepeatOperate = false;

	/**
	 * Each flag holds the tag of the latest request of its kind, or null if that kind was never
	 * sent; a reply matches when its signParent equals the tag.
	 */
	private String endBillFlag;// 挂单评价
	private String repeathandupFlag;// 重新挂单
	private String collectchatquestionFlag;// 收藏挂单
	private String chatquestiontouserFlag;// 推荐挂单
	private String removechatquestionFlag;// 删除挂单
	private String closequestionFlag;// 清除挂单

	/**
	 * Values sent as finish_status with a rating request.
	 */
	private static final String ENDBILL_SATISFACTION = "1";// 满意
	private static final String ENDBILL_REGRET = "2";// 遗憾
	private static final String ENDBILL_QUERY = "3";// 疑问

	/**
	 * Values sent as typeEvery: "0" adds a favourite, "1" removes it.
	 */
	private static final String COLLECT_CHATQUESTION = "0";// 收藏
	private static final String COLLECT_CANCEL = "1";// 取消收藏

	/**
	 * isCan() is called last because it reads info, which must already be assigned; it also needs
	 * a logged-in user in AppContext.
	 */
	public EverythingWithoutControlDia(Activity activity,
			EverythingWithoutFragment fragment, View view,
			EverythingWithoutInfo info, String type, String typeStr,
			ExecutorService cachedThreadPool, Callback callback) {
		this.activity = activity;
		this.view = view;
		this.info = info;
		this.type = type;
		this.typeStr = typeStr;
		this.cachedThreadPool = cachedThreadPool;
		this.callback = callback;
		this.fragment = fragment;
		isCan = isCan();
	}

	public void showLongDialog() {

		// The layout is set on the window after show(), so the AlertDialog's own content,
		// installed when it is first shown, does not replace it.
		dlg = new AlertDialog.Builder(activity).create();
		dlg.show();
		final Window window = dlg.getWindow();
		window.setWindowAnimations(R.style.PopupAnimation);
		window.setContentView(R.layout.fragment_everything_without_list_item_longclick_dialog);

		TextView title = (TextView) window.findViewById(R.id.title);
		TextView reward = (TextView) window.findViewById(R.id.reward);
		TextView state = (TextView) window.findViewById(R.id.state);
		TextView timeout = (TextView) window.findViewById(R.id.timeout);

		LinearLayout endbill = (LinearLayout) window.findViewById(R.id.endbill);
		TextView enshrine_text = (TextView) window
				.findViewById(R.id.enshrine_text);
		LinearLayout satisfaction = (LinearLayout) window
				.findViewById(R.id.satisfaction);
		LinearLayout regret = (LinearLayout) window.findViewById(R.id.regret);
		LinearLayout query = (LinearLayout) window.findViewById(R.id.query);
		LinearLayout enshrine = (LinearLayout) window
				.findViewById(R.id.enshrine);
		LinearLayout recommend = (LinearLayout) window
				.findViewById(R.id.recommend);
		LinearLayout reshelf = (LinearLayout) window.findViewById(R.id.reshelf);
		LinearLayout clear = (LinearLayout) window.findViewById(R.id.clear);
		TextView clear_text = (TextView) window.findViewById(R.id.clear_text);

		// 数据初始化
		satisfaction.setOnClickListener(this);
		regret.setOnClickListener(this);
		query.setOnClickListener(this);
		enshrine.setOnClickListener(this);
		recommend.setOnClickListener(this);
		reshelf.setOnClickListener(this);
		clear.setOnClickListener(this);

		title.setText(info.getTitle());

		// Float.parseFloat runs only when rewardstatus is "1" and throws on a null or non-numeric
		// score. For example, status "1" with score "0" shows "无悬赏", and status "2" shows "已结束".
		if ("1".equals(info.getRewardstatus())
				&& Float.parseFloat(info.getRewardscore()) > 0) {
			reward.setText(info.getRewardscore());
		} else if ("2".equals(info.getRewardstatus())) {
			reward.setText("已结束");
		} else {
			reward.setText("无悬赏");
		}

		// If is_repeathandup is "1", the item is processing and re-posting is hidden. Otherwise
		// fix_status "1" or "2" marks it closed, and re-posting shows only when isCan holds and
		// is_repeathandup is null or "0"; a value such as "2" hides it.
		if ("1".equals(info.getIs_repeathandup())) {
			state.setText("处理中");
			reshelf.setVisibility(View.GONE);
		} else {
			if ("1".equals(info.getFix_status())
					|| "2".equals(info.getFix_status())) {
				state.setText("已结单");
				String is_repeathandup = info.getIs_repeathandup();
				boolean flags = false;
				if (is_repeathandup == null || "0".equals(is_repeathandup)) {
					flags = true;
				}
				if (isCan && flags) {
					reshelf.setVisibility(View.VISIBLE);
				} else {
					reshelf.setVisibility(View.GONE);
				}
			} else {
				state.setText("处理中");
				reshelf.setVisibility(View.GONE);
			}
		}

		String overtime = "未超时";

		// The timeout turns red and shows overtimestr only for a non-empty overtime that parses
		// above zero. "0" keeps "未超时", and a non-numeric value throws.
		if (info.getOvertime() != null && !info.getOvertime().isEmpty() && info.getOvertimestr() != null
				&& Float.parseFloat(info.getOvertime()) > 0) {
			// ARGB value: opaque red.
			timeout.setTextColor(0xffff0000);
			overtime = info.getOvertimestr();
		}
		timeout.setText(overtime);
		String finish_status = info.getFinish_status();
		// Rating is hidden once finish_status is set to something other than "0" while
		// is_repeathandup is "0". Otherwise it shows only to isCan users on the "未结" page; for
		// example, finish_status null takes the else branch.
		if ((finish_status != null && !"0".equals(finish_status))
				&& "0".equals(info.getIs_repeathandup())) {
			endbill.setVisibility(View.GONE);
		} else {
			if (isCan) {
				if ("未结".equals(typeStr)) {
					endbill.setVisibility(View.VISIBLE);
				} else {
					endbill.setVisibility(View.GONE);
				}
			} else {
				endbill.setVisibility(View.GONE);
			}
		}

		// This block runs after the state logic and overrides it. The search page hides re-post
		// and clear whatever was decided above. Other pages show clear only for type "0", hide it
		// on the favourites page, and relabel it on the recommend page.
		if (!"搜索".equals(typeStr)) {
			if ("0".equals(type)) {
				clear.setVisibility(View.VISIBLE);
				if ("收藏".equals(typeStr)) {
					clear.setVisibility(View.GONE);
					enshrine_text.setText("撤销收藏");
				}
				if ("推荐".equals(typeStr)) {
					clear_text.setText("删除推荐");
				}
			} else {
				clear.setVisibility(View.GONE);
			}
		} else {
			reshelf.setVisibility(View.GONE);
			clear.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Each button maps to a flagType 0 to 4. The three rating buttons pass their finish_status
		// code as titleStr, and the rest pass null.
		switch (v.getId()) {
		case R.id.satisfaction:
			showOkCancelDialgo(0, ENDBILL_SATISFACTION);
			break;
		case R.id.regret:
			showOkCancelDialgo(0, ENDBILL_REGRET);
			break;
		case R.id.query:
			showOkCancelDialgo(0, ENDBILL_QUERY);
			break;
		case R.id.enshrine:
			showOkCancelDialgo(1, null);
			break;
		case R.id.recommend:
			showOkCancelDialgo(2, null);
			break;
		case R.id.reshelf:
			showOkCancelDialgo(3, null);
			break;
		case R.id.clear:
			showOkCancelDialgo(4, null);
			break;
		}
	}

	private boolean isCan() {
		boolean isCan = false;
		if (AppContext.os != null) {
			OsChatInfo[] admin = AppContext.os.getAdmin();
			if (admin != null && admin.length > 0) {
				isCan = true;
			}
		}
		// Throws if the item's create_uid is null. A creator match grants access even when
		// AppContext.os has no admins.
		if (info.getCreate_uid().equals(
				AppContext.appContext.getLoginUser().getUserEternalId())) {
			isCan = true;
		}
		return isCan;
	}

	/**
	 * Replies whose signParent matches none of the stored tags are ignored, so replies to other
	 * requests pass through unchanged.
	 */
	public void getMessage(ResponMessage message) {
		boolean isThis = false;
		if (endBillFlag != null && endBillFlag.equals(message.getSignParent())) {
			isThis = true;
		} else if (repeathandupFlag != null
				&& repeathandupFlag.equals(message.getSignParent())) {
			isThis = true;
		} else if (collectchatquestionFlag != null
				&& collectchatquestionFlag.equals(message.getSignParent())) {
			isThis = true;
		} else if (closequestionFlag != null
				&& closequestionFlag.equals(message.getSignParent())) {
			isThis = true;
		} else if (chatquestiontouserFlag != null
				&& chatquestiontouserFlag.equals(message.getSignParent())) {
			isThis = true;
		} else if (removechatquestionFlag != null
				&& removechatquestionFlag.equals(message.getSignParent())) {
			isThis = true;
		}

		if (isThis) {
			// This unescapes HTML entities before JSON parsing. "&amp;" is replaced last, so an
			// escaped entity such as "&amp;lt;" becomes "&lt;" and is not turned into "<".
			String replaceAll = message.getMsgStr().replace("&lt;", "<")
					.replace("&quot;", "\"").replace("&gt;", ">")
					.replace("&#39;", "'").replace("&apos;", "'")
					.replace("&amp;", "&");

			// If parsing yields null, the user gets no feedback and the dialog keeps showing its
			// waiting text.
			EverythingWithoutResponInfo EndBillInfo = JSON.parseObject(
					replaceAll, EverythingWithoutResponInfo.class);
			if (EndBillInfo != null) {
				String status = EndBillInfo.getStatus();
				String data = EndBillInfo.getData();
				String msg = EndBillInfo.getMsg();
				String str;
				// Only the exact string "true" counts as success; null or anything else takes the
				// failure branch.
				if ("true".equals(status)) {
					// The dialog is null once the user has cancelled, so the result is shown as a
					// toast instead.
					if (dialog != null) {
						Window window = dialog.getWindow();
						TextView title = (TextView) window
								.findViewById(R.id.okcancel_title);
						ProgressBar progressbar = (ProgressBar) window
								.findViewById(R.id.okcancel_progressbar);
						progressbar.setVisibility(View.GONE);// 隐藏圆圈
						str = succeed(message);
						title.setText(str);
					} else {
						str = succeed(message);
						Toast.makeText(activity, str, Toast.LENGTH_LONG).show();
					}

					isSucceed = true;

					// Only rating, re-post, clear, removing a recommendation and unfavouriting on
					// the favourites page call onSuccess; a successful recommendation or a
					// favourite added from another page does not.
					if (endBillFlag != null
							&& endBillFlag.equals(message.getSignParent())) {
						callback.onSuccess();
					} else if (repeathandupFlag != null
							&& repeathandupFlag
									.equals(message.getSignParent())) {
						callback.onSuccess();
					} else if (closequestionFlag != null
							&& closequestionFlag.equals(message.getSignParent())) {
						callback.onSuccess();
					} else if (removechatquestionFlag != null
							&& removechatquestionFlag.equals(message
									.getSignParent())) {
						callback.onSuccess();
					} else if (collectchatquestionFlag != null
							&& collectchatquestionFlag.equals(message
									.getSignParent())) {
						if (typeStr.equalsIgnoreCase("收藏")) {
							callback.onSuccess();
						}
					}
					// Casts activity to EverythingWithoutActivity and refreshes every page except
					// the one that owns this dialog. This is skipped on the search page.
					if (!typeStr.equalsIgnoreCase("搜索")) {
						// 更新其他页面
						for (Fragment fragment : ((EverythingWithoutActivity) activity).fragments) {
							if (fragment != this.fragment)
								((EverythingWithoutFragment) fragment).refresh();
						}
					}
				} else {
					// The failure text from failed() is followed by the server's msg, separated by
					// a space.
					if (dialog != null) {
						Window window = dialog.getWindow();
						TextView title = (TextView) window
								.findViewById(R.id.okcancel_title);
						ProgressBar progressbar = (ProgressBar) window
								.findViewById(R.id.okcancel_progressbar);
						progressbar.setVisibility(View.GONE);// 隐藏圆圈
						String failed = failed(message, data);
						title.setText(failed + " " + msg);
					} else {
						String failed = failed(message, data);
						Toast.makeText(activity, failed + " " + msg,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Chooses the text by which tag the reply matched, in the same order as getMessage; an
	 * unmatched tag keeps "操作成功！". The favourite text depends on the page: on "收藏" the action was
	 * an unfavourite.
	 */
	private String succeed(ResponMessage message) {
		String str = "操作成功！";
		if (endBillFlag != null
				&& endBillFlag.equals(message.getSignParent())) {
			str = "评价挂单成功！";
		} else if (repeathandupFlag != null
				&& repeathandupFlag.equals(message.getSignParent())) {
			str = "重新挂起挂单成功！";
		} else if (collectchatquestionFlag != null
				&& collectchatquestionFlag.equals(message.getSignParent())) {
			if ("收藏".equals(typeStr)) {
				str = "取消收藏成功！";
			} else {
				str = "收藏挂单成功！";
			}
		} else if (closequestionFlag != null
				&& closequestionFlag.equals(message.getSignParent())) {
			str = "清除挂单成功！";
		} else if (chatquestiontouserFlag != null
				&& chatquestiontouserFlag.equals(message.getSignParent())) {
			str = "推荐挂单成功！";
		} else if (removechatquestionFlag != null
				&& removechatquestionFlag.equals(message.getSignParent())) {
			str = "删除推荐成功！";
		}
		return str;
	}

	/**
	 * "repeat" is checked first for every action and also sets isRepeatOperate. After that, only
	 * recommend replies get specific texts; for example, data "none" gives "被推荐人不存在" and any other
	 * code gives "推荐失败".
	 */
	private String failed(ResponMessage message, String data) {
		String str = "操作失败！";
		if (data != null && "repeat".equals(data)) {
			str = "重复操作";
			isRepeatOperate = true;
		} else if (chatquestiontouserFlag != null
				&& chatquestiontouserFlag.equals(message.getSignParent())) {
			if (data != null && "none".equals(data)) {
				str = "被推荐人不存在";
			} else if (data != null && "create_uid".equals(data)) {
				str = "该挂单属于被推荐人，无法推荐";
			} else if (data != null && "presenter_uid".equals(data)) {
				str = "不能向自己推荐挂单";
			} else {
				str = "推荐失败";
			}
		}
		return str;
	}

	/**
	 * @description 确定取消对话框
	 */
	private void showOkCancelDialgo(int flagType, final String titleStr) {
		dialog = new Dialog(activity);
		dialog.setCancelable(false);// 关闭退出键
		dialog.show();
		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setWindowAnimations(R.style.PopupAnimation);
		window.setContentView(R.layout.fragment_everything_without_okcancel_dialog);

		final TextView title = (TextView) window
				.findViewById(R.id.okcancel_title);
		final TextView ok = (TextView) window.findViewById(R.id.okcancel_ok);
		final TextView cancel = (TextView) window
				.findViewById(R.id.okcancel_cancel);
		final ProgressBar progressbar = (ProgressBar) window
				.findViewById(R.id.okcancel_progressbar);
		final View lineView = window.findViewById(R.id.line_view);
		final LinearLayout layout = (LinearLayout) window
				.findViewById(R.id.layout_sendchatquestiontouser);
		final EditText et_name = (EditText) window.findViewById(R.id.et_name);
		Button btn_browse = (Button) window.findViewById(R.id.btn_browse);

		// An unknown rating code leaves name empty, so the question still shows, with no rating
		// word.
		if (flagType == 0) {
			String name = "";
			if (ENDBILL_SATISFACTION.equals(titleStr)) {
				name = "满意";
			} else if (ENDBILL_REGRET.equals(titleStr)) {
				name = "遗憾";
			} else if (ENDBILL_QUERY.equals(titleStr)) {
				name = "疑问";
			}
			title.setText("您确定给予该挂单" + name + "评价？");
		} else if (flagType == 1) {
			if ("收藏".equals(typeStr)) {
				title.setText("您确定要取消此收藏吗？");
			} else {
				title.setText("您确定要收藏该挂单吗？");
			}
		} else if (flagType == 2) {
			// Recommending replaces the question text with a name input. The browse button opens
			// the contact search, whose result is expected to come back through setUsername.
			title.setVisibility(View.GONE);
			layout.setVisibility(View.VISIBLE);

			// 通讯录
			btn_browse.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (activity != null) {
						activity.startActivityForResult(
								new Intent(activity,
										SearchFriendAddActivity.class)
										.setAction(ACTION_EVERYUSERSEARCH),
								REQUEST_EVERYUSERSEARCH);
					}
				}
			});
		} else if (flagType == 3) {
			title.setText("您确定重新挂起该挂单？");
		} else if (flagType == 4) {
			if ("推荐".equals(typeStr)) {
				title.setText("您确定要删除此推荐吗？");
			} else {
				title.setText("您确定清除该挂单？");
			}
		}

		// 确定按钮
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// When offline, only a toast appears; nothing is sent and the dialog stays in its
				// question state.
				if (!AppContext.mDeviceModel.isNetworkConnected()) {
					ToastUtil.showShort("请检查当前网络连接");
				} else {
					if (flagType == 0) {
						sendEndBillDataToServer(titleStr);
					} else if (flagType == 1) {
						if ("收藏".equals(typeStr)) {
							sendCollectchatquestionDataToServer(COLLECT_CANCEL);// 取消收藏
						} else {
							sendCollectchatquestionDataToServer(COLLECT_CHATQUESTION);
						}
					} else if (flagType == 2) {
						String username = et_name.getText().toString().trim();
						// Returns before the waiting state, so the input stays editable after an
						// empty entry.
						if (username.isEmpty()) {
							Toast.makeText(activity, "请输入被发送用户",
									Toast.LENGTH_SHORT).show();
							return;
						}
						sendChatquestiontouserDataToServer(username);
						layout.setVisibility(View.GONE);
						title.setVisibility(View.VISIBLE);
					} else if (flagType == 3) {
						sendRepeathandupDataToServer(3);
					} else if (flagType == 4) {
						if ("推荐".equals(typeStr)) {
							sendRemoveChatquestionDataToServer();
						} else {
							// Clearing outside the recommend page reuses the re-post sender with
							// type 4.
							sendRepeathandupDataToServer(4);
						}
					}
					// Switches to a waiting state: the spinner shows, OK hides, and cancel becomes
					// the only button. getMessage later writes the result into this same title
					// view.
					title.setText("请求数据中，请稍等。。。");
					progressbar.setVisibility(View.VISIBLE);// 显示圆圈
					ok.setVisibility(View.GONE);
					cancel.setText("确定");
					lineView.setVisibility(View.GONE);
				}
			}
		});

		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 隐藏软键盘
				InputMethodManager imm = (InputMethodManager) activity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et_name.getWindowToken(), 0);

				dialog.dismiss();
				// Nulling dialog makes replies that arrive later show as toasts and makes
				// setUsername do nothing.
				dialog = null;
				if (isSucceed) {
					dlg.dismiss();
					isSucceed = false;
				}
				if (isRepeatOperate) {
					dlg.dismiss();
				}
			}
		});
	}

	/**
	 * Only acts while a confirmation dialog is open; it looks up the name field again from that
	 * dialog's window.
	 */
	public void setUsername(String username) {
		if (dialog != null) {
			EditText et_name = (EditText) dialog.getWindow().findViewById(
					R.id.et_name);
			et_name.setText(username);
		}
	}

	/** 评价挂单 */
	private void sendEndBillDataToServer(final String endBillStr) {
		// Every sender runs on the pool and silently does nothing unless the client is started and
		// AppContext.sClient exists.
		cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				if (AppContext.appContext.isClientStart()
						&& AppContext.sClient != null) {
					TranObject<String> o = new TranObject<String>(3);

					EverythingWithoutSendEndBillInfo msg = new EverythingWithoutSendEndBillInfo();
					msg.setType("3");
					msg.setVersion("150508");
					// n falls between 10000000 and 109999999. Its decimal string is hashed with
					// MD5 and upper-cased to form the tag, which goes out as signCurrent.
					int n = 10000000 + (int) (Math.random() * 100000000);
					// The tag is written on a pool thread and read by getMessage on whatever
					// thread delivers replies.
					endBillFlag = EncryptUtil.get32MD5Str(String.valueOf(n))
							.toUpperCase(Locale.CHINESE);
					msg.setSignCurrent(endBillFlag);
					msg.setSignParent("");
					msg.setMarkCurrent("ZZCHAT0001");
					msg.setPageid(AppContext.pageId);
					String fuid = AppContext.appContext.getLoginUser()
							.getUserEternalId();
					msg.setFuid(fuid);
					msg.setAct("fixchatquestionbyguid");
					msg.setDevicetype("3");
					String guid = info.getGuid();
					msg.setGuid(guid);
					msg.setFinish_status(endBillStr);
					// The message is serialized to XML, encrypted by EncryptUtil and wrapped in a
					// TranObject before sending.
					String str = EverythingWithoutSendEndBillInfo
							.writeXmlStr(msg);
					String encryptStr = EncryptUtil.getEncryptMsgString(
							3, "ZZCHAT0001", str);
					o.setObject(encryptStr);
					AppContext.sClient.sendMsg(o);
				}
			}
		});
	}

	/** 重新挂起，清除挂单 */
	private void sendRepeathandupDataToServer(final int type) {
		cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				if (AppContext.appContext.isClientStart()
						&& AppContext.sClient != null) {
					TranObject<String> o = new TranObject<String>(3);

					EverythingWithoutSendRepeathandupInfo msg = new EverythingWithoutSendRepeathandupInfo();
					msg.setType("3");
					msg.setVersion("150508");
					int n = 10000000 + (int) (Math.random() * 100000000);
					if (type == 3) {
						repeathandupFlag = EncryptUtil.get32MD5Str(
								String.valueOf(n)).toUpperCase(Locale.CHINESE);
						msg.setSignCurrent(repeathandupFlag);
					} else if (type == 4) {
						closequestionFlag = EncryptUtil.get32MD5Str(
								String.valueOf(n)).toUpperCase(Locale.CHINESE);
						msg.setSignCurrent(closequestionFlag);
					}
					msg.setSignParent("");
					msg.setMarkCurrent("ZZCHAT0001");
					msg.setPageid(AppContext.pageId);
					String fuid = AppContext.appContext.getLoginUser()
							.getUserEternalId();
					msg.setFuid(fuid);
					if (type == 3) {
						msg.setAct("repeathandupchatquestion");
					} else if (type == 4) {
						msg.setAct("closequestionbyguid");
					}
					msg.setDevicetype("3");
					String guid = info.getGuid();
					msg.setGuid(guid);
					String str = EverythingWithoutSendRepeathandupInfo
							.writeXmlStr(msg);
					String encryptStr = EncryptUtil.getEncryptMsgString(
							3, "ZZCHAT0001", str);
					o.setObject(encryptStr);
					AppContext.sClient.sendMsg(o);
				}
			}
		});
	}

	/** 收藏和取消收藏 */
	private void sendCollectchatquestionDataToServer(final String collectType) {
		cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				if (AppContext.appContext.isClientStart()
						&& AppContext.sClient != null) {
					TranObject<String> o = new TranObject<String>(3);

					EverythingWithoutSendCollectchatquestionInfo msg = new EverythingWithoutSendCollectchatquestionInfo();
					msg.setType("3");
					msg.setVersion("150508");
					int n = 10000000 + (int) (Math.random() * 100000000);
					collectchatquestionFlag = EncryptUtil.get32MD5Str(
							String.valueOf(n)).toUpperCase(Locale.CHINESE);
					msg.setSignCurrent(collectchatquestionFlag);
					msg.setSignParent("");
					msg.setMarkCurrent("ZZCHAT0001");
					msg.setPageid(AppContext.pageId);
					String fuid = AppContext.appContext.getLoginUser()
							.getUserEternalId();
					msg.setFuid(fuid);
					msg.setAct("collectchatquestion");
					msg.setDevicetype("3");
					String chatroom_guid = info.getChatroom_guid();
					msg.setChatroom_guid(chatroom_guid);
					String guid = info.getGuid();
					msg.setGuid(guid);
					msg.setTypeEvery(collectType);
					String str = EverythingWithoutSendCollectchatquestionInfo
							.writeXmlStr(msg);
					String encryptStr = EncryptUtil.getEncryptMsgString(
							3, "ZZCHAT0001", str);
					o.setObject(encryptStr);
					AppContext.sClient.sendMsg(o);
				}
			}
		});
	}

	/** 推荐挂单给其他用户 */
	private void sendChatquestiontouserDataToServer(final String name) {
		cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				if (AppContext.appContext.isClientStart()
						&& AppContext.sClient != null) {
					TranObject<String> o = new TranObject<String>(3);

					EverythingWithoutSendchatquestiontouserInfo msg = new EverythingWithoutSendchatquestiontouserInfo();
					msg.setType("3");
					msg.setVersion("150508");
					int n = 10000000 + (int) (Math.random() * 100000000);
					chatquestiontouserFlag = EncryptUtil.get32MD5Str(
							String.valueOf(n)).toUpperCase(Locale.CHINESE);
					msg.setSignCurrent(chatquestiontouserFlag);
					msg.setSignParent("");
					msg.setMarkCurrent("ZZCHAT0001");
					msg.setPageid(AppContext.pageId);
					String fuid = AppContext.appContext.getLoginUser()
							.getUserEternalId();
					msg.setFuid(fuid);
					msg.setAct("sendchatquestiontouser");
					msg.setDevicetype("3");
					String chatroom_guid = info.getChatroom_guid();
					msg.setChatroom_guid(chatroom_guid);
					String guid = info.getGuid();
					msg.setGuid(guid);
					String uuid = AppContext.appContext.getLoginUser()
							.getUserEternalId();
					msg.setPresenter_uid(uuid);
					msg.setSendusername(name);
					String create_uid = info.getCreate_uid();
					msg.setCreate_uid(create_uid);
					String str = EverythingWithoutSendchatquestiontouserInfo
							.writeXmlStr(msg);
					String encryptStr = EncryptUtil.getEncryptMsgString(
							3, "ZZCHAT0001", str);
					o.setObject(encryptStr);
					AppContext.sClient.sendMsg(o);
				}
			}
		});
	}

	/** 删除推荐 */
	private void sendRemoveChatquestionDataToServer() {
		cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				if (AppContext.appContext.isClientStart()
						&& AppContext.sClient != null) {
					TranObject<String> o = new TranObject<String>(3);

					EverythingWithoutSendRemovechatquestionInfo msg = new EverythingWithoutSendRemovechatquestionInfo();
					msg.setType("3");
					msg.setVersion("150508");
					int n = 10000000 + (int) (Math.random() * 100000000);
					removechatquestionFlag = EncryptUtil.get32MD5Str(
							String.valueOf(n)).toUpperCase(Locale.CHINESE);
					msg.setSignCurrent(removechatquestionFlag);
					msg.setSignParent("");
					msg.setMarkCurrent("ZZCHAT0001");
					msg.setPageid(AppContext.pageId);
					String fuid = AppContext.appContext.getLoginUser()
							.getUserEternalId();
					msg.setFuid(fuid);
					msg.setAct("removesendchatquestion");
					msg.setDevicetype("3");
					String chatroom_guid = info.getChatroom_guid();
					msg.setChatroom_guid(chatroom_guid);
					String guid = info.getGuid();
					msg.setGuid(guid);
					String str = EverythingWithoutSendRemovechatquestionInfo
							.writeXmlStr(msg);
					String encryptStr = EncryptUtil.getEncryptMsgString(
							3, "ZZCHAT0001", str);
					o.setObject(encryptStr);
					AppContext.sClient.sendMsg(o);
				}
			}
		});
	}

	/**
	 * onSuccess is called from getMessage, on the thread that delivers the reply, after the dialog
	 * text or toast has been set.
	 */
	public interface Callback {
		void onSuccess();
	}
}
