/*
 * Holds nine header values of a request and turns them, plus one extra key, into an XML document.
 * The zzSscmd element carries five attributes, and its single d0 child carries the JSON parameters
 * as CDATA. makeXmlCheckExpert reads the header only through the getters, so the fields must be
 * set before it is called.
 */
package com.calnolia.zzchatroom.bean;

import android.util.Xml;

import java.io.StringWriter;

import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

/**
 * The header every business request carries: the zzSscmd attributes (type, version, signCurrent,
 * signParent, markCurrent) and the common d0 keys (pageid, fuid, act, devicetype).
 */
public class PublicBean {

    private String type;
    private String version;
    private String signCurrent;
    private String signParent;
    private String markCurrent;
    private String fuid;
    private String devicetype;
    private String pageid;
    private String act;

    public PublicBean() {
    }

    /**
     * Builds the request for act getuserevaluationscore: the header plus "checkuid", the user whose
     * rating is asked for. Returns "" on error.
     */
    public static String makeXmlCheckExpert(PublicBean bean, String checkuid) {
        // Starts empty, so any exception below leaves the caller with "" rather than part of a
        // document.
        String info = "";
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            // Declares utf-8 with no standalone flag; the writer only collects text in memory and
            // nothing is sent here.
            serializer.startDocument("utf-8", null);
            serializer.startTag(null, "zzSscmd");
            serializer.attribute(null, "type", bean.getType());
            serializer.attribute(null, "version", bean.getVersion());
            serializer.attribute(null, "signCurrent", bean.getSignCurrent());
            serializer.attribute(null, "signParent", bean.getSignParent());
            serializer.attribute(null, "markCurrent", bean.getMarkCurrent());

            // JSONObject.put with a null value removes the key, so an unset pageid, fuid, act,
            // devicetype or checkuid is left out of d0 rather than written as null.
            JSONObject json = new JSONObject();
            json.put("pageid", bean.getPageid());
            json.put("fuid", bean.getFuid());
            json.put("act", bean.getAct());
            json.put("devicetype", bean.getDevicetype());
            json.put("checkuid", checkuid);

            serializer.startTag(null, "d0");
            // text() escapes < and >, so the CDATA markers come out as &lt;![CDATA[ and ]]&gt; and
            // only become real markers through the replacements below.
            serializer.text("<![CDATA[" + json.toString() + "]]>");
            serializer.endTag(null, "d0");
            serializer.endTag(null, "zzSscmd");
            serializer.endDocument();

            // The replacements apply to the whole document, attribute values included. Single
            // quotes, as in the XML declaration, become double quotes; &lt; and &gt; are turned
            // back so the CDATA wrapper is real; and org.json's escaped "\/" becomes "/".
            info = writer.toString().replace("'", "\"").replace("&lt;", "<")
                    .replace("&gt;", ">").replace("\\/", "/");
        } catch (Exception e) {
            // Errors are only printed, and the method still returns with info empty.
            e.printStackTrace();
        }
        return info;
    }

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

    public String getFuid() {
        return fuid;
    }

    public void setFuid(String fuid) {
        this.fuid = fuid;
    }

    public String getDevicetype() {
        return devicetype;
    }

    public void setDevicetype(String devicetype) {
        this.devicetype = devicetype;
    }

    public String getPageid() {
        return pageid;
    }

    public void setPageid(String pageid) {
        this.pageid = pageid;
    }

    public String getAct() {
        return act;
    }

    public void setAct(String act) {
        this.act = act;
    }
}
