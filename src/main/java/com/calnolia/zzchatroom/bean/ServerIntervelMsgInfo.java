/*
 * Holds three interval settings from the server as raw strings, their meanings given by the field
 * comments. Nothing is parsed or converted here, so units and numeric checks fall to whoever reads
 * the values, and unset fields are null.
 */
package com.calnolia.zzchatroom.bean;

/**
 * @ClassName: ServerIntervelMsgInfo
 * @Description: 伪心跳间隔参数等服务器返回的一些信息
 */
public class ServerIntervelMsgInfo {
    private String serverIntervel;//服务器端心跳间隔
    private String out_server_intervel;//心跳超时间隔
    private String statusIntervel;//响应状态消息间隔

    public String getServerIntervel() {
        return serverIntervel;
    }

    public void setServerIntervel(String serverIntervel) {
        this.serverIntervel = serverIntervel;
    }

    public String getOut_server_intervel() {
        return out_server_intervel;
    }

    public void setOut_server_intervel(String out_server_intervel) {
        this.out_server_intervel = out_server_intervel;
    }

    public String getStatusIntervel() {
        return statusIntervel;
    }

    public void setStatusIntervel(String statusIntervel) {
        this.statusIntervel = statusIntervel;
    }
}
