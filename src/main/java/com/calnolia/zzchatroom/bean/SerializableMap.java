/*
 * Puts a map inside a Serializable holder so it can be placed into a Bundle. Serializing it still
 * needs every value in the map to be serializable.
 */
package com.calnolia.zzchatroom.bean;

import java.io.Serializable;
import java.util.Map;

/**
 * Carries a message map through a Bundle.
 */
public class SerializableMap implements Serializable {
    private static final long serialVersionUID = 1L;

    private Map<String, Object> map;

    public SerializableMap() {
    }

    public Map<String, Object> getMap() {
        return map;
    }

    public void setMap(Map<String, Object> map) {
        this.map = map;
    }
}
