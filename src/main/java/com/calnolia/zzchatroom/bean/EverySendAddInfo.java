/*
 * Builds the request that publishes a new topic. writeXml puts the envelope values (type, version,
 * signatures, mark) as attributes of a zzSscmd element. The remaining fields go as JSON into the
 * CDATA text of a d0 child. The JSON "content" value is itself an XML document, built by
 * wirteContentXml from the text, the emoji markers and the uploaded image lists. writeXml reads
 * every value from its argument, not from the instance it is called on.
 */
package com.calnolia.zzchatroom.bean;

import android.graphics.BitmapFactory;
import android.util.Xml;

import com.alibaba.fastjson.JSONObject;
import com.calnolia.zzchatroom.activity.TopicAddActivity;
import com.calnolia.zzchatroom.util.StrDecodeAndEncod;
import com.calnolia.zzchatroom.util.StringUtil;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

/**
 * 发表话题发送对象
 */
public class EverySendAddInfo implements Serializable {

	private static final long serialVersionUID = 3071747615711741779L;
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
	 * 话题的内容
	 */
	private String content;
	/**
	 * 悬赏分数
	 */
	private String rewardscore;
	/**
	 * 用户 id
	 */
	private String uid;
	/**
	 * 用户名
	 */
	private String username;
	/**
	 * 要发表的话题的聊天室guid
	 */
	private String chatroomguid;
	/**
	 * 发表的话题的标题
	 */
	private String title;

