/*
 * A three-string value that the adapter reads for each row: the other side's name, the last text
 * and its time, all set after construction through setters.
 */
package com.calnolia.zzchatroom.bean;

import java.io.Serializable;

/**
 * One line of a chat shown by MsgChatAdapter.
 */
public class MessageBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private String receiverName;
    private String lastContactContent;
    /**
     * The time is kept as text, so it is shown as given; this class formats and checks nothing.
     */
    private String lastContactTime;

    public MessageBean() {
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public String getLastContactContent() {
        return lastContactContent;
    }

    public void setLastContactContent(String lastContactContent) {
        this.lastContactContent = lastContactContent;
    }

    public String getLastContactTime() {
        return lastContactTime;
    }

    public void setLastContactTime(String lastContactTime) {
        this.lastContactTime = lastContactTime;
    }
}
