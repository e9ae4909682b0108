/*
 * Runs the app's five-tab main screen and turns pushed server replies into dialogs, screen changes
 * and private-chat records. onCreate builds the tabs through a LocalActivityManager, marks a user
 * as a tourist by the first character of their id, and then either loads the user or checks the
 * cached area and resource tables through myHandler. Each MessageEvent reaches getMessage, which
 * parses type-4 payloads on a thread pool and posts typed messages to handler. handler queues
 * topic notices, shows question and score dialogs, and keeps AppContext.priChat and the stored
 * history rows in step. An accept or decline is sent with a fresh signCurrent, and a reply
 * carrying that sign as signParent moves sichat or quest from 1 to 3 or from 2 to 0.
 */
package com.calnolia.zzchatroom.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.AppManager;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.bean.ChatParseMsgInfo;
import com.calnolia.zzchatroom.bean.ContentMobileInfo;
import com.calnolia.zzchatroom.bean.CountryArea;
import com.calnolia.zzchatroom.bean.EverySendChatInfo;
import com.calnolia.zzchatroom.bean.EverythingWithoutInfo;
import com.calnolia.zzchatroom.bean.HistoryMessage;
import com.calnolia.zzchatroom.bean.OsUserInfo;
import com.calnolia.zzchatroom.bean.OwnInfo;
import com.calnolia.zzchatroom.bean.PublicBean;
import com.calnolia.zzchatroom.bean.QuestionBean;
import com.calnolia.zzchatroom.bean.ResponLogin;
import com.calnolia.zzchatroom.bean.ResponMessage;
import com.calnolia.zzchatroom.bean.RscrBean;
import com.calnolia.zzchatroom.bean.TopicQuestConfirmAndCancel;
import com.calnolia.zzchatroom.bean.TopicQuestRebuild;
import com.calnolia.zzchatroom.bean.TopicQuestRequest;
import com.calnolia.zzchatroom.handlers.MyHandler;
import com.calnolia.zzchatroom.interfaces.IHandler;
import com.calnolia.zzchatroom.interfaces.IQuestionDialogCallBack;
import com.calnolia.zzchatroom.interfaces.IScoreDialogCallBack;
import com.calnolia.zzchatroom.interfaces.OnTabActivityResultListener;
import com.calnolia.zzchatroom.model.MainActivityModel;
import com.calnolia.zzchatroom.tran.MessageEvent;
import com.calnolia.zzchatroom.tran.TranObject;
import com.calnolia.zzchatroom.util.DbUtil;
import com.calnolia.zzchatroom.util.EncryptUtil;
import com.calnolia.zzchatroom.util.LogUtil;
import com.calnolia.zzchatroom.util.MyDateUtil;
import com.calnolia.zzchatroom.util.OpenAppUtil;
import com.calnolia.zzchatroom.util.SharePreferenceUtil;
import com.calnolia.zzchatroom.util.StrDecodeAndEncod;
import com.calnolia.zzchatroom.util.ToastUtil;
import com.calnolia.zzchatroom.view.CustomDia;
import com.calnolia.zzchatroom.view.QuestionDialog;
import com.calnolia.zzchatroom.view.ScoreDialog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 主界面，包含底部的各个选项卡
 */
public class MainActivity extends BaseActivity {
	// 挂单跳转只执行一次
	public static boolean flag = true;
	private AppContext appContext;
	private LocalActivityManager activityGroup;
	private MainActivityModel mActivityModel;
	private QuestionDialog questionDialog;
	private ScoreDialog scoreDialog;
	private CustomDia progressDialog;
	/**
	 * Shared worker pool: getMessage parses every reply on it, and saveSiChat writes new
	 * private-chat rows on it.
	 */
	private ExecutorService service = Executors.newCachedThreadPool();
	/**
	 * Set by onPostSendForGetQuestion; getMessage compares it with each reply's signParent and, on
	 * a match, parses the body as a QuestionBean for handler message 8.
	 */
	private String getQuestionSign;// 获取单个问答请求时的sign
	/**
	 * signCurrent 存储的是发送接收弹出窗口时候发送请求时的signCurrent值，用来对比signParent,signCurrent =
	 * signParent时才对返回的请求进行操作
	 */
	private String signCurrent;
	/**
	 * 话题私聊请求的状态 <br/>
	 * 1,说明点击了确定按钮， 2,说明点击了取消按钮 <br/>
	 * 3,说明服务器已返回同意结果，准备跳转
	 */
	private int sichat = 0;
	/**
	 * 话题问答请求的状态
	 * <p/>
	 * 1,说明点击了确定按钮 2,说明点击了取消按钮
	 * <p/>
	 * 3,说明服务器已返回同意结果，准备跳转
	 */
	private int quest = 0;
	// 当前弹窗类型：1为话题问答，2为话题私聊
	private int quSi = 0;
	/**
	 * 用来存放待处理的话题问答、话题私聊、评分等通知的队列
	 */
	private Queue<TopicQuestConfirmAndCancel> queue = new LinkedList<TopicQuestConfirmAndCancel>();
	/**
	 * The notice the user is answering or was last asked about; handler messages 2 and 8 read its
	 * sender id, name and guid, so it must be set before those messages run.
	 */
	private TopicQuestConfirmAndCancel tqcfa = new TopicQuestConfirmAndCancel();
	/**
	 * activity主界面的选项卡
	 */
	private TabHost tabHost;

