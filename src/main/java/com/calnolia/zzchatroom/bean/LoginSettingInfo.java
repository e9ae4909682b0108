/*
 * A server entry that is bound from JSON by setter name, or built by hand through the
 * four-argument constructor. It is then written back to JSON for storage, and the no-argument
 * constructor lets it be read again.
 */
package com.calnolia.zzchatroom.bean;

import java.io.Serializable;

/**
 * One selectable server of the login settings (loadBalanceItem of the proxy reply); saved as JSON
 * in the "serverAddress" preferences.
 */
public class LoginSettingInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String zid;
    private String type;
    private String show;
    private String host;
    private String isp;
    /**
     * Held as one string; this class does no splitting or number parsing.
     */
    private String ports;

    public LoginSettingInfo() {
    }

    /**
     * Sets only zid, show, host and ports; type and isp stay null, so an entry made here has no
     * values for them when written out.
     */
    public LoginSettingInfo(String zid, String show, String host, String ports) {
        this.zid = zid;
        this.show = show;
        this.host = host;
        this.ports = ports;
    }

    public String getZid() {
        return zid;
    }

    public void setZid(String zid) {
        this.zid = zid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getShow() {
        return show;
    }

    public void setShow(String show) {
        this.show = show;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getIsp() {
        return isp;
    }

    public void setIsp(String isp) {
        this.isp = isp;
    }

    public String getPorts() {
        return ports;
    }

    public void setPorts(String ports) {
        this.ports = ports;
    }
}
