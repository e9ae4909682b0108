package com.calnolia.zzchatroom.bean;

import android.util.Xml;

import java.io.StringWriter;

import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

/**
 * 话题问题
 * 
 */
public class TopicQuestRequest {
	
	public static final int REQUEST_GET_QUESTION = 5;

	private String checkid; // 查询的个人ID
	private String guid; //guid是问题编号
	private String touidlist; // 查询的群聊ID
	private String question; // 问题
	private String score; // 分数
	private String pageindex; // 分页页码
	private String pagesize; // 每页数量
	private String search_key; // 搜索关键词
	private String orderbystr; // 排序
	private String isRefresh;
	
	private String version;//json 的版本号

	public String getCheckid() {
		return checkid;
	}

	public void setCheckid(String checkid) {
		this.checkid = checkid;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getTouidlist() {
		return touidlist;
	}

	public void setTouidlist(String touidlist) {
		this.touidlist = touidlist;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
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

	public String getSearch_key() {
		return search_key;
	}

	public void setSearch_key(String search_key) {
		this.search_key = search_key;
	}

	public String getOrderbystr() {
		return orderbystr;
	}

	public void setOrderbystr(String orderbystr) {
		this.orderbystr = orderbystr;
	}

	public String getIsRefresh() {
		return isRefresh;
	}

	public void setIsRefresh(String isRefresh) {
		this.isRefresh = isRefresh;
	}

	
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Builds a zzSscmd XML envelope whose d0 element carries a JSON body, and returns it as a
	 * string. The header attributes come from pubBean; which request fields go into the JSON
	 * depends on questType. Returns an empty string if serialization throws.
	 */
	public static String writeXmlStr(PublicBean pubBean, TopicQuestRequest quest, int questType){
		String info = "";
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("utf-8", null);
			serializer.startTag(null, "zzSscmd");
			serializer.attribute(null, "type", pubBean.getType());
			serializer.attribute(null, "version", pubBean.getVersion());
			serializer.attribute(null, "signCurrent", pubBean.getSignCurrent());
			serializer.attribute(null, "signParent", pubBean.getSignParent());
			serializer.attribute(null, "markCurrent", pubBean.getMarkCurrent());
			//json
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("pageid", pubBean.getPageid());
			jsonObject.put("fuid", pubBean.getFuid());
			jsonObject.put("act", pubBean.getAct());
			jsonObject.put("devicetype", pubBean.getDevicetype());
			
			JSONObject questionObject = new JSONObject();
			// Only types 2, 3, 4 and 5 have their own field sets. Any other questType falls
			// through to the paged search fields in the else branch.
			if (questType == 2) {
				jsonObject.put("touidlist", quest.getTouidlist());
				jsonObject.put("question", quest.getQuestion());
				jsonObject.put("score", quest.getScore());
				jsonObject.put("version", quest.getVersion());
			} else if (questType == 3) {
				jsonObject.put("checkuid", quest.getCheckid());
				jsonObject.put("guid", quest.getGuid());
			} else if (questType == 4) {
				jsonObject.put("guid", quest.getGuid());
			}else if (questType == 5) {
				// Type 5 sends the same guid under the key question_guid instead of guid.
				jsonObject.put("question_guid", quest.getGuid());
			}else{
				questionObject.put("pageindex", quest.getPageindex());
				questionObject.put("pagesize", quest.getPagesize());
				questionObject.put("search_key", quest.getSearch_key());
				questionObject.put("isRefresh", quest.getIsRefresh());
				questionObject.put("orderbystr", quest.getOrderbystr());
				// The paging fields go in as a JSON string nested inside the outer object, not as
				// a child object. The receiver has to parse this value a second time.
				jsonObject.put("questionObject", questionObject.toString());
			}
			
			serializer.startTag(null, "d0");
			// The serializer escapes text, so this CDATA wrapper is first written as &lt;![CDATA[
			// ... ]]&gt;. The replace calls below turn it back into a literal CDATA section.
			serializer.text("<![CDATA[" + jsonObject.toString().replace("&", "\\u0026").replace("'", "\\u0027") + "]]>");
			serializer.endTag(null, "d0");
			serializer.endTag(null, "zzSscmd");
			serializer.endDocument();
			// These replacements run over the whole document, not just the CDATA. Every single
			// quote becomes a double quote, and any escaped < or > inside the JSON values is
			// unescaped too.
			info = writer.toString().replace("'", "\"").replace("&lt;", "<").replace("&gt;", ">");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}
	


}
