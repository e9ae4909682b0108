/*
 * Turns a zzSscmd XML reply read from a stream into one serializable object. The root element's
 * type, version, signCurrent, signParent and markCurrent attributes fill the header fields, and
 * the text inside the d0 element becomes msgStr. parseXml walks the pull-parser events once,
 * closes the stream in its finally block, and hands back the object even when parsing stops early.
 */
package com.calnolia.zzchatroom.bean;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * @ClassName: ResponMessage
 * @Description: 接收接口  返回值解析实体类
 */
public class ResponMessage implements Serializable {
    private static final long serialVersionUID = -4093643076053583805L;
    private String type;
    private String version;
    private String signCurrent;
    private String signParent;
    private String markCurrent;
    private String msgStr;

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

    public String getMsgStr() {
        return msgStr;
    }

    public void setMsgStr(String msgStr) {
        this.msgStr = msgStr;
    }

    /**
     * Never returns null: on any parse error the stack trace is printed and the object comes back
     * with whatever was set before the failure, the rest left null. Tag names match
     * case-insensitively, and an attribute absent from the root element leaves its field null.
     */
    public static ResponMessage parseXml(InputStream is) {
        ResponMessage responMessage = new ResponMessage();
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance()
                    .newPullParser();
            parser.setInput(is, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName gives null for events that are not tags; equalsIgnoreCase(null) is
                // false, so those events fall through untouched.
                String nodeName = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("zzSscmd".equalsIgnoreCase(nodeName)) {

                            responMessage.setType(parser.getAttributeValue(null,
                                    "type"));
                            responMessage.setVersion(parser.getAttributeValue(
                                    null, "version"));
                            responMessage.setSignCurrent(parser
                                    .getAttributeValue(null, "signCurrent"));
                            responMessage.setSignParent(parser
                                    .getAttributeValue(null, "signParent"));
                            responMessage.setMarkCurrent(parser
                                    .getAttributeValue(null, "markCurrent"));
                        } else if ("d0".equalsIgnoreCase(nodeName)) {
                            // nextText moves the parser onto the d0 end tag, so the next() below
                            // continues after it; if d0 holds a child element instead of plain
                            // text, nextText throws and the catch ends parsing. With several d0
                            // elements the last one wins.
                            String nextText = parser.nextText();
                            responMessage.setMsgStr(nextText);
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return responMessage;
    }
}
