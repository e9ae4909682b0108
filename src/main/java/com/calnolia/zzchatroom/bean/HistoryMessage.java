/*
 * A mutable summary of one conversation that xUtils reads and writes through its field names.
 * Every field except id is text, so counts, dates and flags are strings that callers must parse or
 * compare. The tab finds a row by receiverId or guid together with msgType, and updates
 * lastChatDate, lastChatContent and unReadCount on each new message.
 */
package com.calnolia.zzchatroom.bean;

import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;

/**
 * 消息对话历史 (one row per private chat / ask session in the "消息" tab).
 * Stored through xUtils in the HistoryMessage table that DatabaseHelper creates; field names are its column names.
 * msgType "1" = single chat with a friend, "2" = private chat session.
 */
@Table(name = "HistoryMessage")
public class HistoryMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The only int field; it is separate from receiverId and guid.
     */
    private int id;
    private String chatPersons;
    /**
     * A text date, so ordering rows by it as text only matches time order when every value has the
     * same fixed format.
     */
    private String lastChatDate;
    private String lastChatContent;
    private String receiverName;
    private String receiverId;
    /**
     * Kept as a string, so a caller that increments it parses it first: "3" becomes 4 through
     * Integer.parseInt plus one, then is written back as "4".
     */
    private String unReadCount;
    private String headIconName;
    /**
     * Stored as text rather than a boolean, so whether a row is shown depends on the exact string
     * callers compare it with.
     */
    private String isDisplay;
    private String msgType;
    private String guid;

    public HistoryMessage() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getChatPersons() {
        return chatPersons;
    }

    public void setChatPersons(String chatPersons) {
        this.chatPersons = chatPersons;
    }

    public String getLastChatDate() {
        return lastChatDate;
    }

    public void setLastChatDate(String lastChatDate) {
        this.lastChatDate = lastChatDate;
    }

    public String getLastChatContent() {
        return lastChatContent;
    }

    public void setLastChatContent(String lastChatContent) {
        this.lastChatContent = lastChatContent;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public String getUnReadCount() {
        return unReadCount;
    }

    public void setUnReadCount(String unReadCount) {
        this.unReadCount = unReadCount;
    }

    public String getHeadIconName() {
        return headIconName;
    }

    public void setHeadIconName(String headIconName) {
        this.headIconName = headIconName;
    }

    public String getIsDisplay() {
        return isDisplay;
    }

    public void setIsDisplay(String isDisplay) {
        this.isDisplay = isDisplay;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }
}
