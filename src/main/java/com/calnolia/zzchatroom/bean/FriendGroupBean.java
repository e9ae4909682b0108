package com.calnolia.zzchatroom.bean;

import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;

/**
 * 好友分组. Parsed by fastjson from the server's group list and stored through xUtils in the
 * FriendGroupBean table that DatabaseHelper creates; field names are its column names.
 * userliststr is the comma-separated uid list of the group's friends.
 */
@Table(name = "FriendGroupBean")
public class FriendGroupBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private String sid;
    private String name;
    /**
     * count and online_count are text. Parse them before doing arithmetic, and expect null when
     * the server leaves them out.
     */
    private String count;
    private String online_count;
    /**
     * One uid per friend with no spaces, e.g. "1001" for one friend and "1001,1002" for two.
     */
    private String userliststr;
    /**
     * isdelete and type are kept as the server's text, and nothing here reads them.
     */
    private String isdelete;
    private String type;

    public FriendGroupBean() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getUserliststr() {
        return userliststr;
    }

    public void setUserliststr(String userliststr) {
        this.userliststr = userliststr;
    }

    public String getIsdelete() {
        return isdelete;
    }

    public void setIsdelete(String isdelete) {
        this.isdelete = isdelete;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
