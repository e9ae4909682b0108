/*
 * Lets the signed-in user edit their stored profile and send it to the chat server. init loads the
 * first OwnInfo row from the local database, and setView fills the form from it. Tapping a text
 * field or a picker row starts a child activity, and onActivityResult writes the returned value
 * back into the form and into the matching code or id field. Save builds an encrypted XML request
 * tagged with a random signature and hands it to the socket client. The reply arrives through
 * onEventAsync and getMessage, is matched by signature and posted to myHandler, and only a "1"
 * reply writes the local row and closes the screen.
 */
package com.calnolia.zzchatroom.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.exception.DbException;
import com.meg7.widget.CustomShapeImageView;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.bean.CountryArea;
import com.calnolia.zzchatroom.bean.OwnInfo;
import com.calnolia.zzchatroom.bean.PublicBean;
import com.calnolia.zzchatroom.bean.ResponMessage;
import com.calnolia.zzchatroom.bean.RscrBean;
import com.calnolia.zzchatroom.tran.MessageEvent;
import com.calnolia.zzchatroom.tran.TranObject;
import com.calnolia.zzchatroom.util.EncryptUtil;
import com.calnolia.zzchatroom.util.LogUtil;
import com.calnolia.zzchatroom.util.SharePreferenceUtil;
import com.calnolia.zzchatroom.util.ToastUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Locale;

/**
 * 功能：编辑——我的资料
 */
