/*
 * Runs a background Android service that receives server frames through EventBus, turns incoming
 * question, private-chat and notice records into system-alert dialogs, and sends the user's accept
 * or decline back over the client output thread. onEventMainThread hands each frame to a thread
 * pool, where getMessage parses the XML response and its JSON payload and posts numbered messages
 * to the main-thread handler, which owns the pending queue and all dialog and activity work.
 * Accept and decline clicks set the quest or sichat state, and postSendQuest sends the request
 * with a fresh signature from baseBean. A later response whose signParent matches that signature
 * moves the state to 3, so the handler opens the chat or question screen. The payload's
 * private-chat list is reconciled with AppContext.priChat and the HistoryMessage table,
 * broadcasting "newmessage" after changes, and fields such as quest, sichat and signCurrent are
 * shared by pool threads and the handler.
 */
package com.calnolia.zzchatroom.service;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.activity.TopicQuestActivity;
import com.calnolia.zzchatroom.activity.TopicSiChatActivity;
import com.calnolia.zzchatroom.bean.ChatParseMsgInfo;
import com.calnolia.zzchatroom.bean.HistoryMessage;
import com.calnolia.zzchatroom.bean.PublicBean;
import com.calnolia.zzchatroom.bean.ResponMessage;
import com.calnolia.zzchatroom.bean.TopicQuestConfirmAndCancel;
import com.calnolia.zzchatroom.bean.TopicQuestRebuild;
import com.calnolia.zzchatroom.bean.TopicQuestRequest;
import com.calnolia.zzchatroom.client.Client;
import com.calnolia.zzchatroom.client.ClientOutputThread;
import com.calnolia.zzchatroom.tran.TranObject;
import com.calnolia.zzchatroom.util.EncryptUtil;
import com.calnolia.zzchatroom.util.MyDateUtil;
import com.calnolia.zzchatroom.util.SharePreferenceUtil;
import com.calnolia.zzchatroom.util.StrDecodeAndEncod;
import com.calnolia.zzchatroom.util.SystemUtils;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 处理提问、私聊请求及评分通知的弹窗服务
 * 
 * @ClassName: QuestDialogService
 * 
 */
public class QuestDialogService extends Service {
	/**
	 * Auto-dismiss task built in the instance initializer below, and posted 30 s after a type "7"
	 * dialog appears.
	 */
	Runnable runnable;
	ProgressDialog pd;
	private final String TAG = "QuestDialogService";
	/**
	 * Cached pool that runs getMessage for each EventBus frame and the database insert in
	 * saveSiChat, keeping parsing and database work off the main thread.
	 */
	private ExecutorService service = Executors.newCachedThreadPool();
	/**
	 * Holds the dialog most recently created by showDialog; handler message 3 checks it so only
	 * one request dialog is open at a time, while showScore builds its own local dialog and never
	 * touches this field.
	 */
	public Dialog alertDialog;
	private TextView btn;
	private EditText questName;
	private EditText questScore;
	private AppContext appContext;
	private LayoutInflater inflater;
	private View view;
	private WindowManager wm;
	private String receiveId;
	private String receiveName;
	private TextView questAndrEX;
	/**
	 * Signature of the last request built by baseBean; getMessage compares a response's signParent
	 * against it to recognise the reply to that request, and nothing matches while it is still
	 * null.
	 */
	private String signCurrent;
	private TextView btnCanle;
	private TimerTask task;
	private Timer timer;
	/**
	 * Refreshed from SystemUtils.getIsBackground() by the timer task every 6 s once
	 * strartSendMessage has run.
	 */
	private int showDialog = -1;
	private ArrayList<TopicQuestConfirmAndCancel> reb = new ArrayList<TopicQuestConfirmAndCancel>();
	/**
	 * Assigned in an instance initializer below; sorts incoming records by sid in descending
	 * order.
	 */
	private Comparator<TopicQuestConfirmAndCancel> comp;
	/**
	 * Pending request records; handler message 1 appends and dispatches from it, and message 3
	 * shows one remaining entry at a time.
	 */
	private Queue<TopicQuestConfirmAndCancel> queue = new LinkedList<TopicQuestConfirmAndCancel>();
	private TopicQuestConfirmAndCancel tqcfa = new TopicQuestConfirmAndCancel();
	private TopicQuestConfirmAndCancel answeredQuest = new TopicQuestConfirmAndCancel();
	private Dialog answeredDialog;
	/**
	 * Question-request state: 1 after accept, 2 after decline, 3 once the matching server reply
	 * arrives, and back to 0 when handler message 2 consumes it or a decline reply comes back.
	 */
	public int quest = 0;
	/**
	 * Private-chat counterpart of quest, using the same values 0 to 3.
	 */
	public int sichat = 0;
	private Client client;
	private int siChat = 0;