	/**
	 * Returns an empty string on any failure. This includes an IllegalStateException thrown by
	 * wirteContentXml, since that call sits inside this try block.
	 */
	public String writeXml(EverySendAddInfo addtopic,
			ArrayList<String> sourid, ArrayList<String> emjList,
			ArrayList<TopicAddActivity.PhotoData> mData,
			ArrayList<String> thumbimgList,
			ArrayList<String> thumbimg200List) {
		String info = "";
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("utf-8", null);
			serializer.startTag(null, "zzSscmd");
			serializer.attribute(null, "type", addtopic.getType());
			serializer.attribute(null, "version", addtopic.getVersion());
			serializer.attribute(null, "signCurrent", addtopic.getSignCurrent());
			serializer.attribute(null, "signParent", addtopic.getSignParent());
			serializer.attribute(null, "markCurrent", addtopic.getMarkCurrent());
			JSONObject json = new JSONObject();
			json.put("pageid", addtopic.getPageid());
			json.put("fuid", addtopic.getFuid());
			json.put("act", addtopic.getAct());
			json.put("devicetype", addtopic.getDevicetype());
			json.put("content", wirteContentXml(addtopic.getContent(), sourid, emjList, mData,thumbimgList,thumbimg200List));
			json.put("rewardscore", addtopic.getRewardscore());
			json.put("uid", addtopic.getUid());
			json.put("username", addtopic.getUsername());
			json.put("chatroomguid", addtopic.getChatroomguid());
			// Only the title goes through StrDecodeAndEncod.encode; the other fields are put in as
			// they are.
			json.put("title", StrDecodeAndEncod.encode(addtopic.getTitle()));
			serializer.startTag(null, "d0");
			// The serializer escapes the angle brackets of this text. The replacements below turn
			// them back, so a literal CDATA section is sent.
			serializer.text("<![CDATA[" + json.toString() + "]]>");
			serializer.endTag(null, "d0");
			serializer.endTag(null, "zzSscmd");
			serializer.endDocument();

			// Only the quotes of the XML declaration become double quotes, so an apostrophe in the
			// user text is kept. Angle brackets typed by the user were escaped by jointStr and stay
			// escaped.
			info = writer.toString();
			// If "?>" is missing, indexOf gives -1 and declEnd becomes 1, so only the first
			// character gets the quote rewrite. The last replace turns each backslash-slash pair
			// into a slash, so a\/b becomes a/b.
			int declEnd = info.indexOf("?>") + 2;
			info = (info.substring(0, declEnd).replace("'", "\"") + info.substring(declEnd))
					.replace("&lt;", "<").replace("&gt;", ">").replace("\\/", "/");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * Turns the topic text into a zzChatMessage document. The text is split on "☯". A segment
	 * starting with "▩" becomes an emoji img element followed by its remaining text. Other
	 * segments become text through StringUtil.jointStr. Then one img element is added for each
	 * uploaded image id. Any exception, including a null topicMsg or lists shorter than sourid, is
	 * rethrown as an IllegalStateException.
	 */
	public static String wirteContentXml(String topicMsg,
			ArrayList<String> sourid, ArrayList<String> emjList,
			ArrayList<TopicAddActivity.PhotoData> mData,
			ArrayList<String> thumbimgList,
			ArrayList<String> thumbimg200List) {
		String result = "";
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("utf-8", null);
			serializer.startTag(null, "zzChatMessage");
			// String.split drops trailing empty segments, so "a☯" gives one segment. A leading "☯"
			// gives an empty first segment, which the loop writes as empty text.
			String[] con = topicMsg.split("☯");

			if (topicMsg.contains("☯")) {
				for (int i = 0; i < con.length; i++) {
					if (!con[i].equals("")) {
						if (con[i].startsWith("▩")) {
							if (con[i].startsWith("▩") && con[i].length() > 1) {
								serializer.startTag(null, "img");
								// In this branch the segment always starts with "▩", so the emoji
								// source is emjList at i - 1. For "a☯▩b☯c" the segments are a, ▩b
								// and c; at i = 1 the code reads emjList.get(0) and then writes
								// "b".
								serializer
										.attribute(
												null,
												"src",
												emjList.get(con[i]
														.startsWith("▩") ? i - 1
														: i));
								serializer.attribute(null, "thumbsrc", "");
								serializer.attribute(null, "type", "1");
								serializer.attribute(null, "sid", "");
								serializer.attribute(null, "width", "");
								serializer.attribute(null, "height", "");
								serializer.attribute(null, "md5", "");
								serializer.endTag(null, "img");
								// Removes every "▩" in the segment, not only the leading one.
								String msg = con[i].replace("▩", "");
								String jointed = StringUtil.jointStr(msg);
								serializer.text(jointed);
							} else {
								// Reached only when the segment is exactly "▩", so only the img
								// element is written and no text follows.
								serializer.startTag(null, "img");
								serializer
										.attribute(
												null,
												"src",
												emjList.get(con[i]
														.startsWith("▩") ? i - 1
														: i));
								serializer.attribute(null, "thumbsrc", "");
								serializer.attribute(null, "type", "1");
								serializer.attribute(null, "sid", "");
								serializer.attribute(null, "width", "");
								serializer.attribute(null, "height", "");
								serializer.attribute(null, "md5", "");
								serializer.endTag(null, "img");
							}
						} else {
							String jointed = StringUtil.jointStr(con[i]);
							serializer.text(jointed);
						}
					} else {
						String jointed = StringUtil.jointStr(con[i]);
						serializer.text(jointed);
					}

				}
			} else {
				String jointed = StringUtil.jointStr(topicMsg);
				serializer.text(jointed);
			}
			// sourid drives the loop. mData, thumbimg200List and thumbimgList are read at the same
			// index, so each must hold at least as many entries.
			if (sourid.size() > 0) {
				for (int i = 0; i < sourid.size(); i++) {
					// 只读取图片尺寸，不加载图片
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Only the bounds are decoded: outWidth and outHeight are filled without
					// loading pixels. A file that cannot be decoded leaves both at -1.
					options.inJustDecodeBounds = true;
					String path = mData.get(i).uri.toString().substring(7,
							mData.get(i).uri.toString().length());
					BitmapFactory.decodeFile(path, options);
					serializer.startTag(null, "img");
					serializer.attribute(null, "src",
							"filehandle.aspx?act=getimg&sid=" + sourid.get(i));
					serializer.attribute(null, "thumbsrc",
							"filehandle.aspx?act=getimg&sid=" + thumbimg200List.get(i));
					// Uploaded images get an empty type, while the emoji images above use "1".
					serializer.attribute(null, "type", "");
					serializer.attribute(null, "sid", sourid.get(i));
					serializer.attribute(null, "width",
							String.valueOf(options.outWidth));
					serializer.attribute(null, "height",
							String.valueOf(options.outHeight));
					serializer.attribute(null, "thumbimg", thumbimgList.get(i));
					serializer.attribute(null, "md5", "");
					serializer.endTag(null, "img");
				}
			}
			serializer.endTag(null, "zzChatMessage");
			serializer.endDocument();
			result = writer.toString();
			// Same post-processing as in writeXml. It gives this inner document a double-quoted
			// declaration and unescaped brackets before writeXml places it in the JSON content
			// field.
			int declEnd = result.indexOf("?>") + 2;
			result = (result.substring(0, declEnd).replace("'", "\"") + result.substring(declEnd))
					.replace("&lt;", "<").replace("&gt;", ">").replace("\\/", "/");
		} catch (Exception e) {
			// A part that cannot be written fails the whole post instead of sending it partial.
			throw new IllegalStateException(e);
		}
		return result;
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

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getChatroomguid() {
		return chatroomguid;
	}

	public void setChatroomguid(String chatroomguid) {
		this.chatroomguid = chatroomguid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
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
}
