package com.calnolia.zzchatroom.bean;

import java.io.Serializable;

/**
 * One member (user id in guid) of a chat room role list in OsUserInfo.
 */
public class OsChatInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * guid is null until set, and no other field identifies the member.
     */
    private String guid;

    public OsChatInfo() {
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }
}
