/*
 * Builds the XML request that posts a chat question, made of a zzSscmd header and a d0 JSON body.
 * The body's content value is itself a zzChatMessage XML document, built by wirteContentXml from
 * the typed text, the emoji list and the uploaded images, and carried as a JSON string. Both
 * methods apply the same string repair after serializing. The outer pass also turns the escaped
 * tags of the inner document back into real markup inside the CDATA. Failures inside
 * wirteContentXml are rethrown but caught by writeXml, which then returns an empty string.
 */
package com.calnolia.zzchatroom.bean;

import android.graphics.BitmapFactory;
import android.util.Xml;

import com.alibaba.fastjson.JSONObject;
import com.calnolia.zzchatroom.activity.TopicAddActivity;
import com.calnolia.zzchatroom.util.StringUtil;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

public class QuestionSendInfo implements Serializable {

	private static final long serialVersionUID = 3071747615711741779L;
	/**
	 * Fields from version through markCurrent form the header attributes; the rest go into the
	 * JSON body, with msgType under the key type.
	 */
	private String version;
	private String type;
	private String signCurrent;
	private String signParent;
	private String markCurrent;
	private String pageid;
	private String act;
	private String devicetype;
	private String fuid;
	private String isquestion;
	private String receiverid;
	private String msgType;
	private String content;
	private String chatroomguid;
	private String uname;
	private String receivername;

	/**
	 * Reads every value from addtopic, not from this instance. The list arguments are handed
	 * unchanged to wirteContentXml.
	 */
	public String writeXml(QuestionSendInfo addtopic, ArrayList<String> sourid,
			ArrayList<String> emjList, ArrayList<TopicAddActivity.PhotoData> mData,
			ArrayList<String> thumbimgList, ArrayList<String> thumbimg200List) {
		String info = "";
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {
			serializer.setOutput(writer);
			serializer.startDocument("utf-8", null);

			serializer.startTag(null, "zzSscmd");
			serializer.attribute(null, "type", addtopic.getType());
			serializer.attribute(null, "version", addtopic.getVersion());
			serializer.attribute(null, "signCurrent",
					addtopic.getSignCurrent());
			serializer.attribute(null, "signParent", addtopic.getSignParent());
			serializer.attribute(null, "markCurrent",
					addtopic.getMarkCurrent());

			// 发送的数据
			JSONObject json = new JSONObject();
			json.put("pageid", addtopic.getPageid());
			json.put("fuid", addtopic.getFuid());
			json.put("act", addtopic.getAct());
			json.put("devicetype", addtopic.getDevicetype());
			json.put("content", wirteContentXml(addtopic.getContent(), sourid,
					emjList, mData, thumbimgList, thumbimg200List));
			json.put("chatroomguid", addtopic.getChatroomguid());
			json.put("uname", addtopic.getUname());
			// The JSON key type carries msgType, which is separate from the header's type
			// attribute.
			json.put("type", addtopic.getMsgType());
			json.put("isquestion", addtopic.getIsquestion());
			json.put("receiverid", addtopic.getReceiverid());
			json.put("receivername", addtopic.getReceivername());
			serializer.startTag(null, "d0");
			serializer.text("<![CDATA[" + json.toString() + "]]>");
			serializer.endTag(null, "d0");

			serializer.endTag(null, "zzSscmd");
			serializer.endDocument();
			// Besides the quote and bracket replacements, "\/" is turned back into "/" so the URLs
			// in the embedded content keep plain slashes. Only the declaration's quotes are turned
			// into double quotes, so an apostrophe in the question text is kept.
			info = writer.toString();
			// Only the part up to and including the declaration's closing "?>" gets the quote
			// swap. The declaration is always present because startDocument was called.
			int declEnd = info.indexOf("?>") + 2;
			info = (info.substring(0, declEnd).replace("'", "\"") + info.substring(declEnd))
					.replace("&lt;", "<").replace("&gt;", ">").replace("\\/", "/");

		} catch (Exception e) {
			// An IllegalStateException from wirteContentXml lands here too, so a failed content
			// build yields an empty request string.
			e.printStackTrace();
		}

		return info;
	}

