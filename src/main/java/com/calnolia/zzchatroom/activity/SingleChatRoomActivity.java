/*
 * Runs a one-to-one chat screen with one peer whose id, name and avatar come from the launching
 * Intent. Outgoing text, faces and images appear at once as local beans tagged with a random mark
 * and kept in sendMessageMap. They are sent as XML through the shared client on a worker
 * HandlerThread. Server replies arrive by broadcast, and getMessage sorts them by mark into
 * history replies, send acknowledgements or new incoming messages. A 5 s Timer flags sends that
 * stay unconfirmed, image files upload one at a time through uploadImageMap, and onPause trims
 * mList and saves it with xUtils DbUtils.
 */
package com.calnolia.zzchatroom.activity;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.exception.DbException;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.adapter.SingleChatMsgAdapter;
import com.calnolia.zzchatroom.bean.AttachmentBean;
import com.calnolia.zzchatroom.bean.FriendBean;
import com.calnolia.zzchatroom.bean.HistoryMessage;
import com.calnolia.zzchatroom.bean.NewZZChatMessageBan;
import com.calnolia.zzchatroom.bean.P2PMessageBean;
import com.calnolia.zzchatroom.bean.RequestMessage;
import com.calnolia.zzchatroom.bean.ResponMessage;
import com.calnolia.zzchatroom.bean.UploadImageBean;
import com.calnolia.zzchatroom.bean.UploadInfo;
import com.calnolia.zzchatroom.bean.ZZChatMessageBan;
import com.calnolia.zzchatroom.client.Client;
import com.calnolia.zzchatroom.client.ClientOutputThread;
import com.calnolia.zzchatroom.emoji.EmojiKeyboardFragment;
import com.calnolia.zzchatroom.emoji.Emojicon;
import com.calnolia.zzchatroom.emoji.OnEmojiClickListener;
import com.calnolia.zzchatroom.imagezoom.PhotoView;
import com.calnolia.zzchatroom.tran.TranObject;
import com.calnolia.zzchatroom.util.BitmapHelp;
import com.calnolia.zzchatroom.util.DialogUtil;
import com.calnolia.zzchatroom.util.EmojiFilter;
import com.calnolia.zzchatroom.util.EncryptUtil;
import com.calnolia.zzchatroom.util.FileUtil;
import com.calnolia.zzchatroom.util.MyDateUtil;
import com.calnolia.zzchatroom.util.SingleChatHelper;
import com.calnolia.zzchatroom.util.StringUtil;
import com.calnolia.zzchatroom.util.ToolUtils;
import com.calnolia.zzchatroom.util.UploadFile;
import com.calnolia.zzchatroom.util.UploadUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.xmlpull.v1.XmlSerializer;

/**
 * The activity is its own click listener: setOnlistener points each tappable view here, and
 * onClick switches on the view id, not on the field that holds the view.
 */
public class SingleChatRoomActivity extends FragmentActivity implements View.OnClickListener {
	private String receiveId;
	private String receiveName;
	private String headIconName;
	private TextView title;
	private EditText etMessageContent;
	private ImageButton btAdd;
	private Button btSendMessage;
	private SingleChatMsgAdapter mAdapter;
	private Button backHome;
	/**
	 * Display order behind the adapter, ascending by sid once sorted, with unsent beans (sid null)
	 * at the end. The timer, the upload callbacks, MyHandler and saveDataToDatabase all index into
	 * this list, so positions kept in uploadImageMap or Message.arg1 depend on no earlier item
	 * being removed or inserted meanwhile.
	 */
	private List<P2PMessageBean> mList = new ArrayList<P2PMessageBean>();
	/**
	 * These public codes, the private ones further down and the literals 9, 17, 18 used with
	 * mHandler share one what space in MyHandler, so each value must stay distinct.
	 */
	public final static int MESSAGE_TIMEOUT = 7;
	public final static int UPDATE_VIEW = 0;
	public final static int RESEND_FAIL_MESSAGE = 1;
	public final static int UPLOAD_IMAGE_PROGRESS_UPDATE = 3;
	public final static int UPLOAD_IMAGE_PROGRESS_COMPLETE = 4;
	private AppContext appContext;
	private String type;
	private LinearLayout mLlAffix;
	private TextView tvChooseImageAlbum;
	private TextView tvTakeCameraPicture;
	private TextView tvTakeUploadFile;
	private ListView mListView;
	/**
	 * Public static so other screens can read it; onResume resets it to false.
	 */
	public static boolean isShowImageActivity = false;
	private static final String TAG = "SingleChatRoomActivity";
	private static final int RESEND_FAIL_MESSAGE_IMAGE = 5;
	private static final int FILE_CHOOSE_CODE_BACK = 200;
	private LinearLayout headView;
	private HandlerThread handlerThread;
	private Handler childThreadHandler;
	private Dialog pd;
	private PopupWindow pop;
	private PhotoView mPhotoView;
	private BitmapUtils bitmapUtils;
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Thresholds in seconds, compared with parseTimeDiff's result by the timer task: text sends
	 * wait more than 5, image sends more than 30, before being marked failed.
	 */
	private static final int TEXT_OUT_TIME = 5;
	private static final int IMAGE_OUT_TIME = 30;
	public static final int SHOW_IMAGE_DETAIL = 8;
	private static final int DOWNLOAD_FAILED = 20;
	private ImageView imageFace;
	private Dialog progressImgDialog;
	private String cameraImagePath;
	/**
	 * Static so that the static helper saveImageToAttachment can reach the database; it is
	 * assigned in onCreate, so that helper needs an instance of this activity to have been created
	 * first.
	 */
	private static DbUtils mDbUtils;
	private static final ColorDrawable TRANSPARENT_DRAWABLE = new ColorDrawable(android.R.color.transparent);
	/**
	 * saveDataToDatabase keeps at most this many list entries in the database; with 20 entries the
	 * oldest 5 are deleted there.
	 */
	private static final int CACHE_RECORD_COUNT = 15;
	private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Turned off just before the camera or gallery is launched, so the onPause caused by leaving
	 * for the picker skips saving; onActivityResult turns it back on only after a successful image
	 * result.
	 */
	private boolean needSave = true;
	public final EmojiKeyboardFragment keyboardFragment = new EmojiKeyboardFragment();
	/**
	 * Marks of history requests still waiting for a reply; getMessage treats a reply whose
	 * signParent is in this list as history and removes the mark.
	 */
	public List<String> requestHistoryMessageList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views must be bound by findViewById before init, which sets text, adapters and listeners
		// on them.
		setContentView(R.layout.single_chat_activity);
		appContext = (AppContext) getApplicationContext();
		// The database handle is copied before init, because init reads and writes through it at
		// once.
		mDbUtils = appContext.myDbUtils;
		findViewById();
		init();
		pd = DialogUtil.createLoadingDialog(this, "加载数据中..");
		pd.setCancelable(true);
		pd.show();
		mList.clear();
		// The mark is recorded before the request leaves, so the reply, delivered later on the
		// main thread, is recognised as history.
		String randomMark = getRandomMark();
		requestHistoryMessageList.add(randomMark);
		// A sid of 0 asks for the newest history page; refreshContent passes the oldest loaded sid
		// instead to page backwards.
		String requestHistoryMsg = SingleChatHelper.sendGetHistoryMsgToServer(0, randomMark, receiveId, "");
		getData(requestHistoryMsg);
		// Setting this after getData still precedes the reply, because replies come through the
		// main-thread receiver, which cannot run until onCreate returns. An empty first reply then
		// just closes the dialog (code 18) rather than toasting.
		isFirstGetHistory = true;
		// The worker thread is created last; childThreadHandler is only used by send paths that
		// start from user input or handler messages after onCreate has returned.
		createHanderThread();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The receiver is registered here and unregistered in onDestroy, and it feeds every server
		// reply into getMessage.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.calnolia.message");
		registerReceiver(MsgReceiver, intentFilter);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * A single looper thread runs the posted send tasks one after another in posting order,
	 * keeping XML building and getData off the main thread.
	 */
	private void createHanderThread() {
		handlerThread = new HandlerThread("SendMessageThread");
		handlerThread.start();
		Looper looper = handlerThread.getLooper();
		childThreadHandler = new Handler(looper);
	}

