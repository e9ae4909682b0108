/*
 * Shows a prompt that cannot be dismissed after the session is lost, with one button that either
 * sends the user back to the login screen or reconnects the socket and logs in again. A reconnect
 * runs conLogin on a pooled thread while a one-second timer counts down connTime. The server's
 * reply comes through onEventMainThread into getMessage, which accepts it only when its parent
 * sign equals the conflag that login sent. Success stops the timer, stores the user, closes the
 * dialog and sends a broadcast. Every failure path ends in conFail, which clears the saved
 * credentials, opens LoginActivity and kills the process.
 */
package com.calnolia.zzchatroom.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.AppManager;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.bean.RequestLogin;
import com.calnolia.zzchatroom.bean.ResponLogin;
import com.calnolia.zzchatroom.bean.ResponMessage;
import com.calnolia.zzchatroom.client.SocketConnect;
import com.calnolia.zzchatroom.fragment.ChatRoomFragment;
import com.calnolia.zzchatroom.service.HeartbeatMsgService;
import com.calnolia.zzchatroom.service.UserActionService;
import com.calnolia.zzchatroom.tran.MessageEvent;
import com.calnolia.zzchatroom.tran.TranObject;
import com.calnolia.zzchatroom.util.EncryptUtil;
import com.calnolia.zzchatroom.util.RandomOnlyStr;
import com.calnolia.zzchatroom.util.SharePreferenceUtil;
import com.calnolia.zzchatroom.util.SystemUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 描述: 悬浮通知弹框
 */
