package com.calnolia.zzchatroom.bean;

import android.util.Xml;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * Message bean that sends a chat question to a user. It carries presenter, sender and creator ids
 * besides the room and question guids.
 */
public class EverythingWithoutSendchatquestiontouserInfo implements Serializable {
	private static final long serialVersionUID = -2316356241182604470L;
	private String type;
	private String version;
	private String signCurrent;
	private String signParent;
	private String markCurrent;
	private String act;
	private String fuid;
	private String pageid;
	private String devicetype;
	
	
	private String presenter_uid;
	private String sendusername;
	private String create_uid;
	private String chatroom_guid;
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
	public String getPresenter_uid() {
		return presenter_uid;
	}
	public void setPresenter_uid(String presenter_uid) {
		this.presenter_uid = presenter_uid;
	}
	public String getSendusername() {
		return sendusername;
	}
	public void setSendusername(String sendusername) {
		this.sendusername = sendusername;
	}
	public String getCreate_uid() {
		return create_uid;
	}
	public void setCreate_uid(String create_uid) {
		this.create_uid = create_uid;
	}
	public String getChatroom_guid() {
		return chatroom_guid;
	}
	public void setChatroom_guid(String chatroom_guid) {
		this.chatroom_guid = chatroom_guid;
	}
	public String getGuid() {
		return guid;
	}
	public void setGuid(String guid) {
		this.guid = guid;
	}
	
	
	/**
	 * Builds the zzSscmd XML string for this message. An empty string means an exception was
	 * thrown and printed.
	 */
	public static String writeXmlStr(EverythingWithoutSendchatquestiontouserInfo Msg) {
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
			jsonObject.put("chatroom_guid", Msg.getChatroom_guid());
			jsonObject.put("guid", Msg.getGuid());
			
			// These three keys follow the shared ones. fastjson's JSONObject output order need not
			// follow put order, so the receiver should read them by name.
			jsonObject.put("presenter_uid", Msg.getPresenter_uid());
			// sendusername is free text, so an apostrophe, '<', '>' or '&' in it is written as a
			// JSON unicode escape before serialization.
			jsonObject.put("sendusername", Msg.getSendusername());
			jsonObject.put("create_uid", Msg.getCreate_uid());
			
			
			serializer.startTag(null, "d0");
			// The CDATA wrapper comes out escaped at first and is restored by the &lt;/&gt;
			// replacements.
			serializer.text("<![CDATA["+jsonObject.toString().replace("<", "\\u003c").replace(">", "\\u003e").replace("&", "\\u0026").replace("'", "\\u0027")+"]]>");
			serializer.endTag(null, "d0");
			
			serializer.endTag(null, "zzSscmd");
			serializer.endDocument();
			info = writer.toString();
			info = info.replace("'", "\"");
			
			info = info.replace("&lt;![CDATA[", "<![CDATA[");
			info = info.replace("]]&gt;", "]]>");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return info;
	}
}
