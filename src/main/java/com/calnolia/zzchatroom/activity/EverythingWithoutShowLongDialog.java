/*
 * Shows a long-press menu for one list item and offers actions on it: rate and close it, collect
 * or uncollect it, recommend it to a user, re-open it, clear it, or delete a recommendation.
 * showLongDialog builds the menu and decides which rows are visible from the item's state, the
 * list label and whether the user may act on it. A row click opens a confirm dialog. Its OK button
 * sends an encrypted XML request on the thread pool and stores that request's signature in one of
 * the flag fields. getMessage then matches a server reply to that signature by its signParent,
 * shows the result and refreshes the host list.
 */
package com.calnolia.zzchatroom.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.bean.EverythingWithoutInfo;
import com.calnolia.zzchatroom.bean.EverythingWithoutResponInfo;
import com.calnolia.zzchatroom.bean.EverythingWithoutSendCollectchatquestionInfo;
import com.calnolia.zzchatroom.bean.EverythingWithoutSendEndBillInfo;
import com.calnolia.zzchatroom.bean.EverythingWithoutSendRemovechatquestionInfo;
import com.calnolia.zzchatroom.bean.EverythingWithoutSendRepeathandupInfo;
import com.calnolia.zzchatroom.bean.EverythingWithoutSendchatquestiontouserInfo;
import com.calnolia.zzchatroom.bean.OsChatInfo;
import com.calnolia.zzchatroom.bean.ResponMessage;
import com.calnolia.zzchatroom.client.Client;
import com.calnolia.zzchatroom.client.ClientOutputThread;
import com.calnolia.zzchatroom.tran.TranObject;
import com.calnolia.zzchatroom.util.EncryptUtil;
import com.calnolia.zzchatroom.util.StrDecodeAndEncod;

import java.util.Locale;
import java.util.concurrent.ExecutorService;

/**
 * Serves as the click listener for every action row of the menu; one instance handles one item.
 */
public class EverythingWithoutShowLongDialog implements OnClickListener{
	/**
	 * Rating codes that onClick passes as titleStr and sendEndBillDataToServer sends as
	 * finish_status.
	 */
	private static final String ENDBILL_SATISFACTION = "1";
	private static final String ENDBILL_REGRET = "2";
	private static final String ENDBILL_QUERY = "3";
	/**
	 * Values sent as typeEvery in the collect request; COLLECT_CANCEL is chosen only when the
	 * current list label is "收藏".
	 */
	private static final String COLLECT_CHATQUESTION = "0";
	private static final String COLLECT_CANCEL = "1";
	/**
	 * Confirm dialog now open, or null after cancel; getMessage and setUsername check it to choose
	 * where output goes.
	 */
	private Dialog dialog;
	/**
	 * Long-press menu; the cancel button dismisses it only after a successful reply.
	 */
	private AlertDialog dlg;
	private FragmentActivity activity;
	private View view;
	private EverythingWithoutInfo info;
	/**
	 * Set by getMessage on a "true" status and cleared by the next cancel click, which then also
	 * closes the menu.
	 */
	private boolean isSucceed = false;
	/**
	 * Only "0" lets the clear row show outside the search list.
	 */
	private String type;
	/**
	 * Computed once in the constructor, so later changes to the admin list or login user are not
	 * seen.
	 */
	private boolean isCan;
	/**
	 * List label compared against fixed literals ("搜索", "未结", "收藏", "推荐") to pick texts,
	 * visibility and the host activity type.
	 */
	private String typeStr;
	private ExecutorService cachedThreadPool;
	/**
	 * Each flag holds the signature of the last request of its kind, is null until one is sent,
	 * and is written on a pool thread.
	 */
	protected String endBillFlag;
	protected String repeathandupFlag;
	protected String collectchatquestionFlag;
	protected String closequestionFlag;
	protected String chatquestiontouserFlag;
	protected String removechatquestionFlag;
	/**
	 * isCan() reads info, so info must be assigned before the last line; a null create uid on the
	 * item throws there.
	 */
	public EverythingWithoutShowLongDialog(FragmentActivity activity, View view,
			EverythingWithoutInfo info, String type, String typeStr, ExecutorService cachedThreadPool) {
		super();
		this.activity = activity;
		this.view = view;
		this.info = info;
		this.type = type;
		this.typeStr = typeStr;
		this.cachedThreadPool = cachedThreadPool;
		isCan = isCan();
	}
	
