package com.calnolia.zzchatroom.bean;

import android.util.Xml;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * 协作群里可能的操作之一 --以聊天互动的形式收藏的信息
 * 服务器接收的收藏父节点消息
 */
public class EverythingWithoutSendCollectchatquestionInfo implements Serializable{
	private static final long serialVersionUID = -2316356241182604470L;
	private String act;//String 方法名称
	private String fuid;//String FUid 参数转换
	private String pageid;//String PageId 参数转换
	private String devicetype;//String deviceType 设备类型
	private String chatroom_guid;//String ChatRoom_Guid 参数转换
	private String guid;//String guid 参数转换
	
	
    private String type;//zzSscmd 元素的 type 属性
    private String version;//版本号
    private String signCurrent;
    private String signParent;
    private String markCurrent;
    private String typeEvery;//JSON 中的 type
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
	public String getTypeEvery() {
		return typeEvery;
	}
	public void setTypeEvery(String typeEvery) {
		this.typeEvery = typeEvery;
	}
	
	/**
	 * Builds a zzSscmd element whose attributes come from the header fields and whose d0 child
	 * holds the request parameters as JSON in CDATA. Any exception is printed and an empty string
	 * is returned.
	 */
	public static String writeXmlStr(EverythingWithoutSendCollectchatquestionInfo msg){
		String info="";
		XmlSerializer mXmlSerializer=Xml.newSerializer();
		StringWriter mStringWriter=new StringWriter();
		try {
			mXmlSerializer.setOutput(mStringWriter);
			mXmlSerializer.startDocument("utf-8", null);
			// <zzSscmd type version signCurrent signParent markCurrent>
			mXmlSerializer.startTag(null, "zzSscmd");
			mXmlSerializer.attribute(null, "type", msg.getType());
			mXmlSerializer.attribute(null, "version", msg.getVersion());
			mXmlSerializer.attribute(null, "signCurrent", msg.getSignCurrent());
			mXmlSerializer.attribute(null, "signParent", msg.getSignParent());
			mXmlSerializer.attribute(null, "markCurrent",msg.getMarkCurrent());
			// <d0> 中以 CDATA 包裹 JSON 内容
			JSONObject json=new JSONObject();
			json.put("act", msg.getAct());
			json.put("fuid", msg.getFuid());
			json.put("pageid", msg.getPageid());
			json.put("devicetype", msg.getDevicetype());
			json.put("chatroom_guid", msg.getChatroom_guid());
			json.put("guid", msg.getGuid());
			// The JSON "type" comes from typeEvery, while the zzSscmd "type" attribute comes from
			// type. The two are separate values.
			json.put("type", msg.getTypeEvery());
			mXmlSerializer.startTag(null, "d0");
			// The serializer escapes the angle brackets of the CDATA markers. They are restored
			// after serialization below.
			mXmlSerializer.text("<![CDATA["+json.toString()+"]]>");
			mXmlSerializer.endTag(null, "d0");
			//</zzSscmd>
			mXmlSerializer.endTag(null, "zzSscmd");
			mXmlSerializer.endDocument();
			// This turns the escaped "&lt;" and "&gt;" back into real brackets so the CDATA
			// markers are literal. It also turns every apostrophe into a double quote, including
			// any inside JSON values. Only these two escapes are reversed; others such as "&amp;"
			// remain.
			info=mStringWriter.toString().replace("'", "\"").replace("&lt;", "<").replace("&gt;", ">");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return info;
	  } 
}
