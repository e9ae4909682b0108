/*
 * Builds XML command strings for a head-image update from the values held in an UpDateHeadImage.
 * Each writer puts the header fields on a zzSscmd root element and a JSON body inside a d0
 * element, then repairs the serializer's escaping with string replacements. The two writers differ
 * only in their last JSON key: sid in one, imgindex in the other. Callers fill the fields with the
 * setters first. If serialization throws, the writer returns an empty string.
 */
package com.calnolia.zzchatroom.bean;

import android.util.Xml;

import java.io.StringWriter;

import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

public class UpDateHeadImage {
	
	/**
	 * type through markCurrent become attributes of the zzSscmd root element in both writers, in
	 * this order.
	 */
	private String type;//协议号
	private String version;//协议版本
	private String signCurrent;//当前节点标识码
	private String signParent;//上层节点标识码
	private String markCurrent;//当前节点标记
	/**
	 * fuid, devicetype, pageid and act go into the JSON body of both writers, under the same key
	 * names.
	 */
	private String fuid;//发布操作人的用户id
	private String devicetype;//设备类型
	private String pageid;//页面id
	private String act;//操作类型
	private String sid;//验证用字段 
	private Object obj;//当需要传object的时候
	private String imgindex ;//当前用户第几个图片
	private AttachmentBean bean;
	
	
	
	
	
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
	public String getSid() {
		return sid;
	}
	public void setSid(String sid) {
		this.sid = sid;
	}
	public Object getObj() {
		return obj;
	}
	public void setObj(Object obj) {
		this.obj = obj;
	}
	public String getImgindex() {
		return imgindex;
	}
	public void setImgindex(String imgindex) {
		this.imgindex = imgindex;
	}
	
	public AttachmentBean getBean() {
		return bean;
	}
	public void setBean(AttachmentBean bean) {
		this.bean = bean;
	}
	
	
	
	
	

	/**
	 * Produces the envelope with sid as the extra JSON key. A null getter value for a JSON key
	 * leaves that key out, because org.json's put with null removes the mapping.
	 */
	public static String  writeXmlUpdateHeadImage(UpDateHeadImage  bean){
		String info = "";
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("utf-8", null);
			serializer.startTag(null, "zzSscmd");
			serializer.attribute(null, "type", bean.getType());
			serializer.attribute(null, "version",bean.getVersion());
			serializer.attribute(null, "signCurrent", bean.getSignCurrent());
			serializer.attribute(null, "signParent", bean.getSignParent());
			serializer.attribute(null, "markCurrent", bean.getMarkCurrent());
			
			//json
			JSONObject jsonObject = new JSONObject();
			
			jsonObject.put("pageid",bean.getPageid());
			jsonObject.put("fuid",bean.getFuid());
			jsonObject.put("act",bean.getAct());
			jsonObject.put("devicetype",bean.getDevicetype());
			jsonObject.put("sid",bean.getSid());
			
			serializer.startTag(null, "d0");
			// The serializer escapes this text, so the markers come out as &lt;![CDATA[ and ]]&gt;
			// until the replacements below restore them.
			serializer.text("<![CDATA[" + jsonObject.toString() + "]]>");
			serializer.endTag(null, "d0");
			
			serializer.endTag(null, "zzSscmd");
			serializer.endDocument();
			// These replacements act on the whole document. Single quotes become double quotes,
			// &lt; and &gt; are unescaped everywhere, and the \/ that JSONObject emits for a slash
			// goes back to /, so a value a/b ends as a/b. An & in a value stays as &amp;.
			info = writer.toString().replace("'", "\"").replace("&lt;", "<")
					.replace("&gt;", ">").replace("\\/", "/");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
		}
	

	/**
	 * Same envelope as writeXmlUpdateHeadImage, but the JSON body carries imgindex in place of
	 * sid.
	 */
	public static String writeXmlUpdateSystemHeadImage(UpDateHeadImage bean) {
		String info = "";
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("utf-8", null);
			serializer.startTag(null, "zzSscmd");
			serializer.attribute(null, "type", bean.getType());
			serializer.attribute(null, "version", bean.getVersion());
			serializer.attribute(null, "signCurrent", bean.getSignCurrent());
			serializer.attribute(null, "signParent", bean.getSignParent());
			serializer.attribute(null, "markCurrent", bean.getMarkCurrent());

			// json
			JSONObject jsonObject = new JSONObject();

			jsonObject.put("pageid", bean.getPageid());
			jsonObject.put("fuid", bean.getFuid());
			jsonObject.put("act", bean.getAct());
			jsonObject.put("devicetype", bean.getDevicetype());
			jsonObject.put("imgindex", bean.getImgindex());

			serializer.startTag(null, "d0");
			serializer.text("<![CDATA[" + jsonObject.toString() + "]]>");
			serializer.endTag(null, "d0");

			serializer.endTag(null, "zzSscmd");
			serializer.endDocument();
			// Same whole-document replacements as the other writer, so both produce the same form
			// of output.
			info = writer.toString().replace("'", "\"").replace("&lt;", "<")
					.replace("&gt;", ">").replace("\\/", "/");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}

}
