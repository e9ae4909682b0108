/*
 * Holds one user's profile, state and score values as strings. The xUtils annotation maps the
 * class to the "UserInfo" table, and it also implements Java serialization. Each accessor is a
 * plain get or set with no checks, so unset fields read as null.
 */
package com.calnolia.zzchatroom.bean;

import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;
import java.util.ArrayList;

@Table(name = "UserInfo")
public class UserInfo extends AddSelfIdBase implements Serializable {

	/**
	 * Fixed version id, so serialized instances stay readable as long as the class keeps a
	 * compatible shape.
	 */
	private static final long serialVersionUID = 3234516925635508766L;
	private String uid;
	private String username;
	private String usertype;
	private String type;
	private String headicon;
	private String state;
	/**
	 * The scores are kept as strings, so any numeric use must parse them first and handle null or
	 * non-numeric values.
	 */
	private String sys_score;
	private String merits_score;
	private String professional_score;
	private String zz_score;
	//最近一次发送消息时的在线/离线状态
	private String isonline;
	private String respect_work_score;
	
	/**
	 * Package-private list of further UserInfo objects. The constructor fills it with an empty
	 * list, and no method in this class reads or replaces it.
	 */
	ArrayList<UserInfo> userInfo;

	/**
	 * Runs the AddSelfIdBase constructor first and then creates the list, so a newly built
	 * instance never has a null userInfo list.
	 */
	public UserInfo() {
		super();
		userInfo = new ArrayList<UserInfo>();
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

	public String getUsertype() {
		return usertype;
	}

	public void setUsertype(String usertype) {
		this.usertype = usertype;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getHeadicon() {
		return headicon;
	}

	public void setHeadicon(String headicon) {
		this.headicon = headicon;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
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

	
	public String getIsonline() {
		return isonline;
	}

	public void setIsonline(String isonline) {
		this.isonline = isonline;
	}

	/**
	 * @return the respect_work_score
	 */
	public String getRespect_work_score() {
		return respect_work_score;
	}

	/**
	 * @param respect_work_score the respect_work_score to set
	 */
	public void setRespect_work_score(String respect_work_score) {
		this.respect_work_score = respect_work_score;
	}

}
