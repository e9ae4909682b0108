/*
 * Shows the registration web page whose address comes from the "url" extra, and lets its
 * JavaScript call back through an object named "client". call reads a JSON command by its "act"
 * field, and refresh asks for a reload. Both only post messages to myHandler, which does the work
 * on the main thread: it hands an encrypted machine key to the page, shows an alert, returns the
 * new login name and password, or reloads the page.
 */
package com.calnolia.zzchatroom.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.encrypt.AES;
import com.calnolia.zzchatroom.tran.MessageEvent;
import com.calnolia.zzchatroom.util.SystemUtils;
import com.calnolia.zzchatroom.util.ToastUtil;
import com.calnolia.zzchatroom.view.CustomDia;

import org.bouncycastle.util.encoders.Hex;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述:注册信息
 */
public class RegisterActivity extends BaseActivity {
	private AppContext appContext;
	private WebView webView;
	private CustomDia customDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		appContext = (AppContext) this.getApplicationContext();

		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		init(url);
	}

	/**
	 * No events are handled on this screen.
	 */
	@Override
	public void onEventMainThread(MessageEvent msg) {

	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init(final String url) {
		LinearLayout headView = (LinearLayout) this.findViewById(R.id.head_view);
		headView.setVisibility(View.VISIBLE);

		TextView back = (TextView) this.findViewById(R.id.head_text_num);
		back.setVisibility(View.VISIBLE);
		back.setText("返回");

		TextView nameTex = (TextView) this.findViewById(R.id.head_text_title);
		nameTex.setVisibility(View.VISIBLE);
		nameTex.setText("注册帐号");

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		webView = (WebView) findViewById(R.id.item_infomation_web);
		// JavaScript must be on for the page to use the bridge. Form data and passwords are not
		// saved, and the cache is cleared so each visit loads fresh.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSaveFormData(false);
		// 清除密码保存
		webView.getSettings().setSavePassword(false);
		// 清除缓存
		webView.clearCache(true);
		webView.loadUrl(url);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView mView, int errorCode,
					String description, String failingUrl) {
				// Any load error swaps in the bundled error page. Getting back to the original url
				// goes through refresh.
				mView.loadUrl("file:///android_asset/error.html");
			}
		});
		// WebView calls bridge methods on a background thread rather than the main thread, so they
		// touch no views and pass the work to myHandler.
		webView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void call(String jsonStr) {
				try {
					JSONObject json = new JSONObject(jsonStr);
					int checkType = -1;
					String act = json.getString("act");
					// Maps act to a code: "getmkey" to 0, "alert" to 1, "registsuc" to 2. Any
					// other act leaves -1 and does nothing. A missing field throws JSONException,
					// which is printed and dropped.
					switch (act) {
					case "alert":
						checkType = 1;
						break;
					case "getmkey":
						checkType = 0;
						break;
					case "registsuc":
						checkType = 2;
						break;
					}
					switch (checkType) {
					// 设置MachineKey
					case 0:
						Message message = Message.obtain();
						message.what = 0;
						myHandler.sendMessage(message);
						break;
					// 弹出提示用户信息
					case 1:
						String msg = json.getString("msg");
						Message.obtain(myHandler, 1, msg).sendToTarget();
						break;
					// 注册成功
					case 2:
						String loginname = json.getString("loginname");
						String pwd = json.getString("pwd");
						Message msgRes = Message.obtain();
						msgRes.what = 2;
						Bundle bundle = new Bundle();
						bundle.putString("loginname", loginname);
						bundle.putString("pwd", pwd);
						msgRes.setData(bundle);
						myHandler.sendMessage(msgRes);
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@JavascriptInterface
			public void refresh() {
				// The reload is posted only when the network is up; otherwise the user gets a
				// toast.
				if (AppContext.mDeviceModel.isNetworkConnected()) {
					Message msg = Message.obtain();
					msg.what = 3;
					msg.obj = url;
					myHandler.sendMessage(msg);
				} else {
					ToastUtil.showShort("已经断开网络连接");
				}
			}
		}, "client");
	}

	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			switch (msg.what) {
			// 设置MachineKey
			case 0:
				// 设置机器MachineKey
				String machineKey = SystemUtils.getDeviceId(RegisterActivity.this) + "~" + Build.VERSION.RELEASE
						+ "~" + appContext.getProxyDate() + "~"
						+ AppContext.mAppModel.getVersion() + "~"
						+ Build.MODEL;
				machineKey = machineKey.replace("-", "").replace(" ", "")
						.replace(":", "");

				String newKey = new String(Hex.encode(new AES()
						.encryptNoPwd(machineKey.getBytes())));
				String callUrl = "javascript:clientSetMachineKey(\"" + newKey
						+ "\")";
				webView.loadUrl(callUrl);
				break;
			// 弹出提示用户信息
			case 1:
				// A new alert is ignored while an earlier one is still showing, so alerts don't
				// stack.
				if (customDialog != null && customDialog.isShowing()) {
				} else {
					String s = (String) msg.obj;
					customDialog = new CustomDia(RegisterActivity.this, CustomDia.DiaType.NORMAL)
							.cancelable(true)
							.title("提示")
							.contentText(s)
							.confirmText("确定")
							.confirmClick(new CustomDia.BtnCallback() {
								@Override
								public void onclick(CustomDia dialog) {
									dialog.dismiss();
								}
							}).show();
				}
				break;
			// 注册成功
			case 2:
				Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_SHORT)
						.show();
				String loginname = bundle.getString("loginname");
				String pwd = bundle.getString("pwd");
				Intent intent = new Intent(RegisterActivity.this,
						LoginActivity.class);
				intent.putExtra("userName", loginname);
				intent.putExtra("pwd", pwd);
				// Returns the new login name and password as the "userName" and "pwd" extras under
				// result code 1. The intent only carries the extras and is not started.
				RegisterActivity.this.setResult(1, intent);
				finish();
				break;
			// 刷新连接
			case 3:
				// msg.obj holds the url that was passed to init.
				webView.loadUrl((String) msg.obj);
				break;
			}
		}
	};

}
