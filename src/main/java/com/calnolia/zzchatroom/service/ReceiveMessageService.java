/*
 * Stores incoming peer-to-peer chat messages and raises alerts for them. getMessage receives a
 * transport object and returns early while the single chat screen is in front. Otherwise it
 * refreshes AppContext.maxMessageSid, and for type 4 it posts work to a background handler thread:
 * the XML response is parsed, parseFm splits its JSON "fm" payload into one bean per text run,
 * image or url, and each bean not yet stored by sid is saved. Saved beans then feed the history
 * rows, the shared notification and a "newmessage" broadcast. onStart must run first, because it
 * creates the handler, appContext, notificationManager and lastDate that the rest reads.
 */
package com.calnolia.zzchatroom.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.activity.MainActivity;
import com.calnolia.zzchatroom.activity.SingleChatRoomActivity;
import com.calnolia.zzchatroom.bean.HistoryMessage;
import com.calnolia.zzchatroom.bean.NewZZChatMessageBan;
import com.calnolia.zzchatroom.bean.P2PMessageBean;
import com.calnolia.zzchatroom.bean.ResponMessage;
import com.calnolia.zzchatroom.bean.ZZChatMessageBan;
import com.calnolia.zzchatroom.tran.TranObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Started service with no binding, since onBind returns null; its fields are filled in onStart,
 * not in a constructor.
 */
public class ReceiveMessageService extends Service {

	/**
	 * Thread whose looper backs handler, so parsing and database writes for fetched messages run
	 * off the main thread and one at a time.
	 */
	private HandlerThread handleMsgThread = null;
	private Looper looper;
	private Handler handler;
	/**
	 * One id for every notify and cancel call, so each new alert replaces the single visible
	 * notification instead of adding another.
	 */
	private static final int NOTIFICATION_ID = 45;
	private static final String TAG = ReceiveMessageService.class
			.getSimpleName();
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");// 设置日期格式

