/*
 * Holds one chat room's descriptive record, with all fields private and String-typed, reached only
 * through its accessors, and Serializable under a fixed serialVersionUID. Its field names are
 * camelCase where ChatMsgInfo uses underscores (orderSid versus order_sid), and it has address and
 * adminGroupSid, which ChatMsgInfo lacks, so moving data between the two means mapping each field
 * by hand.
 */
package com.calnolia.zzchatroom.bean;

import java.io.Serializable;

/** 
 * 描述: 聊天房间
 */
public class ChatroomInfo implements Serializable{
    private static final long serialVersionUID = 4787384382473732986L;
    /**
     * 聊天房间name
     */
    private String name;
    /**
     * 聊天房间id
     */
    private String roomid;
    /**
     * 聊天房间guid
     */
    private String guid;
    /**
     * 聊天房间里的人数
     */
    private String count;
    /**
     * 最大容纳人数
     */
    private String maxcount;
    /**
     * 聊天房间的地址
     */
    private String address;
    /**
     * 聊天房间订单号
     */
    private String orderSid;
    /**
     * 贴吧管理组guid
     */
    private String adminGroupSid;
    private String lastoperatordate;
    /**
     * 1-关闭
     */
    private String closed;
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getRoomid() {
        return roomid;
    }
    public void setRoomid(String roomid) {
        this.roomid = roomid;
    }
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
    /**
     * Returned as text; parse it together with getCount() before comparing the two numerically.
     */
    public String getMaxcount() {
        return maxcount;
    }
    public void setMaxcount(String maxcount) {
        this.maxcount = maxcount;
    }
    public String getAddress() {
        return address;
    }
    public void setAddress(String address) {
        this.address = address;
    }
    public String getOrderSid() {
        return orderSid;
    }
    public void setOrderSid(String orderSid) {
        this.orderSid = orderSid;
    }
    public String getAdminGroupSid() {
        return adminGroupSid;
    }
    public void setAdminGroupSid(String adminGroupSid) {
        this.adminGroupSid = adminGroupSid;
    }
    public String getLastoperatordate() {
        return lastoperatordate;
    }
    public void setLastoperatordate(String lastoperatordate) {
        this.lastoperatordate = lastoperatordate;
    }
    /**
     * Holds text, so test with "1".equals(getClosed()), which is false for null as well as for any
     * other value.
     */
    public String getClosed() {
        return closed;
    }
    public void setClosed(String closed) {
        this.closed = closed;
    }
}
