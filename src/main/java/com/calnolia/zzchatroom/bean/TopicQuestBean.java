package com.calnolia.zzchatroom.bean;

import android.util.Xml;

import com.lidroid.xutils.db.annotation.Table;

import java.io.StringWriter;

import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

/**
 * 微咨询列表项
 */
@Table(name = "TopicQuestBean")
public class TopicQuestBean {

	private Integer id;
	private String sid;
	private String experts_sid;
	private String questioner_sid;
	private String question_title;
	private String question_guid;
	private String create_date;
	private String experts_name;
	private String questioner_name;
	private String isquestioner; // 0表示我是被邀请者，1表示我是发起者
	private String unreadmsgcount; // 未读消息数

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

	public String getExperts_sid() {
		return experts_sid;
	}

	public void setExperts_sid(String experts_sid) {
		this.experts_sid = experts_sid;
	}

	public String getQuestioner_sid() {
		return questioner_sid;
	}

	public void setQuestioner_sid(String questioner_sid) {
		this.questioner_sid = questioner_sid;
	}

	public String getQuestion_title() {
		return question_title;
	}

	public void setQuestion_title(String question_title) {
		this.question_title = question_title;
	}

	public String getQuestion_guid() {
		return question_guid;
	}

	public void setQuestion_guid(String question_guid) {
		this.question_guid = question_guid;
	}

	public String getCreate_date() {
		return create_date;
	}

	public void setCreate_date(String create_date) {
		this.create_date = create_date;
	}

	public String getExperts_name() {
		return experts_name;
	}

	public void setExperts_name(String experts_name) {
		this.experts_name = experts_name;
	}

	public String getQuestioner_name() {
		return questioner_name;
	}

	public void setQuestioner_name(String questioner_name) {
		this.questioner_name = questioner_name;
	}

	public String getIsquestioner() {
		return isquestioner;
	}

	public void setIsquestioner(String isquestioner) {
		this.isquestioner = isquestioner;
	}

	public String getUnreadmsgcount() {
		return unreadmsgcount;
	}

	public void setUnreadmsgcount(String unreadmsgcount) {
		this.unreadmsgcount = unreadmsgcount;
	}

	/**
	 * 修改微咨询标题
	 * 
	 * @param bean
	 * @param topicQuestBean
	 * @return
	 */
	public static String writeUpdateXml(PublicBean bean,
			TopicQuestBean topicQuestBean) {
		String xmlStr = "";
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

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("pageid", bean.getPageid());
			jsonObject.put("fuid", bean.getFuid());
			jsonObject.put("act", bean.getAct());
			jsonObject.put("devicetype", bean.getDevicetype());
			jsonObject.put("question_guid",
					topicQuestBean.getQuestion_guid());
			jsonObject.put("question",
					topicQuestBean.getQuestion_title());

			serializer.startTag(null, "d0");
			serializer.text("<![CDATA[" + cdataContent(jsonObject.toString()) + "]]>");
			serializer.endTag(null, "d0");

			serializer.endTag(null, "zzSscmd");
			serializer.endDocument();
			xmlStr = writer.toString();
			xmlStr = xmlStr.replace("'", "\"");
			xmlStr = xmlStr.replace("&lt;", "<");
			xmlStr = xmlStr.replace("&gt;", ">");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return xmlStr;

	}
	
	private static String cdataContent(String text) {
		return text.replace("]]>", "]]]]><![CDATA[>").replace("'", "\\u0027");
	}

	/**
	 * 获取文本的xml报文
	 * @param s
	 * @return
	 */
	public static  String wirteContentXml(String s) {
		String str = "";
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {
			serializer.setOutput(writer);
			serializer.startDocument("utf-8", null);
			serializer.startTag(null, "zzChatMessage");
			serializer.startTag(null, "txt");
			serializer.text(s.replace("\n", "<br>"));
			serializer.endTag(null, "txt");
			serializer.endTag(null, "zzChatMessage");
			serializer.endDocument();
			str = writer.toString();
			int declEnd = str.indexOf("?>") + 2;
			str = str.substring(0, declEnd).replace("'", "\"") + str.substring(declEnd);
		} catch (Exception e) {
			
		}
		return str;
	}
	
}