	/**
	 * Handles startup data and push registration: 1 checks the cached tables, 2 refetches resource
	 * rows, 3 closes the loading dialog, 4 sends the push registration id to the model.
	 */
	private MyHandler myHandler = new MyHandler(new IHandler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1: {// 检查本地的地区和职业数据是否完整，不完整则重新获取
					// The loading dialog stays up during a refetch and closes only on message 3,
					// or further down when both tables are complete.
					progressDialog = new CustomDia(MainActivity.this, CustomDia.DiaType.LOADING)
							.cancelable(true).contentText("数据加载中,请稍候~")
							.show();
					try {
						List<CountryArea> arealist = AppContext.myDbUtils.findAll(Selector.from(CountryArea.class)
								.where("parentsid", "=", "10046"));
						// Exactly 34 child rows of parent 10046 count as complete; any other count
						// clears both the area and resource tables, starts the area fetch, and
						// breaks with the dialog still open.
						if (arealist.size() != 34) {
							AppContext.myDbUtils.deleteAll(CountryArea.class);
							AppContext.myDbUtils.deleteAll(RscrBean.class);
							mActivityModel.getArea();
							break;
						}
						List<RscrBean> rscrlist = AppContext.myDbUtils.findAll(RscrBean.class);
						// With the areas complete, the resource table must hold exactly 65 rows;
						// otherwise only that table is cleared and refetched.
						if (rscrlist.size() != 65) {
							AppContext.myDbUtils.deleteAll(RscrBean.class);
							mActivityModel.getRsrc();
							break;
						}
						progressDialog.dismiss();
					} catch (DbException e) {
						e.printStackTrace();
					}
					break;
				}
				case 2:
					mActivityModel.getRsrc();
					break;
				case 3:
					progressDialog.dismiss();
					break;
				// Carries the push registration id posted by setRegId.
				case 4:
					mActivityModel.updatePushUserInfo();
					break;
			}
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.main);
		// Reaching this screen marks login as done for the rest of the app.
		AppContext.isLoginSucceed = true;
		appContext = (AppContext) getApplicationContext();
		mActivityModel = new MainActivityModel(appContext);
		tabHost = (TabHost) findViewById(R.id.tabhost);
		// True puts the manager in single-activity mode; dispatchCreate has to run before
		// tabHost.setup so the embedded tab activities follow this activity's lifecycle.
		activityGroup = new LocalActivityManager(this, true);
		activityGroup.dispatchCreate(savedInstanceState);
		tabHost.setup(activityGroup);
		// The tabs must exist before initSpecificationView, which reads the tab widget child at
		// index 3.
		this.setTabs();
		// 初始化规格视图
		this.initSpecificationView();
		// 如果没有网络的情况下提示
		if (!AppContext.mDeviceModel.isNetworkConnected()) {
			Toast.makeText(this, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
		}
		if (AppContext.loginUser != null) {
			// An id whose first character is a letter marks a tourist: for "a1001" the match
			// succeeds and isTourist is true, for "1001" it fails. Tourists skip getUser and go
			// straight to the local data check.
			Pattern p = Pattern.compile("[a-zA-Z]");
			Matcher m = p.matcher(appContext.loginUser.getUserEternalId()
					.substring(0, 1));
			/**
			 * 如果是false,说明是登录用户
			 */
			AppContext.isTourist = m.matches();
			if (!AppContext.isTourist) {
				// 如果不是游客
				mActivityModel.getUser();
			} else {
				// 如果是游客
				myHandler.sendEmptyMessage(1);
			}
			// Registers the eternal id as the push alias for tourists and logged-in users alike.
			registerPush();
		}
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes later getIntent calls see the newest launch extras.
		this.setIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Forwards the pause to the embedded tab activities; isFinishing tells the manager whether
		// they are finishing too.
		activityGroup.dispatchPause(isFinishing());
	}

	/**
	 * Called only after loginUser has been checked for null, because it reads the user's eternal
	 * id.
	 */
	private void registerPush() {
		// 使用推送功能
		String uid = appContext.loginUser.getUserEternalId();
		MiPushClient.setAlias(appContext, uid, null);
	}

	/**
	 * 初始化连接相关
	 */
	private void initConnect() {
		// Reconnects only when isGetProxyServerUtil is false and the socket client is not already
		// started; reconnect is switched on before initConnect(1) is called.
		if (!AppContext.isGetProxyServerUtil
				&& !AppContext.appContext.isClientStart()) {
			if (AppContext.sClient != null) {
				AppContext.sClient.setReconnect(true);
				AppContext.sClient.initConnect(1);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// 保存Application全局变量
		super.onSaveInstanceState(outState);
		// Copies AppContext's static session state into the bundle so it survives the process
		// being recreated; every key here must match the key read in onRestoreInstanceState.
		outState.putSerializable("user", appContext.getLoginUser());
		outState.putString("pageId", AppContext.pageId);
		outState.putBoolean("isTourist", AppContext.isTourist);
		outState.putInt("classify", AppContext.classify);
		outState.putInt("serverIntervel", appContext.getServerIntervel());
		outState.putInt("statusIntervel", appContext.getStatusIntervel());
		outState.putSerializable("cocChatBack", (Serializable) AppContext.cocChatBack);
		outState.putSerializable("cocDwBack", (Serializable) AppContext.cocDwBack);
		outState.putSerializable("cumMap", AppContext.cumMap);
		outState.putSerializable("coc", (Serializable) AppContext.coc);
		outState.putString("cqv", AppContext.cqv);
		outState.putSerializable("os", AppContext.os);
		outState.putString("ov", AppContext.ov);
		outState.putSerializable("cl", (Serializable) AppContext.cl);
		outState.putString("cvMajor", AppContext.cvMajor);
		outState.putString("SiMaxSid", AppContext.SiMaxSid);
		outState.putString("maxMessageSid", AppContext.maxMessageSid);
		outState.putSerializable("own", AppContext.own);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// 恢复Application全局变量
		super.onRestoreInstanceState(savedInstanceState);
		// Reads back the same keys that onSaveInstanceState wrote; each cast assumes the value was
		// stored with the matching type.
		appContext.setUser((ResponLogin) savedInstanceState.getSerializable("user"));
		AppContext.pageId = savedInstanceState.getString("pageId");
		AppContext.isTourist = savedInstanceState.getBoolean("isTourist");
		AppContext.classify = savedInstanceState.getInt("classify");
		appContext.setServerIntervel(savedInstanceState.getInt("serverIntervel"));
		appContext.setStatusIntervel(savedInstanceState.getInt("statusIntervel"));
		AppContext.cocChatBack = (List) savedInstanceState.getSerializable("cocChatBack");
		AppContext.cocDwBack = (List) savedInstanceState.getSerializable("cocDwBack");
		AppContext.cumMap = (ArrayList) savedInstanceState.getSerializable("cumMap");
		AppContext.coc = (List) savedInstanceState.getSerializable("coc");
		AppContext.cqv = savedInstanceState.getString("cqv");
		AppContext.os = (OsUserInfo) savedInstanceState.getSerializable("os");
		AppContext.ov = savedInstanceState.getString("ov");
		AppContext.cl = (List) savedInstanceState.getSerializable("cl");
		AppContext.cvMajor = savedInstanceState.getString("cvMajor");
		AppContext.SiMaxSid = savedInstanceState.getString("SiMaxSid");
		AppContext.maxMessageSid = savedInstanceState.getString("maxMessageSid");
		AppContext.own = (OwnInfo) savedInstanceState.getSerializable("own");
		// Reconnection is attempted only after every session field is back in place.
		initConnect();
	}

	/**
	 * 初始化规格视图 <br/>
	 */
	private void initSpecificationView() {
		// 设置资源选项卡的监听
		tabHost.getTabWidget().getChildAt(3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Replaces the default tab click: the view switches to tab 3 only when openPackage
				// reports that the other app could not be opened, so the embedded JumpActivity
				// serves as the fallback.
				boolean isOpen = OpenAppUtil.openPackage(MainActivity.this, "com.calnolia.app");
				if (!isOpen) {
					tabHost.setCurrentTab(3);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resets the logout flag and the notification counter each time this screen comes to the
		// front.
		AppContext.islogout = false;
		IntentFilter filter = new IntentFilter("success");
		// Catches "success" broadcasts from the push side; rec below decides what to do with them.
		registerReceiver(rec, filter);
		AppContext.notificationMessageCount = 0;
		activityGroup.dispatchResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(rec);// 注销广播接收者
	}

	/**
	 * 在主线程中处理收到的消息
	 */
	@Override
	public void onEventMainThread(MessageEvent msg) {
		// Hands the event's payload to getMessage, which moves all parsing off the calling thread.
		getMessage(msg.getObject());
	}

	public void onEventAsync(MessageEvent msg) {
		// Events delivered in the background go to the model together with myHandler, so anything
		// the model posts back lands in the handler above.
		mActivityModel.receiveMessage(msg.getObject(), myHandler);
	}

	/**
	 * 配置页面选项卡资源
	 */
	private void setTabs() {
		// The call order fixes the tab indices at 0 to 4; index 3, the resources tab, is the one
		// initSpecificationView intercepts.
		this.addTab("聊天室", R.drawable.footer_chatroom_select, ChatActivity.class);
		this.addTab("消息", R.drawable.footer_msg_select, MainMsgActivity.class);
		this.addTab("好友", R.drawable.footer_topic_select, FriendActivity.class);
		this.addTab("资源", R.drawable.footer_resources_select, JumpActivity.class);
		this.addTab("我", R.drawable.footer_my_select, MyActivity.class);
	}

	/**
	 * 创建选项卡
	 * 
	 * @param labelId
	 *            --标题
	 * @param drawableId
	 *            --图片
	 * @param c
	 *            -- 目标activity.class
	 */
	private void addTab(String labelId, int drawableId, Class<?> c) {
		// The tag is "tab" plus the label, for example "tab消息", and each tab hosts its activity
		// through this intent.
		Intent intent = new Intent(this, c);
		TabHost.TabSpec spec = tabHost.newTabSpec("tab" + labelId);

		// Inflated without attaching, so the TabSpec can take it as its custom indicator.
		View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, tabHost.getTabWidget(), false);
		TextView title = (TextView) tabIndicator.findViewById(R.id.title);
		title.setText(labelId);
		ImageView icon = (ImageView) tabIndicator.findViewById(R.id.icon);
		icon.setImageResource(drawableId);

		spec.setIndicator(tabIndicator);
		spec.setContent(intent);
		tabHost.addTab(spec);
	}

	/**
	 * 选项卡中的activity收不到返回结果，统一转交给当前选项卡的activity处理
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the current tab receives the result, and only when it implements
		// OnTabActivityResultListener.
		super.onActivityResult(requestCode, resultCode, data);
		// 将获取到的值传给当前选项卡的activity
		if (activityGroup.getCurrentActivity() instanceof OnTabActivityResultListener) {
			((OnTabActivityResultListener) activityGroup.getCurrentActivity()).onResult(requestCode,
					resultCode, data);
		}
	}

	/**
	 * Orders notices by numeric sid, largest first: sids "3", "12" and "7" sort to 12, 7, 3. Each
	 * sid is parsed as a double, so a non-numeric sid throws NumberFormatException.
	 */
	private Comparator<TopicQuestConfirmAndCancel> comp = new Comparator<TopicQuestConfirmAndCancel>() {
		@Override
		public int compare(TopicQuestConfirmAndCancel lhs,
						   TopicQuestConfirmAndCancel rhs) {
			int result = 0;
			if (Double.parseDouble(rhs.getSid()) < Double.parseDouble(lhs
					.getSid())) {
				result = -1;
			} else if (Double.parseDouble(rhs.getSid()) == Double.parseDouble(lhs
					.getSid())) {
				result = 0;
			} else if (Double.parseDouble(rhs.getSid()) > Double.parseDouble(lhs
					.getSid())) {
				result = 1;
			}
			return result;
		}

	};
	// 问答弹窗超时后自动关闭
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// The first run comes 30 s after setShowQuestionDialog posts it. It reposts itself for
			// 2 s later, but message 4 dismisses the dialog and removes that repost, so it fires
			// once per question.
			handler.postDelayed(this, 2000);
			handler.sendEmptyMessage(4);
		}
	};
	/**
	 * Main dispatch for server notices: 1 queues and routes a notice, 2 opens the accepted chat or
	 * question, 3 shows the next queued dialog, 4 closes a timed-out question, 5 and 6 sync
	 * private chats, 7 opens a posted item, 8 shows a fetched question.
	 */
	private MyHandler handler = new MyHandler(new IHandler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1: {// 获取对象
					TopicQuestConfirmAndCancel tqc = (TopicQuestConfirmAndCancel) msg.obj;
					// The new notice joins any still waiting and the loop walks all of them; types
					// 1 and 7 match no case and stay queued until message 3 hands them to
					// setQuestions one at a time.
					queue.offer(tqc);
					// 遍历队列处理各类通知
					Iterator<TopicQuestConfirmAndCancel> iter = queue.iterator();
					while (iter.hasNext()) {
						TopicQuestConfirmAndCancel q = iter.next();
						switch (q.getCommandtype()) {
							case "2": {
								Intent intent2 = new Intent(appContext,
										TopicSiChatActivity.class);
								intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent2.putExtra("sendid", q.getSendrid());
								intent2.putExtra("sendName", q.getSendername());
								intent2.putExtra("qguid", q.getGuid());
								startActivity(intent2);
								// After the chat opens, the inner loop keeps using the same
								// iterator and removes every later type "2" notice from that
								// sender, so one sender opens one chat per pass; the iterator is
								// then used up and the outer loop ends.
								iter.remove();
								while (iter.hasNext()) {
									TopicQuestConfirmAndCancel tqcf = iter.next();
									if (tqcf.getCommandtype().equalsIgnoreCase("2")) {
										if (tqcf.getSendrid().equals(q.getSendrid())) {
											iter.remove();
										}
									}
								}
								break;
							}
							case "3": {
								Activity activity = AppManager.getAppManager().currentVisibleActivity();
								//如果当前显示的就是该用户的私聊界面，则不做处理
								if (activity instanceof TopicSiChatActivity
										&& ((TopicSiChatActivity) activity).sendid.equals(q.getSendrid())) {
									// This break only leaves the switch, so the notice is not
									// removed and stays in the queue.
									break;
								}
								HistoryMessage message = null;
								List<HistoryMessage> mList = new ArrayList<HistoryMessage>();
								try {
									// Finds this user's history rows whose chatPersons starts or
									// ends with their id, newest first, and shows one toast for
									// the first private-chat row whose receiver is the sender.
									mList = AppContext.myDbUtils
											.findAll(Selector
													.from(HistoryMessage.class)
													.where("chatPersons", "like",
															"%," + appContext.loginUser.getUserEternalId())
													.or("chatPersons", "like",
															appContext.loginUser.getUserEternalId() + ",%").orderBy("lastChatDate", true));
									for (int i = 0; i < mList.size(); i++) {
										message = mList.get(i);
										if (message.getMsgType()
												.equals("2")) {
											if (message.getReceiverId()
													.equals(q
															.getSendrid())) {
												ToastUtil
														.showShort(q
																.getSendername()
																+ "已关闭私聊窗口！");
												break;
											}
										}
									}
								} catch (DbException e) {
									e.printStackTrace();
								}
								// The sender's private chat is dropped from memory and from the
								// database whether or not a matching row was found.
								removePriChat(q.getSendrid());
								iter.remove();
								break;
							}
							case "4":
							case "5": {
								// Payment notices open the score dialog at once instead of waiting
								// in the question-dialog queue.
								showScoreDialog(q);
								iter.remove();
								break;
							}
							case "6": {
								Intent intent = new Intent();
								Bundle b = new Bundle();
								b.putString("guid", tqc.getGuid());//打包此次的guid
								intent.setAction("DeleteTopic");
								intent.putExtras(b);
								sendBroadcast(intent);//发出删除话题的广播
								iter.remove();
								break;
							}
							case "9": {
								// Type "9" cancels a question: setQuestions closes any open
								// question dialog and asks for the next queued notice.
								setQuestions(q);
								iter.remove();
								break;
							}
							case "10":
							case "11":
							case "12": {
								LogUtil.d("在这里执行了弹出挂单信息");
								showScoreDialog(q);
								iter.remove();
								break;
							}
						}
					}
					// Once routing is done, message 3 shows the head of the queue if no question
					// dialog is open.
					handler.sendEmptyMessage(3);
					break;
				}
				case 2: {
					String msgStr = msg.obj.toString();
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// State 3 is set by getMessage when a reply matches signCurrent; it goes back
					// to 0 here so the next request starts clean.
					if (sichat == 3) {
						sichat = 0;
						intent.setClass(appContext, TopicSiChatActivity.class);
					} else if (quest == 3) {
						quest = 0;
						// For a question, the reply body carries sid and question_title, which are
						// passed on as qsid and qname.
						JSONObject obj = JSON.parseObject(msgStr);
						String sid = obj.getString("sid");
						String qName = obj.getString("question_title");
						intent.setClass(appContext, TopicQuestActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("qsid", sid);
						intent.putExtra("qname", qName);
					}
					// The sender id, name and guid come from tqcfa, the notice the user answered.
					intent.putExtra("sendid", tqcfa.getSendrid());
					intent.putExtra("sendName", tqcfa.getSendername());
					intent.putExtra("qguid", tqcfa.getGuid());
					startActivity(intent);
					break;
				}
				case 3:
					// Polls one notice only while no question dialog is showing, so dialogs appear
					// one at a time; the dialog's buttons send message 3 again when it closes.
					if (queue.size() > 0) {
						// 需要弹出窗口，先判断窗口是否弹出
						if (questionDialog != null) {
							if (!questionDialog.isShowing()) {
								//直到窗口关闭的时候才弹出,弹出之后就移除
								setQuestions(queue.poll());
							}
						} else {
							//直到窗口关闭的时候才弹出 ,弹出之后就移除
							setQuestions(queue.poll());
						}
					}
					break;
					case 4: {
						// Sent by runnable 30 s after a question dialog opens; removing the
						// callback stops its 2 s repost.
						questionDialog.dismiss();
						handler.removeCallbacks(runnable);
						break;
					}
				case 5: {// 收到刷新数据的消息
					// The server's current private-chat list arrives here; first, stored
					// private-chat rows with no head icon take the icon of the entry with the
					// matching user id.
					List<TopicQuestRebuild> questRebulid = (List<TopicQuestRebuild>) msg.obj;
					try {
						List<HistoryMessage> noHeadPrichat = AppContext.myDbUtils.findAll(Selector.from(HistoryMessage.class)
								.where("msgType", "=", "2").and("headIconName", "=", null));
						for (HistoryMessage historyMessage : noHeadPrichat) {
							for (TopicQuestRebuild topicQuestRebuild : questRebulid) {
								if (topicQuestRebuild.getUserid().equalsIgnoreCase(historyMessage.getReceiverId())) {
									historyMessage.setHeadIconName(topicQuestRebuild.getHeadicon());
									AppContext.myDbUtils.update(historyMessage, "headIconName");
									break;
								}
							}
						}
					} catch (DbException e) {
						e.printStackTrace();
					}
					// keyStr starts as every open private chat's user id; ids also in the server
					// list are struck off, and ids only in the server list go to tempRebuidl. With
					// priChat {A, B} and server list {B, C}, A is closed with an offline toast and
					// C gets a new history row.
					List<TopicQuestRebuild> tempRebuidl = new ArrayList<TopicQuestRebuild>();
					List<String> keyStr = new ArrayList<String>();
					for (int i = 0; i < AppContext.priChat.keySet().toArray().length; i++) {
						keyStr.add(AppContext.priChat.keySet().toArray()[i].toString());
					}
					for (TopicQuestRebuild tqr : questRebulid) {
						boolean flag = AppContext.priChat.containsKey(tqr.getUserid());
						if (!flag) {
							tempRebuidl.add(tqr);
						} else {
							keyStr.remove(tqr.getUserid());
						}
					}
					for (String str : keyStr) {
						ToastUtil.showShort(AppContext.priChat.get(str).getReceiverName() + "已掉线，关闭私聊！");
						removePriChat(str);
					}
					for (TopicQuestRebuild tqr : tempRebuidl) {
						HistoryMessage his = new HistoryMessage();
						his.setMsgType("2");
						his.setChatPersons(tqr.getUserid() + "," + appContext.getLoginUser().getUserEternalId());
						his.setLastChatDate(MyDateUtil.getDateEN());
						his.setReceiverId(tqr.getUserid());
						his.setReceiverName(tqr.getUsername());
						his.setHeadIconName(tqr.getHeadicon());
						his.setUnReadCount("0");
						his.setLastChatContent("点击查看私聊");
						his.setGuid(tqr.getGuid());
						try {
							// The row is saved before it goes into priChat, so a failed save
							// leaves the map unchanged; each added chat sends its own newmessage
							// broadcast.
							AppContext.myDbUtils.save(his);
							AppContext.priChat.put(his.getReceiverId(), his);
							Intent operIntent = new Intent();
							operIntent.setAction("newmessage");
							sendBroadcast(operIntent);
						} catch (DbException e) {
							e.printStackTrace();
						}
					}
					break;
				}
				case 6: {
					//服务器没有返回私聊列表，清空私聊集合
					AppContext.priChat.clear();
					try {
						// Deletes every stored private-chat row so the database matches the
						// emptied map.
						AppContext.myDbUtils.delete(HistoryMessage.class, WhereBuilder.b("msgType", "=", "2"));
						Intent deleteIntent = new Intent();
						deleteIntent.setAction("newmessage");
						sendBroadcast(deleteIntent);
					} catch (DbException e) {
						e.printStackTrace();
					}
					break;
				}
					case 7: {
						LogUtil.d("跳转界面前========adaadadadadad啊大大大");
						EverythingWithoutInfo info = (EverythingWithoutInfo) msg.obj;
						// The static flag is set to false on the first message 7 even when
						// STATE_TZ is false, and no code in this class sets it back, so later
						// messages 7 only log.
						if (flag) {
							flag = false;
							if (AppContext.STATE_TZ) {
								LogUtil.d("符合跳转条件========开始跳转");
								Intent ijumpIntent = new Intent(appContext, EverythingChatActivity.class);
								ijumpIntent.putExtra("everyinfo", info);
								ijumpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(ijumpIntent);
							}
						}
						break;
					}
					case 8: {
						QuestionBean questionBean = (QuestionBean) msg.obj;
						// The fetched question fills the dialog for tqcfa, which setQuestions
						// stored when it requested the question.
						setShowQuestionDialog(tqcfa, questionBean);
						break;
					}
			}
		}
	});

	/**
	 * 接收广播
	 */
	public BroadcastReceiver rec = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("success")) {
				if (intent.getStringExtra("regid") != null) {
					intent.getStringExtra("regid");
				} else if (intent.getStringExtra("alias") != null) {
					// 发送regid
					setRegId();
				}
			}
		}
	};

	/**
	 * Reads the push registration id and passes it on as myHandler message 4; any exception is
	 * only printed.
	 */
	private void setRegId() {
		try {
			String regid = MiPushClient.getRegId(appContext);
			Message.obtain(myHandler, 4, regid).sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * 在后台线程中解析服务器返回的消息
	 */
	public void getMessage(final TranObject<String> msg) {
		// The work runs on the pool, so results reach the UI only through handler messages; a null
		// msg or any type other than 4 is ignored.
		service.execute(new Runnable() {
			@Override
			public void run() {
				if (msg != null && msg.getType() == 4) {
					String str = msg.getObject();
					InputStream inputStream = new ByteArrayInputStream(str.getBytes());
					ResponMessage message = ResponMessage.parseXml(inputStream);
					String msgStr = message.getMsgStr();
					// 如果获取的msgStr.signParent == signCurrent 则让其跳转
					if (signCurrent != null) {
						if (signCurrent.equalsIgnoreCase(message.getSignParent())) {
							// 已同意私聊，服务器返回后跳转
							if (sichat == 1) {
								sichat = 3;
								Message.obtain(handler, 2, msgStr).sendToTarget();
							} else if (quest == 1) {
								quest = 3;
								Message.obtain(handler, 2, msgStr).sendToTarget();
							} else if (sichat == 2) {
								sichat = 0;
							} else if (quest == 2) {
								quest = 0;
							}
						}
					}
					// chatquestioninfo may sit in a JSON object or in the first element of a JSON
					// array; a parse failure leaves everInfo null.
					String everInfo = null;
					try {
						if (JSONObject.parse(msgStr).getClass().equals(JSONArray.class)) {
							JSONArray js = (JSONArray) JSONObject.parse(msgStr);
							if (js != null && js.size() > 0) {
								JSONObject jsonObject = js.getJSONObject(0);
								everInfo = jsonObject.get("chatquestioninfo") + "";
							}
						} else if (JSONObject.parse(msgStr).getClass().equals(JSONObject.class)) {
							JSONObject jsonObject = (JSONObject) JSONObject.parse(msgStr);
							everInfo = jsonObject.get("chatquestioninfo") + "";
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Both keys must appear after the first character for indexOf to return more
					// than 0; the parsed item also needs guid, sid and chatroom_guid before
					// message 7 opens it.
					if (everInfo != null && everInfo.indexOf("content_mobile") > 0
							&& everInfo.indexOf("chatroom_guid") > 0) {
						EverythingWithoutInfo everythinginfo = JSON.parseObject(everInfo, EverythingWithoutInfo.class);
						if (everythinginfo.getGuid() != null && everythinginfo.getSid() != null && everythinginfo.getChatroom_guid() != null) {
							Message.obtain(handler, 7, everythinginfo).sendToTarget();
						}
					}
					if (msgStr != null && msgStr.contains("civml")) {
						// 话题私聊和话题问答公用此标识
						ChatParseMsgInfo chatParseMsgBean = JSON.parseObject(msgStr, ChatParseMsgInfo.class);
						// civml holds new notices and pcs the current private-chat list; a value
						// of 5 characters or fewer counts as empty.
						String civml = chatParseMsgBean.getCivml();
						chatParseMsgBean.getTmsid();
						String pcs = chatParseMsgBean.getPcs();
						if (civml != null && civml.length() > 5) {
							List<TopicQuestConfirmAndCancel> quest = JSON.parseArray(civml, TopicQuestConfirmAndCancel.class);
							// Sorted largest sid first, then SiMaxSid keeps the highest sid seen:
							// with a stored "5" and notices "7" and "3" it becomes "7", and an
							// empty stored value takes the first notice's sid.
							Collections.sort(quest, comp);
							SharePreferenceUtil util = new SharePreferenceUtil(MainActivity.this,
									"saveSiMaxSid");
							for (TopicQuestConfirmAndCancel tqcac : quest) {
								if (util.getSiMaxSid().equals("")) {
									util.setSiMaxSid(tqcac.getSid());
								} else if (Double.parseDouble(util.getSiMaxSid()) < Double
										.parseDouble(tqcac.getSid())) {
									util.setSiMaxSid(tqcac.getSid());
								}
							}
							AppContext.SiMaxSid = util.getSiMaxSid();
							// Each notice becomes its own message 1, so the handler walks the
							// queue once per notice.
							for (TopicQuestConfirmAndCancel tqcac : quest) {
								Message.obtain(handler, 1, tqcac).sendToTarget();
							}
						}
						// An empty or missing pcs sends message 6, which clears every private
						// chat.
						if (pcs != null && pcs.length() > 5) {
							List<TopicQuestRebuild> questRebulid = JSON.parseArray(pcs, TopicQuestRebuild.class);
							Message.obtain(handler, 5, questRebulid).sendToTarget();
						} else {
							handler.sendEmptyMessage(6);
						}
					}
					if (msgStr != null) {
						// A reply signed for onPostSendForGetQuestion carries the question body
						// for message 8.
						if (getQuestionSign != null && getQuestionSign.equalsIgnoreCase(message.getSignParent())) {
							LogUtil.d("问答返回的消息=" + msgStr);
							try {
								QuestionBean questionBean = JSONObject.parseObject(msgStr, QuestionBean.class);
								Message.obtain(handler, 8, questionBean).sendToTarget();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					// prms holds private-chat messages, each one a JSON string inside a JSON
					// array.
					if (msgStr != null && msgStr.contains("prms")) {
						ChatParseMsgInfo chatParseMsgBean = JSON.parseObject(msgStr, ChatParseMsgInfo.class);
						//私聊消息
						String prmsStr = chatParseMsgBean.getPrms();
						try {
							List<String> prmsStrList = JSONArray.parseArray(prmsStr, String.class);
							List<ContentMobileInfo> prmsList = new ArrayList<>();
							for (String s : prmsStrList) {
								ContentMobileInfo prms = JSONObject.parseObject(s, ContentMobileInfo.class);
								prmsList.add(prms);
							}
							// 按queueid从小到大排序
							Collections.sort(prmsList, new Comparator<ContentMobileInfo>() {
								@Override
								public int compare(ContentMobileInfo o1, ContentMobileInfo o2) {
									return Integer.valueOf(o1.getQueueid()).compareTo(Integer.valueOf(o2.getQueueid()));
								}
							});
							// Each queue id is compared with the stored maximum, which rises as
							// messages are taken, so only the ascending sort lets every newer one
							// through. With a stored max of 10 and ids 12 and 11, sorting gives 11
							// then 12 and both count; unsorted, 12 would go first and 11 would be
							// skipped.
							SharePreferenceUtil sharePreferenceUtil = new SharePreferenceUtil(MainActivity.this);
							for (ContentMobileInfo contentMobileInfo : prmsList) {
								if (Integer.parseInt(contentMobileInfo.getQueueid()) > Integer.parseInt(sharePreferenceUtil.getPrichatmsgMaxid())) {
									//防止重复
									sharePreferenceUtil.setPrichatmsgMaxid(contentMobileInfo.getQueueid());
									//更新私聊记录
									HistoryMessage historyMessage = AppContext.myDbUtils.findFirst(Selector.from(HistoryMessage.class)
											.where("receiverId", "=", contentMobileInfo.getSenderid()).and("msgType", "=", "2"));
									if (historyMessage != null) {
										// Each new message adds one to the sender's unread count
										// and moves the last chat date; a message from a sender
										// with no private-chat row only raises the stored max.
										int count = Integer.parseInt(historyMessage.getUnReadCount()) + 1;
										historyMessage.setUnReadCount(count + "");
										historyMessage.setLastChatDate(contentMobileInfo.getCreatedate());
										AppContext.myDbUtils.update(historyMessage, "unReadCount", "lastChatDate");
									}
								}
							}
							// One newmessage broadcast follows the whole batch, even when nothing
							// new was counted.
							sendBroadcast(new Intent().setAction("newmessage"));
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}
			}
		});
	}

	/**
	 * 设置弹窗 <br/>
	 * 私聊请求直接弹窗，问答请求先向服务器获取问题内容
	 *
	 * @param tqc 问答或者私聊的通知在这里去弹窗
	 */
	private void setQuestions(final TopicQuestConfirmAndCancel tqc) {
		// Only types 1, 7 and 9 act here; any other type, such as a "3" left in the queue, is
		// ignored, and a null tqc from an empty queue does nothing.
		if (tqc != null) {
			switch (Integer.parseInt(tqc.getCommandtype())) {
				case 1:
					try {
						String uid = tqc.getSendrid();
						String guid = tqc.getGuid();
						// A private-chat request with a guid shows the dialog only when no
						// private-chat history row matches the users; without a guid the dialog
						// always shows.
						if (guid != null) {
							HistoryMessage his = (HistoryMessage) AppContext.myDbUtils
									.findFirst(Selector
											.from(HistoryMessage.class)
											.where("chatPersons", "like",
													uid + ",%")
											.or("chatPersons", "like",
													"%," + tqc.getReceiverid())
											.or("chatPersons", "like",
													tqc.getReceiverid() + ",%")
											.where("chatPersons", "like",
													"%," + uid)
											.and("msgType", "=", "2"));
							if (his == null) {
								setShowQuestionDialog(tqc, null);
							}
							break;
						} else {
							setShowQuestionDialog(tqc, null);
						}
					} catch (DbException e1) {
						e1.printStackTrace();
					}
					break;
				case 7: {// 话题问答
					// The dialog is not shown yet: the content is requested first, and message 8
					// opens the dialog for tqcfa once the signed reply arrives.
					onPostSendForGetQuestion(tqc);
					tqcfa = tqc;
					break;
				}
				case 9: {// 取消话题问答请求
					if (questionDialog != null) {
						if (questionDialog.isShowing()) {
							questionDialog.dismiss();
						}
					}
					// After a cancel, the next queued notice may show.
					handler.sendEmptyMessage(3);
					tqcfa = tqc;
					break;
				}
			}
		}
	}

	/**
	 * 设置弹窗内容和形式
	 *
	 * @param tqc
	 * @param questionBean
	 */
	private void setShowQuestionDialog(final TopicQuestConfirmAndCancel tqc, QuestionBean questionBean) {
		if (questionDialog != null && questionDialog.isShowing()) {//如果有弹窗存在,在创建新窗口之前关闭弹窗
			questionDialog.dismiss();
			LogUtil.e("repeat questiondialog, dismiss");
		}
		// Built on the visible activity instead of this one, so it appears over whichever screen
		// is in front.
		this.questionDialog = new QuestionDialog(AppManager.getAppManager().currentVisibleActivity());
		LogUtil.i("show questionDialog:" + questionDialog);
		String askerName;
		// A friend name stored for the sender takes priority over the name in the notice.
		String result = DbUtil.getFriendNameBySid(tqc.getSendrid());
		if (result != null && !result.isEmpty()) {
			askerName = result;
		} else {
			askerName = tqc.getSendername();
		}
		// 7为话题问答，1为话题私聊
		if (tqc.getCommandtype().equalsIgnoreCase("7")) {
			this.questionDialog.setTitle("\t[" + askerName + "]向您提问");
			if (questionBean != null) {
				this.questionDialog.setQuestionName(questionBean.getContent());
				this.questionDialog.setQuestionScore(questionBean.getScore());
			}
			// quSi records which kind of dialog is open; the buttons turn it into quest or sichat
			// state 1 (accept) or 2 (decline) before postSendQuest reads that state to pick the
			// act.
			quSi = 1;
		} else if (tqc.getCommandtype().equalsIgnoreCase("1")) {
			this.questionDialog.setTitle("\t[" + askerName + "]向您发起私聊");
			quSi = 2;
		}
		this.questionDialog.setPositiveButton(new IQuestionDialogCallBack() {
			@Override
			public void onClick(Dialog dialog) {
				if (!AppContext.mDeviceModel.isNetworkConnected()) {
					ToastUtil.showShort("请检查当前的网络连接");
				} else {
					tqcfa = tqc;
					if (quSi == 1) {//话题问答
						quest = 1;
						quSi = 0;
					} else if (quSi == 2) {//话题私聊
						sichat = 1;
						quSi = 0;
					}
					// Sending also dismisses the dialog, and message 3 then shows the next queued
					// notice; for a private chat, a history row is created in the background when
					// priChat has none for the sender.
					postSendQuest(tqc);
					handler.sendEmptyMessage(3);
					if (tqc.getCommandtype().equalsIgnoreCase("1")) {// 话题私聊
						if (AppContext.priChat.get(tqc.getSendrid()) == null) { //如果话题私聊消息的集合中没有当前私聊消息
							saveSiChat(tqc);
						}
					}
				}
			}
		});
		this.questionDialog.setNagetiveButton(new IQuestionDialogCallBack() {

			@Override
			public void onClick(Dialog dialog) {
				if (!AppContext.mDeviceModel.isNetworkConnected()) {
					ToastUtil.showShort("请检查当前的网络连接");
				} else {
					tqcfa = tqc;
					if (quSi == 1) {
						quest = 2;
						quSi = 0;
					} else if (quSi == 2) {
						sichat = 2;
						quSi = 0;
					}
					// The decline is sent only while the dialog is still open.
					if (dialog.isShowing()) {
						postSendQuest(tqc);
						dialog.dismiss();
					}
					handler.sendEmptyMessage(3);
				}
			}
		});
		// Any earlier timeout is cancelled; only question dialogs (type 7) close themselves after
		// 30 s.
		handler.removeCallbacks(runnable);
		if (tqc.getCommandtype().equalsIgnoreCase("7")) {
			handler.postDelayed(runnable, 30000);
		}
		this.questionDialog.show();
	}

	/**
	 * 弹出评分框 <br/>
	 * 显示评分
	 */
	private void showScoreDialog(final TopicQuestConfirmAndCancel tqc) {
		// Closes any open score dialog and builds a new one on the visible activity; the decline
		// button and accept area start hidden, and the branches below fill it by type: 10 topic
		// reward, 11 posted-item reward, 12 recommendation, 4 and 5 payment.
		if (this.scoreDialog != null && this.scoreDialog.isShowing()) {
			this.scoreDialog.dismiss();
		}
		String askerName = tqc.getSendername();
		this.scoreDialog = new ScoreDialog(AppManager.getAppManager()
				.currentVisibleActivity());
		this.scoreDialog.setNagetiveButton("取消", new IScoreDialogCallBack() {

			@Override
			public void onClick(Dialog dialog) {
				scoreDialog.dismiss();
			}
		});
		this.scoreDialog.setPositiveButton("确定", new IScoreDialogCallBack() {

			@Override
			public void onClick(Dialog dialog) {
				// Only a recommendation (type 12) does more than close: it requests that item by
				// its guid.
				if (tqc.getCommandtype().equalsIgnoreCase("12")) {
					LogUtil.d("我从这儿前往推荐的挂单");
					scoreDialog.dismiss();
					jumptoEveryThingactivity(tqc.getGuid());
				} else {
					scoreDialog.dismiss();
				}
			}
		});
		this.scoreDialog.setNagetiveButtonVisibility(View.GONE);
		this.scoreDialog.setAcceptVisibility(View.GONE);
		if (tqc.getCommandtype().equalsIgnoreCase("10")) {
			// remark holds the encoded title, which decodeTwo turns back into text before display.
			this.scoreDialog.setTitle("\t您已得到[ "
					+ StrDecodeAndEncod.decodeTwo(tqc.getRemark()) + " ] 话题的悬赏分！");
			this.scoreDialog.setTitleEllipsize(TextUtils.TruncateAt.MIDDLE);
		} else if (tqc.getCommandtype().equalsIgnoreCase("11")) {
			this.scoreDialog.setTitle("\t您已得到[ "
					+ StrDecodeAndEncod.decodeTwo(tqc.getRemark()) + " ] 挂单的悬赏分");
		} else if (tqc.getCommandtype().equalsIgnoreCase("12")) {// 推荐挂单，点击确定后前往该挂单
			this.scoreDialog.setTitleEllipsize(TextUtils.TruncateAt.END);
			this.scoreDialog.setTitleSingLine(false);
			this.scoreDialog.setTitleMaxLines(3);
			String msgStr = tqc.getRemark();
			msgStr = StrDecodeAndEncod.decodeTwo(msgStr);
			// Unescapes HTML entities. &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and
			// not "<". Runs of newlines collapse to one space, so the title wraps within three
			// lines.
			msgStr = msgStr.replace("&lt;", "<").replace("&quot;", "\"")
					.replace("&gt;", ">").replace("&#39;", "'")
					.replace("&apos;", "'").replace("&amp;", "&")
					.replaceAll("\\n+", " ");
			this.scoreDialog.setPositiveText("前往挂单");
			this.scoreDialog.setNagetiveText("稍后处理");
			this.scoreDialog.setNagetiveButtonVisibility(View.VISIBLE);
			this.scoreDialog.setAcceptVisibility(View.VISIBLE);
			this.scoreDialog.setTitle("\t[ " + askerName + " ] "
					+ "向你推荐了挂单[ " + msgStr + " ]");
		} else if (tqc.getCommandtype().equalsIgnoreCase("4")
				|| tqc.getCommandtype().equalsIgnoreCase("5")) {// 支付
			this.scoreDialog.setCommemtVisibility(View.VISIBLE);
			this.scoreDialog.setRemarkVisibility(View.VISIBLE);
			this.scoreDialog.setTitleEllipsize(TextUtils.TruncateAt.END);
			this.scoreDialog.setTitleGravity(Gravity.LEFT);
			this.scoreDialog.setTitleSingLine(false);
			// For a payment, remark is JSON with score, comment, cid and evaluation; a score of
			// "0" shows as blank and an empty evaluation counts as 0.
			JSONObject obj = JSONObject.parseObject(tqc.getRemark());
			this.scoreDialog.setTitle("\t[ " + askerName + " ] " + "向你支付！");
			this.scoreDialog.setScore(obj.getString("score").equals("0") ? ""
					: obj.getString("score"));
			this.scoreDialog.setRemark(StrDecodeAndEncod.decodeTwo(obj
					.getString("comment")));
			String cid = obj.get("cid").toString();
			String evaluation = obj.get("evaluation").toString();
			if (evaluation.isEmpty()) {
				evaluation = "0";
			}
			// A cid of "0" hides the star rating; otherwise the bar shows the evaluation and its
			// whole part picks a label, so 4.5 truncates to 4 and shows 满意, while values below 1
			// or above 5 get no label.
			if (!cid.equals("0")) {
				this.scoreDialog.setXingJiVisibility(View.VISIBLE);
				this.scoreDialog
						.setBarRating(Float.valueOf(evaluation.trim()));
				double eval = Double.valueOf(evaluation.trim());
				int evals = (int) eval;
				switch (evals) {
					case 1:
						this.scoreDialog.setPingJia("很不满意");
						break;
					case 2:
						this.scoreDialog.setPingJia("不满意");
						break;
					case 3:
						this.scoreDialog.setPingJia("一般");
						break;
					case 4:
						this.scoreDialog.setPingJia("满意");
						break;
					case 5:
						this.scoreDialog.setPingJia("非常满意");
						break;
				}
			} else {
				this.scoreDialog.setXingJiVisibility(View.GONE);
			}
		}
		// Question name and score fields stay hidden for every score dialog type.
		this.scoreDialog.setQuestionNameVisibiliry(View.GONE);
		this.scoreDialog.setQuestionScoreVisibility(View.GONE);
		this.scoreDialog.show();
	}

	/**
	 * 发送话题问答状态
	 *
	 * @param tqc
	 */
	private void postSendQuest(TopicQuestConfirmAndCancel tqc) {
		// When the socket is not started, only a toast appears; the state set by the button stays
		// as it is and the dialog is not dismissed here.
		if (AppContext.sClient == null
				|| !appContext.isClientStart()) {
			Toast.makeText(appContext, "网络断开连接", Toast.LENGTH_LONG).show();
			return;
		}
		TranObject<String> o = new TranObject<String>(3);
		// n falls between 10000000 and about 109999999; its uppercase 32-character MD5 becomes
		// signCurrent, which getMessage matches against the reply's signParent.
		final int n = 10000000 + (int) (Math.random() * 100000000);
		signCurrent = EncryptUtil.get32MD5Str(String.valueOf(n))
				.toUpperCase(Locale.CHINESE);
		PublicBean bean = baseBean(signCurrent);
		// The act comes from quest or sichat, so callers must set one of them to 1 or 2 first;
		// when neither is set, no act is written.
		if (tqc.getCommandtype().equals("7")) {
			if (quest == 1) {
				bean.setAct("agreeaskcmd");
			} else if (quest == 2) {
				bean.setAct("cancelaskcmd");
			}
		} else if (tqc.getCommandtype().equals("1")) {
			if (sichat == 1) {
				bean.setAct("agreeprivatechatcmd");
			} else if (sichat == 2) {
				bean.setAct("cancelprivatechatcmd");
			}
		}
		TopicQuestRequest request = new TopicQuestRequest();
		// checkid carries the sender's id and guid the notice's guid.
		request.setCheckid(tqc.getSendrid());
		request.setGuid(tqc.getGuid());
		// The request is written as form 3 XML, encrypted, and sent as a type 3 TranObject.
		String str = TopicQuestRequest.writeXmlStr(bean, request, 3);
		String encryptStr = EncryptUtil.getEncryptMsgString(3,
				"ZZCHAT0001", str);
		o.setObject(encryptStr);
		AppContext.sClient.sendMsg(o);
		if (questionDialog != null) {
			questionDialog.dismiss();
		}
	}

	/**
	 * 话题问答向服务器发送请求
	 *
	 * @param tqc
	 */
	private void onPostSendForGetQuestion(TopicQuestConfirmAndCancel tqc) {
		// Returns with a toast when the socket is not started, and in that case no question dialog
		// follows.
		if (AppContext.sClient == null
				|| !appContext.isClientStart()) {
			Toast.makeText(this, "网络断开连接", Toast.LENGTH_LONG).show();
			return;
		}
		TranObject<String> o = new TranObject<String>(3);
		final int n = 10000000 + (int) (Math.random() * 100000000);
		// Uses getQuestionSign, not signCurrent, so a pending accept or decline still matches its
		// own reply.
		getQuestionSign = EncryptUtil.get32MD5Str(String.valueOf(n))
				.toUpperCase(Locale.CHINESE);
		PublicBean bean = baseBean(getQuestionSign);
		// The fuid from baseBean is overwritten with "1", and the sign is set a second time.
		bean.setFuid("1");
		bean.setSignCurrent(getQuestionSign);
		if (tqc.getCommandtype().equals("7")) {// 发送获取单个问答信息
			bean.setAct("getquestion");
			TopicQuestRequest request = new TopicQuestRequest();
			request.setGuid(tqc.getGuid());
			// Only type 7 notices send the request, written as form 5 XML.
			String str = TopicQuestRequest.writeXmlStr(bean, request, 5);
			String encryptStr = EncryptUtil.getEncryptMsgString(3,
					"ZZCHAT0001", str);
			o.setObject(encryptStr);
			AppContext.sClient.sendMsg(o);
			if (questionDialog != null) {
				questionDialog.dismiss();
			}
		}
	}

	/**
	 * 构造私聊和问答的公共参数
	 *
	 * @param signCurrent
	 * @return
	 */
	private PublicBean baseBean(String signCurrent) {
		// Fields shared by the accept, decline and question requests; signParent is left empty and
		// fuid is the login user's eternal id.
		PublicBean bean = new PublicBean();
		bean.setType("3");
		bean.setVersion("150508");
		bean.setSignCurrent(signCurrent);
		bean.setSignParent("");
		bean.setMarkCurrent("ZZCHAT0001");
		bean.setPageid(AppContext.pageId);
		bean.setFuid(appContext.loginUser.getUserEternalId());
		bean.setDevicetype("3");
		return bean;
	}

	/**
	 * 发起话题私聊，在数据库中保存之后在app的私聊集合中存储
	 *
	 * @param quest
	 */
	private void saveSiChat(final TopicQuestConfirmAndCancel quest) {
		// Runs on the pool so the database work stays off the calling thread; the other party is
		// the receiver when the login user sent the request, and otherwise the sender, whose name
		// is kept.
		service.execute(new Runnable() {

			@Override
			public void run() {
				HistoryMessage msgHis;
				String receName = "";
				String receid;
				if (quest.getSendrid().equals(
						appContext.getLoginUser().getUserEternalId())) {
					receid = quest.getReceiverid();
				} else {
					receid = quest.getSendrid();
					receName = quest.getSendername();
				}
				try {
					msgHis = AppContext.myDbUtils
							.findFirst(Selector
									.from(HistoryMessage.class)
									.where("receiverid", "=", receid)
									.and("msgType", "=", "2"));
					// A row is created only when none exists for that party; it is then added to
					// priChat and announced with newmessage.
					if (msgHis == null) {
						msgHis = new HistoryMessage();
						msgHis.setChatPersons(quest.getReceiverid() + ","
								+ quest.getSendrid());
						// createdate must contain '.': the text before the last '.' is kept and
						// 'T' becomes a space, so "dayTtime.frac" becomes "day time".
						msgHis.setLastChatDate(quest
								.getCreatedate()
								.substring(
										0,
										quest.getCreatedate().lastIndexOf("."))
								.replace("T", " "));
						msgHis.setMsgType("2");
						msgHis.setGuid(quest.getGuid());
						msgHis.setUnReadCount("0");
						msgHis.setReceiverId(receid);
						msgHis.setLastChatContent("点击查看私聊");
						msgHis.setReceiverName(receName);
						AppContext.myDbUtils.save(msgHis);
						AppContext.priChat.put(msgHis.getReceiverId(), msgHis);
						Intent intent = new Intent();
						intent.setAction("newmessage");
						sendBroadcast(intent);
					}
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 删除私聊
	 *
	 * @param str
	 */
	private void removePriChat(String str) {
		// Removes the user from priChat before deleting their private-chat rows; the broadcast is
		// sent only when the delete succeeds.
		AppContext.priChat.remove(str);
		try {
			AppContext.myDbUtils.delete(HistoryMessage.class, WhereBuilder.b("msgType", "=", "2").and("receiverid", "=", str));
			Intent operIntent = new Intent();
			operIntent.setAction("newmessage");
			sendBroadcast(operIntent);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 请求挂单信息，返回后跳转到挂单聊天界面
	 *
	 * @param guid
	 */
	private void jumptoEveryThingactivity(String guid) {
		// flagStr is built the same way as signCurrent but is not stored; getMessage recognizes
		// the reply by its chatquestioninfo content and opens it through message 7.
		final int n = 10000000 + (int) (Math.random() * 100000000);
		final String flagStr = EncryptUtil.get32MD5Str(
				String.valueOf(n)).toUpperCase(Locale.CHINESE);
		Log.i("TGA", "开始执行方法");
		new Thread() {
			@Override
			public void run() {
				// Runs on a new thread and does nothing when the socket is not started or the
				// network is down.
				if (AppContext.sClient == null
						|| !appContext.isClientStart()
						|| !AppContext.mDeviceModel.isNetworkConnected()) {
					return;
				}
				TranObject<String> o = new TranObject<String>(4);
				EverySendChatInfo msg = new EverySendChatInfo();
				msg.setType("3");
				msg.setVersion("150508");
				msg.setSignParent("");
				msg.setMarkCurrent("ZZCHAT0001");
				msg.setSignCurrent(flagStr);
				msg.setPageid(AppContext.pageId);
				msg.setFuid(appContext.loginUser.getUserEternalId());
				msg.setAct("getchatquestioninfoandmsgs");
				msg.setDevicetype("3");
				msg.setGuid(guid);
				String str = EverySendChatInfo.writeXmlStr(msg);
				Log.i("TGA", msg.toString());
				String encryptStr = EncryptUtil.getEncryptMsgString(3,
						"ZZCHAT0001", str);
				o.setObject(encryptStr);
				AppContext.sClient.sendMsg(o);
			}
		}.start();
	}

}
