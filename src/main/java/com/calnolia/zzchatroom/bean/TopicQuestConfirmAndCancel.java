/*
 * Serializable value object for a command passed between a sender and a receiver. It is built
 * either all at once through the eight-argument constructor or field by field through the setters.
 * The three DELETE_ constants are fixed string codes. This class never reads them and never
 * validates any field, so all checking is left to callers.
 */
package com.calnolia.zzchatroom.bean;

import java.io.Serializable;

/**
 * 邀请确认和取消
 * 
 */
public class TopicQuestConfirmAndCancel implements Serializable {
	/**
	 * Fixed so that serialized instances do not depend on a compiler-computed identifier.
	 */
	private static final long serialVersionUID = 1L;

	// 删除群组，群聊天框的消息
	public static final String DELETE_CHATROOMMSG = "13";
	// delete topic
	public static final String DELETE_TOPICMSG = "14";
	// my default topic deleteall
	public static final String DELETE_EVERYMSG = "15";
	private String sendrid;
	private String receiverid;
	private String commandtype;
	private String createdate;
	private String guid;
	private String remark;
	private String sendername;
	private String sid;
	/**
	 * Arguments are assigned in declaration order, sendrid first and sid last, with no checks, so
	 * swapping two of the eight strings compiles silently.
	 */
	public TopicQuestConfirmAndCancel(String sendrid, String receiverid,
			String commandtype, String createdate, String guid, String remark,
			String sendername, String sid) {
		super();
		this.sendrid = sendrid;
		this.receiverid = receiverid;
		this.commandtype = commandtype;
		this.createdate = createdate;
		this.guid = guid;
		this.remark = remark;
		this.sendername = sendername;
		this.sid = sid;
	}
	/**
	 * Leaves every field null, for code that fills the object through the setters.
	 */
	public TopicQuestConfirmAndCancel() {
		super();
	}
	public String getSendrid() {
		return sendrid;
	}
	public void setSendrid(String sendrid) {
		this.sendrid = sendrid;
	}
	public String getReceiverid() {
		return receiverid;
	}
	public void setReceiverid(String receiverid) {
		this.receiverid = receiverid;
	}
	public String getCommandtype() {
		return commandtype;
	}
	public void setCommandtype(String commandtype) {
		this.commandtype = commandtype;
	}
	public String getCreatedate() {
		return createdate;
	}
	public void setCreatedate(String createdate) {
		this.createdate = createdate;
	}
	public String getGuid() {
		return guid;
	}
	public void setGuid(String guid) {
		this.guid = guid;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public String getSendername() {
		return sendername;
	}
	public void setSendername(String sendername) {
		this.sendername = sendername;
	}
	public String getSid() {
		return sid;
	}
	public void setSid(String sid) {
		this.sid = sid;
	}
}
