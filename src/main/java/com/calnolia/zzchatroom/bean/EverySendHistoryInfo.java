/*
 * Builds the request that searches or pages through topics in a chat room. writeXmlStr places the
 * envelope values as attributes of zzSscmd. The remaining fields go as an org.json object into
 * CDATA text under d0: the search key, the page size and a boundary topic id for paging among
 * them. The pageType field travels under the JSON key "type", apart from the envelope's own type
 * attribute, so the two are set separately.
 */
package com.calnolia.zzchatroom.bean;

import android.util.Xml;

import java.io.Serializable;
import java.io.StringWriter;

import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

/**
 * 搜索话题传送对象
 */
public class EverySendHistoryInfo implements Serializable {
	private static final long serialVersionUID = -4193906103076271771L;
	/**
	 * 协议类别。1=聊天协议
	 */
	private String type;
	/**
	 * 协议版本。
	 */
	private String version;
	/**
	 * 当前签名。为“uid与设备编号与时间戳”的md5。
	 */
	private String signCurrent;
	/**
	 * 前一次协议的当前签名。为空。
	 */
	private String signParent;
	/**
	 * 前标记，为空。
	 */
	private String markCurrent;
	/**
	 * 翻页标识。公用标记串，调用接口时，原样返回。类型:String。范围:1--3字节。
	 */
	private String pageid;
	// //以下为D0内容

	/**
	 * 用户 id
	 */
	private String fuid;
	/**
	 * 标识符，value为act。
	 */
	private String act;
	/**
	 * 设备类型。 8 — ios系统 10—android系统 4 --winpho系统
	 */
	private String devicetype;
	/**
	 * 当前请求的聊天室guid
	 */
	private String guid;
	/**
	 * 最小或者最大的话题的id
	 */
	private String maxmorminqueueid;
	/**
	 * 每页返回话题的数量
	 */
	private String count;
	/**
	 * 类型
	 */
	private String pageType;
	/**
	 * 搜索的关键字
	 */
	private String searchkey;
	
	// 把实体类转化成xml字符串
		/**
		 * 
		 * @param msg
		 *            消息实体类
		 * @return 封装好的xml字符串
		 */

		public static String writeXmlStr(EverySendHistoryInfo msg) {
			// Stays empty when any step throws, because the exception is printed and not rethrown.
			String info = "";
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			try {
				serializer.setOutput(writer);
				serializer.startDocument("utf-8", null);
				serializer.startTag(null, "zzSscmd");
				serializer.attribute(null, "type", msg.getType());
				serializer.attribute(null, "version", msg.getVersion());
				serializer.attribute(null, "signCurrent", msg.getSignCurrent());
				serializer.attribute(null, "signParent", msg.getSignParent());
				serializer.attribute(null, "markCurrent", msg.getMarkCurrent());
				// org.json's put removes a key when given null, so unset fields are left out of d0
				// instead of being sent as null.
				JSONObject json = new JSONObject();
				json.put("act", msg.getAct());
				json.put("fuid", msg.getFuid());
				json.put("pageid",msg.getPageid());
				json.put("devicetype", msg.getDevicetype());
				json.put("maxmorminqueueid", msg.getMaxmorminqueueid());
				json.put("guid", msg.getGuid());
				json.put("count", msg.getCount());
				// The JSON key is "type" even though the field is pageType; the envelope's "type"
				// attribute comes from getType.
				json.put("type", msg.getPageType());
				json.put("searchkey", msg.getSearchkey());
				serializer.startTag(null, "d0");
				// The serializer escapes these brackets as text. The replacements below restore
				// them to a literal CDATA section.
				serializer.text("<![CDATA[" + json.toString() + "]]>");
				serializer.endTag(null, "d0");
				serializer.endTag(null, "zzSscmd");
				serializer.endDocument();
				
				// Only the quotes of the XML declaration are turned into double quotes.
				String out = writer.toString();
				// With no "?>" in the output, declEnd becomes 1 and only the first character is
				// rewritten. Unlike EverySendAddInfo, no backslash-slash replacement follows, so
				// any \/ in the JSON text is sent unchanged.
				int declEnd = out.indexOf("?>") + 2;
				info = (out.substring(0, declEnd).replace("'", "\"") + out.substring(declEnd))
						.replace("&lt;", "<").replace("&gt;", ">");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return info;
		}
		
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

		public String getGuid() {
			return guid;
		}

		public void setGuid(String guid) {
			this.guid = guid;
		}

		public String getMaxmorminqueueid() {
			return maxmorminqueueid;
		}

		public void setMaxmorminqueueid(String maxmorminqueueid) {
			this.maxmorminqueueid = maxmorminqueueid;
		}

		public String getCount() {
			return count;
		}

		public void setCount(String count) {
			this.count = count;
		}

		public String getPageType() {
			return pageType;
		}

		public void setPageType(String pageType) {
			this.pageType = pageType;
		}

		public String getSearchkey() {
			return searchkey;
		}

		public void setSearchkey(String searchkey) {
			this.searchkey = searchkey;
		}
}
