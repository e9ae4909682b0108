/*
 * Represents one chat topic, both as a row that xUtils maps to the TopicBean table and as the
 * product of two static parsers for server replies. parseJSON maps the reply onto a
 * TopicBeanPublic envelope. It then parses that envelope's topicList text a second time into
 * beans. parseXml walks an XML stream with a pull parser and builds one bean from the attributes
 * of each node start tag. Every field except id is a String, so counts and flags reach callers as
 * text and need converting there.
 */
package com.calnolia.zzchatroom.bean;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.db.annotation.Table;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

@Table(name = "TopicBean")
public class TopicBean {
	/**
	 * parseXml never sets id, so beans built from XML leave it null.
	 */
	private Integer id;
	private String sid;
	private String topic_guid;
	private String topic_name;
	private String create_uid;
	private String create_date;
	private String user_count;
	private String create_name;	


	private String lastspeakuser;
	private String lastspeaktime;
	private String msgcount;
	private String rewardscore;
	private String rewardstatus;
	private String iscandelete;
	private String unreadmessagecount;
	private String type_guid;
	
	/**
	 * parseXml never reads a headicon attribute, so this stays null for beans built from XML.
	 */
	private String headicon;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getSid() {
		return sid;
	}
	public void setSid(String sid) {
		this.sid = sid;
	}
	public String getTopic_guid() {
		return topic_guid;
	}
	public void setTopic_guid(String topic_guid) {
		this.topic_guid = topic_guid;
	}
	public String getTopic_name() {
		return topic_name;
	}
	public void setTopic_name(String topic_name) {
		this.topic_name = topic_name;
	}
	public String getCreate_uid() {
		return create_uid;
	}
	public void setCreate_uid(String create_uid) {
		this.create_uid = create_uid;
	}
	public String getCreate_date() {
		return create_date;
	}
	public void setCreate_date(String create_date) {
		this.create_date = create_date;
	}
	public String getUser_count() {
		return user_count;
	}
	public void setUser_count(String user_count) {
		this.user_count = user_count;
	}
	public String getCreate_name() {
		return create_name;
	}
	public void setCreate_name(String create_name) {
		this.create_name = create_name;
	}
	public String getLastspeakuser() {
		return lastspeakuser;
	}
	public void setLastspeakuser(String lastspeakuser) {
		this.lastspeakuser = lastspeakuser;
	}
	public String getLastspeaktime() {
		return lastspeaktime;
	}
	public void setLastspeaktime(String lastspeaktime) {
		this.lastspeaktime = lastspeaktime;
	}
	public String getMsgcount() {
		return msgcount;
	}
	public void setMsgcount(String msgcount) {
		this.msgcount = msgcount;
	}
	public String getRewardscore() {
		return rewardscore;
	}
	public void setRewardscore(String rewardscore) {
		this.rewardscore = rewardscore;
	}
	public String getRewardstatus() {
		return rewardstatus;
	}
	public void setRewardstatus(String rewardstatus) {
		this.rewardstatus = rewardstatus;
	}
	public String getIscandelete() {
		return iscandelete;
	}
	public void setIscandelete(String iscandelete) {
		this.iscandelete = iscandelete;
	}
	public String getUnreadmessagecount() {
		return unreadmessagecount;
	}
	public void setUnreadmessagecount(String unreadmessagecount) {
		this.unreadmessagecount = unreadmessagecount;
	}
	public String getType_guid() {
		return type_guid;
	}
	public void setType_guid(String type_guid) {
		this.type_guid = type_guid;
	}
	
	public String getHeadicon() {
		return headicon;
	}
	public void setHeadicon(String headicon) {
		this.headicon = headicon;
	}
	
	/**
	 * The envelope's topicList is typed String, so the topic array arrives as JSON text and must
	 * be parsed again. For example, {"topiccount":"1","topicList":"[{\"sid\":\"5\"}]"} gives a
	 * list of one bean whose sid is "5".
	 */
	public static List<TopicBean> parseJSON(String strJson) {
		List<TopicBean> topicList = new ArrayList<TopicBean>();

		TopicBeanPublic publicInfo = JSON.parseObject(strJson, TopicBeanPublic.class);
		
		// The empty list created above is replaced by the list this call returns.
		topicList = JSON.parseArray(publicInfo.getTopicList(),
				TopicBean.class);
		
		return topicList;
	}
	
	/**
	 * Any exception is printed, and the beans gathered before it are returned. The finally block
	 * closes the stream whether or not parsing succeeds, so the caller must not reuse it.
	 */
	public static ArrayList<TopicBean> parseXml(InputStream xmlStream) {
		ArrayList<TopicBean> topics = new ArrayList<TopicBean>();
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xmlParser = factory.newPullParser();

			// The bytes are decoded as UTF-8 because that encoding is passed in explicitly.
			xmlParser.setInput(xmlStream, "UTF-8");

			int evtType = xmlParser.getEventType();
			String tmpName = "";
			TopicBean topicbean = null;

			while (evtType != XmlPullParser.END_DOCUMENT) {
				// A new bean is made at every event but is kept only on a node start tag, so each
				// node gets its own object.
				topicbean = new TopicBean();
				
				// getName returns null for events other than tags, and equalsIgnoreCase(null) is
				// false, so those events are skipped.
				tmpName = xmlParser.getName();

				switch (evtType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:

					// The match ignores case, so NODE also counts. Only attributes are read, and
					// an absent attribute leaves its field null.
					if ("node".equalsIgnoreCase(tmpName)) {
						
						topicbean.setSid(xmlParser.getAttributeValue(null, "sid"));
						topicbean.setTopic_guid(xmlParser.getAttributeValue(null, "topic_guid"));
						topicbean.setTopic_name(xmlParser.getAttributeValue(null, "topic_name"));
						topicbean.setCreate_uid(xmlParser.getAttributeValue(null, "create_uid"));
						topicbean.setCreate_date(xmlParser.getAttributeValue(null, "create_date"));
						topicbean.setUser_count(xmlParser.getAttributeValue(null, "user_count"));
						topicbean.setCreate_name(xmlParser.getAttributeValue(null, "create_name"));
						topicbean.setLastspeakuser(xmlParser.getAttributeValue(null, "lastspeakuser"));
						topicbean.setLastspeaktime(xmlParser.getAttributeValue(null, "lastspeaktime"));
						topicbean.setMsgcount(xmlParser.getAttributeValue(null, "msgcount"));
						topicbean.setRewardscore(xmlParser.getAttributeValue(null, "rewardscore"));
						topicbean.setRewardstatus(xmlParser.getAttributeValue(null, "rewardstatus"));
						topicbean.setIscandelete(xmlParser.getAttributeValue(null, "iscandelete"));
						topicbean.setUnreadmessagecount(xmlParser.getAttributeValue(null, "unreadmessagecount"));
						topicbean.setType_guid(xmlParser.getAttributeValue(null, "type_guid"));	

						topics.add(topicbean);

					}

					break;
				}
				evtType = xmlParser.next();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				xmlStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return topics;
	}
	
	
}
