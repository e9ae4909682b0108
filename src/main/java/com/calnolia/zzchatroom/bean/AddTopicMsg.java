/*
 * Holds the fields of one chat message and serializes them into a two-layer string.
 * writeXmlTopicMsg builds a zzSscmd element whose d0 child wraps, in a CDATA section, a JSON
 * object of routing fields. That JSON's content entry is itself a zzChatMessage XML document built
 * by wirteContentXml. The obj field picks the body of that inner document: an img element for
 * TranObjectType.IMGOK or IMGGIF, otherwise a txt element with the message text. The setters must
 * fill the fields before writeXmlTopicMsg is called.
 */
package com.calnolia.zzchatroom.bean;

import android.util.Xml;

import com.calnolia.zzchatroom.tran.TranObjectType;

import java.io.StringWriter;

import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

public class AddTopicMsg {
	/**
	 * Written as the type attribute of the outer zzSscmd element; the inner message's type comes
	 * from topic_type instead.
	 */
	private String type;
	private String version;
	/**
	 * Used twice: as the signCurrent attribute of zzSscmd and as the guid attribute of the inner
	 * zzChatMessage.
	 */
	private String signCurrent;
	private String signParent;
	private String markCurrent;
	private String fuid;
	private String devicetype;
	private String pageid;
	private String act;
	private String sid;
	private String receiverid;
	/**
	 * Goes out under the JSON key "type" and as the type attribute of zzChatMessage, independent
	 * of the outer type field.
	 */
	private String topic_type;
	private String receivername;
	private String chatroomguid;
	/**
	 * Sent as "userid" in the JSON and as the sendid attribute of zzChatMessage.
	 */
	private String uid;
	private String uname;
	private String content;


	/**
	 * Written as the create_date attribute of zzChatMessage, so the field name and the attribute
	 * name differ.
	 */
	private String create_data;
	private String quesiton_guid;
	/**
	 * Compared with equals against TranObjectType.IMGOK and IMGGIF to choose the message body. If
	 * it is null, wirteContentXml throws inside its try block and the content becomes an empty
	 * string.
	 */
	private Object obj;
	/**
	 * Read only in the IMGOK branch, for the image sid, width and height.
	 */
	private AttachmentBean bean;//图片完成消息图片信息
	
	
	/**
	 * Sets the zzSscmd attributes, then builds a JSON object holding the routing fields and the
	 * nested content XML, and puts it as text in d0. If any step throws, the exception is printed
	 * and the empty string is returned, because result keeps its initial value.
	 */
	public static String writeXmlTopicMsg(AddTopicMsg msg){
		String result="";
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
		    serializer.startDocument("utf-8", null);
		    serializer.startTag(null, "zzSscmd");
		    serializer.attribute(null, "type", msg.getType());
		    serializer.attribute(null, "version", msg.getVersion());
		    serializer.attribute(null, "signCurrent", msg.getSignCurrent());
		    serializer.attribute(null, "signParent", msg.getSignParent());
		    serializer.attribute(null, "markCurrent", msg.getMarkCurrent());
		    JSONObject obj=new JSONObject();
		    obj.put("pageid", msg.getPageid());
		    obj.put("fuid", msg.getFuid());
		    obj.put("act", msg.getAct());
		    obj.put("devicetype", msg.getDevicetype());
		    obj.put("sid", msg.getSid());
		    obj.put("receiverid", msg.getReceiverid());
		    obj.put("type", msg.getTopic_type());
		    obj.put("receivername", msg.getReceivername());
		    obj.put("chatroomguid", msg.getChatroomguid());
		    obj.put("userid", msg.getUid());
		    obj.put("uname", msg.getUname());
		    // The content entry is the whole zzChatMessage document from wirteContentXml, XML
		    // declaration included, stored as a JSON string value.
		    obj.put("content", wirteContentXml(msg));
		    serializer.startTag(null, "d0");
		    // The serializer escapes the CDATA markers as text, so "<" and ">" come out as "&lt;"
		    // and "&gt;"; the replacements below turn them back into real markup.
		    serializer.text("<![CDATA["+obj.toString()+"]]>");
		    serializer.endTag(null, "d0");
		    serializer.endTag(null, "zzSscmd");
		    serializer.endDocument();
		    result = writer.toString();
		    // Turns every single quote in the output into a double quote, including any inside
		    // attribute values or message text.
		    result=result.replace("'", "\"");
		    result=result.replace("&lt;", "<");
		    result=result.replace("&gt;", ">");
		    // Undoes the escaped slashes that JSONObject.toString writes, so a "/" in any value
		    // reads as a plain slash.
		    result=result.replace("\\/", "/");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
		
	}
	
