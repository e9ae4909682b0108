/*
 * Turns a new-topic post into the request string sent to the server. A caller fills an AddTopic
 * with setters and then calls writeXml. writeXml builds an outer zzSscmd XML document whose d0
 * element holds a JSON object. That JSON's content field is a second, inner XML document built by
 * wirteContentXml from the message text, emoji sources and uploaded photos. Both builders then
 * turn the serializer's entity escapes back into literal angle brackets.
 */
package com.calnolia.zzchatroom.bean;

import android.graphics.BitmapFactory;
import android.util.Xml;

import com.calnolia.zzchatroom.activity.TopicAddActivity;
import com.calnolia.zzchatroom.util.StrDecodeAndEncod;
import com.calnolia.zzchatroom.util.StringUtil;

import java.io.StringWriter;
import java.util.ArrayList;

import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

/**
 * Plain holder of request fields; uid has accessors but writeXml never reads it.
 */
public class AddTopic {

	private String version;
	private String signCurrent;
	private String signParent;
	private String markCurrent;
	private String fuid;
	private String devicetype;
	private String pageid;
	private String topicname;
	private String act;
	private String type;
	private String content;
	private String rewardscore;
	private String rewardtime;
	private String ttype;
	private String uid;

	/**
	 * Reads every value from the entity argument rather than from this, and returns the empty
	 * string if any step throws. That includes the IllegalStateException raised by
	 * wirteContentXml, because catch (Exception) here also catches it.
	 */
	public String writeXml(AddTopic entity, ArrayList<String> sourid,
			ArrayList<String> emjList, ArrayList<TopicAddActivity.PhotoData> mData,
			ArrayList<String> thumbimgList, ArrayList<String> thumbimg200List) {

		String result = "";
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);

			serializer.startDocument("utf-8", null);

			serializer.startTag(null, "zzSscmd");

			serializer.attribute(null, "type", entity.getType());
			serializer.attribute(null, "version", entity.getVersion());
			serializer.attribute(null, "signCurrent", entity.getSignCurrent());
			serializer.attribute(null, "signParent", entity.getSignParent());
			serializer.attribute(null, "markCurrent", entity.getMarkCurrent());

			JSONObject ob = new JSONObject();

			ob.put("pageid", entity.getPageid());
			ob.put("fuid", entity.getFuid());
			ob.put("act", entity.getAct());
			ob.put("devicetype", entity.getDevicetype());
			// Only the topic name goes through StrDecodeAndEncod.encode; content is embedded as
			// the inner document's raw XML string, including its own XML declaration.
			ob.put("topicname", StrDecodeAndEncod.encode(entity.getTopicname()));
			ob.put("type", entity.getTtype());

			ob.put("content", AddTopic.wirteContentXml(entity.getContent(),
					sourid, emjList, mData, thumbimgList, thumbimg200List));
			ob.put("rewardscore", entity.getRewardscore());
			ob.put("rewardtime", entity.getRewardtime());

			serializer.startTag(null, "d0");
			// text() escapes the CDATA markers to &lt; and &gt;; the replace chain after
			// serialization turns them, and any other escaped angle brackets, back into literal
			// characters.
			serializer.text("<![CDATA[" + ob.toString() + "]]>");
			serializer.endTag(null, "d0");

			serializer.endTag(null, "zzSscmd");

			serializer.endDocument();
			result = writer.toString();
			// declEnd is just past the XML declaration, so the single-to-double quote swap touches
			// only the declaration and never quotes inside the JSON. The final replace undoes
			// JSON's \/ escaping of slashes, for example src paths.
			int declEnd = result.indexOf("?>") + 2;
			result = (result.substring(0, declEnd).replace("'", "\"") + result.substring(declEnd))
					.replace("&lt;", "<").replace("&gt;", ">")
					.replace("\\/", "/");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Splits the message on U+262F; a segment starting with U+25A9 stands for one emoji whose
	 * source is emjList.get(i - 1). For example, "hi☯▩x" gives ["hi", "▩x"]: "hi" becomes text,
	 * then an img with emjList.get(0), then text "x". A message starting with the marker yields an
	 * empty con[0], so the first emoji still maps to index 0.
	 */
	public static String wirteContentXml(String topicMsg,
			ArrayList<String> sourid, ArrayList<String> emjList,
			ArrayList<TopicAddActivity.PhotoData> mData, ArrayList<String> thumbimgList,
			ArrayList<String> thumbimg200List) {

		String result = "";
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);

			serializer.startDocument("utf-8", null);
			serializer.startTag(null, "zzChatMessage");

