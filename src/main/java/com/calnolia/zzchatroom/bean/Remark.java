/*
 * Holds a guid and the guid of a chat room as two plain string fields with getters and setters.
 */
package com.calnolia.zzchatroom.bean;

public class Remark {
    private String guid;
    /**聊天室guid*/
    private String chatroomguid;

    public String getChatroomguid() {
        return chatroomguid;
    }

    public void setChatroomguid(String chatroomguid) {
        this.chatroomguid = chatroomguid;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }
}
