/*
 * Turns server responses about chat groups and their messages into TopicInfoRespon objects, which
 * the xUtils @Table annotation lets the database layer store. parseTopicInfoArray reads each
 * <node> element of an XML stream into its own message object. parseTopicInfo reads the
 * <topicinfo> element's attributes into one group object, and parserAddMsg maps one JSON message
 * object. Both XML parsers close the stream they are given and swallow parse errors, so callers
 * get partial results rather than exceptions.
 */
package com.calnolia.zzchatroom.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.db.annotation.Table;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 群组信息响应
 */
@Table(name = "TopicInfoRespon")
public class TopicInfoRespon {

	/**
	 * None of the three parsers sets this; it stays null unless setId is called.
	 */
	private Integer id;
	/**
	 * Group-level fields from sid down to msgcount, plus topic_name, are filled by parseTopicInfo
	 * from attributes of the same name; parserAddMsg sets only style_str among them.
	 */
	private String sid;
	private String topic_guid;// 群组id
	private String content;// 内容
	private String style_str;// 字体样式
	private String create_uid;
	// 悬赏
	private String rewardforusername;
	/**
	 * Reward values are kept as raw attribute strings; nothing here parses the score or the times.
	 */
	private String rewardscore;
	private String rewardstarttime;
	private String rewardendtime;
	private String create_name;
	private String create_date;
	private String user_count;// 成员数量
	private String msgcount;// 消息数量
	/**
	 * The n_ fields describe one message. parseTopicInfoArray fills them from a <node> element's
	 * attributes and its text; parserAddMsg fills them from the JSON keys without the n_ prefix.
	 */
	private String n_guid;
	private String n_queueid;
	private String n_senderid;
	private String n_receiverid;// 接收者id
	private String n_receivername;
	private String n_chatroomguid;// 所在群id
	private String n_headicon;
	private String n_sendername;
	private String n_type;// 消息类型
	private String n_createdate;
	private String n_content;
	// 群列表
	private String topic_name; // 群名称
	/**
	 * n_content_mobile, n_content_text and n_receiverlist are filled only by parserAddMsg; the XML
	 * node parser leaves them null.
	 */
	private String n_content_mobile;// 群消息内容（手机版）
	private String n_content_text;// 群消息内容（文本）
	private String n_receiverlist;// 接受者id串，用都好分割

