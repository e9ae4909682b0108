/*
 * Shows the settings screen and handles its actions: logging in or out, checking for updates,
 * clearing cached files and switching two kinds of push messages on or off. onCreate binds the
 * views and restores both checkbox states from preferences, and onResume measures the cache folder
 * so its size is shown on every return. Clearing runs on a worker thread and reports back through
 * mHandler, which refreshes the size on the main thread. Logout and the checkboxes build requests
 * from baseBean, encrypt them and send them over AppContext.sClient, but only while the client is
 * started; logout then opens the login screen and kills the process.
 */
package com.calnolia.zzchatroom.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.AppManager;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.bean.PublicBean;
import com.calnolia.zzchatroom.bean.XgTokenBean;
import com.calnolia.zzchatroom.service.UserActionService;
import com.calnolia.zzchatroom.tran.MessageEvent;
import com.calnolia.zzchatroom.tran.TranObject;
import com.calnolia.zzchatroom.util.DataCleanManager;
import com.calnolia.zzchatroom.util.EncryptUtil;
import com.calnolia.zzchatroom.util.PreferencesUtils;
import com.calnolia.zzchatroom.util.SharePreferenceUtil;
import com.calnolia.zzchatroom.util.ToolUtils;
import com.calnolia.zzchatroom.util.UpdateUtil;
import com.calnolia.zzchatroom.view.CustomDia;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Locale;

