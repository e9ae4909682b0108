/*
 * Holds the fields of one request message and turns them into a single XML string through the
 * static writeXmlStr. The five envelope fields become attributes of a zzSscmd root, and the
 * remaining seven fields are packed as a JSON object inside a CDATA-wrapped d0 child. Callers fill
 * the bean with setters first, and writeXmlStr only reads it through getters.
 */
package com.calnolia.zzchatroom.bean;

import android.util.Xml;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class EverythingWithoutSendEndBillInfo implements Serializable{
	private static final long serialVersionUID = -4643109470441010351L;
	private String type;
	private String version;
	private String signCurrent;
	private String signParent;
	private String markCurrent;
	private String act;
	private String fuid;
	private String pageid;
	private String devicetype;
	
	
	private String guid;
	private String finish_status;
	
	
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
	public String getFinish_status() {
		return finish_status;
	}
	public void setFinish_status(String finish_status) {
		this.finish_status = finish_status;
	}
	
	/**
	 * Takes the bean as a parameter rather than using this. A null Msg throws a
	 * NullPointerException inside the try, so it, like any other failure, leaves info at its
	 * initial empty string.
	 */
	public static String writeXmlStr(EverythingWithoutSendEndBillInfo Msg) {
		String info = "";
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			JSONObject jsonObject;
			
			serializer.setOutput(writer);
			// setOutput has to come before startDocument, and the root's attributes have to be
			// written straight after its startTag, before d0 is opened.
			serializer.startDocument("utf-8", null);
			// 首标签
			serializer.startTag(null, "zzSscmd");
			serializer.attribute(null, "type", Msg.getType());
			serializer.attribute(null, "version", Msg.getVersion());
			serializer.attribute(null, "signCurrent", Msg.getSignCurrent());
			serializer.attribute(null, "signParent", Msg.getSignParent());
			serializer.attribute(null, "markCurrent", Msg.getMarkCurrent());
			
			// guid and finish_status are added after the four shared keys. With fastjson's default
			// output a field left null is dropped, so its key is absent rather than null.
			jsonObject=new JSONObject();
			jsonObject.put("act", Msg.getAct());
			jsonObject.put("fuid", Msg.getFuid());
			jsonObject.put("pageid", Msg.getPageid());
			jsonObject.put("devicetype", Msg.getDevicetype());
			jsonObject.put("guid", Msg.getGuid());
			jsonObject.put("finish_status", Msg.getFinish_status());
			
			serializer.startTag(null, "d0");
			// The serializer escapes '<' and '>' in text, so the CDATA markers come out as &lt;
			// and &gt;. They are turned back below.
			serializer.text("<![CDATA["+jsonObject.toString()+"]]>");
			serializer.endTag(null, "d0");
			
			serializer.endTag(null, "zzSscmd");
			serializer.endDocument();
			info = writer.toString();
			// Runs on the whole string, so a single quote inside any value is also sent as a
			// double quote; for example, a finish_status of it's comes out as it"s.
			info = info.replace("'", "\"");
			
			// This unescapes every &lt; and &gt;, not only the CDATA markers. A literal '<' inside
			// a value therefore also ends up raw in the output.
			info = info.replace("&lt;", "<");
			info = info.replace("&gt;", ">");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return info;
	}
}
