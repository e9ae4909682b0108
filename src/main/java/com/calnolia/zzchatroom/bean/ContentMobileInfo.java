/*
 * Holds one chat message as decoded from the server's JSON, with every scalar field kept as a
 * string, including dates and flags. fastjson fills it through the no-argument constructor and the
 * setters, so each accessor name must match its JSON key. toString prints the main keys for
 * logging and leaves out headicon, receivername and questionmodellist.
 */
package com.calnolia.zzchatroom.bean;

import java.io.Serializable;

/**
 * A chat message as the server sends it (parsed by fastjson): the message keys plus isQue and the
 * questions (挂单) it belongs to in questionmodellist.
 */
public class ContentMobileInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String guid;
    /**
     * The message body, kept as raw text rather than as a nested object.
     */
    private String content_mobile;
    private String type;
    private String headicon;
    private String senderid;
    private String sendername;
    private String queueid;
    /**
     * Kept as sent; any ordering by it is string order unless a caller parses it.
     */
    private String createdate;
    private String receivername;
    private String receiverid;
    private String chatroomguid;
    /**
     * A string flag, so callers compare text rather than test a boolean.
     */
    private String isQue;
    /**
     * Stays null when the JSON has no such key, so callers must check before iterating.
     */
    private ContentEveryInfo[] questionmodellist;

    public ContentMobileInfo() {
    }

    @Override
    public String toString() {
        // Null fields print as null, so the output shows which keys were missing.
        return "ContentMobileInfo{guid='" + guid + "', type='" + type + "', senderid='" + senderid
                + "', sendername='" + sendername + "', receiverid='" + receiverid + "', queueid='" + queueid
                + "', createdate='" + createdate + "', chatroomguid='" + chatroomguid + "', isQue='" + isQue
                + "', content_mobile='" + content_mobile + "'}";
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getContent_mobile() {
        return content_mobile;
    }

    public void setContent_mobile(String content_mobile) {
        this.content_mobile = content_mobile;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getHeadicon() {
        return headicon;
    }

    public void setHeadicon(String headicon) {
        this.headicon = headicon;
    }

    public String getSenderid() {
        return senderid;
    }

    public void setSenderid(String senderid) {
        this.senderid = senderid;
    }

    public String getSendername() {
        return sendername;
    }

    public void setSendername(String sendername) {
        this.sendername = sendername;
    }

    public String getQueueid() {
        return queueid;
    }

    public void setQueueid(String queueid) {
        this.queueid = queueid;
    }

    public String getCreatedate() {
        return createdate;
    }

    public void setCreatedate(String createdate) {
        this.createdate = createdate;
    }

    public String getReceivername() {
        return receivername;
    }

    public void setReceivername(String receivername) {
        this.receivername = receivername;
    }

    public String getReceiverid() {
        return receiverid;
    }

    public void setReceiverid(String receiverid) {
        this.receiverid = receiverid;
    }

    public String getChatroomguid() {
        return chatroomguid;
    }

    public void setChatroomguid(String chatroomguid) {
        this.chatroomguid = chatroomguid;
    }

    public String getIsQue() {
        return isQue;
    }

    public void setIsQue(String isQue) {
        this.isQue = isQue;
    }

    /**
     * Returns the array itself, so changes the caller makes to its elements show in this bean.
     */
    public ContentEveryInfo[] getQuestionmodellist() {
        return questionmodellist;
    }

    public void setQuestionmodellist(ContentEveryInfo[] questionmodellist) {
        this.questionmodellist = questionmodellist;
    }
}
