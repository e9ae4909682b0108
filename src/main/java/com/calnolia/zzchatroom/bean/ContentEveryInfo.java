/*
 * Holds one chat topic as a plain serializable record: identifiers, title, creator, reward flag
 * and score, and a finish status, all kept as strings. Only the title is changed on the way out,
 * so getTitle returns a decoded form while the stored field and toString keep the raw value.
 */
package com.calnolia.zzchatroom.bean;

import com.calnolia.zzchatroom.util.StrDecodeAndEncod;

import java.io.Serializable;

/**
 * 基本聊天对象
 */
public class ContentEveryInfo implements Serializable {
	/**
	 * Fixed, so serialized instances stay readable as long as the field set stays compatible.
	 */
	private static final long serialVersionUID = 8568030515827975272L;

	private String guid;//聊天id
	private String title;//聊天标题
	private String create_uid;//发起人id
	private String create_username;//发起人名称
	private String rewardstatus;//是否有悬赏(yes,no)
	private String rewardscore;//悬赏分数
	private String finish_status;

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getTitle() {
		// The field holds the title exactly as set, and each call decodes it through
		// StrDecodeAndEncod.decodeTwo. Passing a value read from getTitle back into setTitle
		// therefore stores the decoded form.
		return StrDecodeAndEncod.decodeTwo(title);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCreate_uid() {
		return create_uid;
	}

	public void setCreate_uid(String create_uid) {
		this.create_uid = create_uid;
	}

	public String getCreate_username() {
		return create_username;
	}

	public void setCreate_username(String create_username) {
		this.create_username = create_username;
	}

	public String getRewardstatus() {
		return rewardstatus;
	}

	public void setRewardstatus(String rewardstatus) {
		this.rewardstatus = rewardstatus;
	}

	public String getRewardscore() {
		return rewardscore;
	}

	public void setRewardscore(String rewardscore) {
		this.rewardscore = rewardscore;
	}

	public String getFinish_status() {
		return finish_status;
	}

	public void setFinish_status(String finish_status) {
		this.finish_status = finish_status;
	}

	@Override
	public String toString() {
		// Prints the raw title field, not the decoded value that getTitle returns.
		return "ContentEveryInfo [guid=" + guid + ", title=" + title
				+ ", create_uid=" + create_uid + ", create_username="
				+ create_username + ", rewardstatus=" + rewardstatus
				+ ", rewardscore=" + rewardscore + ", finish_status="
				+ finish_status + "]";
	}

	
	
}
