/*
 * Holds a question message and builds the request that posts it. wirteContentXml renders the
 * message as a zzChatMessage XML document. writeXmlQuestMsg embeds that document as the JSON
 * "content" value inside a zzSscmd envelope. The envelope's root attributes and routing keys come
 * from a PublicBean, and its JSON sits in a d0 element between CDATA markers.
 */
package com.calnolia.zzchatroom.bean;

import android.util.Xml;

import java.io.StringWriter;

import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

public class AddQuestMsg {

	private String sid;

	private String quesiton_guid;

	private String receiverid;
	private String topic_type;
	private String receivername;
	private String chatroomguid;
	private String uid;
	private String uname;
	private String content;

	
	
	/**
	 * Written as the create_date attribute of the zzChatMessage element.
	 */
	private String create_data;
	
	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getReceiverid() {
		return receiverid;
	}

	public void setReceiverid(String receiverid) {
		this.receiverid = receiverid;
	}

	public String getTopic_type() {
		return topic_type;
	}

	public void setTopic_type(String topic_type) {
		this.topic_type = topic_type;
	}

	public String getReceivername() {
		return receivername;
	}

	public void setReceivername(String receivername) {
		this.receivername = receivername;
	}

	public String getChatroomguid() {
		return chatroomguid;
	}

	public void setChatroomguid(String chatroomguid) {
		this.chatroomguid = chatroomguid;
	}

	public String getQuesiton_guid() {
		return quesiton_guid;
	}

	public void setQuesiton_guid(String quesiton_guid) {
		this.quesiton_guid = quesiton_guid;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUname() {
		return uname;
	}

	public void setUname(String uname) {
		this.uname = uname;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreate_data() {
		return create_data;
	}

	public void setCreate_data(String create_data) {
		this.create_data = create_data;
	}

	/**
	 * 发表布署提问信息
	 */
	public static String writeXmlQuestMsg(PublicBean bena, AddQuestMsg topicMsg) {
		// The JSON merges PublicBean's pageid, fuid, act and devicetype with the message fields;
		// topic_type goes under the key "type" and uid under "userid". Returns "" if any step
		// throws.
		String result = "";
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("utf-8", null);
			serializer.startTag(null, "zzSscmd");

			serializer.attribute(null, "type", bena.getType());
			serializer.attribute(null, "version", bena.getVersion());
			serializer.attribute(null, "signCurrent", bena.getSignCurrent());
			serializer.attribute(null, "signParent", bena.getSignParent());
			serializer.attribute(null, "markCurrent", bena.getMarkCurrent());

			JSONObject obj = new JSONObject();
			obj.put("pageid", bena.getPageid());
			obj.put("fuid", bena.getFuid());
			obj.put("act", bena.getAct());
			obj.put("devicetype", bena.getDevicetype());

			obj.put("sid", topicMsg.getSid());
			obj.put("receiverid", topicMsg.getReceiverid());
			obj.put("type", topicMsg.getTopic_type());
			obj.put("receivername", topicMsg.getReceivername());
			obj.put("chatroomguid", topicMsg.getChatroomguid());
			obj.put("userid", topicMsg.getUid());
			obj.put("uname", topicMsg.getUname());

			// The nested XML becomes a JSON string, so org.json escapes its double quotes. The
			// outer serializer escapes its angle brackets again, and the replacements below
			// restore them.
			obj.put("content", AddQuestMsg.wirteContentXml(bena, topicMsg));
			serializer.startTag(null, "d0");
			serializer.text("<![CDATA[" + obj.toString() + "]]>");
			serializer.endTag(null, "d0");

			serializer.endTag(null, "zzSscmd");
			serializer.endDocument();

			result = writer.toString().replace("'", "\"")
					.replace("&lt;", "<").replace("&gt;", ">")
					.replace("\\/", "/");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String wirteContentXml(PublicBean bena, AddQuestMsg topicMsg) {
		// Returns "" when serialization fails, for example on a null content, because the
		// exception is swallowed without logging.
		String result = "";
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);

			serializer.startDocument("utf-8", null);

			serializer.startTag(null, "zzChatMessage");
			serializer.attribute(null, "type", topicMsg.getTopic_type());
			serializer.attribute(null, "version", bena.getVersion());
			serializer.attribute(null, "sendid", topicMsg.getUid());
			serializer.attribute(null, "create_date", topicMsg.getCreate_data());
			serializer.attribute(null, "chatroom_guid", topicMsg.getChatroomguid());
			// The message guid reuses the PublicBean's signCurrent, the same value sent as the
			// envelope's signCurrent attribute.
			serializer.attribute(null, "guid", bena.getSignCurrent());

			serializer.startTag(null, "txt");
			// Newlines become "<br>" before serialization, so the serializer escapes that tag like
			// any other text; this method undoes only single quotes, not &lt; or &gt;.
			serializer.text(topicMsg.getContent().replace("\n", "<br>"));
			serializer.endTag(null, "txt");

			serializer.endTag(null, "zzChatMessage");
			serializer.endDocument();
			result = writer.toString().replace("'", "\"");
		} catch (Exception e) {
		}
		return result;
	}

}
