package com.calnolia.zzchatroom.bean;

import android.util.Xml;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * Message bean for a paged list or search request. It has the same zzSscmd envelope as the other
 * beans, and its paging and search fields go into the d0 JSON.
 */
public class EverythingWithoutSendInfo implements Serializable{
	private static final long serialVersionUID = 2404956875825426857L;
	private String type;
	private String version;
	private String signCurrent;
	private String signParent;
	private String markCurrent;
	private String act;
	private String fuid;
	private String pageid;
	private String devicetype;
	
	
	private String chatroomguid;
	private String isall;
	private String pageindex;
	private String pagesize;
	private String seltabtype;
	private String searchtype;
	private String keywords;
	
	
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
	public String getChatroomguid() {
		return chatroomguid;
	}
	public void setChatroomguid(String chatroomguid) {
		this.chatroomguid = chatroomguid;
	}
	public String getIsall() {
		return isall;
	}
	public void setIsall(String isall) {
		this.isall = isall;
	}
	
	public String getPageindex() {
		return pageindex;
	}
	public void setPageindex(String pageindex) {
		this.pageindex = pageindex;
	}
	public String getPagesize() {
		return pagesize;
	}
	public void setPagesize(String pagesize) {
		this.pagesize = pagesize;
	}
	public String getSeltabtype() {
		return seltabtype;
	}
	public void setSeltabtype(String seltabtype) {
		this.seltabtype = seltabtype;
	}
	public String getSearchtype() {
		return searchtype;
	}
	public void setSearchtype(String searchtype) {
		this.searchtype = searchtype;
	}
	public String getKeywords() {
		return keywords;
	}
	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}
	
	
	/**
	 * Serializes the request to the zzSscmd XML string, or returns "" if any step throws.
	 */
	public static String writeXmlStr(EverythingWithoutSendInfo Msg) {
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
			
			// The paging values stay strings, so whatever text the caller sets, for example "1"
			// and "20", is sent as JSON strings, not numbers.
			jsonObject.put("chatroomguid", Msg.getChatroomguid());
			jsonObject.put("isall", Msg.getIsall());
			jsonObject.put("pageindex", Msg.getPageindex());
			jsonObject.put("pagesize", Msg.getPagesize());
			jsonObject.put("seltabtype", Msg.getSeltabtype());
			// searchtype is left out of the JSON entirely when it is null or empty, so an empty
			// value means no key at all rather than "".
			if(Msg.getSearchtype()!=null&&!Msg.getSearchtype().equals(""))
			{
				jsonObject.put("searchtype", Msg.getSearchtype());
			}
			// keywords follows the same rule: when it is null or empty the key is omitted, so a
			// plain listing sends neither search field.
			if(Msg.getKeywords()!=null&&!Msg.getKeywords().equals(""))
			{
				jsonObject.put("keywords", Msg.getKeywords());
			}
			
			serializer.startTag(null, "d0");
			// The serializer escapes the CDATA wrapper to &lt;![CDATA[ ... ]]&gt;, and the
			// replacements after endDocument undo that.
			serializer.text("<![CDATA["+jsonObject.toString().replace("'", "\\u0027").replace("&", "\\u0026")+"]]>");
			serializer.endTag(null, "d0");
			
			serializer.endTag(null, "zzSscmd");
			serializer.endDocument();
			info = writer.toString();
			// This replace turns all single quotes into double quotes; those in the JSON were
			// already written as \u0027 escapes, so keywords text is not affected.
			info = info.replace("'", "\"");
			
			// This restores raw angle brackets everywhere in the document, including any inside
			// the JSON values.
			info = info.replace("&lt;", "<");
			info = info.replace("&gt;", ">");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return info;
	}

}
