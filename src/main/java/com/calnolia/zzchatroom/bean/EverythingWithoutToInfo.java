/*
 * Wraps the order list reply as one array of EverythingWithoutInfo entries, set by setter name.
 */
package com.calnolia.zzchatroom.bean;

import java.io.Serializable;

/**
 * 挂单列表的返回 {"list":[...]}.
 */
public class EverythingWithoutToInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Null until setList runs, so callers must check it before iterating.
     */
    private EverythingWithoutInfo[] list;

    public EverythingWithoutToInfo() {
    }

    public EverythingWithoutInfo[] getList() {
        return list;
    }

    public void setList(EverythingWithoutInfo[] list) {
        this.list = list;
    }
}