	/**
	 * Builds the menu from info and applies visibility rules in order, so later blocks can
	 * override earlier ones.
	 */
	public void showLongDialog(){
			dlg = new AlertDialog.Builder(activity).create();
			dlg.show();
			// 注意：该方法要先调用，否则会出错
			Window window = dlg.getWindow();
			window.setWindowAnimations(R.style.PopupAnimation);
			window.setContentView(R.layout.fragment_everything_without_list_item_longclick_dialog);
			
			TextView title = (TextView) window.findViewById(R.id.title);
			TextView reward = (TextView) window.findViewById(R.id.reward);
			final TextView state = (TextView) window.findViewById(R.id.state);
			TextView timeout = (TextView) window.findViewById(R.id.timeout);
			LinearLayout endbill = (LinearLayout) window.findViewById(R.id.endbill);
			TextView enshrine_text = (TextView) window.findViewById(R.id.enshrine_text);
			LinearLayout  satisfaction = (LinearLayout) window.findViewById(R.id.satisfaction);
			LinearLayout  regret = (LinearLayout) window.findViewById(R.id.regret);
			LinearLayout  query = (LinearLayout) window.findViewById(R.id.query);
			LinearLayout  enshrine = (LinearLayout) window.findViewById(R.id.enshrine);
			LinearLayout  recommend = (LinearLayout) window.findViewById(R.id.recommend);
			LinearLayout  reshelf = (LinearLayout) window.findViewById(R.id.reshelf);
			LinearLayout  clear = (LinearLayout) window.findViewById(R.id.clear);
			TextView clearText = (TextView) window.findViewById(R.id.clear_text);
			
			// All seven rows share this listener; onClick tells them apart by view id.
			satisfaction.setOnClickListener(this);
			regret.setOnClickListener(this);
			query.setOnClickListener(this);
			enshrine.setOnClickListener(this);
			recommend.setOnClickListener(this);
			reshelf.setOnClickListener(this);
			clear.setOnClickListener(this);
			
			title.setText(StrDecodeAndEncod.decodeTwo(info.getTitle()));
			// Float.parseFloat runs only when the status is "1", because of short-circuiting. For
			// example, status "1" with score "0" fails the test and, not being "2", ends with the
			// no-reward text.
			if("1".equals(info.getRewardstatus()) && Float.parseFloat(info.getRewardscore())>0){
				reward.setText(info.getRewardscore());
			}else if("2".equals(info.getRewardstatus())){
				reward.setText("已结束");
			}else{
				reward.setText("无悬赏");
			}
			// A re-opened item shows as in progress with no reshelf row. Otherwise fix_status "1"
			// or "2" means closed, and reshelf shows only for a permitted user on an item never
			// re-opened. Example: fix_status "2", is_repeathandup "0", creator is the user, so
			// reshelf is visible.
			if("1".equals(info.getIs_repeathandup())){
				state.setText("处理中");
				reshelf.setVisibility(View.GONE);
			}else{
				if("1".equals(info.getFix_status()) || "2".equals(info.getFix_status())){
					state.setText("已结单");
					String is_repeathandup = info.getIs_repeathandup();
					boolean flag = false;
					if(is_repeathandup==null || "0".equals(is_repeathandup)){
						flag = true;
					}
					if(isCan && flag){
						reshelf.setVisibility(View.VISIBLE);
					}else{
						reshelf.setVisibility(View.GONE);
					}
				}else{
					state.setText("处理中");
					reshelf.setVisibility(View.GONE);
				}
			}
			
			// The overdue text is used, in red, only when both values exist and the overtime
			// number is above zero.
			String timeoutStr = "未超时";
			if(info.getOvertime()!=null && info.getOvertimestr()!=null){
				if(Float.parseFloat(info.getOvertime())>0){
					timeout.setTextColor(Color.RED);
					timeoutStr = info.getOvertimestr();
				}
			}
			timeout.setText(timeoutStr);
			
			String finish_status = info.getFinish_status();
			// Rating is hidden once finish_status is set to something other than "0" on an item
			// never re-opened. Otherwise it shows only to a permitted user in the "未结" list.
			// Example: finish_status "1" with is_repeathandup "1" fails the first test and falls
			// to the second.
			if(finish_status!=null && !"0".equals(finish_status) && "0".equals(info.getIs_repeathandup())){
				endbill.setVisibility(View.GONE);
			}else if(isCan && "未结".equals(typeStr)){
				endbill.setVisibility(View.VISIBLE);
			}else{
				endbill.setVisibility(View.GONE);
			}
			
			// Outside search, type "0" shows the clear row, except in the "收藏" list, where the
			// collect row switches to undo text instead; the "推荐" list relabels clear as deleting
			// the recommendation.
			if(!("搜索".equals(typeStr))){
				if("0".equals(type)){
					clear.setVisibility(View.VISIBLE);
					if("收藏".equals(typeStr)){
						clear.setVisibility(View.GONE);
						enshrine_text.setText("撤销收藏");
					}
					if("推荐".equals(typeStr)){
						clearText.setText("删除推荐");
					}
				}else{
					clear.setVisibility(View.GONE);
				}
			}else{
				// Search hides both rows whatever the state checks above decided.
				reshelf.setVisibility(View.GONE);
				clear.setVisibility(View.GONE);
			}
	}