			// 处理字符串
			String[] con = topicMsg.split("\u262f");
			String word;
			if (topicMsg.contains("\u262f")) {
				for (int i = 0; i < con.length; i++) {
					if (!con[i].equals("")) {

						if (con[i].startsWith("\u25a9")) {
							// A segment longer than the marker also carries text typed after the
							// emoji, which is written after the img with the marker removed.
							if (con[i].startsWith("\u25a9") && con[i].length() > 1) {
								serializer.startTag(null, "img");
								if(con[i].startsWith("\u25a9")){
									serializer.attribute(null, "src", emjList.get(i-1));
								}else{
								serializer.attribute(null, "src", emjList.get(i));
								}
								serializer.attribute(null, "thumbsrc", "");
								serializer.attribute(null, "type", 1+"");
								serializer.attribute(null, "sid", "");
								serializer.attribute(null, "width", "");
								serializer.attribute(null, "height", "");
								serializer.attribute(null, "md5", "");
								serializer.endTag(null, "img");
								word = con[i].replace("\u25a9", "");
								String word2 = StringUtil.jointStr(word);
								serializer.text(word2);
							} else {
								serializer.startTag(null, "img");
								if(con[i].startsWith("\u25a9")){
									serializer.attribute(null, "src", emjList.get(i-1));
								}else{
								serializer.attribute(null, "src", emjList.get(i));
								}
								serializer.attribute(null, "thumbsrc", "");
								serializer.attribute(null, "type", 1+"");
								serializer.attribute(null, "sid", "");
								serializer.attribute(null, "width", "");
								serializer.attribute(null, "height", "");
								serializer.attribute(null, "md5",	"");
								serializer.endTag(null, "img");
							}

						} else {
							
							word = StringUtil.jointStr(con[i]);
							serializer.text(word);
						}
					} else {
						
						// Empty segments, such as the one before a leading marker, still pass
						// through jointStr and are written as text.
						word = StringUtil.jointStr(con[i]);
						serializer.text(word);
					}
				}

			} else {
				
				// Without any marker the whole message is one text node and emjList is not
				// touched.
				word = StringUtil.jointStr(topicMsg);
				serializer.text(word);
			}
			// Photos are emitted after all text. sourid, mData, thumbimg200List and thumbimgList
			// are read by the same index, so each must have at least sourid.size() entries or get
			// throws.
			if (sourid.size() > 0) {
				for (int i = 0; i < sourid.size(); i++) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// inJustDecodeBounds makes decodeFile fill only outWidth and outHeight without
					// loading pixels, giving the width and height attributes.
					options.inJustDecodeBounds = true;
					String url = mData.get(i).uri.toString().substring(7,	mData.get(i).uri.toString().length());
					BitmapFactory.decodeFile(url,
							options);

					serializer.startTag(null, "img");
					// src and thumbsrc are server-relative getimg paths built from the uploaded
					// sid and its 200-size thumbnail sid.
					serializer.attribute(null, "src","filehandle.aspx?act=getimg&sid=" + sourid.get(i));
					serializer.attribute(null, "thumbsrc", "filehandle.aspx?act=getimg&sid=" + thumbimg200List.get(i));
					serializer.attribute(null, "type", "");
					serializer.attribute(null, "sid", sourid.get(i));
					serializer.attribute(null, "width", String.valueOf(options.outWidth));
					serializer.attribute(null, "height", String.valueOf(options.outHeight));
					serializer.attribute(null, "thumbimg",thumbimgList.get(i));
					serializer.attribute(null, "md5", "");
					serializer.endTag(null, "img");
				}
			}
			serializer.endTag(null, "zzChatMessage");

			serializer.endDocument();
			result = writer.toString();
			// Same declaration quoting and unescaping as in writeXml, so the inner img tags reach
			// the JSON as literal markup.
			int declEnd = result.indexOf("?>") + 2;
			result = (result.substring(0, declEnd).replace("'", "\"") + result.substring(declEnd))
					.replace("&lt;", "<").replace("&gt;", ">").replace("\\/", "/");
		} catch (Exception e) {
			// A part that cannot be written fails the whole post instead of sending it partial.
			throw new IllegalStateException(e);
		}
		return result;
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

	public String getTtype() {
		return ttype;
	}

	public void setTtype(String ttype) {
		this.ttype = ttype;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getTopicname() {
		return topicname;
	}

	public void setTopicname(String topicname) {
		this.topicname = topicname;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getRewardscore() {
		return rewardscore;
	}

	public void setRewardscore(String rewardscore) {
		this.rewardscore = rewardscore;
	}

	public String getRewardtime() {
		return rewardtime;
	}

	public void setRewardtime(String rewardtime) {
		this.rewardtime = rewardtime;
	}

}
