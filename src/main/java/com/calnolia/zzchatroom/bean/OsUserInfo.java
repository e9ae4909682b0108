/*
 * Holds five arrays of OsChatInfo, named admin, pro, superpro, limitedaccess and disablesendmsg,
 * with plain getters and setters and no logic of its own. Each setter stores the caller's array
 * reference as is, and each array stays null until it is set. The fixed serialVersionUID keeps
 * serialized forms compatible as long as the fields stay the same.
 */
package com.calnolia.zzchatroom.bean;

import java.io.Serializable;

/**
 * OS的用户的基本信息
 */
public class OsUserInfo implements Serializable{
	private static final long serialVersionUID = 3016875646279979331L;
	private OsChatInfo[] admin;
	private OsChatInfo[] pro;
	private OsChatInfo[] limitedaccess;// 受限成员
	private OsChatInfo[] disablesendmsg; // 被禁止发言
	private OsChatInfo[] superpro;
	
	public OsChatInfo[] getSuperpro() {
		return superpro;
	}
	public void setSuperpro(OsChatInfo[] superpro) {
		this.superpro = superpro;
	}
	public OsChatInfo[] getDisablesendmsg() {
		return disablesendmsg;
	}
	public void setDisablesendmsg(OsChatInfo[] disablesendmsg) {
		this.disablesendmsg = disablesendmsg;
	}
	public OsChatInfo[] getLimitedaccess() {
		return limitedaccess;
	}
	public void setLimitedaccess(OsChatInfo[] limitedaccess) {
		this.limitedaccess = limitedaccess;
	}
	public OsChatInfo[] getAdmin() {
		return admin;
	}
	public void setAdmin(OsChatInfo[] admin) {
		this.admin = admin;
	}
	public OsChatInfo[] getPro() {
		return pro;
	}
	public void setPro(OsChatInfo[] pro) {
		this.pro = pro;
	}

}
