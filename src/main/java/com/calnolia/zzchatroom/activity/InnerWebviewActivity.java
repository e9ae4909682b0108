/*
 * Opens the page named by the "url" extra in a WebView with JavaScript on, under a header. The
 * header's back text closes the screen and its title follows the page's title. The Back key steps
 * back through the view's history before leaving, and the WebView is destroyed with the screen.
 */
package com.calnolia.zzchatroom.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.tran.MessageEvent;

/**
 * 应用内浏览器：打开 extra "url" 指向的网页（聊天里的链接、分享）
 */
public class InnerWebviewActivity extends BaseActivity {

	private WebView webView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The register screen's layout is a header over a full WebView, which is all this needs.
		setContentView(R.layout.activity_register);

		LinearLayout headView = (LinearLayout) findViewById(R.id.head_view);
		headView.setVisibility(View.VISIBLE);
		// The header's number text is reused as the back button.
		TextView back = (TextView) findViewById(R.id.head_text_num);
		back.setVisibility(View.VISIBLE);
		back.setText("返回");
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		final TextView title = (TextView) findViewById(R.id.head_text_title);
		title.setVisibility(View.VISIBLE);

		webView = (WebView) findViewById(R.id.item_infomation_web);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links inside the page stay in this view.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String pageTitle) {
				// Called each time the page reports a title, so the header changes as the user
				// follows links.
				title.setText(pageTitle);
			}
		});
		String url = getIntent().getStringExtra("url");
		if (url != null && !url.isEmpty()) {
			if (!url.contains("://")) {
				url = "http://" + url;
			}
			webView.loadUrl(url);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes back through the visited pages first.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			// Returning true consumes the key so the activity stays open. Once there is no
			// history, the default handling closes it.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Runs before super.onDestroy, which also unregisters the screen from the bus.
		webView.destroy();
		super.onDestroy();
	}

	@Override
	public void onEventMainThread(MessageEvent event) {
	}
}