	/**
	 * Cancels any earlier timer and task before scheduling a new one, so repeated calls leave a
	 * single 6 s polling task running.
	 */
	private void strartSendMessage() {

		if (timer != null) {
			timer.cancel();
		}
		if (task != null) {
			task.cancel();
		}
		task = new TimerTask() {
			public void run() {

				showDialog = SystemUtils.getIsBackground();
			}
		};
		// A daemon Timer thread does not keep the process alive.
		timer = new Timer(true);
		timer.schedule(task, 1000 * 6, 1000 * 6);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Created as a field while the service is constructed, so it is bound to the main looper;
	 * every dialog, broadcast and startActivity call goes through it.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			
			// Message codes: 1 enqueue and dispatch a record, 2 open the accepted chat or
			// question, 3 show the next queued request, 4 auto-dismiss, 5 reconcile private-chat
			// history, 6 clear it.
			switch (msg.what) {
			case 1:
				TopicQuestConfirmAndCancel quest = (TopicQuestConfirmAndCancel) msg.obj;
				queue.offer(quest);
				/**
				 * 发送广播应答司聊和话题
				 */
				Intent intent = null;
				Bundle b = null;
				// Walks the whole queue: command types 9, 10-12, 6, 2, 4 and 5 are handled at once
				// and removed, while other types such as 7 and 1 stay queued for message 3 to show
				// one by one.
				Iterator<TopicQuestConfirmAndCancel> iter = queue.iterator();
				while (iter.hasNext()) {
					TopicQuestConfirmAndCancel q = iter.next();
					if (q.getCommandtype().equalsIgnoreCase("9")) {
						showQuest(q);
						queue.remove(q);
						continue;
					} else if (q.getCommandtype().equalsIgnoreCase("10")
							|| q.getCommandtype().equalsIgnoreCase("11")
							|| q.getCommandtype().equalsIgnoreCase("12")) {
						showScore(q);
						queue.remove(q);
						continue;
					} else if (q.getCommandtype().equalsIgnoreCase("6")) {
						intent = new Intent();
						b = new Bundle();
						b.putString("guid", quest.getGuid());
						intent.setAction("DeleteTopic");
						intent.putExtras(b);
						sendBroadcast(intent);
						queue.remove(q);
						continue;
					} else if (q.getCommandtype().equalsIgnoreCase("2")) {// 打开私聊会话
						// Clears the list before inserting, so siChatUid holds only this sender.
						if (AppContext.siChatUid.size() > 0) {
							AppContext.siChatUid.clear();
						}
						AppContext.siChatUid.add(0, q.getSendrid());
						intent = new Intent(appContext, TopicSiChatActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("type", "2");
						intent.putExtra("receiveId", q.getReceiverid());
						intent.putExtra("receiveName", appContext.user.getUserShowName());
						intent.putExtra("sendid", q.getSendrid());
						intent.putExtra("sendName", q.getSendername());
						intent.putExtra("qsid", "");
						intent.putExtra("qname", "");
						intent.putExtra("qguid", q.getGuid());
						intent.putExtra("headIconName", "72");
						startActivity(intent);
						queue.remove(q);
						// Continues the same iterator and drops any later type "2" entries from
						// the same sender, so one burst opens a single chat screen per sender.
						while (iter.hasNext()) {
							TopicQuestConfirmAndCancel tqcf = iter.next();
							if (tqcf.getCommandtype().equalsIgnoreCase("2") && tqcf.getSendrid().equals(q.getSendrid())) {
								queue.remove(tqcf);
							}
						}
						continue;
					} else if (q.getCommandtype().equalsIgnoreCase("4") || q.getCommandtype().equalsIgnoreCase("5")) {

						showScore(q);
						queue.remove(q);
						continue;
					}

				}
				// After the walk, asks message 3 to show a remaining request if no dialog is open.
				handler.sendEmptyMessage(3);
				break;
			case 2:

				// Reached from getMessage after the server answered an accept; answeredDialog is
				// the dialog the user clicked, which may differ from alertDialog by now.
				answeredDialog.dismiss();
				String msgStr = msg.obj.toString();
				SharedPreferences edit = getSharedPreferences("saveImage", Context.MODE_WORLD_READABLE);
				String iconName = edit.getString("headImgName", "72");
				Intent intent3 = new Intent();
				intent3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (AppContext.siChatUid.size() > 0) {
					AppContext.siChatUid.clear();
				}
				// sichat is checked before quest; the state is reset to 0 so a later matching
				// response cannot open the screen twice.
				if (sichat == 3) {
					sichat = 0;
					AppContext.isGetpsc = false;
					intent3.setClass(appContext, TopicSiChatActivity.class);
					intent3.putExtra("type", "2");
					AppContext.siChatUid.add(0, answeredQuest.getSendrid());
				} else if (QuestDialogService.this.quest == 3) {
					QuestDialogService.this.quest = 0;
					// For questions the reply body is JSON whose "sid" and "question_title" become
					// the qsid and qname extras.
					JSONObject obj = JSON.parseObject(msgStr);
					String sid = obj.getString("sid");
					String qName = obj.getString("question_title");
					intent3.setClass(appContext, TopicQuestActivity.class);
					intent3.putExtra("qsid", sid);
					intent3.putExtra("qname", qName);
					intent3.putExtra("type", "5");
				}
				// answeredQuest is the request the user accepted.
				intent3.putExtra("receiveId", answeredQuest.getReceiverid());
				intent3.putExtra("receiveName", appContext.user.getUserShowName());
				intent3.putExtra("sendid", answeredQuest.getSendrid());
				intent3.putExtra("sendName", answeredQuest.getSendername());
				intent3.putExtra("qguid", answeredQuest.getGuid());
				intent3.putExtra("headIconName", iconName);
				startActivity(intent3);

				break;
			case 3:

				/**
				 * 进入话题应答所
				 */
				if (queue.size() > 0) {
					// Shows at most one queued request: while alertDialog is showing the entry
					// waits, and the accept or decline click later sends message 3 again. Example:
					// three type "7" records arrive; the first is shown, and each click dismisses
					// the current dialog before message 3 shows the next.
					if (alertDialog != null) {
						if (!alertDialog.isShowing()) {
							showQuest(queue.poll());
						} else
							break;
					} else
						showQuest(queue.poll());
				}

				break;
			// The delayed runnable lands here: the request dialog is hidden without sending any
			// reply, and removing the callbacks cancels the repeat the runnable has just posted.
			case 4:
				/**
				 * 隐藏对话框
				 */
				alertDialog.dismiss();
				handler.removeCallbacks(runnable);
				break;
			// Reconciles the server's private-chat list with AppContext.priChat. Example: local
			// keys {A, B} and server users [B, C] mean A is removed through removePriChat and C is
			// saved as a new history row.
			case 5:
				/**
				 * 司聊历史记录
				 */
				List<TopicQuestRebuild> questRebulid = (List<TopicQuestRebuild>) msg.obj;
				List<TopicQuestRebuild> tempRebuidl = new ArrayList<TopicQuestRebuild>();
				List<String> keyStr = new ArrayList<String>();
				// Starts from every local key; each key the server also lists is struck out below,
				// leaving only the ones to delete.
				for (int i = 0; i < AppContext.priChat.keySet().toArray().length; i++) {
					keyStr.add(AppContext.priChat.keySet().toArray()[i].toString());
				}

				for (int i = 0; i < questRebulid.size(); i++) {
					boolean flag = AppContext.priChat.containsKey(questRebulid.get(i).getUserid());
					if (flag) {
						keyStr.remove(questRebulid.get(i).getUserid());
					} else {
						tempRebuidl.add(questRebulid.get(i));

					}
				}
				for (int j = 0; j < keyStr.size(); j++) {
					String key = keyStr.get(j);
					removePriChat(key);

				}
				for (int i = 0; i < tempRebuidl.size(); i++) {
					TopicQuestRebuild reb = tempRebuidl.get(i);
					HistoryMessage his = new HistoryMessage();
					his.setMsgType("2");
					// chatPersons is stored as "otherUserId,myUserId".
					his.setChatPersons(reb.getUserid() + "," + appContext.getLoginUser().getUserEternalId());
					his.setLastChatDate(MyDateUtil.getDateEN());
					his.setReceiverId(reb.getUserid());
					his.setReceiverName(reb.getUsername());
					his.setUnReadCount("0");
					his.setLastChatContent("点击查看私聊");
					his.setGuid(reb.getGuid());
					try {
						// The map entry and the broadcast follow only a successful save; a
						// DbException skips both for that entry.
						appContext.myDbUtils.save(his);
						AppContext.priChat.put(his.getReceiverId(), his);
						Intent operIntent = new Intent();
						operIntent.setAction("newmessage");
						sendBroadcast(operIntent);
					} catch (DbException e) {
						e.printStackTrace();
					}

				}
				break;
			// Sent when the payload has no usable private-chat list: every msgType "2" history row
			// and the whole priChat map are cleared, then one broadcast is sent.
			case 6:// 删除私聊用隐藏会话
				AppContext.priChat.clear();
				try {
					appContext.myDbUtils.delete(HistoryMessage.class, WhereBuilder.b("msgType", "=", "2"));
					Intent deleteIntent = new Intent();
					deleteIntent.setAction("newmessage");
					sendBroadcast(deleteIntent);
				} catch (DbException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Registration lets onEventMainThread receive TranObject events; onDestroy undoes it.
		EventBus.getDefault().register(this);
		appContext = (AppContext) getApplicationContext();
		inflater = LayoutInflater.from(appContext);
		wm = (WindowManager) getApplicationContext().getSystemService(getApplicationContext().WINDOW_SERVICE);
		client = appContext.getClient();

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Adds nothing to the base Service behaviour and returns its result unchanged.
		int result = super.onStartCommand(intent, flags, startId);

		return result;
	}

	/**
	 * Set by showDialog to 1 for a question (type "7") or 2 for a private chat (type "1"), and
	 * read by the dialog buttons to choose which state field to set; the buttons reset it to 0,
	 * and each new dialog overwrites it.
	 */
	private int quSi = 0;

	/**
	 * 获取信息
	 * 
	 * @param msg
	 */
	public void getMessage(TranObject msg) {
		// Runs on a pool thread, not the main thread, so all UI work is handed to the handler as
		// messages; only frames of type 4 are processed.
		if (msg != null) {
			String str = (String) msg.getObject();
			InputStream inputStream = new ByteArrayInputStream(str.getBytes());
			switch (msg.getType()) {
			// 接受正常数据
			case 4:

				ResponMessage message = ResponMessage.parseXml(inputStream);
				String msgStr = message.getMsgStr();
				// Only a response to the last request built by baseBean changes state, and quest
				// is tested before sichat for the accept case.
				if (signCurrent != null && signCurrent.equalsIgnoreCase(message.getSignParent())) {
					if (quest == 1) {
						quest = 3;
						Message msgOK = Message.obtain();
						msgOK.what = 2;
						msgOK.obj = msgStr;
						handler.sendMessage(msgOK);

					} else if (sichat == 1) {

						sichat = 3;
						Message msgOK = Message.obtain();
						msgOK.what = 2;
						msgOK.obj = msgStr;
						handler.sendMessage(msgOK);
					} else if (sichat == 2) {

						sichat = 0;
					} else if (quest == 2) {
						quest = 0;
					}
				}
				if (msgStr != null) {
					// indexOf greater than 0 requires "civml" to appear after the first character,
					// as it does inside a JSON object that starts with "{".
					if (msgStr.indexOf("civml") > 0) {
						String civml = "", pcs = "";
						ChatParseMsgInfo chatParseMsgBean = JSON.parseObject(msgStr, ChatParseMsgInfo.class);
						civml = chatParseMsgBean.getCivml();
						chatParseMsgBean.getTmsid();
						pcs = chatParseMsgBean.getPcs();
						// Strings of five characters or fewer, such as "[]", are treated as empty.
						if (civml != null && civml.length() > 5 && !civml.isEmpty()) {
							Log.e("CIVML", civml);
							List<TopicQuestConfirmAndCancel> quest = JSON.parseArray(civml,
									TopicQuestConfirmAndCancel.class);
							Collections.sort(quest, comp);
							SharePreferenceUtil util = new SharePreferenceUtil(this, "saveSiMaxSid");
							// Keeps the largest sid ever seen in the "saveSiMaxSid" preferences,
							// compared as doubles. Example: stored "120" and incoming sids 125 and
							// 118 leave "125"; with nothing stored, the first record's sid is
							// taken before comparing the rest.
							for (int i = 0; i < quest.size(); i++) {
								if (util.getSiMaxSid() != null && !util.getSiMaxSid().equals("")) {
									if (Double.parseDouble(util.getSiMaxSid()) < Double
											.parseDouble(quest.get(i).getSid())) {
										util.setSiMaxSid(quest.get(i).getSid());
									}
								} else {
									util.setSiMaxSid(quest.get(i).getSid());

								}
							}
							AppContext.SiMaxSid = util.getSiMaxSid();

							Log.e("MaxSid", util.getSiMaxSid() + "---");
							// Every record except command type "3" becomes its own message 1,
							// posted in descending sid order.
							for (TopicQuestConfirmAndCancel topicQuestConfirmAndCancel : quest) {

								if (!topicQuestConfirmAndCancel.getCommandtype().equals("3")) {
									Message m = Message.obtain();
									m.what = 1;
									m.obj = topicQuestConfirmAndCancel;
									handler.sendMessage(m);
								}
							}
						}
						// A usable "pcs" list triggers the message 5 reconciliation; otherwise
						// message 6 wipes private-chat history.
						if (pcs != null && pcs.length() > 5 && !pcs.isEmpty()) {
							List<TopicQuestRebuild> questRebulid = JSON.parseArray(pcs, TopicQuestRebuild.class);
							siChat = questRebulid.size();
							Message msgOK = Message.obtain();
							msgOK.what = 5;
							msgOK.obj = questRebulid;
							handler.sendMessage(msgOK);
						} else {
							handler.sendEmptyMessage(6);
						}
					}
				}

				break;
			default:
				break;
			}
		}
	}

	/**
	 * 发送问题
	 */
	public void postSendQuest(TopicQuestConfirmAndCancel quest) {
		// When the client is not started, only a toast is shown; nothing is sent and the dialog
		// stays open.
		if (appContext.isClientStart()) {
			Client client = appContext.getClient();
			ClientOutputThread out = client.getClientOutputThread();
			TranObject<String> tranObject = new TranObject<String>(3);
			PublicBean bean = baseBean();
			// The act is chosen from the record type and the state the click just set: type "7"
			// with quest 1 or 2 gives agree or cancel ask, and type "1" with sichat 1 or 2 gives
			// agree or cancel private chat.
			if (quest.getCommandtype().equals("7")) {
				if (this.quest == 1) {
					bean.setAct("agreeaskcmd");
				} else if (this.quest == 2) {
					bean.setAct("cancelaskcmd");
				}
			} else if (quest.getCommandtype().equals("1")) {
				if (sichat == 1) {
					bean.setAct("agreeprivatechatcmd");
				} else if (sichat == 2) {
					bean.setAct("cancelprivatechatcmd");

				}
			}
			TopicQuestRequest request = new TopicQuestRequest();
			// The request echoes the original sender's id and the record guid so the server can
			// identify which request is answered.
			request.setCheckid(quest.getSendrid());
			request.setGuid(quest.getGuid());
			String xmlStr = TopicQuestRequest.writeXmlStr(bean, request, 3);
			String encryptStr = EncryptUtil.getEncryptMsgString(3, "APP_MARK_PLACEHOLDER", xmlStr);
			tranObject.setObject(encryptStr);
			out.setMsg(tranObject);
			// After sending, the request dialog closes and its pending auto-dismiss is cancelled.
			if (alertDialog != null) {
				alertDialog.dismiss();
				handler.removeCallbacks(runnable);
			}
		} else {
			Toast.makeText(appContext, "网络断开连接", Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * 获取共同部分
	 * 
	 * @return
	 */
	private PublicBean baseBean() {
		// 设置值
		PublicBean bean = new PublicBean();
		// Builds the common header for each outgoing request.
		bean.setType("3");
		bean.setVersion("150508");
		// n lies in 10000000..109999999, since Math.random() * 100000000 cast to int gives
		// 0..99999999 before the offset; its upper-case MD5 becomes the signature.
		int n = (int) (Math.random() * 100000000) + 10000000;
		bean.setSignCurrent(EncryptUtil.get32MD5Str(String.valueOf(n)).toUpperCase(Locale.CHINESE));
		// 保存当前的校验码
		signCurrent = bean.getSignCurrent();
		bean.setSignParent("");
		bean.setMarkCurrent("APP_MARK_PLACEHOLDER");
		bean.setPageid(appContext.pageId);
		bean.setFuid(appContext.getLoginUser().getUserEternalId());
		bean.setDevicetype("3");
		return bean;
	}

	/**
	 * 显示话题
	 */
	private synchronized void showQuest(TopicQuestConfirmAndCancel quest) {
		// Synchronized on the service; type "9" closes any open request dialog and asks for the
		// next queued entry, type "7" always opens a dialog, and type "1" opens one only when no
		// private-chat history exists. Other types do nothing here.
		if (quest != null) {
			// The field records the request most recently shown.
			tqcfa = quest;
			final TopicQuestConfirmAndCancel questOK = quest;
			int comtype = Integer.parseInt(quest.getCommandtype());
			switch (comtype) {
			case 9:

				/**
				 * 退出话题
				 */
				if (alertDialog != null) {
					if (alertDialog.isShowing()) {
						alertDialog.dismiss();
					}
				}
				handler.sendEmptyMessage(3);
				break;
			case 7:
				showDialog(questOK);
				break;
			case 1:
				String uid = quest.getSendrid();
				String guid = quest.getGuid();
				try {
					if (guid != null) {
						WhereBuilder.b("chatPersons", "like", uid + ",%");
						WhereBuilder.b("chatPersons", "like", "%," + quest.getReceiverid());
						WhereBuilder.b("chatPersons", "like", quest.getReceiverid() + ",%");
						// The lookup matches rows whose chatPersons ends with ",senderId" and
						// msgType "2"; an existing row means a chat already exists and the dialog
						// is skipped.
						HistoryMessage his = appContext.myDbUtils.findFirst(Selector.from(HistoryMessage.class)
								.where(WhereBuilder.b("chatPersons", "like", "%," + uid)).and("msgType", "=", "2"));
						if (his == null) {
							showDialog(questOK);
						}
					} else {
						// Without a guid the history check is skipped and the dialog is always
						// shown.
						showDialog(questOK);
					}
				} catch (DbException e) {
					e.printStackTrace();
				}
				break;
			}
		}

	}

	/**
	 * 显示
	 * 
	 * @param quest
	 */
	private void showScore(final TopicQuestConfirmAndCancel quest) {
		// Builds a separate one-button notice dialog held in a local variable, so it can stack on
		// other dialogs and does not block the request queue.
		final Dialog alertDialog;
		final EditText questName, questScore;
		TextView btn, btnCanle;
		View view_accept;
		View view = inflater.inflate(R.layout.accept_question, null, true);
		alertDialog = new Dialog(this, R.style.loading_dialog);
		// A service has no activity window, so the dialog uses the system alert window type to be
		// shown at all.
		alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		/**
		 * 获取评论布局资源ID
		 */
		LinearLayout ll_comment = (LinearLayout) view.findViewById(R.id.ll_comment);
		LinearLayout ll_beizhu = (LinearLayout) view.findViewById(R.id.ll_beizhu);
		LinearLayout ll_xingji = (LinearLayout) view.findViewById(R.id.ll_xingji);
		TextView tv_score = (TextView) view.findViewById(R.id.tv_score);
		TextView tv_remark = (TextView) view.findViewById(R.id.tv_remark);
		TextView questAndrEX;

		alertDialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		alertDialog.show();
		questAndrEX = (TextView) view.findViewById(R.id.agreed_questAndrEX);
		btn = (TextView) view.findViewById(R.id.btnAgreed);
		questName = (EditText) view.findViewById(R.id.agreed_quesContent);
		questScore = (EditText) view.findViewById(R.id.agreed_questScore);
		RatingBar bar = (RatingBar) view.findViewById(R.id.ratingBar);
		TextView pingj = (TextView) view.findViewById(R.id.tv_pingj);
		btnCanle = (TextView) view.findViewById(R.id.btncancle);
		view_accept = view.findViewById(R.id.view_accept);
		btnCanle.setText("取消");
		btn.setText("确定");
		btn.setBackgroundResource(R.drawable.dialog_shape);
		btnCanle.setVisibility(View.GONE);
		view_accept.setVisibility(View.GONE);
		if (quest.getCommandtype().equalsIgnoreCase("10")) {
			questAndrEX.setEllipsize(TextUtils.TruncateAt.MIDDLE);
			questAndrEX
					.setText("\t您已得到[ " + StrDecodeAndEncod.decodeTwo(quest.getRemark()) + " ] 话题的悬赏分！");

		} else if (quest.getCommandtype().equalsIgnoreCase("11")) {
			questAndrEX.setEllipsize(TextUtils.TruncateAt.MIDDLE);
			questAndrEX.setText("\t您已得到[ " + StrDecodeAndEncod.decodeTwo(quest.getRemark()) + " ] 挂单的悬赏分");
		} else if (quest.getCommandtype().equalsIgnoreCase("12")) {

			questAndrEX.setEllipsize(TextUtils.TruncateAt.END);
			questAndrEX.setSingleLine(false);
			questAndrEX.setMaxLines(3);
			String msgStr = quest.getRemark();
			msgStr = StrDecodeAndEncod.decodeTwo(msgStr);
			// Runs of newlines collapse to one space, e.g. "a\n\nb" becomes "a b", so the
			// recommendation fits in three lines.
			msgStr = msgStr.replaceAll("\\n+", " ");
			questAndrEX.setText("\t[ " + quest.getSendername() + " ] 向你推荐了挂单[ " + msgStr + " ]");

		} else if (quest.getCommandtype().equalsIgnoreCase("4") || quest.getCommandtype().equalsIgnoreCase("5")) {
			ll_comment.setVisibility(View.VISIBLE);
			ll_beizhu.setVisibility(View.VISIBLE);
			questAndrEX.setEllipsize(TextUtils.TruncateAt.END);
			questAndrEX.setGravity(Gravity.LEFT);
			questAndrEX.setSingleLine(false);
			// For types "4" and "5" the remark is JSON carrying score, comment, cid and
			// evaluation.
			JSONObject obj = JSONObject.parseObject(quest.getRemark());
			questAndrEX.setText("\t[ " + quest.getSendername() + " ] 向你支付！");
			// A score of "0" is shown as blank.
			tv_score.setText(obj.getString("score").equals("0") ? "" : obj.getString("score"));
			tv_remark.setText(StrDecodeAndEncod.decodeTwo(obj.getString("comment")));
			//对评介星数的判断
			String cid =obj.get("cid").toString();
			String evaluation = obj.get("evaluation").toString();
			// An empty evaluation becomes "0", which gives an empty rating bar and no label.
			if(evaluation.isEmpty()){
				evaluation="0";
			}
			// cid "0" hides the star rating row entirely.
			if(cid.equals("0")){
				ll_xingji.setVisibility(View.GONE);
			}else{
				ll_xingji.setVisibility(View.VISIBLE);
				bar.setRating(Float.valueOf(evaluation.trim()));
				// The bar keeps the fractional rating while the label uses the truncated whole
				// number: "3.5" draws 3.5 stars with the label for 3, and values outside 1 to 5
				// leave the label unchanged.
				double eval = Double.valueOf(evaluation.trim());
				int evals = (int)eval;
				switch (evals) {
				case 1:
					pingj.setText("很不满意");
					break;
				case 2:
					pingj.setText("不满意");
					break;
				case 3:
					pingj.setText("一般");
					break;
				case 4:
					pingj.setText("满意");
					break;
				case 5:
					pingj.setText("非常满意");
					break;
				default:
					break;
				}
			}
		
		}
		// The input fields of the shared layout are hidden because this dialog only informs.
		questName.setVisibility(View.GONE);
		questScore.setVisibility(View.GONE);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				alertDialog.dismiss();
			}
		});
		btnCanle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});

	}

	/**
	 * 显示话题
	 */
	private void showDialog(final TopicQuestConfirmAndCancel quest) {

		// Replaces alertDialog with a new non-cancelable dialog, so only the buttons or the type
		// "7" auto-dismiss can close it.
		view = inflater.inflate(R.layout.accept_question, null, true);
		alertDialog = new Dialog(this, R.style.loading_dialog);
		alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		alertDialog.setCancelable(false);
		alertDialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		alertDialog.show();
		questAndrEX = (TextView) view.findViewById(R.id.agreed_questAndrEX);
		if (quest.getCommandtype().equalsIgnoreCase("7")) {
			questAndrEX.setText("\t[" + quest.getSendername() + "]向您提问");
			quSi = 1;
		} else if (quest.getCommandtype().equalsIgnoreCase("1")) {
			questAndrEX.setText("\t[" + quest.getSendername() + "]向您发起私聊");
			quSi = 2;
		}
		btn = (TextView) view.findViewById(R.id.btnAgreed);
		questName = (EditText) view.findViewById(R.id.agreed_quesContent);
		questScore = (EditText) view.findViewById(R.id.agreed_questScore);
		btnCanle = (TextView) view.findViewById(R.id.btncancle);
		// The layout is inflated fresh each time, but the input fields are cleared anyway.
		questName.setText("");
		questScore.setText("");
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				receiveId = quest.getSendrid();
				receiveName = quest.getSendername();
				answeredQuest = quest;
				// Kept apart from alertDialog because message 3 may replace that field with the
				// next queued dialog before the server reply reaches handler message 2.
				answeredDialog = alertDialog;
				if (quSi == 1) {
					QuestDialogService.this.quest = 1;
					quSi = 0;
				} else if (quSi == 2) {
					sichat = 1;
					quSi = 0;
				}
				// The state must be set before this call, because postSendQuest picks the act from
				// quest or sichat.
				postSendQuest(quest);
				handler.sendEmptyMessage(3);
				if (quest.getCommandtype().equalsIgnoreCase("1")) {
					// On accepting a private chat, a history row is stored only when priChat has
					// no entry for this sender.
					if (AppContext.priChat.get(receiveId) == null) {
						saveSiChat(quest);
					}

				}
			}
		});
		btnCanle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (quSi == 1) {
					QuestDialogService.this.quest = 2;
					quSi = 0;
				} else if (quSi == 2) {
					sichat = 2;
					quSi = 0;
				}
				// The decline is sent only while this dialog is still showing.
				if (alertDialog.isShowing()) {
					postSendQuest(quest);

					alertDialog.dismiss();

				}
				handler.sendEmptyMessage(3);
			}
		});
		if (quest.getCommandtype().equalsIgnoreCase("7")) {
			// Only question requests (type "7") auto-close after 30 000 ms through the runnable
			// and message 4.
			handler.postDelayed(runnable, 30 * 1000);
		}

	}

	/**
	 * 保存司聊记录
	 * 
	 * @param quest
	 */
	private void saveSiChat(final TopicQuestConfirmAndCancel quest) {
		// Runs on the pool; the other party is the receiver when the logged-in user sent the
		// record, with an empty name, otherwise the sender and its name.
		service.execute(new Runnable() {

			@Override
			public void run() {

				String receid, receName = "";
				if (quest.getSendrid().equals(AppContext.appContext.getLoginUser().getUserEternalId())) {
					receid = quest.getReceiverid();

				} else {
					receid = quest.getSendrid();
					receName = quest.getSendername();
				}
				try {
					// A row is inserted only when none exists for that receiverid with msgType
					// "2", so repeated calls add nothing.
					HistoryMessage msgHis = appContext.myDbUtils.findFirst(Selector.from(HistoryMessage.class)
							.where("receiverid", "=", receid).and("msgType", "=", "2"));
					if (msgHis == null) {
						HistoryMessage msgHis1 = new HistoryMessage();
						msgHis1.setChatPersons(quest.getReceiverid() + "," + quest.getSendrid());
						// Keeps createdate up to its last dot with "T" replaced by a space, e.g.
						// yyyy-MM-ddTHH:mm:ss.SSS becomes yyyy-MM-dd HH:mm:ss.
						msgHis1.setLastChatDate(quest.getCreatedate().substring(0, quest.getCreatedate().lastIndexOf("."))
								.replace("T", " "));
						msgHis1.setMsgType("2");
						msgHis1.setGuid(quest.getGuid());
						msgHis1.setUnReadCount("0");
						msgHis1.setReceiverId(receid);
						msgHis1.setLastChatContent("点击查看私聊");
						msgHis1.setReceiverName(receName);
						appContext.myDbUtils.save(msgHis1);
						AppContext.priChat.put(msgHis1.getReceiverId(), msgHis1);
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

	// 移除源用户的资源

	private void removePriChat(String userId) {
		// The map entry is removed before the database delete, so it is gone even if the delete
		// throws.
		AppContext.priChat.remove(userId);
		try {
			appContext.myDbUtils.delete(HistoryMessage.class,
					WhereBuilder.b("msgType", "=", "2").and("receiverid", "=", userId));
			Intent operIntent = new Intent();
			operIntent.setAction("newmessage");
			sendBroadcast(operIntent);
		} catch (DbException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering stops event delivery to the destroyed service.
		EventBus.getDefault().unregister(this);

	}

	/**
	 * 接受消息
	 * 
	 * @param msg
	 */
	public void onEventMainThread(final TranObject<String> msg) {
		// EventBus calls this on the main thread; each frame becomes a separate pool task, so
		// several frames can be parsed at once.
		service.execute(new Runnable() {
			public void run() {
				getMessage(msg);
			}
		});

	}

	/**
	 * 按sid值由大到小排序
	 */
	{
		// Sorts by sid parsed as a double, largest first, so "10" comes before "9" where string
		// order would put it after; the final return 0 is reached only when a comparison involves
		// NaN.
		comp = new Comparator<TopicQuestConfirmAndCancel>() {

			@Override
			public int compare(TopicQuestConfirmAndCancel lhs, TopicQuestConfirmAndCancel rhs) {
				int result = 0;

				if (Double.parseDouble(rhs.getSid()) < Double.parseDouble(lhs.getSid())) {
					return -1;
				} else if (Double.parseDouble(rhs.getSid()) == Double.parseDouble(lhs.getSid())) {
					return 0;
				} else if (Double.parseDouble(rhs.getSid()) > Double.parseDouble(lhs.getSid())) {
					return 1;
				}

				return result;
			}

		};
	}
	{
		runnable = new Runnable() {

			@Override
			public void run() {

				// Posts itself again before asking for message 4, and message 4 removes that
				// repeat, so each run closes the dialog once.
				handler.postDelayed(runnable, 2000);
				handler.sendEmptyMessage(4);

			}
		};
	}

}
