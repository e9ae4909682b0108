/*
 * Serializable holder for two strings, a guid and a message body, with no logic beyond getters and
 * setters.
 */
package com.calnolia.zzchatroom.bean;

import java.io.Serializable;

/**
 * 群组中的隐身信息bean
 */
public class TopicPriBean implements Serializable {
	private String prguid; // 隐身信息的guid
	private String prms; // 隐身消息内容

	public String getPrguid() {
		return prguid;
	}

	public void setPrguid(String prguid) {
		this.prguid = prguid;
	}

	public String getPrms() {
		return prms;
	}

	public void setPrms(String prms) {
		this.prms = prms;
	}

}
