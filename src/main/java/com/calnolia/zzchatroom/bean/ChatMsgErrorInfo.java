package com.calnolia.zzchatroom.bean;

import java.io.Serializable;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Error pushed by the server (type 4): {@code <zzError><state>1</state><error>text</error></zzError>}.
 * state 1 = the account logged in on another device, 2 = dropped; error is the text to show.
 */
public class ChatMsgErrorInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String state;
    private String error;

    /**
     * Never returns null; state and error stay null when the text is no such XML (for example a
     * JSON reply).
     */
    public static ChatMsgErrorInfo parseXml(String xml) {
        ChatMsgErrorInfo info = new ChatMsgErrorInfo();
        // Only text whose first non-blank character is '<' is parsed. Null or JSON input returns
        // an empty info without throwing.
        if (xml == null || !xml.trim().startsWith("<")) {
            return info;
        }
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(xml));
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    // Tag names match in any letter case and anywhere in the document, not only
                    // under zzError. A later tag overwrites an earlier one.
                    if ("state".equalsIgnoreCase(parser.getName())) {
                        info.setState(parser.nextText());
                    } else if ("error".equalsIgnoreCase(parser.getName())) {
                        info.setError(parser.nextText());
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // A parse error is not thrown. Fields read before the error keep their values.
            e.printStackTrace();
        }
        return info;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
