/*
 * Builds a zzSscmd XML command string: five header fields become root attributes and seven body
 * fields become a JSON object wrapped in CDATA inside d0. Callers fill the fields through the
 * setters, then pass the object to writeTopOrDownFriendXml. The raw output is then patched by
 * string replacement to restore the CDATA markers and unescape slashes.
 */
package com.calnolia.zzchatroom.bean;

import android.util.Xml;

import java.io.StringWriter;

import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

/**
 * @ClassName: TopOrDownFriend
 * @Description: 发送类
 */
public class TopOrDownFriend {

    //标签属性
    private String type;
    private String version;
    private String signCurrent;
    private String signParent;
    private String markCurrent;
    //标签内容
    private String fuid;
    private String devicetype;
    private String pageid;
    private String act;
    private String checkuid;
    private String score;
    private String scoreType;

    //Xml数据的生成
    public String writeTopOrDownFriendXml(TopOrDownFriend tdf) {
        // The method reads every value from tdf, never from this, so the receiver's own fields do
        // not matter. It returns an empty string if anything throws; the trace is only printed.
        String value = "";
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            // 设置xml的输出
            serializer.setOutput(writer);
            // 写头部信息 第一个参数xml的编码格式，第二个参数是否是独立的xml文件
            serializer.startDocument("utf-8", null);
            // 根节点名称
            serializer.startTag(null, "zzSscmd");
            //写入属性值
            serializer.attribute(null, "type", tdf.getType());
            serializer.attribute(null, "version", tdf.getVersion());
            serializer.attribute(null, "signCurrent", tdf.getSignCurrent());
            serializer.attribute(null, "signParent", tdf.getSignParent());
            serializer.attribute(null, "markCurrent", tdf.getMarkCurrent());

            //标签内容的JSON
            JSONObject js = new JSONObject();
            // org.json's put removes the key when given null, so any unset body field is left out
            // of the JSON instead of being written as null.
            js.put("pageid", tdf.getPageid());
            js.put("fuid", tdf.getFuid());
            js.put("act", tdf.getAct());
            js.put("devicetype", tdf.getDevicetype());
            js.put("checkuid", tdf.getCheckuid());
            js.put("score", tdf.getScore());
            // scoreType goes out under the JSON key type, separate from the root's type attribute.
            js.put("type", tdf.getScoreType());
            //写入标签内容
            serializer.startTag(null, "d0");
            // text escapes the angle brackets of the CDATA markers; the &lt; and &gt; replacements
            // below turn them back, and with them any angle bracket inside the JSON values.
            serializer.text("<![CDATA[" + js.toString() + "]]>");
            serializer.endTag(null, "d0");

            serializer.endTag(null, "zzSscmd");
            // 写结尾标签
            serializer.endDocument();
            value = writer.toString();
            // Runs over the whole document, so every single quote, in attributes or JSON values
            // alike, becomes a double quote.
            value = value.replace("'", "\"");
            value = value.replace("&lt;", "<");
            value = value.replace("&gt;", ">");
            // Turns each escaped slash sequence from the JSON text back into a bare slash, so
            // values with slashes read as written.
            value = value.replace("\\/","/");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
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

    public String getCheckuid() {
        return checkuid;
    }

    public void setCheckuid(String checkuid) {
        this.checkuid = checkuid;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getScoreType() {
        return scoreType;
    }

    public void setScoreType(String scoreType) {
        this.scoreType = scoreType;
    }
}
