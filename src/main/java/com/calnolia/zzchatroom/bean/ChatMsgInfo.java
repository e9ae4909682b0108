/*
 * Holds one chat room record with name, identifiers, capacity, state and several counters, and is
 * mapped to a database table named ChatMsgInfo through the xUtils @Table annotation. All fields
 * are public and every value except id is a String, so the getters and setters add no checks and
 * direct field writes behave the same. Instances are Serializable under a fixed serialVersionUID.
 */
package com.calnolia.zzchatroom.bean;

import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;

/** 
 * 描述: 聊天消息解析实体类
 */
@Table(name = "ChatMsgInfo")
public class ChatMsgInfo implements Serializable{
    /**
     * Kept fixed so that streams written before a field is added or removed still deserialize;
     * changing this value makes previously written instances unreadable.
     */
    private static final long serialVersionUID = -1149675918264198485L;
    /**
     * 房间名称
     */
    public String name;
    /**
     * 房间guid
     */
    public String guid;
    /**
     * The only boxed numeric field; it can be null, and unboxing a null id into an int throws
     * NullPointerException.
     */
    public Integer id;
    public String roomid;
    /**
     * 值为"0"时，聊天室房间已满
     */
    public String maxcount;
    public String order_sid;
    public String lastoperatordate;
    /**
     * 值为"1"时，聊天室房间已关闭
     */
    public String closed;
    public String city_name;
    public String province_sid;
    /**
     * 聊天房间人数
     */
    public String count;
    public String type;
    /**
     * 非管理员身份看到的提问数量、已回答信息数量以及已屏蔽信息数量
     */
    public String chatquestioncount;
    /**
     * 管理员身份看到的提问数量、已回答信息数量以及已屏蔽信息数量
     */
    public String ownchatquestioncount;
    /**
     * Counts such as count, unreadmsgcount and maxqid are text; parse them before any arithmetic
     * or numeric comparison.
     */
    public String unreadmsgcount;
    public String maxqid;
    public Integer getId() {
        return id;
    }
    public void setId(Integer id) {
        this.id = id;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getGuid() {
        return guid;
    }
    public void setGuid(String guid) {
        this.guid = guid;
    }
    public String getRoomid() {
        return roomid;
    }
    public void setRoomid(String roomid) {
        this.roomid = roomid;
    }
    /**
     * Test with "0".equals(getMaxcount()) rather than ==, since two equal strings can be different
     * objects; equals on the literal also returns false for null.
     */
    public String getMaxcount() {
        return maxcount;
    }
    public void setMaxcount(String maxcount) {
        this.maxcount = maxcount;
    }
    public String getOrder_sid() {
        return order_sid;
    }
    public void setOrder_sid(String order_sid) {
        this.order_sid = order_sid;
    }
    public String getLastoperatordate() {
        return lastoperatordate;
    }
    public void setLastoperatordate(String lastoperatordate) {
        this.lastoperatordate = lastoperatordate;
    }
    /**
     * "1".equals(getClosed()) is false for null as well as for any other value, so a missing value
     * reads the same as not closed.
     */
    public String getClosed() {
        return closed;
    }
    public void setClosed(String closed) {
        this.closed = closed;
    }
    public String getCity_name() {
        return city_name;
    }
    public void setCity_name(String city_name) {
        this.city_name = city_name;
    }
    public String getProvince_sid() {
        return province_sid;
    }
    public void setProvince_sid(String province_sid) {
        this.province_sid = province_sid;
    }
    public String getCount() {
        return count;
    }
    public void setCount(String count) {
        this.count = count;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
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
    /**
     * Static helper returning the constant; it belongs to the class, not to any instance's data.
     */
    public static long getSerialversionuid() {
        return serialVersionUID;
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
