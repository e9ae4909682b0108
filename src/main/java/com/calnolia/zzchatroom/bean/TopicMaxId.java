/*
 * Plain record stored through the xUtils @Table annotation, pairing a maxsid string with a usersid
 * string, with no logic beyond its field accessors.
 */
package com.calnolia.zzchatroom.bean;

import com.lidroid.xutils.db.annotation.Table;

/**
 * 记录请求群资料，群消息的最大id
 * 
 */
@Table(name = "TopicMaxId")
public class TopicMaxId {
	private Integer id;
	private String maxsid;
	private String usersid;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getMaxsid() {
		return maxsid;
	}

	public void setMaxsid(String maxsid) {
		this.maxsid = maxsid;
	}

	public String getUsersid() {
		return usersid;
	}

	public void setUsersid(String usersid) {
		this.usersid = usersid;
	}
}
