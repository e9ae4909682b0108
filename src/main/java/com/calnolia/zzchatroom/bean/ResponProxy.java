/*
 * Parses the reply sent at login into the root header attributes, two lists of address and port
 * pairs, a server time string and a list of load-balance entries. parseXml makes one pass over
 * pull-parser events: a list's start tag creates a fresh local list, each item tag appends one
 * entry to it, and the list's end tag stores it on the result and clears the local. The stream is
 * closed in the finally block, and parse errors are printed rather than thrown, so callers may get
 * a partly filled object.
 */
package com.calnolia.zzchatroom.bean;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * @ClassName: ResponProxy
 * @Description: 登陆时返回的代理服务器信息
 */
public class ResponProxy {
    /**
     * Copied from the zzSscmd root's attributes; null when the attribute is absent or the root was
     * never reached.
     */
    private String type;
    private String version;
    private String signCurrent;
    private String signParent;
    private String markCurrent;

    /**
     * Each list stays null unless its closing tag was parsed; an empty list element yields an
     * empty list, not null.
     */
    private List<IpPortInfo> ipPortInfos;
    private List<IpPortInfo> hostPortInfos;
    private String serverDateTime;
    private List<LoginSettingInfo> setinfos;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getSignCurrent() {
        return signCurrent;
    }

    public void setSignCurrent(String signCurrent) {
        this.signCurrent = signCurrent;
    }

    public String getSignParent() {
        return signParent;
    }

    public void setSignParent(String signParent) {
        this.signParent = signParent;
    }

    public String getMarkCurrent() {
        return markCurrent;
    }

    public void setMarkCurrent(String markCurrent) {
        this.markCurrent = markCurrent;
    }

    public List<IpPortInfo> getIpPortInfos() {
        return ipPortInfos;
    }

    public void setIpPortInfos(List<IpPortInfo> ipPortInfos) {
        this.ipPortInfos = ipPortInfos;
    }

    public List<IpPortInfo> getHostPortInfos() {
        return hostPortInfos;
    }

    public void setHostPortInfos(List<IpPortInfo> hostPortInfos) {
        this.hostPortInfos = hostPortInfos;
    }

    public String getServerDateTime() {
        return serverDateTime;
    }

    public void setServerDateTime(String serverDateTime) {
        this.serverDateTime = serverDateTime;
    }

    public List<LoginSettingInfo> getSetinfos() {
        return setinfos;
    }

    public void setSetinfos(List<LoginSettingInfo> setinfos) {
        this.setinfos = setinfos;
    }

    /**
     * The three locals hold a list only between its start and end tags. An item whose list tag has
     * not opened yet hits a null local, and the NullPointerException is caught like any parse
     * error, so parsing stops there and every later list stays null. If a list element appears
     * twice, the second replaces the first on the result.
     */
    public static ResponProxy parseXml(InputStream is) {
        List<IpPortInfo> ipPortInfos = null;
        List<IpPortInfo> hostPortInfos = null;
        List<LoginSettingInfo> loginSettingInfos = null;
        ResponProxy responProxy = new ResponProxy();
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(is, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Null for non-tag events, which no branch below matches.
                String nodeName = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if ("zzSscmd".equalsIgnoreCase(nodeName)) {
                            responProxy.setType(parser.getAttributeValue(null, "type"));
                            responProxy.setVersion(parser.getAttributeValue(null, "version"));
                            responProxy.setSignCurrent(parser.getAttributeValue(null, "signCurrent"));
                            responProxy.setSignParent(parser.getAttributeValue(null, "signParent"));
                            responProxy.setMarkCurrent(parser.getAttributeValue(null, "markCurrent"));
                        } else if ("ipPortList".equalsIgnoreCase(nodeName)) {
                            ipPortInfos = new ArrayList<IpPortInfo>();
                        } else if ("ipPortInfo".equalsIgnoreCase(nodeName)) {
                            IpPortInfo ipPortInfo = new IpPortInfo();
                            ipPortInfo.setIp(parser.getAttributeValue(null, "ip"));
                            ipPortInfo.setPort(parser.getAttributeValue(null, "port"));
                            ipPortInfos.add(ipPortInfo);
                        } else if ("hostPortList".equalsIgnoreCase(nodeName)) {
                            hostPortInfos = new ArrayList<IpPortInfo>();
                        } else if ("hostPortInfo".equalsIgnoreCase(nodeName)) {
                            IpPortInfo ipPortInfo = new IpPortInfo();
                            // hostPortInfo reuses IpPortInfo: its host attribute goes into the ip
                            // field.
                            ipPortInfo.setIp(parser.getAttributeValue(null, "host"));
                            ipPortInfo.setPort(parser.getAttributeValue(null, "port"));
                            hostPortInfos.add(ipPortInfo);
                        } else if ("serverDateTime".equalsIgnoreCase(nodeName)) {
                            // nextText leaves the parser on the serverDateTime end tag, which
                            // matches no END_TAG branch.
                            responProxy.setServerDateTime(parser.nextText());

                        } else if ("loadBalanceList".equalsIgnoreCase(nodeName)) {
                            loginSettingInfos = new ArrayList<LoginSettingInfo>();
                        } else if ("loadBalanceItem".equalsIgnoreCase(nodeName)) {
                            // All six attributes are copied as raw strings; ports is not split,
                            // and a missing attribute is stored as null.
                            LoginSettingInfo loginSettingInfo = new LoginSettingInfo();
                            loginSettingInfo.setZid(parser.getAttributeValue(null, "zid"));
                            loginSettingInfo.setType(parser.getAttributeValue(null, "type"));
                            loginSettingInfo.setShow(parser.getAttributeValue(null, "show"));
                            loginSettingInfo.setHost(parser.getAttributeValue(null, "host"));
                            loginSettingInfo.setIsp(parser.getAttributeValue(null, "isp"));
                            loginSettingInfo.setPorts(parser.getAttributeValue(null, "ports"));
                            loginSettingInfos.add(loginSettingInfo);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if ("ipPortList".equalsIgnoreCase(nodeName)) {
                            responProxy.setIpPortInfos(ipPortInfos);
                            // Clearing the local after publishing makes an item tag found after
                            // its list has closed throw, instead of extending the list already
                            // stored on the result.
                            ipPortInfos = null;
                        } else if ("hostPortList".equalsIgnoreCase(nodeName)) {
                            responProxy.setHostPortInfos(hostPortInfos);
                            hostPortInfos = null;
                        } else if ("loadBalanceList".equalsIgnoreCase(nodeName)) {
                            responProxy.setSetinfos(loginSettingInfos);
                            loginSettingInfos = null;
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // Catches every exception, including the NullPointerException from an out-of-place
            // item, so nothing propagates to the caller.
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return responProxy;
    }
}
