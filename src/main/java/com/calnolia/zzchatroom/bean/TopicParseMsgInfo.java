/*
 * Single-field holder for the taqms string, with only a getter and setter.
 */
package com.calnolia.zzchatroom.bean;

/**
 * 群聊接口返回的msg中的content内容解析后的topicinfo
 */
public class TopicParseMsgInfo {
	/**
	 * tag标签，定义标记属性
	 */
	private String taqms;

	public String getTaqms() {
		return taqms;
	}

	public void setTaqms(String taqms) {
		this.taqms = taqms;
	}
}
