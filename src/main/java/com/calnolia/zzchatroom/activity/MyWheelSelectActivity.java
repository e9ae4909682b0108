/*
 * Shows one scrolling wheel of choices in a full-width window and returns the chosen value to the
 * caller. The "flag" string extra picks the list: configuration() fills the matching array from
 * the local database (or uses the built-in sex array), and setUpData() binds that array to the
 * wheel. onChanged() stores the value at each new wheel position in result. The confirm button
 * returns that value with a result code tied to the flag, falling back to the first entry if the
 * wheel was never moved. A touch below the panel or the back key closes the screen with no result.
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
import com.calnolia.zzchatroom.bean.FriendGroupBean;
import com.calnolia.zzchatroom.bean.RscrBean;
import com.calnolia.zzchatroom.tran.MessageEvent;
import com.calnolia.zzchatroom.util.DensityUtil;
import com.calnolia.zzchatroom.util.StringUtil;
import com.calnolia.zzchatroom.util.ToastUtil;
import com.calnolia.zzchatroom.wheel.widget.adapters.ArrayWheelAdapter;
import com.calnolia.zzchatroom.wheel.widget.base.OnWheelChangedListener;
import com.calnolia.zzchatroom.wheel.widget.base.WheelView;

import java.util.List;

/**
 * 自定义滚轮选择器
 */