	private BroadcastReceiver getMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			TranObject msg = (TranObject) intent.getSerializableExtra("message");
			
		}
	};

	// 通知
	private Notification notification;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder mBuilder;
	private BroadcastReceiver cancleNotificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Returns only when both arguments are null; if just one is null, the cancel still
			// runs.
			if (context == null && intent == null)
				return;
			notificationManager.cancel(NOTIFICATION_ID);
			notification.number = 0;
		}
	};

	private AppContext appContext;
	/**
	 * Time of the last alert; sendNotification compares against it to decide whether to play sound
	 * and vibration, and reads it without a null check.
	 */
	private Date lastDate;

	protected String singleChatName;

	private String isFirstBoot;

	private boolean isSendNotification = false;

	/**
	 * Handles one received transport object; only type 4 results are processed, and that
	 * processing runs later on handleMsgThread, after this method has returned.
	 */
	public void getMessage(TranObject log) {

		String str = null;

		// 判断是不是在聊天页面，如果是，就不查询消息
		if (!getRunningActivityName().equals(
				"com.calnolia.zzchatroom.activity.SingleChatRoomActivity")) {
			try {
				// On an empty table max(sid) still returns one row holding NULL, so maxMessageSid
				// becomes null.
				String sql = "select max(sid) from P2PMessageBean";
				Cursor sidCursor = appContext.myDbUtils.execQuery(sql);
				if (sidCursor != null && sidCursor.moveToFirst()) {
					AppContext.maxMessageSid = sidCursor.getString(0);
					sidCursor.close();
				}
			} catch (DbException e1) {
				e1.printStackTrace();
			}
			// 刷新最后一条消息的查询条件

			// 查询消息
			if (log != null) {

				
				// The payload must be a non-null String of XML; anything else makes the cast or
				// getBytes throw.
				str = (String) log.getObject();// 此处为接收的消息,格式为xml
				final InputStream inputStream = new ByteArrayInputStream(
						str.getBytes());
				switch (log.getType()) {

				
				case 4:
					// fetchpull
					// 返回结果

					handler.post(new Runnable() {
						@Override
						public void run() {

							ResponMessage message = ResponMessage
									.parseXml(inputStream);
							String msgStr = message.getMsgStr();
							// parseFm returns null when the body is "1", and otherwise a list that
							// may be partial if parsing stopped on an error.
							List<P2PMessageBean> list = parseFm(msgStr);
							if (list != null && list.size() > 0) {
								P2PMessageBean tempMessageBean = null;
								for (P2PMessageBean msgBean : list) {
									try {
										// Lookup by sid removes duplicates: a bean already stored
										// is skipped completely, so it raises no second alert and
										// no extra unread count.
										tempMessageBean = appContext.myDbUtils
												.findFirst(Selector
														.from(P2PMessageBean.class)
														.where("sid", "=",
																msgBean.getSid()));
										// 重复判断
										if (tempMessageBean == null) {
											appContext.myDbUtils.save(msgBean);
											 Log.d(TAG, "后台保存到数据库");
											
											// Status "0" is the value handleP2pMessage2History
											// counts as unread; such a bean alerts, bumps its
											// history row and broadcasts, while any other status
											// rebuilds every history row from the table.
											if(msgBean.getStatus().equals("0")){
										        singleChatName =  SingleChatRoomActivity.class.getPackage().getName()+"."+SingleChatRoomActivity.class.getSimpleName();
												// Checked again per bean because the user may have
												// opened the chat screen since getMessage began.
												if (!getRunningActivityName().equals(singleChatName)) {
													sendNotification(msgBean);
												}
												updateHistoryMessage(msgBean);

												Intent intent = new Intent();
												// Sent after the history row is written, so screens
												// that reload on "newmessage" already see the new
												// count.
												intent.setAction("newmessage");
												sendBroadcast(intent);
											}else{
												handleP2pMessage2History();
											}
										}
									} catch (DbException e) {
										// A failure on one bean is logged, and the loop goes on
										// with the next bean.
										e.printStackTrace();
										Log.d(TAG, "异常");

									}
								}
							}
						}
					});
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

					break;

				
				}

			}
		}
	}

	/**
	 * Static and reached through AppContext.appContext, so callers need no service instance. The
	 * row is keyed by the sender's id in receiverId: an existing row gets the new preview and date
	 * plus one unread, and a missing row is created.
	 */
	public static void updateHistoryMessage(P2PMessageBean msgBean) throws DbException {
		HistoryMessage historyMessage = AppContext.appContext.myDbUtils
				.findFirst(Selector.from(HistoryMessage.class).where(
						"receiverId", "=", msgBean.getSenderid()));
		String content_mobile = msgBean.getContent_mobile();
		// File paths are shown as the fixed image label, and content wrapped in [' and '], such as
		// "['a']", gets the other fixed label.
		if (content_mobile.startsWith("/storage/")
				|| content_mobile.startsWith("file")) {
			content_mobile = "图片";
		}
		if (content_mobile.startsWith("['") && content_mobile.endsWith("']")) {

			content_mobile = "表情";

		}
		if (historyMessage != null) {
			// 更新
			historyMessage.setLastChatDate(msgBean.getCreatedate());
			historyMessage.setLastChatContent(content_mobile);

			// The count is stored as a string: null counts as 0, so null becomes "1" and "3"
			// becomes "4"; a non-numeric value throws NumberFormatException.
			String unRead = historyMessage.getUnReadCount();

			if (unRead == null) {
				historyMessage.setUnReadCount(String.valueOf(0 + 1));
			} else {
				int unReadCount = Integer.valueOf(unRead);
				historyMessage.setUnReadCount(String.valueOf(unReadCount + 1));
			}
			// Only these three columns are written, so the stored name and head icon stay as they
			// are.
			AppContext.appContext.myDbUtils.update(historyMessage,
					"lastChatContent", "unReadCount", "lastChatDate");

			 Log.d("MainMsgActivity", "更新了内容");
		} else {
			// 新增
			historyMessage = new HistoryMessage();
			historyMessage.setReceiverId(msgBean.getSenderid());
			historyMessage.setLastChatDate(msgBean.getCreatedate());
			historyMessage.setReceiverName(msgBean.getSendername());
			// Stored as "senderId,loginUserId", for example "17,42".
			historyMessage.setChatPersons(msgBean.getSenderid()
					+ ","
					+ AppContext.appContext.getLoginUser()
							.getUserEternalId());
			historyMessage.setLastChatContent(content_mobile);
			String unRead = historyMessage.getUnReadCount();
			if (unRead == null) {
				historyMessage.setUnReadCount(String.valueOf(0 + 1));
			} else {
				int unReadCount = Integer.valueOf(unRead);
				historyMessage.setUnReadCount(String.valueOf(unReadCount + 1));
			}
			AppContext.appContext.myDbUtils.save(historyMessage);
		}

	}

	/**
	 * 
	 * 把P2pmessage中的数据加入到聊天记录中
	 */
	public void handleP2pMessage2History() {

		// With group by and no aggregate, SQLite takes content_mobile, createdate and the other
		// plain columns from one row it picks in each group.
		String sql = "select * from P2PMessageBean group by senderid order by createdate";
		Cursor cursor =null;
			try {
				 cursor =  appContext.myDbUtils.execQuery(sql);
				
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String receiverId = cursor.getString(cursor.getColumnIndex("senderid"));
					
					HistoryMessage hm = appContext.myDbUtils
							.findFirst(Selector.from(HistoryMessage.class)
									.where("receiverId", "=", receiverId));
					if (hm == null) {
						// 新增
						hm = new HistoryMessage();
						hm.setReceiverId(receiverId);
						hm.setLastChatContent(cursor.getString(cursor.getColumnIndex("content_mobile")));
						hm.setReceiverName(cursor.getString(cursor.getColumnIndex("sendername")));
						hm.setChatPersons(receiverId + ","
								+ appContext.getLoginUser().getUserEternalId());
						hm.setLastChatDate(cursor.getString(cursor.getColumnIndex("createdate")));

						List<P2PMessageBean> tList = appContext.myDbUtils
								.findAll(Selector
										.from(P2PMessageBean.class)
										.where("status", "=", "0")
										.and("senderid", "=", receiverId));
						// A null result from findAll stores a null count, which
						// updateHistoryMessage later treats as 0.
						if(tList != null){
							int unReadCount = tList.size();
							hm.setUnReadCount(String.valueOf(unReadCount));
						}else{
							hm.setUnReadCount(null);
						}
						
						hm.setHeadIconName(cursor.getString(cursor.getColumnIndex("headicon")));
						
						appContext.myDbUtils.save(hm);
					} else {
						hm.setLastChatContent(cursor.getString(cursor.getColumnIndex("content_mobile")));

						hm.setLastChatDate(cursor.getString(cursor.getColumnIndex("createdate")));
						List<P2PMessageBean> tList = appContext.myDbUtils
								.findAll(Selector
										.from(P2PMessageBean.class)
										.where("status", "=", "0")
										.and("senderid", "=", receiverId));
						if(tList != null){
							int unReadCount = tList.size();
							hm.setUnReadCount(String.valueOf(unReadCount));
						}else{
							hm.setUnReadCount(null);
						}
						
						hm.setHeadIconName(cursor.getString(cursor.getColumnIndex("headicon")));
						// Writes every column, unlike updateHistoryMessage, which writes only
						// three.
						appContext.myDbUtils.update(hm);
						
					}

				}

			}
		}catch (DbException e) {
			e.printStackTrace();
		}finally{
			// Runs in finally, so the cursor is closed both after success and after a DbException.
			if(cursor!=null){
				cursor.close();
			}
		}
		
		

	}

	/**
	 * Builds the alert text, "name:content" or a fixed image line for message_type "1". The
	 * builder is made on the first call and reused after that, with later calls changing only the
	 * number, text, defaults and time.
	 */
	private void sendNotification(P2PMessageBean msgBean) {
		String msgBeanType = msgBean.getMessage_type();
		StringBuilder contentText = null;
		if (msgBeanType != null && msgBeanType.equals("1")) {// 图片
			contentText = new StringBuilder(msgBean.getSendername()).append(":")
					.append("给你发来一张图片");
		} else {
			contentText = new StringBuilder(msgBean.getSendername()).append(":")
					.append(msgBean.getContent_mobile());
		}

		if (mBuilder == null) {
			mBuilder = new NotificationCompat.Builder(getApplicationContext());
			mBuilder.setContentText(contentText);
			mBuilder.setContentTitle("众智答疑");
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(
					getApplicationContext(), 0, intent,
					16);
			mBuilder.setContentIntent(pendingIntent);
			mBuilder.setTicker(contentText);
			mBuilder.setWhen(System.currentTimeMillis());
			mBuilder.setPriority(Notification.PRIORITY_DEFAULT);
			mBuilder.setAutoCancel(true);
			mBuilder.setOngoing(false);

			Date nowDate = new Date(System.currentTimeMillis());
			// Alerts less than 5000 ms apart use lights only. For example, messages at 0 s and 3 s
			// give one full alert and one lights-only alert, and a message at 9 s gets full
			// defaults again, because lastDate moves on every call.
			if (nowDate.getTime() - lastDate.getTime() < 5000) {
				mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
			} else {
				mBuilder.setDefaults(Notification.DEFAULT_ALL);
			}
			lastDate = nowDate;
			mBuilder.setSmallIcon(R.drawable.app_logo);

			// The counter lives in AppContext and is incremented before it is shown, so the first
			// alert displays 1.
			AppContext.notificationMessageCount++;
			mBuilder.setNumber(AppContext.notificationMessageCount);
			notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		} else {
			AppContext.notificationMessageCount++;
			mBuilder.setNumber(AppContext.notificationMessageCount);
			// Once the count is above 1 the text becomes a summary, for example count 3 gives
			// "共收到来自好友的3未读消息".
			if (AppContext.notificationMessageCount > 1) {
				mBuilder.setContentText(new StringBuilder("共收到来自好友的")
						.append(AppContext.notificationMessageCount)
						.append("未读消息"));
			} else {

				mBuilder.setContentText(contentText);
			}

			Date nowDate = new Date(System.currentTimeMillis());
			if (nowDate.getTime() - lastDate.getTime() < 5000) {
				mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
			} else {
				mBuilder.setDefaults(Notification.DEFAULT_ALL);
			}
			lastDate = nowDate;
			mBuilder.setWhen(System.currentTimeMillis());

			notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		}

	}

	/**
	 * Turns a response body into beans. "1" means no messages and gives null. Otherwise "fm" must
	 * be an object whose values are arrays of JSON strings, each a P2PMessageBean whose
	 * content_mobile is XML split into segments. Each segment becomes a derived bean whose sid
	 * suffix is "txt", "img" or "url" plus the segment index.
	 */
	public List<P2PMessageBean> parseFm(String msgStr) {
		List<P2PMessageBean> toPrivateMessageBeans = new ArrayList<P2PMessageBean>();
		try {

			if (msgStr.equals("1")) {
				toPrivateMessageBeans = null;
			}
			else {
				// 第一步 : 截取最外层数据,拿到fm数据
				JSONObject jsonObject = JSON.parseObject(msgStr); // 总返回数据
				String fmString = jsonObject.getString("fm");
				 Log.d(
				 TAG,
				 new StringBuilder("获取到的聊天消息")
				 .append(fmString)
				 .toString());

				// fm的返回结构: 每个key下是P2PMessageBean的json字符串数组
				JSONObject msgString = (JSONObject) JSON.parse(fmString);
				Set<Map.Entry<String, Object>> set = msgString.entrySet();
				P2PMessageBean textBean;
				String txtSid;
				for (Map.Entry<String, Object> entry : set) {
					List<String> jsonParseArray = JSON.parseArray(entry
							.getValue().toString(), String.class);// 字符串数组
					if (jsonParseArray != null) {// 如果key下边有数据
						for (String str : jsonParseArray) {
							// 拿到P2PMessageBean信息
							final P2PMessageBean p2pMessageBean = JSON.parseObject(
									str, P2PMessageBean.class);
							p2pMessageBean.setIsouttime(1);
							p2pMessageBean.setGroupsid("0");
							String xmlstr = p2pMessageBean.getContent_mobile();

							ZZChatMessageBan.parseXmlStrPull(xmlstr);
							final NewZZChatMessageBan newZZChatMessageBan = NewZZChatMessageBan
									.parseXmlStrPull(xmlstr);

							final List<NewZZChatMessageBan.type> list = newZZChatMessageBan
									.getContentList();
							String text = null;
							int size = list.size();
							for (int i = 0; i < size; i++) {
								NewZZChatMessageBan.type mtype = list.get(i);
								// Text segments next to each other are joined, and a bean is
								// emitted when the next segment is not text or at the last
								// segment. Example: [text a, text b, image, text c] gives "ab" as
								// txt1, then img2, then "c" as txt3.
								if (mtype.getType() == 0) {// 文字和文字或者文字和表情
									NewZZChatMessageBan.Text mText = (NewZZChatMessageBan.Text) mtype;

									if (i + 1 < list.size()
											&& list.get(i + 1).getType() != 0) {
										if (text == null) {
											text = mText.text;
										} else {

											text = new StringBuilder(text)
													.append(mText.text)
													.toString();
										}
										txtSid = new StringBuilder("txt")
												.append(i).toString();
										textBean = SingleChatRoomActivity.buildMessageBeanRelyOther(
												p2pMessageBean, txtSid, text,"0");
										toPrivateMessageBeans.add(textBean);
										text = null;
									} else {

										if (text == null) {
											text = mText.text;
										} else {

											text = new StringBuilder(text)
													.append(mText.text)
													.toString();
										}

										if (i == list.size() - 1) {
											txtSid = new StringBuilder("txt")
													.append(i).toString();
											textBean = SingleChatRoomActivity
													.buildMessageBeanRelyOther(
															p2pMessageBean, txtSid,
															text, "0");

											toPrivateMessageBeans.add(textBean);
										}

									}

								} else if (mtype.getType() == 1) {// 图片

									NewZZChatMessageBan.Image mImage = (NewZZChatMessageBan.Image) mtype;

									String imgSid = new StringBuilder("img").append(
											i).toString();// 每一句的sid

									SingleChatRoomActivity.saveImageToAttachment(
											p2pMessageBean, mImage, imgSid);
									String imageAdd = "";
									// Uses the thumbnail when it is non-empty and the full source
									// otherwise; img_type "1" passes "0" as the last argument, and
									// any other img_type passes "1".
									if (!mImage.img_thumbsrc.equals("")) {
										imageAdd = mImage.img_thumbsrc;
									} else {
										imageAdd = mImage.img_src;
									}

									P2PMessageBean imgbean = null;// 图片的bean
									if (mImage.img_type.equals("1")) {
										imgbean = SingleChatRoomActivity.buildMessageBeanRelyOther(
												p2pMessageBean, imgSid, imageAdd, "0");

									} else {

										imgbean = SingleChatRoomActivity.buildMessageBeanRelyOther(
												p2pMessageBean, imgSid, imageAdd, "1");
									}
									toPrivateMessageBeans.add(imgbean);
								} else if (mtype.getType() == 3) {// url
									String uriSid = new StringBuilder("url").append(
											i).toString();
									NewZZChatMessageBan.Url url = (NewZZChatMessageBan.Url) mtype;
									P2PMessageBean imgbean = SingleChatRoomActivity.buildMessageBeanRelyOther(
											p2pMessageBean, uriSid, url.url_src, "3");
									toPrivateMessageBeans.add(imgbean);
								}

							}

						}
					}
				}

			}
		} catch (Exception e) {
			// 解析失败时返回已解析的消息
		}

		return toPrivateMessageBeans;
	}

	@Override
	public void onStart(Intent intent, int startId) {

		IntentFilter intentFilter = new IntentFilter("com.calnolia.message");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(getMessageReceiver, intentFilter);

		createHanderThread();
		appContext = (AppContext) getApplicationContext();
		Log.d(TAG, "服务启动了");

		notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
		try {
			String sql = "select max(sid) from P2PMessageBean";
			Cursor sidCursor = appContext.myDbUtils.execQuery(sql);
			if (sidCursor != null && sidCursor.moveToFirst()) {
				AppContext.maxMessageSid = sidCursor.getString(0);
			}
		} catch (DbException e1) {
			e1.printStackTrace();
		}

		// Starting the clock at service start means a message within 5 s of start alerts with
		// lights only.
		lastDate = new Date(System.currentTimeMillis());
	}

	private void createHanderThread() {

		handleMsgThread = new HandlerThread("handleMessage");
		// The thread must be started before getLooper, which blocks until the looper exists.
		handleMsgThread.start();
		looper = handleMsgThread.getLooper();
		handler = new Handler(looper);

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Reads the class name of the top activity in the most recent task; get(0) throws if the
	 * returned list is empty.
	 */
	private String getRunningActivityName() {
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		String runningActivity = activityManager.getRunningTasks(1).get(0).topActivity
				.getClassName();
		 Log.d(TAG, "activity" + runningActivity);
		return runningActivity;
	}

}
