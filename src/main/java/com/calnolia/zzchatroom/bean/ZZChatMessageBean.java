/*
 * Builds the body of an outgoing chat message as an XML fragment. writeXmlStr picks one payload:
 * typed text, a face or picture img element, or a file element. It writes that payload as the text
 * of a zzChatMessage element. Each helper serializes one element with Android's XmlSerializer and
 * then drops everything before that element's opening tag. The bean also holds routing fields for
 * sender, receiver, room and queue ids, which start as empty strings, and uses text, image and
 * file fields inherited from BaseMsgInfo. The payload is chosen by priority: non-empty text first,
 * then image data, then a file source.
 */
package com.calnolia.zzchatroom.bean;

import android.util.Xml;

import com.calnolia.zzchatroom.util.FileUtil;
import com.calnolia.zzchatroom.util.StringUtil;

import java.io.Serializable;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class ZZChatMessageBean extends BaseMsgInfo implements Cloneable, Serializable{

	private static final long serialVersionUID = -2699607989787785211L;
	/**
	 * Every routing field starts as "" rather than null, so toString and callers reading these
	 * getters see an empty string for anything never set.
	 */
	private String version = "";
	private String style = "";
	private String sid = "";
	private String queueid = "";
	private String type = "";
	private String senderid = "";
	private String receiverid = "";
	private String createdate = "";
	private String chatroomguid = "";
	private String guid = "";

	
	/**
	 * Returns the zzChatMessage element with the declaration cut off. If an exception is thrown
	 * before the writer is read, the stack trace is printed and the initial "" is returned.
	 */
	public static String writeXmlStr(ZZChatMessageBean message) {
		String info="";
		XmlSerializer xmlSerialier = Xml.newSerializer();
		StringWriter stringWriter = new StringWriter();
		try {
		xmlSerialier.setOutput(stringWriter);
		xmlSerialier.startDocument("utf-8", null);
		xmlSerialier.startTag(null,"zzChatMessage");
		// Ampersands are pre-escaped here, and the serializer's text() escapes again, so "&" in
		// typed text reaches the output as "&amp;amp;".
		String msg = message.getText().replace("&", "&amp;");
		// Stays "" when none of the three branches matches, and an empty zzChatMessage element is
		// then written.
		String content="";
		//发送文本类容
		if(msg.length()>0){
		     content= StringUtil.jointStr(msg);
		}
		//发送(表情)图片信息
		else if (message.getImg_src()!= null && !message.getImg_src().isEmpty()||message.getImg_height()!=null&&!message.getImg_height().isEmpty()&&message.getImg_width()!=null&&!message.getImg_width().isEmpty()) {
			 // The guard above groups as "img_src non-empty OR (height non-empty AND width
			 // non-empty)", because && binds tighter than ||. So a picture with only a width and
			 // height still reaches this branch. An img_type of "1" selects a face. Any other
			 // value builds a picture element from sid, size, md5 and thumbnails, and img_src
			 // itself is not passed on.
			 if(message.getImg_type().equals("1")){
				 content= writeFaceXmlStr(message.getImg_src());
			 }else{
				 content=	writeImageNodeXmlStr(message.getSid(), message.getImg_width(),message.getImg_height(), message.img_md5,message.getThumbimg(),message.getThumbimg200());
			 }
		}
		//发送文件信息
		else if (message.getFile_src() != null
				&& !message.getFile_src().isEmpty()) {
			  // The entities written by the inner serializer are turned back into raw characters
			  // so that text() below escapes the file markup only once. For example,
			  // "act=down&amp;sid=" goes back to "act=down&sid=" and is written as
			  // "act=down&amp;sid=" again.
			  content = writeFileXmlStr(message.getFile_src(),message.getSid())
					.replace("&lt;", "<").replace("&quot;", "\"")
					.replace("&gt;", ">").replace("&#39;", "'")
					.replace("&apos;", "'").replace("&amp;", "&");
		}
		
		 // The whole fragment goes in as character data, not as child elements, so receivers see
		 // the inner markup escaped, for example "<img" as "&lt;img".
		 xmlSerialier.text(content);
		 xmlSerialier.endTag(null, "zzChatMessage");
		 xmlSerialier.endDocument();
		 //去掉开头的XML声明
		 info =stringWriter.toString();
		 // The serializer's XML declaration is cut by a fixed offset of 39 characters, so this
		 // only works while the declaration keeps exactly that length. Quotes are left as
		 // written, so an apostrophe in the text is sent as typed.
		 info =info.substring(39,info.length() );
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return info;
	}
	//发送表情的XML拼装
	private static String writeFaceXmlStr(String faceStr) {
		// The face name goes into src and type is fixed at "1". The remaining attributes are
		// written empty, so the element has the same attribute set as a picture img.
		String result = null;
		XmlSerializer xmlSerialier = Xml.newSerializer();
		StringWriter stringWriter = new StringWriter();
		try {
			xmlSerialier.setOutput(stringWriter);
			xmlSerialier.startDocument("utf-8", null);
			xmlSerialier.startTag(null, "img");
			xmlSerialier.attribute(null, "src",faceStr );
			xmlSerialier.attribute(null, "thumbsrc","" );
			xmlSerialier.attribute(null, "type", "1");
			xmlSerialier.attribute(null, "sid", "");
			xmlSerialier.attribute(null, "width", "");
			xmlSerialier.attribute(null, "height", "");
			xmlSerialier.attribute(null, "md5", "");
			
			xmlSerialier.endTag(null, "img");
			xmlSerialier.endDocument();
			result = stringWriter.toString();
		} catch (Exception e) {
		}
		// Cutting at the first "<img" removes the declaration whatever its length, unlike the
		// fixed 39-character cut in writeXmlStr.
		int count = result.indexOf("<img");
		result = result.substring(count);
		return result;
	}
	
	//发送文件的XML拼装
	private static String writeFileXmlStr(String fileSrc,String sid) {
		String result = null;
		XmlSerializer xmlSerialier = Xml.newSerializer();
		StringWriter stringWriter = new StringWriter();
		try {
			xmlSerialier.setOutput(stringWriter);
			xmlSerialier.startDocument("utf-8", null);
			xmlSerialier.startTag(null, "file");
			// The download link is built only from sid. fileSrc supplies the type, the size and
			// the element text, which is the file name.
			xmlSerialier.attribute(null, "src","filehandle.aspx?act=down&sid="+sid);
			xmlSerialier.attribute(null, "type", FileUtil.getFileFormat(fileSrc));
			xmlSerialier.attribute(null, "sid", sid);
			xmlSerialier.attribute(null, "md5", "");
			xmlSerialier.attribute(null, "length", FileUtil.getFileSize(FileUtil.getFileSize(fileSrc)));
			xmlSerialier.text(FileUtil.getFileName(fileSrc));
			
			xmlSerialier.endTag(null, "file");
			xmlSerialier.endDocument();
			result = stringWriter.toString();
		} catch (Exception e) {
		}
		int count = result.indexOf("<file");
		result = result.substring(count);
		return result		;
	}
	
	//发送图片的XML拼装
	private static String writeImageNodeXmlStr(String sid,String width,String height,String imgMd5,String thumbimg,String thumbimg200) {
		String result = null;
		XmlSerializer xmlSerialier = Xml.newSerializer();
		StringWriter stringWriter = new StringWriter();
		try {
			xmlSerialier.setOutput(stringWriter);
			xmlSerialier.startDocument("utf-8", null);
			xmlSerialier.startTag(null, "img");
			xmlSerialier.attribute(null, "src","filehandle.aspx?act=getimg&sid="+sid);
			xmlSerialier.attribute(null, "thumbsrc","filehandle.aspx?act=getimg&sid="+thumbimg200);
			xmlSerialier.attribute(null, "type", "");
			xmlSerialier.attribute(null, "sid", sid);
			xmlSerialier.attribute(null, "width", width);
			xmlSerialier.attribute(null, "height", height);
			xmlSerialier.attribute(null, "md5", imgMd5);
			xmlSerialier.attribute(null, "thumbimg", thumbimg);
			xmlSerialier.endTag(null, "img");
			xmlSerialier.endDocument();
			result = stringWriter.toString();
		} catch (Exception e) {
		}
		// The substring starts at the element's own tag, so the attribute escaping done by the
		// serializer stays in the result. The caller passes this result to text() without
		// reversing it.
		int count = result.indexOf("<img");
		result = result.substring(count);
		return result		;
	}

	/**
	 * Produces the same img element shape as writeFaceXmlStr. type is always written as the
	 * constant "1", whatever faceType holds.
	 */
	public static String writeFaceNodeXmlStr(String faceName,String faceType){
		String result = null;
		XmlSerializer xmlSerialier = Xml.newSerializer();
		StringWriter stringWriter = new StringWriter();
		try {
			xmlSerialier.setOutput(stringWriter);
			xmlSerialier.startDocument("utf-8", null);
			xmlSerialier.startTag(null, "img");
			xmlSerialier.attribute(null, "src",faceName);
			xmlSerialier.attribute(null, "thumbsrc","");
			xmlSerialier.attribute(null, "type", "1");
			xmlSerialier.attribute(null, "sid", "");
			xmlSerialier.attribute(null, "width", "");
			xmlSerialier.attribute(null, "height","");
			xmlSerialier.attribute(null, "md5","");
			xmlSerialier.endTag(null, "img");
			xmlSerialier.endDocument();
			result = stringWriter.toString();
		} catch (Exception e) {
		}
		int count = result.indexOf("<img");
		result = result.substring(count);
		return result;
	}
	
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}
	public String getSid() {
		return sid;
	}
	public void setSid(String sid) {
		this.sid = sid;
	}
	public String getQueueid() {
		return queueid;
	}
	public void setQueueid(String queueid) {
		this.queueid = queueid;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getSenderid() {
		return senderid;
	}
	public void setSenderid(String senderid) {
		this.senderid = senderid;
	}
	public String getReceiverid() {
		return receiverid;
	}
	public void setReceiverid(String receiverid) {
		this.receiverid = receiverid;
	}
	public String getCreatedate() {
		return createdate;
	}
	public void setCreatedate(String createdate) {
		this.createdate = createdate;
	}
	public String getChatroomguid() {
		return chatroomguid;
	}
	public void setChatroomguid(String chatroomguid) {
		this.chatroomguid = chatroomguid;
	}
	public String getGuid() {
		return guid;
	}
	public void setGuid(String guid) {
		this.guid = guid;
	}


	/**
	 * super.clone() makes a shallow field-by-field copy. Because this class implements Cloneable,
	 * the catch does not run in practice and the copy is what is returned.
	 */
	@Override
	public Object clone() {
		ZZChatMessageBean ban =null;
		try {
			ban  =(ZZChatMessageBean) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return ban;
	}


	/**
	 * Some labels differ from the field names: senderid prints as "sendid", receiverid as
	 * "receiverlist", and createdate as "create_date". Every field after guid comes from the
	 * inherited BaseMsgInfo.
	 */
	@Override
	public String toString() {
		return "ZZChatMessageBean [version=" + version + ", style=" + style
				+ ", sid=" + sid + ", queueid=" + queueid + ", type=" + type
				+ ", sendid=" + senderid + ", receiverlist=" + receiverid
				+ ", create_date=" + createdate + ", chatroom_guid="
				+ chatroomguid + ", guid=" + guid + ", text=" + text
				+ ", img_src=" + img_src + ", img_thumbsrc=" + img_thumbsrc
				+ ", img_type=" + img_type + ", img_sid=" + img_sid
				+ ", img_width=" + img_width + ", img_height=" + img_height
				+ ", img_md5=" + img_md5 + ", thumbimg=" + thumbimg
				+ ", thumbimg200=" + thumbimg200 + ", url_src=" + url_src
				+ ", url=" + url + ", file=" + file + ", file_sid=" + file_sid
				+ ", file_ico=" + file_ico + ", file_type=" + file_type
				+ ", file_src=" + file_src + ", file_length=" + file_length
				+ ", module=" + module + ", resourceid=" + resourceid
				+ ", size=" + size + ", booknumber=" + booknumber
				+ ", updatetime=" + updatetime + ", resourcename="
				+ resourcename + ", classid=" + classid + ", classname="
				+ classname + ", categoryid=" + categoryid + ", categoryname="
				+ categoryname + ", extname=" + extname + ", tagstyle="
				+ tagstyle + ", downtype=" + downtype + ", thumburl="
				+ thumburl + ", imgurl=" + imgurl + ", areatype=" + areatype
				+ ", provinceid=" + provinceid + ", cityid=" + cityid
				+ ", serialnumber=" + serialnumber + ", author=" + author
				+ ", press=" + press + ", unitprice=" + unitprice
				+ ", discountprice=" + discountprice + ", description="
				+ description + ", categoryid2=" + categoryid2
				+ ", drawingnum=" + drawingnum + ", chapterid=" + chapterid
				+ ", chaptername=" + chaptername + ", chaptercontent="
				+ chaptercontent + ", vtabname=" + vtabname + ", vtabid="
				+ vtabid + ", storeImgurl=" + storeImgurl + ", name=" + name
				+ ", intro=" + intro + ", src=" + src + ", storeType="
				+ storeType + ", category=" + category + ", keyword=" + keyword
				+ ", shopName=" + shopName + ", shopUrl=" + shopUrl + ", price="
				+ price + "]";
	}
	
	
}
