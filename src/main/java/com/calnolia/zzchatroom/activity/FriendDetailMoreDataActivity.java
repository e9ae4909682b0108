/*
 * Shows a read-only profile screen for either the logged-in user or another user, chosen by
 * comparing the "friendId" extra with the logged-in user's id. onCreate casts the "userinfo" extra
 * to OwnInfo or to MyInfo to match, so only one of ownInfo and user is set. onResume repeats the
 * same comparison and calls the matching setView overload. The other-user overload first counts
 * the friend groups that hold that user and uses the count to decide, field by field, what to
 * show. The own-profile overload fills every field and turns coded values into names through
 * RscrBean lookups.
 */
package com.calnolia.zzchatroom.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.meg7.widget.CustomShapeImageView;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.bean.FriendGroupBean;
import com.calnolia.zzchatroom.bean.MyInfo;
import com.calnolia.zzchatroom.bean.OwnInfo;
import com.calnolia.zzchatroom.bean.RscrBean;
import com.calnolia.zzchatroom.tran.MessageEvent;

public class FriendDetailMoreDataActivity extends BaseActivity implements
		View.OnClickListener {
	private TextView etNackeName;
	private TextView etQQ;
	private TextView etName;
	private TextView etEmail;

	private TextView etSex;
	private TextView etCompanyProperty;
	private TextView etCompanyQualification;
	private TextView etInProfessional;
	private TextView etPracticingRequirements;
	private TextView etWorkingLife;
	private TextView etcompany;
	private TextView etTele;

	private TextView etGraduateInstitutions;
	private TextView etSchoolMajor;
	private TextView etEducationalBackground;
	private TextView etImpressions;

	private TextView etAddress;

    private CustomShapeImageView personal_icon_emda;

	private Button topRightBt;
	private TextView topTitle;
    private LinearLayout head_view;
    private TextView head_text_num;
    private TextView head_text_count;

	/**
	 * Set only when viewing one's own profile; otherwise it stays null and only user is used.
	 */
	private OwnInfo ownInfo;
	/**
	 * Set only when viewing someone else; setView(long, String) dereferences it throughout.
	 */
	private MyInfo user;
	private String friendId;

	private AppContext appContext;
	/**
	 * Friend-group count used by setView(long, String); if the query throws, it keeps the value
	 * from an earlier onResume, or its initial 0.
	 */
	private long count;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_my_more);
        appContext= (AppContext) getApplicationContext();
        // friendId must be non-null, because equals is called on it here and again in onResume.
        friendId= (String) getIntent().getExtras().getSerializable("friendId");

		// This comparison must agree with the one in onResume, or the setView overload chosen
		// there would dereference the unset info object.
		if(friendId.equals(appContext.loginUser.getUserEternalId())){

			ownInfo = (OwnInfo) getIntent().getExtras().getSerializable("userinfo");
		}
		else{
			user = (MyInfo) getIntent().getExtras().getSerializable("userinfo");
		}
        // Views must be bound before setOnListener, which dereferences head_text_num and
        // topRightBt.
        findViewById();
		setOnListener();
	}

	@Override
	public void onEventMainThread(MessageEvent event)
	{

	}
	private void setOnListener() {
		head_text_num.setOnClickListener(this);
		// The right button was made visible in findViewById, so it shows here as a blank button.
		topRightBt.setText("");
	}
	@Override
	protected void onResume() {
		// Runs after onCreate, so the header views are already bound; the header text is reset on
		// every resume.
		head_view.setVisibility(View.VISIBLE);
		head_text_count.setVisibility(View.GONE);
		// head_text_num serves as the back control; onClick finishes the activity when it is
		// tapped.
		head_text_num.setText("返回");
		topTitle.setText("更多资料");
		if(friendId.equals(appContext.loginUser.getUserEternalId())){
			setView();
		}
		else{
			// Wrapping the stored list in commas makes partial ids fail to match: for userliststr
			// "12,34,5", sid "34" matches ",34," inside ",12,34,5,", but sid "3" does not.
			try {
				// counts type-0 friend groups whose comma-separated user list contains this user
				count=appContext.myDbUtils.count(Selector.from(FriendGroupBean.class).where("type", "=", "0").and("','|| userliststr || ','", "like", "%," + user.getSid() + ",%"));

			} catch (DbException e) {
				// The error is only logged, and setView still runs with the previous count.
				e.printStackTrace();
			}
			// The sid is passed as uid, so the own-profile check inside setView compares the
			// viewed user's sid with the logged-in id.
			setView(count,user.getSid());
		}
		super.onResume();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_text_num:
				finish();

			break;
		}
	}
	private void findViewById() {

		head_view = (LinearLayout) findViewById(R.id.head_view);
		head_text_count = (TextView) findViewById(R.id.head_text_count);
		head_text_num = (TextView) findViewById(R.id.head_text_num);
		topRightBt = (Button) findViewById(R.id.rightButton);
		topTitle = (TextView) findViewById(R.id.head_text_title);

		head_text_num.setVisibility(View.VISIBLE);
		topRightBt.setVisibility(View.VISIBLE);
		etNackeName = (TextView) findViewById(R.id.etNackeName);
		etQQ = (TextView) findViewById(R.id.etQQ);
		etName = (TextView) findViewById(R.id.etName);
		etEmail = (TextView) findViewById(R.id.etEmail);
		etcompany = (TextView) findViewById(R.id.etcompany);
		etTele = (TextView) findViewById(R.id.etTele);

		etGraduateInstitutions = (TextView) findViewById(R.id.etGraduateInstitutions);
		etSchoolMajor = (TextView) findViewById(R.id.etSchoolMajor);
		etWorkingLife = (TextView) findViewById(R.id.etWorkingLife);
		etImpressions = (TextView) findViewById(R.id.etImpressions);
		etAddress = (TextView) findViewById(R.id.etAddress);
		etSex = (TextView) findViewById(R.id.etSex);
		etEducationalBackground = (TextView) findViewById(R.id.etEducationalBackground);
		etPracticingRequirements = (TextView) findViewById(R.id.etPracticingRequirements);
		etCompanyProperty = (TextView) findViewById(R.id.etCompanyProperty);
		etCompanyQualification = (TextView) findViewById(R.id.etCompanyQualification);
		etInProfessional = (TextView) findViewById(R.id.etInProfessional);

        personal_icon_emda = (CustomShapeImageView) findViewById(R.id.personal_icon_emda);

	}
	// a field is shown when its visibility flag is "0", or "1" with a friend-group count above zero, or when it belongs to the logged-in user
	private void setView(long count, String uid) {
        // When there is no head icon URL, the image view keeps whatever its layout sets.
        if(user.getHeadicon()!=null){
            String headIcon=user.getHeadicon();
            AppContext.setHeadImage(personal_icon_emda, headIcon, FriendDetailMoreDataActivity.this);
        }
		etNackeName.setText(user.getNickname());
		// getSex must be non-null, since a String switch on null throws NullPointerException; "1"
		// shows 女, and "0" or any other value shows 男.
		switch (user.getSex()) {
			case "0":
				etSex.setText("男");
				break;
			case "1":
				etSex.setText("女");
				break;
			default:
                etSex.setText("男");
                break;
		}
		// uid is the viewed user's sid. Matching the logged-in id means the user is viewing their
		// own profile, which shows the value whatever the flag says. Any flag other than "0" or
		// "1" hides it, and so does "1" when no friend group holds the user.
		if(user.getIs_show_qq().equals("0")||(user.getIs_show_qq().equals("1")&&count>0)||uid.equals(appContext.loginUser.getUserEternalId())){
			etQQ.setText(user.getQq());
		}
		else {
			etQQ.setText(" ");

		}
		if(user.getIs_show_realname().equals("0")||(user.getIs_show_realname().equals("1")&&count>0)||uid.equals(appContext.loginUser.getUserEternalId())){
			etName.setText(user.getRealname());
		}
		else {
			etName.setText(" ");

		}
		if(user.getIs_showemail().equals("0")||(user.getIs_showemail().equals("1")&&count>0)||uid.equals(appContext.loginUser.getUserEternalId())){
			etEmail.setText(user.getEmail());
		}
		else {
			// A hidden email shows an empty string, where the other hidden fields show a single
			// space.
			etEmail.setText("");

		}
		if(user.getIs_show_unitname().equals("0")||(user.getIs_show_unitname().equals("1")&&count>0)||uid.equals(appContext.loginUser.getUserEternalId())){
			etcompany.setText(user.getUnitname());
		}
		else {
			etcompany.setText(" ");

		}
		if(user.getIs_show_tel().equals("0")||(user.getIs_show_tel().equals("1")&&count>0)||uid.equals(appContext.loginUser.getUserEternalId())){
			etTele.setText(user.getTel());
		}
		else {
			etTele.setText(" ");

		}
		if(user.getIs_show_address().equals("0")||(user.getIs_show_address().equals("1")&&count>0)||uid.equals(appContext.loginUser.getUserEternalId())){
			etAddress.setText(user.getAddress());
		}
		else {
			etAddress.setText(" ");

		}
		if(user.getIs_show_school().equals("0")||(user.getIs_show_school().equals("1")&&count>0)||uid.equals(appContext.loginUser.getUserEternalId())){
			etGraduateInstitutions.setText(user.getSchool());
		}
		else {
			etGraduateInstitutions.setText(" ");

		}
		if(user.getIs_show_majorin().equals("0")||(user.getIs_show_majorin().equals("1")&&count>0)||uid.equals(appContext.loginUser.getUserEternalId())){
			etSchoolMajor.setText(user.getMajorin());
		}
		else {
			etSchoolMajor.setText(" ");

		}

		if(user.getIs_show_education().equals("0")||(user.getIs_show_education().equals("1")&&count>0)||uid.equals(appContext.loginUser.getUserEternalId())){
			etEducationalBackground.setText(user.getEducation());
		}
		else {
			etEducationalBackground.setText(" ");

		}
		if(user.getIs_show_qualification().equals("0")||(user.getIs_show_qualification().equals("1")&&count>0)||uid.equals(appContext.loginUser.getUserEternalId())){
			etPracticingRequirements.setText(user.getQualification());
		}
		else {
			etPracticingRequirements.setText(" ");

		}
		if(user.getIs_show_unit_nature().equals("0")||(user.getIs_show_unit_nature().equals("1")&&count>0)||uid.equals(appContext.loginUser.getUserEternalId())){
			etCompanyProperty.setText(user.getUnit_nature());
		}
		else {
			etCompanyProperty.setText(" ");

		}
		if(user.getIs_show_unit_qualification().equals("0")||(user.getIs_show_unit_qualification().equals("1")&&count>0)||uid.equals(appContext.loginUser.getUserEternalId())){
			etCompanyQualification.setText(user.getUnit_qualification());
		}
		else {
			etCompanyQualification.setText(" ");

		}
		if(user.getIs_show_professional().equals("0")||(user.getIs_show_professional().equals("1")&&count>0)||uid.equals(appContext.loginUser.getUserEternalId())){
			etInProfessional.setText(user.getProfessional());
		}
		else {
			etInProfessional.setText(" ");

		}
		if(user.getIs_show_work_year().equals("0")||(user.getIs_show_work_year().equals("1")&&count>0)||uid.equals(appContext.loginUser.getUserEternalId())){
			etWorkingLife.setText(user.getWork_year());
		}
		else {

			etWorkingLife.setText(" ");
		}
		// The signature is shown with no visibility flag check.
		etImpressions.setText(user.getSignature());
	}
	/**
	 * Fills the screen for the logged-in user's own profile, with no visibility flags applied.
	 */
	private void setView() {
        if(ownInfo.getHead_icon()!=null){
            AppContext.setHeadImage(personal_icon_emda,ownInfo.getHead_icon(),FriendDetailMoreDataActivity.this);
        }
		// Each stays null if no RscrBean row matches its code, or if an earlier query in the
		// shared try throws, since the remaining lookups are then skipped.
		RscrBean childCidEducation = null;
		RscrBean childCidUnit_nature = null;
		RscrBean childCidUnit_qualification = null;
		RscrBean childCidProfessional = null;
		RscrBean childCidQualification = null;
		try {
			// Education, unit nature, unit qualification, professional and qualification are
			// stored as codes; each is matched against childCid, and findFirst returns null when
			// no row has that code.
			childCidEducation = appContext.myDbUtils.findFirst(Selector.from(RscrBean.class).where("childCid", "=", ownInfo.getEducation()));
			childCidUnit_nature=appContext.myDbUtils.findFirst(Selector.from(RscrBean.class).where("childCid", "=", ownInfo.getUnit_nature()));
			childCidUnit_qualification=appContext.myDbUtils.findFirst(Selector.from(RscrBean.class).where("childCid", "=", ownInfo.getUnit_qualification()));
			childCidProfessional=appContext.myDbUtils.findFirst(Selector.from(RscrBean.class).where("childCid", "=", ownInfo.getProfessional()));
			childCidQualification=appContext.myDbUtils.findFirst(Selector.from(RscrBean.class).where("childCid", "=", ownInfo.getQualification()));
		} catch (DbException e) {
			e.printStackTrace();
		}

		// The nickname field shows the username on this path, while the other-user path shows the
		// nickname.
		etNackeName.setText(ownInfo.getUsername());
		// Same mapping as the other overload: "1" shows 女, and everything else shows 男; a null sex
		// would throw.
		switch (ownInfo.getSex()) {
			case "0":
				etSex.setText("男");
				break;
			case "1":
				etSex.setText("女");
				break;
			default:
                etSex.setText("男");
                break;
		}

		// These plain-text fields are shown directly; they need no lookup.
		etQQ.setText(ownInfo.getQq());
		etName.setText(ownInfo.getRealname());
		etEmail.setText(ownInfo.getEmail());
		etcompany.setText(ownInfo.getUnit_name());
		etTele.setText(ownInfo.getTel());
		etAddress.setText(ownInfo.getAdress());
		etGraduateInstitutions.setText(ownInfo.getSchool());
		etSchoolMajor.setText(ownInfo.getMajorin());

		// A missing lookup result leaves the field empty rather than showing the raw code.
		if (childCidEducation != null) {
			etEducationalBackground.setText(childCidEducation.getChildName());
		} else {
			etEducationalBackground.setText("");
		}
		if (childCidQualification != null) {
			etPracticingRequirements.setText(childCidQualification.getChildName());
		} else {
			etPracticingRequirements.setText("");
		}
		if (childCidUnit_nature != null) {
			etCompanyProperty.setText(childCidUnit_nature.getChildName());
		} else {
			etCompanyProperty.setText("");
		}
		if (childCidUnit_qualification != null) {
			etCompanyQualification.setText(childCidUnit_qualification.getChildName());
		} else {
			etCompanyQualification.setText("");
		}
		if (childCidProfessional != null) {
			etInProfessional.setText(childCidProfessional.getChildName());
		} else {
			etInProfessional.setText("");
		}
		// Work year and signature are shown as stored, without a code lookup.
		etWorkingLife.setText(ownInfo.getWork_year());
		etImpressions.setText(ownInfo.getSignutre());


	}

}
