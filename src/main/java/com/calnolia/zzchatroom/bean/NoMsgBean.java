/*
 * Holds the optional fields of one request and turns them, together with a PublicBean's shared
 * fields, into the XML command string sent to the server. writeXmlStr writes a zzSscmd root whose
 * attributes come from the PublicBean. It packs act, fuid, pageid, devicetype and this bean's
 * non-empty fields into one JSON object, and wraps that JSON in a CDATA marker as the text of a
 * single d0 element.
 */
package com.calnolia.zzchatroom.bean;

import android.util.Xml;

import java.io.StringWriter;

import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

public class NoMsgBean {

	private String type;
	private String time; // 上传给服务器的时间
	private String checkuid;// os在群内管理员的id
	private String chatroomguid;// os用来过滤只管理当前os所建的群
	private String chatroomtype;// os用来过滤只管理当前os所建类型的群

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getCheckuid() {
		return checkuid;
	}

	public void setCheckuid(String checkuid) {
		this.checkuid = checkuid;
	}

	public String getChatroomguid() {
		return chatroomguid;
	}

	public void setChatroomguid(String chatroomguid) {
		this.chatroomguid = chatroomguid;
	}

	public String getChatroomtype() {
		return chatroomtype;
	}

	public void setChatroomtype(String chatroomtype) {
		this.chatroomtype = chatroomtype;
	}

	/**
	 * 
	 * writeXmlStr
	 * <p>
	 * 将上传的属性按照指定的xml格式拼接成相应的xml字符串（可选属性没有值时不拼接该属性）
	 * </p>
	 * 
	 * @param pubBean
	 *            公共属性实体对象
	 * @param noBean
	 *            其他属性实体对象
	 * @return xml格式字符串
	 */
	public static String writeXmlStr(PublicBean pubBean, NoMsgBean noBean) {
		// Stays empty if anything in the try block throws, so callers get "" rather than a partial
		// document.
		String xmlinfo = "";
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			// Writes the XML declaration with utf-8 as its encoding; the null argument leaves out
			// the standalone attribute.
			serializer.startDocument("utf-8", null);
			serializer.startTag(null, "zzSscmd");
			// 公共属性
			serializer.attribute(null, "type", pubBean.getType());
			serializer.attribute(null, "version", pubBean.getVersion());
			serializer.attribute(null, "signCurrent", pubBean.getSignCurrent());
			serializer.attribute(null, "signParent", pubBean.getSignParent());
			serializer.attribute(null, "markCurrent", pubBean.getMarkCurrent());
			// 数据内容json格式属性
			JSONObject jsonData = new JSONObject();
			jsonData.put("act", pubBean.getAct());
			jsonData.put("fuid", pubBean.getFuid());
			jsonData.put("pageid", pubBean.getPageid());
			jsonData.put("devicetype", pubBean.getDevicetype());
			// Null and empty values are both skipped: a time of "" adds no time key at all.
			if (noBean.getChatroomguid() != null
					&& !noBean.getChatroomguid().isEmpty())
				jsonData.put("chatroomguid", noBean.getChatroomguid());
			if (noBean.getTime() != null && !noBean.getTime().isEmpty()) {
				jsonData.put("time", noBean.getTime());
			}
			if (noBean.getType() != null && !noBean.getType().isEmpty()) {
				jsonData.put("type", noBean.getType());
			}
			// chatroomtype is sent only when both checkuid and chatroomtype are non-empty;
			// chatroomtype "2" with checkuid null is left out.
			if (noBean.getCheckuid() != null
					&& !noBean.getCheckuid().isEmpty()
					&& noBean.getChatroomtype() != null
					&& !noBean.getChatroomtype().isEmpty()) {
				// 查询当前os所建的群时的过滤条件
				jsonData.put("chatroomtype", noBean.getChatroomtype());
			}
			// Put without a check; with org.json a null value removes the key, so a null checkuid
			// sends no key, while "" sends an empty string.
			jsonData.put("checkuid", noBean.getCheckuid());

			serializer.startTag(null, "d0");
			// The serializer escapes < and > in text, so the CDATA markers come out as
			// &lt;![CDATA[...]]&gt; until the replacements below undo it.
			serializer.text("<![CDATA[" + jsonData.toString() + "]]>");
			serializer.endTag(null, "d0");
			serializer.endTag(null, "zzSscmd");
			serializer.endDocument();
			xmlinfo = writer.toString();
			// Turns single quotes in the output, including any in the declaration or attributes,
			// into double quotes; this also changes any ' inside JSON values.
			xmlinfo = xmlinfo.replace("'", "\"");
			// This replacement covers the whole string, so any &lt; or &gt; produced from JSON
			// content also turns back into a raw angle bracket.
			xmlinfo = xmlinfo.replace("&lt;", "<"); // 还原被转义的CDATA标记
			xmlinfo = xmlinfo.replace("&gt;", ">");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return xmlinfo;

	}
}