@SuppressLint("HandlerLeak")
public class EditMyDataActivity extends BaseActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Title-bar button that onResume labels as save; its click runs the network check and then
	 * updateUser.
	 */
	private Button topRightBt;
	/**
	 * Each box drives one is_show_* flag in onCheckedChanged. setView checks a box only when the
	 * stored flag is "0".
	 */
	private CheckBox ckaddress, ckwork_year, ckcompany, ckschool, ckmajor,
			ckName, ckqq, ckTele, ckEmail, ckCompanyQualification,
			ckCompanyProperty, ckInProfessional, ckEducationalBackground,
			ckPracticingRequirements;

	/**
	 * Per-field visibility flags, sent in updateUser and written by updateUserDB in the same
	 * order. They start empty and are replaced by the stored values in init, then by "0" or "2"
	 * whenever a box is toggled.
	 */
	private String is_show_qq = "", is_show_realname = "",
			is_show_unitname = "", is_show_phone = "", is_show_email = "",
			is_show_address = "", is_show_school = "",
			is_show_unit_nature = "", is_show_unit_qualification = "",
			is_show_professional = "", is_show_work_year = "",
			is_show_majorin = "", is_show_education = "",
			is_show_qualification = "";

	/**
	 * onActivityResult switches on the result code, not the request code, so a child activity must
	 * return a result code equal to one of these values for its data to be used. A child that
	 * returns 0 lands in the HEADICON case, which skips a null intent.
	 */
	private static final int HEADICON = 0x0000;
	private static final int SEX = 0x0064;
	private static final int COMPANY_PROPERTY = 0x0065;
	private static final int COMPANY_QUALIFICATION = 0x0066;
	private static final int IN_PROFESSIONAL = 0x0067;
	private static final int EDUCATION_BACKGROUND = 0x0068;
	private static final int PRACTCINGREQUIREMENTS = 0x006A;
	private static final int CITY = 0x0069;
	/**
	 * Codes for the single-text edits done in EditActivity. For these, onActivityResult also
	 * requires the request code to equal the result code before it reads the returned text.
	 */
	private static final int NACK_NAME = 0x00C9;
	private static final int QQ = 0x00CA;
	private static final int NAME = 0x00CB;
	private static final int EMAIL = 0x00CC;
	private static final int DEPARTMENT = 0x00CD;
	private static final int TELE_NUM = 0x00CE;
	private static final int GRADUATE_SCHOOL = 0x00CF;
	private static final int PROFESSIONALS = 0x00D0;
	private static final int WORK_LIFE = 0x00D1;
	private static final int FEEL = 0x00D2;

	private CustomShapeImageView personal_icon_emda;
	private AppContext appContext;

	/**
	 * First OwnInfo row read in init. setView reads it, and the picker cases of onActivityResult
	 * fall back to it. It is put into the result intent after a successful save.
	 */
	private OwnInfo user;
	/**
	 * Rebuilt on every send as the payload that is serialized to XML. It is not written to the
	 * database.
	 */
	private OwnInfo msg;
	private SharePreferenceUtil util;
	/**
	 * SVMajor is bound to rlInProfessional in findViewById, so its clicks go to the industry
	 * picker.
	 */
	private View SVCity, SVSex, SVBackgroundGraduate, SVMajor, SVCompanyProperty,
			SVCompanyQulification, SVPracticingRequirements;
	/**
	 * Each of these fields gets a class_edit click listener that opens EditActivity with its
	 * current text. The edited value comes back through onActivityResult under "edit_text".
	 */
	private EditText etNackeName, etQQ, etName, etEmail, etcompany, etTele,
			etGraduateInstitutions, etSchoolMajor, etWorkingLife, etImpressions;
	/**
	 * Labels set from the picker activities or from code lookups in setView. The codes behind them
	 * are kept in the String fields below.
	 */
	private TextView etAddress, etSex, etEducationalBackground,
			etPracticingRequirements, etCompanyProperty,
			etCompanyQualification, etInProfessional;
	private TextView topTitle;
	/**
	 * Field captions whose text is passed as the "title" extra to EditActivity.
	 */
	private TextView tvNackName, tvQQ, tvName, tvEmail, tvcompany, tvTele,
			tvGraduateInstitutions, tvSchoolMajor, tvWorkingLife,
			tvImpressions;

	private LinearLayout head_view;
	private TextView head_text_count, head_text_num;
	/**
	 * Taken from the "uid" intent extra. updateUserDB uses it to find and update the row.
	 */
	private String sid = "";

	/**
	 * name holds the nickname as loaded and is sent as oldnickname. sex uses "0" for male and "1"
	 * for female.
	 */
	private String name = "", sex = "1";// 用户昵称和用户性别 0--男，1--女
	/**
	 * Codes used when no stored value replaces them. They are sent in the update and matched
	 * against RscrBean.childCid.
	 */
	private String CompanyProperty = "186", CompanyQualification = "194",
			InProfessional = "212";// 单位性质 单位资质 所在行业
	private String EducationalBackground = "215", PracticingRequirements = "218";// 教育背景
																					// 执业资格申请
	private String provinceId = "10067", cityId = "10068", areaId = "10069";

	/**
	 * findViewById has to run before setOnListener, edit_listener and init, since all three touch
	 * views. init has to run before setHeadImage because it loads user.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_data_seting);
		appContext = (AppContext) getApplicationContext();
		util = new SharePreferenceUtil(this, "saveImage");
		sid = getIntent().getStringExtra("uid");
		findViewById();
		setOnListener();
		edit_listener();
		init();
		AppContext.setHeadImage(personal_icon_emda, user.getHead_icon(), this);

	}

	/**
	 * One separate class_edit instance per field; the instance switches on the clicked view id.
	 */
	private void edit_listener() {
		etNackeName.setOnClickListener(new class_edit());
		etQQ.setOnClickListener(new class_edit());
		etName.setOnClickListener(new class_edit());
		etEmail.setOnClickListener(new class_edit());
		etTele.setOnClickListener(new class_edit());
		etGraduateInstitutions.setOnClickListener(new class_edit());
		etSchoolMajor.setOnClickListener(new class_edit());
		etcompany.setOnClickListener(new class_edit());
		etWorkingLife.setOnClickListener(new class_edit());
		etImpressions.setOnClickListener(new class_edit());
	}

	/**
	 * findFirst has no filter here, so the first OwnInfo row is used whatever sid is. On a
	 * DbException the stack trace is printed, the fields keep their defaults and the form stays
	 * empty.
	 */
	private void init() {

		try {
			user = appContext.myDbUtils.findFirst(OwnInfo.class);
			sex = user.getSex();
			CompanyProperty = user.getUnit_nature();
			CompanyQualification = user.getUnit_qualification();
			InProfessional = user.getProfessional();
			EducationalBackground = user.getEducation();
			PracticingRequirements = user.getQualification();
			provinceId = user.getProvince_sid();
			cityId = user.getCity_sid();
			areaId = user.getArea_sid();
			name = user.getUsername();
			is_show_qq = user.getIs_show_qq();
			is_show_realname = user.getIs_show_realname();
			is_show_unitname = user.getIs_show_unitname();
			is_show_phone = user.getIs_show_phone();
			is_show_email = user.getIs_show_email();
			is_show_address = user.getIs_show_address();
			is_show_school = user.getIs_show_school();
			is_show_unit_nature = user.getIs_show_unit_nature();
			is_show_unit_qualification = user.getIs_show_unit_qualification();
			is_show_professional = user.getIs_show_professional();
			is_show_work_year = user.getIs_show_work_year();
			is_show_majorin = user.getIs_show_majorin();
			is_show_education = user.getIs_show_education();
			is_show_qualification = user.getIs_show_qualification();
			// Listeners are already attached at this point. Every setChecked(true) in setView
			// therefore fires onCheckedChanged, which writes "0" again, the same value just
			// loaded.
			if (user != null) {
				setView();
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Random signature of the latest request. getMessage drops any reply whose signParent does not
	 * equal it, so only the newest request's reply is acted on.
	 */
	private String signCurrent;
	/**
	 * Pending-request flags: 1 while a reply is awaited, 0 once it has been consumed. updateOwn is
	 * tested first, so if both are 1 the reply is treated as the update's.
	 */
	private int updateOwn = -1;
	private int checkEmail = -1;


	/**
	 * Handles socket messages passed in by onEventAsync. Only type 4 is parsed; other types are
	 * ignored.
	 */
	public void getMessage(TranObject msg) {
		if (msg == null)
			return;
		String str = (String) msg.getObject();
		// getBytes uses the platform default charset, so the XML parser reads the bytes in that
		// encoding.
		InputStream inputStream = new ByteArrayInputStream(str.getBytes());
		switch (msg.getType()) {
		case 4:
			ResponMessage message = ResponMessage.parseXml(inputStream);
			String msgStr = message.getMsgStr();
			// Drops replies with no parent signature, replies to a request whose signature has
			// since been replaced (for example a first save reply after a second save), and empty
			// bodies.
			if (message.getSignParent() == null || signCurrent == null
					|| !signCurrent.equals(message.getSignParent())
					|| msgStr.length() < 1)
				return;
			if (updateOwn == 1) {
				updateOwn = 0;

				// Moves the reply onto myHandler's thread, where Toasts, database writes and
				// finish run. This method's caller may not be on that thread.
				Message m = Message.obtain();
				m.what = 1;
				m.obj = msgStr;
				myHandler.sendMessage(m);
			} else if (checkEmail == 1) {
				checkEmail = 0;
				Message m = Message.obtain();
				m.what = 2;
				m.obj = msgStr;
				myHandler.sendMessage(m);
			}
			break;
		}
	}

	/**
	 * Handles title-bar, avatar and picker-row clicks. Text fields use class_edit instead.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The cancel label just finishes. Edits that were not saved are dropped, with no result
		// set.
		case R.id.head_text_num:
			finish();
			break;
		case R.id.rightButton:
			// Without a network, nothing is sent and the pending flags stay unchanged.
			if (!AppContext.mDeviceModel.isNetworkConnected()) {
				ToastUtil.showShort("请检查当前网络连接");
				return;
			}
			// The local row is written once the server replies "1" (myHandler), so a rejected
			// nickname leaves the local data as it was.
			updateUser();
			break;
		// The returned "name" extra is shown through setHeadImage in onActivityResult. It is not
		// sent in the profile update.
		case R.id.personal_icon_emda:
			Intent intent = new Intent(EditMyDataActivity.this,
					SetMyHeadPhotosActivity.class);
			startActivityForResult(intent, HEADICON);
			break;
		case R.id.rlSex:
			goSelectActivity("sex");
			break;
		case R.id.rlAddress:
			goSelectActivity("city");
			break;
		case R.id.rlEducationalBackground:
			goSelectActivity("educationbackground");
			break;
		case R.id.rlPracticingRequirements:
			goSelectActivity("PracticingRequirements");
			break;
		case R.id.rlCompanyProperty:
			goSelectActivity("CompanyProperty");
			break;
		case R.id.rlCompanyQualification:
			goSelectActivity("CompanyQualification");
			break;
		case R.id.rlInProfessional:
			goSelectActivity("InProfessional");
			break;
		}
	}

	// 更新本地数据库
	private void updateUserDB(String sid) {
		// 更新数据库
		try {
			// Looks up the row by uid and updates it only if one exists. oldnickname takes the
			// row's username before the update replaces it, so it keeps the previous nickname.
			OwnInfo ownInfo = appContext.myDbUtils.findFirst(Selector.from(OwnInfo.class)
					.where("uid", "=", sid));
			if (ownInfo != null) {
				String sql = "UPDATE OwnInfo SET " + "oldnickname=?,"
						+ "username =?," + "sex=?," + "qq=?,"
						+ "realname=?," + "unit_name=?,"
						+ "tel=?," + "email=?,"
						+ "province_sid=?," + "city_sid=?," + "area_sid=?,"
						+ "school=?," + "unit_nature=?,"
						+ "unit_qualification=?," + "professional=?,"
						+ "work_year=?," + "majorin=?," + "education=?,"
						+ "qualification=?," + "is_show_qq=?,"
						+ "is_show_realname=?," + "is_show_unitname=?,"
						+ "is_show_phone=?," + "is_show_email=?,"
						+ "is_show_address=?," + "is_show_school=?,"
						+ "is_show_unit_nature=?,"
						+ "is_show_unit_qualification=?,"
						+ "is_show_professional=?," + "is_show_work_year=?,"
						+ "is_show_majorin=?," + "is_show_education=?,"
						+ "is_show_qualification=?," + "signutre=?"
						+ " WHERE uid=?";
				// The arguments bind positionally to the 35 placeholders: 34 SET columns, then
				// uid. work_year comes before majorin in both lists, so any column added or moved
				// must be matched here in the same place.
				SqlInfo sqlInfo = new SqlInfo(sql, ownInfo.getUsername(),
						etNackeName.getText().toString(), sex,
						etQQ.getText().toString(), etName.getText().toString(),
						etcompany.getText().toString(),
						etTele.getText().toString(),
						etEmail.getText().toString(), provinceId, cityId,
						areaId, etGraduateInstitutions.getText().toString(),
						CompanyProperty, CompanyQualification, InProfessional,
						etWorkingLife.getText().toString(),
						etSchoolMajor.getText().toString(),
						EducationalBackground, PracticingRequirements,
						is_show_qq, is_show_realname, is_show_unitname,
						is_show_phone, is_show_email, is_show_address,
						is_show_school, is_show_unit_nature,
						is_show_unit_qualification, is_show_professional,
						is_show_work_year, is_show_majorin, is_show_education,
						is_show_qualification,
						etImpressions.getText().toString(), sid);
				// Only the SQL text with placeholders is logged, not the bound values.
				LogUtil.e("更新用户信息数据库 Sql == " + sql);
				appContext.myDbUtils.execNonQuery(sqlInfo);

				// Re-reads the first row only to log its avatar and sex after the update; the
				// result is not used further.
				AppContext application = (AppContext) getApplication();
				OwnInfo updatedInfo = application.myDbUtils
						.findFirst(OwnInfo.class);
				LogUtil.i("用户头像代码 == " + updatedInfo.getHead_icon() + " -----   性别"
						+ updatedInfo.getSex());
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	// 根据用户信息设置显示值
	private void setView() {
		// Each RscrBean lookup maps a stored code to its display name by childCid. A DbException
		// stops the remaining lookups, and their labels are left blank below.
		RscrBean education = null;
		RscrBean companyProperty = null;
		RscrBean companyQualification = null;
		RscrBean inProfessional = null;
		RscrBean practicingRequirements = null;
		try {
			education = appContext.myDbUtils.findFirst(Selector
					.from(RscrBean.class)
					.where("childCid", "=", user.getEducation()));
			companyProperty = appContext.myDbUtils.findFirst(Selector
					.from(RscrBean.class)
					.where("childCid", "=", user.getUnit_nature()));
			companyQualification = appContext.myDbUtils
					.findFirst(Selector.from(RscrBean.class).where("childCid",
							"=", user.getUnit_qualification()));
			inProfessional = appContext.myDbUtils.findFirst(Selector
					.from(RscrBean.class)
					.where("childCid", "=", user.getProfessional()));
			practicingRequirements = appContext.myDbUtils
					.findFirst(Selector.from(RscrBean.class).where("childCid",
							"=", user.getQualification()));
		} catch (DbException e) {
			e.printStackTrace();
		}
		etNackeName.setText(user.getUsername());
		
		// Only "1" shows female. For example "0", "2" or a null value all show male.
		if (user.getSex() != null) {
			if (user.getSex().equals("1")) {
				etSex.setText("女");
			} else {
				etSex.setText("男");
			}
		} else {
			etSex.setText("男");
		}
		etQQ.setText(user.getQq());
		etName.setText(user.getRealname());
		// A stored email of "空" is shown as an empty field, so that literal is not sent back
		// unless the user retypes it.
		if (user.getEmail().trim().equals("空")) {
			etEmail.setText("");
		} else {
			etEmail.setText(user.getEmail());
		}
		etcompany.setText(user.getUnit_name());
		etTele.setText(user.getTel());
		// An empty stored address is rebuilt from the three region sids; a non-empty address is
		// shown as stored.
		if (user.getAdress().equals("")) {
			try {
				CountryArea province = appContext.myDbUtils.findFirst(Selector
						.from(CountryArea.class)
						.where("sid", "=", user.getProvince_sid()));
				CountryArea city = appContext.myDbUtils.findFirst(Selector
						.from(CountryArea.class)
						.where("sid", "=", user.getCity_sid()));
				CountryArea area = appContext.myDbUtils.findFirst(Selector
						.from(CountryArea.class)
						.where("sid", "=", user.getArea_sid()));
				// If none of the three sids matches a CountryArea row, the address shows blank.
				if (province == null && city == null && area == null) {
					etAddress.setText("");
				} else {
					String address;
					// For these three province sids only the province name is shown. Otherwise the
					// text goes as deep as the lookups found. For example, province and city found
					// but area null gives "Province,City".
					if (provinceId.equals("13564")
							|| provinceId.equals("13565")
							|| provinceId.equals("13566")) {
						address = province.getName();
					} else if (area != null) {
						address = province.getName() + "," + city.getName()
								+ "," + area.getName();
					} else if (city != null) {
						address = province.getName() + "," + city.getName();
					} else {
						address = province.getName();
					}
					etAddress.setText(address);
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
		} else {
			etAddress.setText(user.getAdress());
		}
		etGraduateInstitutions.setText(user.getSchool());
		etSchoolMajor.setText(user.getMajorin());
		// Each code-backed label falls back to blank when its lookup found no RscrBean row.
		if (education != null) {
			etEducationalBackground.setText(education.getChildName());
		} else {
			etEducationalBackground.setText("");
		}
		if (practicingRequirements != null) {
			etPracticingRequirements.setText(practicingRequirements
					.getChildName());
		} else {
			etPracticingRequirements.setText("");
		}
		if (companyProperty != null) {
			etCompanyProperty.setText(companyProperty.getChildName());
		} else {
			etCompanyProperty.setText("");
		}
		if (companyQualification != null) {
			etCompanyQualification.setText(companyQualification.getChildName());
		} else {
			etCompanyQualification.setText("");
		}
		if (inProfessional != null) {
			etInProfessional.setText(inProfessional.getChildName());
		} else {
			etInProfessional.setText("");
		}
		etWorkingLife.setText(user.getWork_year());
		etImpressions.setText(user.getSignutre());

		// A flag other than "0" leaves the box unchecked; its stored value is kept until the box
		// is toggled.
		if (user.getIs_show_address().equals("0")) {
			ckaddress.setChecked(true);
		}

		if (user.getIs_show_education().equals("0")) {
			ckEducationalBackground.setChecked(true);
		}

		if (user.getIs_show_majorin().equals("0")) {
			ckmajor.setChecked(true);
		}

		if (user.getIs_show_professional().equals("0")) {
			ckInProfessional.setChecked(true);
		}

		if (user.getIs_show_qq().equals("0")) {
			ckqq.setChecked(true);
		}
		if (user.getIs_show_qualification().equals("0")) {
			ckPracticingRequirements.setChecked(true);
		}
		if (user.getIs_show_realname().equals("0")) {
			ckName.setChecked(true);
		}
		if (user.getIs_show_school().equals("0")) {
			ckschool.setChecked(true);
		}
		if (user.getIs_show_phone().equals("0")) {
			ckTele.setChecked(true);
		}
		if (user.getIs_show_unit_nature().equals("0")) {
			ckCompanyProperty.setChecked(true);
		}
		if (user.getIs_show_unit_qualification().equals("0")) {
			ckCompanyQualification.setChecked(true);
		}
		if (user.getIs_show_unitname().equals("0")) {
			ckcompany.setChecked(true);
		}
		if (user.getIs_show_work_year().equals("0")) {
			ckwork_year.setChecked(true);
		}
		if (user.getIs_show_email().equals("0")) {
			ckEmail.setChecked(true);
		}
	}

	/**
	 * Runs on every resume, so the title bar is reset after each return from a child activity.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// 设置标题栏
		head_view.setVisibility(View.VISIBLE);
		head_text_count.setVisibility(View.GONE);
		head_text_num.setVisibility(View.VISIBLE);
		topRightBt.setVisibility(View.VISIBLE);
		head_text_num.setText("取消");
		topRightBt.setText("保存");
		topTitle.setText("编辑资料");
	}

	// 控件监听事件
	private void setOnListener() {
		// All fourteen boxes share onCheckedChanged, which tells them apart by view id.
		ckqq.setOnCheckedChangeListener(this);
		ckName.setOnCheckedChangeListener(this);
		ckEmail.setOnCheckedChangeListener(this);
		ckcompany.setOnCheckedChangeListener(this);
		ckTele.setOnCheckedChangeListener(this);
		ckaddress.setOnCheckedChangeListener(this);
		ckschool.setOnCheckedChangeListener(this);
		ckmajor.setOnCheckedChangeListener(this);// 专业
		ckEducationalBackground.setOnCheckedChangeListener(this);// 教育背景
		ckPracticingRequirements.setOnCheckedChangeListener(this);// 执业资格申请
		ckCompanyProperty.setOnCheckedChangeListener(this);// 单位性质
		ckCompanyQualification.setOnCheckedChangeListener(this);// 单位资质
		ckInProfessional.setOnCheckedChangeListener(this);// 所在行业
		ckwork_year.setOnCheckedChangeListener(this);// 工作年限

		// Picker rows, title-bar buttons and the avatar all route to onClick.
		SVCity.setOnClickListener(this);
		SVBackgroundGraduate.setOnClickListener(this);
		SVSex.setOnClickListener(this);
		SVMajor.setOnClickListener(this);
		head_text_num.setOnClickListener(this);
		topRightBt.setOnClickListener(this);
		SVCompanyProperty.setOnClickListener(this);
		SVCompanyQulification.setOnClickListener(this);
		SVPracticingRequirements.setOnClickListener(this);
		personal_icon_emda.setOnClickListener(this);
	}

	// 控件初始化
	private void findViewById() {
		// Only binds views; each one must exist in my_data_seting, or the casts and later calls
		// fail.
		SVCity = findViewById(R.id.rlAddress);
		SVBackgroundGraduate = findViewById(R.id.rlEducationalBackground);
		SVCompanyProperty = findViewById(R.id.rlCompanyProperty);
		SVCompanyQulification = findViewById(R.id.rlCompanyQualification);
		SVSex = findViewById(R.id.rlSex);
		SVMajor = findViewById(R.id.rlInProfessional);
		SVPracticingRequirements = findViewById(R.id.rlPracticingRequirements);
		head_view = (LinearLayout) findViewById(R.id.head_view);
		head_text_count = (TextView) findViewById(R.id.head_text_count);
		head_text_num = (TextView) findViewById(R.id.head_text_num);
		topRightBt = (Button) findViewById(R.id.rightButton);
		topTitle = (TextView) findViewById(R.id.head_text_title);

		etNackeName = (EditText) findViewById(R.id.etNackeName);
		etQQ = (EditText) findViewById(R.id.etQQ);
		etName = (EditText) findViewById(R.id.etName);
		etEmail = (EditText) findViewById(R.id.etEmail);
		etcompany = (EditText) findViewById(R.id.etcompany);
		etTele = (EditText) findViewById(R.id.etTele);
		etGraduateInstitutions = (EditText) findViewById(R.id.etGraduateInstitutions);
		etSchoolMajor = (EditText) findViewById(R.id.etSchoolMajor);
		etWorkingLife = (EditText) findViewById(R.id.etWorkingLife);
		etImpressions = (EditText) findViewById(R.id.etImpressions);

		etAddress = (TextView) findViewById(R.id.etAddress);
		etSex = (TextView) findViewById(R.id.etSex);
		etEducationalBackground = (TextView) findViewById(R.id.etEducationalBackground);
		etPracticingRequirements = (TextView) findViewById(R.id.etPracticingRequirements);
		etCompanyProperty = (TextView) findViewById(R.id.etCompanyProperty);
		etCompanyQualification = (TextView) findViewById(R.id.etCompanyQualification);
		etInProfessional = (TextView) findViewById(R.id.etInProfessional);

		ckqq = (CheckBox) findViewById(R.id.ckQQ);
		ckName = (CheckBox) findViewById(R.id.ckName);
		ckEmail = (CheckBox) findViewById(R.id.ckEmail);
		ckcompany = (CheckBox) findViewById(R.id.ckcompany);
		ckTele = (CheckBox) findViewById(R.id.ckTele);
		ckaddress = (CheckBox) findViewById(R.id.ckAddress);
		ckschool = (CheckBox) findViewById(R.id.ckGraduateInstitutions);
		ckmajor = (CheckBox) findViewById(R.id.ckSchoolMajor);
		ckEducationalBackground = (CheckBox) findViewById(R.id.ckEducationalBackground);
		ckPracticingRequirements = (CheckBox) findViewById(R.id.ckPracticingRequirements);
		ckCompanyProperty = (CheckBox) findViewById(R.id.ckCompanyProperty);
		ckCompanyQualification = (CheckBox) findViewById(R.id.ckCompanyQualification);
		ckInProfessional = (CheckBox) findViewById(R.id.ckInProfessional);
		ckwork_year = (CheckBox) findViewById(R.id.ckWorkingLife);

		// 头像
		personal_icon_emda = (CustomShapeImageView) findViewById(R.id.personal_icon_emda);

		// 编辑
		tvNackName = (TextView) findViewById(R.id.tvNackeName);
		tvQQ = (TextView) findViewById(R.id.tvQQ);
		tvName = (TextView) findViewById(R.id.tvName);
		tvEmail = (TextView) findViewById(R.id.tvEmail);
		tvcompany = (TextView) findViewById(R.id.tvcompany);
		tvTele = (TextView) findViewById(R.id.tvTele);
		tvGraduateInstitutions = (TextView) findViewById(R.id.tvGraduateInstitutions);
		tvSchoolMajor = (TextView) findViewById(R.id.tvSchoolMajor);
		tvWorkingLife = (TextView) findViewById(R.id.tvWorkingLife);
		tvImpressions = (TextView) findViewById(R.id.tvImpressions);
	}

	// 跳转选择转轮
	private void goSelectActivity(String flag) {
		// 跳转到选择框
		switch (flag) {
		case "sex": {
			Intent intent = new Intent(EditMyDataActivity.this,
					MyWheelSelectActivity.class);
			intent.putExtra("flag", flag);
			startActivityForResult(intent, SEX);
			break;
		}
		case "city": {
			Intent intent = new Intent(EditMyDataActivity.this,
					MainWheelActivity.class);
			intent.putExtra("flag", flag);
			startActivityForResult(intent, CITY);
			break;
		}
		case "educationbackground": {
			Intent intent = new Intent(EditMyDataActivity.this,
					MyWheelSelectActivity.class);
			intent.putExtra("flag", flag);
			startActivityForResult(intent, EDUCATION_BACKGROUND);
			break;
		}
		case "CompanyProperty": {
			Intent intent = new Intent(EditMyDataActivity.this,
					MyWheelSelectActivity.class);
			intent.putExtra("flag", flag);
			startActivityForResult(intent, COMPANY_PROPERTY);
			break;
		}
		case "CompanyQualification": {
			Intent intent = new Intent(EditMyDataActivity.this,
					MyWheelSelectActivity.class);
			intent.putExtra("flag", flag);
			startActivityForResult(intent, COMPANY_QUALIFICATION);
			break;
		}
		case "InProfessional": {
			Intent intent = new Intent(EditMyDataActivity.this,
					MyWheelSelectActivity.class);
			intent.putExtra("flag", flag);
			startActivityForResult(intent, IN_PROFESSIONAL);
			break;
		}
		case "PracticingRequirements": {
			Intent intent = new Intent(EditMyDataActivity.this,
					MyWheelSelectActivity.class);
			intent.putExtra("flag", flag);
			startActivityForResult(intent, PRACTCINGREQUIREMENTS);
			break;
		}

		}
	}

	/**
	 * Cases are chosen by resultCode. super is called after every case, including ones that match
	 * nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case HEADICON:
			if (data != null) {
				String str_icon = data.getStringExtra("name");
				AppContext.setHeadImage(personal_icon_emda, str_icon, this);
			}
			break;
		case SEX:
			// "男" sets sex to "0" and "女" sets it to "1". Any other returned label is shown while
			// sex keeps its old value. A missing result resets the field to male, "0".
			if (data.getStringExtra("result") != null) {
				etSex.setText(data.getStringExtra("result"));
				if (data.getStringExtra("result").equals("男")) {
					sex = "0";
				} else if (data.getStringExtra("result").equals("女")) {
					sex = "1";
				}
			} else {
				etSex.setText("男");
				sex = "0";
			}
			break;

		// The label comes from the result, then from the stored value, then from a fixed default.
		// The code is then found by looking the label text up as an RscrBean childName. findFirst
		// takes the first match, so names must be unique for the right code to be stored.
		case IN_PROFESSIONAL:
			if (data.getStringExtra("result") != null) {
				etInProfessional.setText(data.getStringExtra("result"));
			} else if (user.getProfessional() != null) {
				etInProfessional.setText(user.getProfessional());
			} else {
				etInProfessional.setText("城市规划");
			}
			try {
				RscrBean rser = appContext.myDbUtils.findFirst(Selector
						.from(RscrBean.class)
						.where("childName",
								"=",
								etInProfessional.getText().toString()));
				InProfessional = rser.getChildCid();
			} catch (DbException e) {
				e.printStackTrace();
			}
			break;
		// Same label-then-code lookup as the industry case, filling PracticingRequirements.
		case PRACTCINGREQUIREMENTS:
			if (data.getStringExtra("result") != null) {
				etPracticingRequirements.setText(data
						.getStringExtra("result"));
			} else if (user.getQualification() != null) {
				etPracticingRequirements.setText(user.getQualification());
			} else {
				etPracticingRequirements.setText("注册建筑工程师");
			}
			try {
				RscrBean rser = appContext.myDbUtils
						.findFirst(Selector
								.from(RscrBean.class)
								.where("childName",
										"=",
										etPracticingRequirements.getText()
												.toString()));
				PracticingRequirements = rser.getChildCid();
			} catch (DbException e) {
				e.printStackTrace();
			}
			break;
		case CITY:
			// The result is a comma-separated "province,city,area" string; a city without districts
			// leaves the area part empty, and split drops it.
			String str = data.getStringExtra("result");
			etAddress.setText(str);
			String[] s = str.split(",");
			try {
				if (s.length > 1) {
					CountryArea province = appContext.myDbUtils
							.findFirst(Selector.from(CountryArea.class)
									.where("name", "=", s[0]));
					CountryArea city = appContext.myDbUtils
							.findFirst(Selector.from(CountryArea.class)
									.where("name", "=", s[1]));
					// For "A,B,C" the area is looked up; for "A,B" it is null and areaId becomes
					// empty.
					CountryArea area = s.length > 2 ? appContext.myDbUtils
							.findFirst(Selector.from(CountryArea.class)
									.where("name", "=", s[2])) : null;
					provinceId = province.getSid();
					// These three province sids clear city and area, matching what setView and
					// updateUser do with the same sids.
					if (provinceId.equals("13564")
							|| provinceId.equals("13565")
							|| provinceId.equals("13566")) {
						cityId = "";
						areaId = "";
					} else {
						cityId = city.getSid();
						areaId = area != null ? area.getSid() : "";
					}
				} else {
					// With a single name only provinceId changes; cityId and areaId keep their
					// earlier values.
					CountryArea province = appContext.myDbUtils
							.findFirst(Selector.from(CountryArea.class)
									.where("name", "=", s[0]));
					provinceId = province.getSid();
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
			break;
		// Same lookup pattern, filling EducationalBackground from the chosen label.
		case EDUCATION_BACKGROUND:
			if (data.getStringExtra("result") != null) {
				etEducationalBackground
						.setText(data.getStringExtra("result"));
			} else if (user.getEducation() != null) {
				etEducationalBackground.setText(user.getEducation());
			} else {

				etEducationalBackground.setText("中专");
			}
			try {
				RscrBean rser = appContext.myDbUtils
						.findFirst(Selector
								.from(RscrBean.class)
								.where("childName",
										"=",
										etEducationalBackground
												.getText().toString()));
				EducationalBackground = rser.getChildCid();
			} catch (DbException e) {
				e.printStackTrace();
			}
			break;
		// Same lookup pattern, filling CompanyProperty.
		case COMPANY_PROPERTY:

			if (data.getStringExtra("result") != null) {
				etCompanyProperty.setText(data.getStringExtra("result"));
			} else if (user.getUnit_nature() != null) {
				etCompanyProperty.setText(user.getUnit_nature());
			} else {
				etCompanyProperty.setText("房地产公司");
			}
			try {
				RscrBean rser = appContext.myDbUtils.findFirst(Selector
						.from(RscrBean.class)
						.where("childName", "=",
								etCompanyProperty.getText().toString()));
				CompanyProperty = rser.getChildCid();
			} catch (DbException e) {
				e.printStackTrace();
			}
			break;
		// Same lookup pattern, filling CompanyQualification.
		case COMPANY_QUALIFICATION:
			if (data.getStringExtra("result") != null) {
				etCompanyQualification.setText(data
						.getStringExtra("result"));
			} else if (user.getUnit_qualification() != null) {
				etCompanyQualification.setText(user.getUnit_qualification());
			} else {
				etCompanyQualification.setText("甲");
			}
			try {
				RscrBean rser = appContext.myDbUtils
						.findFirst(Selector
								.from(RscrBean.class)
								.where("childName",
										"=",
										etCompanyQualification
												.getText().toString()));
				CompanyQualification = rser.getChildCid();
			} catch (DbException e) {
				e.printStackTrace();
			}
			break;
		// The text cases read the "edit_text" string from the extras and set it on the field. The
		// value reaches the server only when the user saves.
		case NACK_NAME: { // 昵称
			if (requestCode == NACK_NAME) {
				String edit_text = data.getExtras().getString("edit_text");
				etNackeName.setText(edit_text);
			}
		}
			break;
		case QQ: { // qq
			if (requestCode == QQ) {
				String edit_text = data.getExtras().getString("edit_text");
				etQQ.setText(edit_text);
			}
		}
			break;
		case NAME: { // 姓名
			if (requestCode == NAME) {
				String edit_text = data.getExtras().getString("edit_text");
				etName.setText(edit_text);
			}
		}
			break;
		case EMAIL: { // 邮箱
			if (requestCode == EMAIL) {
				String edit_text = data.getExtras().getString("edit_text");
				etEmail.setText(edit_text);
			}
		}
			break;
		case DEPARTMENT: { // 单位名称
			if (requestCode == DEPARTMENT) {
				String edit_text = data.getExtras().getString("edit_text");
				etcompany.setText(edit_text);
			}
		}
			break;
		case TELE_NUM: { // 手机
			if (requestCode == TELE_NUM) {
				String edit_text = data.getExtras().getString("edit_text");
				etTele.setText(edit_text);
			}
		}
			break;
		case GRADUATE_SCHOOL: { // 毕业院校
			if (requestCode == GRADUATE_SCHOOL) {
				String edit_text = data.getExtras().getString("edit_text");
				etGraduateInstitutions.setText(edit_text);
			}
		}
			break;
		case PROFESSIONALS: { // 学校专业
			if (requestCode == PROFESSIONALS) {
				String edit_text = data.getExtras().getString("edit_text");
				etSchoolMajor.setText(edit_text);
			}
		}
			break;
		case WORK_LIFE: { // 工作年限
			if (requestCode == WORK_LIFE) {
				String edit_text = data.getExtras().getString("edit_text");
				etWorkingLife.setText(edit_text);
			}
		}
			break;
		case FEEL: { // 个人签名
			if (requestCode == FEEL) {
				String edit_text = data.getExtras().getString("edit_text");
				etImpressions.setText(edit_text);
			}
		}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The handler is created with the activity, so it runs on the thread that built the activity.
	 * Its case 1 holds the save reply: "1" is success, "0" means the nickname is taken, "-1" means
	 * the nickname is invalid, and any other reply does nothing.
	 */
	private Handler myHandler = new Handler() {
		@SuppressLint("ShowToast")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: { // 编辑资料
				String result = (String) msg.obj;
				switch (result) {
				case "1": {
					// The local row is written from the current form values before the screen
					// closes.
					updateUserDB(sid);
					Toast.makeText(getApplication(), "保存成功", Toast.LENGTH_SHORT)
							.show();
					Intent intent = new Intent();
					// user is the row loaded in init. updateUserDB writes the database but does
					// not change this object.
					intent.putExtra("user", user);
					// Result code 1 with a "user" extra tells the caller a save succeeded;
					// canceling sets no result.
					setResult(1, intent);
					finish();
					break;
				}
				case "0":
					Toast.makeText(getApplication(), "昵称已存在",
							Toast.LENGTH_SHORT).show();
					break;
				case "-1":
					Toast.makeText(getApplication(), "昵称错误", Toast.LENGTH_SHORT)
							.show();
					break;
				}
			}
			}
		}
	};

	public void checkEmail() {
		// Builds and sends the same signed envelope as updateUser, but with act "checkemail" and
		// only the email field.
		boolean result = appContext.isClientStart();
		if (!result)
			return;
		checkEmail = 1;
		if (appContext.sClient == null)
			return;
		TranObject o = new TranObject(3);
		msg = new OwnInfo();
		PublicBean bean = new PublicBean();
		bean.setType("3");
		bean.setVersion("150508");
		// n lies in 10000000..109999999; for example a random value of 0.5 gives 60000000. Its
		// digest string, upper-cased, becomes this request's signature.
		int n = 10000000 + (int) (Math.random() * 1E08);
		signCurrent = EncryptUtil.get32MD5Str(String.valueOf(n)).toUpperCase(
				Locale.CHINESE);
		bean.setSignCurrent(signCurrent);
		// The request has no parent signature. The server's reply is expected to carry signCurrent
		// as its signParent, which getMessage checks.
		bean.setSignParent("");
		bean.setMarkCurrent("ZZCHAT0001");
		bean.setPageid(AppContext.pageId);
		bean.setFuid(appContext.getLoginUser().getUserEternalId());
		bean.setAct("checkemail");
		bean.setDevicetype("3");

		msg.setEmail(etEmail.getText().toString());
		// The XML is encrypted with the same type and mark as the envelope before it is sent.
		String str = msg.writeEmailXml(msg, bean);
		String encryptStr = EncryptUtil.getEncryptMsgString(3, "ZZCHAT0001",
				str);
		o.setObject(encryptStr);
		appContext.sClient.sendMsg(o);
	}

	// 更新用户信息
	private void updateUser() {
		// Nothing is sent if the client has not started. updateOwn is raised before the send so
		// getMessage accepts the reply.
		boolean result = appContext.isClientStart();
		if (!result)
			return;
		updateOwn = 1;
		if (appContext.sClient == null)
			return;
		TranObject o = new TranObject(3);
		msg = new OwnInfo();
		PublicBean bean = new PublicBean();
		bean.setType("3");
		bean.setVersion("150508");
		// A fresh signature for each save, so a reply to an earlier save is ignored.
		int n = 10000000 + (int) (Math.random() * 1E08);
		signCurrent = EncryptUtil.get32MD5Str(String.valueOf(n)).toUpperCase(
				Locale.CHINESE);
		bean.setSignCurrent(signCurrent);
		bean.setSignParent("");
		bean.setMarkCurrent("ZZCHAT0001");
		bean.setPageid(AppContext.pageId);
		bean.setFuid(appContext.getLoginUser().getUserEternalId());
		bean.setAct("modifyuserparam");
		bean.setDevicetype("3");

		// The loaded nickname is sent beside the new one; the reply "0" or "-1" refers to the new
		// one.
		msg.setOldnickname(name);// 原来的昵称
		msg.setUsername(etNackeName.getText().toString());
		msg.setSex(sex);
		msg.setQq(etQQ.getText().toString());
		msg.setRealname(etName.getText().toString());
		msg.setUnit_name(etcompany.getText().toString());
		msg.setTel(etTele.getText().toString());
		msg.setEmail(etEmail.getText().toString());
		msg.setProvince_sid(provinceId);
		// For the same three province sids the request carries empty city and area sids, whatever
		// cityId and areaId hold.
		if (provinceId.equals("13564") || provinceId.equals("13565")
				|| provinceId.equals("13566")) {
			msg.setCity_sid("");
			msg.setArea_sid("");
		} else {
			msg.setCity_sid(cityId);
			msg.setArea_sid(areaId);
		}

		msg.setSchool(etGraduateInstitutions.getText().toString());
		msg.setSignutre(etImpressions.getText().toString());
		msg.setMajorin(etSchoolMajor.getText().toString());
		// The code-backed fields send codes, not the labels shown on screen.
		msg.setEducation(EducationalBackground);
		msg.setQualification(PracticingRequirements);
		msg.setUnit_nature(CompanyProperty);
		msg.setUnit_qualification(CompanyQualification);
		msg.setProfessional(InProfessional);
		msg.setWork_year(etWorkingLife.getText().toString());

		// Each flag is "0" or "2" after a toggle, otherwise the value loaded in init.
		msg.setIs_show_qq(is_show_qq);
		msg.setIs_show_realname(is_show_realname);
		msg.setIs_show_email(is_show_email);
		msg.setIs_show_unitname(is_show_unitname);
		msg.setIs_show_phone(is_show_phone);
		msg.setIs_show_address(is_show_address);
		msg.setIs_show_school(is_show_school);
		msg.setIs_show_majorin(is_show_majorin);
		msg.setIs_show_education(is_show_education);
		msg.setIs_show_qualification(is_show_qualification);
		msg.setIs_show_unit_nature(is_show_unit_nature);
		msg.setIs_show_unit_qualification(is_show_unit_qualification);
		msg.setIs_show_professional(is_show_professional);
		msg.setIs_show_work_year(is_show_work_year);

		// Serialized, encrypted and sent without waiting. The result arrives later through
		// getMessage and myHandler.
		String str = msg.writeXml(msg, bean);
		String encryptStr = EncryptUtil.getEncryptMsgString(3, "ZZCHAT0001",
				str);
		o.setObject(encryptStr);

		appContext.sClient.sendMsg(o);
	}

	// 隐藏 按钮监听
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checked writes "0" and unchecked writes "2". Toggling a box loaded with a stored "1"
		// therefore sends "0" or "2", never "1" again.
		switch (buttonView.getId()) {
		case R.id.ckQQ:
			if (isChecked) {
				is_show_qq = "0";
			} else {
				is_show_qq = "2";
			}
			break;
		case R.id.ckName:
			if (isChecked) {
				is_show_realname = "0";
			} else {
				is_show_realname = "2";
			}
			break;
		case R.id.ckEmail:
			if (isChecked) {
				is_show_email = "0";
			} else {
				is_show_email = "2";
			}
			break;
		case R.id.ckcompany:
			if (isChecked) {
				is_show_unitname = "0";
			} else {
				is_show_unitname = "2";
			}
			break;
		case R.id.ckTele:
			if (isChecked) {
				is_show_phone = "0";
			} else {
				is_show_phone = "2";
			}
			break;
		case R.id.ckAddress:
			if (isChecked) {
				is_show_address = "0";
			} else {
				is_show_address = "2";
			}
			break;
		case R.id.ckGraduateInstitutions:
			if (isChecked) {
				is_show_school = "0";
			} else {
				is_show_school = "2";
			}
			break;
		case R.id.ckSchoolMajor:
			if (isChecked) {
				is_show_majorin = "0";
			} else {
				is_show_majorin = "2";
			}
			break;
		case R.id.ckEducationalBackground:
			if (isChecked) {
				is_show_education = "0";
			} else {
				is_show_education = "2";
			}
			break;
		case R.id.ckPracticingRequirements:
			if (isChecked) {
				is_show_qualification = "0";
			} else {
				is_show_qualification = "2";
			}
			break;
		case R.id.ckCompanyProperty:
			if (isChecked) {
				is_show_unit_nature = "0";
			} else {
				is_show_unit_nature = "2";
			}
			break;
		case R.id.ckCompanyQualification:
			if (isChecked) {
				is_show_unit_qualification = "0";
			} else {
				is_show_unit_qualification = "2";
			}
			break;
		case R.id.ckInProfessional:
			if (isChecked) {
				is_show_professional = "0";
			} else {
				is_show_professional = "2";
			}
			break;
		case R.id.ckWorkingLife:
			if (isChecked) {
				is_show_work_year = "0";
			} else {
				is_show_work_year = "2";
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Events delivered on the main thread are ignored; socket replies are handled in onEventAsync.
	 */
	@Override
	public void onEventMainThread(MessageEvent msg) {

		
	}

	/**
	 * Passes the event's TranObject to getMessage, which returns early when it is null.
	 */
	public void onEventAsync(MessageEvent msg) {
		getMessage(msg.getObject());
	}
	/**
	 * Opens EditActivity for one text field, passing its caption as "title" and its current text
	 * as "price". It uses the request code that onActivityResult expects back as the result code.
	 */
	private class class_edit implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// 昵称
			case R.id.etNackeName: {
				Intent intent_NackeName = new Intent(EditMyDataActivity.this,
						EditActivity.class);
				intent_NackeName.putExtra("title", tvNackName.getText()
						.toString());
				intent_NackeName.putExtra("price", etNackeName.getText()
						.toString());
				startActivityForResult(intent_NackeName, NACK_NAME);
			}
				break;
			// QQ
			case R.id.etQQ: {
				Intent intent_QQ = new Intent(EditMyDataActivity.this,
						EditActivity.class);
				intent_QQ.putExtra("title", tvQQ.getText().toString());
				intent_QQ.putExtra("price", etQQ.getText().toString());
				startActivityForResult(intent_QQ, QQ);
			}
				break;
			// 姓名
			case R.id.etName: {
				Intent intent_Name = new Intent(EditMyDataActivity.this,
						EditActivity.class);
				intent_Name.putExtra("title", tvName.getText().toString());
				intent_Name.putExtra("price", etName.getText().toString());
				startActivityForResult(intent_Name, NAME);
			}
				break;
			// 邮箱
			case R.id.etEmail: {
				Intent intent_Email = new Intent(EditMyDataActivity.this,
						EditActivity.class);
				intent_Email.putExtra("title", tvEmail.getText().toString());
				intent_Email.putExtra("price", etEmail.getText().toString());
				startActivityForResult(intent_Email, EMAIL);
			}
				break;
			// 单位名称
			case R.id.etcompany: {
				Intent intent_company = new Intent(EditMyDataActivity.this,
						EditActivity.class);
				intent_company
						.putExtra("title", tvcompany.getText().toString());
				intent_company.putExtra("price", etcompany.getText().toString());
				startActivityForResult(intent_company, DEPARTMENT);
			}
				break;
			// 手机
			case R.id.etTele: {
				Intent intent_Tele = new Intent(EditMyDataActivity.this,
						EditActivity.class);
				intent_Tele.putExtra("title", tvTele.getText().toString());
				intent_Tele.putExtra("price", etTele.getText().toString());
				startActivityForResult(intent_Tele, TELE_NUM);
			}
				break;
			// 毕业院校
			case R.id.etGraduateInstitutions: {
				Intent intent_GI = new Intent(EditMyDataActivity.this,
						EditActivity.class);
				intent_GI.putExtra("title", tvGraduateInstitutions.getText()
						.toString());
				intent_GI.putExtra("price", etGraduateInstitutions.getText()
						.toString());
				startActivityForResult(intent_GI, GRADUATE_SCHOOL);
			}
				break;
			// 学校专业
			case R.id.etSchoolMajor: {
				Intent intent_SM = new Intent(EditMyDataActivity.this,
						EditActivity.class);
				intent_SM.putExtra("title", tvSchoolMajor.getText().toString());
				intent_SM.putExtra("price", etSchoolMajor.getText().toString());
				startActivityForResult(intent_SM, PROFESSIONALS);
			}
				break;
			// 工作年限
			case R.id.etWorkingLife: {
				Intent intent_WL = new Intent(EditMyDataActivity.this,
						EditActivity.class);
				intent_WL.putExtra("title", tvWorkingLife.getText().toString());
				intent_WL.putExtra("price", etWorkingLife.getText().toString());
				startActivityForResult(intent_WL, WORK_LIFE);
			}
				break;
			// 个人签名
			case R.id.etImpressions: {
				Intent intent_Impressions = new Intent(
						EditMyDataActivity.this, EditActivity.class);
				intent_Impressions.putExtra("title", tvImpressions.getText()
						.toString());
				intent_Impressions.putExtra("price", etImpressions.getText()
						.toString());
				startActivityForResult(intent_Impressions, FEEL);
			}
				break;
			}
		}
	}
}
