/*
 * Runs a one-to-one chat screen that talks to the chat server through the socket client held in
 * AppContext. Outgoing text, emoji, picture and file messages are built as XML request beans,
 * encrypted with EncryptUtil and sent through AppContext.sClient.sendMsg. Server replies come back
 * through onEventMainThread and are routed by getMessage, which matches a reply's signParent
 * against the random sign stored when each request was sent. Rows live in mDataArrays behind a
 * ChatMsgAdapter, and background work hands its results to mHandler, whose numbered what codes
 * update the views on the main thread. Pictures and files are uploaded first through the
 * UploadUtil singleton, one at a time, and only then is a sendmsg carrying the returned sid sent;
 * each row's fileStatus number decides which dialog a tap opens.
 */
package com.calnolia.zzchatroom.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.adapter.ChatMsgAdapter;
import com.calnolia.zzchatroom.bean.AddFriendBean;
import com.calnolia.zzchatroom.bean.AttachmentBean;
import com.calnolia.zzchatroom.bean.ChatParseMsgInfo;
import com.calnolia.zzchatroom.bean.ContentMobileInfo;
import com.calnolia.zzchatroom.bean.FriendBean;
import com.calnolia.zzchatroom.bean.HistoryMessage;
import com.calnolia.zzchatroom.bean.PublicBean;
import com.calnolia.zzchatroom.bean.RecZZChatMsgBean;
import com.calnolia.zzchatroom.bean.Remark;
import com.calnolia.zzchatroom.bean.RequestMessage;
import com.calnolia.zzchatroom.bean.ResponMessage;
import com.calnolia.zzchatroom.bean.SerializableMap;
import com.calnolia.zzchatroom.bean.TopicInfoRequest;
import com.calnolia.zzchatroom.bean.TopicQuestConfirmAndCancel;
import com.calnolia.zzchatroom.bean.UploadInfo;
import com.calnolia.zzchatroom.bean.UserInfo;
import com.calnolia.zzchatroom.bean.ZZChatMessageBean;
import com.calnolia.zzchatroom.bean.ZZChatMsgRespon;
import com.calnolia.zzchatroom.emoji.EmojiKeyboardFragment;
import com.calnolia.zzchatroom.emoji.Emojicon;
import com.calnolia.zzchatroom.emoji.OnEmojiClickListener;
import com.calnolia.zzchatroom.interfaces.BaseZZChatMsg;
import com.calnolia.zzchatroom.service.UserActionService;
import com.calnolia.zzchatroom.tran.MessageEvent;
import com.calnolia.zzchatroom.tran.TranObject;
import com.calnolia.zzchatroom.util.EmojiFilter;
import com.calnolia.zzchatroom.util.EncryptUtil;
import com.calnolia.zzchatroom.util.FileUtil;
import com.calnolia.zzchatroom.util.ImagePreviewUtil;
import com.calnolia.zzchatroom.util.LogUtil;
import com.calnolia.zzchatroom.util.OpenFileUtil;
import com.calnolia.zzchatroom.util.SharePreferenceUtil;
import com.calnolia.zzchatroom.util.StrDecodeAndEncod;
import com.calnolia.zzchatroom.util.ToastUtil;
import com.calnolia.zzchatroom.util.ToolUtils;
import com.calnolia.zzchatroom.util.UploadFile;
import com.calnolia.zzchatroom.util.UploadUtil;
import com.calnolia.zzchatroom.view.CustomDia;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements View.OnClickListener so one onClick switch serves every tap target that init
 * registers: the input field, the send, face and add buttons, the three attachment entries and the
 * back text.
 */