	/**
	 * Splits the text on the ☯ marker. A piece starting with ▩ becomes an emoji img whose src
	 * comes from emjList at the piece's index minus one, followed by any text left in the piece.
	 * Then one img per sourid entry is appended for uploaded pictures, so mData, thumbimgList and
	 * thumbimg200List need at least as many entries as sourid.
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

			// String.split drops trailing empty pieces, so text ending in ☯ yields no final empty
			// piece.
			String[] con = topicMsg.split("☯");
			

			
			if (topicMsg.contains("☯")) {// 正常的表情
				for (int i = 0; i < con.length; i++) {
					
					if (!con[i].equals("")){ 
						
						// Example: "hi☯▩ok" splits into "hi" and "▩ok". The second piece, at index
						// 1, writes an img with emjList.get(0) and then the text "ok".
						if (con[i].startsWith("▩")) {// 图片
							
							if (con[i].startsWith("▩") && con[i].length()>1){
								
								serializer.startTag(null, "img");
								serializer
								.attribute(
										null,
										"src",
										emjList.get(con[i].startsWith("▩") ? i - 1
												: i)); //▩表情标记
								serializer.attribute(null, "thumbsrc", "");
								serializer.attribute(null, "type", "1");
								serializer.attribute(null, "sid", "");
								serializer.attribute(null, "width", "");
								serializer.attribute(null, "height", "");
								serializer.attribute(null, "md5", "");
								serializer.endTag(null, "img");
								// Removes every ▩ in the piece, not just the leading one.
								String msg = con[i].replace("▩", "");
								String str = StringUtil
										.jointStr(msg);
								serializer.text(str);
							}else{
								// A piece that is only "▩" writes the img and no text.
								serializer.startTag(null, "img");
								serializer.attribute(null, "src", emjList
										.get(con[i].startsWith("▩") ? i - 1 : i)); // ▩表情标记
								serializer.attribute(null, "thumbsrc", "");
								serializer.attribute(null, "type", "1");
								serializer.attribute(null, "sid", "");
								serializer.attribute(null, "width", "");
								serializer.attribute(null, "height", "");
								serializer.attribute(null, "md5", "");
								serializer.endTag(null, "img");
							}
							
							
						} else {
							String str = StringUtil
									.jointStr(con[i]);
							serializer.text(str);
						}

					}else{
						// Empty pieces, which come from adjacent ☯ markers, still pass through
						// jointStr as text.
						String str = StringUtil
								.jointStr(con[i]);
						serializer.text(str);
					}
				}

			} else {
				// 没有表情	
		
				String str = StringUtil.jointStr(topicMsg);
				serializer.text(str);
			}

			if (sourid.size() > 0) {
				for (int i = 0; i < sourid.size(); i++) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Only the image size is read, and the pixels are not decoded. outWidth and
					// outHeight get the file's size, or -1 when the file cannot be decoded.
					options.inJustDecodeBounds = true;
					String path = mData
							.get(i)
							.uri.toString()
							.substring(
									7,
									mData.get(i).uri.toString().length());
					BitmapFactory.decodeFile(path, options);
					serializer.startTag(null, "img");
					// src points at the full picture by sid, while thumbsrc uses the matching
					// thumbimg200List entry.
					serializer.attribute(
							null,
							"src",
							"filehandle.aspx?act=getimg&sid="
									+ sourid.get(i));
					serializer.attribute(null, "thumbsrc",
							"filehandle.aspx?act=getimg&sid="
									+ thumbimg200List.get(i));
					serializer.attribute(null, "type", "");
					serializer.attribute(null, "sid", sourid.get(i));
					serializer.attribute(null, "width",
							String.valueOf(options.outWidth));
					serializer.attribute(null, "height",
							String.valueOf(options.outHeight));
					serializer.attribute(null, "thumbimg",
							thumbimgList.get(i));
					serializer.attribute(null, "md5", "");
					serializer.endTag(null, "img");
				}
			}

			serializer.endTag(null, "zzChatMessage");

			serializer.endDocument();

			// The inner document keeps its own declaration. After the quote swap, that declaration
			// reaches the JSON with its double quotes escaped.
			result = writer.toString();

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

	public String getChatroomguid() {
		return chatroomguid;
	}

	public void setChatroomguid(String chatroomguid) {
		this.chatroomguid = chatroomguid;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getIsquestion() {
		return isquestion;
	}

	public void setIsquestion(String isquestion) {
		this.isquestion = isquestion;
	}

	public String getUname() {
		return uname;
	}

	public void setUname(String uname) {
		this.uname = uname;
	}

	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public String getReceiverid() {
		return receiverid;
	}

	public void setReceiverid(String receiverid) {
		this.receiverid = receiverid;
	}

	public String getReceivername() {
		return receivername;
	}

	public void setReceivername(String receivername) {
		this.receivername = receivername;
	}

}
