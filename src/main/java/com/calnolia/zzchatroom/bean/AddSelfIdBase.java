package com.calnolia.zzchatroom.bean;

import java.io.Serializable;

/**
 * Base of the beans xUtils stores in tables it creates itself (UserInfo, ResponLogin): holds the
 * auto-increment primary key "id".
 */
public class AddSelfIdBase implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * This is 0 until a value is assigned. Both subclasses share this key.
     */
    private int id;

    public AddSelfIdBase() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
