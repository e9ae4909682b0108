/*
 * Carries the values for one reward-score payment request and turns them into the XML text sent
 * for it. Five header values become attributes of a zzSscmd root element. The other eight are
 * packed into a JSON object placed as CDATA inside a d0 child. writeXmlStr is static and reads the
 * instance only through its getters, so every setter must be called before it. Any serializer or
 * JSON failure is printed and yields an empty string rather than an exception.
 */
package com.calnolia.zzchatroom.bean;

import android.util.Xml;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class PayrewardscoretoquestionInfo implements Serializable{

	private static final long serialVersionUID = -2316356241182604470L;
	
	/**
	 * Header values, written as attributes of the root element in writeXmlStr.
	 */
	private String version;
	private String type;
	private String signCurrent;
	private String signParent;
	private String markCurrent;
	/**
	 * From here down, the values go into the JSON body inside d0 rather than into the root
	 * attributes.
	 */
	private String pageid;
	private String act;
	private String devicetype;
	private String fuid;
	private String uid;
	private String rewardstatus;
	private String userid;
	private String question_guid;
	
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
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getRewardstatus() {
		return rewardstatus;
	}
	public void setRewardstatus(String rewardstatus) {
		this.rewardstatus = rewardstatus;
	}
	public String getUserid() {
		return userid;
	}
	public void setUserid(String userid) {
		this.userid = userid;
	}
	public String getQuestion_guid() {
		return question_guid;
	}
	public void setQuestion_guid(String question_guid) {
		this.question_guid = question_guid;
	}
	
	

	 /**
     * 构建悬赏积分支付XML字符串
     */
    public static String writeXmlStr(PayrewardscoretoquestionInfo msg) {
        // Stays empty when any step below throws, so callers see an empty string on failure.
        String info = "";
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try {
            serializer.setOutput(writer);
            // A null standalone flag leaves the standalone attribute out of the declaration.
            serializer.startDocument("utf-8", null);
            serializer.startTag(null, "zzSscmd");
            serializer.attribute(null, "type", msg.getType());
            serializer.attribute(null, "version", msg.getVersion());
            serializer.attribute(null, "signCurrent", msg.getSignCurrent());
            serializer.attribute(null, "signParent", msg.getSignParent());
            serializer.attribute(null, "markCurrent", msg.getMarkCurrent());

            // 发送的数据
            JSONObject json = new JSONObject();
            // Fields that are still null are left out of the JSON by fastjson's default output, so
            // the receiver sees the key as absent rather than null.
            json.put("act", msg.getAct());
            json.put("fuid", msg.getFuid());
            json.put("pageid", msg.getPageid());
            json.put("devicetype", msg.getDevicetype());
            json.put("uid", msg.getUid());
            json.put("rewardstatus", msg.getRewardstatus());
            json.put("userid", msg.getUserid());
            json.put("question_guid", msg.getQuestion_guid());
            serializer.startTag(null, "d0");
            // The serializer escapes the CDATA markers' angle brackets as ordinary text, so
            // "<![CDATA[" is written as "&lt;![CDATA[". The replacements after endDocument turn
            // them back into real markers.
            serializer.text("<![CDATA[" + json.toString() + "]]>");
            serializer.endTag(null, "d0");

            serializer.endTag(null, "zzSscmd");
            serializer.endDocument();
            // Single quotes become double quotes and escaped angle brackets are restored, so every
            // "&lt;" or "&gt;" in the output becomes a bare bracket, including any that came from
            // field values.
            info = writer.toString()
                    .replace("'", "\"")
                    .replace("&lt;", "<")
                    .replace("&gt;", ">");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return info;
    }
	
}
