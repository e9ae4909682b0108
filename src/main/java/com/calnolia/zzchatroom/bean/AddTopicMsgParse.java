/*
 * Holds the fields of a chat message in plain String properties, each with one getter and one
 * setter. It has no parsing or formatting logic of its own, so whatever fills it decides what each
 * value looks like.
 */
package com.calnolia.zzchatroom.bean;

public class AddTopicMsgParse {
	/**
	 * Every field starts as null and each getter returns null until its setter is called. No
	 * setter checks, trims or converts its argument, so empty strings and nulls are stored as
	 * given.
	 */
	private String guid;
	private String content;
	private String content_mobile;
	private String content_text;
	
	private String style_str;
	private String senderid;
	private String sendername;
	private String type;
	private String queueid;
	private String createdate;
	private String receiverlist;
	private String receivername;
	private String chatroomguid;
	
	
	
	public String getGuid() {
		return guid;
	}
	public void setGuid(String guid) {
		this.guid = guid;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getContent_mobile() {
		return content_mobile;
	}
	public void setContent_mobile(String content_mobile) {
		this.content_mobile = content_mobile;
	}
	public String getContent_text() {
		return content_text;
	}
	public void setContent_text(String content_text) {
		this.content_text = content_text;
	}
	public String getStyle_str() {
		return style_str;
	}
	public void setStyle_str(String style_str) {
		this.style_str = style_str;
	}
	public String getSenderid() {
		return senderid;
	}
	public void setSenderid(String senderid) {
		this.senderid = senderid;
	}
	public String getSendername() {
		return sendername;
	}
	public void setSendername(String sendername) {
		this.sendername = sendername;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getQueueid() {
		return queueid;
	}
	public void setQueueid(String queueid) {
		this.queueid = queueid;
	}
	public String getCreatedate() {
		return createdate;
	}
	public void setCreatedate(String createdate) {
		this.createdate = createdate;
	}
	public String getReceiverlist() {
		return receiverlist;
	}
	public void setReceiverlist(String receiverlist) {
		this.receiverlist = receiverlist;
	}
	public String getReceivername() {
		return receivername;
	}
	public void setReceivername(String receivername) {
		this.receivername = receivername;
	}
	public String getChatroomguid() {
		return chatroomguid;
	}
	public void setChatroomguid(String chatroomguid) {
		this.chatroomguid = chatroomguid;
	}
	
	
	
	
}