	/**
	 * Builds the inner zzChatMessage document: its attributes describe the message and its single
	 * child is chosen by obj. Exceptions are swallowed and the empty string is returned, which
	 * writeXmlTopicMsg then stores as the content.
	 */
	public static String wirteContentXml( AddTopicMsg msg){
		String result="";
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
		    serializer.startDocument("utf-8", null);
		    serializer.startTag(null, "zzChatMessage");
		    serializer.attribute(null, "type", msg.getTopic_type());
		    serializer.attribute(null, "version", msg.getVersion());
		    serializer.attribute(null, "sendid", msg.getUid());
		    serializer.attribute(null, "create_date", msg.getCreate_data());
		    serializer.attribute(null, "chatroom_guid", msg.getChatroomguid());
		    serializer.attribute(null, "guid", msg.getSignCurrent());
		    //发图片
		    if(msg.getObj().equals(TranObjectType.IMGOK)){
		    	serializer.startTag(null, "img");
			    serializer.attribute(null, "src", "filehandle.aspx?act=getimg&sid="+msg.getBean().getSid());
			    serializer.attribute(null, "thumbsrc","filehandle.aspx?act=getsmallimg&sid="+msg.getBean().getSid()+"&mode=7&width=200");
			    serializer.attribute(null, "type", "0");
			    serializer.attribute(null, "sid",msg.getBean().getSid());
			    serializer.attribute(null, "width", msg.getBean().getWidth());
			    serializer.attribute(null, "height", msg.getBean().getHeight());
			    serializer.attribute(null, "md5", "");
			    serializer.endTag(null, "img");
			//发送gif
		    }else if(msg.getObj().equals(TranObjectType.IMGGIF)) {
		    	serializer.startTag(null, "img");
			    serializer.attribute(null, "src", msg.getContent());
			    serializer.attribute(null, "thumbsrc","");
			    serializer.attribute(null, "type", "1");
			    serializer.attribute(null, "sid","");
			    serializer.attribute(null, "width", "");
			    serializer.attribute(null, "height", "");
			    serializer.attribute(null, "md5", "");
			    serializer.endTag(null, "img");
			//发送文字内容
		    }else {
		    	serializer.startTag(null, "txt");
				// Line breaks become "<br>"; the serializer escapes the brackets here, and
				// writeXmlTopicMsg later turns "&lt;" and "&gt;" back.
				serializer.text(msg.getContent().replace("\n","<br>"));
				serializer.endTag(null, "txt");
		    }
		    serializer.endTag(null, "zzChatMessage");
		    serializer.endDocument();
		    result = writer.toString();
		    // Same quote conversion as in writeXmlTopicMsg, applied before this document is
		    // embedded in the JSON.
		    result=result.replace("'", "\"");
		} catch (Exception e) {
			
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
	 * Declared as Object, so any value can be stored, but output only changes when it equals one
	 * of the two TranObjectType constants checked in wirteContentXml.
	 */
	public Object getObj() {
		return obj;
	}


	public void setObj(Object obj) {
		this.obj = obj;
	}


	public AttachmentBean getBean() {
		return bean;
	}


	/**
	 * The attachment only affects output when obj equals TranObjectType.IMGOK.
	 */
	public void setBean(AttachmentBean bean) {
		this.bean = bean;
	}

	
	
}
