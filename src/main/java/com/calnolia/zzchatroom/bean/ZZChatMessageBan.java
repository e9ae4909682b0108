/*
 * Holds one chat message as string fields and converts it to and from an XML fragment.
 * parseXmlStrPull runs a pull parser over a fragment and flattens its txt, br, img and url
 * elements into one text string, with "※" marking where an image or link sat, copying image
 * attributes into the img_ fields. writeXmlStr builds a zzChatMessage element whose text is the
 * message text, or else a face, image or file element produced by one of the private helpers. Each
 * helper serializes a standalone element and then cuts off the XML declaration before the tag, so
 * the pieces can be embedded.
 */
package com.calnolia.zzchatroom.bean;

import android.util.Xml;

import com.calnolia.zzchatroom.util.FileUtil;
import com.calnolia.zzchatroom.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Every field starts as "", so getters return non-null until a setter stores null, which
 * parseXmlStrPull can do when an img attribute is absent.
 */
public class ZZChatMessageBan implements Cloneable, Serializable {
	private static final long serialVersionUID = -2699607989787785211L;
	private String version = "";
	private String style = "";
	private String sid = "";
	private String queueid = "";
	private String type = "";
	private String sendid = "";
	private String receiverlist = "";
	private String create_date = "";
	private String chatroom_guid = "";
	private String guid = "";

	private String text = "";

	private String img_src = "";
	private String img_thumbsrc = "";
	private String img_type = "";
	private String img_sid = "";
	private String img_width = "";
	private String img_height = "";
	private String img_md5 = "";

	
	private String url_src = "";
	private String url = "";

	private String file = "";
	private String file_sid = "";
	private String file_ico = "";
	private String file_type = "";
	private String file_src = "";
	private String file_length = "";

	private List<String> zzMsgList = new ArrayList<String>();

	/**
	 * 解析XML字符串，生成聊天消息（pull方式）
	 * 
	 * @param xmlStr
	 *            XML字符串
	 * @return 解析后的消息
	 */
	public static ZZChatMessageBan parseXmlStrPull(String xmlStr) {
		// Only the exact uppercase "<BR>" is replaced as raw text here; a lowercase br element is
		// handled in the loop below and also becomes a newline.
		xmlStr = xmlStr.replace("<BR>", "\n");
		xmlStr = xmlStr.replace("&nbsp;", " ");
		// Bare ampersands are escaped so the pull parser accepts the input. This runs after the
		// "&nbsp;" replacement, so that entity has already been turned into a space. Entities such
		// as "&lt;" become "&amp;lt;" and reach the text undecoded, apart from "&amp;", which the
		// final replace turns back into "&".
		xmlStr = xmlStr.replace("&", "&amp;");
		InputStream is = new ByteArrayInputStream(xmlStr.getBytes());
		ZZChatMessageBan zzMsgBan = new ZZChatMessageBan();
		
		// Collects the flattened message text across all elements in document order; it is stored
		// on the bean only once the loop ends.
		String messageText = "";
		
		try {
			// Set after an img or url element so the next txt element is prefixed with "※". For
			// example, an img with thumbsrc "t.png" followed by txt "hi" yields "※t.png※hi".
			boolean hasNoTextContent = false;
			
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();

			parser.setInput(is, "UTF-8");

			int eventType = parser.getEventType();

			// 遍历文档
			while (eventType != XmlPullParser.END_DOCUMENT) {

				// getName is null for non-tag events, but it is only compared inside START_TAG,
				// where it names the element.
				String name = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT: {
					break;
				}
				case XmlPullParser.START_TAG: {
					if ("txt".equalsIgnoreCase(name)) {
						if(!hasNoTextContent){
							// nextText consumes the element's text and leaves the parser on its
							// END_TAG, which parser.next() at the loop end then steps past.
							messageText += parser.nextText();
						}else {
							messageText += "※"+ parser.nextText();
							hasNoTextContent = false;
						}

					} else if ("br".equalsIgnoreCase(name)) {
						messageText += "\n";
					} else if ("img".equalsIgnoreCase(name)) {
						hasNoTextContent = true;
						// A non-empty thumbsrc is preferred for the text marker, otherwise src is
						// used. An absent thumbsrc gives null, which is not equal to "", so it
						// takes this branch.
						if(!"".equals(parser.getAttributeValue(null, "thumbsrc"))){
							messageText += "※"+parser.getAttributeValue(null, "thumbsrc");
						}else {
							messageText += "※"+parser.getAttributeValue(null, "src");
						}
						
						
						
						// Image fields are copied only when thumbsrc is non-empty, as in elements
						// from writeImageNodeXmlStr but not face elements. A later img overwrites
						// values from an earlier one, and img_src is not set here.
						if(!"".equals(parser.getAttributeValue(null, "thumbsrc"))){
							
							zzMsgBan.setImg_thumbsrc(parser.getAttributeValue(null, "thumbsrc"));
							zzMsgBan.setImg_type(parser.getAttributeValue(null, "type"));
							zzMsgBan.setImg_sid(parser.getAttributeValue(null, "sid"));
							zzMsgBan.setImg_width(parser.getAttributeValue(null, "width"));
							zzMsgBan.setImg_height(parser.getAttributeValue(null, "height"));
							zzMsgBan.setImg_md5(parser.getAttributeValue(null, "md5"));
							
						}
					}else if ("url".equalsIgnoreCase(name)) {
						messageText += "※"+parser.getAttributeValue(null, "src");
						hasNoTextContent = true;
					}
					break;
				}
				case XmlPullParser.END_TAG: {
					break;
				}
				default:
					break;
				}
				eventType = parser.next();
			}
			// Reached only if the whole document parses; after an exception the bean keeps text ""
			// plus any image fields set before the failure.
			zzMsgBan.setText(messageText.replace("&amp;", "&"));

			// 发生异常
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return zzMsgBan;
	}
	
