/*
 * Packs one guid together with the common envelope into a zzSscmd XML string. writeXmlStr writes
 * the envelope fields as root attributes. It then builds a JSON object from act, fuid, pageid,
 * devicetype and guid, and places that text in a CDATA section within d0. The bean holds no logic
 * beyond its getters, setters and this method.
 */
package com.calnolia.zzchatroom.bean;

import android.util.Xml;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class EverythingWithoutSendRepeathandupInfo implements Serializable {
	private static final long serialVersionUID = 893105684069194845L;
	private String type;
	private String version;
	private String signCurrent;
	private String signParent;
	private String markCurrent;
	private String act;
	private String fuid;
	private String pageid;
	private String devicetype;
	
	
	/**
	 * The only request-specific field. It travels in the d0 JSON and never as an attribute.
	 */
	private String guid;
	
	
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
	public String getGuid() {
		return guid;
	}
	public void setGuid(String guid) {
		this.guid = guid;
	}
	
	/**
	 * Returns the XML text on success, and an empty string when any call in the try throws, a null
	 * Msg included.
	 */
	public static String writeXmlStr(EverythingWithoutSendRepeathandupInfo Msg) {
		String info = "";
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			JSONObject jsonObject;
			
			serializer.setOutput(writer);
			serializer.startDocument("utf-8", null);
			// 首标签
			serializer.startTag(null, "zzSscmd");
			serializer.attribute(null, "type", Msg.getType());
			serializer.attribute(null, "version", Msg.getVersion());
			serializer.attribute(null, "signCurrent", Msg.getSignCurrent());
			serializer.attribute(null, "signParent", Msg.getSignParent());
			serializer.attribute(null, "markCurrent", Msg.getMarkCurrent());
			
			jsonObject=new JSONObject();
			jsonObject.put("act", Msg.getAct());
			jsonObject.put("fuid", Msg.getFuid());
			jsonObject.put("pageid", Msg.getPageid());
			jsonObject.put("devicetype", Msg.getDevicetype());
			
			jsonObject.put("guid", Msg.getGuid());
			
			serializer.startTag(null, "d0");
			// The serializer escapes the angle brackets of the CDATA wrapper, and the &lt; and
			// &gt; replacements after endDocument turn them back. The JSON text itself is not
			// pre-escaped, so a '<' inside guid is restored to a raw bracket by those same
			// replacements.
			serializer.text("<![CDATA["+jsonObject.toString()+"]]>");
			serializer.endTag(null, "d0");
			
			serializer.endTag(null, "zzSscmd");
			serializer.endDocument();
			info = writer.toString();
			// Operates on the finished text after endDocument, so it reaches every character the
			// serializer wrote, value text included.
			info = info.replace("'", "\"");
			
			info = info.replace("&lt;", "<");
			info = info.replace("&gt;", ">");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return info;
	}
}
