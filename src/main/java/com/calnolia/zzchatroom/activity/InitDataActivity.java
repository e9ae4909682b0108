/*
 * Fills the local database from bundled asset JSON on first launch and then opens the guide
 * screen. initData runs on a background thread and reloads the resource table and the area table
 * only when their row counts are not the expected ones. Progress is sent as messages to mHandler,
 * which updates the bar and text on the main thread: message 1 adds 3 percent, message 2 adds 1
 * percent with the display capped at 100, and message 3 clears the first-run flag and moves on.
 */
package com.calnolia.zzchatroom.activity;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.bean.CountryArea;
import com.calnolia.zzchatroom.bean.RscrBean;
import com.calnolia.zzchatroom.handlers.MyHandler;
import com.calnolia.zzchatroom.interfaces.IHandler;
import com.calnolia.zzchatroom.tran.MessageEvent;
import com.calnolia.zzchatroom.util.SharePreferenceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 类描述：第一次登陆初始化界面
 */
public class InitDataActivity extends BaseActivity {
	private TextView tv;
	private AppContext appContext;
	private SharePreferenceUtil util;
	/**
	 * Progress percentage; it changes only inside the handler, so only on the main thread.
	 */
	private int count = 0;
	private ProgressBar bar;
	private MyHandler mHandler = new MyHandler(new IHandler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Uncapped step, sent once for each table that is reloaded.
			case 1:
				count += 3;
				bar.setProgress(count);
				tv.setText("正在升级本地数据( " + count + " %)\n注：不消耗流量");
				break;
			case 2:
				count += 1;
				// Caps the displayed value at 100 even though count itself can keep rising.
				if (count < 100) {
					bar.setProgress(count);
					tv.setText("正在升级本地数据( " + count + " %)\n注：不消耗流量");
				} else {
					bar.setProgress(100);
					tv.setText("正在升级本地数据( 100 %)\n注：不消耗流量");
				}
				break;
			case 3:
				Intent intent = new Intent(InitDataActivity.this,
						GuideActivity.class);
				// The first-run flag in the "saveUser" preferences is cleared before the guide
				// screen starts, and this screen finishes.
				util.setIsFirst(false);
				startActivity(intent);
				finish();
				break;
			}
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_getready);
		util = new SharePreferenceUtil(this, "saveUser");
		appContext = (AppContext) getApplication();
		tv = (TextView) findViewById(R.id.getready_tv);
		bar = (ProgressBar) findViewById(R.id.getready_pro);
		// The database work runs off the main thread, and the views change only through mHandler.
		ExecutorService executors = Executors.newCachedThreadPool();
		executors.execute(new Runnable() {
			@Override
			public void run() {
				initData(appContext.rscrList, appContext.areaList);
			}
		});
	}

	@Override
	public void onEventMainThread(MessageEvent msg) {

	}

	/**
	 * 方法描述：将assets中的资源数据与地区数据导入本地数据库
	 */
	public void initData(ArrayList<RscrBean> rbList, List<CountryArea> areaList) {
		// With no database helper nothing runs, message 3 is never sent, and the screen stays
		// open.
		if (AppContext.myDbUtils != null) {
			try {
				RscrBean recrBean = AppContext.myDbUtils
						.findFirst(RscrBean.class);
				List<RscrBean> rscrlist = AppContext.myDbUtils
						.findAll(RscrBean.class);
				CountryArea area = AppContext.myDbUtils
						.findFirst(CountryArea.class);
				List<CountryArea> arealist = AppContext.myDbUtils
						.findAll(Selector.from(CountryArea.class).where(
								"parentsid", "=", "10046"));
				AssetManager am = getAssets();
				// The resource table is reloaded when it has no rows, or when its row count is not
				// exactly 65.
				if (recrBean == null || rscrlist.size() != 65) {
					AppContext.myDbUtils.deleteAll(RscrBean.class);
					InputStream is = am.open("recr_release.json");
					// Reads the whole asset into one buffer sized by available() and decodes it as
					// UTF-8.
					byte[] buff = new byte[is.available()];
					is.read(buff);
					String areatxt = new String(buff, "utf-8");
					is.close();
					ArrayList<RscrBean> rscrlist_new = RscrBean.praser(areatxt);
					mHandler.sendEmptyMessage(1);
					if(rscrlist_new.size() > 0){
						int countbar = 0;
						Iterator<RscrBean> iterator = rscrlist_new.iterator();
						while(iterator.hasNext()){
							RscrBean rscrBean = iterator.next();
							AppContext.myDbUtils.save(rscrBean);
							countbar++;
							// Because countbar is never reset, this fires exactly once per
							// resource import, at the tenth saved row, which adds 1 percent.
							if(countbar == 10){
								mHandler.sendEmptyMessage(2);
							}
						}
					}
				}
				// The area table is reloaded when it has no rows, or when the number of areas
				// under parent "10046" is not exactly 34.
				if(area == null || arealist.size() != 34){
					AppContext.myDbUtils.deleteAll(CountryArea.class);
					InputStream is = am.open("area.json");
					byte[] buff = new byte[is.available()];
					is.read(buff);
					String areatxt = new String(buff, "utf-8");
					is.close();
					List<CountryArea> arealist_new = CountryArea.praser(areatxt);
					mHandler.sendEmptyMessage(1);
					if(arealist_new.size() > 0){
						int countbar = 0;
						int count = arealist_new.size() / 35 /10;
						Iterator<CountryArea> iterator = arealist_new.iterator();
						while(iterator.hasNext()){
							CountryArea countryArea = iterator.next();
							AppContext.myDbUtils.save(countryArea);
							countbar++;
							// Resetting countbar sends one message 2 per 34 saved areas; for
							// example 3,400 areas send 100 messages, and the display stops at 100.
							if(countbar == 34){
								countbar = 0;
								mHandler.sendEmptyMessage(2);
							}
						}
					}
				}
				// The move to the guide screen is sent once both tables have been checked.
				mHandler.sendEmptyMessage(3);
			} catch (DbException e) {
				// On a database or asset read failure the stack trace is printed and message 3 is
				// never sent, so the guide screen does not open.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
