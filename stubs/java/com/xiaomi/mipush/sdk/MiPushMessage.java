// Stand-in for the Xiaomi MiPush SDK (com.xiaomi.mipush.sdk), written for this project from its callers.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** A push message: its content, type, extras, and whether it was shown as a notification. */
public class MiPushMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Lacks the SDK class's message id, title and description fields.
     */
    private String content;
    private int messageType;
    private boolean notified;
    private HashMap<String, String> extra = new HashMap<String, String>();

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public boolean isNotified() {
        return notified;
    }

    public void setNotified(boolean notified) {
        this.notified = notified;
    }

    public Map<String, String> getExtra() {
        return extra;
    }

    public void setExtra(Map<String, String> extra) {
        this.extra = new HashMap<String, String>(extra);
    }

    @Override
    public String toString() {
        return "MiPushMessage{content=" + content + ", messageType=" + messageType + ", notified=" + notified
                + ", extra=" + extra + "}";
    }
}
