package com.calnolia.zzchatroom.bean;

import java.io.Serializable;

/**
 * One proxy address from the proxy reply (ipPortInfo, or hostPortInfo with the host in ip).
 */
public class IpPortInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String ip;
    /**
     * port is text and must be parsed to an int before connecting. ip may hold a host name.
     */
    private String port;

    public IpPortInfo() {
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }
}
