/*
 * Four strings describing the other side of a session and its id, set by setter name. Nothing is
 * validated, so fields that are never set stay null, and callers must check them before building a
 * history row or opening the session.
 */
package com.calnolia.zzchatroom.bean;

import java.io.Serializable;

/**
 * A private chat session to restore after login (the "pcs" list).
 */
public class TopicQuestRebuild implements Serializable {
    private static final long serialVersionUID = 1L;

    private String userid;
    private String username;
    private String headicon;
    private String guid;

    public TopicQuestRebuild() {
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getHeadicon() {
        return headicon;
    }

    public void setHeadicon(String headicon) {
        this.headicon = headicon;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }
}
