/*
 * Runs a start-only background service that sends an encrypted heartbeat message to the server at
 * a fixed interval over the shared client in AppContext. Each start call registers a receiver for
 * the "intervel" broadcast and sends back a "serviceStart" broadcast. When that receiver gets
 * "intervel_server" or "intervel_status", it restarts the timer. On each tick, the timer task
 * builds a HeartbeatMsgInfo from static AppContext state and from the guid, queueId and
 * isInChatRoom fields that the receiver sets on the main thread. onDestroy unregisters the
 * receiver, stops the shared client and cancels the timer.
 */
package com.calnolia.zzchatroom.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.bean.ChatOnlineCountMsgInfo;
import com.calnolia.zzchatroom.bean.HeartbeatMsgInfo;
import com.calnolia.zzchatroom.tran.MessageAct;
import com.calnolia.zzchatroom.tran.ModeFlag;
import com.calnolia.zzchatroom.tran.TranObject;
import com.calnolia.zzchatroom.util.EncryptUtil;
import com.calnolia.zzchatroom.util.LogUtil;
import com.calnolia.zzchatroom.util.SharePreferenceUtil;
import com.calnolia.zzchatroom.util.SystemUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class HeartbeatMsgService extends Service
{
	private Timer timer;
	private TimerTask task;
	/**
	 * Static and set by startTimer before scheduling; the task reads it to choose between room
	 * fields (cg/qi/ih) and list fields (cl/cqv/ct/cv).
	 */
	private static boolean isInChatRoom;
	private AppContext appContext;
	private SharePreferenceUtil util;
	private final String TAG = "HeartbeatMsgService";
	/**
	 * An empty value means no room guid is known, so the room fields are left out even in in-room
	 * mode.
	 */
	private String guid = "";
	/**
	 * The last queueId extra seen on any "intervel" broadcast, sent as qi; it is "0" until one
	 * arrives.
	 */
	private String queueId = "0";

	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null means components can only start this service; they cannot bind to it.
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();// 全局上下文
		appContext = (AppContext) getApplicationContext();
		util = new SharePreferenceUtil(this, "saveSiMaxSid");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		IntentFilter intentFilter = new IntentFilter();
		// 定义一个IntentFilter
		intentFilter.addAction("intervel");// 添加接收广播类型
		// The matching unregisterReceiver call is in onDestroy.
		registerReceiver(intervel, intentFilter);
		// 注册广播接收者
		String flag = intent.getStringExtra("flag");
		// 防止空指针异常
		if (flag != null)
		{
			// The flag is echoed only for the four known values; any other non-null flag still
			// sends "serviceStart", but with no flag extra.
			Intent broadCast = new Intent();
			broadCast.setAction("serviceStart");
			switch (flag)
			{
				case "proxy":
					broadCast.putExtra("flag", "proxy");
					break;
				case "login":
					broadCast.putExtra("flag", "login");
					break;
				case "proxyCon":
					broadCast.putExtra("flag", "proxyCon");
					break;
				case "loginCon":
					broadCast.putExtra("flag", "loginCon");
					break;
			}
			sendBroadcast(broadCast);// 发出广播
		}

		// If the process is killed, the system does not recreate the service until it gets a new
		// start intent.
		return START_NOT_STICKY;
	}

	/**
	 * Cancels any earlier timer and task before scheduling, so only one heartbeat schedule is
	 * active at a time.
	 */
	private void startTimer(boolean isInChatRoom)
	{
		if (timer != null)
		{
			timer.cancel();
		}
		if (task != null)
		{
			task.cancel();
		}
		task = new TimerTask()
		{

			@Override
			public void run()
			{
				// Without a client the tick sends nothing, but the timer keeps running.
				if (AppContext.sClient != null)
				{
					TranObject<String> tranObject = new TranObject<String>(4);
					HeartbeatMsgInfo msg = new HeartbeatMsgInfo();// 封装心跳包对象
					msg.setType("3");
					msg.setVersion("150508");
					int flag1 = 10000000;
					// Math.random() is in [0, 1), so flag1 falls between 10000000 and 109999999;
					// its MD5 in uppercase becomes the current sign on both appContext and the
					// message.
					flag1 = (int) (flag1 + (Math.random() * 100000000));
					String flagStr = EncryptUtil.get32MD5Str(flag1 + "");
					flagStr = flagStr.toUpperCase(Locale.CHINESE);
					appContext.setSignCurrent(flagStr);
					msg.setSignCurrent(flagStr);
					msg.setSignParent("");
					msg.setMarkCurrent(ModeFlag.ZZCHAT0001);
					msg.setPageid(AppContext.pageId);
					msg.setFuid(AppContext.loginUser.getUserEternalId());
					msg.setAct(MessageAct.GETSERVERSTATUFORMOBILE);
					msg.setDevicetype("3");
					msg.setOs("1");
					msg.setOv(AppContext.ov);
					msg.setFs(AppContext.maxMessageSid);// 本地sid_mm_max
					msg.setIgpcs("1");
					// If the saved room list for the current classify (2 or 3) is empty, it is
					// replaced by AppContext.coc and cumMap is cleared, so the next block rebuilds
					// it.
					if (AppContext.isChat)
					{
						if (AppContext.classify == 2 && AppContext.cocChatBack.size() == 0)
						{
							AppContext.cocChatBack = AppContext.coc;
							AppContext.cumMap.clear();
						} else if (AppContext.classify == 3 && AppContext.cocDwBack.size() == 0)
						{
							AppContext.cocDwBack = AppContext.coc;
							AppContext.cumMap.clear();
						}

						// 心跳包组合cum节点
						if (AppContext.classify == 2 && AppContext.cocChatBack != null && AppContext.cumMap.size() == 0)
						{
							for (ChatOnlineCountMsgInfo info : AppContext.cocChatBack)
							{
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("guid", info.getGuid());
								map.put("qid", info.getMaxqid());
								AppContext.cumMap.add(map);
							}
							msg.setIsfirstload("0");
							msg.setCumMap(AppContext.cumMap);
						} else if (AppContext.classify == 3 && AppContext.cocDwBack != null && AppContext.cumMap.size() == 0)
						{
							for (ChatOnlineCountMsgInfo info : AppContext.cocDwBack)
							{
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("guid", info.getGuid());
								map.put("qid", info.getMaxqid());
								AppContext.cumMap.add(map);
							}
							msg.setIsfirstload("0");
							msg.setCumMap(AppContext.cumMap);
						} else if (AppContext.classify == 2 || AppContext.classify == 3)
						{
							msg.setIsfirstload("0");
							msg.setCumMap(AppContext.cumMap);
						}
					}
					// In-room mode sends the room guid, queue id and shield flag; list mode sends
					// cl, cqv and coc, with ct and cv taken from classify.
					if (HeartbeatMsgService.isInChatRoom)
					{
						if (!guid.equals(""))
						{
							msg.setCg(guid);
							msg.setQi(queueId);
							msg.setIh(AppContext.isShield);
						}
					} else
					{
						msg.setCl("1");
						msg.setCqv(AppContext.cqv);
						LogUtil.d("发送的cqv:" + AppContext.cqv);
						if (AppContext.isChat)
						{
							msg.setCoc("1");
						}
						// Any classify other than 2, including 3, is sent as the drawing category.
						if (AppContext.classify == 2)
						{
							msg.setCt("2");
							msg.setCv(AppContext.cvMajor);
						} else
						{
							msg.setCt("3");
							msg.setCv(AppContext.cvDrawing);
						}
					}
					msg.setPrivateMaxSid(AppContext.SiMaxSid);
					// Read again from preferences on every tick; "0", in any case, is sent as
					// "-100".
					String privatemsgmaxid = new SharePreferenceUtil(HeartbeatMsgService.this).getPrichatmsgMaxid();
					if (!privatemsgmaxid.equalsIgnoreCase("0"))
					{
						msg.setParivatemsgmaxid(privatemsgmaxid);
					} else
					{
						msg.setParivatemsgmaxid("-100");
					}
					msg.setCheckeduid(AppContext.checkeduid);// 观察者心跳包节点
					msg.setIimc(SystemUtils.getIsBackground() + "");// 当前用户是否在后台
					// The message is serialized to XML, encrypted with type 3 and the chat module
					// flag, wrapped in TranObject(4) and sent.
					String xmlStr = HeartbeatMsgInfo.writeXmlStr(msg);
					String encryptStr = EncryptUtil.getEncryptMsgString(3, ModeFlag.ZZCHAT0001, xmlStr);
					tranObject.setObject(encryptStr);
					AppContext.sClient.sendMsg(tranObject);
				}
			}
		};
		// A daemon timer thread does not keep the process alive on its own.
		timer = new Timer(true);
		// Both branches use the server interval as the first delay and as the period, in
		// milliseconds. For example, 30000 sends first after 30 s and then every 30 s; only the
		// static flag differs.
		if (isInChatRoom)
		{
			HeartbeatMsgService.isInChatRoom = true;
			timer.schedule(task, appContext.getServerIntervel(), appContext
					.getServerIntervel());
		} else
		{
			HeartbeatMsgService.isInChatRoom = false;
			timer.schedule(task, appContext.getServerIntervel(), appContext
					.getServerIntervel());
		}

	}

	private BroadcastReceiver intervel = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// 获取动作
			String action = intent.getStringExtra("intervel");
			if (action != null)
			{
				if (action.equals("intervel_server"))
				{
					startTimer(false);
				} else if (action.equals("intervel_status"))
				{
					if (intent.getStringExtra("guid") != null)
					{
						guid = intent.getStringExtra("guid");
					} else
					{
						// Cleared when the extra is missing, so a stale room guid is not sent
						// after switching.
						guid = "";
					}
					startTimer(true);
				}
			}
			// 接受当前消息编号
			String maxid = intent.getStringExtra("queueId");
			if (maxid != null)
			{
				queueId = maxid;
			}
		}

	};

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(intervel);
		Log.i(TAG, "onDestroy 服务销毁");
		if (AppContext.sClient != null)
		{
			// Stopping the service also stops the shared client connection.
			AppContext.sClient.stop();
		}
		if (timer != null)
		{
			timer.cancel();
		}
		if (task != null)
		{
			task.cancel();
		}
	}

}
