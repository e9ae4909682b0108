/*
 * Pops up a three-wheel picker for province, city and district, filled from CountryArea rows in
 * the app database, and returns the chosen place to the caller. Provinces are loaded once as
 * children of a fixed parentSid. A province change reloads cities as children of the province row
 * found by name, and that in turn reloads districts as children of the selected city. The current
 * names live in fields shared by the listeners, and confirm joins them into a comma-separated
 * result. Confirm, back and a touch below the popup area all close it with the same slide
 * animation.
 */
package com.calnolia.zzchatroom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.bean.CountryArea;
import com.calnolia.zzchatroom.tran.MessageEvent;
import com.calnolia.zzchatroom.util.DensityUtil;
import com.calnolia.zzchatroom.wheel.widget.adapters.ArrayWheelAdapter;
import com.calnolia.zzchatroom.wheel.widget.base.OnWheelChangedListener;
import com.calnolia.zzchatroom.wheel.widget.base.WheelView;

import java.util.List;

public class MainWheelActivity extends BaseActivity implements
		View.OnClickListener, OnWheelChangedListener,View.OnTouchListener {

	/**
	 * 所有省
	 */
	private WheelView mViewProvince;
	/**
	 * 所有市
	 */
	private WheelView mViewCity;
	/**
	 * 所有区
	 */
	private WheelView mViewDistrict;
	/**
	 * 确定
	 */
	private Button mBtnConfirm;
	/**
	 * 省的数据
	 */
	protected String[] mProvinceDatas;
	/**
	 * 当前省的名称
	 */
	protected String mCurrentProviceName;
	/**
	 * 当前市的名称
	 */
	protected String mCurrentCityName;
	
	/**
	 * City names for the selected province, filled by updateCities; updateAreas indexes it with
	 * the city wheel's current item, so it must be set before updateAreas runs.
	 */
	protected String[] cities;
	
	private String flag;
	/**
	 * 当前区的名称
	 */
	protected String mCurrentDistrictName = "";
	/**
	 * District names for the selected city; onChanged reads areas[newValue], so this array must
	 * match the adapter currently on the district wheel.
	 */
	private String[] areas;
	private LinearLayout selectLayout;
	private Window window;
	/**
	 * Screen height minus the popup layout height; a touch whose y exceeds this plus a small dp
	 * margin counts as outside the popup.
	 */
	private int showHeight; 
	/**
	 * Result code handed to setResult when a place is confirmed.
	 */
	private static final int CITY = 105;
	private AppContext appContext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_select);
		appContext=(AppContext) getApplicationContext();

		selectLayout = (LinearLayout) findViewById(R.id.SelectLayout);
		window = this.getWindow();
		WindowManager.LayoutParams lp;
		lp = getWindow().getAttributes();
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
	    flag = getIntent().getStringExtra("flag");
		lp.width = dm.widthPixels;
		// Full screen width, and a vertical offset of half the screen height less half the layout
		// height.
		lp.y = dm.heightPixels/2-(selectLayout.getHeight()/2);
		//计算弹出框之外的高度值
		showHeight=(getWindowManager().getDefaultDisplay().getHeight()-selectLayout.getHeight());
		window.setAttributes(lp);
		flag = getIntent().getStringExtra("flag");
		// Views must be found before listeners are attached, and both before setUpData fills the
		// wheels and starts the city and district cascade.
		setUpViews();
		setUpListener();
		setUpData();
	}

	@Override
	public void onEventMainThread(MessageEvent msg) {
		
	}
	
	/**
	 * 初始化组件
	 */
	private void setUpViews() {
		mViewProvince = (WheelView) findViewById(R.id.id_province);
		mViewCity = (WheelView) findViewById(R.id.id_city);
		mViewDistrict = (WheelView) findViewById(R.id.id_district);
		mBtnConfirm = (Button) findViewById(R.id.btn_confirm);
	}

	/**
	 * 添加控件的监听事件
	 */
	private void setUpListener() {
		mViewProvince.addChangingListener(this);
		mViewCity.addChangingListener(this);
		mViewDistrict.addChangingListener(this);
		mBtnConfirm.setOnClickListener(this);
	
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Example: if showHeight is 1200 and 23dp converts to 69px, an ACTION_DOWN at y=1300
		// closes the picker while y=1250 does not.
		if((event.getAction()==MotionEvent.ACTION_DOWN)&&(event.getY()>showHeight+DensityUtil.dip2px(MainWheelActivity.this, 23))){
			finish();
			overridePendingTransition(R.anim.push_bottom_in,
						R.anim.push_bottom_out);
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * 根据sid的值作为实体类parentSid查询所对应的数据
	 */
	private void setUpData() {
		try {
			// Copies the names of rows with the fixed parentSid in query order; a DbException is
			// only logged.
			List<CountryArea> countryAreas = appContext.myDbUtils
					.findAll(Selector.from(CountryArea.class).where("parentSid",
							"=", "10046"));
			mProvinceDatas = new String[countryAreas.size()];
			for (int i = 0; i < countryAreas.size(); i++) {
				mProvinceDatas[i] = countryAreas.get(i).getName();
			}
		} catch (DbException e) {
			e.printStackTrace();
		}

		mViewProvince.setViewAdapter(new ArrayWheelAdapter<String>(this,
				mProvinceDatas));
		// 设置可见条目数量
		updateCities();
		mViewProvince.setVisibleItems(7);
		mViewCity.setVisibleItems(7);
		mViewDistrict.setVisibleItems(7);
		updateAreas();
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		// Each wheel refreshes only the wheels below it: province rebuilds cities and districts,
		// city rebuilds districts, district only records its name.
		if (wheel == mViewProvince) {
			updateCities();
		} else if (wheel == mViewCity) {
			updateAreas();
		} else if (wheel == mViewDistrict) {
			mCurrentDistrictName = areas[newValue];
		}
	}

	/**
	 * 根据当前的市，更新区WheelView的信息
	 */
	private void updateAreas() {
		// If the province has no cities, the district wheel is hidden instead of rebuilt;
		// updateCities makes it visible again when it finds a province row.
		if(cities.length>0){
			int pCurrent = mViewCity.getCurrentItem();
			mCurrentCityName = cities[pCurrent];
			try {
				// The city row is found by name alone, so the first row with that name wins if
				// names repeat.
				CountryArea cares = appContext.myDbUtils
						.findFirst(Selector.from(CountryArea.class).where("name",
								"=", mCurrentCityName));
				if (cares != null) {
					List<CountryArea> cities = appContext.myDbUtils
							.findAll(Selector.from(CountryArea.class).where(
									"parentSid", "=", cares.getSid()));
					areas = new String[cities.size()];
					for (int i = 0; i < cities.size(); i++) {
						areas[i] = cities.get(i).getName();
					}
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
			
			mViewDistrict.setViewAdapter(new ArrayWheelAdapter<String>(this,
					areas));
			// Resets the selection so mCurrentDistrictName matches the first entry of the new
			// list.
			mViewDistrict.setCurrentItem(0);
			// A city without districts (台北市, 香港, 澳门) has an empty areas array and no district.
			mCurrentDistrictName = areas.length > 0 ? areas[mViewDistrict.getCurrentItem()] : "";
		}else{
			mViewDistrict.setVisibility(View.INVISIBLE);
			
		}

	}

	/**
	 * 根据当前的省，更新市WheelView的信息
	 */
	private void updateCities() {
		try {
			int pCurrent = mViewProvince.getCurrentItem();
			// The province is resolved by its displayed name, so names in the table are the link
			// between wheels.
			mCurrentProviceName = mProvinceDatas[pCurrent];
			CountryArea cares = appContext.myDbUtils
					.findFirst(Selector.from(CountryArea.class).where("name",
							"=", mCurrentProviceName));
			if(cares !=null){
				mViewDistrict.setVisibility(View.VISIBLE);
				List<CountryArea> cities = appContext.myDbUtils
						.findAll(Selector.from(CountryArea.class).where("parentSid",
								"=", cares.getSid()));
				this.cities=new String[cities.size()];
				for (int i = 0; i < cities.size(); i++) {
					this.cities[i] = cities.get(i).getName();
				}
				mViewCity.setViewAdapter(new ArrayWheelAdapter<String>(this,
						this.cities));
				// Resetting to the first city keeps the index in range for the new, possibly
				// shorter list before updateAreas reads it.
				mViewCity.setCurrentItem(0);
				updateAreas();
			}
	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_confirm:
				try {
					// Checks whether any row has the province's sid as parentSid; if so the result
					// is "province,city,district", otherwise just the province name.
					CountryArea cares = appContext.myDbUtils
							.findFirst(Selector.from(CountryArea.class).where("name",
									"=", mCurrentProviceName));
					CountryArea caares = appContext.myDbUtils
							.findFirst(Selector.from(CountryArea.class).where("parentSid",
									"=", cares.getSid()));
					String address=null;
				    if(caares!=null){
				    	address=mCurrentProviceName + "," + mCurrentCityName + ","
								+ mCurrentDistrictName;
				    }else{
				    	address=mCurrentProviceName;
				    }
				    Intent intent = new Intent();
					intent.putExtra("result", address);
					// The caller gets the text under the extra key "result" with result code CITY.
					setResult(CITY, intent);
					finish();
					overridePendingTransition(R.anim.push_bottom_in,
							R.anim.push_bottom_out);
				} catch (DbException e) {
					e.printStackTrace();
				}
			
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the picker with the slide animation, then still passes the key to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.push_bottom_in,
					R.anim.push_bottom_out);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Same outside-touch check as onTouchEvent but with a 27dp margin; returning false leaves
		// the event for other handlers too.
		if((event.getAction()==MotionEvent.ACTION_DOWN)&&(event.getY()>showHeight+DensityUtil.dip2px(MainWheelActivity.this, 27))){
			finish();
			overridePendingTransition(R.anim.push_bottom_in,
						R.anim.push_bottom_out);
		}
		return false;
	}

}
