package com.calnolia.zzchatroom.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.calnolia.zzchatroom.tran.MessageEvent;
import com.calnolia.zzchatroom.tran.TranObject;

import de.greenrobot.event.EventBus;

/**
 * 所有页面的基类: receives every socket frame through EventBus while the screen exists.
 */
public abstract class BaseActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered from create to destroy, so a screen still receives frames while paused or
		// stopped.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * EventBus推送Socket消息 (main thread); by default hands the frame to getMessage.
	 */
	public void onEventMainThread(MessageEvent event) {
		// An exception from getMessage is printed and dropped, so one bad frame does not crash the
		// main thread.
		try {
			getMessage(event.getObject());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 处理服务器返回的消息; screens that need frames override this.
	 */
	public void getMessage(TranObject<String> msg) throws Exception {
	}
}
