/*
 * Makes sure the local database holds the rscr and country-area reference data, then moves on to
 * the guide screen. One background task on the cached pool checks each table. When a table's
 * contents are off, it deletes the rows, parses the matching bundled JSON asset, stores the parsed
 * list on AppContext and saves each entry. Progress goes out as message codes posted to MyHandler,
 * which updates the bar and the percentage text on the main thread. Code 3 is posted after both
 * checks; it clears the first-run flag and opens GuideActivity.
 */
package com.calnolia.zzchatroom.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.bean.CountryArea;
import com.calnolia.zzchatroom.bean.RscrBean;
import com.calnolia.zzchatroom.util.SharePreferenceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GetReadyData extends Activity {
	private ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
	private ProgressBar bar;
	private TextView tv;
	private MyHandler myHandler = new MyHandler();
	private AppContext appContext;
	/**
	 * Percentage shown to the user; only MyHandler changes it, so it is read and written on the
	 * main thread alone.
	 */
	private int count = 0;
	
	SharePreferenceUtil util;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_getready);
		util = new SharePreferenceUtil(this, "saveUser");
		appContext = (AppContext) getApplication();
		tv = (TextView) findViewById(R.id.getready_tv);
		bar = (ProgressBar) findViewById(R.id.getready_pro);
		checkDb();
	}
	/**
	 * Created along with the activity, so it handles messages on the main thread; the worker posts
	 * codes here instead of touching views. Code 1 adds 3 and code 2 adds 1.
	 */
	class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
		
				case 1:
					count=count+3;
					bar.setProgress(count);
					tv.setText("正在升级本地数据( "+count+" %)\n注：不消耗流量");
					break;
				case 2:
					count++;
					// Only the display is capped at 100; count itself keeps rising.
					if(count<100){
					bar.setProgress(count );
					tv.setText("正在升级本地数据( "+count+" %)\n注：不消耗流量");
					}else{
						bar.setProgress(100 );
						tv.setText("正在升级本地数据( 100 %)\n注：不消耗流量");
					}
					break;
				case 3:
					//跳转引导页
					Intent intent = new Intent(GetReadyData.this, GuideActivity.class);
					// The first-run flag kept under "saveUser" is cleared before leaving, and
					// finish() removes this screen from the back stack.
					util.setIsFirst(false);
					startActivity(intent);
					finish();
					break;
			}
		}
	}
	private void checkDb() {
		cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				// When the database handle on AppContext is null, nothing is checked and no
				// message is posted. A DbException or IOException likewise ends the task before
				// code 3 is sent.
				DbUtils myDbUtils = appContext.myDbUtils;
				try {
					byte[] buffer;
					InputStream is;
					String recr_json;
					if (myDbUtils != null) {
						RscrBean recrBean = appContext.myDbUtils.findFirst(RscrBean.class);
						List<RscrBean> rscrlist = appContext.myDbUtils.findAll(RscrBean.class);
						CountryArea area = appContext.myDbUtils.findFirst(CountryArea.class);
						List<CountryArea> arealist = appContext.myDbUtils.findAll(Selector.from(CountryArea.class).where("parentsid", "=", "10046"));
						AssetManager assets = getAssets();
						// The rscr table is cleared and reloaded here; the next block does the
						// same for the country areas.
						if (recrBean == null || rscrlist.size() != 65) {
							// A reload happens when the table has no first row or holds anything
							// other than exactly 65 rows.
							appContext.myDbUtils.deleteAll(RscrBean.class);
							Log.e("checkDb", "检测数据存在与否，开启添加");
							is = assets.open("recr_release.json");
							// 得到输入流的长度
							buffer = new byte[is.available()];
							is.read(buffer);
							recr_json = new String(buffer, "utf-8");
							is.close();
							// The parsed list is stored on AppContext as well as being saved row
							// by row below.
							appContext.rscrList = RscrBean.praser(recr_json);
							myHandler.sendEmptyMessage(1);
							if (appContext.rscrList.size() > 0) {
								int i=0;
								for (RscrBean rscrBean : appContext.rscrList) {
									appContext.myDbUtils.save(rscrBean);
									i++;
									// i is never reset in this loop, so code 2 is posted just
									// once, after the tenth save. Together with code 1 above, this
									// table moves the count from 0 to 4.
									if (i==10) {
										myHandler.sendEmptyMessage(2);
									}
								}
							}
						}
						// arealist and area were read before either block changed the tables,
						// so this test uses the starting state.
						if (area == null || arealist.size() != 34) {
							// Reload is keyed on the first CountryArea row and on there being
							// exactly 34 rows whose parentsid is 10046.
							appContext.myDbUtils.deleteAll(CountryArea.class);
							Log.e("checkDb", "检测数据存在与否，开启添加");
							is = assets.open("area.json");
							// 得到输入流的长度
							buffer = new byte[is.available()];
							is.read(buffer);
							String area_json = new String(buffer, "utf-8");
							is.close();
							appContext.areaList = CountryArea.praser(area_json);
							myHandler.sendEmptyMessage(1);
							if (appContext.areaList.size() > 0) {
								int i=0;
								int a =appContext.areaList.size()/35/10;
								Log.e("a 的长度----", a+"-----");
								for (CountryArea country : appContext.areaList) {
									appContext.myDbUtils.save(country);
									i++;
									// Resetting i posts code 2 after every 34 saves. For example,
									// 340 areas would add 10 to the count, on top of the 3 from
									// code 1.
									if (i==34) {
										i=0;
										myHandler.sendEmptyMessage(2);
									}
								}
							}
						}
						// The guide screen opens once both tables are checked and seeded.
						myHandler.sendEmptyMessage(3);
					}
				} catch (DbException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});

	}

}
