/*
 * Carries the fields of a login request and turns them into one XML command string. Callers fill
 * plain fields through the setters, and then writeXmlStr writes a zzSscmd root. Five values (type,
 * version, signCurrent, signParent, markCurrent) become its attributes, and the other thirteen
 * become child elements in a fixed order. After serialising, the quotes in the XML declaration are
 * switched to double quotes while the body is left as written. A failure while serialising is
 * printed and yields an empty string.
 */
package com.calnolia.zzchatroom.bean;

import android.util.Xml;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class RequestLogin {
    /**
     * Plain strings with no defaults; writeXmlStr writes every one of them, so a field never set
     * reaches the serializer as null.
     */
    private String type;
    private String version;
    private String signCurrent;
    private String signParent;
    private String markCurrent;
    private String loginMode;
    private String deviceType;
    private String machineKey;
    private String processMark;
    private String userMark;
    private String userEternalId;
    private String verifyPass;
    private String loginName;
    private String password;
    private  String checkCode;
    private String productSign;
    private String productVersion;
    private String productBuild;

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

    public String getLoginMode() {
        return loginMode;
    }

    public void setLoginMode(String loginMode) {
        this.loginMode = loginMode;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getMachineKey() {
        return machineKey;
    }

    public void setMachineKey(String machineKey) {
        this.machineKey = machineKey;
    }

    public String getProcessMark() {
        return processMark;
    }

    public void setProcessMark(String processMark) {
        this.processMark = processMark;
    }

    public String getUserMark() {
        return userMark;
    }

    public void setUserMark(String userMark) {
        this.userMark = userMark;
    }

    public String getUserEternalId() {
        return userEternalId;
    }

    public void setUserEternalId(String userEternalId) {
        this.userEternalId = userEternalId;
    }

    public String getVerifyPass() {
        return verifyPass;
    }

    public void setVerifyPass(String verifyPass) {
        this.verifyPass = verifyPass;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    public String getProductSign() {
        return productSign;
    }

    public void setProductSign(String productSign) {
        this.productSign = productSign;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public String getProductBuild() {
        return productBuild;
    }

    public void setProductBuild(String productBuild) {
        this.productBuild = productBuild;
    }

    /**
     * Static, reading from the bean passed in rather than from this. Any exception thrown while
     * serialising is printed, and the method returns the empty string that info starts with.
     */
    public static String writeXmlStr(RequestLogin ban) {
        String info = "";
        XmlSerializer serializer = Xml.newSerializer();
        // Output goes to an in-memory StringWriter, so there is no stream to close afterwards.
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            // With standalone passed as null, the declaration names the utf-8 encoding and leaves
            // out the standalone part.
            serializer.startDocument("utf-8", null);
            serializer.startTag(null, "zzSscmd");
            // The header values must be written here, before the first child startTag, because
            // XmlSerializer accepts attribute calls only while the root's start tag is still open.
            serializer.attribute(null, "type", ban.getType());
            serializer.attribute(null, "version", ban.getVersion());
            serializer.attribute(null, "signCurrent", ban.getSignCurrent());
            // Reads the field directly; getSignParent would return the same value.
            serializer.attribute(null, "signParent", ban.signParent);
            serializer.attribute(null, "markCurrent", ban.getMarkCurrent());

            // Each remaining value becomes its own element with the value as text content; the
            // order of these blocks is the order of the elements in the output.
            serializer.startTag(null, "loginMode");
            serializer.text(ban.getLoginMode());
            serializer.endTag(null, "loginMode");

            serializer.startTag(null, "deviceType");
            serializer.text(ban.getDeviceType());
            serializer.endTag(null, "deviceType");

            serializer.startTag(null, "machineKey");
            serializer.text(ban.getMachineKey());
            serializer.endTag(null, "machineKey");

            serializer.startTag(null, "processMark");
            serializer.text(ban.getProcessMark());
            serializer.endTag(null, "processMark");

            serializer.startTag(null, "userMark");
            serializer.text(ban.getUserMark());
            serializer.endTag(null, "userMark");

            serializer.startTag(null, "userEternalId");
            serializer.text(ban.getUserEternalId());
            serializer.endTag(null, "userEternalId");

            serializer.startTag(null, "verifyPass");
            serializer.text(ban.getVerifyPass());
            serializer.endTag(null, "verifyPass");

            serializer.startTag(null, "loginName");
            serializer.text(ban.getLoginName());
            serializer.endTag(null, "loginName");

            serializer.startTag(null, "password");
            serializer.text(ban.getPassword());
            serializer.endTag(null, "password");

            serializer.startTag(null, "checkCode");
            serializer.text(ban.getCheckCode());
            serializer.endTag(null, "checkCode");

            serializer.startTag(null, "productSign");
            serializer.text(ban.getProductSign());
            serializer.endTag(null, "productSign");

            serializer.startTag(null, "productVersion");
            serializer.text(ban.getProductVersion());
            serializer.endTag(null, "productVersion");

            serializer.startTag(null, "productBuild");
            serializer.text(ban.getProductBuild());
            serializer.endTag(null, "productBuild");

            serializer.endTag(null, "zzSscmd");
            // endDocument closes any open tags and flushes the serializer, so the writer holds the
            // full document only after this call.
            serializer.endDocument();
            info = writer.toString();
            // Only the declaration's single quotes become double quotes, so an apostrophe inside
            // a field value, such as the login name, is sent as typed.
            int declEnd = info.indexOf("?>") + 2;
            info = info.substring(0, declEnd).replace("'", "\"") + info.substring(declEnd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

}