public class TopicSiChatActivity extends BaseActivity implements
		View.OnClickListener {
	private EditText et_msg;
	private ImageButton image_face;
	private ImageButton bt_add;
	private Button bt_send;
	private ChatMsgAdapter mAdapter; 
	private TextView title;
	private RecyclerView mListView;
	private SwipeRefreshLayout swipeRefreshLayout;
	private LinearLayoutManager recyclerViewManger;
	/**
	 * Attachment panel holding the take-picture, album and file entries; the add button toggles
	 * it, and the back key or a tap on the input field hides it.
	 */
	private LinearLayout mLlAffix;
	private TextView mTvTakPicture;
	private TextView mIvAffixAlbum;
	private TextView mIvAffixFile;
	private TextView backHome;
	private LinearLayout headView;
	private AppContext appContext;

	/**
	 * Pull-to-refresh watchdog: onRefresh schedules task 10 s ahead on a daemon Timer, and it
	 * posts what 7 if the spinner is still turning; handler cases 1, 3 and 35 cancel both when a
	 * load ends.
	 */
	private TimerTask task;
	private Timer timer;
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		this.setContentView(R.layout.single_chat_activity);
		appContext = (AppContext) getApplicationContext();
		getFragmentManager().beginTransaction()
		.replace(R.id.emoji_keyboard_fragment, keyboardFragment)
		.commit();
		findViewById();
		init();
		getFirstSiChat();
	}

	@Override
	public void onResume(){
		// Each return to the foreground starts with the emoji keyboard hidden, so it never covers
		// the list on arrival.
		super.onResume();
		keyboardFragment.hideEmojiKeyBoard();
		
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		init();
		getFirstSiChat();
	}

	/**
	 * Pool for network sends, upload follow-ups and the delayed timeout checks; unlike
	 * executorService it is created once with the activity and init never replaces it.
	 */
	private ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
	/**
	 * Pending text sends: each entry is a one-key map from the send's sign to its row index, or to
	 * index plus 10000 once MsgRunnable has resent it. An entry stays until handler case 0 removes
	 * it on the server's echo; if it is still here after 20 s the row is flagged as timed out.
	 */
	private List<HashMap<String,Integer>> msgArrays=new ArrayList<HashMap<String,Integer>>();
	/**
	 * Queue id of the oldest shown row; refreshContent sets it and getHistorySichat sends it as
	 * lastsid.
	 */
	private String maxQuid = "0";

	/**
	 * Sign of the latest load-more request; while it is empty getMessage skips the load-more
	 * branch entirely.
	 */
	private String refreshMoreFlag = "";
	private  CustomDia progressDialog;
	/**
	 * Chat partner id from the sendid extra; used as receiver id on every send, as checkuid for
	 * older messages and as the history key in onPause.
	 */
	public String sendid;
	private String sendname;
	/**
	 * Chat room guid from the qguid extra; attached to every send and used to drop pushed messages
	 * that belong to other rooms.
	 */
	private String qguid;
	public final EmojiKeyboardFragment keyboardFragment = new EmojiKeyboardFragment();
	/**
	 * friendId is set when add friend is chosen in the user menu and groupId comes back from the
	 * group selector; addFriend sends both.
	 */
	private String friendId = "";
	private String groupId = "";

	/**
	 * Resets everything tied to one conversation so onNewIntent can reuse the activity. It clears
	 * pending sends, the load-more sign, the first-page sign and the add-friend state, and
	 * replaces the resend executor. It then shows the loading dialog, reads the partner from the
	 * intent, builds a new list and adapter, and wires the emoji, click, refresh and row
	 * callbacks.
	 */
	private void init() {
		if (msgArrays!=null){
			msgArrays.clear();
		}
		refreshMoreFlag ="";
		getFirstHistoryMsgSign = null;
		isAddFriend = -1;
		addfriednStr = "";
		// shutdownNow after shutdown interrupts running resends and drops queued ones, so tasks
		// for the previous partner cannot touch the new list; a fresh executor is then created for
		// this conversation.
		if (executorService!=null){
			executorService.shutdown();
			executorService.shutdownNow();
		}
		executorService = Executors.newCachedThreadPool();
		// This loading dialog stays up until handler case 3 (first page handled) or case 35
		// (offline) dismisses it.
		progressDialog = new CustomDia(this,CustomDia.DiaType.LOADING)
		.cancelable(true)
		.contentText("加载消息中...")
		.show();
		sendid = this.getIntent().getStringExtra("sendid");
		sendname = this.getIntent().getStringExtra("sendName");
		qguid = this.getIntent().getStringExtra("qguid");
		AppContext.checkeduid = sendid;
		// The name saved for this uid in the local friends table wins; if there is no row, or the
		// lookup throws, the sendName extra is shown instead.
		try {
			FriendBean friendBean = AppContext.myDbUtils.findFirst(Selector
					.from(FriendBean.class)
					.where("uid", "=", sendid));
			if (friendBean!=null) {
				title.setText(friendBean.getUsername());
			}else{
				title.setText(sendname);
			}
		} catch (Exception e) {
			e.printStackTrace();
			title.setText(sendname);
		}
		// A new list and adapter for each conversation; rows from a previous partner are dropped
		// along with the old list.
		mDataArrays = new ArrayList<ZZChatMsgRespon>();
		mAdapter = new ChatMsgAdapter(this, mDataArrays,18);
		recyclerViewManger = new LinearLayoutManager(this);
		mListView.setLayoutManager(recyclerViewManger);
		mListView.setAdapter(mAdapter);
		// Picking an emoji sends it at once as a type-1 message whose content is the server gif
		// path from sendFaceMsg; the keyboard's delete button does nothing here.
		keyboardFragment.setOnEmojiClickListener(new OnEmojiClickListener() {
			@Override
			public void onEmojiClick(Emojicon v) {
				String facePath = sendFaceMsg(v);
				sendMessage(facePath, 1);
			}

			@Override
			public void onDeleteButtonClick(View v) {
			}
		});
		et_msg.setOnClickListener(this);
		bt_add.setOnClickListener(this);
		image_face.setOnClickListener(this);
		bt_send.setOnClickListener(this);
		mTvTakPicture.setOnClickListener(this);
		mIvAffixAlbum.setOnClickListener(this);
		mIvAffixFile.setOnClickListener(this);
		backHome.setOnClickListener(this);
		swipeRefreshLayout.setColorSchemeResources(R.color.swipe_blue,R.color.swipe_green,R.color.swipe_orange);
		// Each pull cancels any previous watchdog and starts a new 10 s one before calling
		// refreshContent, so a reply that never arrives still stops the spinner through case 7.
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (timer!=null){
					timer.cancel();
				}
				if (task!=null){
					task.cancel();
				}
				task = new TimerTask() {
					@Override
					public void run() {
						if (swipeRefreshLayout.isRefreshing()){
							mHandler.sendEmptyMessage(7);
						}
					}
				};
				timer =new Timer(true);
				timer.schedule(task,10000);
				refreshContent();
			}
		});
		mAdapter.setCallbackFrom(new ChatMsgAdapter.CallBack() {
			@Override
			public void clickLong(View v, BaseZZChatMsg entity) {
				// Long press offers copy only when the row's image type is not 1, the value
				// sendMessage sets for emoji faces.
				ZZChatMessageBean msgInfo = ((ZZChatMsgRespon)entity).getContent_mobile();
				if (!msgInfo.getImg_type().equals("1")) {
					showCopyDialog(v,(ZZChatMsgRespon)entity);
				}
			}

			@Override
			public void sendTimeout(View v, BaseZZChatMsg data, int position) {
				// Resends a timed-out row on the per-conversation executor; MsgRunnable arms a new
				// 20 s timeout before it resends.
				executorService.execute(new MsgRunnable((ZZChatMsgRespon) data,position));
			}

			@Override
			public void showImage(View v, BaseZZChatMsg entity, String imgPath) {

				// When the preview obtains a local file, the row with the matching remote source
				// switches its image and thumbnail to that path. The adapter is re-attached, and
				// the first visible position and its pixel offset are restored so the list does
				// not jump.
				new ImagePreviewUtil(TopicSiChatActivity.this, true, new ImagePreviewUtil.Callback() {
					@Override
					public void onSuccess(String path, String imgSrc) {
						for (ZZChatMsgRespon respon : mDataArrays) {
							if (imgSrc.equals(respon.getContent_mobile().getImg_src())) {
								respon.getContent_mobile().setImg_src(path);
								respon.getContent_mobile().setImg_thumbsrc(path);
								int y = 0;
								int firstVisiblePos = recyclerViewManger.findFirstVisibleItemPosition();
								View view;
								if (mListView.getChildAt(0)!=null){
									view = mListView.getChildAt(0);
									y = view.getTop();
								}
								mListView.setAdapter(mAdapter);
								mAdapter.notifyDataSetChanged();
								recyclerViewManger.scrollToPositionWithOffset(firstVisiblePos,y);
								break;
							}
						}
					}

					@Override
					public void reSendPic(String path, String imgMd5) {
						// Sending from the preview goes out as a brand-new picture row with its
						// own sign and upload.
						rSendPictureMsg(true,path);
					}
				}).showPreview(entity,imgPath);
			}

			@Override
			public void showUserMenu(View v, BaseZZChatMsg entity) {
				// Only the sender's head icon, id and name are copied from the row; they are all
				// the menu needs.
				UserInfo user = new UserInfo();
				user.setHeadicon(entity.getHeadicon());
				user.setUid(entity.getSenderid());
				user.setUsername(entity.getSendername());
				showUserMenuDia(user);
			}

			@Override
			public void showEveryMenu(View v, BaseZZChatMsg entity) {}

			@Override
			public void selectUser(View v, BaseZZChatMsg entity) {}

			@Override
			public void onClick(BaseZZChatMsg entity) {
				// The logged-in user's own rows at status 7 (upload failed) offer a re-upload;
				// every other tap goes to the download or open menu.
				if (entity.getSenderid().equals(AppContext.appContext.getLoginUser().getUserEternalId())&&entity.getFileStatus()==7){
					uploadFileShowDialog((ZZChatMsgRespon) entity);
				}
				else {
					downloadFile((ZZChatMsgRespon) entity);
				}
			}

			@Override
			public void touchWebview(View v, MotionEvent event) {
				// While a finger is down on an embedded web view, the list and the swipe layout
				// stop intercepting touches so the web view can scroll; lifting or cancelling
				// restores both.
				if (event.getAction()== MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) {
					mListView.requestDisallowInterceptTouchEvent(false);
					swipeRefreshLayout.setEnabled(true);
				} else {
					mListView.requestDisallowInterceptTouchEvent(true);
					swipeRefreshLayout.setEnabled(false);
				}
			}
		});
	}

	/**
	 * Builds a user menu on the shared alertdialog layout. The dialog is dismissed at once if the
	 * tapped user's id starts with a letter. If the logged-in user's id starts with a letter, or
	 * the tapped user is the logged-in user, only view info is shown. Otherwise add friend, view
	 * info, ask and pay are all offered.
	 */
	private void showUserMenuDia(final UserInfo user) {
		final AlertDialog
				dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setWindowAnimations(R.style.PopupAnimation);
		window.setContentView(R.layout.alertdialog);
		TextView tv_content1 = (TextView) window.findViewById(R.id.tv_content1);
		TextView tv_content2 = (TextView) window.findViewById(R.id.tv_content2);
		TextView tv_content4 = (TextView) window.findViewById(R.id.tv_content4);
		TextView tv_content5 = (TextView) window.findViewById(R.id.tv_content5);
		TextView tv_title = (TextView) window.findViewById(R.id.tv_title);
		LinearLayout ll_content2 = (LinearLayout) window.findViewById(R.id.ll_content2);
		LinearLayout ll_content4 = (LinearLayout) window.findViewById(R.id.ll_content4);
		LinearLayout ll_content5 = (LinearLayout) window.findViewById(R.id.ll_content5);
		LinearLayout ll_title = (LinearLayout) window.findViewById(R.id.ll_title);
		// One-letter pattern tested against the first character of each id; for example uid a123
		// matches and closes the menu, while uid 123 does not.
		Pattern p = Pattern.compile("[a-zA-Z]");
		Matcher m = p.matcher(user.getUid().substring(0, 1));
		Matcher m1 = p.matcher(appContext.getLoginUser().getUserEternalId().substring(0, 1));
		ll_title.setVisibility(View.VISIBLE);
		tv_title.setText(user.getUsername());
		if (m.matches()) {
			dlg.dismiss();
			return;
		}
		if (m1.matches()) {
			tv_content1.setVisibility(View.GONE);
			ll_content2.setVisibility(View.VISIBLE);
			tv_content2.setText("查看信息");
		} else if (user.getUid().equalsIgnoreCase(appContext.getLoginUser().getUserEternalId())) {
			tv_content1.setVisibility(View.GONE);
			ll_content2.setVisibility(View.VISIBLE);
			tv_content2.setText("查看信息");
		} else {
			ll_content2.setVisibility(View.VISIBLE);
			ll_content4.setVisibility(View.VISIBLE);
			ll_content5.setVisibility(View.VISIBLE);
			tv_content1.setText("添加好友");
			tv_content2.setText("查看信息");
			tv_content4.setText("提问");
			tv_content5.setText("支付");
		}
		tv_content1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Remembers the uid and opens MyWheelSelectActivity with flag friends; the group
				// it returns in the result extra reaches onActivityResult, which calls addFriend.
				friendId = user.getUid();
				Intent intent = new Intent(TopicSiChatActivity.this, MyWheelSelectActivity.class);
				intent.putExtra("flag", "friends");
				startActivityForResult(intent, 108);
				dlg.cancel();
			}
		});
		tv_content2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent see_info = new Intent(appContext, FriendDetailActivity.class);
				see_info.putExtra("friendId", user.getUid());
				see_info.putExtra("headIconName", user.getHeadicon());
				startActivity(see_info);
				dlg.cancel();
			}
		});
		//提问
		tv_content4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Asking a question and paying are handed to UserActionService as intent actions
				// carrying the user's id and name.
				Intent intent = new Intent(TopicSiChatActivity.this, UserActionService.class);
				intent.setAction("askquestion");
				intent.putExtra("userid", user.getUid());
				intent.putExtra("username", user.getUsername());
				startService(intent);
				dlg.cancel();
			}
		});
		//支付
		tv_content5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TopicSiChatActivity.this, UserActionService.class);
				intent.setAction("pay");
				intent.putExtra("userid", user.getUid());
				intent.putExtra("username", user.getUsername());
				startService(intent);
				dlg.cancel();
			}
		});
	}

	private void onCloseSiChat() {
	}

	/**
	 * Sign of the latest first-page request; it stays null until getFirstSiChat runs, and until
	 * then getMessage skips the first-page branch.
	 */
	private String getFirstHistoryMsgSign ;
	/**
	 * Set to -1 by init, to 1 when an add-friend request starts and to 0 once case 38 has handled
	 * the reply; getMessage only routes add-friend replies while it is 1.
	 */
	private int isAddFriend = -1;
	private String addfriednStr = "";
	/**
	 * Sends an addfriend request for friendId into groupId. The request's sign is kept in
	 * addfriednStr so that getMessage can pick out the reply by signParent. Nothing is sent if the
	 * client has not started; if sClient is null, isAddFriend is still set to 1.
	 */
	public void addFriend() {
		if (this.appContext.isClientStart()) {
			isAddFriend = 1;
			if (AppContext.sClient != null) {
				TranObject<String> o = new TranObject<String>(3);
				AddFriendBean msg = new AddFriendBean();
				msg.setType("3");
				msg.setVersion("150508");
				// Sign scheme used by every request here: a random int in [10000000, 109999999] is
				// MD5-hashed to 32 hex characters and upper-cased; for example n = 12345678 gives
				// the upper-case MD5 of the text 12345678.
				int n = 10000000 + (int) (Math.random() * 100000000);
				msg.setSignCurrent(EncryptUtil.get32MD5Str(String.valueOf(n)).toUpperCase(Locale.CHINESE));
				addfriednStr = msg.getSignCurrent();
				msg.setSignParent("");
				msg.setMarkCurrent("ZZCHAT0001");
				msg.setPageid(AppContext.pageId);
				msg.setFuid(this.appContext.getLoginUser().getUserEternalId());
				msg.setDevicetype("3");
				msg.setAct("addfriend");
				msg.setGroupsid(groupId);
				msg.setUserid(friendId);
				String str = msg.writeAddFriendXml(msg);
				String encryptStr = EncryptUtil.getEncryptMsgString(3,
						"ZZCHAT0001", str);
				o.setObject(encryptStr);
				AppContext.sClient.sendMsg(o);
			}
		}
	}

	/**
	 * The dialog is shown first and the copy entry wired to put the long-pressed TextView's text
	 * on the clipboard. It is then cancelled again unless the row's msgType is 1, so only text
	 * rows keep the menu.
	 */
	protected void showCopyDialog(final View v, final ZZChatMsgRespon entity) {
		final AlertDialog
				dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setWindowAnimations(R.style.PopupAnimation);
		window.setContentView(R.layout.alertdialog);
		TextView tv_paizhao = (TextView) window
				.findViewById(R.id.tv_content1);
		tv_paizhao.setVisibility(View.VISIBLE);
		tv_paizhao.setText("复制");
		tv_paizhao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				clip.setText(((TextView) v).getText().toString());
				dlg.cancel();
			}
		});
		if (!entity.getMsgType().equals("1")){
			dlg.cancel();
		}
	}

	/**
	 * Resends a timed-out row with its original sign, so the echo still matches the msgArrays
	 * entry that MsgRunnable rewrote. A missing receiver name falls back to the everyone label and
	 * a missing receiver id to 0. The inner XML comes from the row's own bean.
	 */
	private void reSend(ZZChatMsgRespon data) {
		if (this.appContext.isClientStart()) {
			if (AppContext.sClient != null) {
				TranObject<String> o = new TranObject<String>(3);
				RequestMessage message = new RequestMessage();
				message.setType("3");
				message.setVersion("150508");
				message.setSignCurrent(data.getSignCurrent());
				message.setSignParent("");
				message.setMarkCurrent("ZZCHAT0001");
				message.setPageId(AppContext.pageId);
				message.setfUid(this.appContext.getLoginUser().getUserEternalId());
				message.setAct("sendmsg");
				message.setDeviceType("3");
				message.setMsgType(data.getMsgType());
				message.setChatroomGuid(qguid);
				message.setuName(this.appContext.getLoginUser().getUserShowName());
				ZZChatMessageBean chatBean = data.getContent_mobile();
				if (data.getReceivername()!=null&&!"".equals(data.getReceivername())){
					message.setReceiverName(data.getReceivername());
				}else {
					message.setReceiverName("所有人");
				}
				if (data.getReceiverid()!=null&&!"".equals(data.getReceiverid())){
					message.setReceiverId(data.getReceiverid());
				}else {
					message.setReceiverId("0");
				}
				// Entities are turned back into raw characters with &amp; handled last, so text
				// such as &amp;lt; ends as &lt; and is not decoded twice into <.
				String msgStr = ZZChatMessageBean.writeXmlStr(chatBean)
						.replace("&lt;", "<").replace("&quot;", "\"")
						.replace("&gt;", ">").replace("&#39;", "'")
						.replace("&apos;", "'").replace("&amp;", "&");
				message.setContent(msgStr);
				String str = RequestMessage.writeXmlStr(message);
				// The serialized request carries escaped slashes, and each \/ is turned back into
				// a plain / before encryption.
				str = str.replace("\\/", "/");
				String encryptStr = EncryptUtil.getEncryptMsgString(3,
						"ZZCHAT0001", str);
				o.setObject(encryptStr);
				AppContext.sClient.sendMsg(o);
			}
		}
	}

	/**
	 * Rows in display order, oldest first. The adapter draws from it, and the handlers find rows
	 * here by sign, by file sid or by index.
	 */
	private List<ZZChatMsgRespon> mDataArrays;

	/**
	 * Load-more entry. If the top row has a server guid, its queue id becomes maxQuid and older
	 * messages are requested. A top row without a guid, such as an unconfirmed local send, or an
	 * empty list, requests the first page again instead.
	 */
	private void refreshContent(){
		if (mDataArrays != null && mDataArrays.size() > 0) {
			if (mDataArrays.get(0) != null&&mDataArrays.get(0).getGuid() != null
					&&!mDataArrays.get(0).getGuid().equals("")){
				maxQuid = mDataArrays.get(0).getQueueId();
				getHistorySichat();
			}else{
				getFirstSiChat();
			}
		}
		else {
			getFirstSiChat();
		}
	}

	/**
	 * Pixel offset used to keep the same message in place after older rows are prepended. It is
	 * the top of the first attached child plus the height and vertical margins of its time header
	 * when that header is visible; for example top -30, header 40, margins 8 and 8 give 26.
	 */
	private int getOffsetY(int firstVisiblePos, int newCursorPosition) {
		View firstVisibleItem = null;
		int y = 0;
		if (mListView.getChildAt(0)!=null){
			firstVisibleItem = mListView.getChildAt(0);
			y = firstVisibleItem.getTop();
		}
		View timeView = firstVisibleItem.findViewById(R.id.chat_time);
		if (timeView!=null&&timeView.getVisibility()== View.VISIBLE){
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)timeView.getLayoutParams() ;
			y+=timeView.getHeight()+param.topMargin+param.bottomMargin;

		}
		return y;
	}

	/**
	 * Handles one decoded type-4 reply by testing it against each kind of pending request in turn:
	 * first page, add friend, text-send acks, file-send acks and load more. It then looks for
	 * pushed private messages (prms) and command lists (civml). Several branches can fire for the
	 * same reply, and every screen change is posted to mHandler.
	 */
	public void getMessage(TranObject<String> msg) {
		if (msg != null && msg.getType() == 4) {
			ResponMessage message = ResponMessage.parseXml(new ByteArrayInputStream(msg.getObject().getBytes()));
			if (message != null) {
				String msgStr = message.getMsgStr();
				if (getFirstHistoryMsgSign!=null) {
					if (message.getSignParent().equalsIgnoreCase(getFirstHistoryMsgSign)) {
						// An empty first page only closes the loading dialog and returns, so none
						// of the later branches run for this reply.
						if (msgStr == null || msgStr.isEmpty()) {
							progressDialog.dismiss();
							return;
						}
						// The payload is a JSON array of JSON strings, and each string is parsed
						// on its own into a ContentMobileInfo; strings that parse to null are
						// skipped.
						List<String> arr = JSON.parseArray(msgStr, String.class);
						List<ContentMobileInfo> messageInfos = new ArrayList<>();
						if (arr != null) {
							for (String string : arr) {
								ContentMobileInfo info = JSON.parseObject(string, ContentMobileInfo.class);
								if (info != null) {
									messageInfos.add(info);
								}
							}
						}
						if (messageInfos.size() > 0) {
							mDataArrays.addAll(parseMessageInfos(messageInfos));
							// True when the last visible row was the last row before this append;
							// for example rows 0 to 9 shown, 3 appended, size 13: 13 - 3 - 1 = 9
							// matches.
							boolean isButtom = recyclerViewManger.findLastVisibleItemPosition() == (mDataArrays.size() - messageInfos.size() - 1);
							if (messageInfos.size() > 0) {
								ArrayList<Integer> sid = new ArrayList<>();
								for (int i = 0; i < messageInfos.size(); i++) {
									sid.add(Integer.valueOf(messageInfos.get(i).getQueueid()));
								}
								SharePreferenceUtil sharePreferenceUtil = new SharePreferenceUtil(this);
								// Stores the highest queue id seen in private chat when it beats
								// the saved one; ids are parsed as Integer, so a non-numeric queue
								// id throws NumberFormatException.
								if (Collections.max(sid) > Integer.valueOf(sharePreferenceUtil.getPrichatmsgMaxid())) {
									new SharePreferenceUtil(this).setPrichatmsgMaxid("" + Collections.max(sid));
								}
							}
							Message mMsg = Message.obtain();
							mMsg.what = 2;
							Bundle data = new Bundle();
							data.putSerializable("msgRes", (Serializable) (mDataArrays));
							data.putBoolean("isButtom", isButtom);
							mMsg.setData(data);
							mHandler.sendMessage(mMsg);
						}
						// Case 3 is posted even when nothing was parsed: it closes the loading
						// dialog after 300 ms and stops the spinner and watchdog.
						mHandler.sendEmptyMessage(3);
					}
				}
				// An add-friend reply goes to case 38 only while a request is awaited and the
				// reply's signParent equals that request's sign.
				if (msgStr!=null&&!msgStr.equals("")&&isAddFriend==1){
					if (addfriednStr.equals(message.getSignParent())){
						Message.obtain(mHandler,38,msgStr).sendToTarget();
					}
				}
				// Text-send acks: the pending map keyed by this reply's signParent is paired with
				// the echoed message and sent to case 0 together with its stored index. The map
				// itself is included so the handler can remove that exact entry from msgArrays.
				if (msgArrays!=null&&msgArrays.size()>0){
					Object[] object = msgArrays.toArray();
					for (Object anObject : object) {
						Map<String, Object> map = (HashMap) (anObject);
						for (Map.Entry entry : map.entrySet()) {
							String signCurrent = (String) entry.getKey();
							if (signCurrent.equals(message.getSignParent())) {
								int index = (int) entry.getValue();
								ZZChatMsgRespon msgRespon = ZZChatMsgRespon.parseXml(msgStr);
								msgRespon.setType(message.getType());
								msgRespon.setVersion(message.getVersion());
								msgRespon.setSignCurrent(message.getSignCurrent());
								msgRespon.setSignParent(message.getSignParent());
								msgRespon.setMarkCurrent(message.getMarkCurrent());
								Message mMsg = Message.obtain();
								mMsg.what = 0;
								Bundle data = new Bundle();
								data.putInt("index", index);
								data.putSerializable("msgRespon", msgRespon);
								SerializableMap myMap = new SerializableMap();
								myMap.setMap(map);
								data.putSerializable("myMap", myMap);
								mMsg.setData(data);
								mHandler.sendMessage(mMsg);
							}
						}
					}
				}
				// File-send acks: the row whose sign equals signParent and whose status is 5
				// (uploaded, sendmsg sent) takes the server's date, guid, queue id and content and
				// moves to status 6. For pictures an AttachmentBean is saved, so buildMsgBean can
				// later show the local file for this sid.
				if (mDataArrays!=null&&mDataArrays.size()>0){
					boolean isSendSuccess = false;
					for (ZZChatMsgRespon msgRespon:mDataArrays) {
						if (msgRespon.getSignCurrent()!=null&&!msgRespon.getSignCurrent().isEmpty()){
							if (message.getSignParent()!=null&&!message.getSignParent().isEmpty()){
								if (msgRespon.getSignCurrent().equals(message.getSignParent())){
									ZZChatMsgRespon respon = ZZChatMsgRespon.parseXml(msgStr);
									respon.setType(message.getType());
									respon.setVersion(message.getVersion());
									respon.setSignCurrent(message.getSignCurrent());
									respon.setSignParent(message.getSignParent());
									respon.setMarkCurrent(message.getMarkCurrent());
									if (msgRespon.getFileStatus()==5){
										msgRespon.setFileStatus(6);
										msgRespon.setProgress(100);
										msgRespon.setCreatedate(respon.getCreatedate());
										msgRespon.setGuid(respon.getGuid());
										msgRespon.setQueueId(respon.getQueueId());
										String chatroomid = respon.getChatroomgUid();
										// The server's room guid is used when present; otherwise
										// the row falls back to this conversation's qguid.
										if (chatroomid!=null&&!chatroomid.isEmpty()) {
											msgRespon.setChatroomgUid(chatroomid);
										}else {
											msgRespon.setChatroomgUid(qguid);
										}
										msgRespon.setFullContent(respon.getFullContent());
										updateSingleRowBySignCurrent(message.getSignParent());
										isSendSuccess= true;
										if ("7".equals(msgRespon.getMsgType())) {
											String sid = msgRespon.getContent_mobile().getImg_sid();
											String src = msgRespon.getContent_mobile().getImg_src();
											AttachmentBean attachmentBean = buildAttachmentBean(sid,src);
											try {
												AppContext.myDbUtils.save(attachmentBean);
											} catch (DbException e) {
												e.printStackTrace();
											}

										}
										break;
									}
								}
							}
						}
					}
					// After a file send is confirmed, the first row still waiting at status 8 is
					// uploaded next, so files queued during an upload go out one at a time.
					if (isSendSuccess) {
						for (ZZChatMsgRespon msgRespon:mDataArrays) {
							String msgType = msgRespon.getMsgType();
							if (msgRespon.getFileStatus()==8&&("7".equals(msgType)||"2".equals(msgType))){
								String src = "";
								if ("7".equals(msgType)){
									src = msgRespon.getContent_mobile().getImg_src();
								}else if("2".equals(msgType)){
									src = msgRespon.getContent_mobile().getFile_src();
								}
								String receiverid = msgRespon.getReceiverid();
								String receivername = msgRespon.getReceivername();
								String signCurrent = msgRespon.getSignCurrent();
								uploadFile(src,signCurrent,receiverid,receivername);
								break;
							}
						}
					}
				}
				// Load-more reply: older rows are prepended and the cursor is moved by the number
				// added. For example, with 20 rows, first visible 0 and 15 prepended: 35 - 20 + 0
				// = 15, the same message as before.
				if (!refreshMoreFlag.isEmpty() && refreshMoreFlag.equalsIgnoreCase(message.getSignParent())) {
					List<String> arr = JSON.parseArray(msgStr, String.class);
					List<ContentMobileInfo> moreMsg = new ArrayList<>();
					if (arr != null) {
						for (String string : arr) {
							ContentMobileInfo info = JSON.parseObject(string, ContentMobileInfo.class);
							if (info != null) {
								moreMsg.add(info);
							}
						}
					}
					if (moreMsg.size() > 0) {
						int count = mAdapter.getItemCount();
							mDataArrays.addAll(0, parseMessageInfos(moreMsg));
						int firstVisiblePos = recyclerViewManger.findFirstVisibleItemPosition();
						int newCursorPosition = mDataArrays.size() - count + firstVisiblePos;
						int offsetY = getOffsetY(firstVisiblePos,newCursorPosition);
						Message mMsg = Message.obtain();
						mMsg.what = 1;
						Bundle data = new Bundle();
						data.putSerializable("myDatas", (Serializable)(mDataArrays));
						data.putInt("newCursorPosition", newCursorPosition);
						data.putInt("offsetY", offsetY);
						mMsg.setData(data);
						mHandler.sendMessage(mMsg);
					}
					else {
						// An empty older page means nothing older remains; case 32 stops the
						// spinner and reports that everything has loaded.
						mHandler.sendEmptyMessage(32);
					}
				}
				// Pushed private messages (prms): only those for this room are kept, and a message
				// whose guid equals the last row's guid is skipped so it is not shown twice. Rows
				// are built exactly as in parseMessageInfos, and case 2 is posted once for each
				// accepted message.
				if (message.getMsgStr()!=null&&message.getMsgStr().contains("prms")) {
					ChatParseMsgInfo priBean = JSON.parseObject(message.getMsgStr(),ChatParseMsgInfo.class);
					List<String> prmsIds = JSON.parseArray(priBean.getPrms(),String.class);
					List<ContentMobileInfo> messageInfos = new ArrayList<>();
					if (prmsIds!=null) {
						if (prmsIds.size()>0) {
							for (String string : prmsIds) {
								ContentMobileInfo info = JSON.parseObject(string, ContentMobileInfo.class);
								if (info != null&&info.getChatroomguid().equals(qguid)) {
									messageInfos.add(info);
								}
							}
						}
					}
					if (messageInfos.size()>0) {
						// arrays is the same list object as mDataArrays, so the new rows are
						// appended in place.
						List<ZZChatMsgRespon> arrays = mDataArrays;
						for (ContentMobileInfo info : messageInfos) {
							if (mDataArrays.size()<=0||!info.getGuid().equalsIgnoreCase(mDataArrays.get(mDataArrays.size() - 1).getGuid())) {
								String content = info.getContent_mobile();
								if (content!=null&&!content.isEmpty()) {
									List<RecZZChatMsgBean.TypeBean> list = RecZZChatMsgBean.parseXmlStrPull(content).getContentList();
									int size = list.size();
									String textString = "";
									for (int k = 0; k < size; k++) {
										RecZZChatMsgBean.TypeBean mtype = list.get(k);
										switch (mtype.getType()) {
											case 0:
												RecZZChatMsgBean.Text text = (RecZZChatMsgBean.Text) (mtype);
												if (k + 1 < size && list.get(k + 1).getType() != 0) {
													if (textString == null) {
														textString = text.text;
													} else {
														textString = textString + text.text;
													}
													arrays.add(buildMsgBean(info, textString, 0));
													textString = null;
												} else {
													if (textString == null) {
														textString = text.text;
													} else {
														textString = textString + text.text;
													}
													if (k == size - 1) {
														arrays.add(buildMsgBean(info, textString, 0));
													}
												}
												break;
											case 1:
												arrays.add(buildMsgBean(info, mtype, 1));
												break;
											case 2:
												arrays.add(buildMsgBean(info, mtype, 2));
												break;
											case 3:
												arrays.add(buildMsgBean(info, mtype, 3));
												break;
											case 4:
												arrays.add(buildMsgBean(info, mtype, 4));
												break;
											case 5:
												arrays.add(buildMsgBean(info, mtype, 5));
												break;
											case 6:
												arrays.add(buildMsgBean(info, mtype, 6));
												break;
											case 7:
												arrays.add(buildMsgBean(info, mtype, 7));
												break;
											case 8:
												arrays.add(buildMsgBean(info, mtype, 8));
												break;
											case 9:
												arrays.add(buildMsgBean(info, mtype, 9));
												break;
										}
									}
								}
							}
							boolean isButtom = recyclerViewManger.findLastVisibleItemPosition()==(mDataArrays.size()-messageInfos.size()-1);
							Message mMsg = Message.obtain();
							mMsg.what = 2;
							Bundle data = new Bundle();
							data.putSerializable("msgRes", (Serializable)(arrays));
							data.putBoolean("isButtom", isButtom);
							mMsg.setData(data);
							mHandler.sendMessage(mMsg);
						}
					}
				}
				// Command lists: a civml longer than five characters goes to case 19. If both
				// civml and pcs are missing or two characters long, such as an empty JSON array
				// [], and the partner has not already closed the chat, case 34 reports the partner
				// offline and closes the screen.
				if (message.getMsgStr()!=null&&message.getMsgStr().contains("civml")){
					ChatParseMsgInfo chatParseMsgBean = JSON.parseObject(msgStr,ChatParseMsgInfo.class);
					String civml = chatParseMsgBean.getCivml();
					String pcs = chatParseMsgBean.getPcs();
					if (civml!=null&&civml.length()>5){
						Message.obtain(mHandler,19,civml).sendToTarget();
					}else if ((civml==null||civml.length()==2)&&(pcs==null||pcs.length()==2)&&!isSiChatClosed){
						mHandler.sendEmptyMessage(34);
					}
				}
			}
		}
	}

	/**
	 * Set by case 19 when the partner closes the chat, so a later empty command list does not also
	 * fire the offline close.
	 */
	private boolean isSiChatClosed = false;

	/**
	 * Turns each message's content_mobile XML into rows. Every non-text part (types 1 to 9)
	 * becomes its own row. Consecutive text parts are joined into one text row that ends at the
	 * next non-text part or at the last part: parts a, b, image, c give rows ab, image, c.
	 * Messages with empty content add no rows.
	 */
	private List<ZZChatMsgRespon> parseMessageInfos(List<ContentMobileInfo> infos){
        LogUtil.i("TopicSi RECEIVE NEW MSG");
		List<ZZChatMsgRespon> results = new ArrayList<>();
		for (ContentMobileInfo info : infos) {
			String content = info.getContent_mobile();
			LogUtil.v("TopicSi RECEIVE MSG： "+info.toString());
			if (content!=null&&!content.isEmpty()) {
				RecZZChatMsgBean ban = RecZZChatMsgBean.parseXmlStrPull(content);
				List<RecZZChatMsgBean.TypeBean> list = ban.getContentList();
				int size = list.size();
				String textString = "";
				for (int k = 0; k < size; k++) {
					RecZZChatMsgBean.TypeBean mtype = list.get(k);
					switch (mtype.getType()) {
						case 0:
							RecZZChatMsgBean.Text text= (RecZZChatMsgBean.Text) (mtype);
							if (k + 1 < size && list.get(k + 1).getType() != 0) {
								if (textString == null) {
									textString = text.text;
								} else {
									textString = textString + text.text;
								}
								results.add(buildMsgBean(info, textString, 0));
								textString = null;
							} else {
								if (textString == null) {
									textString = text.text;
								} else {
									textString = textString + text.text;
								}
								if (k == size - 1) {
									results.add(buildMsgBean(info, textString, 0));
								}
							}
							break;
						case 1:
							results.add(buildMsgBean(info, mtype, 1));
							break;
						case 2:
							results.add(buildMsgBean(info, mtype, 2));
							break;
						case 3:
							results.add(buildMsgBean(info, mtype, 3));
							break;
						case 4:
							results.add(buildMsgBean(info, mtype, 4));
							break;
						case 5:
							results.add(buildMsgBean(info, mtype, 5));
							break;
						case 6:
							results.add(buildMsgBean(info, mtype, 6));
							break;
						case 7:
							results.add(buildMsgBean(info, mtype, 7));
							break;
						case 8:
							results.add(buildMsgBean(info, mtype, 8));
							break;
						case 9:
							results.add(buildMsgBean(info, mtype, 9));
							break;
					}
				}

			}
		}
		return results;
	}

	/**
	 * Builds one row from a message header and one content part. The part type sets the bean
	 * fields and msgType: 0 text and 1 emoji give 1, 1 picture gives 7, then 2→2, 3→4, 4→10, 5→11,
	 * 6→12, 7→13, 8→14 and 9→15. Any other type keeps the header's type. Header fields are copied
	 * onto the row last, whatever the type.
	 */
	private ZZChatMsgRespon buildMsgBean(ContentMobileInfo info, Object object, int type) {
		ZZChatMsgRespon respon = new ZZChatMsgRespon();
		ZZChatMessageBean bean = new ZZChatMessageBean();
		String msgType = info.getType();
		switch (type) {
			case 0:
				msgType = "1";
				String text = (String) object;
				// Only &amp; is decoded in received text; other entities stay as they arrived.
				text = text.replace("&amp;", "&");
				bean.setText(text);
				break;
			case 1:
				RecZZChatMsgBean.Image image = (RecZZChatMsgBean.Image)object;
				String imgSrc = image.img_src;
				// An emoji image becomes text: the file name after the last slash is wrapped as
				// ['name'], so .../smile.gif becomes ['smile.gif'].
				if (image.img_type.equals("1")) {
					msgType = "1";
					int index = imgSrc.lastIndexOf("/");
					String faceSrc = imgSrc.substring(index+1);
					faceSrc = "['"+faceSrc+"']";
					bean.setText(faceSrc);
					break;
				}else if (imgSrc!=null&&!imgSrc.isEmpty()){
                    msgType = "7";
					// The sid is the text after sid= up to &mode, or to the end if there is no
					// &mode; for example ...getimg&sid=42&mode=7 gives 42.
					int start = imgSrc.indexOf("sid=")+4;
					int end = imgSrc.indexOf("&mode");
					String sid;
					if (end!=-1) {
						sid = imgSrc.substring(start,end);
					}else{
						sid = imgSrc.substring(start);
					}
					// A saved attachment with this sid whose local file still exists is preferred:
					// its path replaces the remote source and thumbnail, and break leaves the
					// switch before the remote fields are copied.
					if (!sid.isEmpty()) {
						try {
							List<AttachmentBean> beans = AppContext.myDbUtils.findAll(Selector.from(AttachmentBean.class)
									.where("sid", "=", sid));
                            boolean isExist = false;
							String src = "";
							AttachmentBean targetAttachmentBean = new AttachmentBean();
							if (beans!=null&&beans.size()>0) {
								for (AttachmentBean attachmentBean:beans) {
									if (attachmentBean.getNativepath()!=null&&!attachmentBean.getNativepath().isEmpty()) {
										src = attachmentBean.getNativepath();
										if (FileUtil.isFileExist(src)) {
											targetAttachmentBean = attachmentBean;
											isExist = true;
											break;
										}
									}
								}
							}
							if (isExist){
								if (src!=null&&!src.isEmpty()) {
									bean.setImg_src(src);
									bean.setImg_thumbsrc(src);
									bean.setImg_sid(targetAttachmentBean.getSid());
									bean.setImg_width(targetAttachmentBean.getWidth());
									bean.setImg_height(targetAttachmentBean.getHeight());
									bean.setImg_md5(targetAttachmentBean.getMd5());
									bean.setImg_type(targetAttachmentBean.getType());
									break;
								}
							}
                            // No usable local copy was found, so the remote image fields are used
                            // as received.
                            bean.setImg_src(image.img_src);
                            bean.setImg_thumbsrc(image.img_thumbsrc);
                            bean.setImg_sid(image.img_sid);
                            bean.setImg_width(image.img_width);
                            bean.setImg_height(image.img_height);
                            bean.setImg_md5(image.img_md5);
							bean.setImg_type(image.img_type);
						} catch (DbException e) {
							e.printStackTrace();
						}
					}
				}
				break;
			case 2:
				msgType = "2";
				RecZZChatMsgBean.File file = (RecZZChatMsgBean.File)object;
				bean.setFile(fileNameOnly(file.file_name));
				bean.setFile_ico(FileUtil.getFileIco(file.file_type));
				bean.setFile_length(file.file_length);
				bean.setFile_sid(file.file_sid);
				bean.setFile_src(file.file_src);
				bean.setFile_type(file.file_type);
				// The user's own files start at 6; received files already in the download folder
				// start at 3; all others keep the row's default status.
				if (info.getSenderid().equals(this.appContext.getLoginUser().getUserEternalId())){
					respon.setFileStatus(6);
				}else {
					if (checkFileExists(bean.getFile())){
						respon.setFileStatus(3);
					}
				}
				break;
			case 3:
				msgType = "4";
				RecZZChatMsgBean.Url url = (RecZZChatMsgBean.Url)object;
				bean.setUrl(url.url);
				bean.setUrl_src(url.url_src);
				break;
			case 4:
				msgType = "10";
				RecZZChatMsgBean.Share share = (RecZZChatMsgBean.Share)object;
				bean.setModule(share.module);
				bean.setResourceid(share.resourceid);
				bean.setSize(share.size);
				bean.setBooknumber(share.booknumber);
				bean.setUpdatetime(share.updatetime);
				bean.setResourcename(share.resourcename);
				bean.setClassid(share.classid);
				bean.setClassname(share.classname);
				bean.setCategoryid(share.categoryid);
				bean.setCategoryname(share.categoryname);
				bean.setExtname(share.extname);
				bean.setTagstyle(share.tagstyle);
				bean.setDowntype(share.downtype);
				bean.setThumburl(share.thumburl);
				bean.setImgurl(share.imgurl);
				bean.setAreatype(share.areatype);
				bean.setProvinceid(share.provinceid);
				bean.setCityid(share.cityid);
				bean.setSerialnumber(share.serialnumber);
				bean.setAuthor(share.author);
				bean.setPress(share.press);
				bean.setUnitprice(share.unitprice);
				bean.setDiscountprice(share.discountprice);
				bean.setDescription(share.description);
				bean.setCategoryid2(share.categoryid2);
				bean.setDrawingnum(share.drawingnum);
				bean.setChapterid(share.chapterid);
				bean.setChaptername(share.chaptername);
				bean.setChaptercontent(share.chaptercontent);
				bean.setVtabname(share.vtabname);
				bean.setVtabid(share.vtabid);
				break;
			case 5:
				msgType = "11";
				RecZZChatMsgBean.Store store = (RecZZChatMsgBean.Store)object;
				bean.setName(store.name);
				bean.setIntro(store.intro);
				bean.setSrc(store.src);
				bean.setStoreType(store.type);
				bean.setCategory(store.category);
				bean.setKeyword(store.keyword);
				bean.setShopName(store.shopName);
				bean.setShopUrl(store.shopUrl);
				bean.setPrice(store.price);
				bean.setStoreImgurl(store.imgurl);
				break;
			case 6:
				msgType = "12";
				RecZZChatMsgBean.Blog blog = (RecZZChatMsgBean.Blog)object;
				bean.setContent_blog(blog.content);
				bean.setBlogname(blog.blogname);
				bean.setUsername(blog.username);
				bean.setArticleurl(blog.articleurl);
				bean.setBlogurl(blog.blogurl);
				bean.setTagname(blog.tagname);
				bean.setCategoryname_blog(blog.categoryname);
				bean.setContentname_blog(blog.contentname);
				break;
			case 7:
				msgType = "13";
				RecZZChatMsgBean.Quote quote = (RecZZChatMsgBean.Quote)object;
				bean.setChatroomguid_quote(quote.chatroomguid);
				bean.setMsgguid(quote.msgguid);
				bean.setContent_quote(quote.content);
				bean.setChaptercontent_quote(quote.chaptercontent);
				bean.setTitle_quote(quote.title);
				break;
			case 8:
				msgType = "14";
				RecZZChatMsgBean.ZZMessage zzMessage = (RecZZChatMsgBean.ZZMessage)object;
				bean.setType_zzmessage(zzMessage.type);
				bean.setChaptercontent_zzmessage(zzMessage.chaptercontent);
				bean.setLastmsgguid_zzmessage(zzMessage.lastmsgguid);
				bean.setUsername_zzmessage(zzMessage.username);
				bean.setChatroomguid_zzmessage(zzMessage.chatroomguid);
				bean.setChatroomname_zzmessage(zzMessage.chatroomname);
				break;
			case 9:
				msgType = "15";
				RecZZChatMsgBean.Topic topic = (RecZZChatMsgBean.Topic)object;
				bean.setCreatedate_topic(topic.create_date);
				bean.setCreatename_topic(topic.create_name);
				bean.setGuid_topic(topic.guid);
				bean.setResourcename_topic(topic.resourcename);
				bean.setRewardscore_topic(topic.rewardscore);
				bean.setChaptercontent_topic(topic.chaptercontent);
				break;
		}
		// Rows split from one message share its guid, sender, queue id and date, which is why case
		// 19 can remove several rows for one guid.
		respon.setMsgType(msgType);
		respon.setGuid(info.getGuid());
		respon.setContent_mobile(bean);
		respon.setSenderid(info.getSenderid());
		respon.setSendername(info.getSendername());
		respon.setQueueId(info.getQueueid());
		respon.setCreatedate(info.getCreatedate());
		respon.setReceiverid(info.getReceiverid());
		respon.setReceivername(info.getReceivername());
		respon.setChatroomgUid(info.getChatroomguid());
		respon.setHeadicon(info.getHeadicon());
		return respon;
	}


	@Override
	protected void onPause() {
		super.onPause();

		try {
			HistoryMessage historyMessage = AppContext.myDbUtils.findFirst(Selector.from(HistoryMessage.class)
					.where("receiverId","=",sendid)
					.and("msgType", "=", "2"));

			if (historyMessage!=null){
				historyMessage.setUnReadCount("0");
				AppContext.myDbUtils.update(historyMessage,"unReadCount");
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		onCloseSiChat();
		executorService.shutdown();
		executorService.shutdownNow();
	}

	@Override
	public void onEventMainThread(MessageEvent msg) {
		getMessage(msg.getObject());
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
			case R.id.image_face:
				if (mLlAffix.isShown()){
					mLlAffix.setVisibility(View.GONE);
				}
				hideSoftInputView();
				if(!keyboardFragment.isShow()){
					keyboardFragment.showEmojiKeyBoard();
					hideSoftInputView();
				}else {
					keyboardFragment.hideEmojiKeyBoard();
				}
				break;
			case R.id.bt_add:
				if(keyboardFragment.isShow()){
					keyboardFragment.hideEmojiKeyBoard();
				}
				hideSoftInputView();
				if (mLlAffix.isShown()) mLlAffix.setVisibility(View.GONE);
				else mLlAffix.setVisibility(View.VISIBLE);
				break;
			case R.id.et_msg:
				if (mLlAffix.isShown()) mLlAffix.setVisibility(View.GONE);
				break;
			case R.id.bt_send:
				// The text is trimmed and run through EmojiFilter before the length check, and the
				// field is cleared either way; an empty result shows a prompt instead of sending.
				String msg = et_msg.getText().toString().trim();
				msg = EmojiFilter.filterEmoji(msg);
				et_msg.setText("");
				if (msg.length() > 0) sendMessage(msg,0);
				else ToastUtil.showShort("请输入要发送的消息");
				break;
			case R.id.tv_chatmain_affix_take_picture:
				startTakePhoto();
				if (mLlAffix.isShown()) mLlAffix.setVisibility(View.GONE);
				break;
			case R.id.tv_chatmain_affix_album:
				startImagePick();
				if (mLlAffix.isShown()) mLlAffix.setVisibility(View.GONE);
				break;
			case R.id.tv_chatmain_affix_file:
				showFileChooser();
				break;
			case R.id.head_text_num:
				finish();
				break;
		}
	}

	/**
	 * Optimistic send: the row appears at once with createdate -100 and a fresh sign, a
	 * sign-to-index map is queued in msgArrays, and the network send runs on cachedThreadPool. If
	 * that map is still pending 20 s later, meaning case 0 has not removed it, the row is flagged
	 * as timed out and redrawn; the adapter then offers a resend through sendTimeout.
	 */
	private void sendMessage(final String msg, final int type) {
		int n = 10000000 + (int) (Math.random() * 100000000);
		final String flagStr = EncryptUtil.get32MD5Str(String.valueOf(n)).toUpperCase(Locale.CHINESE);
		final ZZChatMsgRespon msgRespon = new ZZChatMsgRespon();
		msgRespon.setSignCurrent(flagStr);
		ZZChatMessageBean ban = new ZZChatMessageBean();
		if (type==0) {
			ban.setText(msg);
		}else{
			ban.setImg_src(msg);
			ban.setImg_type("1");
		}
		msgRespon.setContent_mobile(ban);
		msgRespon.setSenderid(appContext.getLoginUser().getUserEternalId());
		msgRespon.setSendername(appContext.getLoginUser().getUserShowName());
		msgRespon.setCreatedate("-100");
		msgRespon.setMsgType("1");
		msgRespon.setReceivername(sendname);
		msgRespon.setReceiverid(sendid);
		mDataArrays.add(msgRespon);
		mAdapter.notifyDataSetChanged();
		recyclerViewManger.scrollToPosition(mAdapter.getItemCount()-1);
		final HashMap<String,Integer> map = new HashMap<>();
		final int index = mDataArrays.size()-1;
		map.put(flagStr,index);
		msgArrays.add(map);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (msgArrays.contains(map)) {
					mDataArrays.get(index).setIsTimeout(1);
					mHandler.sendEmptyMessage(6);
				}
			}
		},20*1000);
		cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				sendMsg(msg,flagStr,type);
			}
		});
	}


	private void startImagePick() {
		// Below API 19 a generic GET_CONTENT chooser is used, from 19 on ACTION_PICK on the
		// external images table; both results arrive with request code 2.
		if (Build.VERSION.SDK_INT < 19) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(Intent.createChooser(intent, "选择图片"),
					2);
		} else {
			Intent intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			startActivityForResult(Intent.createChooser(intent, "选择图片"),
					2);
		}
	}

	/**
	 * Maps an emoji code to a server gif path by the first letter left after the brackets are
	 * stripped. For example, [c12] becomes c12.gif and then
	 * /ChatRoom/images/baiduface//babycat/c12.gif. A letter outside c, b, i, w, t and y leaves the
	 * folder part empty.
	 */
	private String sendFaceMsg(Emojicon v) {
		String faceSrc = "";
		String facePath = "/ChatRoom/images/baiduface/";
		String emojiStr = v.getEmojiStr().replace("[", "").replace("]", "");
		emojiStr = emojiStr + ".gif";
		if (emojiStr.startsWith("c")) {
			faceSrc = "/babycat/";
		} else if (emojiStr.startsWith("b")) {
			faceSrc = "/bobo/";
		} else if (emojiStr.startsWith("i")) {
			faceSrc = "/face/";
		} else if (emojiStr.startsWith("w")) {
			faceSrc = "/ldw/";
		} else if (emojiStr.startsWith("t")) {
			faceSrc = "/tsj/";
		} else if (emojiStr.startsWith("y")) {
			faceSrc = "/youa/";
		}
		return facePath + faceSrc + emojiStr;
	}

	/**
	 * Runs on a pool thread. It wraps a text or emoji bean in a sendmsg request whose sign is the
	 * row's flagStr, so the echo carries it back as signParent. The inner XML goes through
	 * StrDecodeAndEncod.encodeAmp before nesting. With no started client, case 33 shows the
	 * network toast, and the row later times out.
	 */
	private void sendMsg(String msg,String flagStr,int type) {
		if (this.appContext.isClientStart()) {
			if (AppContext.sClient != null) {
				TranObject<String> o = new TranObject<String>(3);
				RequestMessage message = new RequestMessage();
				message.setType("3");
				message.setVersion("150508");
				message.setSignCurrent(flagStr);
				message.setSignParent("");
				message.setMarkCurrent("ZZCHAT0001");
				message.setPageId(AppContext.pageId);
				message.setfUid(this.appContext.getLoginUser().getUserEternalId());
				message.setAct("sendmsg");
				message.setDeviceType("3");
				message.setMsgType("2");
				message.setChatroomGuid(qguid);
				message.setuName(this.appContext.getLoginUser().getUserShowName());
				ZZChatMessageBean chatBean = new ZZChatMessageBean();
				chatBean.setVersion("150508");
				chatBean.setType("2");
				chatBean.setSenderid(this.appContext.getLoginUser().getUserEternalId());
				message.setReceiverId(sendid);
				message.setReceiverName(sendname);
				chatBean.setCreatedate(this.appContext.getProxyDate());
				chatBean.setChatroomguid(qguid);
				chatBean.setGuid(flagStr);
				if (type==0){
					chatBean.setText(msg);
				}else{
					chatBean.setImg_src(msg);
					chatBean.setImg_type("1");
				}
				String msgStr = ZZChatMessageBean.writeXmlStr(chatBean);
				message.setContent(StrDecodeAndEncod.encodeAmp(msgStr));
				String str = RequestMessage.writeXmlStr(message);
				str = str.replace("\\/", "/");
				String encryptStr = EncryptUtil.getEncryptMsgString(3,
						"ZZCHAT0001", str);
				o.setObject(encryptStr);
				AppContext.sClient.sendMsg(o);
			}
		} else {
			mHandler.sendEmptyMessage(33);
		}
	}

	/**
	 * From a pool thread, asks for the first page of private messages with this partner (topic
	 * type 2). The sign is stored in getFirstHistoryMsgSign before sending so the reply can be
	 * recognised. Offline or without network, case 35 closes the dialog and spinner and warns the
	 * user.
	 */
	private void getFirstSiChat(){
		cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				if (TopicSiChatActivity.this.appContext.isClientStart() && AppContext.mDeviceModel.isNetworkConnected()) {
					if (AppContext.sClient != null) {
						TranObject<String> o = new TranObject<>(3);
						TopicInfoRequest msg = new TopicInfoRequest();
						msg.setType("3");
						msg.setVersion("150508");
						int n = 10000000 + (int) (Math.random() * 100000000);
						msg.setSignCurrent(EncryptUtil.get32MD5Str(String
								.valueOf(n)).toUpperCase(Locale.CHINESE));
						getFirstHistoryMsgSign = msg.getSignCurrent();
						msg.setSignParent("");
						msg.setMarkCurrent("ZZCHAT0001");
						msg.setPageid(AppContext.pageId);
						msg.setFuid(appContext.getLoginUser().getUserEternalId());
						msg.setDevicetype("3");
						msg.setAct("getfirstprivatechatmsg");
						msg.setTopic_type("2");
						msg.setUserid(sendid);
						String str = TopicInfoRequest.writeXmlTopicMsg(msg);
						String encryptStr = EncryptUtil.getEncryptMsgString(3,
								"ZZCHAT0001", str);
						o.setObject(encryptStr);
						AppContext.sClient.sendMsg(o);
					}
				}
				else mHandler.sendEmptyMessage(35);
			}
		});
	}

	/**
	 * Requests messages older than maxQuid, storing the sign in refreshMoreFlag. It uses
	 * TranObject type 4, where the other requests here use 3. Offline, case 33 only shows a toast,
	 * and the spinner is left for the watchdog to stop.
	 */
	private void getHistorySichat() {
		cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				if (TopicSiChatActivity.this.appContext.isClientStart() && AppContext.mDeviceModel.isNetworkConnected()) {
					if (AppContext.sClient != null) {
						TranObject<String> o = new TranObject<String>(4);
						RequestMessage msg = new RequestMessage();
						msg.setType("3");
						msg.setVersion("150508");
						int n = 10000000 + (int) (Math.random() * 100000000);
						refreshMoreFlag = EncryptUtil.get32MD5Str(String.valueOf(n)).toUpperCase(Locale.CHINESE);
						msg.setSignCurrent(refreshMoreFlag);
						msg.setSignParent("");
						msg.setMarkCurrent("ZZCHAT0001");
						msg.setPageId(AppContext.pageId);
						msg.setfUid(appContext.getLoginUser().getUserEternalId());
						msg.setAct("getmoreprivatechatmsg");
						msg.setDeviceType("3");
						msg.setCheckuid(sendid);
						msg.setLastsid(maxQuid);
						String str = RequestMessage.writeXmlStr(msg);
						String encryptStr = EncryptUtil.getEncryptMsgString(3,
								"ZZCHAT0001", str);
						o.setObject(encryptStr);
						AppContext.sClient.sendMsg(o);
					}
				} else {
					mHandler.sendEmptyMessage(33);
				}
			}
		});
	}

	public void hideSoftInputView() {
		// Hides the soft keyboard for the input field, then sleeps 80 ms on the calling thread;
		// from onClick that is the main thread.
		InputMethodManager manager = ((InputMethodManager) this .getSystemService(INPUT_METHOD_SERVICE));
		manager.hideSoftInputFromWindow(et_msg .getWindowToken(), 0);

		try {
			Thread.sleep(80);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void findViewById() {
		// title is looked up inside the header view, and the header's back text is made visible
		// and relabelled.
		et_msg = (EditText) findViewById(R.id.et_msg);
		image_face = (ImageButton) findViewById(R.id.image_face);
		bt_add = (ImageButton) findViewById(R.id.bt_add);
		bt_send = (Button) findViewById(R.id.bt_send);
		mListView = (RecyclerView) findViewById(R.id.lv_msgwindow);
		mLlAffix = (LinearLayout) findViewById(R.id.ll_chatmain_affix);
		mTvTakPicture = (TextView) findViewById(R.id.tv_chatmain_affix_take_picture);
		mIvAffixAlbum = (TextView) findViewById(R.id.tv_chatmain_affix_album);
		mIvAffixFile = (TextView) findViewById(R.id.tv_chatmain_affix_file);
		swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.single_chat_swipe_refresh_layout);
		headView = (LinearLayout) findViewById(R.id.head_view);
		headView.setVisibility(View.VISIBLE);
		title = (TextView) headView.findViewById(R.id.head_text_title);
		backHome = (TextView) findViewById(R.id.head_text_num);
		backHome.setVisibility(View.VISIBLE);
		backHome.setText("返回");
	}

	/**
	 * Path of the latest camera or album picture. sendFileMsg uses it as the picture's source and
	 * thumbnail; rSendPictureMsg uses it only as the thumbnail.
	 */
	private String cameraImagePath;
	@Override
	public void onActivityResult(int requestCode, int resultCode,
	                             final Intent imageReturnIntent) {
		// A result extra, which the group selector returns, triggers addFriend whatever the
		// request and result codes. After that, code 1 sends the captured photo and code 2
		// confirms and then sends the picked picture.
		if (imageReturnIntent != null
				&& imageReturnIntent.getStringExtra("result") != null) {
			groupId = imageReturnIntent.getStringExtra("result");
			addFriend();
		}
		// 检查返回码
		if (resultCode == RESULT_OK) {
			// 分析请求信息
			switch (requestCode) {
				case 1:
					// 拍照添加图片文件到列表中
					if (cameraImagePath != null && new File(cameraImagePath).exists()) {
						sendFileMsg(true, cameraImagePath);
					} else {
						Toast.makeText(this, "文件不存在或文件错误",
								Toast.LENGTH_SHORT).show();
					}
					break;
				// 从图库里获取图片添加图片到列表中
				case 2:
					new CustomDia(this,CustomDia.DiaType.NORMAL)
							.cancelable(false)
							.title("发送图片")
							.contentText("确定要发送吗?")
							.confirmText("发送")
							.confirmClick(new CustomDia.BtnCallback() {
								@Override
								public void onclick(CustomDia dialog) {
									dialog.dismiss();
									String[] filePathColumn = {MediaStore.Images.Media.DATA};
									Uri selectedImage = imageReturnIntent.getData();
									if (selectedImage.toString().contains("file")) {
										String path = selectedImage.toString().substring(7);
										selectedImage = FileUtil.filePathToUri(TopicSiChatActivity.this, path);
									}
									Cursor cursor = TopicSiChatActivity.this
											.getContentResolver().query(selectedImage,
													filePathColumn, null,
													null, null);
									// The first row's DATA column is the absolute path; a null
									// cursor ends the action without any message.
									if (null != cursor) {
										cursor.moveToFirst();
										int columnIndex = cursor
												.getColumnIndex(filePathColumn[0]);
										String picturePath = cursor
												.getString(columnIndex);
										cursor.close();
										File file = new File(picturePath);
										if (!file.exists()) {
											ToastUtil.showShort("文件不存在或文件错误");
										} else {
											cameraImagePath = picturePath;
											sendFileMsg(true, cameraImagePath);
										}
									}
								}
							}).cancelText("取消")
							.cancelClick(new CustomDia.BtnCallback() {
								@Override
								public void onclick(CustomDia dialog) {
									dialog.dismiss();
								}
							}).show();

					break;
				default:
					break;
			}
		}
	}
	/**
	 * 开启拍照-保存到缓存文件夹-返回处理
	 */
	private void startTakePhoto() {
		// The camera writes into the SD-card image folder. The target path is saved in
		// cameraImagePath before the camera starts, because request code 1 in onActivityResult
		// reads it back.
		String savePath = "";
		// 判断sd卡是否存在
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			savePath = ToolUtils.IMAGE_PATH_SDCARD;
			File savedir = new File(savePath);
			if (!savedir.exists()) {
				boolean isSuccess = savedir.mkdirs();
				if (isSuccess)
				{
					Toast.makeText(this, "创建图片缓存文件夹成功",Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(this, "创建图片缓存文件夹失败",Toast.LENGTH_SHORT).show();
				}
			}
		}
		// Without mounted external storage savePath stays empty, and the camera is never started.
		if (TextUtils.isEmpty(savePath)) {
			ToastUtil.showShort("无法保存照片，请检查SD卡是否挂载");
			return;
		}
		String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		// File names take the form calnolia_<yyyyMMddHHmmss>_<n>.jpg, with n a random number from
		// 100000000 to 1099999999.
		int randomImgName = 100000000+(int) (Math.random() * 1000000000);
		String fileName = "calnolia_" + timeStamp + "_" + randomImgName +".jpg";
		File out = new File(savePath, fileName);
		Uri uri = Uri.fromFile(out);
		cameraImagePath = savePath + fileName;// 该照片的绝对路径
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(intent, 1);
	}

	/**
	 * Record linking a server sid to a local image file, so buildMsgBean can show the local copy
	 * later. For example, sid 42 gives filehandle.aspx?act=getimg&sid=42 plus a 200-wide thumbnail
	 * path. Size and native path are only set when ToolUtils reports a width other than -1;
	 * otherwise a toast appears and the record goes back without them.
	 */
	public AttachmentBean buildAttachmentBean(String sourceId, String imageFilePath) {
		AttachmentBean attachmentBean = new AttachmentBean();
		attachmentBean.setSid(sourceId);
		attachmentBean.setSrc("filehandle.aspx?act=getimg&sid=" + sourceId);
		attachmentBean.setThumbsrc("filehandle.aspx?act=getsmallimg&sid=" + sourceId + "&mode=7&width=200");
		int[] result = ToolUtils.getBitmapWidthHeight(imageFilePath);
		if (result[0]!=-1) {
			attachmentBean.setWidth(String.valueOf(result[0]));
			attachmentBean.setHeight(String.valueOf(result[1]));
			attachmentBean.setMd5("");
			attachmentBean.setType("");
			attachmentBean.setNativepath(imageFilePath);
		}else{
			ToastUtil.showShort("图片文件未找到");
		}
		return attachmentBean;
	}


	/**
	 * Fills the header fields that the requests here share into a PublicBean, with a fresh sign.
	 */
	private PublicBean baseBean() {
		PublicBean bean = new PublicBean();
		bean.setType("3");
		bean.setVersion("150508");
		int n = 10000000 + (int) (Math.random() * 100000000);
		bean.setSignCurrent(EncryptUtil.get32MD5Str(String
				.valueOf(n)).toUpperCase(Locale.CHINESE));
		bean.setSignParent("");
		bean.setMarkCurrent("ZZCHAT0001");
		bean.setPageid(AppContext.pageId);
		bean.setFuid(this.appContext.getLoginUser().getUserEternalId());
		bean.setDevicetype("3");
		return bean;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mLlAffix.isShown()) {
				mLlAffix.setVisibility(View.GONE);
				return false;
			} else {
				if (keyboardFragment.isShow()){
					keyboardFragment.hideEmojiKeyBoard();
					return false;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Single-file picker rooted at external storage; the first chosen path is sent as a file row
	 * if it exists, and otherwise a toast appears.
	 */
	private void showFileChooser() {
		DialogProperties properties = new DialogProperties();
		properties.selection_mode = 0;
		properties.selection_type = 0;
		properties.root = new File(Environment.getExternalStorageDirectory().getPath());
		properties.error_dir = new File("/mnt");

		FilePickerDialog dialog = new FilePickerDialog(this,properties,R.style.FilePickerDialogCustom);
		dialog.setTitle("请选择一个文件");
		dialog.setPositiveBtnName("发送");
		dialog.setNegativeBtnName("取消");
		dialog.setDialogSelectionListener(new DialogSelectionListener() {
			@Override
			public void onSelectedFilePaths(String[] files) {
				String path = files[0];
				if (path!=null) {
					File file = new File(path);
					if (!file.exists()) {
						Toast.makeText(TopicSiChatActivity.this, "文件不存在或文件错误", Toast.LENGTH_SHORT).show();
					}else{
						sendFileMsg(false, path);
					}
				}
			}
		});
		dialog.show();
	}
	/**
	 * Adds a picture row for path with a new sign at status 8 and progress 0, then uploads it.
	 * Unlike sendFileMsg, path is the row's source and cameraImagePath only its thumbnail.
	 */
	private void rSendPictureMsg(boolean isImageType,String path) {
		int n = 10000000 + (int) (Math.random() * 100000000);
		final String flagStr = EncryptUtil.get32MD5Str(String.valueOf(n)).toUpperCase(Locale.CHINESE);
		final ZZChatMsgRespon msgRespon = new ZZChatMsgRespon();
		msgRespon.setSignCurrent(flagStr);
		ZZChatMessageBean ban = new ZZChatMessageBean();
		if (isImageType) {
			msgRespon.setMsgType("7");
			ban.setImg_src(path);
			ban.setImg_thumbsrc(cameraImagePath);
		}else{
			msgRespon.setMsgType("2");
			ban.setFile(FileUtil.getFileName(path));
			ban.setFile_type(FileUtil.getFileFormat(path));
			ban.setFile_length(FileUtil.getFileSize(FileUtil.getFileSize(path)));
			ban.setFile_ico(FileUtil.getFileIco(FileUtil.getFileFormat(path)));
			ban.setFile_src(path);
		}
		msgRespon.setContent_mobile(ban);
		msgRespon.setSenderid(appContext.getLoginUser().getUserEternalId());
		msgRespon.setSendername(appContext.getLoginUser().getUserShowName());
		msgRespon.setCreatedate("-100");
		msgRespon.setReceivername(sendname);
		msgRespon.setReceiverid(sendid);
		final String receiverId = msgRespon.getReceiverid();
		final String receiverName = msgRespon.getReceivername();
		msgRespon.setFileStatus(8);
		msgRespon.setProgress(0);
		mDataArrays.add(msgRespon);
		mAdapter.notifyDataSetChanged();
		recyclerViewManger.scrollToPosition(mAdapter.getItemCount()-1);
		uploadFile(path, flagStr, receiverId, receiverName);
	}

	/**
	 * Adds the local row for a picture (msgType 7) or file (msgType 2) at status 8 with progress
	 * 0, scrolls to it and starts its upload. The chat message itself is sent only after the
	 * upload succeeds. A picture row's source is cameraImagePath rather than path, so callers set
	 * that field first.
	 */
	private void sendFileMsg(boolean isImageType,String path) {
		int n = 10000000 + (int) (Math.random() * 100000000);
		final String flagStr = EncryptUtil.get32MD5Str(String.valueOf(n)).toUpperCase(Locale.CHINESE);
		final ZZChatMsgRespon msgRespon = new ZZChatMsgRespon();
		msgRespon.setSignCurrent(flagStr);
		ZZChatMessageBean ban = new ZZChatMessageBean();
		if (isImageType) {
			msgRespon.setMsgType("7");
			ban.setImg_src(cameraImagePath);
			ban.setImg_thumbsrc(cameraImagePath);
		}else{
			msgRespon.setMsgType("2");
			ban.setFile(FileUtil.getFileName(path));
			ban.setFile_type(FileUtil.getFileFormat(path));
			ban.setFile_length(FileUtil.getFileSize(FileUtil.getFileSize(path)));
			ban.setFile_ico(FileUtil.getFileIco(FileUtil.getFileFormat(path)));
			ban.setFile_src(path);
		}
		msgRespon.setContent_mobile(ban);
		msgRespon.setSenderid(appContext.getLoginUser().getUserEternalId());
		msgRespon.setSendername(appContext.getLoginUser().getUserShowName());
		msgRespon.setCreatedate("-100");
		msgRespon.setReceivername(sendname);
		msgRespon.setReceiverid(sendid);
		final String receiverId = msgRespon.getReceiverid();
		final String receiverName = msgRespon.getReceivername();
		msgRespon.setFileStatus(8);
		msgRespon.setProgress(0);
		mDataArrays.add(msgRespon);
		mAdapter.notifyDataSetChanged();
		recyclerViewManger.scrollToPosition(mAdapter.getItemCount()-1);
		uploadFile(path, flagStr, receiverId, receiverName);
	}

	/**
	 * Sets status and progress on the first row with that sign; nothing changes when no row
	 * matches.
	 */
	private void setUpFileStatus(String flagStr, int status, int progress) {
		if (mDataArrays!=null&&mDataArrays.size()>0){
			for (ZZChatMsgRespon msgRespon:mDataArrays) {
				String signCurrent = msgRespon.getSignCurrent();
				if (signCurrent!=null&&!signCurrent.isEmpty()){
					if (signCurrent.equals(flagStr)){
						msgRespon.setFileStatus(status);
						msgRespon.setProgress(progress);
						break;
					}
				}
			}
		}
	}

	private UploadFileListener uploadFileListener = new UploadFileListener();
	/**
	 * Set while an upload thread holds UploadUtil and cleared on success or failure. While it is
	 * set, further uploadFile calls return at once, leaving their rows at 8 for getMessage or
	 * uploadFail to start later.
	 */
	private boolean isUploading = false;
	/**
	 * Starts an upload on a new thread: any running UploadUtil job is stopped, and after 1.5 s the
	 * file is handed over with its sign and receiver, so the listener can find the row. Spaces are
	 * removed from the file name that is sent.
	 */
	private void uploadFile(final String filePath, final String flagStr, final String receiverId, final String receiverName) {
		new Thread(){
			@Override
			public void run() {
				if (!isUploading) {
					isUploading = true;
					String tFileName = FileUtil.getFileName(filePath).replace("\\s", "").replace(" ", "").trim();
					UploadUtil uploadUtil = UploadUtil.getInstance();
					uploadUtil.stopUpload();
					try {
						Thread.sleep(1500);
						UploadInfo info = new UploadInfo();
						info.setFileMark(flagStr);
						info.setFilePath(filePath);
						info.setFileName(tFileName);
						info.setUploadListener(uploadFileListener);
						info.setReceiverId(receiverId);
						info.setReceiverName(receiverName);
						uploadUtil.setUploadInfo(info);
						uploadUtil.startUpload();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			}
		}.start();
	}

	/**
	 * Receives UploadUtil callbacks keyed by the row's sign. Progress keeps the row at 5, success
	 * triggers the sendmsg, and failure sets 7 and starts the next waiting row.
	 */
	public class UploadFileListener implements UploadUtil.UploadListener {
		@Override
		public void uploadProgress(int progress, String flagStr) {
			// Each progress report updates the row's percent and redraws it, but only if it is on
			// screen.
			setUpFileStatus(flagStr,5,progress);
			updateSingleRowBySignCurrent(flagStr);
		}

		@Override
		public void uploadSuccess(final String successResult, final String flagStr, final String receiverId,
		                          final String receiverName) {
			// Done uploading means status 5 at 100%; the row reaches 6 only when getMessage sees
			// the server ack the sendmsg.
			isUploading = false;
			setUpFileStatus(flagStr,5,100);
			updateSingleRowBySignCurrent(flagStr);
			cachedThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					try {
						if (mDataArrays!=null&&mDataArrays.size()>0){
							for (ZZChatMsgRespon msgRespon:mDataArrays) {
								String signCurrent = msgRespon.getSignCurrent();
								String msgType = msgRespon.getMsgType();
								// The sid is everything after the last ? in the upload result; for
								// example ok?abc123 gives abc123.
								int position = successResult.lastIndexOf("?");
								String sid = successResult.substring(position+1);
								BufferedReader bufferedReader = null;
								if (signCurrent!=null&&!signCurrent.isEmpty()){
									if (signCurrent.equals(flagStr)){
										if ("7".equals(msgType)) {
											msgRespon.getContent_mobile().getImg_src();
											position = successResult.lastIndexOf("?");
											sid = successResult.substring(position+1);
                                            String path = msgRespon.getContent_mobile().getImg_src();
											StringBuilder result = new StringBuilder();
											// For pictures the server is asked for the thumbnail
											// names of this sid, and the reply has its parentheses
											// removed before JSON parsing; for example
											// ({"thumbimg":"t","thumbimg200":"u"}) becomes plain
											// JSON. The sendmsg only goes out when both names are
											// present, and any exception is treated as an upload
											// failure.
											String thumbimgPath = UploadFile.GET_URL + "filehandle.aspx?act=getimgsizeandthumbimg&sid=" + sid;
											try {
												bufferedReader = new BufferedReader(new InputStreamReader(FileUtil.getImageStream(thumbimgPath)));
												String line;
												while ((line = bufferedReader.readLine()) != null) {
													result.append(line);
												}
												JSONObject obj = JSONObject.parseObject(result.toString()
														.replace("(", "").replace(")", ""));
                                                String thumbimg = obj.getString("thumbimg");
                                                String thumbimg200 = obj.getString("thumbimg200");
												if (thumbimg!=null&&thumbimg200!=null) {
													sendFileMsgToServer(sid, flagStr, path, receiverId, receiverName, msgType,
															thumbimg,thumbimg200);
												}
											} catch (Exception e) {
												e.printStackTrace();
												uploadFail(e.toString(), flagStr);
											}finally {
												if (bufferedReader!=null) {
													try {
														bufferedReader.close();
													} catch (IOException e) {
														e.printStackTrace();
													}
												}
											}
										}
										else if ("2".equals(msgType)){
											String path = msgRespon.getContent_mobile().getFile_src();
											// The row's file source switches to the server
											// download path, while the local path is what goes
											// into the sendmsg.
											msgRespon.getContent_mobile().setFile_src("filehandle.aspx?act=down&amp;sid="+sid);
											sendFileMsgToServer(sid, flagStr, path, receiverId, receiverName,msgType,null,null);
										}
										break;
									}
								}
							}
						}
					} catch (Exception e) {
						Log.e("上传文件", "上传文件Exception");
						e.printStackTrace();
					}
				}
			});
		}

		@Override
		public void uploadFail(String failResult, final String flagStr) {
			Log.e("上传失败", "上传失败！" + failResult);
			isUploading = false;
			setUpFileStatus(flagStr,7,0);
			updateSingleRowBySignCurrent(flagStr);
			new Thread(){
				@Override
				public void run() {
					if (mDataArrays!=null&&mDataArrays.size()>0){
						for (ZZChatMsgRespon msgRespon:mDataArrays) {
							String msgType = msgRespon.getMsgType();
							if (msgRespon.getFileStatus()==8&&("7".equals(msgType)||"2".equals(msgType))){
								String src = "";
								if ("7".equals(msgType)){
									src = msgRespon.getContent_mobile().getImg_src();
								}else if("2".equals(msgType)){
									src = msgRespon.getContent_mobile().getFile_src();
								}
								String receiverid = msgRespon.getReceiverid();
								String receivername = msgRespon.getReceivername();
								String signCurrent = msgRespon.getSignCurrent();
								uploadFile(src,signCurrent,receiverid,receivername);
								break;
							}
						}
					}
				}
			}.start();
		}
	}

	/**
	 * Sends the sendmsg for an uploaded picture or file, reusing the row's sign so the ack updates
	 * that row. Receiver name and id come from sendname and sendid. Pictures add their pixel size
	 * and the two thumbnail names; files add the given path as file_src.
	 */
	public void sendFileMsgToServer(String sid,String flagStr,String path,String receiverId,String receiverName, String msyType,String thumbimg,String thumbimg200) {
		if (this.appContext.isClientStart()){
			if (AppContext.sClient != null) {
				TranObject<String> o = new TranObject<String>(3);
				RequestMessage message = new RequestMessage();
				message.setType("3");
				message.setVersion("150508");
				message.setSignCurrent(flagStr);
				message.setSignParent("");
				message.setMarkCurrent("ZZCHAT0001");
				message.setPageId(AppContext.pageId);
				message.setfUid(this.appContext.getLoginUser().getUserEternalId());
				message.setAct("sendmsg");
				message.setDeviceType("3");
				message.setMsgType("2");
				message.setChatroomGuid(qguid);
				message.setuName(this.appContext.getLoginUser().getUserShowName());
				ZZChatMessageBean chatBean = new ZZChatMessageBean();
				chatBean.setVersion("150508");
				chatBean.setType("2");
				chatBean.setSenderid(this.appContext.getLoginUser().getUserEternalId());
				message.setReceiverName(sendname);
				message.setReceiverId(sendid);
				chatBean.setCreatedate(this.appContext.getProxyDate());
				chatBean.setChatroomguid(qguid);
				chatBean.setGuid(flagStr);
				chatBean.setSid(sid);
				if ("7".equals(msyType)){
					BitmapFactory.Options options = new BitmapFactory.Options();
					// inJustDecodeBounds reads only the image header, so outWidth and outHeight
					// are filled without loading the whole bitmap.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(path,options);
					chatBean.setImg_width(String.valueOf(options.outWidth));
					chatBean.setImg_height(String.valueOf(options.outHeight));
					chatBean.setThumbimg(thumbimg);
					chatBean.setThumbimg200(thumbimg200);
				}else if("2".equals(msyType)){
					chatBean.setFile_src(path);
				}
				String msgStr = ZZChatMessageBean.writeXmlStr(chatBean);
				msgStr = StrDecodeAndEncod.encodeAmp(msgStr);
				message.setContent(msgStr);
				String str = RequestMessage.writeXmlStr(message);
				str = str.replace("\\/", "/");
				String encryptStr = EncryptUtil.getEncryptMsgString(3,
						"ZZCHAT0001", str);
				o.setObject(encryptStr);
				AppContext.sClient.sendMsg(o);
			}
		}else{
			mHandler.sendEmptyMessage(33);
		}
	}

	/**
	 * 文件本地显示;在本地文件夹中是否存在
	 * @param name
	 * @return
	 */
	private static String fileNameOnly(String name) {
		// Reduces a name to its last path segment: a/b/c.txt gives c.txt, . or .. give an empty
		// string, and null stays null.
		if (name == null) {
			return null;
		}
		String base = new File(name).getName();
		if (base.equals(".") || base.equals("..")) {
			return "";
		}
		return base;
	}

	public boolean checkFileExists(String name) {
		// True when a file with that name is in the download folder; an empty name gives false
		// without touching the disk.
		if (!name.equals("")) {
			String path = ToolUtils.FILE_PATH_SDCARD;
			File newPath = new File(path+name);
			return newPath.exists();
		}
		return false;
	}

	/**
	 * Resend executor; init creates a new one for each conversation and onDestroy shuts it down.
	 */
	private ExecutorService executorService;

	private void uploadFileShowDialog(final ZZChatMsgRespon entity) {
		// Only rows at status 7 get the menu. Re-upload puts the row back to 8, redraws it and
		// calls uploadFile with the picture or file source; if another upload is running, the row
		// waits at 8 until that upload ends.
		if (entity.getFileStatus()==7){
			final AlertDialog
					dlg = new AlertDialog.Builder(this).create();
			dlg.show();
			Window window = dlg.getWindow();
			window.setWindowAnimations(R.style.PopupAnimation);
			window.setContentView(R.layout.alertdialog);
			TextView tv_content1 = (TextView) window.findViewById(R.id.tv_content1);
			tv_content1.setText("重新上传");
			tv_content1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						String flagStr = entity.getSignCurrent();
						setUpFileStatus(flagStr,8,0);
						updateSingleRowBySignCurrent(flagStr);
						String msgType = entity.getMsgType();
						String path = "";
						if ("7".equals(msgType)){
							path = entity.getContent_mobile().getImg_src();
						}else if("2".equals(msgType)){
							path = entity.getContent_mobile().getFile_src();
						}
							uploadFile(path,flagStr,entity.getReceiverid(),entity.getReceivername());
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(appContext,"操作失败",Toast.LENGTH_SHORT).show();
					}
					dlg.cancel();
				}
			});
		}
	}

	private void downloadFile(final ZZChatMsgRespon entity) {
		int fileStatus = entity.getFileStatus();
		// No menu while a transfer is running (status 1, 2, 5 or 8). Status 0 offers download, 3
		// offers open and re-download, 4 offers re-download, and 6 offers open and re-download if
		// the file is in the download folder, otherwise download.
		if (fileStatus!=2&&fileStatus!=5
				&&fileStatus!=1&&fileStatus!=8){
			final AlertDialog
					dlg = new AlertDialog.Builder(this).create();
			dlg.show();
			Window window = dlg.getWindow();
			window.setWindowAnimations(R.style.PopupAnimation);
			window.setContentView(R.layout.alertdialog);
			TextView tv_content1 = (TextView) window.findViewById(R.id.tv_content1);
			TextView tv_content2 = (TextView) window.findViewById(R.id.tv_content2);
			LinearLayout ll_content2 = (LinearLayout)window.findViewById(R.id.ll_content2);
			switch (fileStatus){
				case 0:
					tv_content1.setText("下载文件");
					break;
				case 3:
					tv_content1.setText("打开文件");
					ll_content2.setVisibility(View.VISIBLE);
					tv_content2.setText("重新下载");
					break;
				case 6:
					if (new File(ToolUtils.FILE_PATH_SDCARD+entity.getContent_mobile().getFile()).exists()){
						tv_content1.setText("打开文件");
						ll_content2.setVisibility(View.VISIBLE);
						tv_content2.setText("重新下载");
					}else{
						tv_content1.setText("下载文件");
					}
					break;
				case 4:
					tv_content1.setText("重新下载");
					break;
			}
			// The first entry's label decides both actions: open uses OpenFileUtil on the
			// download-folder path and the second entry downloads again; any other label
			// downloads.
			if (tv_content1.getText().equals("打开文件")){
				tv_content1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String path = ToolUtils.FILE_PATH_SDCARD+entity.getContent_mobile().getFile();
						OpenFileUtil.openFile(TopicSiChatActivity.this, path);
						dlg.cancel();
					}
				});
				tv_content2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						startDownloadFile(entity);
						dlg.cancel();
					}
				});
			}else{
				tv_content1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						startDownloadFile(entity);
						dlg.cancel();
					}
				});
			}
		}
	}

	/**
	 * Downloads the row's file with HttpUtils into a new file named after the row's file name. The
	 * row goes to status 1 at start, 2 with a percent while loading (300 of 1200 bytes gives 25),
	 * 3 on success and 4 on failure; it is found again by file sid.
	 */
	private void startDownloadFile(final ZZChatMsgRespon entity) {
		entity.getGuid();
		final String sid = entity.getContent_mobile().getFile_sid();
		String url = entity.getContent_mobile().getFile_src();
		final String fileName = fileNameOnly(entity.getContent_mobile().getFile());
		// The stored source is relative and XML-escaped, so the base URL is prefixed and entities
		// decoded; for example filehandle.aspx?act=down&amp;sid=9 becomes
		// filehandle.aspx?act=down&sid=9.
		String urlPath = (UploadFile.GET_URL + url).replace("&amp;", "&")
				.replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&acute;", "'").replace("&lt;", "<");
		String target = ToolUtils.createNewDownloadFile(fileName);
		if (target!=null||!TextUtils.isEmpty(target)){
			setFileStatusBySid(sid,1,0);
			updateSingleRowBySid(sid);
			HttpUtils http = new HttpUtils();
			http.download(urlPath, target, new RequestCallBack<File>() {
				@Override
				public void onLoading(long total, long current, boolean isUploading) {
					float f1 = (float)current/total;
					int f = (int)(f1*100);
					setFileStatusBySid(sid,2,f);
					updateSingleRowBySid(sid);
				}

				@Override
				public void onSuccess(ResponseInfo<File> responseInfo) {
					setFileStatusBySid(sid,3,100);
					updateSingleRowBySid(sid);
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					Log.e("文件下载进度", "文件下载失败");
					Toast.makeText(TopicSiChatActivity.this, msg, Toast.LENGTH_SHORT).show();
					setFileStatusBySid(sid,4,0);
					updateSingleRowBySid(sid);
				}
			});
		}else{
			Toast.makeText(this,"SD卡文件创建失败，无法下载",Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Redraws just the visible row carrying that sign; off-screen rows pick up the change from
	 * mDataArrays when they scroll in. An exception for a position, such as -1 when nothing is
	 * visible, is logged and the scan goes on.
	 */
	private void updateSingleRowBySignCurrent(String flagStr) {
		if (mListView != null) {
			int start = recyclerViewManger.findFirstVisibleItemPosition();
			int j = recyclerViewManger.findLastVisibleItemPosition();
			for (int i = start;i<=j;i++){
				try {
					if (flagStr.equals(mDataArrays.get(i).getSignCurrent())){
						mAdapter.notifyItemChanged(i);
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The first row whose file sid equals sid gets the new status and progress.
	 */
	private void setFileStatusBySid(String sid, int status, int progress) {
		if (mDataArrays!=null&&mDataArrays.size()>0){
			for (ZZChatMsgRespon msgRespon:mDataArrays) {
				if (msgRespon.getContent_mobile().getFile_sid().equals(sid)){
					msgRespon.setFileStatus(status);
					msgRespon.setProgress(progress);
					break;
				}
			}
		}
	}

	/**
	 * The same visible-range scan as updateSingleRowBySignCurrent, keyed by file sid, with errors
	 * ignored.
	 */
	private void updateSingleRowBySid(String sid){
		if (mListView!=null){
			int start = recyclerViewManger.findFirstVisibleItemPosition();
			int j = recyclerViewManger.findLastVisibleItemPosition();
			for (int i = start;i<=j;i++){
				try {
					if (sid.equals(mDataArrays.get(i).getContent_mobile().getFile_sid())){
						mAdapter.notifyItemChanged(i);
						break;
					}
				} catch (Exception e) {
				}
			}
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Text-send ack. Removing the map from msgArrays also stops the 20 s timeout check
				// from firing. An index below 10000 is a first send and is updated in place with
				// date, queue id and guid. An index of 10000 or more marks a resent row: 10003
				// removes row 3 and appends the echoed message.
				case 0://消息验证
					Bundle data = msg.getData();
					int index = data.getInt("index");
					ZZChatMsgRespon msgRespon =(ZZChatMsgRespon)data.getSerializable("msgRespon");
					SerializableMap myMap = (SerializableMap) data.getSerializable("myMap");
					Map<String,Object> map = myMap.getMap();
					msgArrays.remove(map);
					if (index <10000) {
						mDataArrays.get(index).setCreatedate(msgRespon.getCreatedate());
						mDataArrays.get(index).setQueueId(msgRespon.getQueueId());
						mDataArrays.get(index).setGuid(msgRespon.getGuid());
					}else{
						mDataArrays.remove(index-10000);
						mDataArrays.add(msgRespon);
					}
					mListView.setAdapter(mAdapter);
					mAdapter.notifyDataSetChanged();
					recyclerViewManger.scrollToPosition(mAdapter.getItemCount()-1);
					break;
				// Older rows loaded: scrolls to the same message using the position and offset
				// computed in getMessage, then stops the spinner and the watchdog.
				case 1://历史数据
					Bundle data1 = msg.getData();
					mDataArrays = (List<ZZChatMsgRespon>)data1.getSerializable("myDatas");
					int newCursorPosition = data1.getInt("newCursorPosition");
					int offsetY = data1.getInt("offsetY");
					mListView.setAdapter(mAdapter);
					mAdapter.notifyDataSetChanged();
					recyclerViewManger.scrollToPositionWithOffset(newCursorPosition,offsetY);
					swipeRefreshLayout.setRefreshing(false);
					if (timer!=null){
						timer.cancel();
					}
					if (task!=null){
						task.cancel();
					}
					break;
				// New rows: takes the list from the bundle, redraws and scrolls to the bottom.
				case 2://新消息
					Bundle data2 = msg.getData();
					mDataArrays = (List<ZZChatMsgRespon>)data2.getSerializable("msgRes");
					mListView.setAdapter(mAdapter);
					mAdapter.notifyDataSetChanged();
					recyclerViewManger.scrollToPosition(mAdapter.getItemCount()-1);
					break;
				case 3://加载第一条历史信息
					if (progressDialog != null) {
						if(progressDialog.isShowing()){
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									progressDialog.dismiss();

								}
							},300);
						}
					}
					if (timer!=null){
						timer.cancel();
					}
					if (task!=null){
						task.cancel();
					}
					swipeRefreshLayout.setRefreshing(false);
					break;
				// Redraw only, posted after a timeout flag is set or cleared.
				case 6:
					mAdapter.notifyDataSetChanged();
					break;
				// Marks a row as timed out, first subtracting 10000 from a resent position.
				case 10:
					int pos = msg.arg1;
					if (pos<10000){
						mDataArrays.get(pos).setIsTimeout(1);
					}else{
						mDataArrays.get(pos-10000).setIsTimeout(1);
					}

					mAdapter.notifyDataSetChanged();
					Log.i("文件已上传失败", "文件上传失败");
					break;
				case 9://文件上传完成
					int positionSu = msg.arg1;
					// Writes upload progress straight into a visible child. The child index is the
					// adapter position minus the first visible position, so position 12 with first
					// visible 9 is child 3.
					View child = mListView.getChildAt(positionSu - recyclerViewManger.findFirstVisibleItemPosition());
					if (child!=null){
						TextView myTv = (TextView) child.findViewById(R.id.upload_progress);
						if (myTv!=null){
							myTv.setText("");
							Log.i("文件已上传成功", "文件上传完成");
						}
					}

					break;
				case 8://正在上传文件
					int position = msg.arg1;
					if (position>=10000){
						position = position-10000;
					}
					int progress = msg.arg2;
					View childAt = mListView.getChildAt(position - recyclerViewManger.findFirstVisibleItemPosition());
					if (childAt!=null) {
						TextView myTv = (TextView) childAt.findViewById(R.id.upload_progress);
						if (myTv != null) {

							myTv.setText(progress+"%");
							Log.i("文件正在上传中", "文件上传进度 : "+progress);
						}
					}
					break;
				case 5://刷新内容
					mAdapter.notifyDataSetChanged();
					recyclerViewManger.scrollToPosition(mAdapter.getItemCount()-1);
					break;
				// Watchdog fired with the spinner still running: stop it and report the failed
				// load.
				case 7://下载更多超时
					swipeRefreshLayout.setRefreshing(false);
					Toast.makeText(TopicSiChatActivity.this,"加载失败",Toast.LENGTH_SHORT).show();
					break;
				case 32://到第一条记录
					swipeRefreshLayout.setRefreshing(false);
					Toast.makeText(TopicSiChatActivity.this,"数据全部加载完成",Toast.LENGTH_SHORT).show();
					break;
				case 33:
					ToastUtil.showShort("请检查当前网络连接");
					break;
				case 34:
					Toast.makeText(TopicSiChatActivity.this, "对方已掉线，关闭私聊！", Toast.LENGTH_SHORT).show();
					finish();
					break;
				// Command list. If the first command's type is 3, the partner has closed the chat:
				// isSiChatClosed is set and the screen finishes. Otherwise every type-13 command
				// carries a JSON remark whose guid names rows to delete; remark {"guid":"g1"}
				// removes every row with guid g1, which can be several rows split from one
				// message.
				case 19:
					String tq = (String) msg.obj;
					List<TopicQuestConfirmAndCancel> list = JSON.parseArray(tq,TopicQuestConfirmAndCancel.class);
					int comtype = Integer.parseInt(list.get(0).getCommandtype());
					if (comtype==3){
						ToastUtil.showShort("对方已关闭私聊窗口！");
						isSiChatClosed = true;
						finish();
						LogUtil.d("SiChat窗口关闭系统时间-----"+System.currentTimeMillis());
						return;
					}
					for (TopicQuestConfirmAndCancel tqcac:list) {
						if (tqcac.getCommandtype().equals("13")) {
							String remarkStr = tqcac.getRemark();
							if (remarkStr!=null&&!remarkStr.isEmpty()){
								Remark remark = JSONObject.parseObject(remarkStr,Remark.class);
								if (remark.getGuid()!=null){
									List<ZZChatMsgRespon> deleteItems = new ArrayList<>();
									for (int i = 0;i<mDataArrays.size();i++) {
										if (remark.getGuid().equals(mDataArrays.get(i).getGuid())) {
											deleteItems.add(mDataArrays.get(i));
										}
									}
									mDataArrays.removeAll(deleteItems);
								}
							}
						}
					}
					mAdapter.notifyDataSetChanged();
					break;
				case 35:
					if (progressDialog != null) {
						if(progressDialog.isShowing()){
							progressDialog.dismiss();
						}
					}
					if (timer!=null){
						timer.cancel();
					}
					if (task!=null){
						task.cancel();
					}
					swipeRefreshLayout.setRefreshing(false);
					ToastUtil.showShort("请检查当前网络连接");
					break;
				// Add-friend reply: when status is true, UserActionService is started with
				// groupId. Either way isAddFriend becomes 0 and the server's msg is shown.
				case 38://添加好友
					String addResult = msg.obj.toString();
					JSONObject obj = JSON.parseObject(addResult);
					boolean b = obj.getBoolean("status");
					String msgStr = obj.getString("msg");
					if (b){
						Intent intent = new Intent(TopicSiChatActivity.this, UserActionService.class);
						intent.setAction("");
						intent.putExtra("groupId", groupId);
						startService(intent);
					}
					isAddFriend = 0;
					ToastUtil.showShort(msgStr);
					break;
			}
		}
	};

	/**
	 * Resend task for a timed-out row, keyed by its position in mDataArrays.
	 */
	class MsgRunnable implements Runnable {
		ZZChatMsgRespon respon;
		int position;

		public MsgRunnable(ZZChatMsgRespon respon, int position) {
			this.respon = respon;
			this.position = position;
		}

		@Override
		public void run() {
			// Clears the timeout flag first so the row stops showing as failed while the resend is
			// in flight.
			respon.setIsTimeout(0);
			final ZZChatMsgRespon data = respon;
			mHandler.sendEmptyMessage(6);
			HashMap<String, Integer> hashmap = new HashMap<>();
			// Finds the pending map for this sign and rewrites its index to position + 10000, so
			// case 0 replaces the row rather than patching it; position 4 becomes 10004. If no map
			// matches, an empty map is used; msgArrays never contains it, so the later check
			// cannot fire.
			outer:
			for (HashMap<String,Integer> map : msgArrays) {
				for (Map.Entry<String,Integer> entry:map.entrySet()) {
					String signCurrent = entry.getKey();
					if (signCurrent.equals(data.getSignCurrent())) {
						entry.setValue(position + 10000);
						hashmap = map;
						break outer;
					}
				}
			}
			final HashMap<String, Integer> pendingMap = hashmap;
			// A new 20 s check on the pool flags the row again if the map is still pending; reSend
			// runs right after it is scheduled.
			cachedThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(20 * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (msgArrays.contains(pendingMap)) {
						mDataArrays.get(position).setIsTimeout(1);
						mHandler.sendEmptyMessage(6);
					}
				}
			});
			reSend(data);
		}
	}
}
