/*
 * Carries one page of chat results: an EverythingChatInfo, an array of ContentMobileInfo messages,
 * and the isshowmore flag ("yes" or "no") that tells whether another page exists. Values are only
 * set and read here; nothing is converted.
 */
package com.calnolia.zzchatroom.bean;

import java.io.Serializable;

/**
 * 聊天每页返回数组对象
 */
public class EveryChatInfo implements Serializable{
	private static final long serialVersionUID = -4803382117474865375L;
	//聊天对象
	private EverythingChatInfo chatquestioninfo;
	//聊天信息
	private ContentMobileInfo[] msgs;
	//是否有下一页（yes，no）
	private String isshowmore;


	
	public EverythingChatInfo getChatquestioninfo() {
		return chatquestioninfo;
	}
	public void setChatquestioninfo(EverythingChatInfo chatquestioninfo) {
		this.chatquestioninfo = chatquestioninfo;
	}
	public ContentMobileInfo[] getMsgs() {
		return msgs;
	}
	public void setMsgs(ContentMobileInfo[] msgs) {
		this.msgs = msgs;
	}
	public String getIsshowmore() {
		return isshowmore;
	}
	public void setIsshowmore(String isshowmore) {
		this.isshowmore = isshowmore;
	}
}
