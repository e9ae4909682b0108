/*
 * One category with its rooms, filled by setters from the parsed push. Name, guid, type and
 * createdate are plain strings, and the rooms are an ArrayList of ChatroomInfo.
 */
package com.calnolia.zzchatroom.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One chat room category of the server's global push (ResponPublicMsg).
 */
public class ResponCategoryMsg implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String guid;
    private String type;
    private String createdate;
    /**
     * Null until setChatroomInfos runs, so callers check it before iterating. The getter returns
     * this same list, so changes made through it change the category itself.
     */
    private ArrayList<ChatroomInfo> chatroomInfos;

    public ResponCategoryMsg() {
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCreatedate() {
        return createdate;
    }

    public void setCreatedate(String createdate) {
        this.createdate = createdate;
    }

    public ArrayList<ChatroomInfo> getChatroomInfos() {
        return chatroomInfos;
    }

    public void setChatroomInfos(ArrayList<ChatroomInfo> chatroomInfos) {
        this.chatroomInfos = chatroomInfos;
    }
}