	private void init() {
		// Removes the notification posted under id 45, so it does not linger once this chat is
		// open.
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(45);
		receiveId = getIntent().getStringExtra("receiveId");
		// Reports the largest known message sid for this peer before the local unread state is
		// cleared.
		String sendStr = sendMaxMsgSidToServer(SingleChatHelper.getMaxMessageSid());
		Log.d(TAG, "发送最大的消息id到服务器" + sendStr);
		getData(sendStr);
		// Marks the peer's stored messages as read before the adapter is built from mList.
		updateP2PReadedHistoryUnreadCount();
		receiveName = getIntent().getStringExtra("receiveName");
		headIconName = getIntent().getStringExtra("headIconName");
		type = getIntent().getStringExtra("type");
		// Must run before the adapter is built, because the adapter receives headIconName when it
		// is constructed.
		handleEmptyHeadIconName();
		title.setText("与" + receiveName + "聊天中");
		// The adapter holds the same mList object and the activity's mHandler; its image callback
		// opens the preview popup.
		mAdapter = new SingleChatMsgAdapter(SingleChatRoomActivity.this, mList, mHandler, headIconName);
		mAdapter.setCallbackFrom(new SingleChatMsgAdapter.CallBack() {
			@Override
			public void showImage(P2PMessageBean entity) {
				showPreview(entity);
			}
		});
		bitmapUtils = BitmapHelp.getBitmapUtils(this);
		bitmapUtils.configDefaultLoadingImage(R.drawable.image_loading500);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.image_error500);
		// RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4, halving bitmap memory at the
		// cost of alpha.
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
		setOnlistener();
		startTimerTast();
		// Fills the map that turns the first character inside an emoji code into the folder used
		// in img_src below.
		faceTypeMap = SingleChatHelper.initFaceTypeMap(faceTypeMap);
		getSupportFragmentManager().beginTransaction().replace(R.id.emoji_keyboard_fragment, keyboardFragment).commit();
		keyboardFragment.setOnEmojiClickListener(new OnEmojiClickListener() {
			@Override
			public void onEmojiClick(Emojicon v) {
				String str = v.getEmojiStr();
				// For an emoji string "[ab]" this gives substr "ab", faceName "['ab.gif']" and map
				// key "a", so img_src becomes the face folder for "a" followed by "/ab.gif".
				String substr = str.substring(1, str.length() - 1);
				String faceName = "['" + substr + ".gif']";
				String randomMark = getRandomMark();
				// The local bean carries the bracketed faceName, which updateHistoryMessageDb
				// recognises by its "['" and "']" ends as a face.
				P2PMessageBean pbean = buildMessageBean(faceName, randomMark, "0");
				String type = faceTypeMap.get(v.getEmojiStr().substring(1, 2));
				ZZChatMessageBan chatBean = new ZZChatMessageBan();
				chatBean.setVersion("150508");
				chatBean.setType("2");
				chatBean.setSendid(appContext.getLoginUser().getUserEternalId());
				chatBean.setCreate_date(appContext.getProxyDate());
				chatBean.setGuid(randomMark);
				chatBean.setImg_width("");
				chatBean.setImg_height("");
				chatBean.setSid("");
				chatBean.setImg_type("1");
				chatBean.setImg_src("/ChatRoom/images/baiduface/" + type + "/" + substr + ".gif");
				// &amp; is replaced last, so an &amp;lt; in the serialized XML becomes &lt; and
				// not <.
				String messageContent = ZZChatMessageBan.writeXmlStr(chatBean).replace("&lt;", "<")
						.replace("&quot;", "\"").replace("&gt;", ">").replace("&#39;", "'").replace("&apos;", "'")
						.replace("&amp;", "&");
				// Registered before the send is posted, so the timer can time the message out if
				// no acknowledgement removes it.
				sendMessageMap.put(randomMark, pbean);
				mList.add(pbean);
				mAdapter.notifyDataSetChanged();
				sendFaceSuccessMessageToServer(messageContent, randomMark);
			}

			@Override
			public void onDeleteButtonClick(View v) {

			}
		});
	}

	/**
	 * 开启一个5s一次的定时器任务
	 * 
	 */
	private void startTimerTast() {
		// Schedules only when one of the pair is missing, so a running timer is not scheduled
		// twice; after onPause nulls both, a fresh pair is built here.
		if (timer == null || timerTask == null) {
			if (timer == null) {
				timer = new Timer("checkMessageTimeout");
			}
			if (timerTask == null) {
				timerTask = new TimerTask() {
					@Override
					public void run() {
						// 在此检测列表中的每个消息发送是否成功，以及更新发送状态。
						Log.d(TAG, "执行一次超时消息检查");
						// Walks backwards and passes the index as arg1, which MyHandler uses to
						// mark that row failed.
						for (int i = mList.size() - 1; i >= 0; i--) {
							P2PMessageBean bean = mList.get(i);
							// Only beans still in state 0 (sending) and still awaiting an
							// acknowledgement in sendMessageMap are checked; MESSAGE_TIMEOUT sets
							// state 2, so a timed-out bean is reported once.
							if (bean.getIsouttime() == 0 && bean.getFlagstr() != null
									&& sendMessageMap.containsKey(bean.getFlagstr())) {
								if (bean.getMessage_type().equals("0")) {
									// Example: created at 10:00:00 and checked at 10:00:07 gives
									// 7, which exceeds 5, so a text send is reported with arg2 0;
									// an image would need more than 30.
									if (parseTimeDiff(MyDateUtil.getDateEN(),
											sendMessageMap.get(bean.getFlagstr()).getCreatedate()) > TEXT_OUT_TIME) {
										Message message = Message.obtain();
										message.what = MESSAGE_TIMEOUT;
										message.arg1 = i;
										message.arg2 = 0;
										mHandler.sendMessage(message);
									}
								} else if (bean.getMessage_type().equals("1")) {
									if (parseTimeDiff(MyDateUtil.getDateEN(),
											sendMessageMap.get(bean.getFlagstr()).getCreatedate()) > IMAGE_OUT_TIME) {
										Message message = Message.obtain();
										message.what = MESSAGE_TIMEOUT;
										message.arg1 = i;
										message.arg2 = 1;
										mHandler.sendMessage(message);
									}
								}
							}
						}
					}
				};

			}
			// First run is immediate, then one run every 5000 ms on the timer's own thread.
			timer.schedule(timerTask, 0, 1000 * 5);
		}
	}

	/**
	 * 当头像信息为空时，在数据库中获取头像信息。
	 */
	private void handleEmptyHeadIconName() {
		// The Intent may carry no avatar name; the friend row with uid equal to receiveId then
		// supplies it, and a failed or empty lookup leaves it as it was.
		if (headIconName == null || headIconName.equals("")) {
			try {
				FriendBean friendBean = mDbUtils.findFirst(Selector.from(FriendBean.class).where("uid", "=", receiveId));
				if (friendBean != null) {
					headIconName = friendBean.getHeadicon();
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 更新历史消息将未读消息变为已读消息。
	 */
	private void updateP2PReadedHistoryUnreadCount() {
		try {
			// Every stored message sent by this peer is set to status "1", then written back in
			// one updateAll touching only that column.
			List<P2PMessageBean> tList = mDbUtils.findAll(Selector.from(P2PMessageBean.class).where("senderid", "=",
					receiveId));
			if (tList != null) {
				for (P2PMessageBean bean : tList) {
					bean.setStatus("1");
				}
				mDbUtils.updateAll(tList, "status");
			}
			HistoryMessage historyMessage = mDbUtils.findFirst(Selector.from(HistoryMessage.class).where("receiverId",
					"=", receiveId));
			if (historyMessage != null) {
				// Null clears the conversation's unread count, and only that column is updated.
				historyMessage.setUnReadCount(null);
				mDbUtils.update(historyMessage, "unReadCount");
			}
		} catch (DbException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		isShowImageActivity = false;
		// Guards against starting a thread that is already running, which Thread.start would
		// reject.
		if (!handlerThread.isAlive()) {
			handlerThread.start();
		}
		// Rebuilds and restarts the timer that onPause cancelled.
		startTimerTast();
		keyboardFragment.hideEmojiKeyBoard();
	}

	private String getTastTopActivity() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for the single top task and returns its top activity's class name, or null when the
		// list is null.
		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
		if (list != null) {
			return list.get(0).topActivity.getClassName();
		}
		return null;
	}

	@Override
	protected void onRestart() {
		Log.d(TAG, "onrestart");
		super.onRestart();
	}

	@Override
	protected void onPause() {
			if(timer != null){
				timer.cancel();
				// 已取消的定时器和任务不能再次调度，置空后 onResume 时重新创建
				timer = null;
				timerTask = null;
			}
			try {
				// Skipped while needSave is false, which is the case while the camera or gallery
				// picker is in front.
				if (needSave) {
					saveDataToDatabase();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.d(TAG, "保存异常");
			}
		super.onPause();
	}

	/**
	 * 将聊天记录保存到数据库。
	 * @throws Exception
	 */
	private void saveDataToDatabase() throws Exception {
		int listSize = mList.size();
		int removeCount = 0;
		// 本地聊天记录达到一定数量后，删除部分聊天记录。
		if (listSize > CACHE_RECORD_COUNT) {
			// Rows deleted here are only those loaded from the database (id set); the scan stops
			// at the first entry without an id. The in-memory list itself is not trimmed.
			removeCount = listSize - CACHE_RECORD_COUNT;
			for (int i = 0; i < removeCount; i++) {
				if (mList.get(i).getId() != null) {
					String sid = mList.get(i).getSid();
					P2PMessageBean tbean = mDbUtils.findFirst(Selector.from(P2PMessageBean.class).where("sid", "=", sid));
					if (tbean != null) {
						mDbUtils.execNonQuery(new SqlInfo("delete from P2PMessageBean where sid=?", sid));
					}
				} else {
					break;
				}
			}
		}
		// Entries from removeCount on are written; with 20 entries that is indices 5 to 19.
		for (int i = removeCount; i < listSize; i++) {
			P2PMessageBean bean = mList.get(i);
			// A bean with a sid and an empty flagstr came from the server. Split parts share a
			// sid, so the sid plus childDiff pair is checked before saving to avoid duplicates; a
			// bean without childDiff is saved directly.
			if (bean.getSid() != null && StringUtil.isEmpty(bean.getFlagstr())) {
				if (bean.getChildDiff() != null) {
					P2PMessageBean dbImageListBean = mDbUtils.findFirst(Selector.from(P2PMessageBean.class)
							.where("sid", "=", bean.getSid()).and("childDiff", "=", bean.getChildDiff()));
					if (dbImageListBean == null) {
						mDbUtils.save(bean);
					}
				} else {
					mDbUtils.save(bean);
				}
			} else {
				// Locally sent beans are matched by their mark: a new row is inserted, or the
				// existing row receives the server sid, date and state.
				P2PMessageBean tbean = mDbUtils.findFirst(Selector.from(P2PMessageBean.class).where("flagstr", "=",
						bean.getFlagstr()));
				if (tbean == null) {
					// Any send not confirmed (state other than 1) is stored as failed (2), so
					// reopening the chat shows it as failed and not as still sending.
					if (bean.getIsouttime() != 1) {
						bean.setIsouttime(2);
					}
					mDbUtils.save(bean);
				} else {
					tbean.setSid(bean.getSid());
					tbean.setCreatedate(bean.getCreatedate());
					if (bean.getIsouttime() != 1) {
						tbean.setIsouttime(2);
					} else {
						tbean.setIsouttime(1);
					}
					mDbUtils.update(tbean);
				}
			}
		}
		// The last entry becomes the conversation's latest content and date.
		if (listSize > 0) {
			P2PMessageBean p2pMessageBean = mList.get(listSize - 1);
			updateHistoryMessageDb(p2pMessageBean);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onStart, then stops the worker looper.
		unregisterReceiver(MsgReceiver);
		handlerThread.quit();
		timerTask = null;
		timer = null;
	}

	/**
	 * 下拉刷新时请求更多历史聊天记录。
	 */
	private void refreshContent() {
		pd = DialogUtil.createLoadingDialog(this, "加载数据中..");
		pd.setCancelable(true);
		pd.show();
		// mList is sorted ascending by sid, so the first bean with a sid is the oldest loaded one;
		// 0 is used when none has a sid. The sid must be a numeric string for Integer.valueOf.
		int minSid = 0;
		for (P2PMessageBean listBean : mList) {
			if (listBean.getSid() != null) {
				minSid = Integer.valueOf(listBean.getSid());
				break;
			}
		}
		String randomMark = getRandomMark();
		requestHistoryMessageList.add(randomMark);
		String requestHistoryMsg = SingleChatHelper.sendGetHistoryMsgToServer(minSid, randomMark, receiveId, "");
		getData(requestHistoryMsg);
		// An empty reply to this request now shows the no-more-history toast (code 17) instead of
		// closing silently.
		isFirstGetHistory = false;
		Log.d("yan", requestHistoryMsg);
	}
	
	/**
	 * @param dbUtils
	 *            xUtils操作数据库对象
	 * @param sqlInfo
	 *            查询语句
	 * @param list
	 *            结果追加到的列表，为空时新建
	 * @return 查询结果列表
	 */
	public static List<P2PMessageBean> getP2pMessageFDb(DbUtils dbUtils, SqlInfo sqlInfo, List<P2PMessageBean> list) {
		// Maps each row of a raw query to a bean and appends it to list. A new list is made only
		// when the query returned rows data and list was null; on a DbException the given list,
		// possibly null, comes back unchanged.
		List<DbModel> listDbmodel = null;
		try {
			listDbmodel = dbUtils.findDbModelAll(sqlInfo);
		} catch (DbException e) {
			e.printStackTrace();
		}
		if (listDbmodel != null && list == null) {
			list = new ArrayList<P2PMessageBean>();
		}
		if (listDbmodel != null && listDbmodel.size() > 0) {
			for (DbModel dbModel : listDbmodel) {
				P2PMessageBean p2pMessageBean = new P2PMessageBean();
				p2pMessageBean.setSid(dbModel.getString("sid"));
				p2pMessageBean.setCreatedate(dbModel.getString("createdate"));
				p2pMessageBean.setSenderid(dbModel.getString("senderid"));
				p2pMessageBean.setSendername(dbModel.getString("sendername"));
				p2pMessageBean.setReceivename(dbModel.getString("receivename"));
				p2pMessageBean.setReceiverid(dbModel.getString("receiverid"));
				p2pMessageBean.setGroupsid(dbModel.getString("groupsid"));
				p2pMessageBean.setContent_mobile(dbModel.getString("content_mobile"));
				p2pMessageBean.setType(dbModel.getString("type"));
				// A null flagstr is stored as "", which saveDataToDatabase's isEmpty test then
				// treats as a server message.
				p2pMessageBean.setFlagstr((dbModel.getString("flagstr") != null) ? dbModel.getString("flagstr") : "");
				p2pMessageBean.setId(dbModel.getInt("id"));
				p2pMessageBean.setMessage_type(dbModel.getString("message_type"));
				p2pMessageBean.setIsouttime(dbModel.getInt("isouttime"));
				p2pMessageBean.setChildDiff(dbModel.getString("childDiff"));
				p2pMessageBean.setHeadicon(dbModel.getString("headicon"));
				list.add(p2pMessageBean);
			}
			return list;
		}
		return list;
	}

	/**
	 * 客户端接受服务器消息的handler
	 */
	public void getMessage(TranObject msg) {
		if (msg != null) {
			String str = (String) msg.getObject();
			// The payload string is parsed as XML through a byte stream; only type 4 replies are
			// handled.
			InputStream inputStream = new ByteArrayInputStream(str.getBytes());
			switch (msg.getType()) {
			case 4:
				// 接收消息
				ResponMessage message = ResponMessage.parseXml(inputStream);

				// A signParent found in the pending history marks means this reply answers a
				// history request, not a send.
				if (requestHistoryMessageList.contains(message.getSignParent())) {
					requestHistoryMessageList.remove(message.getSignParent());
					swipeRefreshLayout.setRefreshing(false);
					Log.d("yan", "请求历史消息返回" + message.getMsgStr());
					// "[]" is the empty result; otherwise the messages are split into display
					// parts.
					if (!message.getMsgStr().equals("[]")) {
						List<P2PMessageBean> pList = handleServerBackMessage(message.getMsgStr());
						for (P2PMessageBean bean : pList) {
							Log.e("-------message --sid", (new StringBuilder(String.valueOf(bean.getSid()))
									.append("----context====")).append(bean.getContent_mobile()).toString());
							// Older parts are inserted at the front and the following sort by sid
							// puts the whole list back in order, with unsent beans last.
							mList.add(0, bean);
						}
						Collections.sort(mList, comp);
						Message mMsg = Message.obtain();
						mMsg.what = 9;
						Bundle data = new Bundle();
						data.putSerializable("myDatas", (Serializable) mList);
						// newCursorPosition is the count of parts just added, the index of the
						// first previously shown row, so code 9 can keep the view near where it
						// was.
						data.putInt("newCursorPosition", pList.size());
						mMsg.setData(data);
						mHandler.sendMessage(mMsg);
					} else {
						// Code 18 only closes the dialog on the first request; code 17 also tells
						// the user there is no more history.
						if (isFirstGetHistory) {
							Message mMsg = Message.obtain();
							mMsg.what = 18;
							mHandler.sendMessage(mMsg);
						} else {
							Message mMsg = Message.obtain();
							mMsg.what = 17;
							mHandler.sendMessage(mMsg);
						}
					}
					// Re-enables pull to refresh, which onRefresh disabled so that only one
					// history request runs at a time.
					swipeRefreshLayout.setEnabled(true);
				} else {
					// A JSON body beginning with a sid field is an acknowledgement of one of this
					// screen's sends; anything else is tried as new incoming messages.
					if (message.getMsgStr().startsWith("{\"sid")) {
						Log.d(TAG, "返回" + message.getMsgStr());
						handleServerSuccessMessage(message);
					} else {
						handleNewChatServerMessage(message);
					}
				}
				break;
			}
		}
	}

	/**
	 * 处理关于历史消息的返回结果
	 */
	private List<P2PMessageBean> handleServerBackMessage(String msgStr) {
		// Returns an empty list, never null, when the JSON array cannot be parsed or holds no
		// content.
		List<P2PMessageBean> saveList = new ArrayList<P2PMessageBean>();
		List<P2PMessageBean> parselist = JSON.parseArray(msgStr, P2PMessageBean.class);
		if (parselist != null) {
			for (P2PMessageBean bean : parselist) {
				String content = bean.getContent_mobile();
				if (content != null) {
					// The content is XML made of parts: type 0 text, 1 image, 3 link; other types
					// are ignored.
					NewZZChatMessageBan ban = NewZZChatMessageBan.parseXmlStrPull(content);
					List<NewZZChatMessageBan.type> list = ban.getContentList();
					String textString = null;
					int k;
					int size = list.size();
					// Adjacent text parts are joined and named by the index of the last one. Parts
					// [text "a", text "b", image, text "c"] become txt1 "ab", img2 and txt3 "c",
					// all sharing the server sid.
					for (k = 0; k < size; k++) {
						NewZZChatMessageBan.type mtype = list.get(k);
						if (mtype.getType() == 0) {
							// 如果下一个不是文字
							NewZZChatMessageBan.Text text = (NewZZChatMessageBan.Text) mtype;
							String txtSid;
							P2PMessageBean textBean;
							// A text part followed by a non-text part closes the run and resets
							// the buffer; a trailing run is closed when k reaches the last index.
							if (k + 1 < size && list.get(k + 1).getType() != 0) {
								if (textString == null) {
									textString = text.text;
								} else {
									textString = textString + text.text;
								}
								txtSid = "txt" + k;
								textBean = buildMessageBeanRelyOther(bean, txtSid, textString, "0");
								saveList.add(textBean);
								textString = null;
							} else {
								if (textString == null) {
									textString = text.text;
								} else {
									textString = textString + text.text;
								}
								if (k == size - 1) {
									txtSid = "txt" + k;
									textBean = buildMessageBeanRelyOther(bean, txtSid, textString, "0");
									saveList.add(textBean);
								}
							}
						} else if (mtype.getType() == 1) {
							NewZZChatMessageBan.Image image = (NewZZChatMessageBan.Image) mtype;
							String imageAdd;
							// childDiff such as "img2" keeps parts of one server message apart;
							// the attachment row is keyed by the sid and this value.
							String imgSid = "img" + k;
							saveImageToAttachment(bean, image, imgSid);
							// The thumbnail is preferred when present, with the full source as
							// fallback.
							if (!image.img_thumbsrc.equals("")) {
								imageAdd = image.img_thumbsrc;
							} else {
								imageAdd = image.img_src;
							}
							P2PMessageBean imgbean = null;
							// img_type "1" is a built-in face and becomes message type "0"; other
							// images become type "1".
							if (image.img_type.equals("1")) {
								// 为系统表情
								imgbean = buildMessageBeanRelyOther(bean, imgSid, imageAdd, "0");
							} else {
								imgbean = buildMessageBeanRelyOther(bean, imgSid, imageAdd, "1");
							}
							saveList.add(imgbean);
						} else if (mtype.getType() == 3) {
							// A link part is kept as its url_src with message type "3".
							String uriSid = "url" + k;
							NewZZChatMessageBan.Url url = (NewZZChatMessageBan.Url) mtype;
							P2PMessageBean imgbean = buildMessageBeanRelyOther(bean, uriSid, url.url_src, "3");
							saveList.add(imgbean);
						}

					}
				}
			}
			return saveList;
		} else {
			return saveList;
		}
	}

	private void handleNewChatServerMessage(ResponMessage message) {
		String msgStr = message.getMsgStr();
		// Only messages from the current peer are taken from the push, because parseFm keys into
		// it by receiveId.
		List<P2PMessageBean> lists = parseFm(msgStr, receiveId);
		if (lists != null && lists.size() > 0) {
			boolean flag;
			for (P2PMessageBean bean : lists) {
				if (bean != null && bean.getSid() != null) {
					String sid = bean.getSid();
					flag = false;
					// A part already in the list with the same sid and childDiff is skipped, so a
					// repeated push is not shown twice.
					for (P2PMessageBean pb : mList) {
						if (pb.getSid() != null && pb.getSid().equals(sid) && pb.getChildDiff() != null
								&& bean.getChildDiff() != null) {
							if (pb.getChildDiff().equals(bean.getChildDiff())) {
								flag = true;
							}
						}
					}
					if (!flag) {
						// Received parts are final (state 1), so the timer and save logic treat
						// them as confirmed.
						bean.setIsouttime(1);
						bean.setGroupsid("0");
						if (bean != null) {
							mList.add(bean);
						}
						Log.d(TAG, "发送的最大sid---" + bean.getSid());
						// Each new part's sid becomes the app-wide maximum sid, which init later
						// reports to the server.
						AppContext.maxMessageSid = bean.getSid();
						updateView();
					}

				}
			}
		}
	}

	/**
	 * 通知主线程刷新消息列表
	 */
	private void updateView() {
		// Posting lets list changes made in receive paths be redrawn on mHandler's thread in order
		// with the other messages.
		Message message = Message.obtain();
		message.what = UPDATE_VIEW;
		mHandler.sendMessage(message);
	}
	
	public List<P2PMessageBean> parseFm(String msgStr, String senderId) {
		List<P2PMessageBean> lists = new ArrayList<P2PMessageBean>();
		Log.d(TAG, "收到的消息信息：" + msgStr);
		// A body of "1" yields null, and JSON that fails to parse also yields null; callers check
		// for both null and empty.
		if (msgStr.equals("1")) {
			lists = null;
		} else {
			JSONObject jsonObject;
			try {
				jsonObject = JSON.parseObject(msgStr);
			} catch (Exception e) {
				return null;
			}
			// The "fm" object maps sender ids to JSON arrays whose items are themselves JSON
			// strings of messages, so each one is parsed twice.
			String fmString = jsonObject.getString("fm");
			if (fmString != null) {
				JSONObject msgString = (JSONObject) JSON.parse(fmString);
				String fmStr = msgString.getString(senderId);
				List<String> strList = JSON.parseArray(fmStr, String.class);
				if (strList != null) {
					for (String s : strList) {
						P2PMessageBean p2pMessageBean = JSON.parseObject(s, P2PMessageBean.class);
						// Incoming messages take the peer's display name from the Intent and start
						// as confirmed (state 1), which every split part copies.
						p2pMessageBean.setSendername(receiveName);
						p2pMessageBean.setIsouttime(1);
						String xmlstr = p2pMessageBean.getContent_mobile();
						NewZZChatMessageBan newZZChatMessageBan = NewZZChatMessageBan.parseXmlStrPull(xmlstr);
						List<NewZZChatMessageBan.type> list = newZZChatMessageBan.getContentList();
						String textString = null;
						int k;
						int size = list.size();
						for (k = 0; k < size; k++) {
							NewZZChatMessageBan.type mtype = list.get(k);
							if (mtype.getType() == 0) {
								// 如果下一个不是文字
								NewZZChatMessageBan.Text text = (NewZZChatMessageBan.Text) mtype;
								String txtSid;
								P2PMessageBean textBean;
								if (k + 1 < size && list.get(k + 1).getType() != 0) {
									if (textString == null) {
										textString = text.text;
									} else {
										textString = textString + text.text;
									}
									txtSid = "txt" + k;
									textBean = buildMessageBeanRelyOther(p2pMessageBean, txtSid, textString, "0");
									lists.add(textBean);
									textString = null;
								} else {
									if (textString == null) {
										textString = text.text;
									} else {
										textString = textString + text.text;
									}
									if (k == size - 1) {
										txtSid = "txt" + k;
										textBean = buildMessageBeanRelyOther(p2pMessageBean, txtSid, textString, "0");
										lists.add(textBean);
									}
								}
							} else if (mtype.getType() == 1) {
								NewZZChatMessageBan.Image image = (NewZZChatMessageBan.Image) mtype;
								String imageAdd;
								String imgSid = "img" + k;
								saveImageToAttachment(p2pMessageBean, image, imgSid);
								if (!image.img_thumbsrc.equals("")) {
									imageAdd = image.img_thumbsrc;
								} else {
									imageAdd = image.img_src;
								}
								P2PMessageBean imgbean = null;
								if (image.img_type.equals("1")) {
									// 为系统表情
									imgbean = buildMessageBeanRelyOther(p2pMessageBean, imgSid, imageAdd, "0");
								} else {
									imgbean = buildMessageBeanRelyOther(p2pMessageBean, imgSid, imageAdd, "1");
								}
								lists.add(imgbean);
							} else if (mtype.getType() == 3) {
								String uriSid = "url" + k;
								NewZZChatMessageBan.Url url = (NewZZChatMessageBan.Url) mtype;
								P2PMessageBean imgbean = buildMessageBeanRelyOther(p2pMessageBean, uriSid,
										url.url_src, "3");
								lists.add(imgbean);
							}
						}
					}
				}
			}
		}
		return lists;
	}

	/**
	 * 将图片附件信息保存到数据库（已存在时跳过）
	 */
	public static void saveImageToAttachment(P2PMessageBean p2pMessageBean, NewZZChatMessageBan.Image image,
			String imgSid) {
		AttachmentBean existing = null;
		try {
			// The attachment key is the message sid joined to the part name, e.g. "88,img2"; an
			// existing row stops a second insert when the same history is loaded again.
			existing = mDbUtils.findFirst(Selector.from(AttachmentBean.class).where("messagesid", "=",
					p2pMessageBean.getSid() + "," + imgSid));
		} catch (DbException e) {
			e.printStackTrace();
		}
		if (existing == null) {
			AttachmentBean attachment = new AttachmentBean();
			attachment.setSrc(image.img_src);
			// The attachment sid is cut from img_src after "sid=" up to "&mode" or the end, so
			// "x?act=a&sid=77&mode=7" gives "77", as does "x?sid=77".
			int start = image.img_src.indexOf("sid=") + 4;
			int end = image.img_src.indexOf("&mode");
			if (end != -1) {
				attachment.setSid(image.img_src.substring(start, end));
			} else {
				attachment.setSid(image.img_src.substring(start));
			}
			// Empty attributes are left unset instead of being stored as "".
			if (!"".equals(image.img_height)) {
				attachment.setHeight(image.img_height);
			}
			if (!"".equals(image.img_width)) {
				attachment.setWidth(image.img_width);
			}
			if (!"".equals(image.img_md5)) {
				attachment.setMd5(image.img_md5);
			}
			if (!"".equals(image.img_thumbsrc)) {
				attachment.setThumbsrc(image.img_thumbsrc);
			}
			if (!"".equals(image.img_type)) {
				attachment.setType(image.img_type);
			}
			attachment.setMessagesid(p2pMessageBean.getSid() + "," + imgSid);
			try {
				mDbUtils.save(attachment);
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Copies the parent message's identity fields onto a new part bean; the sid is shared and
	 * childDiff tells parts apart. Flagstr is not copied, so parts count as server messages when
	 * saved.
	 */
	public static P2PMessageBean buildMessageBeanRelyOther(P2PMessageBean p2pMessageBean, String childDiff,
			String content, String type) {
		P2PMessageBean imgbean;
		imgbean = new P2PMessageBean();
		imgbean.setSid(p2pMessageBean.getSid());
		imgbean.setContent_mobile(content);
		imgbean.setCreatedate(p2pMessageBean.getCreatedate());
		imgbean.setReceivename(p2pMessageBean.getReceivename());
		imgbean.setReceiverid(p2pMessageBean.getReceiverid());
		imgbean.setSenderid(p2pMessageBean.getSenderid());
		imgbean.setSendername(p2pMessageBean.getSendername());
		imgbean.setGroupsid(p2pMessageBean.getGroupsid());
		imgbean.setMessage_type(type);
		imgbean.setStatus(p2pMessageBean.getStatus());
		imgbean.setType(p2pMessageBean.getType());
		imgbean.setChildDiff(childDiff);
		imgbean.setIsouttime(p2pMessageBean.getIsouttime());
		return imgbean;
	}

	private void handleServerSuccessMessage(ResponMessage message) {
		String key = message.getSignParent();
		// Searching from the end finds the matching pending bean quickly, since fresh sends sit at
		// the tail.
		for (int i = mList.size() - 1; i >= 0; i--) {
			P2PMessageBean bean = mList.get(i);
			if (key.equals(bean.getFlagstr())) {
				JSONObject jo = new JSONObject();
				jo = JSON.parseObject(message.getMsgStr());
				bean.setCreatedate(jo.getString("createdate"));
				bean.setType(jo.getString("type"));
				bean.setSid(jo.getString("sid"));
				// State 1 stops the timer from timing the bean out, and removing the mark below
				// stops it being checked at all.
				bean.setIsouttime(1);
				updateView();
				sendMessageMap.remove(key);
				break;
			}
		}
	}

	/**
	 * @param firstDate
	 * @param secondDate
	 * @return 两个时间之差中的秒数部分，解析失败时返回50
	 */
	private int parseTimeDiff(String firstDate, String secondDate) {
		// The pattern matches the "yyyy-MM-dd HH:mm:ss" strings compared here; each call makes its
		// own formatter.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		int i;
		try {
			Date now = df.parse(firstDate);
			Date date = df.parse(secondDate);
			// Only the seconds part of the gap is returned: 10:00:00 against 10:01:05 gives l
			// 65000, min 1 and s 5, so the result is 5.
			long l = now.getTime() - date.getTime();
			long day = l / (24 * 60 * 60 * 1000);
			long hour = (l / (60 * 60 * 1000) - day * 24);
			long min = ((l / (60 * 1000)) - day * 24 * 60 - hour * 60);
			long s = (l / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);
			System.out.println("" + day + "天" + hour + "小时" + min + "分" + s + "秒");
			i = (int) s;
		} catch (ParseException e) {
			// 50 exceeds both timeouts, so an unparsable date marks the message as timed out on
			// the next check.
			i = 50;
			e.printStackTrace();
		}
		return i;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.image_face:
			// The attachment panel and the emoji keyboard are toggled so that at most one of them
			// stays open, and the soft keyboard is hidden first.
			if (mLlAffix.isShown()) {
				mLlAffix.setVisibility(View.GONE);
			}
			InputMethodManager manager1 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			manager1.hideSoftInputFromWindow(view.getWindowToken(), 0);
			if (!keyboardFragment.isShow()) {
				keyboardFragment.showEmojiKeyBoard();
				InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				manager.hideSoftInputFromWindow(view.getWindowToken(), 0);

			} else {
				keyboardFragment.hideEmojiKeyBoard();
			}
			break;
		case R.id.bt_add:
			if (keyboardFragment.isShow()) {
				keyboardFragment.hideEmojiKeyBoard();
			}
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(view.getWindowToken(), 0);
			if (mLlAffix.isShown()) {
				mLlAffix.setVisibility(View.GONE);
			} else {
				mLlAffix.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.et_msg:
			if (mLlAffix.isShown()) {
				mLlAffix.setVisibility(View.GONE);
			}
			break;
		case R.id.bt_send:
			// Empty input after trimming only shows a toast; input that becomes empty after
			// EmojiFilter is cleared without sending.
			String msg = etMessageContent.getText().toString().trim();
			if (msg.length() == 0) {
				Toast.makeText(this, "请输入消息内容", Toast.LENGTH_SHORT).show();
			} else {
				msg = EmojiFilter.filterEmoji(msg);
				if (msg.length() > 0) {
					String mark;
					mark = getRandomMark();
					// 发送消息
					P2PMessageBean tempbean = buildMessageBean(msg, mark, "0");
					// The bean is shown before it is sent, then tracked by its mark until the
					// acknowledgement arrives or the timer fails it.
					mList.add(tempbean);
					mAdapter.notifyDataSetChanged();
					mListView.setSelection(mList.size() - 1);
					sendMessageMap.put(mark, tempbean);
					sendChatMessage(msg, mark);
					etMessageContent.setText("");
					// A full redraw through mHandler also scrolls to the new last row.
					updateView();
				} else {
					etMessageContent.setText("");
				}
			}
			break;
		case R.id.tv_chatmain_affix_take_picture:
			// Scrolls to the end before leaving, so the placeholder added on return is in view.
			mListView.setSelection(mList.size() - 1);
			startTakePhoto();
			if (mLlAffix.isShown()) {
				mLlAffix.setVisibility(View.GONE);
			}
			break;
		case R.id.tv_chatmain_affix_album:
			mListView.setSelection(mList.size() - 1);
			startImagePick();
			if (mLlAffix.isShown()) {
				mLlAffix.setVisibility(View.GONE);
			}
			break;
		case R.id.tv_chatmain_affix_file:
			// Any openable file type may be chosen; the result code 200 has no branch in
			// onActivityResult.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("*/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			try {
				startActivityForResult(Intent.createChooser(intent, "请选择文件"), FILE_CHOOSE_CODE_BACK);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, "未找到文件管理器", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.back_home:
			finish();
			break;
		}
	}

	private String getRandomMark() {
		// n lies from 10000000 to 109999999; its decimal string goes through
		// EncryptUtil.get32MD5Str and is upper-cased into the mark that ties a bean to its server
		// reply.
		int n = 10000000 + (int) (Math.random() * 100000000);
		String str = EncryptUtil.get32MD5Str(String.valueOf(n)).toUpperCase(Locale.CHINESE);
		return str;
	}

	private void sendChatMessage(final String msg, final String flagstr) {
		childThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				// Both the body and the request are built on the worker thread, then handed to the
				// client output thread.
				String messageContent = buildMessageBody(msg, flagstr);
				String sendStr = sendP2pMessageToServer(messageContent, flagstr);
				Log.d(TAG, sendStr);
				getData(sendStr);
			}
		});
	}

	/**
	 * 构建一条本地待发送的消息
	 */
	private P2PMessageBean buildMessageBean(final String msg, String mark, String messageType) {
		P2PMessageBean tempbean = new P2PMessageBean();
		tempbean.setSid(null);
		tempbean.setContent_mobile(msg);
		tempbean.setSenderid(appContext.getLoginUser().getUserEternalId());
		tempbean.setSendername(appContext.getLoginUser().getUserShowName());
		tempbean.setReceivename(receiveName);
		tempbean.setReceiverid(receiveId);
		// 此处是为了判断发送消息是否成功
		tempbean.setFlagstr(mark);
		// The creation time is what the timer measures against, through sendMessageMap.
		tempbean.setCreatedate(MyDateUtil.getDateEN());
		tempbean.setGroupsid(null);
		tempbean.setType(null);
		// 0为文本消息，1为图片消息
		tempbean.setMessage_type(messageType);
		// State 0 means sending; 1 confirmed, 2 failed, 3 waiting to upload are set elsewhere.
		tempbean.setIsouttime(0);
		tempbean.setHeadicon(headIconName);
		return tempbean;
	}

	private String buildMessageBody(String msg, String mark) {
		ZZChatMessageBan chatBean = new ZZChatMessageBan();
		chatBean.setVersion("150508");
		// The chat type from the Intent is used when present, with "2" as the default.
		if (type == null) {
			chatBean.setType("2");
		} else {
			chatBean.setType(type);
		}
		chatBean.setSendid(appContext.getLoginUser().getUserEternalId());
		chatBean.setCreate_date(appContext.getProxyDate());
		chatBean.setGuid(mark);
		// Angle brackets in user text are escaped before serialization, and the undoing below ends
		// with &amp;, so the text keeps its &lt; and &gt; form.
		chatBean.setText(msg.replace("<", "&lt;").replace(">", "&gt;"));
		String messageContent = ZZChatMessageBan.writeXmlStr(chatBean).replace("&lt;", "<").replace("&quot;", "\"")
				.replace("&gt;", ">").replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
		return messageContent;
	}

	private String buildImageMessageBody(String sid, String mark, String imgPath) {
		ZZChatMessageBan chatBean = new ZZChatMessageBan();
		chatBean.setVersion("150508");
		chatBean.setType("2");
		chatBean.setSendid(appContext.getLoginUser().getUserEternalId());
		chatBean.setCreate_date(appContext.getProxyDate());
		chatBean.setGuid(mark);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Reads only the image bounds without decoding pixels; if the file cannot be decoded,
		// Android reports the width and height as -1.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imgPath, options);
		chatBean.setImg_width(String.valueOf(options.outWidth));
		chatBean.setImg_height(String.valueOf(options.outHeight));
		chatBean.setSid(sid);
		String messageContent = ZZChatMessageBan.writeXmlStr(chatBean).replace("&lt;", "<").replace("&quot;", "\"")
				.replace("&gt;", ">").replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
		return messageContent;
	}

	/**
	 * 用最后一条消息更新历史会话记录
	 * 
	 * @param tempbean
	 */
	private void updateHistoryMessageDb(P2PMessageBean tempbean) {
		String chatPersons;
		// The key puts the peer first and the login user second: for user U and peer P, both P to
		// U and U to P give "P,U", so one row serves both directions.
		if (tempbean.getReceiverid().equals(appContext.user.getUserEternalId())) {
			chatPersons = tempbean.getSenderid() + "," + tempbean.getReceiverid();
		} else {
			chatPersons = tempbean.getReceiverid() + "," + tempbean.getSenderid();
		}
		try {
			HistoryMessage historyMessage = mDbUtils.findFirst(Selector.from(HistoryMessage.class).where("chatPersons",
					"=", chatPersons));
			String content_mobile = tempbean.getContent_mobile();
			// Local paths and server "file..." links are summarised as an image label, and
			// "['...']" face codes as a face label.
			if (content_mobile.startsWith("/storage/") || content_mobile.startsWith("file")) {
				content_mobile = "图片";
			}
			if (content_mobile.startsWith("['") && content_mobile.endsWith("']")) {
				content_mobile = "表情";
			}
			if (historyMessage == null) {
				HistoryMessage newHistoryMessage = new HistoryMessage();
				newHistoryMessage.setLastChatContent(content_mobile);
				newHistoryMessage.setLastChatDate(tempbean.getCreatedate());
				if (tempbean.getReceiverid().equals(appContext.getLoginUser().getUserEternalId())) {
					newHistoryMessage.setReceiverId(tempbean.getSenderid());
					newHistoryMessage.setReceiverName(tempbean.getSendername());
				} else {
					newHistoryMessage.setReceiverName(receiveName);
					newHistoryMessage.setReceiverId(receiveId);
				}
				newHistoryMessage.setChatPersons(chatPersons);
				newHistoryMessage.setHeadIconName(tempbean.getHeadicon());
				mDbUtils.save(newHistoryMessage);
			} else {
				historyMessage.setLastChatContent(content_mobile);
				historyMessage.setLastChatDate(tempbean.getCreatedate());
				if (tempbean.getReceiverid().equals(appContext.getLoginUser().getUserEternalId())) {
					historyMessage.setReceiverId(receiveId);
					historyMessage.setReceiverName(receiveName);
				} else {
					historyMessage.setReceiverName(tempbean.getReceivename());
					historyMessage.setReceiverId(tempbean.getReceiverid());
				}
				historyMessage.setHeadIconName(tempbean.getHeadicon());
				mDbUtils.update(historyMessage);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	private void getData(String msginfo) {
		// Requests go out only while the client runs; each is wrapped in a type 3 TranObject and
		// encrypted before the output thread receives it.
		if (appContext.isClientStart()) {
			Client client = appContext.getClient();
			ClientOutputThread out = client.getClientOutputThread();
			TranObject<String> o = new TranObject<String>(3);
			String encryptStr = EncryptUtil.getEncryptMsgString(3, "ZZCHAT0001", msginfo);
			o.setObject(encryptStr);
			out.setMsg(o);
		} else {
			Toast.makeText(this, "亲，您的网络可能出问题了哦", Toast.LENGTH_SHORT).show();
		}
	}

	private String sendP2pMessageToServer(String msginfo, String flag) {
		RequestMessage requestMessage = new RequestMessage();
		requestMessage.setType("3");
		requestMessage.setVersion("150508");
		// The mark goes out as signCurrent, and handleServerSuccessMessage matches replies by
		// comparing their signParent with the bean's flagstr.
		requestMessage.setSignCurrent(flag);
		requestMessage.setSignParent("");
		requestMessage.setMarkCurrent("ZZCHAT0001");
		requestMessage.setPageId(appContext.pageId);
		requestMessage.setfUid(appContext.getLoginUser().getUserEternalId());
		requestMessage.setAct("sendp2pmsg");
		requestMessage.setDeviceType("3");
		requestMessage.setReceiverId(receiveId);
		requestMessage.setReceiverName(receiveName);
		requestMessage.setCheckuid(appContext.getLoginUser().getUserEternalId());
		requestMessage.setContent(msginfo);
		String str = RequestMessage.writeXmlStr(requestMessage);
		return str;
	}

	private void findViewById() {
		etMessageContent = (EditText) findViewById(R.id.et_msg);
		btAdd = (ImageButton) findViewById(R.id.bt_add);
		btSendMessage = (Button) findViewById(R.id.bt_send);
		mListView = (ListView) findViewById(R.id.lv_msgwindow);
		backHome = (Button) findViewById(R.id.back_home);
		backHome.setVisibility(View.VISIBLE);
		mLlAffix = (LinearLayout) findViewById(R.id.ll_chatmain_affix);
		// These two fields hold swapped views (take_picture and album), which is harmless because
		// onClick dispatches by view id.
		tvChooseImageAlbum = (TextView) mLlAffix.findViewById(R.id.tv_chatmain_affix_take_picture);
		tvTakeCameraPicture = (TextView) mLlAffix.findViewById(R.id.tv_chatmain_affix_album);
		tvTakeUploadFile = (TextView) mLlAffix.findViewById(R.id.tv_chatmain_affix_file);
		headView = (LinearLayout) findViewById(R.id.head_view);
		headView.setVisibility(View.VISIBLE);
		imageFace = (ImageView) findViewById(R.id.image_face);
		title = (TextView) headView.findViewById(R.id.head_text_title);
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.single_chat_swipe_refresh_layout);

	}

	private void setOnlistener() {
		backHome.setOnClickListener(this);
		tvChooseImageAlbum.setOnClickListener(this);
		tvTakeCameraPicture.setOnClickListener(this);
		tvTakeUploadFile.setOnClickListener(this);
		etMessageContent.setOnClickListener(this);
		btAdd.setOnClickListener(this);
		btSendMessage.setOnClickListener(this);
		imageFace.setOnClickListener(this);
		swipeRefreshLayout.setColorSchemeResources(R.color.swipe_blue, R.color.swipe_green, R.color.swipe_orange);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Disabling the layout blocks another pull until getMessage handles the history
				// reply and re-enables it.
				swipeRefreshLayout.setRefreshing(true);
				swipeRefreshLayout.setEnabled(false);
				refreshContent();
			}
		});
	}

	@SuppressWarnings("unused")
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// The bean arrives by value in the Bundle and arg1 is its current row. The old row is
			// removed and the copy appended in state 3 with a fresh time, so the upload record's
			// position must move to the end.
			case RESEND_FAIL_MESSAGE_IMAGE:
				// 重新发送失败图片消息
				P2PMessageBean imageBean = (P2PMessageBean) msg.getData().getSerializable("message_bean");
				P2PMessageBean tempBean = mList.get(msg.arg1);
				mList.remove(tempBean);
				imageBean.setIsouttime(3);
				imageBean.setId(null);
				imageBean.setCreatedate(MyDateUtil.getDateEN());
				mList.add(imageBean);
				mAdapter.notifyDataSetChanged();
				sendMessageMap.remove(imageBean.getFlagstr());
				sendMessageMap.put(imageBean.getFlagstr(), imageBean);
				// Without an upload record, for example after the activity restarted, a new one is
				// made for the appended row.
				if (!uploadImageMap.containsKey(imageBean.getFlagstr())) {
					UploadImageBean uploadImage = new UploadImageBean();
					uploadImage.setImageProgress(0);
					uploadImage.setImagePosition(mList.size() - 1);// 用于发送失败图片的重新发送。
					uploadImage.setImagePath(imageBean.getContent_mobile());
					uploadImageMap.put(imageBean.getFlagstr(), uploadImage);
				} else {
					UploadImageBean uploadImage = uploadImageMap.get(imageBean.getFlagstr());
					// Rows after the removed one shift up by one, so stored positions greater than
					// arg1 are lowered to match.
					if (uploadImage.getImagePosition() < mList.size() - 1) {
						Log.d(TAG, "当前点击的位置是:" + uploadImage.getImagePosition());
						Set<Map.Entry<String, UploadImageBean>> entrySet = uploadImageMap.entrySet();
						for (Map.Entry<String, UploadImageBean> entry : entrySet) {
							int position = entry.getValue().getImagePosition();
							if (position > msg.arg1) {
								entry.getValue().setImagePosition(position - 1);
							}
						}
					} else {
						Log.d(TAG, "当前点击的位置是:最后一个");
					}
					uploadImage.setImagePosition(mList.size() - 1);// 用于发送失败图片的重新发送。
					// After an earlier failure the file is copied under a new random name and the
					// copy is uploaded instead.
					int failCount = uploadImage.getFailCount();
					if (failCount > 0) {
						ToolUtils.showToast(SingleChatRoomActivity.this, "上传多次失败,将重新定义文件上传属性，继续发送");
						try {
							String newFileName = changeFileName(imageBean.getContent_mobile());
							imageBean.setIsouttime(3);
							imageBean.setContent_mobile(newFileName);
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(SingleChatRoomActivity.this, "重新上传失败", Toast.LENGTH_SHORT).show();
						}
					}
				}
				// Starts only if nothing is uploading; otherwise uploadSuccess picks the queued
				// record up later.
				if (!getIsUploadingImageInMap()) {
					uploadImage(imageBean.getContent_mobile(), imageBean.getFlagstr());
				}
				break;
			case UPDATE_VIEW:
				// Resetting the adapter and selecting the last row redraws the list and keeps it
				// scrolled to the bottom.
				mListView.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
				mListView.setSelection(mAdapter.getCount() - 1);
				break;
			case RESEND_FAIL_MESSAGE:
				// 发送消息超时后的处理--重新发送
				P2PMessageBean bean1 = (P2PMessageBean) msg.getData().getSerializable("message_bean");
				// A saved row for the failed send is deleted, because the resend gets a new row
				// when saveDataToDatabase runs.
				if (bean1.getId() != null) {
					try {
						mDbUtils.execNonQuery("delete from P2PMessageBean where id =" + bean1.getId());
					} catch (DbException e) {
						e.printStackTrace();
					}
				}
				sendMessageMap.remove(bean1.getFlagstr());
				sendMessageMap.put(bean1.getFlagstr(), bean1);
				// The matching bean moves to the end with its sid cleared and state 0, so the
				// timer watches it again.
				for (P2PMessageBean pbean : mList) {
					if (pbean.getFlagstr() != null && pbean.getFlagstr().equals(bean1.getFlagstr())) {
						mList.remove(pbean);
						pbean.setSid(null);
						pbean.setIsouttime(0);
						mList.add(pbean);
						break;
					}
				}
				final P2PMessageBean bean = bean1;
				childThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						String messageContent = buildMessageBody(bean.getContent_mobile(), bean.getFlagstr());
						String sendStr = sendP2pMessageToServer(messageContent, bean.getFlagstr());
						getData(sendStr);
					}
				});
				mAdapter.notifyDataSetChanged();
				break;
			case UPLOAD_IMAGE_PROGRESS_UPDATE:
				// 更新图片上传进度
				View childAt = mListView.getChildAt(msg.arg1 - mListView.getFirstVisiblePosition());
				if (childAt != null) {
					TextView myTv = (TextView) childAt.findViewById(R.id.upload_progress);
					ImageView imageView = (ImageView) childAt.findViewById(R.id.loading_right_image);
					if (myTv != null) {
						myTv.setText(msg.arg2 + "%");
						imageView.setBackgroundResource(R.drawable.loading1);
					}
				}
				break;
			case UPLOAD_IMAGE_PROGRESS_COMPLETE:
				View child = mListView.getChildAt(msg.arg1 - mListView.getFirstVisiblePosition());
				if (child != null) {
					TextView myTv = (TextView) child.findViewById(R.id.upload_progress);
					ImageView imageView = (ImageView) child.findViewById(R.id.loading_right_image);
					if (myTv != null) {
						myTv.setText("");
						imageView.setVisibility(View.GONE);
					}
				}
				break;
			case UPLOAD_IMAGE_FAIL:
				// Marks the row failed so the adapter can show it as such on the next redraw.
				P2PMessageBean bean2 = mList.get(msg.arg1);
				bean2.setIsouttime(2);
				mAdapter.notifyDataSetChanged();
				break;
			case 9:
				// 历史消息返回后刷新列表
				Bundle data = msg.getData();
				@SuppressWarnings("unchecked")
				List<P2PMessageBean> myDatas = (List<P2PMessageBean>) data.getSerializable("myDatas");
				// The deserialized list replaces the field; selecting newCursorPosition with a 1
				// px offset leaves the rows already on screen below the inserted older ones.
				mList = null;
				mList = myDatas;
				int newCursorPosition = data.getInt("newCursorPosition");
				mListView.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
				mListView.setSelectionFromTop(newCursorPosition, 1);
				swipeRefreshLayout.setRefreshing(false);
				if (pd.isShowing()) {
					pd.dismiss();
				}
				break;
			case MESSAGE_TIMEOUT:
				ImageView image = null;
				((P2PMessageBean) mList.get(msg.arg1)).setIsouttime(2);
				View messageView = mListView.getChildAt(msg.arg1 - mListView.getFirstVisiblePosition());
				if (messageView != null) {
					if (msg.arg2 == 0) {
						image = (ImageView) messageView.findViewById(R.id.loading_right);
					} else if (msg.arg2 == 1) {
						image = (ImageView) messageView.findViewById(R.id.loading_right_image);
					}
					if (image != null) {
						Log.d(TAG, "检查一条信息发送失败");
						image.setBackgroundResource(R.drawable.send_fail);
						image.clearAnimation();
					}
				}
				break;
			case SHOW_IMAGE_DETAIL:
				Bundle bundle = msg.getData();
				// The full URL is stored under the "path" key and shown in the preview popup's
				// PhotoView.
				String imgSrc = bundle.getString("path");
				String path = bundle.getString("imgSrc");
				if (progressImgDialog.isShowing()) {
					progressImgDialog.dismiss();
				}
				bitmapUtils.display(mPhotoView, imgSrc, new CustomBitmapLoadCallBack());
				break;
			case DOWNLOAD_FAILED:
				progressImgDialog.dismiss();
				Toast.makeText(SingleChatRoomActivity.this, "图片下载失败", Toast.LENGTH_SHORT).show();
				pop.dismiss();
				break;
			case 17:
				// 没有更多历史消息
				if (pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(SingleChatRoomActivity.this, "没有更多了", Toast.LENGTH_LONG).show();
				break;
			case 18:
				// 首次请求时没有历史消息
				if (pd.isShowing()) {
					pd.dismiss();
				}
				break;
			}
		}
	}

	class UploadFileMsg implements UploadUtil.UploadListener {
		@Override
		public void uploadProgress(int progress, String fileMark) {
			// Progress for an unknown mark is ignored; otherwise the row returns to state 0, so
			// the timer's 30 s image limit applies while it uploads.
			if (uploadImageMap.containsKey(fileMark)) {
				Message message = Message.obtain();
				message.what = UPLOAD_IMAGE_PROGRESS_UPDATE;
				int imagePosition = uploadImageMap.get(fileMark).getImagePosition();
				message.arg1 = imagePosition;
				((P2PMessageBean) mList.get(imagePosition)).setIsouttime(0);
				message.arg2 = progress;
				mHandler.sendMessage(message);
			}
		}

		@Override
		public void uploadSuccess(String successResult, String fileMark, String receiverId, String receiverName) {
			ToolUtils.showToast(SingleChatRoomActivity.this, "图片上传成功");
			UploadImageBean uploadImage = uploadImageMap.get(fileMark);
			Message message = Message.obtain();
			message.what = UPLOAD_IMAGE_PROGRESS_COMPLETE;
			message.arg1 = uploadImage.getImagePosition();
			mHandler.sendMessage(message);
			// The source id is whatever follows the last "?": "x?abc" gives "abc", and a result
			// without "?" is used whole.
			int position = successResult.lastIndexOf("?");
			String sourceId = successResult.substring(position + 1);
			String imageFilePath = uploadImage.getImagePath();
			// Once the file is stored, the image message referring to it is sent, then a local
			// attachment row is saved.
			sendImageSuccessMessageToServer(sourceId, fileMark, imageFilePath);
			AttachmentBean attachmentBean = buildAttachmentBean(sourceId, imageFilePath);
			try {
				mDbUtils.save(attachmentBean);
			} catch (DbException e1) {
				e1.printStackTrace();
			}
			// After the finished record is removed, the loop stops at a record still uploading; if
			// none is, path and mark hold the last record in key order, and that one is started.
			uploadImageMap.remove(fileMark);
			if (uploadImageMap.size() > 0) {
				Set<Map.Entry<String, UploadImageBean>> entrySet = uploadImageMap.entrySet();
				String path = null;
				String mark = null;
				boolean flag = false;
				for (Map.Entry<String, UploadImageBean> entry : entrySet) {
					path = entry.getValue().getImagePath();
					mark = entry.getKey();
					flag = entry.getValue().isUploading();
					if (flag) {
						break;
					}
				}
				if (!flag) {
					uploadImage(path, mark);
				}
			} else {
				return;
			}
		}

		@Override
		public void uploadFail(String failResult, String fileMark) {
			UploadImageBean image = uploadImageMap.get(fileMark);
			// The failed record stays in the map with its count raised, which is what makes a
			// resend copy the file under a new name.
			image.setUploading(false);
			int failedCount = image.getFailCount();
			failedCount += 1;
			image.setFailCount(failedCount);
			((P2PMessageBean) mList.get(image.getImagePosition())).setIsouttime(2);
			mAdapter.notifyDataSetChanged();
			Message message = Message.obtain();
			message.what = UPLOAD_IMAGE_FAIL;
			message.arg1 = image.getImagePosition();
			mHandler.sendMessage(message);
		}
	}

	/**
	 * 发送最大的消息sid到服务器
	 * 
	 * @param maxMsgSid
	 */
	private String sendMaxMsgSidToServer(String maxMsgSid) {
		String info = "";
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("utf-8", null);
			serializer.startTag(null, "zzSscmd");
			serializer.attribute(null, "type", "3");
			serializer.attribute(null, "version", "150508");
			String flagStr = getRandomMark();
			serializer.attribute(null, "signCurrent", flagStr);
			serializer.attribute(null, "signParent", "");
			serializer.attribute(null, "markCurrent", "ZZCHAT0001");
			JSONObject json = new JSONObject();
			json.put("devicetype", "3");
			json.put("fuid", appContext.getLoginUser().getUserEternalId());
			json.put("act", "updatemsgstate");
			json.put("pageid", appContext.pageId);
			json.put("msgid", maxMsgSid);
			json.put("senderid", receiveId);
			serializer.startTag(null, "d0");
			// The CDATA markers are written as text, so the serializer escapes their brackets; the
			// replace below turns &lt; and &gt; back and swaps single quotes for double. An
			// exception leaves "" to be sent.
			serializer.text("<![CDATA[" + json.toString() + "]]>");
			serializer.endTag(null, "d0");
			serializer.endTag(null, "zzSscmd");
			serializer.endDocument();
			info = writer.toString().replace("'", "\"").replace("&lt;", "<").replace("&gt;", ">");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}

	private void startImagePick() {
		// Saving is held off while the picker is in front; both branches use request code 2.
		needSave = false;
		// Below API 19 a generic content chooser is used, and from 19 on a MediaStore pick on
		// external images.
		if (Build.VERSION.SDK_INT < 19) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(Intent.createChooser(intent, "选择图片"), 2);
		} else {
			Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			startActivityForResult(Intent.createChooser(intent, "选择图片"), 2);
		}
	}

	private void startTakePhoto() {
		// mounted 表示SD卡已挂载
		String savePath = "";
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// 相对于应用程序的绝对路径
			savePath = ToolUtils.IMAGE_PATH_SDCARD;
			File savedir = new File(savePath);
			if (!savedir.exists()) {
				savedir.mkdirs();
			}
		}
		if (TextUtils.isEmpty(savePath)) {
			ToolUtils.showToast(this, "无法保存照片，请检查SD卡是否挂载");
		} else {
			String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
			String fileName = "calnolia_" + timeStamp + ".jpg";
			File out = new File(savePath, fileName);
			Uri uri = Uri.fromFile(out);
			// savePath and fileName are joined without a separator, so this path equals the camera
			// target only when savePath ends with a slash.
			cameraImagePath = savePath + fileName;
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); // "android.media.action.IMAGE_CAPTURE"
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			needSave = false;
			startActivityForResult(intent, 1);
		}
	}

	private String changeFileName(String filePath) throws Exception {
		File file = new File(filePath);
		StringBuilder stringBuilder = null;
		if (file.exists()) {
			// Keeps the directory up to the last slash and adds a random name, a dot and
			// FileUtil.getFileFormat's result, then copies the bytes in 1024-byte blocks; the copy
			// happens only when the file exists.
			stringBuilder = new StringBuilder(filePath.substring(0, filePath.lastIndexOf("/"))).append("/");
			stringBuilder.append(MyDateUtil.getRandomString()).append(".").append(FileUtil.getFileFormat(filePath));
			Log.d(TAG, stringBuilder.toString());
			String newFilePath = stringBuilder.toString();
			File newfile = new File(newFilePath);
			FileOutputStream fileOutputStream = new FileOutputStream(newfile);
			FileInputStream fileInputStream = new FileInputStream(file);
			int len = 0;
			byte[] buffer = new byte[1024];
			while ((len = fileInputStream.read(buffer)) != -1) {
				fileOutputStream.write(buffer, 0, len);
			}
			fileOutputStream.flush();
			fileOutputStream.close();
			fileInputStream.close();
		}
		return stringBuilder.toString();
	}

	public void sendImageSuccessMessageToServer(final String sourceId, final String mark, final String path) {
		childThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				String messageContent = buildImageMessageBody(sourceId, mark, path);
				String sendStr = sendP2pMessageToServer(messageContent, mark);
				Log.d("yan", sendStr);
				getData(sendStr);
			}
		});
	}

	public void sendFaceSuccessMessageToServer(final String messageContent, final String mark) {
		childThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				String sendStr = sendP2pMessageToServer(messageContent, mark);
				Log.d("yan", sendStr);
				getData(sendStr);
			}
		});
	}

	public AttachmentBean buildAttachmentBean(String sourceId, String imageFilePath) {
		AttachmentBean attachmentBean = new AttachmentBean();
		attachmentBean.setSid(sourceId);
		// The source and thumbnail links are built from the id, with a 200 px wide thumbnail.
		attachmentBean.setSrc("filehandle.aspx?act=getimg&sid=" + sourceId);
		attachmentBean.setThumbsrc("filehandle.aspx?act=getsmallimg&sid=" + sourceId + "&mode=7&width=200");
		int[] result = ToolUtils.getBitmapWidthHeight(imageFilePath);
		// A first size of -1 means the size could not be read, which leaves the size and local
		// path unset and shows a toast.
		if (result[0] != -1) {
			attachmentBean.setWidth(String.valueOf(result[0]));
			attachmentBean.setHeight(String.valueOf(result[1]));
			attachmentBean.setMd5("");
			attachmentBean.setType("");
			attachmentBean.setNativepath(imageFilePath);
		} else {
			ToolUtils.showToast(this, "图片文件未找到");
		}
		return attachmentBean;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnIntent) {
		// Code 1 is the camera and 2 the gallery; other results, and any cancel, are ignored.
		if (resultCode == RESULT_OK) {
			String picturePath;
			switch (requestCode) {
			case 1:
				// 拍照返回
				picturePath = cameraImagePath;
				File file = new File(cameraImagePath);
				if (!file.exists()) {
					Toast.makeText(this, "文件不存在或文件错误", Toast.LENGTH_SHORT).show();
					break;
				}
				// A placeholder row is added first; the upload starts only when no other is
				// running, since one upload runs at a time.
				String fileMark1 = preTastUpload(picturePath, "1");
				boolean flag1 = getIsUploadingImageInMap();
				if (!flag1) {
					uploadImage(picturePath, fileMark1);
				}
				needSave = true;
				break;

			case 2:
				// 相册选择返回
				Uri selectedImage = imageReturnIntent.getData();
				String[] filePathColumn = { MediaStore.MediaColumns.DATA };// /storage/sdcard0/pp/gggg.jpg
				// The DATA column gives the file path of the chosen item; a null cursor ends the
				// case without uploading.
				Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
				if (cursor != null) {
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					picturePath = cursor.getString(columnIndex);
					cursor.close();
					file = new File(picturePath);
					if (!file.exists()) {
						Toast.makeText(this, "文件不存在或文件错误", Toast.LENGTH_SHORT).show();
						break;
					}
					
					String fileMark = preTastUpload(picturePath, "1");
					if (!getIsUploadingImageInMap()) {
						uploadImage(picturePath, fileMark);
					}
					needSave = true;
				}
				break;
			}
		}
	}

	/**
	 * 文件上传预处理方法
	 * 
	 * @param path
	 * @param uploadFileType
	 *            消息类型，1为图片
	 * @return 本次上传的标记
	 */
	private String preTastUpload(String path, String uploadFileType) {
		String fileMark = getRandomMark();
		P2PMessageBean bean = buildMessageBean(path, fileMark, uploadFileType);
		// State 3 keeps the placeholder out of the timer's checks until upload progress sets it to
		// 0.
		bean.setIsouttime(3);
		mList.add(bean);
		int position = mList.size() - 1;
		mListView.setSelection(position);
		mAdapter.notifyDataSetChanged();
		// The bean is tracked under its mark both for the text send timeout and, through
		// uploadImageMap, for its upload position and state.
		sendMessageMap.put(fileMark, bean);
		UploadImageBean uploadImage = new UploadImageBean();
		uploadImage.setImageProgress(0);
		uploadImage.setImagePath(path);
		uploadImage.setImagePosition(position);
		uploadImage.setUploading(false);
		uploadImageMap.put(fileMark, uploadImage);
		return fileMark;
	}

	/**
	 * 图片上传方法
	 * 
	 * @param filePath
	 * @param fileMark
	 */
	private void uploadImage(final String filePath, String fileMark) {
		uploadImageMap.get(fileMark).getImagePosition();
		// The uploading flag is what getIsUploadingImageInMap checks to hold other uploads back.
		uploadImageMap.get(fileMark).setUploading(true);
		String tFileName = FileUtil.getFileName(filePath);
		uploadFile(filePath, fileMark, tFileName);
	}

	/**
	 * One listener serves every upload; each callback identifies its image by fileMark.
	 */
	private UploadFileMsg uploadFileMsgInterface = new UploadFileMsg();

	/**
	 * 开启一个线程进行文件上传
	 */
	private void uploadFile(final String filePath, final String flagStr, final String tFileName) {
		new Thread() {
			public void run() {
				String tFileName = FileUtil.getFileName(filePath).replace("\\s", "").replace(" ", "").trim();
				UploadUtil uploadUtil = UploadUtil.getInstance();
				// The shared UploadUtil is stopped and the thread waits 1.5 s before new upload
				// info is set and started.
				uploadUtil.stopUpload();
				try {
					Thread.sleep(1500);
					UploadInfo info = new UploadInfo();
					info.setFileMark(flagStr);
					info.setFilePath(filePath);
					info.setFileName(tFileName);
					info.setUploadListener(uploadFileMsgInterface);
					info.setReceiverId(null);
					info.setReceiverName(null);
					uploadUtil.setUploadInfo(info);
					uploadUtil.startUpload();// 开始文件上传的读写操作
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Built as the activity is constructed, on the main thread, so handleMessage runs there and
	 * may touch views.
	 */
	private Handler mHandler = new MyHandler();
	/**
	 * Pending sends by mark; entries leave on acknowledgement and are re-put on resend.
	 */
	private TreeMap<String, P2PMessageBean> sendMessageMap = new TreeMap<String, P2PMessageBean>();
	/**
	 * Upload records by mark, holding each image's list position, path, failure count and
	 * uploading flag.
	 */
	private TreeMap<String, UploadImageBean> uploadImageMap = new TreeMap<String, UploadImageBean>();

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes the attachment panel first, then the emoji keyboard, and only then falls
			// through to the default.
			if (mLlAffix.isShown()) {
				mLlAffix.setVisibility(View.GONE);
				return true;
			} else if (keyboardFragment.isShow()) {
				keyboardFragment.hideEmojiKeyBoard();
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private boolean getIsUploadingImageInMap() {
		// True when any record is flagged uploading; callers use it to run one upload at a time.
		boolean flag = false;
		if (uploadImageMap.size() > 0) {
			Set<Map.Entry<String, UploadImageBean>> entrySet = uploadImageMap.entrySet();
			for (Map.Entry<String, UploadImageBean> entry : entrySet) {
				if (entry.getValue().isUploading()) {
					flag = true;
					break;
				}
			}
		}
		return flag;
	}

	/**
	 * 弹出窗口预览大图
	 */
	private void showPreview(final P2PMessageBean entity) {
		View view = LayoutInflater.from(this).inflate(R.layout.activity_preview, null);
		mPhotoView = (PhotoView) view.findViewById(R.id.img);
		mPhotoView.enable();
		pop = new PopupWindow(this);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
		pop.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
		pop.setOutsideTouchable(true);
		pop.setAnimationStyle(R.style.PopupAnimation_double_click);
		pop.setFocusable(true);
		mPhotoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pop.isShowing())
					pop.dismiss();
			}
		});
		pop.setContentView(view);
		pop.showAtLocation(view, Gravity.CENTER, 0, 0);
		final String content = entity.getContent_mobile();
		// Content not starting with "file" is loaded as is; server links built like
		// buildAttachmentBean's start with "file", and their full-size source is looked up first.
		if (!content.startsWith("file")) {
			bitmapUtils.display(mPhotoView, content, new CustomBitmapLoadCallBack());
		} else {
			progressImgDialog = DialogUtil.createDataLoading(this, "下载图片中");
			progressImgDialog.show();
			new Thread() {
				public void run() {
					AttachmentBean attachmentBean = null;
					try {
						// The lookup matches the content against either the full source or the
						// thumbnail, so a thumbnail link maps to the full image.
						attachmentBean = AppContext.appContext.myDbUtils.findFirst(Selector
								.from(AttachmentBean.class).where("src", "=", content)
								.or("thumbsrc", "=", content));
					} catch (DbException e) {
						e.printStackTrace();
					}
					String src;
					if (attachmentBean != null) {
						src = attachmentBean.getSrc();
					} else {
						src = content;
					}
					Message message = Message.obtain();
					message.what = SHOW_IMAGE_DETAIL;
					Bundle bundle = new Bundle();
					// The relative source is prefixed with UploadFile.GET_URL before being handed
					// to the main thread.
					bundle.putString("path", UploadFile.GET_URL + src);
					message.setData(bundle);
					mHandler.sendMessage(message);
				}
			}.start();
		}
	}

	private void fadeInDisplay(ImageView imageView, Bitmap bitmap) {
		// Cross-fades from the transparent drawable to the loaded bitmap over 500 ms.
		final TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[] {
				TRANSPARENT_DRAWABLE, new BitmapDrawable(imageView.getResources(), bitmap), });
		imageView.setImageDrawable(transitionDrawable);
		transitionDrawable.startTransition(500);
	}

	public class CustomBitmapLoadCallBack extends DefaultBitmapLoadCallBack<ImageView> {

		/**
		 * Completed loads fade in instead of appearing at once; onLoading is left empty, so no
		 * loading progress is shown.
		 */
		@Override
		public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap,
				BitmapDisplayConfig config, BitmapLoadFrom from) {
			fadeInDisplay(container, bitmap);
		}

		@Override
		public void onLoading(ImageView container, String uri, BitmapDisplayConfig config, long total, long current) {

		}
	}

	private BroadcastReceiver MsgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts without a "message" extra are ignored.
			TranObject msg = (TranObject) intent.getSerializableExtra("message");
			if (msg != null) {
				getMessage(msg);
			}
		}
	};
	/**
	 * Filled in init from SingleChatHelper, and read by the emoji click handler.
	 */
	protected HashMap<String, String> faceTypeMap = new HashMap<String, String>();
	/**
	 * True only for the history request sent from onCreate; refreshContent sets it false.
	 */
	private boolean isFirstGetHistory = false;
	public static final int UPLOAD_IMAGE_FAIL = 6;
	private static final int CHECK_SEND_MESSAGE_IS_SUCCESS = 2;
	// 按 sid 数值升序排列
	private Comparator<P2PMessageBean> comp = new Comparator<P2PMessageBean>() {
		@Override
		public int compare(P2PMessageBean bean2, P2PMessageBean bean1) {
			// A null sid counts as Integer.MAX_VALUE, so unsent beans sort last: sids "12", "7"
			// and null come out as 7, 12, null.
			int sid1 = bean1.getSid() == null ? Integer.MAX_VALUE : Integer.valueOf(bean1.getSid());
			int sid2 = bean2.getSid() == null ? Integer.MAX_VALUE : Integer.valueOf(bean2.getSid());
			if (sid1 > sid2) {
				return -1;
			} else if (sid1 < sid2) {
				return 1;
			}
			return 0;
		}
	};

}
