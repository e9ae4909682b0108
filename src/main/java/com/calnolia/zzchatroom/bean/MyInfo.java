/*
 * Holds one user's profile as a flat set of String fields and builds a list of them from an XML
 * reply. parseMyInfo steps through the stream one pull event at a time. It turns each start tag
 * named node, in any letter case, into one MyInfo by copying that tag's attributes through the
 * setters, then closes the stream. The @Table annotation lets the xUtils database layer map these
 * objects onto a table named MyInfo. The parser never fills id, remarkname, oldnickname or
 * groupVersion, so those are set, if at all, only through their setters.
 */
package com.calnolia.zzchatroom.bean;

import com.lidroid.xutils.db.annotation.Table;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 已获取的个人信息
 */
@Table(name = "MyInfo")
public class MyInfo implements Serializable {
	/**
	 * Integer rather than int, so it stays null until something calls setId; parseMyInfo never
	 * touches it.
	 */
	private Integer id;// id
	/**
	 * Filled from the node's sid attribute; like every other parsed field it is null when the
	 * attribute is absent.
	 */
	private String sid;
	private String level;// 等级
	private String nickname;// String //昵称
	private String remarkname;// 备注名
	private String headicon;// String //头像地址
	private String sex;// 性别
	private String qq;// QQ
	/**
	 * The is_show_* flags are kept as the raw attribute text with no conversion to boolean, so
	 * callers compare strings and must allow for null.
	 */
	private String is_show_qq;// unsigned char //是否把QQ对所有人公开
	private String realname;// 真实姓名
	private String is_show_realname;// unsigned char //是否把真实姓名对所有人公开
	private String province_sid;// unsigned char //所在省份
	private String city_sid;// unsigned char //所在城市
	private String area_sid;// unsigned char //所在区域
	private String email;// varchar //电子邮箱
	private String is_showemail;// unsigned char //是否把电子邮箱对所有人公开
	private String unitname;// varchar //单位名称
	private String is_show_unitname;// unsigned char //是否把单位名称对所有人公开
	private String tel;// varchar //联系电话
	private String is_show_tel;// unsigned char //是否把联系电话对所有人公开
	private String address;// varchar //联系地址
	private String is_show_address;// unsigned char //是否把联系地址对所有人公开
	private String signature;// text //个性签名
	private String remark;// text //备注
	private String school;// text //学校名称
	private String is_show_school;// unsigned char //是否把学校名称对所有人公开
	private String majorin;// text //专业
	private String is_show_majorin;// unsigned char //是否把专业对所有人公开
	private String education;// varchar //学历(本科以下,专科,本科,硕士,博士,博士以上)
	private String is_show_education;// unsigned char //是否把学历对所有人公开
	private String qualification;// varchar //资格证(资格证1,资格证2,资格证3)
	private String is_show_qualification;// unsigned char //是否把资格证对所有人公开
	private String unit_nature;// varchar //单位性质(国有,三资,个体,集体,外资,校办企业,股份,政府机关,事业单位)
	private String is_show_unit_nature;// unsigned char //是否把单位性质对所有人公开
	private String unit_qualification;// varchar
										// //单位资质(一级,二级,三级,四级)
	private String is_show_unit_qualification;// unsigned char
												// //是否把单位资质对所有人公开
	private String professional;// varchar //职称(高级,中级,初级)
	private String is_show_professional;// unsigned char //是否把职称对所有人公开
	private String work_year;// varchar //工作年限(1-3年,3-6年,5-10年,10-15年,15-20年,20年以上)
	private String is_show_work_year;// unsigned char //是否把工作年限对所有人公开
	/**
	 * Scores are kept as the text the server sent, so callers must parse them, and a missing
	 * attribute leaves null rather than zero.
	 */
	private String zz_score;// smallint //信用分
	private String sys_score;// smallint //系统积分
	private String merits_score;// smallint //功德积分
	private String professional_score;// smallint //专业认可分
	private String myfriendgroupname;// varchar //所属组名称
	private String group_sid;// int/unsigned char //组id
	/**
	 * parseMyInfo does not read any attribute into this field, so it only holds what other code
	 * stores through setOldnickname.
	 */
	private String oldnickname;// 备份的nickname
	/**
	 * Like oldnickname, this field is not filled by parseMyInfo.
	 */
	private String groupVersion;// 群组的版本号
	private String respect_work_score;// 工作尊重积分
	private String business_score;// 业务分积分
	private String resource_score;// 资源分
	/**
	 * 解析返回的xml
	 * 
	 * @param inputStream 要解析的xml输入流，解析结束后关闭
	 * @return 解析出的个人信息列表
	 */
	public static ArrayList<MyInfo> parseMyInfo(InputStream inputStream) {
		// Created before the try block, so the method always returns this list and never null:
		// empty when no node tag was read, partial when parsing stopped early.
		ArrayList<MyInfo> myinfos = new ArrayList<MyInfo>();
		// 创建PULL解析器对象
		XmlPullParser pullParser = null;

		try {
			// The parser comes from the factory with default settings, which leave namespace
			// processing off; that is why every attribute lookup below passes a null namespace.
			pullParser = XmlPullParserFactory.newInstance().newPullParser();
			// 给解析器对象设置 解析的内容并设置 编码方式
			pullParser.setInput(inputStream, "UTF-8");
			// 获取当前的事件
			int eventType = pullParser.getEventType();

			// 定义 MyInfo 对象
			MyInfo myinfo = null;

			// 开始解析
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// A fresh object is made on every event, but only the one made at a matching start
				// tag is added, so each node element gets its own instance and no values carry
				// over from one node to the next.
				myinfo = new MyInfo();
				// 获取节点名称
				String tag = pullParser.getName();
				// Only start tags do anything; end tags, text and all other events skip straight
				// to next().
				switch (eventType) {
				case XmlPullParser.START_TAG:
					// 解析每个节点的信息
					if ("node".equalsIgnoreCase(tag)) {
						// getAttributeValue returns null for a missing attribute, so <node
						// sid="5"/> gives sid "5" and leaves every other field null.
						myinfo.setSid(pullParser.getAttributeValue(null,
								"sid"));
						myinfo.setLevel(pullParser.getAttributeValue(null,
								"level"));
						myinfo.setHeadicon(pullParser.getAttributeValue(null,
								"headicon"));
						myinfo.setNickname(pullParser.getAttributeValue(null,
								"nickname"));
						myinfo.setSex(pullParser.getAttributeValue(null, "sex"));
						myinfo.setQq(pullParser.getAttributeValue(null, "qq"));
						myinfo.setIs_show_qq(pullParser.getAttributeValue(null,
								"is_show_qq"));
						myinfo.setRealname(pullParser.getAttributeValue(null,
								"realname"));
						myinfo.setProvince_sid(pullParser.getAttributeValue(
								null, "province_sid"));
						myinfo.setCity_sid(pullParser.getAttributeValue(null,
								"city_sid"));
						myinfo.setArea_sid(pullParser.getAttributeValue(null,
								"area_sid"));
						myinfo.setIs_show_realname(pullParser
								.getAttributeValue(null, "is_show_realname"));
						myinfo.setEmail(pullParser.getAttributeValue(null,
								"email"));
						// The attribute is is_show_email, but the field and setter are named
						// is_showemail; a rename on either side has to keep this pairing in step.
						myinfo.setIs_showemail(pullParser.getAttributeValue(
								null, "is_show_email"));
						myinfo.setUnitname(pullParser.getAttributeValue(null,
								"unitname"));
						myinfo.setIs_show_unitname(pullParser
								.getAttributeValue(null, "is_show_unitname"));
						myinfo.setTel(pullParser.getAttributeValue(null, "tel"));
						myinfo.setIs_show_tel(pullParser.getAttributeValue(
								null, "is_show_tel"));
						myinfo.setAddress(pullParser.getAttributeValue(null,
								"address"));
						myinfo.setIs_show_address(pullParser
								.getAttributeValue(null, "is_show_address"));
						myinfo.setSignature(pullParser.getAttributeValue(null,
								"signature"));
						myinfo.setRemark(pullParser.getAttributeValue(null,
								"remark"));
						myinfo.setSchool(pullParser.getAttributeValue(null,
								"school"));
						myinfo.setIs_show_school(pullParser.getAttributeValue(
								null, "is_show_school"));
						myinfo.setMajorin(pullParser.getAttributeValue(null,
								"majorin"));
						myinfo.setIs_show_majorin(pullParser
								.getAttributeValue(null, "is_show_majorin"));
						myinfo.setEducation(pullParser.getAttributeValue(null,
								"education"));
						myinfo.setIs_show_education(pullParser
								.getAttributeValue(null, "is_show_education"));
						myinfo.setQualification(pullParser
								.getAttributeValue(null, "qualification"));
						myinfo.setIs_show_qualification(pullParser
								.getAttributeValue(null,
										"is_show_qualification"));
						myinfo.setUnit_nature(pullParser.getAttributeValue(
								null, "unit_nature"));
						myinfo.setIs_show_unit_nature(pullParser
								.getAttributeValue(null,
										"is_show_unit_nature"));
						myinfo.setUnit_qualification(pullParser
								.getAttributeValue(null, "unit_qualification"));
						myinfo.setIs_show_unit_qualification(pullParser
								.getAttributeValue(null,
										"is_show_unit_qualification"));
						myinfo.setProfessional(pullParser.getAttributeValue(
								null, "professional"));
						myinfo.setIs_show_professional(pullParser
								.getAttributeValue(null,
										"is_show_professional"));
						myinfo.setWork_year(pullParser.getAttributeValue(null,
								"work_year"));
						myinfo.setIs_show_work_year(pullParser
								.getAttributeValue(null, "is_show_work_year"));
						myinfo.setZz_score(pullParser.getAttributeValue(null,
								"zz_score"));
						myinfo.setSys_score(pullParser.getAttributeValue(null,
								"sys_score"));
						myinfo.setMerits_score(pullParser.getAttributeValue(
								null, "merits_score"));
						myinfo.setProfessional_score(pullParser
								.getAttributeValue(null, "professional_score"));
						myinfo.setMyfriendgroupname(pullParser
								.getAttributeValue(null, "myfriendgroupname"));
						// group_sid and myfriendgroupname come from the same node as the profile
						// data, so each entry carries its own group membership.
						myinfo.setGroup_sid(pullParser.getAttributeValue(null,
								"group_sid"));
						myinfo.setRespect_work_score(pullParser
								.getAttributeValue(null, "respect_work_score"));
						myinfo.setBusiness_score(pullParser
								.getAttributeValue(null, "business_score"));
						// This is the last attribute read; remarkname, oldnickname, groupVersion
						// and id have no matching lookup here.
						myinfo.setResource_score(pullParser.getAttributeValue(
								null, "resource_score"));
						// 每完成一个节点的解析,添加节点对象
						myinfos.add(myinfo);
					}
					// Without this break nothing else would run, since START_TAG is the only case;
					// it still ends the switch before next() is called.
					break;
				}
				// 进入下一个元素并触发相应的事件
				eventType = pullParser.next();
			}
		} catch (Exception e) {
			// Any exception, such as malformed XML or a read failure, ends the loop here. Entries
			// added before it stay in the result: a failure inside the third node returns the
			// first two.
			e.printStackTrace();
		} finally {
			try {
				// The stream is closed on both success and failure, so the caller must not read
				// from it afterwards. A null stream makes this call throw NullPointerException,
				// which the IOException handler does not catch, so the method then returns
				// nothing.
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Holds MyInfo objects in the order their node tags appeared.
		return myinfos;
	}

	/**
	 * Returns null for objects built by parseMyInfo until an id is assigned elsewhere.
	 */
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getHeadicon() {
		return headicon;
	}

	public void setHeadicon(String headicon) {
		this.headicon = headicon;
	}

	public String getSys_score() {
		return sys_score;
	}

	public void setSys_score(String sys_score) {
		this.sys_score = sys_score;
	}

	public String getMerits_score() {
		return merits_score;
	}

	public void setMerits_score(String merits_score) {
		this.merits_score = merits_score;
	}

	public String getProfessional_score() {
		return professional_score;
	}

	public void setProfessional_score(String professional_score) {
		this.professional_score = professional_score;
	}

	public String getZz_score() {
		return zz_score;
	}

	public void setZz_score(String zz_score) {
		this.zz_score = zz_score;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	/**
	 * Returns null for parsed objects; parseMyInfo has no remarkname lookup.
	 */
	public String getRemarkname() {
		return remarkname;
	}

	public void setRemarkname(String remarkname) {
		this.remarkname = remarkname;
	}

	public String getQq() {
		return qq;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}

	public String getIs_show_qq() {
		return is_show_qq;
	}

	public void setIs_show_qq(String is_show_qq) {
		this.is_show_qq = is_show_qq;
	}

	public String getRealname() {
		return realname;
	}

	public void setRealname(String realname) {
		this.realname = realname;
	}

	public String getIs_show_realname() {
		return is_show_realname;
	}

	public void setIs_show_realname(String is_show_realname) {
		this.is_show_realname = is_show_realname;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * Returns the value read from the is_show_email attribute.
	 */
	public String getIs_showemail() {
		return is_showemail;
	}

	public void setIs_showemail(String is_showemail) {
		this.is_showemail = is_showemail;
	}

	public String getUnitname() {
		return unitname;
	}

	public void setUnitname(String unitname) {
		this.unitname = unitname;
	}

	public String getIs_show_unitname() {
		return is_show_unitname;
	}

	public void setIs_show_unitname(String is_show_unitname) {
		this.is_show_unitname = is_show_unitname;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getIs_show_tel() {
		return is_show_tel;
	}

	public void setIs_show_tel(String is_show_tel) {
		this.is_show_tel = is_show_tel;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getIs_show_address() {
		return is_show_address;
	}

	public void setIs_show_address(String is_show_address) {
		this.is_show_address = is_show_address;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getSchool() {
		return school;
	}

	public void setSchool(String school) {
		this.school = school;
	}

	public String getIs_show_school() {
		return is_show_school;
	}

	public void setIs_show_school(String is_show_school) {
		this.is_show_school = is_show_school;
	}

	public String getMajorin() {
		return majorin;
	}

	public void setMajorin(String majorin) {
		this.majorin = majorin;
	}

	public String getIs_show_majorin() {
		return is_show_majorin;
	}

	public void setIs_show_majorin(String is_show_majorin) {
		this.is_show_majorin = is_show_majorin;
	}

	public String getEducation() {
		return education;
	}

	public void setEducation(String education) {
		this.education = education;
	}

	public String getIs_show_education() {
		return is_show_education;
	}

	public void setIs_show_education(String is_show_education) {
		this.is_show_education = is_show_education;
	}

	public String getQualification() {
		return qualification;
	}

	public void setQualification(String qualification) {
		this.qualification = qualification;
	}

	public String getIs_show_qualification() {
		return is_show_qualification;
	}

	public void setIs_show_qualification(String is_show_qualification) {
		this.is_show_qualification = is_show_qualification;
	}

	public String getUnit_nature() {
		return unit_nature;
	}

	public void setUnit_nature(String unit_nature) {
		this.unit_nature = unit_nature;
	}

	public String getIs_show_unit_nature() {
		return is_show_unit_nature;
	}

	public void setIs_show_unit_nature(String is_show_unit_nature) {
		this.is_show_unit_nature = is_show_unit_nature;
	}

	public String getUnit_qualification() {
		return unit_qualification;
	}

	public void setUnit_qualification(String unit_qualification) {
		this.unit_qualification = unit_qualification;
	}

	public String getIs_show_unit_qualification() {
		return is_show_unit_qualification;
	}

	public void setIs_show_unit_qualification(String is_show_unit_qualification) {
		this.is_show_unit_qualification = is_show_unit_qualification;
	}

	public String getProfessional() {
		return professional;
	}

	public void setProfessional(String professional) {
		this.professional = professional;
	}

	public String getIs_show_professional() {
		return is_show_professional;
	}

	public void setIs_show_professional(String is_show_professional) {
		this.is_show_professional = is_show_professional;
	}

	public String getWork_year() {
		return work_year;
	}

	public void setWork_year(String work_year) {
		this.work_year = work_year;
	}

	public String getIs_show_work_year() {
		return is_show_work_year;
	}

	public void setIs_show_work_year(String is_show_work_year) {
		this.is_show_work_year = is_show_work_year;
	}

	public String getMyfriendgroupname() {
		return myfriendgroupname;
	}

	public void setMyfriendgroupname(String myfriendgroupname) {
		this.myfriendgroupname = myfriendgroupname;
	}

	/**
	 * Returns group_sid as text exactly as read from the attribute.
	 */
	public String getGroup_sid() {
		return group_sid;
	}

	public void setGroup_sid(String group_sid) {
		this.group_sid = group_sid;
	}

	public String getProvince_sid() {
		return province_sid;
	}

	public void setProvince_sid(String province_sid) {
		this.province_sid = province_sid;
	}

	public String getCity_sid() {
		return city_sid;
	}

	public void setCity_sid(String city_sid) {
		this.city_sid = city_sid;
	}

	public String getArea_sid() {
		return area_sid;
	}

	public void setArea_sid(String area_sid) {
		this.area_sid = area_sid;
	}

	/**
	 * Returns whatever was last passed to setOldnickname; parsing leaves it null.
	 */
	public String getOldnickname() {
		return oldnickname;
	}

	public void setOldnickname(String oldnickname) {
		this.oldnickname = oldnickname;
	}

	/**
	 * Returns null for parsed objects unless setGroupVersion has been called.
	 */
	public String getGroupVersion() {
		return groupVersion;
	}

	public void setGroupVersion(String groupVersion) {
		this.groupVersion = groupVersion;
	}

	public String getRespect_work_score() {
		return respect_work_score;
	}

	public void setRespect_work_score(String respect_work_score) {
		this.respect_work_score = respect_work_score;
	}

	public String getBusiness_score() {
		return business_score;
	}

	public void setBusiness_score(String business_score) {
		this.business_score = business_score;
	}

	public String getResource_score() {
		return resource_score;
	}

	/**
	 * The setter only stores the reference; it does not check or convert the value.
	 */
	public void setResource_score(String resource_score) {
		this.resource_score = resource_score;
	}

}