public class MyWheelSelectActivity extends BaseActivity implements
		View.OnClickListener, OnWheelChangedListener, View.OnTouchListener {
	/**
	 * Result codes passed to setResult, one per flag, so the caller can tell which kind of value
	 * came back.
	 */
	private static final int SEX = 100;
	private static final int COMPANY_PROPERTY = 101;
	private static final int COMPANY_QUALIFICATION = 102;
	private static final int IN_PROFESSIONAL = 103;
	private static final int EDUCATION_BACKGROUND = 104;
	private static final int PRACTCINGREQUIREMENTS = 106;
	private static final int FRIENDS = 107;
	private static final int TOPIC = 108;
	/**
	 * Arrays are filled by configuration() only for the current flag; the others stay null.
	 */
	private String[] company_property;
	private String[] company_qualification;
	private String[] in_professional;
	private String[] educations;
	private String[] practicing_requirements;
	private String[] topic_type;
	/**
	 * friends holds the display names shown on the wheel and friends_sid holds the matching group
	 * sids at the same indexes.
	 */
	private String[] friends;
	private String[] friends_sid;

	private String[] sex = new String[] { "男", "女" };
	private String flag = "";
	private WheelView mViewProvince;
	private Button mBtnConfirm;
	/**
	 * Stays null until the wheel fires its first change; onClick then falls back to index 0.
	 */
	private String result;
	private LinearLayout selectLayout;
	AppContext appContext;
	/**
	 * Y coordinate, in pixels, below which a touch counts as outside the panel; the display height
	 * minus the panel height.
	 */
	private int showHeight;
	private Window window;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_select_layout);
		appContext = (AppContext) getApplicationContext();

		selectLayout = (LinearLayout) findViewById(R.id.MySelectLayout);

		window = this.getWindow();
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		lp.width = dm.widthPixels;

		lp.y = dm.heightPixels / 2 - selectLayout.getHeight() / 2;// 选择放置底部

		showHeight = this.getWindowManager().getDefaultDisplay().getHeight()
				- selectLayout.getHeight();
		window.setAttributes(lp);
		// Data is loaded and the adapter is bound only when the caller supplies a flag; otherwise
		// the wheel stays empty.
		flag = getIntent().getStringExtra("flag");
		setUpViews();
		setUpListener();
		if (flag != null) {
			configuration();
			setUpData();
		}
	}

	@Override
	public void onEventMainThread(MessageEvent event) {

	}

	/**
	 * 初始化布局组件对象
	 */
	private void setUpViews() {
		mViewProvince = (WheelView) findViewById(R.id.id_province_wheel);
		mBtnConfirm = (Button) findViewById(R.id.btn_confirm_wheel);
	}

	/**
	 * 设置监听器
	 */
	private void setUpListener() {
		mViewProvince.addChangingListener(this);
		mBtnConfirm.setOnClickListener(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			// Adds a 23dp margin below showHeight, so taps on the panel's lower edge do not close
			// it.
			if (event.getY() > showHeight + DensityUtil.dip2px(this, 23)) {
				finish();
				overridePendingTransition(R.anim.push_bottom_in,
						R.anim.push_bottom_out);// 点击其他地方后按钮退出
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * 设置适配器数据
	 */
	private void setUpData() {
		// Each known flag binds its array to the wheel with 7 visible rows; an unknown flag leaves
		// the wheel without an adapter.
		switch (flag) {
		case "sex":
			mViewProvince.setViewAdapter(new ArrayWheelAdapter<String>(this,
					sex));
			mViewProvince.setVisibleItems(7);
			break;
		case "educationbackground":
			mViewProvince.setViewAdapter(new ArrayWheelAdapter<String>(this,
					educations));
			mViewProvince.setVisibleItems(7);
			break;
		case "InProfessional":
			mViewProvince.setViewAdapter(new ArrayWheelAdapter<String>(this,
					in_professional));
			mViewProvince.setVisibleItems(7);
			break;
		case "CompanyQualification":
			mViewProvince.setViewAdapter(new ArrayWheelAdapter<String>(this,
					company_qualification));
			mViewProvince.setVisibleItems(7);
			break;
		case "CompanyProperty":
			mViewProvince.setViewAdapter(new ArrayWheelAdapter<String>(this,
					company_property));
			mViewProvince.setVisibleItems(7);
			break;
		case "PracticingRequirements":
			mViewProvince.setViewAdapter(new ArrayWheelAdapter<String>(this,
					practicing_requirements));
			mViewProvince.setVisibleItems(7);
			break;
		case "topic":
			mViewProvince.setViewAdapter(new ArrayWheelAdapter<String>(this,
					topic_type));
			mViewProvince.setVisibleItems(7);
			break;
		case "friends":
			mViewProvince.setViewAdapter(new ArrayWheelAdapter<String>(this,
					friends));
			mViewProvince.setVisibleItems(7);
			break;
		}

	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		// newValue is the wheel index, used directly into the same array bound in setUpData, so
		// the two switches must list the same arrays in the same order.
		switch (flag) {

		case "sex":
			result = sex[newValue];
			break;
		case "educationbackground":
			result = educations[newValue];
			break;
		case "CompanyProperty":// 企业性质
			result = company_property[newValue];
			break;
		case "CompanyQualification":// 企业资质
			result = company_qualification[newValue];
			break;
		case "InProfessional":// 在专业类型
			result = in_professional[newValue];
			break;
		case "PracticingRequirements":// 执业资格要求
			result = practicing_requirements[newValue];
			break;
		case "topic":// 主题类型
			result = topic_type[newValue];
			break;
		case "friends":// 好友分组
			// Returns the group's sid rather than its name, so the caller gets an identifier while
			// the user sees the decoded name.
			result = friends_sid[newValue];
			break;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_confirm_wheel:
			Intent intent = new Intent();
			// Put before the fallback checks; each fallback puts the extra again, so the intent
			// always carries the final value.
			intent.putExtra("result", result);

			// With no network, a toast is shown and the screen stays open; no result is set.
			if (!AppContext.mDeviceModel.isNetworkConnected()) {
				ToastUtil.showShort("请检查当前网络连接");
			} else {
				switch (flag) {
				case "sex":

					// Example: the sex wheel is never turned, so result is null and sex[0] is sent
					// with code SEX.
					if (result == null) {
						result = sex[0];
						intent.putExtra("result", result);
					}
					setResult(SEX, intent);
					break;
				case "educationbackground":
					if (result == null) {
						result = educations[0];
						intent.putExtra("result", result);
					}
					setResult(EDUCATION_BACKGROUND, intent);
					break;
				case "CompanyProperty":// 企业性质
					if (result == null) {
						result = company_property[0];
						intent.putExtra("result", result);
					}
					setResult(COMPANY_PROPERTY, intent);
					break;
				case "CompanyQualification":// 企业资质
					if (result == null) {
						result = company_qualification[0];
						intent.putExtra("result", result);
					}
					setResult(COMPANY_QUALIFICATION, intent);
					break;
				case "InProfessional":// 在专业类型
					if (result == null) {
						result = in_professional[0];
						intent.putExtra("result", result);
					}
					setResult(IN_PROFESSIONAL, intent);
					break;
				case "PracticingRequirements":// 执业资格要求
					if (result == null) {
						result = practicing_requirements[0];
						intent.putExtra("result", result);
					}
					setResult(PRACTCINGREQUIREMENTS, intent);
					break;
				case "topic":// 主题类型
					if (result == null) {
						result = topic_type[0];
						intent.putExtra("result", result);
					}
					setResult(TOPIC, intent);
					break;
				case "friends":// 好友分组
					// Only the friends case checks the length, since the group query can return no
					// rows; with none, result stays null and is sent as null.
					if (result == null && friends_sid.length > 0) {
						result = friends_sid[0];
						intent.putExtra("result", result);
					}
					setResult(FRIENDS, intent);
					break;
				}
				// Runs for every flag, including unknown ones, which close without calling
				// setResult.
				finish();
				overridePendingTransition(R.anim.push_bottom_in,
						R.anim.push_bottom_out);
			}
			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Closes with the same slide animation, then lets super handle the key as well.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.push_bottom_in,
					R.anim.push_bottom_out);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Same outside-tap rule as onTouchEvent but with a 27dp margin; it returns false so
			// the touch still reaches the view's own handling.
			if (event.getY() > showHeight + DensityUtil.dip2px(this, 27)) {
				finish();
				overridePendingTransition(R.anim.push_bottom_in,
						R.anim.push_bottom_out);// 点击其他地方后按钮退出
			}
		}

		return false;
	}

	/**
	 * 配置各项条目
	 */
	private void configuration() {

		// Each database case reads the child rows under one fixed parentsid key and copies their
		// child names in query order; if a DbException is thrown, the array stays null.
		switch (flag) {// 获取各项条目
		case "sex":// 性别选项编写另一种方法直接写在sex数组里

			break;

		case "educationbackground":

			try {
				List<RscrBean> educationsList = AppContext.myDbUtils
						.findAll(
								Selector.from(RscrBean.class).where(
										"parentsid", "=", "213"));
				educations = new String[educationsList.size()];
				for (int i = 0; i < educationsList.size(); i++) {
					educations[i] = educationsList.get(i).getChildName();
				}

			} catch (DbException e) {
				e.printStackTrace();
			}
			break;
		case "CompanyProperty":// 企业性质
			try {
				List<RscrBean> companyPropertyList = AppContext.myDbUtils
						.findAll(
								Selector.from(RscrBean.class).where(
										"parentsid", "=", "183"));
				company_property = new String[companyPropertyList.size()];
				for (int i = 0; i < companyPropertyList.size(); i++) {
					company_property[i] = companyPropertyList.get(i)
							.getChildName();
				}

			} catch (DbException e) {
				e.printStackTrace();
			}
			break;
		case "CompanyQualification":// 企业资质
			try {
				List<RscrBean> companyQualificationList = AppContext.myDbUtils
						.findAll(
								Selector.from(RscrBean.class).where(
										"parentsid", "=", "184"));
				company_qualification = new String[companyQualificationList
						.size()];
				for (int i = 0; i < companyQualificationList.size(); i++) {
					company_qualification[i] = companyQualificationList.get(i)
							.getChildName();
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
			break;
		case "InProfessional":// 在专业类型
			try {
				List<RscrBean> inProfessionalList = AppContext.myDbUtils
						.findAll(
								Selector.from(RscrBean.class).where(
										"parentsid", "=", "185"));
				in_professional = new String[inProfessionalList.size()];
				for (int i = 0; i < inProfessionalList.size(); i++) {
					in_professional[i] = inProfessionalList.get(i)
							.getChildName();
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
			break;
		case "PracticingRequirements":// 执业资格要求
			try {
				List<RscrBean> practicingRequirementsList = AppContext.myDbUtils
						.findAll(
								Selector.from(RscrBean.class).where(
										"parentsid", "=", "214"));
				practicing_requirements = new String[practicingRequirementsList
						.size()];
				for (int i = 0; i < practicingRequirementsList.size(); i++) {
					practicing_requirements[i] = practicingRequirementsList.get(
							i).getChildName();
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
			break;
		case "topic":// 主题类型
			List<RscrBean> categoryMsgs;
			try {
				categoryMsgs = AppContext.myDbUtils.findAll(
						Selector.from(RscrBean.class).where("parentsid", "=",
								"232"));
				// One slot larger than the row count, so the placeholder sits at index 0; with 3
				// rows the array has length 4 and row j-1 goes to slot j.
				topic_type = new String[categoryMsgs.size() + 1];
				topic_type[0] = "请选择";
				for (int j = 1; j < categoryMsgs.size() + 1; j++) {
					topic_type[j] = categoryMsgs.get(j - 1).getChildName();
				}
				// 遍历categoryMsgs来显示
			} catch (DbException e) {
				e.printStackTrace();
			}
			break;
		case "friends":// 好友分组
			List<FriendGroupBean> groupList;
			try {

				// Only groups whose type column is "0" are offered.
				groupList = AppContext.myDbUtils.findAll(
						Selector.from(FriendGroupBean.class).where("type",
								"=", "0"));
				String[] name = new String[groupList.size()];
				String[] sid = new String[groupList.size()];
				for (int j = 0; j < groupList.size(); j++) {
					FriendGroupBean friendGroupBean = groupList.get(j);
					// Names are HTML-decoded for display; sids are kept as stored so they can be
					// returned unchanged.
					name[j] = StringUtil.htmlDecode(friendGroupBean.getName());
					sid[j] = friendGroupBean.getSid();
				}
				friends = name;
				friends_sid = sid;
			} catch (DbException e) {
				e.printStackTrace();
			}

			break;
		}

	}
}
