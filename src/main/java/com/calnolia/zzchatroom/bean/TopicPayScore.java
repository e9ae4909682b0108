package com.calnolia.zzchatroom.bean;

import android.util.Xml;

import java.io.Serializable;
import java.io.StringWriter;

import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

public class TopicPayScore implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private String userid;
	private String topic_guid;
	private String rewardstatus;
	
	public static String writeXmlPayScore(PublicBean bean,TopicPayScore topicPayScore){
		String xmlStr = "";
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		
		try {
			serializer.setOutput(writer);
			serializer.startDocument("utf-8", null);
			serializer.startTag(null, "zzSscmd");
			serializer.attribute(null, "type", bean.getType());
			serializer.attribute(null, "version",bean.getVersion());
			serializer.attribute(null, "signCurrent",bean.getSignCurrent());
			serializer.attribute(null, "signParent",bean.getSignParent());
			serializer.attribute(null, "markCurrent",bean.getMarkCurrent());
			
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("pageid", bean.getPageid());
			jsonObject.put("fuid", bean.getFuid());
			jsonObject.put("act", bean.getAct());
			jsonObject.put("devicetype", bean.getDevicetype());
			jsonObject.put("checkuid", topicPayScore.getUserid());
			jsonObject.put("rewardstatus", "2");//0已领取，1已过期，2待领取，3余额不 足，4超时
			jsonObject.put("topic_guid", topicPayScore.getTopic_guid());
			
			serializer.startTag(null, "d0");
			serializer.text("<![CDATA["+cdataContent(jsonObject.toString())+"]]>");
			serializer.endTag(null, "d0");
			
			serializer.endTag(null, "zzSscmd");
			serializer.endDocument();
		   xmlStr = writer.toString();
		    xmlStr = xmlStr.replace("'", "\"");
		    xmlStr = xmlStr.replace("&lt;", "<");
		    xmlStr = xmlStr.replace("&gt;", ">");
		    xmlStr = xmlStr.replace("\\/", "/");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return xmlStr;
		
}

	private static String cdataContent(String text) {
		return text.replace("]]>", "]]]]><![CDATA[>").replace("'", "\\u0027");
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

	public String getTopic_guid() {
		return topic_guid;
	}

	public void setTopic_guid(String topic_guid) {
		this.topic_guid = topic_guid;
	}
}
