/*
 * Serializable base for chat messages. It holds sender and receiver ids and names, the message
 * type, the creation date, a head icon, and per-message file transfer state: progress, fileStatus
 * and isTimeout. Fields are public and also have getters and setters, so callers may set them
 * either way. The content_mobile payload carries the xUtils @Transient annotation, which leaves it
 * out of database columns. That annotation has no effect on Java serialization.
 */
package com.calnolia.zzchatroom.interfaces;

import com.lidroid.xutils.db.annotation.Transient;
import com.calnolia.zzchatroom.bean.BaseMsgInfo;

import java.io.Serializable;

/**
 * @Description 消息体基础类
 */
public class BaseZZChatMsg implements Serializable {

    public String senderid;
    public String sendername;
    public String receiverid;
    public String receivername;
    public String msgType;
    public String createdate;
    public String headicon;
    /**
     * No range is enforced for progress or the status flags; any int is stored as given.
     */
    public int progress;

    public int getFileStatus() {
        return fileStatus;
    }

    public void setFileStatus(int fileStatus) {
        this.fileStatus = fileStatus;
    }

    public int fileStatus;
    public int isTimeout;

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * Because it is not mapped to a column, a message read back from the database does not carry
     * this payload until it is set again.
     */
    @Transient
    public BaseMsgInfo content_mobile;

    public BaseMsgInfo getContent_mobile() {
        return content_mobile;
    }

    public void setContent_mobile(BaseMsgInfo content_mobile) {
        this.content_mobile = content_mobile;
    }

    public String getReceiverid() {
        return receiverid;
    }

    public void setReceiverid(String receiverid) {
        this.receiverid = receiverid;
    }

    public String getReceivername() {
        return receivername;
    }

    public void setReceivername(String receivername) {
        this.receivername = receivername;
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

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getCreatedate() {
        return createdate;
    }

    public void setCreatedate(String createdate) {
        this.createdate = createdate;
    }

    public String getHeadicon() {
        return headicon;
    }

    public void setHeadicon(String headicon) {
        this.headicon = headicon;
    }

    public int getIsTimeout() {
        return isTimeout;
    }

    public void setIsTimeout(int isTimeout) {
        this.isTimeout = isTimeout;
    }


}
