/*
 * Plain string holder for a topic's header data: sid, GUID, name, creator, creation date, user and
 * message counts, reward details and content_mobile. It has one getter and setter per field and no
 * other logic.
 */
package com.calnolia.zzchatroom.bean;

public class TopicHead {

	/**
	 * No field is initialized, so each getter returns null until its setter has run.
	 */
	private String sid;
	private String topic_guid;
	private String topic_name;
	private String create_uid;
	private String create_date;
	/**
	 * Counts are held as text, so callers must parse them before doing arithmetic and must allow
	 * for null.
	 */
	private String user_count;
	private String msgcount;

	// 悬赏分数
	private String rewardscore;

	// 悬赏开始时间
	private String rewardstarttime;

	// 悬赏结束时间
	private String rewardendtime;

	// 悬赏人姓名
	private String rewardforusername;

	private String content_mobile;

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getTopic_guid() {
		return topic_guid;
	}

	public void setTopic_guid(String topic_guid) {
		this.topic_guid = topic_guid;
	}

	public String getTopic_name() {
		return topic_name;
	}

	public void setTopic_name(String topic_name) {
		this.topic_name = topic_name;
	}

	public String getCreate_uid() {
		return create_uid;
	}

	public void setCreate_uid(String create_uid) {
		this.create_uid = create_uid;
	}

	public String getCreate_date() {
		return create_date;
	}

	public void setCreate_date(String create_date) {
		this.create_date = create_date;
	}

	public String getUser_count() {
		return user_count;
	}

	public void setUser_count(String user_count) {
		this.user_count = user_count;
	}

	public String getMsgcount() {
		return msgcount;
	}

	public void setMsgcount(String msgcount) {
		this.msgcount = msgcount;
	}

	public String getRewardscore() {
		return rewardscore;
	}

	public void setRewardscore(String rewardscore) {
		this.rewardscore = rewardscore;
	}

	public String getRewardstarttime() {
		return rewardstarttime;
	}

	public void setRewardstarttime(String rewardstarttime) {
		this.rewardstarttime = rewardstarttime;
	}

	public String getRewardendtime() {
		return rewardendtime;
	}

	public void setRewardendtime(String rewardendtime) {
		this.rewardendtime = rewardendtime;
	}

	public String getRewardforusername() {
		return rewardforusername;
	}

	public void setRewardforusername(String rewardforusername) {
		this.rewardforusername = rewardforusername;
	}

	public String getContent_mobile() {
		return content_mobile;
	}

	public void setContent_mobile(String content_mobile) {
		this.content_mobile = content_mobile;
	}

}
