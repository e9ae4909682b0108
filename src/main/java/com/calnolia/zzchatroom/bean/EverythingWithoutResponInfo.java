/*
 * Holds the three string fields of the reply to an order operation. Its no-argument constructor
 * and setters let a JSON binder fill each field by its key name.
 */
package com.calnolia.zzchatroom.bean;

import java.io.Serializable;

/**
 * 挂单操作的返回 {"status","data","msg"}.
 */
public class EverythingWithoutResponInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * All three stay null until their setters run; this class checks and converts nothing.
     */
    private String status;
    private String data;
    private String msg;

    public EverythingWithoutResponInfo() {
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
