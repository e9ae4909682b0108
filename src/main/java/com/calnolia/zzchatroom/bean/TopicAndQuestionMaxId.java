/*
 * Holds the latest topic and question GUID and queue-id markers, plus a topicmsgs string, as one
 * record that xUtils persists in a table named TopicAndQuestionMaxId through the @Table mapping.
 * Every value except id is kept as text, and the class has no logic beyond a getter and a setter
 * for each field.
 */
package com.calnolia.zzchatroom.bean;

import com.lidroid.xutils.db.annotation.Table;

@Table(name = "TopicAndQuestionMaxId")
public class TopicAndQuestionMaxId {
	private String topicmsgmaxtopicguid;
	private Integer id;
	private String topicmsgmaxqueueid;
	/**
	 * Unlike its accessors getQuestionmsgmaxguid and setQuestionmsgmaxguid, this field name begins
	 * with a capital Q.
	 */
	private String Questionmsgmaxguid;
	private String questionmsgmaxqueueid;
	private String topicmsgs;
	
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public String getTopicmsgmaxtopicguid() {
		return topicmsgmaxtopicguid;
	}
	public void setTopicmsgmaxtopicguid(String topicmsgmaxtopicguid) {
		this.topicmsgmaxtopicguid = topicmsgmaxtopicguid;
	}

	public String getTopicmsgmaxqueueid() {
		return topicmsgmaxqueueid;
	}
	public void setTopicmsgmaxqueueid(String topicmsgmaxqueueid) {
		this.topicmsgmaxqueueid = topicmsgmaxqueueid;
	}
	public String getQuestionmsgmaxguid() {
		return Questionmsgmaxguid;
	}
	public void setQuestionmsgmaxguid(String questionmsgmaxguid) {
		Questionmsgmaxguid = questionmsgmaxguid;
	}
	public String  getQuestionmsgmaxqueueid() {
		return questionmsgmaxqueueid;
	}
	public void setQuestionmsgmaxqueueid(String questionmsgmaxqueueid) {
		this.questionmsgmaxqueueid = questionmsgmaxqueueid;
	}
	public String getTopicmsgs() {
		return topicmsgs;
	}
	public void setTopicmsgs(String topicmsgs) {
		this.topicmsgs = topicmsgs;
	}
}
