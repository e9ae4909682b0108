/*
 * Stores one saved search entry for the table mapped by the Table annotation: a local id, the chat
 * room id and name, the user id, the search type and the keyword. Every value except the id is a
 * plain string, and no method checks or converts any of them.
 */
package com.calnolia.zzchatroom.bean;

import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;

/***
 * 保存搜索的对象
 *
 */
@Table(name="EverySeachSaveInfo")
public class EverySeachSaveInfo implements Serializable {
	private static final long serialVersionUID = 4764306606347074683L;
	//本地id
	public Integer id;
	//搜索的聊天室id
	private String chatroomid;
	//聊天室名称
	private String chatroomName;
	//用户id
	private String userid;
	//搜索类型（0，聊天室，1，用户）
	private String seachType;
	//搜索关键字
	private String seachKeyword;
	
	
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public String getChatroomid() {
		return chatroomid;
	}
	public void setChatroomid(String chatroomid) {
		this.chatroomid = chatroomid;
	}
	public String getChatroomName() {
		return chatroomName;
	}
	public void setChatroomName(String chatroomName) {
		this.chatroomName = chatroomName;
	}
	public String getUserid() {
		return userid;
	}
	public void setUserid(String userid) {
		this.userid = userid;
	}
	public String getSeachType() {
		return seachType;
	}
	public void setSeachType(String seachType) {
		this.seachType = seachType;
	}
	public String getSeachKeyword() {
		return seachKeyword;
	}
	public void setSeachKeyword(String seachKeyword) {
		this.seachKeyword = seachKeyword;
	}
	
	
}
