package com.calnolia.zzchatroom.bean;

import java.io.Serializable;

/**
 * Friend count and online count of one friend group (the "goc" list of the status reply).
 */
public class GroupFriendOnlineCount implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * sid identifies the friend group. count and online_count arrive as text and need parsing
     * before any arithmetic.
     */
    private String sid;
    private String count;
    private String online_count;

    public GroupFriendOnlineCount() {
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getOnline_count() {
        return online_count;
    }

    public void setOnline_count(String online_count) {
        this.online_count = online_count;
    }
}