	/**
	 * The three rating rows all use flagType 0 and differ only by rating code; the other rows map
	 * to flagTypes 1 to 4 with no code.
	 */
	public void onClick(View v) {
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
		case R.id.enshrine:  //收藏/撤销收藏
			showOkCancelDialgo(1, null);
			break;
		case R.id.recommend:
			showOkCancelDialgo(2, null);
			break;
		case R.id.reshelf:
			showOkCancelDialgo(3, null);
			break;
		case R.id.clear:  //删除当前列表中的推荐挂单  或者  清除当前列表上的挂单
			showOkCancelDialgo(4, null);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 判断是否是管理员或者是本人
	 * @return
	 */
	private boolean isCan(){
		boolean isCan = false;
		if(AppContext.os!=null){
			OsChatInfo[] admins = AppContext.os.getAdmin();
			if(admins!=null && admins.length>0){
				isCan = true;
			}
		}
		if(info.getCreate_uid().equals(AppContext.appContext.getLoginUser().getUserEternalId())){
			isCan = true;
		}
		return isCan;
	}
	
	/**
	 * 获取到服务器端返回的信息
	 * @param message
	 */
	public void getMessage(ResponMessage message) {
		boolean isFlag = false;
		
		if(endBillFlag!=null && endBillFlag.equals(message.getSignParent())){
			isFlag = true;
		}else if(repeathandupFlag!=null && repeathandupFlag.equals(message.getSignParent())){
			isFlag =true;
		}else if(collectchatquestionFlag!=null && collectchatquestionFlag.equals(message.getSignParent())){
			isFlag =true;
		}else if(closequestionFlag!=null && closequestionFlag.equals(message.getSignParent())){
			isFlag =true;
		}else if(chatquestiontouserFlag!=null && chatquestiontouserFlag.equals(message.getSignParent())){
			isFlag = true;
		}else if(removechatquestionFlag!=null && removechatquestionFlag.equals(message.getSignParent())){
			isFlag =true;
		}
		
		if(isFlag){
			String msgStr = message.getMsgStr();
			// "&amp;" is replaced last, so an escaped entity such as "&amp;lt;" becomes "&lt;"
			// rather than "<". Moving it earlier would unescape twice.
			msgStr = msgStr.replace("&lt;", "<").replace("&quot;", "\"").replace("&gt;", ">").replace("&#39;", "'")
						.replace("&apos;", "'").replace("&amp;", "&");
			// A reply that parses to null is dropped without any UI change.
			EverythingWithoutResponInfo EndBillInfo = JSON.parseObject(msgStr, EverythingWithoutResponInfo.class);
			if(EndBillInfo!=null){  //这里作一个判断，本地端不能保证服务器端返回来的文件能够解析成功
				String status = EndBillInfo.getStatus();
				String data = EndBillInfo.getData();
				String msg = EndBillInfo.getMsg();
				// On status "true" a per-action success text is shown; otherwise a failure text
				// plus the server's msg. Output goes into the confirm dialog, with its progress
				// bar hidden, if that dialog is still open, and into a toast if not.
				if("true".equals(status)){
					if(dialog!=null){
						Window window = dialog.getWindow();
						TextView title = (TextView) window.findViewById(R.id.okcancel_title);
						ProgressBar progressbar = (ProgressBar) window.findViewById(R.id.okcancel_progressbar);
						progressbar.setVisibility(View.GONE);
						String succeed = succeed(message);
						title.setText(succeed);
					}else{
						String succeed = succeed(message);
						Toast.makeText(activity, succeed, Toast.LENGTH_LONG).show();
					}
					// Lets the next cancel click close the long-press menu as well.
					isSucceed = true;
				}else{
					if(dialog!=null){
						Window window = dialog.getWindow();
						TextView title = (TextView) window.findViewById(R.id.okcancel_title);
						ProgressBar progressbar = (ProgressBar) window.findViewById(R.id.okcancel_progressbar);
						progressbar.setVisibility(View.GONE);
						String failedStr = failed(message, data);
						title.setText(failedStr+" "+msg);
					}else{
						String failedStr = failed(message, data);
						Toast.makeText(activity, failedStr+" "+msg, Toast.LENGTH_LONG).show();
					}
				}
				// The host cast follows typeStr: with "搜索" the activity must be
				// EverythingWithoutSeachActivity, otherwise EverythingWithoutActivity, or a
				// ClassCastException is thrown. Search reloads from page 1; other lists only
				// redraw the adapter.
				if(activity!=null){
					if("搜索".equals(typeStr)){
						EverythingWithoutSeachActivity everythingWithoutSeachActivity = (EverythingWithoutSeachActivity) activity;
						everythingWithoutSeachActivity.seachfragment.mCurrentPage = 1;
						everythingWithoutSeachActivity.seachfragment.progressbar.setVisibility(View.VISIBLE);
						everythingWithoutSeachActivity.seachfragment.requestData();
					}else{
						EverythingWithoutActivity everythingWithoutActivity = (EverythingWithoutActivity) activity;
						everythingWithoutActivity.adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	/**
	 * 操作成功
	 * @param message
	 * @return
	 */
	private String succeed(ResponMessage message){
		String succeed = "操作成功！";
		if(endBillFlag!=null && endBillFlag.equals(message.getSignParent())){
			succeed = "评价挂单成功！";
		}else if(repeathandupFlag!=null && repeathandupFlag.equals(message.getSignParent())){
			succeed = "重新挂起挂单成功！";
		}else if(collectchatquestionFlag!=null && collectchatquestionFlag.equals(message.getSignParent())){
			if("收藏".equals(typeStr)){
				succeed = "取消收藏成功！";
			}else{
				succeed = "收藏挂单成功！";
			}
		}else if(closequestionFlag!=null && closequestionFlag.equals(message.getSignParent())){
			succeed = "清除挂单成功！";
		}else if(chatquestiontouserFlag!=null && chatquestiontouserFlag.equals(message.getSignParent())){
			succeed = "推荐挂单成功！";
		}else if(removechatquestionFlag!=null && removechatquestionFlag.equals(message.getSignParent())){
			succeed = "删除推荐成功！";
		}
		return succeed;
	}
	
	/**
	 * 操作失败
	 * @param message
	 * @param data
	 * @return
	 */
	private String failed(ResponMessage message, String data){
		String failed = "操作失败！";
		if(data!=null && "repeat".equals(data)){
			failed = "重复操作";
		}else if(chatquestiontouserFlag!=null && chatquestiontouserFlag.equals(message.getSignParent())){
			if(data!=null && "none".equals(data)){
				failed = "被推荐人不存在";
			}else if(data!=null && "create_uid".equals(data)){
				failed = "该挂单属于被推荐人，无法推荐";
			}else if(data!=null && "presenter_uid".equals(data)){
				failed = "不能向自己推荐挂单";
			}else{
				failed = "推荐失败";
			}
		}
		return failed;
	}
	
	/**
	 * 显示对话框
	 * @param flagType :0结单；1收藏挂单；2推荐该挂单；3重新挂起该挂单；4撤销推荐：删除推荐
	 * @param titleStr
	 */
	private void showOkCancelDialgo(final int flagType,final String titleStr) {
		// Replaces any earlier dialog reference. The dialog is not cancelable, so only the cancel
		// button closes it.
		dialog = new Dialog(activity);
		dialog.setCancelable(false);
		dialog.show();
		// 注意：该方法要先调用，否则会出错
		Window window = dialog.getWindow();
		// ColorDrawable(0) is fully transparent, so only the layout's own background shows.
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setWindowAnimations(R.style.PopupAnimation);
		window.setContentView(R.layout.fragment_everything_without_okcancel_dialog);
		final TextView title = (TextView) window.findViewById(R.id.okcancel_title);
		final TextView ok = (TextView) window.findViewById(R.id.okcancel_ok);
		final TextView cancel = (TextView) window.findViewById(R.id.okcancel_cancel);
		final ProgressBar progressbar = (ProgressBar) window.findViewById(R.id.okcancel_progressbar);
		final View lineView = window.findViewById(R.id.line_view);
		final LinearLayout layout = (LinearLayout) window.findViewById(R.id.layout_sendchatquestiontouser);
		final EditText et_name = (EditText) window.findViewById(R.id.et_name);
		Button btn_browse = (Button) window.findViewById(R.id.btn_browse);
		
		// An unknown rating code leaves the word empty, and the question still shows.
		if(flagType==0){  //结单
			String endbilllStr = "";
			if(ENDBILL_SATISFACTION.equals(titleStr)){
				endbilllStr = "满意";
			}else if(ENDBILL_REGRET.equals(titleStr)){
				endbilllStr = "遗憾";
			}else if(ENDBILL_QUERY.equals(titleStr)){
				endbilllStr = "疑问";
			}
			title.setText("您确定给予该挂单"+endbilllStr+"评价？");
		}else if(flagType==1){ //收藏/撤销收藏
			if("收藏".equals(typeStr)){
				title.setText("您确定要取消此收藏吗？");
			}else{
				title.setText("您确定要收藏该挂单吗？");
			}
		}else if(flagType==2){ //推荐
			// Recommend swaps the question for a name entry; the browse button fills it through
			// setUsername.
			title.setVisibility(View.GONE);
			layout.setVisibility(View.VISIBLE);
			// Opens ChatquestionUsernameList with request code 0, passing the host's chatMsgInfo;
			// the activity type again follows typeStr.
			btn_browse.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(activity, ChatquestionUsernameList.class);
					if(activity!=null){
						if("搜索".equals(typeStr)){
							EverythingWithoutSeachActivity act = (EverythingWithoutSeachActivity) activity;
							intent.putExtra("chatroomInfo", act.chatMsgInfo);
							activity.startActivityForResult(intent, 0);
						}else{
							EverythingWithoutActivity act = (EverythingWithoutActivity) activity;
							intent.putExtra("chatroomInfo", act.chatMsgInfo);
							activity.startActivityForResult(intent, 0);
						}
					}
				}
			});
		}else if(flagType==3){ //重新挂起
			title.setText("您确定重新挂起该挂单？");
		}else if(flagType==4){ //撤销推荐：删除推荐
			if("推荐".equals(typeStr)){
				title.setText("您确定要删除此推荐吗？");
			}else{
				title.setText("您确定清除该挂单？");
			}
		}
		
		// Each branch sends one request. flagType 4 clears through the re-open sender with type 4
		// unless the list is "推荐".
		ok.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				if(flagType==0){  //结单
					sendEndBillDataToServer(titleStr);
				}else if(flagType==1){ //收藏/撤销收藏
					if("收藏".equals(typeStr)){
						sendCollectchatquestionDataToServer(COLLECT_CANCEL);
					}else{
						sendCollectchatquestionDataToServer(COLLECT_CHATQUESTION);
					}
				}else if(flagType==2){ //推荐
					final String name = et_name.getText().toString().trim();
					// An empty or blank name returns early, so the dialog stays editable and does
					// not switch to its waiting state.
					if(name.isEmpty()){
						Toast.makeText(activity, "昵称不能为空", Toast.LENGTH_SHORT).show();
						return;
					}else{
						sendChatquestiontouserDataToServer(name);
						layout.setVisibility(View.GONE);
						title.setVisibility(View.VISIBLE);
					}
				}else if(flagType==3){ //重新挂起
					sendRepeathandupDataToServer(3);
				}else if(flagType==4){ //撤销推荐：删除推荐
					if("推荐".equals(typeStr)){
						sendRemoveChatquestionDataToServer();
					}else{
						sendRepeathandupDataToServer(4);
					}
				}
				// Waiting state: getMessage later replaces this title and hides the progress bar,
				// and the relabelled cancel becomes the only way out.
				title.setText("请求数据中，请稍等。。。");
				progressbar.setVisibility(View.VISIBLE);
				ok.setVisibility(View.GONE);
				cancel.setText("确定");
				lineView.setVisibility(View.GONE);
			}
		});

		// Nulling dialog makes a late reply appear as a toast instead of in a closed window.
		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				dialog = null;
				if(isSucceed){
					dlg.dismiss();
					isSucceed = false;
				}
			}
		});
	}

	/**
	 * 被推荐入用户昵称
	 * @param username
	 */
	public void setUsername(String username) {
		// Does nothing when no confirm dialog is open; otherwise writes the name into the
		// recommend field.
		if(dialog!=null){
			Window window = dialog.getWindow();
			EditText et_name = (EditText) window.findViewById(R.id.et_name);
			et_name.setText(username);
		}
	}
	//====================================================以下是发送给服务器端的数据
	/**
	 * 结单
	 */
	private void sendEndBillDataToServer(final String endBillStr) {
		// Runs on the pool. When the client has not started, nothing is sent, the flag is left as
		// it was, and the dialog keeps its waiting text.
		cachedThreadPool.execute(new Runnable() {
			public void run() {
				if(AppContext.appContext.isClientStart()){
					Client client = AppContext.appContext.getClient();
					ClientOutputThread out = client.getClientOutputThread();
					final TranObject<String> o = new TranObject<String>(3);
					EverythingWithoutSendEndBillInfo msg = new EverythingWithoutSendEndBillInfo();
					msg.setType("3");
					msg.setVersion("150508");
					// i ranges from 10,000,000 to 109,999,999. For example, i = 12345678 is hashed
					// as the string "12345678" and upper-cased into a 32-character hex signature.
					int i = 10000000 + (int) (Math.random() * 1E08);
					// The flag is stored before the send so the reply can be matched. A second
					// request of the same kind overwrites it, so the earlier reply is then
					// ignored.
					endBillFlag = EncryptUtil.get32MD5Str(String.valueOf(i)).toUpperCase(Locale.CHINESE);
					msg.setSignCurrent(endBillFlag);
					// The outgoing signParent is empty; getMessage expects the reply to carry this
					// request's signCurrent there.
					msg.setSignParent("");
					msg.setMarkCurrent("ZZCHAT0001");
					msg.setPageid(AppContext.appContext.pageId);
					msg.setFuid(AppContext.appContext.getLoginUser().getUserEternalId());
					msg.setAct("fixchatquestionbyguid");
					msg.setDevicetype("3");
					msg.setGuid(info.getGuid());
					msg.setFinish_status(endBillStr);
					
					// Serialized to XML, encrypted, wrapped and handed to the output thread's
					// queue.
					String str = EverythingWithoutSendEndBillInfo.writeXmlStr(msg);
					String encryptStr = EncryptUtil.getEncryptMsgString(3, "ZZCHAT0001", str);
					o.setObject(encryptStr);
					out.setMsg(o);
				}
			}
		});
	}
	
	/**
	 * type 3 re-opens the item and type 4 clears it; each chooses its own flag and act. Any other
	 * value leaves the signature and act unset.
	 */
	private void sendRepeathandupDataToServer(final int type) {
		cachedThreadPool.execute(new Runnable() {
			public void run() {
				if(AppContext.appContext.isClientStart()){
					Client client = AppContext.appContext.getClient();
					ClientOutputThread out = client.getClientOutputThread();
					final TranObject<String> o = new TranObject<String>(3);
					EverythingWithoutSendRepeathandupInfo msg = new EverythingWithoutSendRepeathandupInfo();
					msg.setType("3");
					msg.setVersion("150508");
					int i = 10000000 + (int) (Math.random() * 1E08);
					if(type==3){
						repeathandupFlag = EncryptUtil.get32MD5Str(String.valueOf(i)).toUpperCase(Locale.CHINESE);
						msg.setSignCurrent(repeathandupFlag);
					}else if(type==4){
						closequestionFlag = EncryptUtil.get32MD5Str(String.valueOf(i)).toUpperCase(Locale.CHINESE);
						msg.setSignCurrent(closequestionFlag);
					}
					msg.setSignParent("");
					msg.setMarkCurrent("ZZCHAT0001");
					msg.setPageid(AppContext.appContext.pageId);
					msg.setFuid(AppContext.appContext.getLoginUser().getUserEternalId());
					if(type==3){
						msg.setAct("repeathandupchatquestion");
					}else if(type==4){
						msg.setAct("closequestionbyguid");
					}
					msg.setDevicetype("3");
					msg.setGuid(info.getGuid());
					String str = EverythingWithoutSendRepeathandupInfo.writeXmlStr(msg);
					String encryptStr = EncryptUtil.getEncryptMsgString(3, "ZZCHAT0001", str);
					o.setObject(encryptStr);
					out.setMsg(o);
				}
			}
		});
	}
	
	/**
	 * 收藏/撤销收藏
	 */
	private void sendCollectchatquestionDataToServer(final String collectype) {
		// Sends the collect or uncollect code as typeEvery, along with the chat room and item
		// guids.
		cachedThreadPool.execute(new Runnable() {
			public void run() {
				if(AppContext.appContext.isClientStart()){
					Client client = AppContext.appContext.getClient();
					ClientOutputThread out = client.getClientOutputThread();
					final TranObject<String> o = new TranObject<String>(3);
					EverythingWithoutSendCollectchatquestionInfo msg = new EverythingWithoutSendCollectchatquestionInfo();
					msg.setType("3");
					msg.setVersion("150508");
					int i = 10000000 + (int) (Math.random() * 1E08);
					collectchatquestionFlag = EncryptUtil.get32MD5Str(String.valueOf(i)).toUpperCase(Locale.CHINESE);
					msg.setSignCurrent(collectchatquestionFlag);
					msg.setSignParent("");
					msg.setMarkCurrent("ZZCHAT0001");
					msg.setPageid(AppContext.appContext.pageId);
					msg.setFuid(AppContext.appContext.getLoginUser().getUserEternalId());
					msg.setAct("collectchatquestion");
					msg.setDevicetype("3");
					msg.setChatroom_guid(info.getChatroom_guid());
					msg.setGuid(info.getGuid());
					msg.setTypeEvery(collectype);
					
					String str = EverythingWithoutSendCollectchatquestionInfo.writeXmlStr(msg);
					String encryptStr = EncryptUtil.getEncryptMsgString(3, "ZZCHAT0001", str);
					o.setObject(encryptStr);
					out.setMsg(o);
				}
			}
		});
	}
	
	/**
	 * 推荐
	 */
	private void sendChatquestiontouserDataToServer(final String name) {
		// The current user goes as presenter and the item's creator as create_uid; the server's
		// "create_uid" and "presenter_uid" failure codes refer to these.
		cachedThreadPool.execute(new Runnable() {
			public void run() {
				if(AppContext.appContext.isClientStart()){
					Client client = AppContext.appContext.getClient();
					ClientOutputThread out = client.getClientOutputThread();
					final TranObject<String> o = new TranObject<String>(3);
					EverythingWithoutSendchatquestiontouserInfo msg = new EverythingWithoutSendchatquestiontouserInfo();
					msg.setType("3");
					msg.setVersion("150508");
					int i = 10000000 + (int) (Math.random() * 1E08);
					chatquestiontouserFlag = EncryptUtil.get32MD5Str(String.valueOf(i)).toUpperCase(Locale.CHINESE);
					msg.setSignCurrent(chatquestiontouserFlag);
					msg.setSignParent("");
					msg.setMarkCurrent("ZZCHAT0001");
					msg.setPageid(AppContext.appContext.pageId);
					msg.setFuid(AppContext.appContext.getLoginUser().getUserEternalId());
					msg.setAct("sendchatquestiontouser");
					msg.setDevicetype("3");
					msg.setChatroom_guid(info.getChatroom_guid());
					msg.setGuid(info.getGuid());
					msg.setPresenter_uid(AppContext.appContext.getLoginUser().getUserEternalId());
					msg.setSendusername(name);
					msg.setCreate_uid(info.getCreate_uid());
					
					String str = EverythingWithoutSendchatquestiontouserInfo.writeXmlStr(msg);
					String encryptStr = EncryptUtil.getEncryptMsgString(3, "ZZCHAT0001", str);
					o.setObject(encryptStr);
					out.setMsg(o);
				}
			}
		});
	}
	
	/**
	 * 删除推荐
	 */
	private void sendRemoveChatquestionDataToServer() {
		// Deletes the current user's recommendation of this item in its chat room; the reply is
		// matched through removechatquestionFlag.
		cachedThreadPool.execute(new Runnable() {
			public void run() {
				if(AppContext.appContext.isClientStart()){
					Client client = AppContext.appContext.getClient();
					ClientOutputThread out = client.getClientOutputThread();
					final TranObject<String> o = new TranObject<String>(3);
					EverythingWithoutSendRemovechatquestionInfo msg = new EverythingWithoutSendRemovechatquestionInfo();
					msg.setType("3");
					msg.setVersion("150508");
					int i = 10000000 + (int) (Math.random() * 1E08);
					removechatquestionFlag = EncryptUtil.get32MD5Str(String.valueOf(i)).toUpperCase(Locale.CHINESE);
					msg.setSignCurrent(removechatquestionFlag);
					msg.setSignParent("");
					msg.setMarkCurrent("ZZCHAT0001");
					msg.setPageid(AppContext.appContext.pageId);
					msg.setFuid(AppContext.appContext.getLoginUser().getUserEternalId());
					msg.setAct("removesendchatquestion");
					msg.setDevicetype("3");
					msg.setChatroom_guid(info.getChatroom_guid());
					msg.setGuid(info.getGuid());
					String str = EverythingWithoutSendRemovechatquestionInfo.writeXmlStr(msg);
					String encryptStr = EncryptUtil.getEncryptMsgString(3, "ZZCHAT0001", str);
					o.setObject(encryptStr);
					out.setMsg(o);
				}
			}
		});
	}
	
}
