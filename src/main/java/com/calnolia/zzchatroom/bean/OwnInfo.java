package com.calnolia.zzchatroom.bean;

import android.util.Xml;

import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

/**
 * 我的资料
 *
 */
@Table(name = "OwnInfo")
public class OwnInfo implements Serializable{

	private Integer id;

	
	/**用户id*/
	private String uid;
	
	
	/**用户名*/
	private  String username;
	

	/**
	 * 类型
	 */
	private String type;

    /**
     * 状态
     */
    private String state;

    /**
     * 用户身份类型
     */
    private String usertype;

    /**
     * 头像
     */
    private String head_icon;
    
    /**
     * 综合评分
     */
    private String score;
	
    /**
     * 系统平台评分
     */
    private String sys_score;

    /**
     * 尊重工作评分
     */

    private String respect_work_score;
    /**
     * 资源思想评分
     */
    private String resource_score;
    /**
     * 商业主义评分
     */
    private String business_score;

    /**
     * 纯净主义评分
     */
    private String metris_score;
    /**
     * 专业主义评分
     */
    private String professional_score;
    /**
     * 综合评价
     */
    private String evaluation_score;
    /**
     * 被评价人数
     */
    private String evaluation_count;
    /**
     * 信箱
     */
    private String email;
    /**
     * 等级
     */
    private String userlevel;
    /**
     * 会员信息id
     */
    private String sid;
    /**
     * 真实姓名
     */
    private String realname;
    /**
     * 省份
     */
    private String province_sid;
    /**
     * 城市
     */
    private String city_sid;

    /**
     * 地区
     */
    private String area_sid;
    
    /**
     * 生日
     */
    private String birthday;

    /**
     * 邮政编码
     */
    private String post_code;

    /**
     * 住址
     */
    private String adress;

    /**
     * 身份证号
     */
    private String idcard;

    /**
     * 创建时间戳
     */
    private String create_date;
    /**
     * 更新时间戳
     */
    private String update_date;

    /**
     * 性别
     */
    private String sex;

    private String field3;

    /**
     * 单位名称
     */
    private String unit_name;

    /**
     * 单位地址
     */
    private String unit_adress;

    /**
     * 传真
     */
    private String fax;
    /**
     * QQ
     */
    private String qq;

    /**
     * 电话
     */
    private String tel;

    /**
     * 专业
     */
    private String majorin;

    /**
     * 发票抬头
     */
    private String invoice_title;

    /**
     * 保密等级
     */
    private String confidential_level;

    /**
     * 学校
     */
    private String school;
    /**
     * 学校id
     */
    private String school_sid;
    /**
     * 单位性质
     */
    private String unit_nature;

    /**
     * 单位资质
     */
    private String unit_qualification;

    /**
     * 专长
     */
    private String professional;

    /**
     * 学历
     */

    private String education;

    /**
     * 证书
     */

    private String qualification;

    /**
     * 工龄
     */
    private String work_year;

    /**原昵称*/
    private  String oldnickname;


    private String login_sid;
    /**
     * qq是否对外公布
     */
    private String is_show_qq;
    /**
     * email是否对外公布
     */
    private String is_show_email;
    /**
     * realname是否对外公布
     */
    private String is_show_realname;
    /**
     * unitname是否对外公布
     */
    private String is_show_unitname;
    /**
     * phone是否对外公布
     */
    private String is_show_phone;
    /**
     * address是否对外公布
     */
    private String is_show_address;
    /**
     * 个性签名
     */
    private String signutre;
    /**
     * school是否对外公布
     */
    private String is_show_school;
    /**
     * school_sid是否对外公布
     */
    private String is_show_school_sid;
    /**
     * unit_nature是否对外公布
     */
    private String is_show_unit_nature;
    /**
     * unit_qualification是否对外公布
     */
    private String is_show_unit_qualification;
    /**
     * professional是否对外公布
     */
    private String is_show_professional;
    /**
     * work_year是否对外公布
     */
    private String is_show_work_year;
    /**
     * majorin是否对外公布
     */
    private String is_show_majorin;