	/**
	 * Collects one object per <node> start tag, in document order; a document with no such tag, or
	 * one that fails before the first, yields an empty list, never null.
	 */
	public static ArrayList<TopicInfoRespon> parseTopicInfoArray(
			InputStream topicStream) {
		ArrayList<TopicInfoRespon> personList = new ArrayList<TopicInfoRespon>();
		// 1.得到XmlPullParserFactory
		try {
			// A new factory and parser are made on every call, so calls share no parser state.
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			// 2.设置输入流 并指明编码方式
			parser.setInput(topicStream, "UTF-8");

			// 3.产生第一个事件
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// A fresh object is made on every event, not just on <node>; those made for other
				// events are simply dropped.
				TopicInfoRespon topicInfo = new TopicInfoRespon();
				String tagName = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					// The match ignores case, so <NODE> is accepted too; an attribute missing from
					// the tag leaves its field null.
					if ("node".equalsIgnoreCase(tagName)) {
						topicInfo.setN_guid(parser.getAttributeValue(null,
								"guid"));
						topicInfo.setN_queueid(parser.getAttributeValue(null,
								"queueid"));
						topicInfo.setN_senderid(parser.getAttributeValue(null,
								"senderid"));
						topicInfo.setN_receiverid(parser.getAttributeValue(
								null, "receiverid"));
						topicInfo.setN_receivername(parser.getAttributeValue(
								null, "receivername"));
						topicInfo.setN_chatroomguid(parser.getAttributeValue(
								null, "chatroomguid"));
						topicInfo.setN_headicon(parser.getAttributeValue(null,
								"headicon"));
						topicInfo.setN_sendername(parser.getAttributeValue(
								null, "sendername"));
						topicInfo.setN_type(parser.getAttributeValue(null,
								"type"));
						topicInfo.setN_createdate(parser.getAttributeValue(
								null, "createdate"));
						// nextText must come after the attribute reads, because it moves the
						// parser on to the node's end tag. It accepts only text content, so a
						// child element inside <node> throws and ends the loop with the nodes
						// collected so far.
						topicInfo.setN_content(parser.nextText());
						personList.add(topicInfo);
					}
					break;
				default:
					break;
				}
				// After nextText this steps past the node's end tag, so the loop advances
				// normally.
				eventType = parser.next();
			}

		} catch (Exception e) {
			// Any failure, including a malformed document, is only printed; the list built up to
			// that point is still returned.
			e.printStackTrace();
		} finally {
			try {
				// The stream is closed here whether parsing succeeded or not, so a caller cannot
				// read it again afterwards.
				topicStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return personList;
	}

	/**
	 * Fills a single object from the attributes of the <topicinfo> element; other elements and all
	 * text are ignored.
	 */
	public static TopicInfoRespon parseTopicInfo(InputStream topicStream) {
		// 1.得到XmlPullParserFactory
		TopicInfoRespon topicInfo = new TopicInfoRespon();
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			// 2.设置输入流 并指明编码方式
			parser.setInput(topicStream, "UTF-8");

			// 3.产生第一个事件
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String tagName = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					// Every <topicinfo> start tag overwrites the fields. With several such tags
					// the last one's attributes win, and an attribute it lacks is reset to null.
					if ("topicinfo".equalsIgnoreCase(tagName)) {
						topicInfo.setSid(parser.getAttributeValue(null, "sid"));
						topicInfo.setTopic_guid(parser.getAttributeValue(null,
								"topic_guid"));
						topicInfo.setTopic_name(parser.getAttributeValue(null,
								"topic_name"));
						topicInfo.setContent(parser.getAttributeValue(null,
								"content"));
						topicInfo.setStyle_str(parser.getAttributeValue(null,
								"style_str"));
						topicInfo.setCreate_uid(parser.getAttributeValue(null,
								"create_uid"));
						// 悬赏
						topicInfo.setRewardforusername(parser
								.getAttributeValue(null, "rewardforusername"));
						topicInfo.setRewardscore(parser.getAttributeValue(null,
								"rewardscore"));
						topicInfo.setRewardstarttime(parser
								.getAttributeValue(null, "rewardstarttime"));
						topicInfo.setRewardendtime(parser.getAttributeValue(
								null, "rewardendtime"));
						topicInfo.setCreate_name(parser.getAttributeValue(null,
								"create_name"));
						topicInfo.setCreate_date(parser.getAttributeValue(null,
								"create_date"));
						// 成员数
						topicInfo.setUser_count(parser.getAttributeValue(null,
								"user_count"));
						// 消息数
						topicInfo.setMsgcount(parser.getAttributeValue(null,
								"msgcount"));
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				default:
					break;
				}
				eventType = parser.next();
			}

		} catch (Exception e) {
			// Errors are printed and swallowed; fields set before the failure are kept.
			e.printStackTrace();
		} finally {
			try {
				topicStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// If no <topicinfo> tag was seen, the result is an object with every field null, not null
		// itself.
		return topicInfo;
	}

	// 解析群添加消息
	public static TopicInfoRespon parserAddMsg(String str) {
		// Maps one JSON message object onto the n_ fields plus style_str; it leaves the group
		// fields, n_receiverid, n_receivername and n_headicon unset.
		TopicInfoRespon topicbean = new TopicInfoRespon();
		JSONObject jsonObject = JSON.parseObject(str);
		topicbean.setN_guid(jsonObject.getString("guid"));
		topicbean.setN_content(jsonObject.getString("content"));
		topicbean.setN_content_mobile(jsonObject.getString("content_mobile"));
		topicbean.setN_content_text(jsonObject.getString("content_text"));
		topicbean.setStyle_str(jsonObject.getString("style_str"));
		topicbean.setN_senderid(jsonObject.getString("senderid"));
		topicbean.setN_sendername(jsonObject.getString("sendername"));
		topicbean.setN_type(jsonObject.getString("type"));
		topicbean.setN_queueid(jsonObject.getString("queueid"));
		String createdate = jsonObject.getString("createdate");
		// 去掉毫秒部分（如有）
		int dotIndex = createdate.lastIndexOf(".");
		// Everything from the last dot on is cut and every T becomes a space, so a value shaped
		// like yyyy-MM-ddTHH:mm:ss.SSS becomes yyyy-MM-dd HH:mm:ss; a value with no dot only has
		// its T replaced.
		createdate = (dotIndex >= 0 ? createdate.substring(0, dotIndex) : createdate).replace("T", " ");
		topicbean.setN_createdate(createdate);
		// The comma-separated receiver list is stored as one unsplit string.
		topicbean.setN_receiverlist(jsonObject.getString("receiverlist"));
		topicbean.setN_chatroomguid(jsonObject.getString("chatroomguid"));
		return topicbean;

	}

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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getStyle_str() {
		return style_str;
	}

	public void setStyle_str(String style_str) {
		this.style_str = style_str;
	}

	public String getCreate_uid() {
		return create_uid;
	}

	public void setCreate_uid(String create_uid) {
		this.create_uid = create_uid;
	}

	public String getRewardforusername() {
		return rewardforusername;
	}

	public void setRewardforusername(String rewardforusername) {
		this.rewardforusername = rewardforusername;
	}

	public String getRewardscore() {
		return rewardscore;
	}

	public void setRewardscore(String rewardscore) {
		this.rewardscore = rewardscore;
	}

	public String getRewardstarttime() {
		return rewardstarttime;
	}

	public void setRewardstarttime(String rewardstarttime) {
		this.rewardstarttime = rewardstarttime;
	}

	public String getRewardendtime() {
		return rewardendtime;
	}

	public void setRewardendtime(String rewardendtime) {
		this.rewardendtime = rewardendtime;
	}

	public String getCreate_name() {
		return create_name;
	}

	public void setCreate_name(String create_name) {
		this.create_name = create_name;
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

	public String getMsgcount() {
		return msgcount;
	}

	public void setMsgcount(String msgcount) {
		this.msgcount = msgcount;
	}

	public String getN_guid() {
		return n_guid;
	}

	public void setN_guid(String n_guid) {
		this.n_guid = n_guid;
	}

	public String getN_queueid() {
		return n_queueid;
	}

	public void setN_queueid(String n_queueid) {
		this.n_queueid = n_queueid;
	}

	public String getN_senderid() {
		return n_senderid;
	}

	public void setN_senderid(String n_senderid) {
		this.n_senderid = n_senderid;
	}

	public String getN_receiverid() {
		return n_receiverid;
	}

	public void setN_receiverid(String n_receiverid) {
		this.n_receiverid = n_receiverid;
	}

	public String getN_receivername() {
		return n_receivername;
	}

	public void setN_receivername(String n_receivername) {
		this.n_receivername = n_receivername;
	}

	public String getN_chatroomguid() {
		return n_chatroomguid;
	}

	public void setN_chatroomguid(String n_chatroomguid) {
		this.n_chatroomguid = n_chatroomguid;
	}

	public String getN_headicon() {
		return n_headicon;
	}

	public void setN_headicon(String n_headicon) {
		this.n_headicon = n_headicon;
	}

	public String getN_sendername() {
		return n_sendername;
	}

	public void setN_sendername(String n_sendername) {
		this.n_sendername = n_sendername;
	}

	public String getN_type() {
		return n_type;
	}

	public void setN_type(String n_type) {
		this.n_type = n_type;
	}

	public String getN_createdate() {
		return n_createdate;
	}

	/**
	 * After XML parsing this holds the raw createdate attribute, but after parserAddMsg it holds
	 * the trimmed form with a space separator.
	 */
	public void setN_createdate(String n_createdate) {
		this.n_createdate = n_createdate;
	}

	public String getN_content() {
		return n_content;
	}

	public void setN_content(String n_content) {
		this.n_content = n_content;
	}

	public String getTopic_name() {
		return topic_name;
	}

	public void setTopic_name(String topic_name) {
		this.topic_name = topic_name;
	}

	public String getN_content_mobile() {
		return n_content_mobile;
	}

	public void setN_content_mobile(String n_content_mobile) {
		this.n_content_mobile = n_content_mobile;
	}

	public String getN_content_text() {
		return n_content_text;
	}

	public void setN_content_text(String n_content_text) {
		this.n_content_text = n_content_text;
	}

	public String getN_receiverlist() {
		return n_receiverlist;
	}

	public void setN_receiverlist(String n_receiverlist) {
		this.n_receiverlist = n_receiverlist;
	}


}
