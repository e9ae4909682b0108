/*
 * Holds the values of one request and builds its zzSscmd XML string. writeXmlStr takes the command
 * attributes and four common JSON keys from a PublicBean and adds this bean's values to the JSON
 * body; the rest of the class is plain accessors.
 */
package com.calnolia.zzchatroom.bean;

import android.util.Xml;

import java.io.StringWriter;

import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

public class PayBean {
    private String score;
    private String checkuid;
    private String evaluation;
    private String comment;
    private String pid;
    private String cid;
    private String guid;

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getCheckuid() {
        return checkuid;
    }

    public void setCheckuid(String checkuid) {
        this.checkuid = checkuid;
    }

    public String getEvaluation() {
        return evaluation;
    }

    public void setEvaluation(String evaluation) {
        this.evaluation = evaluation;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * 生成请求的xml字符串，只写入非空的可选字段
     */
    public static String writeXmlStr(PublicBean pubBean, PayBean pay) {
        // Assigned only after the whole document is written, so it stays "" if anything throws.
        String info = "";
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("utf-8", null);
            serializer.startTag(null, "zzSscmd");// 主节点

            // The five header attributes and the pageid, fuid, act and devicetype keys come only
            // from pubBean; pay supplies the remaining keys.
            serializer.attribute(null, "type", pubBean.getType());
            serializer.attribute(null, "version", pubBean.getVersion());
            serializer.attribute(null, "signCurrent", pubBean.getSignCurrent());
            serializer.attribute(null, "signParent", pubBean.getSignParent());
            serializer.attribute(null, "markCurrent", pubBean.getMarkCurrent());

            JSONObject netjson = new JSONObject();
            netjson.put("pageid", pubBean.getPageid());
            netjson.put("fuid", pubBean.getFuid());
            netjson.put("act", pubBean.getAct());
            netjson.put("devicetype", pubBean.getDevicetype());
            // Each optional value is added only when it is non-null and non-empty. For example,
            // score "5" with every other pay field null yields just score beside the four common
            // keys.
            if (pay.getScore() != null && !pay.getScore().isEmpty()) {
                netjson.put("score", pay.getScore());
            }
            if (pay.getCheckuid() != null && !pay.getCheckuid().isEmpty()) {
                netjson.put("checkuid", pay.getCheckuid());
            }
            if (pay.getEvaluation() != null && !pay.getEvaluation().isEmpty()) {
                netjson.put("evaluation", pay.getEvaluation());
            }
            if (pay.getPid() != null && !pay.getPid().isEmpty()) {
                netjson.put("pid", pay.getPid());
            }
            if (pay.getCid() != null && !pay.getCid().isEmpty()) {
                netjson.put("cid", pay.getCid());
            }
            if (pay.getGuid() != null && !pay.getGuid().isEmpty()) {
                netjson.put("guid", pay.getGuid());
            }
            // comment skips that check. org.json removes the key when put is given null, so a null
            // comment is left out while an empty one is sent as "".
            netjson.put("comment", pay.getComment());

            serializer.startTag(null, "d0");
            // text() escapes the CDATA markers as &lt; and &gt;; the replacement at the end turns
            // them back into markers.
            serializer.text("<![CDATA[" + netjson.toString() + "]]>");
            serializer.endTag(null, "d0");
            serializer.endTag(null, "zzSscmd");
            serializer.endDocument();

            // Unlike the single-chat body, the declaration is kept here. Single quotes become
            // double quotes ahead of the d0 body, so the JSON text keeps its own apostrophes.
            String xml = writer.toString();
            // d0 has no attributes, so its opening tag is exactly <d0> and marks where the body
            // begins. The final &lt;/&gt; replacement runs over the whole output, so angle
            // brackets inside JSON values are restored too.
            int bodyStart = xml.indexOf("<d0>");
            info = (xml.substring(0, bodyStart).replace("'", "\"") + xml.substring(bodyStart))
                    .replace("&lt;", "<").replace("&gt;", ">");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }
}
