/*
 * Holds one question entry of a collaboration group as plain strings, with a getter and setter for
 * each field, and can travel between components through Java serialization. Only setTitle
 * transforms its input, decoding it with StrDecodeAndEncod.decodeTwo; every other setter stores
 * the value unchanged. toString lists all fields in declaration order for logging.
 */
package com.calnolia.zzchatroom.bean;

import com.calnolia.zzchatroom.util.StrDecodeAndEncod;

import java.io.Serializable;

/**
 * 协作群里互动问答的信息
 */
public class EverythingWithoutInfo implements Serializable{
	/**
	 * Explicit id: Java serialization compares this value instead of a computed one. Changing it
	 * makes earlier serialized instances fail with InvalidClassException, while adding fields
	 * alone does not.
	 */
	private static final long serialVersionUID = -5332373542671115229L;
	/**
	 * Every field starts as null and stays null until its setter runs, and none of the setters
	 * here checks for null or empty input itself.
	 */
	private String sid;
	private String chatroom_guid;
	private String guid;
	/**
	 * Only setTitle writes this field, so it holds the decoded form and never the raw input.
	 */
	private String title;
	private String msgcount;
	private String user_count;
	private String rewardscore;
	private String rewardstatus;
	private String create_uid;
	private String update_date;
	private String create_name;
	private String content;
	private String style_str;
	private String create_date;
	private String fix_status;
	private String fix_uid;
	private String finish_status;
	private String is_repeathandup;
	private String rewardforusername;
	/**
	 * overtime and overtimestr are independent fields; nothing here derives one from the other, so
	 * each has to be set on its own.
	 */
	private String overtime;
	private String overtimestr;
	private String fix_username;
	public String getSid() {
		return sid;
	}
	public void setSid(String sid) {
		this.sid = sid;
	}
	public String getChatroom_guid() {
		return chatroom_guid;
	}
	public void setChatroom_guid(String chatroom_guid) {
		this.chatroom_guid = chatroom_guid;
	}
	public String getGuid() {
		return guid;
	}
	public void setGuid(String guid) {
		this.guid = guid;
	}
	public String getTitle() {
		return title;
	}
	/**
	 * Decodes on every call, so copying a title from one instance to another through getTitle and
	 * setTitle applies the decoding twice.
	 */
	public void setTitle(String title) {
		this.title = StrDecodeAndEncod.decodeTwo(title);
	}
	public String getMsgcount() {
		return msgcount;
	}
	public void setMsgcount(String msgcount) {
		this.msgcount = msgcount;
	}
	public String getUser_count() {
		return user_count;
	}
	public void setUser_count(String user_count) {
		this.user_count = user_count;
	}
	public String getRewardscore() {
		return rewardscore;
	}
	public void setRewardscore(String rewardscore) {
		this.rewardscore = rewardscore;
	}
	public String getRewardstatus() {
		return rewardstatus;
	}
	public void setRewardstatus(String rewardstatus) {
		this.rewardstatus = rewardstatus;
	}
	public String getCreate_uid() {
		return create_uid;
	}
	public void setCreate_uid(String create_uid) {
		this.create_uid = create_uid;
	}
	public String getUpdate_date() {
		return update_date;
	}
	public void setUpdate_date(String update_date) {
		this.update_date = update_date;
	}
	public String getCreate_name() {
		return create_name;
	}
	public void setCreate_name(String create_name) {
		this.create_name = create_name;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getStyle_str() {
		return style_str;
	}
	public void setStyle_str(String style_str) {
		this.style_str = style_str;
	}

	public String getCreate_date() {
		return create_date;
	}
	public void setCreate_date(String create_date) {
		this.create_date = create_date;
	}
	public String getFix_status() {
		return fix_status;
	}
	public void setFix_status(String fix_status) {
		this.fix_status = fix_status;
	}
	public String getFix_uid() {
		return fix_uid;
	}
	public void setFix_uid(String fix_uid) {
		this.fix_uid = fix_uid;
	}
	public String getFinish_status() {
		return finish_status;
	}
	public void setFinish_status(String finish_status) {
		this.finish_status = finish_status;
	}
	public String getIs_repeathandup() {
		return is_repeathandup;
	}
	public void setIs_repeathandup(String is_repeathandup) {
		this.is_repeathandup = is_repeathandup;
	}
	public String getRewardforusername() {
		return rewardforusername;
	}
	public void setRewardforusername(String rewardforusername) {
		this.rewardforusername = rewardforusername;
	}
	public String getOvertime() {
		return overtime;
	}
	public void setOvertime(String overtime) {
		this.overtime = overtime;
	}
	public String getOvertimestr() {
		return overtimestr;
	}
	public void setOvertimestr(String overtimestr) {
		this.overtimestr = overtimestr;
	}
	public String getFix_username() {
		return fix_username;
	}
	public void setFix_username(String fix_username) {
		this.fix_username = fix_username;
	}

	@Override
	public String toString() {
		return "EverythingWithoutInfo [sid=" + sid + ", chatroom_guid="
				+ chatroom_guid + ", guid=" + guid + ", title=" + title
				+ ", msgcount=" + msgcount + ", user_count=" + user_count
				+ ", rewardscore=" + rewardscore + ", rewardstatus="
				+ rewardstatus + ", create_uid=" + create_uid
				+ ", update_date=" + update_date + ", create_name="
				+ create_name + ", content=" + content + ", style_str="
				+ style_str + ", create_date=" + create_date
				+ ", fix_status=" + fix_status + ", fix_uid=" + fix_uid
				+ ", finish_status=" + finish_status + ", is_repeathandup="
				+ is_repeathandup + ", rewardforusername=" + rewardforusername
				+ ", overtime=" + overtime + ", overtimestr=" + overtimestr
				+ ", fix_username=" + fix_username + "]";
	}
	
	
}