	public static String writeXmlStr(ZZChatMessageBan zzMsgBan) {
		// Returned unchanged as "" if an exception is thrown before the output is assigned.
		String xmlStr = "";
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {

			serializer.setOutput(writer);
			serializer.startDocument("utf-8", null);
			serializer.startTag(null, "zzChatMessage");
			
			// The escaped content is passed to serializer.text, which escapes ampersands again, so
			// an "&" in the text leaves the serializer as "&amp;amp;".
			String content = zzMsgBan.getText().replace("&", "&amp;");
			String partStr ="";
			// Non-empty text wins. Otherwise an image is written if img_src is set or both width
			// and height are set, and a file if file_src is set. With none of these, partStr stays
			// "" and the element is empty.
			if(content.length() > 0){
				partStr = StringUtil.jointStr(content);
			}else {
				if((zzMsgBan.getImg_src() != null && !zzMsgBan.getImg_src().isEmpty()) 
                       || ((zzMsgBan.getImg_height() != null && !zzMsgBan.getImg_height().isEmpty()) && (zzMsgBan.getImg_width() != null && !zzMsgBan.getImg_width().isEmpty()))){
					// Type "1" selects a face element built from img_src; any other value builds
					// an image element from the message sid, not img_sid. A null img_type throws
					// here and the catch below leaves the result "".
					if (zzMsgBan.getImg_type().equals("1")){
						partStr = writeFaceXmlStr(zzMsgBan.getImg_src());
					}else {
						partStr = writeImageNodeXmlStr(zzMsgBan.getSid(),zzMsgBan.getImg_width(),zzMsgBan.getImg_height());
					}
				}else if(zzMsgBan.getFile_src() != null && !zzMsgBan.getFile_src().isEmpty()){
					partStr = writeFileXmlStr(zzMsgBan.getFile_src(),zzMsgBan.getSid());
					
					// Turns the entities the helper's serializer wrote back into plain characters,
					// so the ampersand in the src URL is single again before serializer.text
					// escapes it.
					partStr = partStr.replace("&lt;", "<").replace("&quot;", "\"").replace("&gt;", ">").replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
				}
			}
			// serializer.text escapes its argument, so whatever markup partStr holds is written as
			// character data inside zzChatMessage, not as child elements.
			serializer.text(partStr);
			serializer.endTag(null, "zzChatMessage");
			serializer.endDocument();
			// Applies to the whole output, text included, so any single quote in the message also
			// becomes a double quote.
			xmlStr = writer.toString().replace("'", "\"");
			// The fixed 39-character cut relies on the declaration from startDocument having
			// exactly that length, so the result begins at the zzChatMessage tag.
			xmlStr = xmlStr.substring(39,xmlStr.length());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return xmlStr;
	}

	/**
	 * Builds a face element: src is the given value, type is "1" and every other attribute is
	 * empty. Exceptions are swallowed and leave xmlStr null, so the indexOf below then throws
	 * NullPointerException to the caller.
	 */
	private static String writeFaceXmlStr(String img_src) {
		String xmlStr = null;
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {

			serializer.setOutput(writer);
			serializer.startDocument("utf-8", null);
			serializer.startTag(null, "img");

			// src
			serializer.attribute(null, "src", img_src);
			serializer.attribute(null, "thumbsrc", "");
			serializer.attribute(null, "type", "1");
			serializer.attribute(null, "sid", "");
			serializer.attribute(null, "width", "");
			serializer.attribute(null, "height", "");
			serializer.attribute(null, "md5", "");

			serializer.endTag(null, "img");
			serializer.endDocument();
			xmlStr = writer.toString();
		} catch (Exception e) {
		}
		// Cutting at the first "<img" removes the declaration whatever its length, unlike the
		// fixed offset in writeXmlStr.
		int index = xmlStr.indexOf("<img");
		xmlStr = xmlStr.substring(index);
		return xmlStr;
	}

	/**
	 * Builds a file element whose download src and sid come from the given sid, whose type and
	 * length are derived from the path through FileUtil, and whose text content is the file name.
	 * As with the other helpers, a swallowed exception leaves xmlStr null and the indexOf below
	 * throws.
	 */
	private static String writeFileXmlStr(String filePath, String sid) {
		String xmlStr = null;
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {

			serializer.setOutput(writer);
			serializer.startDocument("utf-8", null);
			serializer.startTag(null, "file");

			// src
			serializer.attribute(null, "src", "filehandle.aspx?act=down&sid=" + sid);
			// type
			serializer.attribute(null, "type", FileUtil.getFileFormat(filePath));
			// sid
			serializer.attribute(null, "sid", sid);
			// md5
			serializer.attribute(null, "md5", "");
			// length
			serializer.attribute(null, "length", FileUtil.getFileSize(FileUtil.getFileSize(filePath)));
			// file name
			serializer.text(FileUtil.getFileName(filePath));

			serializer.endTag(null, "file");
			serializer.endDocument();
			xmlStr = writer.toString();

		} catch (Exception e) {
		}
		int index = xmlStr.indexOf("<file");
		xmlStr = xmlStr.substring(index);
		return xmlStr;
	}

	/**
	 * Builds an image element whose src and thumbsrc URLs both embed the sid, with width and
	 * height passed through and type and md5 empty. Its non-empty thumbsrc is what makes
	 * parseXmlStrPull copy these attributes back into the img_ fields.
	 */
	private static String writeImageNodeXmlStr(String sid, String width, String height) {
		String xmlStr = null;
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {

			serializer.setOutput(writer);
			serializer.startDocument("utf-8", null);
			serializer.startTag(null, "img");

			// src
			serializer.attribute(null, "src", "filehandle.aspx?act=getimg&sid=" + sid);
			serializer.attribute(null, "thumbsrc",
					"filehandle.aspx?act=getsmallimg&sid=" + sid + "&mode=7&width=200");
			serializer.attribute(null, "type", "");
			serializer.attribute(null, "sid", sid);
			serializer.attribute(null, "width", width);
			serializer.attribute(null, "height", height);
			serializer.attribute(null, "md5", "");

			serializer.endTag(null, "img");
			serializer.endDocument();
			xmlStr = writer.toString();

		} catch (Exception e) {
		}
		int index = xmlStr.indexOf("<img");
		xmlStr = xmlStr.substring(index);
		return xmlStr;
	}

	/**
	 * Public counterpart of writeFaceXmlStr. For the same src it writes the same attributes, with
	 * type fixed at "1" whatever is passed in.
	 */
	public static String writeFaceNodeXmlStr(String src, String type) {
		String xmlStr = null;
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {

			serializer.setOutput(writer);
			serializer.startDocument("utf-8", null);
			serializer.startTag(null, "img");

			// src
			serializer.attribute(null, "src", src);

			// thumbsrc
			serializer.attribute(null, "thumbsrc", "");

			// type
			serializer.attribute(null, "type", "1");

			// sid
			serializer.attribute(null, "sid", "");

			// width
			serializer.attribute(null, "width", "");

			// height
			serializer.attribute(null, "height", "");

			// md5
			serializer.attribute(null, "md5", "");

			serializer.endTag(null, "img");
			serializer.endDocument();
			xmlStr = writer.toString();

		} catch (Exception e) {
		}
		int index = xmlStr.indexOf("<img");
		xmlStr = xmlStr.substring(index);
		return xmlStr;

	}
	
	
	public String getVersion() {
		return this.version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getStyle() {
		return this.style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public String getSid() {
		return this.sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getQueueid() {
		return this.queueid;
	}

	public void setQueueid(String queueid) {
		this.queueid = queueid;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSendid() {
		return this.sendid;
	}

	public void setSendid(String sendid) {
		this.sendid = sendid;
	}

	public String getReceiverlist() {
		return this.receiverlist;
	}

	public void setReceiverlist(String receiverlist) {
		this.receiverlist = receiverlist;
	}

	public String getCreate_date() {
		return this.create_date;
	}

	public void setCreate_date(String create_date) {
		this.create_date = create_date;
	}

	public String getChatroom_guid() {
		return this.chatroom_guid;
	}

	public void setChatroom_guid(String chatroom_guid) {
		this.chatroom_guid = chatroom_guid;
	}

	public String getGuid() {
		return this.guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getText() {
		return this.text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getImg_src() {
		return this.img_src;
	}

	public void setImg_src(String img_src) {
		this.img_src = img_src;
	}

	public String getImg_thumbsrc() {
		return this.img_thumbsrc;
	}

	public void setImg_thumbsrc(String img_thumbsrc) {
		this.img_thumbsrc = img_thumbsrc;
	}

	public String getImg_type() {
		return this.img_type;
	}

	public void setImg_type(String img_type) {
		this.img_type = img_type;
	}

	public String getImg_sid() {
		return this.img_sid;
	}

	public void setImg_sid(String img_sid) {
		this.img_sid = img_sid;
	}

	public String getImg_width() {
		return this.img_width;
	}

	public void setImg_width(String img_width) {
		this.img_width = img_width;
	}

	public String getImg_height() {
		return this.img_height;
	}

	public void setImg_height(String img_height) {
		this.img_height = img_height;
	}

	public String getImg_md5() {
		return this.img_md5;
	}

	public void setImg_md5(String img_md5) {
		this.img_md5 = img_md5;
	}
	
	public String getUrl_src() {
		return url_src;
	}
	
	public void setUrl_src(String url_src) {
		this.url_src = url_src;
	}

	public String getFile_sid() {
		return this.file_sid;
	}

	public void setFile_sid(String file_sid) {
		this.file_sid = file_sid;
	}

	public String getFile_ico() {
		return this.file_ico;
	}

	public void setFile_ico(String file_ico) {
		this.file_ico = file_ico;
	}

	public String getFile_type() {
		return this.file_type;
	}

	public void setFile_type(String file_type) {
		this.file_type = file_type;
	}

	public String getFile_src() {
		return this.file_src;
	}

	public void setFile_src(String file_src) {
		this.file_src = file_src;
	}

	public String getUrl() {
		return this.url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFile() {
		return this.file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getFile_length() {
		return this.file_length;
	}

	public void setFile_length(String file_length) {
		this.file_length = file_length;
	}

	/**
	 * Object.clone copies fields shallowly, so the copy shares the same zzMsgList instance.
	 * Because the class implements Cloneable, the catch does not run and the result is not null.
	 */
	@Override
	public Object clone() {
		ZZChatMessageBan o = null;
		try {
			o = (ZZChatMessageBan) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return o;
	}

	/**
	 * Lists every field except file_length.
	 */
	@Override
	public String toString() {
		return "ZZChatMessageBan [version=" + version + ", style=" + style + ", sid=" + sid + ", queueid=" + queueid
				+ ", type=" + type + ", sendid=" + sendid + ", receiverlist=" + receiverlist + ", create_date="
				+ create_date + ", chatroom_guid=" + chatroom_guid + ", guid=" + guid + ", text=" + text + ", img_src="
				+ img_src + ", img_thumbsrc=" + img_thumbsrc + ", img_type=" + img_type + ", img_sid=" + img_sid
				+ ", img_width=" + img_width + ", img_height=" + img_height + ", img_md5=" + img_md5 + ", url_src="
				+ url_src + ", url=" + url
				+ ", file=" + file + ", file_sid=" + file_sid + ", file_ico=" + file_ico + ", file_type=" + file_type
				+ ", file_src=" + file_src + ", zzMsgList=" + zzMsgList + "]";
	}
}
