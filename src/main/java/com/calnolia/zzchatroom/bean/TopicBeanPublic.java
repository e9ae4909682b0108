/*
 * Envelope of a topic-list reply as mapped by TopicBean.parseJSON. It carries paging counts and
 * flags alongside topicList, which holds the topic array as JSON text.
 */
package com.calnolia.zzchatroom.bean;

public class TopicBeanPublic {
	
	private String topiccount;
	private String isfirst;
	private String islast;
	private String topiclistmaxsid;
	private String msgmaxqueueid;
	/**
	 * Of this class's fields, parseJSON reads only this one. It parses the value a second time to
	 * get the TopicBean list.
	 */
	private String topicList;
	

	

	
	public String getTopiccount() {
		return topiccount;
	}
	public void setTopiccount(String topiccount) {
		this.topiccount = topiccount;
	}
	public String getIsfirst() {
		return isfirst;
	}
	public void setIsfirst(String isfirst) {
		this.isfirst = isfirst;
	}
	public String getIslast() {
		return islast;
	}
	public void setIslast(String islast) {
		this.islast = islast;
	}
	
	public String getTopiclistmaxsid() {
		return topiclistmaxsid;
	}
	public void setTopiclistmaxsid(String topiclistmaxsid) {
		this.topiclistmaxsid = topiclistmaxsid;
	}
	
	public String getMsgmaxqueueid() {
		return msgmaxqueueid;
	}
	public void setMsgmaxqueueid(String msgmaxqueueid) {
		this.msgmaxqueueid = msgmaxqueueid;
	}	

	public String getTopicList() {
		return topicList;
	}
	public void setTopicList(String topicList) {
		this.topicList = topicList;
	}
}
