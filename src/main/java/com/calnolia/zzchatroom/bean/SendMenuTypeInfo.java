/*
 * Builds the outgoing zzSscmd XML command from the fields of an info object. writeXmlStr puts the
 * five header fields on the root as attributes and packs the seven body fields into one JSON
 * object wrapped in CDATA inside a d0 element. After serializing, it rewrites the text by string
 * replacement so the CDATA markers come out literally.
 */
package com.calnolia.zzchatroom.bean;

import android.util.Xml;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * @ClassName: SendMenuTypeInfo
 * @Description: 发送接口 act类型
 */
public class SendMenuTypeInfo implements Serializable {
    /**
     * Fixed id for Java serialization; changing it makes previously serialized instances
     * unreadable.
     */
    private static final long serialVersionUID = 8897544506787522257L;
    //标签属性
    private String type;
    private String version;
    private String signCurrent;
    private String signParent;
    private String markCurrent;
    //标签内容
    private String act;
    private String fuid;
    private String pageid;
    private String devicetype;
    private String msg_guid;
    private String cur_uid;
    private String cur_admin_uid;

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

    public String getAct() {
        return act;
    }

    public void setAct(String act) {
        this.act = act;
    }

    public String getFuid() {
        return fuid;
    }

    public void setFuid(String fuid) {
        this.fuid = fuid;
    }

    public String getPageid() {
        return pageid;
    }

    public void setPageid(String pageid) {
        this.pageid = pageid;
    }

    public String getDevicetype() {
        return devicetype;
    }

    public void setDevicetype(String devicetype) {
        this.devicetype = devicetype;
    }

    public String getMsg_guid() {
        return msg_guid;
    }

    public void setMsg_guid(String msg_guid) {
        this.msg_guid = msg_guid;
    }

    public String getCur_uid() {
        return cur_uid;
    }

    public void setCur_uid(String cur_uid) {
        this.cur_uid = cur_uid;
    }

    public String getCur_admin_uid() {
        return cur_admin_uid;
    }

    public void setCur_admin_uid(String cur_admin_uid) {
        this.cur_admin_uid = cur_admin_uid;
    }

    /**
     * Static, and reads only from info. Example: with act set to x, the result is a document whose
     * root is zzSscmd carrying the header attributes, and whose d0 holds a CDATA section wrapping
     * the JSON text with an act key of x. On any exception the trace is printed and an empty
     * string is returned, so an empty result means failure.
     */
    public static String writeXmlStr(SendMenuTypeInfo info) {
        // Stays empty if anything below throws, since it is only assigned after endDocument.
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
            serializer.attribute(null, "type", info.getType());
            serializer.attribute(null, "version", info.getVersion());
            serializer.attribute(null, "signCurrent", info.getSignCurrent());
            serializer.attribute(null, "signParent", info.getSignParent());
            serializer.attribute(null, "markCurrent", info.getMarkCurrent());

            //标签内容的JSON
            JSONObject js = new JSONObject();
            js.put("act", info.getAct());
            js.put("fuid", info.getFuid());
            js.put("pageid", info.getPageid());
            js.put("devicetype", info.getDevicetype());
            js.put("msg_guid", info.getMsg_guid());
            js.put("cur_uid", info.getCur_uid());
            js.put("cur_admin_uid", info.getCur_admin_uid());

            //写入标签内容
            serializer.startTag(null, "d0");
            // The serializer escapes the CDATA markers as text, and the replacements below turn
            // &lt; and &gt; back. Because of that, any < or > inside the JSON values is also
            // unescaped.
            serializer.text("<![CDATA[" + js.toString() + "]]>");
            // The XmlSerializer contract needs end tags in reverse order of their start tags, so
            // d0 must close before zzSscmd.
            serializer.endTag(null, "d0");

            serializer.endTag(null, "zzSscmd");
            // 写结尾标签
            serializer.endDocument();
            value = writer.toString();
            // All three replacements act on the whole document, not just d0: every single quote,
            // including any inside header values or JSON text, turns into a double quote.
            value=value.replace("'", "\"");
            value=value.replace("&lt;","<");
            value=value.replace("&gt;",">");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }
}
