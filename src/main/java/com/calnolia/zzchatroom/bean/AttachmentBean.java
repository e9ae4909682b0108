/*
 * Holds one attachment row of a message: remote source and thumbnail, type, sid, width and height
 * as text, md5, local path and the sid of its message. xUtils builds it through the no-argument
 * constructor and fills it through the accessors. Renaming a field therefore changes the column it
 * is stored in.
 */
package com.calnolia.zzchatroom.bean;

import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;

/**
 * 附件 (image/file of a sent or received message), stored through xUtils in the AttachmentBean
 * table that DatabaseHelper creates; field names are its column names. nativepath is the local copy.
 */
@Table(name = "AttachmentBean")
public class AttachmentBean implements Serializable {
    /**
     * Fixed so that serialized copies stay readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The table's key; xUtils uses a field named id as the key when no other is annotated.
     */
    private int id;
    private String src;
    private String thumbsrc;
    private String type;
    private String sid;
    /**
     * Width and height are kept as strings, so callers must parse them before using them as sizes.
     */
    private String width;
    private String height;
    private String md5;
    private String nativepath;
    /**
     * Ties each row to its message by sid, so one message can own several attachment rows.
     */
    private String messagesid;

    public AttachmentBean() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getThumbsrc() {
        return thumbsrc;
    }

    public void setThumbsrc(String thumbsrc) {
        this.thumbsrc = thumbsrc;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getNativepath() {
        return nativepath;
    }

    public void setNativepath(String nativepath) {
        this.nativepath = nativepath;
    }

    public String getMessagesid() {
        return messagesid;
    }

    public void setMessagesid(String messagesid) {
        this.messagesid = messagesid;
    }
}
