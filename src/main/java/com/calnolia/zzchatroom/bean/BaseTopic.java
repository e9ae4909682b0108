/*
 * Carries the outer envelope of a topic reply as three strings. Callers test status and parse data
 * themselves, and status is compared as text such as "true", not as a boolean.
 */
package com.calnolia.zzchatroom.bean;

import java.io.Serializable;

/**
 * Generic topic reply {"status":"true|false","data":...,"msg":...}; data keeps nested JSON as text.
 */
public class BaseTopic implements Serializable {
    private static final long serialVersionUID = 1L;

    private String status;
    private String data;
    private String msg;

    public BaseTopic() {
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
