/*
 * Holds a guid plus five counter values, with the same six field names and String types as the
 * matching fields of ChatMsgInfo, so each can be assigned across by name without conversion.
 * Fields are public and Serializable applies to the whole object.
 */
package com.calnolia.zzchatroom.bean;

import java.io.Serializable;

public class ChatOnlineCountMsgInfo implements Serializable{

    /**
     * Has its own fixed serialVersionUID; changing it makes earlier serialized instances
     * unreadable.
     */
    private static final long serialVersionUID = -5896232261187833447L;
    
    public String guid;
    /**
     * Text, not a number; parse before adding or comparing.
     */
    public String count;
    public String chatquestioncount;
    public String ownchatquestioncount;
    public String unreadmsgcount;
    public String maxqid;
    
    public String getGuid() {
        return guid;
    }
    public void setGuid(String guid) {
        this.guid = guid;
    }
    public String getCount() {
        return count;
    }
    public void setCount(String count) {
        this.count = count;
    }
    public String getChatquestioncount() {
        return chatquestioncount;
    }
    public void setChatquestioncount(String chatquestioncount) {
        this.chatquestioncount = chatquestioncount;
    }
    public String getOwnchatquestioncount() {
        return ownchatquestioncount;
    }
    public void setOwnchatquestioncount(String ownchatquestioncount) {
        this.ownchatquestioncount = ownchatquestioncount;
    }
    public String getUnreadmsgcount() {
        return unreadmsgcount;
    }
    public void setUnreadmsgcount(String unreadmsgcount) {
        this.unreadmsgcount = unreadmsgcount;
    }
    public String getMaxqid() {
        return maxqid;
    }
    public void setMaxqid(String maxqid) {
        this.maxqid = maxqid;
    }

}
