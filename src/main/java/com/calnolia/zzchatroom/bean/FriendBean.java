/*
 * A plain friend record that both fastjson and the xUtils table mapping fill by matching field and
 * accessor names. Renaming a field therefore changes both the JSON key it reads and the column it
 * maps to. Every value except id is text, so presence flags, state and group ids are compared as
 * strings.
 */
package com.calnolia.zzchatroom.bean;

import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;

import java.io.Serializable;

/**
 * 好友. Parsed by fastjson from the server's friend list ("gu") and stored through xUtils in the
 * FriendBean table that DatabaseHelper creates; field names are its column names.
 * lastChatMessage is only shown in the list and has no column.
 */
@Table(name = "FriendBean")
public class FriendBean implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Held as an int while every other field is a string; it is separate from uid, which is the
     * server's user id.
     */
    private int id;
    private String uid;
    private String username;
    private String nickname;
    private String headicon;
    /**
     * The presence flags are the server's strings, not booleans, so callers test them against text
     * values.
     */
    private String isonline;
    private String isonpc;
    private String isonmobile;
    private String state;
    private String groupid;
    @Transient
    private String lastChatMessage;

    /**
     * The public no-argument constructor is what both reflective fills rely on to create
     * instances.
     */
    public FriendBean() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getHeadicon() {
        return headicon;
    }

    public void setHeadicon(String headicon) {
        this.headicon = headicon;
    }

    public String getIsonline() {
        return isonline;
    }

    public void setIsonline(String isonline) {
        this.isonline = isonline;
    }

    public String getIsonpc() {
        return isonpc;
    }

    public void setIsonpc(String isonpc) {
        this.isonpc = isonpc;
    }

    public String getIsonmobile() {
        return isonmobile;
    }

    public void setIsonmobile(String isonmobile) {
        this.isonmobile = isonmobile;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getGroupid() {
        return groupid;
    }

    public void setGroupid(String groupid) {
        this.groupid = groupid;
    }

    public String getLastChatMessage() {
        return lastChatMessage;
    }

    public void setLastChatMessage(String lastChatMessage) {
        this.lastChatMessage = lastChatMessage;
    }
}
