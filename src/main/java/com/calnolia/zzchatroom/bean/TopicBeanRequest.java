/*
 * Holds the parameters of a topic-list query. writeXmlStr turns them into the request text. It
 * writes a zzSscmd element whose attributes come from a PublicBean. Inside is a d0 element whose
 * CDATA holds a JSON object of user values. That object nests the topic parameters as a JSON
 * string under topicObject. writeXmlStr takes the header and user values from the PublicBean
 * rather than from this class's fields of the same names. It never sends isRefresh.
 */
package com.calnolia.zzchatroom.bean;

import android.util.Xml;

import java.io.StringWriter;

import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

public class TopicBeanRequest {
	 private String topiccount;
	 private String pageid;
	 private String isowntopic;
	 private String pageindex;
	 private String topic_key;
	 private String orderbystr;
	 private String topic_type;
	 private String isreword_topic;
	 private String pagesize;
	 private String act;
	 private String fuid;
	
	 private String devicetype;
	
	 private String isSearchBySid;
	 private String isRefresh;
	 private String lastspeaktimedesc;
	
	 private String markCurrent;
	 private String signCurrent;
	 private String signParent;
	 private String version;
	 private String type;
		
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
	public String getPageindex() {
		return pageindex;
	}
	public void setPageindex(String pageindex) {
		this.pageindex = pageindex;
	}
	
	
	public String getTopiccount() {
		return topiccount;
	}
	public void setTopiccount(String topiccount) {
		this.topiccount = topiccount;
	}

	public String getTopic_key() {
		return topic_key;
	}
	public void setTopic_key(String topic_key) {
		this.topic_key = topic_key;
	}
	
	public String getIsowntopic() {
		return isowntopic;
	}
	public void setIsowntopic(String isowntopic) {
		this.isowntopic = isowntopic;
	}
	public String getOrderbystr() {
		return orderbystr;
	}
	public void setOrderbystr(String orderbystr) {
		this.orderbystr = orderbystr;
	}


	public String getTopic_type() {
		return topic_type;
	}
	public void setTopic_type(String topic_type) {
		this.topic_type = topic_type;
	}
	public String getIsreword_topic() {
		return isreword_topic;
	}
	public void setIsreword_topic(String isreword_topic) {
		this.isreword_topic = isreword_topic;
	}

	public String getPagesize() {
		return pagesize;
	}
	public void setPagesize(String pagesize) {
		this.pagesize = pagesize;
	}
	
	public String getIsRefresh() {
		return isRefresh;
	}
	public void setIsRefresh(String isRefresh) {
		this.isRefresh = isRefresh;
	}


	public String getIsSearchBySid() {
		return isSearchBySid;
	}
	public void setIsSearchBySid(String isSearchBySid) {
		this.isSearchBySid = isSearchBySid;
	}

	public String getLastspeaktimedesc() {
		return lastspeaktimedesc;
	}
	public void setLastspeaktimedesc(String lastspeaktimedesc) {
		this.lastspeaktimedesc = lastspeaktimedesc;
	}

	/**
	 * Returns "" if any step throws, because the exception is printed and xmlString keeps its
	 * initial value. With fuid "7" and pageindex "1", the d0 element holds
	 * {"fuid":"7",...,"userid":"7","topicObject":"{\"pageindex\":\"1\",...}"} wrapped in CDATA.
	 */
	public static String writeXmlStr(PublicBean publicfiles, TopicBeanRequest topicbean) {
		String xmlString = "";
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter stringWriter = new StringWriter();
		try {
			serializer.setOutput(stringWriter);
			// 写xml头
			serializer.startDocument("utf-8", null);
			serializer.startTag(null, "zzSscmd");

			serializer.attribute(null, "type", publicfiles.getType());
			serializer.attribute(null, "version", publicfiles.getVersion());
			serializer.attribute(null, "signCurrent", publicfiles.getSignCurrent());
			serializer.attribute(null, "signParent", publicfiles.getSignParent());
			serializer.attribute(null, "markCurrent", publicfiles.getMarkCurrent());
		
			
			JSONObject userInfo = new JSONObject();

			// With org.json, putting a null value removes the key, so any getter that returns null
			// leaves its key out of the JSON.
			userInfo.put("pageid", publicfiles.getPageid());
			userInfo.put("fuid", publicfiles.getFuid());

			userInfo.put("act", publicfiles.getAct());
			userInfo.put("devicetype", publicfiles.getDevicetype());
			// userid repeats the fuid value.
			userInfo.put("userid", publicfiles.getFuid());
			
			JSONObject topicInfo = new JSONObject();

			topicInfo.put("topiccount", topicbean.getTopiccount());		
			topicInfo.put("isowntopic", topicbean.getIsowntopic());	
			topicInfo.put("pageindex", topicbean.getPageindex());	
			topicInfo.put("topic_key", topicbean.getTopic_key());	
			topicInfo.put("orderbystr", topicbean.getOrderbystr());	
			topicInfo.put("topic_type", topicbean.getTopic_type());	
			topicInfo.put("isreword_topic", topicbean.getIsreword_topic());	
			topicInfo.put("pagesize", topicbean.getPagesize());
			
			topicInfo.put("isSearchBySid", topicbean.getIsSearchBySid());
			topicInfo.put("lastspeaktimedesc", topicbean.getLastspeaktimedesc());	
		
			// topicObject is stored as a string, not a nested object, so its quotes are escaped
			// inside the outer JSON and the receiver has to parse it twice.
			userInfo.put("topicObject", topicInfo.toString());
			
			serializer.startTag(null, "d0");
			// The serializer escapes the CDATA markers and JSON brackets as text; the replacements
			// after endDocument undo the angle-bracket and ampersand escapes so the CDATA section
			// is literal in the result.
			serializer.text("<![CDATA["+userInfo.toString()+"]]>");
			serializer.endTag(null, "d0");
			serializer.endTag(null, "zzSscmd");
			serializer.endDocument();
			// Only the single quotes of the XML declaration are swapped for double quotes, so
			// field values such as a topic_key of it's are left as they are.
			String out = stringWriter.toString();
			// Adding 2 puts declEnd just past the ?> of the declaration that startDocument wrote
			// first, which splits the declaration from the body.
			int declEnd = out.indexOf("?>") + 2;
			// Because &amp; is undone after &lt; and &gt;, a value containing the text &lt; is
			// serialized as &amp;lt; and comes back as &lt;, not as <.
			xmlString = out.substring(0, declEnd).replace("'", "\"")
					+ out.substring(declEnd).replace("&lt;", "<")
					.replace("&gt;", ">").replace("&amp;", "&");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return xmlString;
		
	}

}
