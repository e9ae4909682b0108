/*
 * Holds one response for a question list, filled by parseJson through fastjson's mapping of JSON
 * keys onto the matching properties. Every field, including the counts and the first and last
 * flags, stays a string. questionlist is kept raw, so its items must be parsed separately.
 */
package com.calnolia.zzchatroom.bean;

import com.alibaba.fastjson.JSON;

public class TopicQuestPublic {
	private String questioncount;// 特定类型的微咨询总数
	private String isfirst; // 是否是第一次请求
	private String islast;// 是否是最后一页
	private String maxqueueid; // 当前的最大siqnQueueid
	private String questionlist;

	public String getQuestioncount() {
		return questioncount;
	}

	public void setQuestioncount(String questioncount) {
		this.questioncount = questioncount;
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

	public String getMaxqueueid() {
		return maxqueueid;
	}

	public void setMaxqueueid(String maxqueueid) {
		this.maxqueueid = maxqueueid;
	}

	public String getQuestionlist() {
		return questionlist;
	}

	public void setQuestionlist(String questionlist) {
		this.questionlist = questionlist;
	}

	public static TopicQuestPublic parseJson(String  jsonStr){
		// This instance is overwritten on the next line, so the result is only what
		// JSON.parseObject returns.
		TopicQuestPublic respone = new TopicQuestPublic();
		respone = JSON.parseObject(jsonStr, TopicQuestPublic.class);
		return respone;
	}
}