    /**
     * education是否对外公布
     */
    private String is_show_education;
    /**
     * qualification是否对外公布
     */
    private String is_show_qualification;


    public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getUsertype() {
        return usertype;
    }

    public void setUsertype(String usertype) {
        this.usertype = usertype;
    }

    public String getHead_icon() {
        return head_icon;
    }

    public void setHead_icon(String head_icon) {
        this.head_icon = head_icon;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getSys_score() {
        return sys_score;
    }

    public void setSys_score(String sys_score) {
        this.sys_score = sys_score;
    }

    public String getMetris_score() {
        return metris_score;
    }

    public void setMetris_score(String metris_score) {
        this.metris_score = metris_score;
    }

    public String getProfessional_score() {
        return professional_score;
    }

    public void setProfessional_score(String professional_score) {
        this.professional_score = professional_score;
    }

    public String getEvaluation_score() {
        return evaluation_score;
    }

    public void setEvaluation_score(String evaluation_score) {
        this.evaluation_score = evaluation_score;
    }

    public String getEvaluation_count() {
        return evaluation_count;
    }

    public void setEvaluation_count(String evaluation_count) {
        this.evaluation_count = evaluation_count;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUserlevel() {
        return userlevel;
    }

    public void setUserlevel(String userlevel) {
        this.userlevel = userlevel;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getRealname() {
        return realname;
    }

    public void setRealname(String realname) {
        this.realname = realname;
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

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getPost_code() {
        return post_code;
    }

    public void setPost_code(String post_code) {
        this.post_code = post_code;
    }

    public String getAdress() {
        return adress;
    }

    public void setAdress(String adress) {
        this.adress = adress;
    }

    public String getIdcard() {
        return idcard;
    }

    public void setIdcard(String idcard) {
        this.idcard = idcard;
    }

    public String getCreate_date() {
        return create_date;
    }

    public void setCreate_date(String create_date) {
        this.create_date = create_date;
    }

    public String getUpdate_date() {
        return update_date;
    }

    public void setUpdate_date(String update_date) {
        this.update_date = update_date;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getField3() {
        return field3;
    }

    public void setField3(String field3) {
        this.field3 = field3;
    }

    public String getUnit_name() {
        return unit_name;
    }

    public void setUnit_name(String unit_name) {
        this.unit_name = unit_name;
    }

    public String getUnit_adress() {
        return unit_adress;
    }

    public void setUnit_adress(String unit_adress) {
        this.unit_adress = unit_adress;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getQq() {
        return qq;
    }

    public void setQq(String qq) {
        this.qq = qq;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getInvoice_title() {
        return invoice_title;
    }

    public void setInvoice_title(String invoice_title) {
        this.invoice_title = invoice_title;
    }

    public String getConfidential_level() {
        return confidential_level;
    }

    public void setConfidential_level(String confidential_level) {
        this.confidential_level = confidential_level;
    }

    public String getSchool() {
        return school;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public String getSchool_sid() {
        return school_sid;
    }

    public void setSchool_sid(String school_sid) {
        this.school_sid = school_sid;
    }

    public String getUnit_nature() {
        return unit_nature;
    }

    public void setUnit_nature(String unit_nature) {
        this.unit_nature = unit_nature;
    }

    public String getUnit_qualification() {
        return unit_qualification;
    }

    public void setUnit_qualification(String unit_qualification) {
        this.unit_qualification = unit_qualification;
    }

    public String getProfessional() {
        return professional;
    }

    public void setProfessional(String professional) {
        this.professional = professional;
    }

    public String getWork_year() {
        return work_year;
    }

    public void setWork_year(String work_year) {
        this.work_year = work_year;
    }

    public String getMajorin() {
        return majorin;
    }

    public void setMajorin(String majorin) {
        this.majorin = majorin;
    }

    public String getEducation() {
        return education;
    }

    public void setEducation(String education) {
        this.education = education;
    }

    public String getQualification() {
        return qualification;
    }

    public void setQualification(String qualification) {
        this.qualification = qualification;
    }

    public String getLogin_sid() {
        return login_sid;
    }

    public void setLogin_sid(String login_sid) {
        this.login_sid = login_sid;
    }

    public String getIs_show_qq() {
        return is_show_qq;
    }

    public void setIs_show_qq(String is_show_qq) {
        this.is_show_qq = is_show_qq;
    }

    public String getIs_show_email() {
        return is_show_email;
    }

    public void setIs_show_email(String is_show_email) {
        this.is_show_email = is_show_email;
    }

    public String getIs_show_realname() {
        return is_show_realname;
    }

    public void setIs_show_realname(String is_show_realname) {
        this.is_show_realname = is_show_realname;
    }

    public String getIs_show_unitname() {
        return is_show_unitname;
    }

    public void setIs_show_unitname(String is_show_unitname) {
        this.is_show_unitname = is_show_unitname;
    }

    public String getIs_show_phone() {
        return is_show_phone;
    }

    public void setIs_show_phone(String is_show_phone) {
        this.is_show_phone = is_show_phone;
    }

    public String getIs_show_address() {
        return is_show_address;
    }

    public void setIs_show_address(String is_show_address) {
        this.is_show_address = is_show_address;
    }

    public String getSignutre() {
        return signutre;
    }

    public void setSignutre(String signutre) {
        this.signutre = signutre;
    }

    public String getIs_show_school() {
        return is_show_school;
    }

    public void setIs_show_school(String is_show_school) {
        this.is_show_school = is_show_school;
    }

    public String getIs_show_school_sid() {
        return is_show_school_sid;
    }

    public void setIs_show_school_sid(String is_show_school_sid) {
        this.is_show_school_sid = is_show_school_sid;
    }

    public String getIs_show_unit_nature() {
        return is_show_unit_nature;
    }

    public void setIs_show_unit_nature(String is_show_unit_nature) {
        this.is_show_unit_nature = is_show_unit_nature;
    }

    public String getIs_show_unit_qualification() {
        return is_show_unit_qualification;
    }

    public void setIs_show_unit_qualification(String is_show_unit_qualification) {
        this.is_show_unit_qualification = is_show_unit_qualification;
    }

    public String getIs_show_professional() {
        return is_show_professional;
    }

    public void setIs_show_professional(String is_show_professional) {
        this.is_show_professional = is_show_professional;
    }

    public String getIs_show_work_year() {
        return is_show_work_year;
    }

    public void setIs_show_work_year(String is_show_work_year) {
        this.is_show_work_year = is_show_work_year;
    }

    public String getIs_show_majorin() {
        return is_show_majorin;
    }

    public void setIs_show_majorin(String is_show_majorin) {
        this.is_show_majorin = is_show_majorin;
    }

    public String getIs_show_education() {
        return is_show_education;
    }

    public void setIs_show_education(String is_show_education) {
        this.is_show_education = is_show_education;
    }

    public String getIs_show_qualification() {
        return is_show_qualification;
    }

    public void setIs_show_qualification(String is_show_qualification) {
        this.is_show_qualification = is_show_qualification;
    }

    public String getOldnickname() {
        return oldnickname;
    }

    public void setOldnickname(String oldnickname) {
        this.oldnickname = oldnickname;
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

	public void setResource_score(String resource_score) {
		this.resource_score = resource_score;
	}

	/**
	 * 解析json的方法
	 * @param result
	 * @return
	 */
	public static OwnInfo praser(String result) {
		// The object is created before parsing, so the caller always gets a non-null result. If
		// the input is bad, only the fields read before the failure are set.
		OwnInfo ownInfo =new OwnInfo();
		try {
			// A null or non-JSON result throws JSONException here, and every field stays null.
			JSONObject job=new JSONObject(result);

			// getString throws on a missing key. The whole parse then stops at the first absent
			// field, and every later field stays null, including the memberinfo and userparam
			// groups.
			ownInfo.setUid(job.getString("uid"));
			ownInfo.setUsername(job.getString("username"));
			ownInfo.setType(job.getString("type"));
			ownInfo.setState(job.getString("state"));
			ownInfo.setUsertype(job.getString("usertype"));
			ownInfo.setHead_icon(job.getString("head_icon"));
			ownInfo.setScore(job.getString("score"));
			ownInfo.setSys_score(job.getString("sys_score"));
            ownInfo.setRespect_work_score(job.getString("respect_work_score"));
            ownInfo.setResource_score(job.getString("resource_score"));
            ownInfo.setBusiness_score(job.getString("business_score"));
			ownInfo.setMetris_score(job.getString("metris_score"));
            ownInfo.setProfessional_score(job.getString("professional_score"));
			ownInfo.setEvaluation_score(job.getString("evaluation_score"));
			ownInfo.setEvaluation_count(job.getString("evaluation_count"));
			ownInfo.setEmail(job.getString("email"));
			ownInfo.setUserlevel(job.getString("userlevel"));
			
			// These fields live under the nested "memberinfo" object. If it is missing or not an
			// object, every field from here on stays null.
			JSONObject json=job.getJSONObject("memberinfo");
			ownInfo.setSid(json.getString("sid"));
			ownInfo.setRealname(json.getString("realname"));
			ownInfo.setProvince_sid(json.getString("province_sid"));
			ownInfo.setCity_sid(json.getString("city_sid"));
			ownInfo.setArea_sid(json.getString("area_sid"));
			ownInfo.setBirthday(json.getString("birthday"));
			ownInfo.setPost_code(json.getString("post_code"));
			ownInfo.setAdress(json.getString("adress"));
			ownInfo.setIdcard(json.getString("idcard"));
			ownInfo.setCreate_date(json.getString("create_date"));
			ownInfo.setUpdate_date(json.getString("update_date"));
			ownInfo.setSex(json.getString("sex"));
			ownInfo.setField3(json.getString("field3"));
			ownInfo.setUnit_name(json.getString("unit_name"));
			ownInfo.setUnit_adress(json.getString("unit_adress"));
			ownInfo.setFax(json.getString("fax"));
			ownInfo.setQq(json.getString("qq"));
			ownInfo.setTel(json.getString("tel"));
			ownInfo.setMajorin(json.getString("majorin"));
			ownInfo.setInvoice_title(json.getString("invoice_title"));
			ownInfo.setConfidential_level(json.getString("confidential_level"));
			ownInfo.setSchool(json.getString("school"));
			ownInfo.setSchool_sid(json.getString("school_sid"));
			ownInfo.setUnit_nature(json.getString("unit_nature"));
			ownInfo.setUnit_qualification(json.getString("unit_qualification"));
			ownInfo.setProfessional(json.getString("professional"));
			ownInfo.setEducation(json.getString("education"));
			ownInfo.setQualification(json.getString("qualification"));
			ownInfo.setWork_year(json.getString("work_year"));

			// These fields come from the nested "userparam" object. The same stop-at-first-failure
			// rule applies, so a missing key here leaves the signature and the later flags unset.
			JSONObject jsonup=job.getJSONObject("userparam");
			ownInfo.setLogin_sid(jsonup.getString("login_sid"));
			ownInfo.setIs_show_qq(jsonup.getString("is_show_qq"));
			ownInfo.setIs_show_email(jsonup.getString("is_show_email"));
			ownInfo.setIs_show_realname(jsonup.getString("is_show_realname"));
			ownInfo.setIs_show_unitname(jsonup.getString("is_show_unitname"));
			ownInfo.setIs_show_phone(jsonup.getString("is_show_phone"));
			ownInfo.setIs_show_address(jsonup.getString("is_show_address"));

			// 签名中的HTML实体还原为原字符
			ownInfo.setSignutre(jsonup.getString("signutre").replace("&lt;","<").replace("&quot;","\"").replace("&gt;",">").replace("&#39;","'").replace("&apos;","'").replace("&amp;","&"));
			ownInfo.setIs_show_school(jsonup.getString("is_show_school"));
			ownInfo.setIs_show_school_sid(jsonup.getString("is_show_school_sid"));
			ownInfo.setIs_show_unit_nature(jsonup.getString("is_show_unit_nature"));
			ownInfo.setIs_show_unit_qualification(jsonup.getString("is_show_unit_qualification"));
			ownInfo.setIs_show_professional(jsonup.getString("is_show_professional"));
			ownInfo.setIs_show_work_year(jsonup.getString("is_show_work_year"));
			ownInfo.setIs_show_majorin(jsonup.getString("is_show_majorin"));
			ownInfo.setIs_show_education(jsonup.getString("is_show_education"));
			ownInfo.setIs_show_qualification(jsonup.getString("is_show_qualification"));
		} catch (JSONException e) {
		}
		
		return ownInfo;
	}

	/**
	 * 生成xml字符串
	 */
	public String writeXml(OwnInfo ownInfo,PublicBean publicBean) {
		// This stays empty unless the whole document is built without an exception.
		String textString= "";
		XmlSerializer xmlSerializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			xmlSerializer.setOutput(writer);
			// The encoding is named as "utf-8", and the null means no standalone attribute is
			// written in the declaration.
			xmlSerializer.startDocument("utf-8", null);
			xmlSerializer.startTag(null, "zzSscmd");
			
			// These are the command envelope attributes, taken from publicBean.
			xmlSerializer.attribute(null, "type",publicBean.getType());
			xmlSerializer.attribute(null, "version",publicBean.getVersion());
			xmlSerializer.attribute(null, "signCurrent",publicBean.getSignCurrent());
			xmlSerializer.attribute(null, "signParent",publicBean.getSignParent());
			xmlSerializer.attribute(null, "markCurrent",publicBean.getMarkCurrent());

			// This is the request body. Its top-level keys come from publicBean, and the profile
			// data is added under "model".
			JSONObject job=new JSONObject();
			job.put("pageid", publicBean.getPageid());
			job.put("fuid", publicBean.getFuid());
			job.put("act", publicBean.getAct());
			job.put("devicetype", publicBean.getDevicetype());

			JSONObject json = new JSONObject();
			// The username is sent under the key "nickname", and the previous name goes alongside
			// it as "oldnickname".
			json.put("oldnickname",ownInfo.getOldnickname());
			json.put("nickname",ownInfo.getUsername());
			json.put("sex",ownInfo.getSex());
			json.put("qq",ownInfo.getQq());
			json.put("realname",ownInfo.getRealname());//真实姓名
			json.put("unit_name",ownInfo.getUnit_name());//所在单位
			json.put("tel",ownInfo.getTel());
			json.put("email",ownInfo.getEmail());
			json.put("province_sid",ownInfo.getProvince_sid());
			json.put("city_sid",ownInfo.getCity_sid());
			json.put("area_sid",ownInfo.getArea_sid());
			json.put("school",ownInfo.getSchool());
			json.put("unit_nature",ownInfo.getUnit_nature());
			json.put("unit_qualification",ownInfo.getUnit_qualification());
			json.put("professional",ownInfo.getProfessional());
			json.put("work_year",ownInfo.getWork_year());
			json.put("majorin",ownInfo.getMajorin());
			json.put("education",ownInfo.getEducation());
			json.put("qualification",ownInfo.getQualification());

			// The visibility flags sent here are a subset of those read in praser.
			// is_show_school_sid is read there but not sent.
			json.put("is_show_qq",ownInfo.getIs_show_qq());
			json.put("is_show_realname",ownInfo.getIs_show_realname());
			json.put("is_show_unitname",ownInfo.getIs_show_unitname());
			json.put("is_show_phone",ownInfo.getIs_show_phone());
			json.put("is_show_email",ownInfo.getIs_show_email());
			json.put("is_show_address",ownInfo.getIs_show_address());
			json.put("is_show_school",ownInfo.getIs_show_school());
			json.put("is_show_unit_nature",ownInfo.getIs_show_unit_nature());
			json.put("is_show_unit_qualification",ownInfo.getIs_show_unit_qualification());
			json.put("is_show_professional",ownInfo.getIs_show_professional());
			json.put("is_show_work_year",ownInfo.getIs_show_work_year());
			json.put("is_show_majorin",ownInfo.getIs_show_majorin());
			json.put("is_show_education",ownInfo.getIs_show_education());
			json.put("is_show_qualification",ownInfo.getIs_show_qualification());
			// The signature is sent as stored. Nothing here re-encodes the entities that praser
			// decoded.
			json.put("signutre",ownInfo.getSignutre());
			// The model is stored as a JSON string, not as a nested object, so it is escaped a
			// second time inside the outer JSON text.
			job.put("model",json.toString());
			xmlSerializer.startTag(null, "d0");  
			// The CDATA markers are passed as ordinary text, so their brackets leave the
			// serializer escaped and only become real markers after the string replaces below.
			xmlSerializer.text("<![CDATA["+cdataContent(job).replace("&","\\u0026").replace("'","\\u0027")+"]]>");
			xmlSerializer.endTag(null, "d0");  
			
			xmlSerializer.endTag(null, "zzSscmd");  

			xmlSerializer.endDocument();  
			// The serializer escapes the "<" and ">" of the CDATA markers written through text(),
			// and "&lt;" and "&gt;" are turned back here so the markers come out literal. Because
			// this replace runs over the whole document, any "&lt;" or "&gt;" inside the JSON text
			// also becomes a raw bracket. Every single quote becomes a double quote, and the JSON
			// "\/" escape becomes a plain "/".
			textString = (writer.toString().replace("'","\"").replace("&lt;","<").replace("&gt;",">").replace("\\/","/"));
			return textString;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return textString;
	}

	/**
	 * Builds the same envelope as writeXml, but the body carries only the publicBean keys plus the
	 * email address, with no model.
	 */
	public String writeEmailXml(OwnInfo ownInfo,PublicBean publicBean) {
		String textString= "";
		XmlSerializer xmlSerializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			xmlSerializer.setOutput(writer);
			xmlSerializer.startDocument("utf-8", null);
			xmlSerializer.startTag(null, "zzSscmd");

			xmlSerializer.attribute(null, "type",publicBean.getType());
			xmlSerializer.attribute(null, "version",publicBean.getVersion());
			xmlSerializer.attribute(null, "signCurrent",publicBean.getSignCurrent());
			xmlSerializer.attribute(null, "signParent",publicBean.getSignParent());
			xmlSerializer.attribute(null, "markCurrent",publicBean.getMarkCurrent());

			JSONObject job=new JSONObject();
			job.put("pageid", publicBean.getPageid());
			job.put("fuid", publicBean.getFuid());
			job.put("act", publicBean.getAct());
			job.put("devicetype", publicBean.getDevicetype());
			// When getEmail() returns null, JSONObject.put drops the "email" key instead of
			// writing a null value.
			job.put("email",ownInfo.getEmail());


			xmlSerializer.startTag(null, "d0");
			xmlSerializer.text("<![CDATA["+cdataContent(job)+"]]>");
			xmlSerializer.endTag(null, "d0");

			xmlSerializer.endTag(null, "zzSscmd");

			xmlSerializer.endDocument();
			// The same fix-ups are applied to the output as in writeXml, for the same reasons.
			textString = (writer.toString().replace("'","\"").replace("&lt;","<").replace("&gt;",">").replace("\\/","/"));
			return textString;

		} catch (Exception e) {
			// As in writeXml, a failure leaves the result as the empty string.
			e.printStackTrace();
		}
		return textString;
	}

	/**
	 * JSON文本中的"]]>"以JSON转义形式写出，保证CDATA段完整
	 */
	private static String cdataContent(JSONObject job) {
		return job.toString().replace("]]>", "]]\\u003e");
	}





}