public class PopUpDialogActivity extends BaseActivity implements View.OnClickListener {
	private AppContext appContext;
	private TextView tv_title;
	private TextView tv_msg;
	private LinearLayout rl_progressbar;
	private TextView tv_button3;
	// 线程池(缓存线程池)
	private ExecutorService executorService;
	private SharePreferenceUtil util;
	/**
	 * Filled from the "state" intent extra. With "1" the button goes straight to conFail; any
	 * other value, including null, tries a reconnect.
	 */
	private String state = "";// 1此账号已在其他设备登录,2您掉线了
	private String error = "";// 错误信息
	private String loginName = "";// 登录名
	/**
	 * Seconds left before a reconnect attempt is given up; stopTimer sets it back to 10.
	 */
	private int connTime = 10;// 10秒钟重连接
	private Timer timer;
	private TimerTask task;
	/**
	 * Upper-case MD5 sign of the last login request. A type 8 reply counts only if its parent sign
	 * equals this value, so replies to other requests are ignored.
	 */
	private String conflag;// 登录标志

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_activity_dialog);
		// Touches outside the dialog don't close it, and onKeyDown swallows Back, so the button is
		// the only way out.
		this.setFinishOnTouchOutside(false);
		appContext = (AppContext) getApplication();
		util = new SharePreferenceUtil(this, "saveUser");
		loginName = util.getUsername();
		findViewById();
		setListener();
		init();
	}

	/**
	 * 描述:初始化设置
	 */
	private void init() {
		// 线程池(cachedThreadPool),重用已经构造的线程
		executorService = Executors.newCachedThreadPool();
		tv_title.setText("提示");
		Intent intent = getIntent();
		state = intent.getStringExtra("state");
		error = intent.getStringExtra("error");
		// If either extra is missing the text is "unknown error". A state other than "1" or "2"
		// leaves tv_msg unchanged.
		if (state != null && error != null) {
			if (state.equals("1")) {
				tv_msg.setText("此账号已在其他设备登录！\n（" + error + "）");
			} else if (state.equals("2")) {
				tv_msg.setText("您掉线了！\n（" + error + "）");
			}
		} else {
			tv_msg.setText("未知错误");
		}
		tv_button3.setText("重新登录");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 点击重新登录
		case R.id.tv_button3:
			// For state "1" no reconnect is tried. Otherwise the timer starts before the
			// background login so that a stalled connect still ends in conFail after about ten
			// seconds. The button is hidden so it can't be pressed again during an attempt.
			if (state != null && state.equals("1")) {
				conFail();
			} else {
				startTimer();
				rl_progressbar.setVisibility(View.VISIBLE);
				tv_button3.setVisibility(View.GONE);
				executorService.execute(new ConRunnable());
			}
			break;
		}
	}

	class ConRunnable implements Runnable {
		@Override
		public void run() {
			conLogin();
		}
	}

	/**
	 * 描述：创建点击事件监听器
	 */
	private void setListener() {
		tv_button3.setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed; every other key returns false without reaching super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return false;
	}

	/**
	 * 描述:初始化UI控件
	 */
	private void findViewById() {
		tv_title = (TextView) this.findViewById(R.id.tv_title);
		tv_msg = (TextView) this.findViewById(R.id.tv_msg);
		rl_progressbar = (LinearLayout) this
				.findViewById(R.id.rl_progressbar);
		tv_button3 = (TextView) this.findViewById(R.id.tv_button3);
		tv_button3.setVisibility(View.VISIBLE);
	}

	/**
	 * 描述:登录返回信息
	 */
	public void getMessage(TranObject msg) {
		if (msg != null) {
			// The XML text is parsed once into ResponMessage for the sign check. For a match it is
			// parsed again from a fresh stream into ResponLogin, because the first stream has
			// already been read.
			String content = (String) msg.getObject();
			InputStream inputStream = new ByteArrayInputStream(
					content.getBytes());
			ResponMessage message = ResponMessage.parseXml(inputStream);
			switch (msg.getType()) {
			// Only type 8 replies are handled; the request itself goes out as type 7.
			case 8:
				if (conflag != null && conflag.equals(message.getSignParent())) {
					InputStream loginStream = new ByteArrayInputStream(
							content.getBytes());
					ResponLogin login = ResponLogin.parseXml(loginStream);
					// A loginResult of "1" is success; anything else, or a null login, goes to
					// conFail.
					if (login != null && login.getLoginResult().equals("1")) {
						stopTimer();
						appContext.setUser(login);
						// Tourists keep no uid or verifyPass. Members store the new values, which
						// login reads on the next reconnect.
						if (!AppContext.isTourist) {
							SharePreferenceUtil util = new SharePreferenceUtil(
									AppContext.appContext, "saveUser");
							util.setLoginUid(login.getUserEternalId());
							util.setVerifyPass(login.getVerifyPass());
						}
						this.finish();
						Intent broadCast = new Intent();
						broadCast.setAction("intervel");
						// Inside a chat the broadcast carries "intervel_status" with the guid and
						// the room's highest queue id; outside a chat it carries only
						// "intervel_server".
						if (AppContext.isInChat) {
							broadCast.putExtra("intervel", "intervel_status");
							broadCast.putExtra("guid", AppContext.guid);
							broadCast.putExtra("queueId",
									ChatRoomFragment.getChatRoom().getMaxQid());
						} else {
							broadCast.putExtra("intervel", "intervel_server");
						}
						AppContext.appContext.sendBroadcast(broadCast);
					} else {
						conFail();
					}
				}
				break;
			}
		}
	}

	/**
	 * 描述：Socket登录
	 */
	private void conLogin() {
		try {
			// If the network is up but sClient is null, nothing is sent, and the countdown started
			// in onClick later calls conFail. Exceptions thrown while connecting also go to
			// conFail.
			if (AppContext.mDeviceModel.isNetworkConnected()) {
				if (AppContext.sClient != null) {
					String ip = AppContext.sClient.getServiceIp();
					int port = AppContext.sClient.getServicePort();
					SocketConnect socketConnect = AppContext.sClient
							.startConnect(ip, port);
					if (socketConnect != null) {
						// The client is marked as started before login runs, because login checks
						// isClientStart and fails when it is false.
						AppContext.sClient.setConnect(socketConnect);
						// 消息服务
						AppContext.appContext.setClientStart(true);
						Intent intent = new Intent(AppContext.appContext,
								HeartbeatMsgService.class);
						AppContext.appContext.startService(intent);
						login();
					} else {
						AppContext.appContext.setClientStart(false);
						conFail();
					}
				}
			} else {
				conFail();
			}
		} catch (Exception e) {
			e.printStackTrace();
			conFail();
		}
	}

	/**
	 * 描述：Socket登录
	 */
	private void login() {
		if (AppContext.appContext.isClientStart()) {
			if (AppContext.sClient != null) {
				TranObject<String> request = new TranObject<String>(7);
				// 填充数据
				RequestLogin login = new RequestLogin();
				login.setType("7");
				login.setVersion("150508");
				int min = 10000000;
				// The value lies from 10000000 to just under 110000000. For example, Math.random()
				// 0.25 gives 10000000 + 25000000 = 35000000, and the upper-case MD5 of "35000000"
				// becomes conflag.
				int randoStr = min + (int) (Math.random() * 1E08);
				conflag = EncryptUtil.get32MD5Str(randoStr + "").toUpperCase(
						Locale.CHINESE);
				login.setSignCurrent(conflag);
				login.setSignParent("");
				login.setMarkCurrent("ZZLOGIN001");
				// Mode "1" for tourists. Mode "3" sends the saved uid and verifyPass; login name
				// and password are left empty in both modes.
				if (AppContext.isTourist) {
					login.setLoginMode("1");
				} else {
					login.setLoginMode("3");
				}
				login.setDeviceType("3");
				// The machine key stays empty if encoding it fails.
				String machinekey = "";
				try {
					machinekey = EncryptUtil.getMachineKey();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				login.setMachineKey(machinekey);
				// A fresh pageId is kept globally and sent as both the process mark and the user
				// mark.
				AppContext.pageId = RandomOnlyStr.getRandomOnlyStr();
				login.setProcessMark(AppContext.pageId);
				login.setUserMark(AppContext.pageId);
				if (AppContext.isTourist) {
					login.setUserEternalId("");
					login.setVerifyPass("");
				} else {
					login.setUserEternalId(util.getLoginUid());
					login.setVerifyPass(util.getVerifyPass());
				}
				login.setLoginName("");
				login.setPassword("");
				login.setCheckCode("");
				login.setProductSign("21");
				login.setProductVersion(SystemUtils.getVersionName());
				login.setProductBuild(SystemUtils.getVersionCode() + "");
				// The XML is encrypted with type 7 and mark "ZZLOGIN001" before it is sent.
				String loginXml = RequestLogin.writeXmlStr(login);
				String encryptStr = EncryptUtil.getEncryptMsgString(7,
						"ZZLOGIN001", loginXml);
				request.setObject(encryptStr);
				AppContext.sClient.sendMsg(request);
			}
		} else {
			conFail();
		}
	}

	/**
	 * 描述:登录失败
	 */
	private void conFail() {
		// This can be reached from the button, the connect thread or the timer thread. Clearing
		// uid, verifyPass and the visitor flag makes the next start log in from scratch.
		stopTimer();
		SharePreferenceUtil util = new SharePreferenceUtil(
				this.getApplicationContext(), "saveUser");
		util.setLoginUid("");
		util.setVerifyPass("");
		util.setIsVisitor("");
		Intent intent = new Intent(AppContext.appContext, LoginActivity.class);
		// NEW_TASK is needed because the activity is started from the application context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Extra "data" = -1 is added only for a known state other than "1"; a null state adds
		// nothing.
		if (state != null && !state.equals("1")) {
			intent.putExtra("data", -1);
		}
		AppContext.appContext.startActivity(intent);
		this.stopService(new Intent(this, UserActionService.class));
		AppManager.getAppManager().finishAllActivity();
		// The process is killed after all activities finish, so nothing that follows a conFail
		// call runs.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Resets the global dialogIsShow flag once this dialog is gone.
		AppContext.dialogIsShow = false;
	}

	@Override
	public void onEventMainThread(MessageEvent msg) {
		getMessage(msg.getObject());
	}

	/**
	 * 开启定时器
	 */
	private void startTimer() {
		// Runs at once and then every second on the Timer thread. After connTime has dropped from
		// 10 to 0, the next tick calls conFail, roughly ten seconds in all.
		task = new TimerTask() {
			public void run() {
				if (connTime > 0) {
					connTime--;
				} else {
					conFail();
				}
			}
		};
		timer = new Timer();
		if (timer != null) {
			timer.schedule(task, 0, 1000);
		}
	}

	/**
	 * 定时器关闭
	 */
	private void stopTimer() {
		// The count is reset so a later startTimer gets a full ten seconds. A cancelled Timer
		// can't be scheduled again, which is why startTimer creates a new one each time.
		connTime = 10;
		if (timer != null) {
			timer.cancel();
		}
	}
}