public class SettingActivity extends BaseActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private Button backButton;
	private TextView head_text_title;

	private TextView tv_update;

	/**
	 * 注销
	 */
	private Button bt_logout;
	/**
	 * 使用说明
	 */
	private TextView use_direction;
	private TextView version;

	private LinearLayout clear_cache;
	private LinearLayout head_view;

	private TextView cache;
	private CheckBox close_push_pindao;
	private CheckBox close_push_firend;
	private AppContext appContext;

	/**
	 * Root folder whose total size is shown as the cache size; it is measured again in onResume
	 * and after each clear.
	 */
	private String path = Environment.getExternalStorageDirectory() + "/zzchatroom/";

	private SharePreferenceUtil util;

	/**
	 * Loading dialog created once in onCreate and reused for every clear; mHandler dismisses it
	 * when clearing finishes.
	 */
	private CustomDia progressDialog;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_activity);
		appContext = (AppContext) getApplicationContext();// 获得Application对象
		findViewById();
		onClickListener();
		progressDialog = new CustomDia(SettingActivity.this,
				CustomDia.DiaType.LOADING).contentText("清理缓存中，请您耐心等待");
		// Both preferences default to true, so boxes the user never touched show as checked, which
		// pushClose sends as receiving that kind of push. findViewById has already registered this
		// activity as the listener, so setChecked fires onCheckedChanged whenever the stored value
		// differs from the layout's initial state. That call saves the preference again and sends
		// a push setting request.
		boolean firnd = PreferencesUtils.getBoolean(SettingActivity.this, "firnd", true);
		close_push_firend.setChecked(firnd);
		boolean pindao = PreferencesUtils.getBoolean(SettingActivity.this, "pindao", true);
		close_push_pindao.setChecked(pindao);
	}

	private void onClickListener() {
		backButton.setOnClickListener(this);
		tv_update.setOnClickListener(this);
		bt_logout.setOnClickListener(this);
		version.setOnClickListener(this);
		clear_cache.setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_home:
			finish();
			break;
		case R.id.bt_logout:
			// A tourist gets no confirmation dialog: push state and saved credentials are cleared
			// and the app goes straight to the login screen.
			if(AppContext.isTourist){//游客模式，登陆
				deletepushuserinfo();//删除推送状态
				util = new SharePreferenceUtil(getApplicationContext(),
						"saveUser");
				// Empty strings overwrite the stored uid, password and visitor flag in the
				// "saveUser" preferences, so no saved login is left for the next start.
				util.setLoginUid("");
				util.setVerifyPass("");
				util.setIsVisitor("");
				Intent intent = new Intent(this, LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				stopService(new Intent(this, UserActionService.class));
				AppManager.getAppManager().finishAllActivity();
				android.os.Process.killProcess(android.os.Process.myPid());
			}else{
				new CustomDia(SettingActivity.this, CustomDia.DiaType.NORMAL)
				.cancelable(true)
				.title("提示")
				.contentText("确定要注销登录吗？")
				.cancelText("取消")
				.cancelClick(new CustomDia.BtnCallback() {
					@Override
					public void onclick(CustomDia dialog) {
						dialog.dismiss();
					}
				}).confirmText("注销").confirmClick(new CustomDia.BtnCallback() {
					@Override
					public void onclick(CustomDia dialog) {
						dialog.dismiss();
						// Unlike the tourist path, a confirmed logout also sets the global logout
						// flag.
						AppContext.islogout=true;
						deletepushuserinfo();//删除推送状态
						util = new SharePreferenceUtil(getApplicationContext(),
								"saveUser");
						util.setLoginUid("");
						util.setVerifyPass("");
						util.setIsVisitor("");
						// Both push preferences are reset to true, so the next account to log in
						// starts with both kinds of push enabled.
						PreferencesUtils.putBoolean(SettingActivity.this, "firnd", true);
						PreferencesUtils.putBoolean(SettingActivity.this, "pindao", true);
						Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						stopService(new Intent(SettingActivity.this, UserActionService.class));
						AppManager.getAppManager().finishAllActivity();
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				}).show();
			}
			break;
		case R.id.tv_update:
			new UpdateUtil(this).checkVersion();
			break;
		case R.id.clear_cache:
			showClearCacheDialog();
			break;
		}
	}

	/**
	 * 显示清除缓存提示
	 */
	private void showClearCacheDialog() {

		// 提示
		new CustomDia(SettingActivity.this, CustomDia.DiaType.NORMAL)
				.cancelable(true)
				.title("提示")
				.contentText("清除应用缓存,将删除已下载的文件和图片,是否继续?")
				.cancelText("取消")
				.cancelClick(new CustomDia.BtnCallback() {
					@Override
					public void onclick(CustomDia dialog) {
						dialog.dismiss();
					}
				}).confirmText("清除").confirmClick(new CustomDia.BtnCallback() {
					@Override
					public void onclick(CustomDia dialog) {
						dialog.dismiss();
						if (progressDialog != null) {
							progressDialog.show();
						}
						// The three folders are deleted off the main thread. Message 5 is sent
						// only after all three calls return without throwing, and mHandler then
						// touches the views on the main thread.
						new Thread() {
							@Override
							public void run() {
								try {
									DataCleanManager
											.cleanCustomCache(ToolUtils.FILE_PATH_SDCARD);
									DataCleanManager
											.cleanCustomCache(ToolUtils.IMAGE_PATH_SDCARD);
									DataCleanManager
											.cleanCustomCache(ToolUtils.IMAGE_PATH);
									mHandler.sendEmptyMessage(5);
								} catch (Exception e) {
									e.printStackTrace();
								}
							};
						}.start();

					}
				}).show();
	}

	/**
	 * 初始化控件
	 */
	private void findViewById() {
		backButton = (Button) this.findViewById(R.id.back_home);
		backButton.setVisibility(View.VISIBLE);
		head_view = (LinearLayout) this.findViewById(R.id.head_view);
		head_view.setVisibility(View.VISIBLE);
		head_text_title = (TextView) findViewById(R.id.head_text_title);
		head_text_title.setText("设置");
		tv_update = (TextView) findViewById(R.id.tv_update);
		version = (TextView) findViewById(R.id.version);
		// The version label comes from UpdateUtil, the same helper the update button uses.
		version.setText("version " + new UpdateUtil(this).getVersionName());
		clear_cache = (LinearLayout) findViewById(R.id.clear_cache);
		bt_logout = (Button) findViewById(R.id.bt_logout);
		// The same button either logs in or logs out depending on the tourist flag; onClick
		// branches on the same flag.
		if(AppContext.isTourist){
			bt_logout.setText("登录");
		}else{
			bt_logout.setText("注销登录");
		}
		cache = (TextView) findViewById(R.id.cache_size);
		close_push_pindao = (CheckBox)findViewById(R.id.close_push_pindao);
		close_push_pindao.setOnCheckedChangeListener(this);
		close_push_firend = (CheckBox)findViewById(R.id.close_push_firnd);
		close_push_firend.setOnCheckedChangeListener(this);
	}

	/**
	 * Registered for the "success" action in onResume; it only checks whether an "unset-alias"
	 * extra is present.
	 */
	public BroadcastReceiver rec = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("success")) {
				if (intent.getStringExtra("unset-alias") != null) {
				}
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter iff = new IntentFilter("success");
		registerReceiver(rec, iff);
		// Recomputed on every resume, so the label reflects files that changed while the screen
		// was away.
		File f = new File(path);
		String cachesize = FormentFileSize(getFolderSize(f));
		cache.setText(cachesize);
	}

	/**
	 * 取得缓存文件及图片大小
	 */
	public static long getFolderSize(File file) {
		// Adds file lengths recursively through subfolders. For example, a folder with a 500-byte
		// file and a subfolder holding a 2000-byte file gives 2500. listFiles returns null for a
		// missing path or a plain file, and the exception that follows is caught, so such a root
		// yields 0.
		long size = 0;
		try {
			File[] fileList = file.listFiles();
			for (int i = 0; i < fileList.length; i++) {
				if (fileList[i].isDirectory()) {
					size = size + getFolderSize(fileList[i]);

				} else {
					size = size + fileList[i].length();

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}

	// 转换文件大小
	public String FormentFileSize(long fileS) {
		// Units step at powers of 1024 and keep one decimal place. For example, 500 gives
		// "500.0B", 1536 gives 1536/1024 = "1.5K", and 3145728 gives 3145728/1048576 = "3.0M".
		DecimalFormat df = new DecimalFormat("0.0");
		String fileSizeString = "";
		if (fileS < 1024) {
			fileSizeString = df.format((double) fileS) + "B";
		} else if (fileS < 1048576) {
			fileSizeString = df.format((double) fileS / 1024) + "K";
		} else if (fileS < 1073741824) {
			fileSizeString = df.format((double) fileS / 1048576) + "M";
		} else {
			fileSizeString = df.format((double) fileS / 1073741824) + "G";
		}
		return fileSizeString;
	}

	// 清除缓存完成后更新ui
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Only what 5, sent by the clearing thread, is handled. The size is measured again
			// from path instead of being set to zero, so the label shows whatever is actually
			// left.
			case 5:
				File f = new File(path);
				String cachesize = FormentFileSize(getFolderSize(f));
				cache.setText(cachesize);
				Toast.makeText(SettingActivity.this, "清理缓存成功",
						Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
				break;
			}
		}
	};

	// 删除推送的状态《退出登录和注销登录时用》
	private void deletepushuserinfo() {
		// 小米注销推送别名
		MiPushClient.unsetAlias(appContext,
				AppContext.loginUser.getUserEternalId(), null);
		// The Mi Push alias for the user's id is removed in every case. The server request is sent
		// only when the client is started and present; otherwise the server receives nothing.
		if (appContext.isClientStart() && AppContext.sClient != null) {
			TranObject<String> to = new TranObject<String>(3);
			PublicBean bean = baseBean();
			bean.setAct("deletepushuserinfo");
			XgTokenBean xbean = new XgTokenBean();
			// The device's Mi Push registration id goes in as the token field of the request.
			xbean.setToken(MiPushClient.getRegId(appContext));
			String requestjson = XgTokenBean.writeSendToken(bean, xbean);
			// The request JSON is encrypted with type 3 and the same mark that baseBean sets, then
			// carried in a type-3 TranObject.
			String json = EncryptUtil.getEncryptMsgString(
					3,
					"ZZCHAT0001", requestjson);
			to.setObject(json);
			AppContext.sClient.sendMsg(to);
		}
	}

	/**
	 * 设置关闭推送消息的请求
	 */
	private void pushClose(boolean b,String type){
		// Nothing is sent while the client is not running, even though the caller has already
		// saved the preference.
		if (appContext.isClientStart() && AppContext.sClient != null) {
			TranObject<String> to = new TranObject<String>(3);
			PublicBean bean = baseBean();
			XgTokenBean sbean = new XgTokenBean();
			bean.setAct("setreceivepushmsg");
			// Local keys map to server types: "firnd" becomes "friend" and "pindao" becomes
			// "chat", and a checked box sends "1". For example, unchecking the channel box sends
			// pushmsgtype "chat" with isgetpushmsg "0". Any other type leaves both fields unset
			// but still sends the request.
			if(type.equals("firnd")){
				sbean.setPushmsgtype("friend");
				if(b){
					sbean.setIsgetpushmsg("1");
				}else{
					sbean.setIsgetpushmsg("0");
				}
			}else if(type.equals("pindao")){
				sbean.setPushmsgtype("chat");
				if(b){
					sbean.setIsgetpushmsg("1");
				}else{
					sbean.setIsgetpushmsg("0");
				}
			}
			String requestjson = XgTokenBean.writeSendToken(bean, sbean);
			String json = EncryptUtil.getEncryptMsgString(
					3,
					"ZZCHAT0001", requestjson);
			to.setObject(json);
			AppContext.sClient.sendMsg(to);
		}
	}

	// 基础字段
	private PublicBean baseBean() {
		PublicBean bean = new PublicBean();
		bean.setType("3");
		bean.setVersion("150508");
		// (int)(Math.random() * 100000000) lies between 0 and 99999999, so random lies between
		// 10000000 and 109999999. Its MD5 hex digest, uppercased, becomes the current signature.
		int random = 10000000 + (int) (Math.random() * 100000000);
		bean.setSignCurrent(EncryptUtil.get32MD5Str(String.valueOf(random))
				.toUpperCase(Locale.CHINESE));
		bean.setSignParent("");
		bean.setMarkCurrent("ZZCHAT0001");
		bean.setPageid(AppContext.pageId);
		// The sender id is read from the logged-in user, so a user object must be set before any
		// request is built.
		bean.setFuid(appContext.getLoginUser().getUserEternalId());
		bean.setDevicetype("3");
		return bean;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(rec);//销毁前注销广播接收器
	}

	@Override
	public void onEventMainThread(MessageEvent msg) {

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The preference is saved before the request, so the local choice is kept even when
		// pushClose sends nothing.
		switch (buttonView.getId()) {
			case R.id.close_push_pindao:
				PreferencesUtils.putBoolean(SettingActivity.this, "pindao", isChecked);
				pushClose(isChecked, "pindao");
				break;

			case R.id.close_push_firnd:
				PreferencesUtils.putBoolean(SettingActivity.this, "firnd", isChecked);
				pushClose(isChecked, "firnd");
				break;
		}
	}
}
