package com.calnolia.zzchatroom.bean;

import android.util.Xml;

import java.io.StringWriter;

import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

/**
 * 消息发送指令所需要的参数
 * 
 * 
 */
public class RequestMessage {
	// zzSscmd 参数
	private String sid;
	private String type;
	private String version;
	private String signCurrent;
	private String signParent;
	private String markCurrent;
	// d0 为json格式 相关参数
	// 心跳指令
	private String pageId;
	private String fUid;
	private String act;
	private String deviceType;
	// 关闭指令
	private String isRetstatus = "";
	// 获取消息指令
	private String progUid = "";
	private String proisFirst = "";
	private String promaxQid = "";
	private String proisshield = "";
	private String isLoadmsgpro = "";
	private String pubgUid = "";
	private String pubisFirst = "";
	private String pubmaxQid = "";
	private String pubisshield = "";
	private String isLoadmsgpub = "";
	//获取聊天室信息
	private String isgetchatroominfo = "";
	//清空日志
	private String checkuid = "";
	// 发布消息指令
	private String receiverId = "";// 接受方人员识别号
	private String msgType = "";// 消息类型
	private String receiverName = "";// 接收人名称
	private String chatroomGuid = "";// 聊天室识别号
	private String quesitonGuid = "";// 题目识别号
	private String uName = "";
	private String content = "";// 消息内容
	private String cur_question_guid = "";
	private String guid = "";

	private String msg_type = "";
	
	// 私聊限制
	private String isQuestion;
	
	//消息记录
	private String lastmsgguid = "";
	private String gainmsgcount = "";
	private String isshieldmessage = "";
	private String count = "";
	private String searchkey = "";
	private String maxmorminqueueid = "";
	private String lastsid = "";

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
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

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public String getfUid() {
		return fUid;
	}

	public void setfUid(String fUid) {
		this.fUid = fUid;
	}

	public String getAct() {
		return act;
	}

	public void setAct(String act) {
		this.act = act;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getIsRetstatus() {
		return isRetstatus;
	}

	public void setIsRetstatus(String isRetstatus) {
		this.isRetstatus = isRetstatus;
	}

	public String getProgUid() {
		return progUid;
	}

	public void setProgUid(String progUid) {
		this.progUid = progUid;
	}

	public String getProisFirst() {
		return proisFirst;
	}

	public void setProisFirst(String proisFirst) {
		this.proisFirst = proisFirst;
	}

	public String getPromaxQid() {
		return promaxQid;
	}

	public void setPromaxQid(String promaxQid) {
		this.promaxQid = promaxQid;
	}

	public String getProisshield() {
		return proisshield;
	}

	public void setProisshield(String proisshield) {
		this.proisshield = proisshield;
	}

	public String getIsLoadmsgpro() {
		return isLoadmsgpro;
	}

	public void setIsLoadmsgpro(String isLoadmsgpro) {
		this.isLoadmsgpro = isLoadmsgpro;
	}

	public String getPubgUid() {
		return pubgUid;
	}

	public void setPubgUid(String pubgUid) {
		this.pubgUid = pubgUid;
	}

	public String getPubisFirst() {
		return pubisFirst;
	}

	public void setPubisFirst(String pubisFirst) {
		this.pubisFirst = pubisFirst;
	}

	public String getPubmaxQid() {
		return pubmaxQid;
	}

	public void setPubmaxQid(String pubmaxQid) {
		this.pubmaxQid = pubmaxQid;
	}

	public String getPubisshield() {
		return pubisshield;
	}

	public void setPubisshield(String pubisshield) {
		this.pubisshield = pubisshield;
	}

	public String getIsLoadmsgpub() {
		return isLoadmsgpub;
	}

	public void setIsLoadmsgpub(String isLoadmsgpub) {
		this.isLoadmsgpub = isLoadmsgpub;
	}

	public String getIsgetchatroominfo() {
		return isgetchatroominfo;
	}

	public void setIsgetchatroominfo(String isgetchatroominfo) {
		this.isgetchatroominfo = isgetchatroominfo;
	}

	public String getCheckuid() {
		return checkuid;
	}

	public void setCheckuid(String checkuid) {
		this.checkuid = checkuid;
	}

	public String getReceiverId() {
		return receiverId;
	}

	public void setReceiverId(String receiverId) {
		this.receiverId = receiverId;
	}

	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public String getReceiverName() {
		return receiverName;
	}

	public void setReceiverName(String receiverName) {
		this.receiverName = receiverName;
	}

	public String getChatroomGuid() {
		return chatroomGuid;
	}

	public void setChatroomGuid(String chatroomGuid) {
		this.chatroomGuid = chatroomGuid;
	}

	public String getQuesitonGuid() {
		return quesitonGuid;
	}

	public void setQuesitonGuid(String quesitonGuid) {
		this.quesitonGuid = quesitonGuid;
	}

	public String getuName() {
		return uName;
	}

	public void setuName(String uName) {
		this.uName = uName;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getGuid() {
		return guid;
	}

	public String getIsQuestion() {
		return isQuestion;
	}

	public void setIsQuestion(String isQuestion) {
		this.isQuestion = isQuestion;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getMsg_type() {
		return msg_type;
	}

	public void setMsg_type(String msg_type) {
		this.msg_type = msg_type;
	}

	
	public String getLastmsgguid() {
		return lastmsgguid;
	}

	public void setLastmsgguid(String lastmsgguid) {
		this.lastmsgguid = lastmsgguid;
	}

	public String getGainmsgcount() {
		return gainmsgcount;
	}

	public void setGainmsgcount(String gainmsgcount) {
		this.gainmsgcount = gainmsgcount;
	}

	public String getIsshieldmessage() {
		return isshieldmessage;
	}

	public void setIsshieldmessage(String isshieldmessage) {
		this.isshieldmessage = isshieldmessage;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public String getSearchkey() {
		return searchkey;
	}

	public void setSearchkey(String searchkey) {
		this.searchkey = searchkey;
	}

	public String getMaxmorminqueueid() {
		return maxmorminqueueid;
	}

	public void setMaxmorminqueueid(String maxmorminqueueid) {
		this.maxmorminqueueid = maxmorminqueueid;
	}

	public String getLastsid() {
		return lastsid;
	}

	public void setLastsid(String lastsid) {
		this.lastsid = lastsid;
	}

	public String getCur_question_guid() {
		return cur_question_guid;
	}

	public void setCur_question_guid(String cur_question_guid) {
		this.cur_question_guid = cur_question_guid;
	}

	// 生成xml格式的字符串
	public static String writeXmlStr(RequestMessage requestMessage) {
		// On any serializer or JSON failure the exception is only printed and the empty string is
		// returned, so callers must treat "" as "nothing to send".
		String info = "";
		XmlSerializer xmlSerializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			xmlSerializer.setOutput(writer);
			xmlSerializer.startDocument("utf-8", null);
			xmlSerializer.startTag(null, "zzSscmd");
			// The five envelope attributes are written unconditionally; the serializer may reject
			// a null value, which ends in the empty-string result.
			xmlSerializer.attribute(null, "type", requestMessage.getType());
			xmlSerializer.attribute(null, "version",
					requestMessage.getVersion());
			xmlSerializer.attribute(null, "signCurrent",
					requestMessage.getSignCurrent());
			xmlSerializer.attribute(null, "signParent",
					requestMessage.getSignParent());
			xmlSerializer.attribute(null, "markCurrent",
					requestMessage.getMarkCurrent());
			JSONObject jsonObject = new JSONObject();
			// These four keys are always written; a null value makes JSONObject.put remove the key
			// instead of writing null.
			jsonObject.put("pageid", requestMessage.getPageId());
			jsonObject.put("fuid", requestMessage.getfUid());
			jsonObject.put("act", requestMessage.getAct());
			jsonObject.put("devicetype", requestMessage.getDeviceType());
			// Fields that default to "" are sent only when set; a null from a setter makes equals
			// throw a NullPointerException, and the method then returns "".
			if(!requestMessage.getIsRetstatus().equals("")){
				jsonObject.put("isretstatus", requestMessage.getIsRetstatus());
			}
			
			if(!requestMessage.getProgUid().equals("")){
				jsonObject.put("proguid", requestMessage.getProgUid());
			}
			if(!requestMessage.getProisFirst().equals("")){
				jsonObject.put("proisfirst", requestMessage.getProisFirst());
			}
			
			if(!requestMessage.getPromaxQid().equals("")){
				jsonObject.put("promaxqid", requestMessage.getPromaxQid());
			}
			if(!requestMessage.getProisshield().equals("")){
				jsonObject.put("proisshield", requestMessage.getProisshield());
			}
			if(!requestMessage.getIsLoadmsgpro().equals("")){
				jsonObject.put("isloadmsgpro", requestMessage.getIsLoadmsgpro());
			}
			if(!requestMessage.getPubgUid().equals("")){
				jsonObject.put("pubguid", requestMessage.getPubgUid());
			}
			
			if(!requestMessage.getPubisFirst().equals("")){
				jsonObject.put("pubisfirst", requestMessage.getPubisFirst());
			}
			if(!requestMessage.getPubmaxQid().equals("")){
				jsonObject.put("pubmaxqid", requestMessage.getPubmaxQid());
			}
			if(!requestMessage.getPubisshield().equals("")){
				jsonObject.put("pubisshield", requestMessage.getPubisshield());
			}
			if(!requestMessage.getIsLoadmsgpub().equals("")){
				jsonObject.put("isloadmsgpub", requestMessage.getIsLoadmsgpub());
			}
			if(!requestMessage.getIsgetchatroominfo().equals("")){
				jsonObject.put("isgetchatroominfo", requestMessage.getIsgetchatroominfo());
			}
			
			if(!requestMessage.getCheckuid().equals("")){
				jsonObject.put("checkuid", requestMessage.getCheckuid());
			}
			
			if(!requestMessage.getReceiverId().equals("")){
				jsonObject.put("receiverid", requestMessage.getReceiverId());
			}
			// msgType is written under the JSON key "type", separate from the zzSscmd "type"
			// attribute; msg_type further down uses its own key "msg_type".
			if(!requestMessage.getMsgType().equals("")){
				jsonObject.put("type", requestMessage.getMsgType());
			}
			if(!requestMessage.getReceiverName().equals("")){
				jsonObject.put("receivername", requestMessage.getReceiverName());
			}
			if(!requestMessage.getChatroomGuid().equals("")){
				jsonObject.put("chatroomguid", requestMessage.getChatroomGuid());
			}
			
			if(!requestMessage.getQuesitonGuid().equals("")){
				jsonObject.put("quesiton_guid", requestMessage.getQuesitonGuid());
			}
			
			if(!requestMessage.getuName().equals("")){
				jsonObject.put("uname", requestMessage.getuName());
			}
			// isQuestion and content are checked for null, not empty, so an empty content string
			// is still sent as "content":"".
			if(requestMessage.getIsQuestion()!=null){
				jsonObject.put("isquestion", requestMessage.getIsQuestion());
			}
			
			if(requestMessage.getContent()!=null){
				jsonObject.put("content", requestMessage.getContent());
			}
			
			if(!requestMessage.getGuid().equals("")){
				jsonObject.put("guid", requestMessage.getGuid());
			}
			
			
			if(!requestMessage.getMsg_type().equals("")){
				jsonObject.put("msg_type", requestMessage.getMsg_type());
			}
			
			if(!requestMessage.getLastmsgguid().equals("")){
				jsonObject.put("lastmsgguid", requestMessage.getLastmsgguid());
			}
			if(!requestMessage.getGainmsgcount().equals("")){
				jsonObject.put("gainmsgcount", requestMessage.getGainmsgcount());
			}
			if(!requestMessage.getIsshieldmessage().equals("")){
				jsonObject.put("isshieldmessage", requestMessage.getIsshieldmessage());
			}
			// sid, count, lastsid and cur_question_guid are checked for null and empty, so
			// clearing them with null is tolerated here.
			if(requestMessage.getSid()!=null&&!requestMessage.getSid().equals("")){
				jsonObject.put("sid", requestMessage.getSid());
			}
			if(requestMessage.getCount()!=null&&!requestMessage.getCount().equals("")){
				jsonObject.put("count", requestMessage.getCount());
			}
			// searchkey is sent only together with a non-empty maxmorminqueueid and is never sent
			// alone; if searchkey is null, JSONObject.put drops the key.
			if(requestMessage.getMaxmorminqueueid()!=null&&!requestMessage.getMaxmorminqueueid().equals("")){
				jsonObject.put("maxmorminqueueid", requestMessage.getMaxmorminqueueid());
				jsonObject.put("searchkey", requestMessage.getSearchkey());
			}
			if(requestMessage.getLastsid()!=null&&!requestMessage.getLastsid().equals("")){
				jsonObject.put("lastsid", requestMessage.getLastsid());
			}
			if(requestMessage.getCur_question_guid()!=null&&!requestMessage.getCur_question_guid().equals("")){
				jsonObject.put("cur_question_guid", requestMessage.getCur_question_guid());
			}
			
			xmlSerializer.startTag(null, "d0");
			xmlSerializer.cdsect(jsonObject.toString().replace("]]>", "]]\\u003e").replace("'", "\\u0027"));
			xmlSerializer.endTag(null, "d0");
			xmlSerializer.endTag(null, "zzSscmd");
			xmlSerializer.endDocument();
			// Every single quote left in the finished document becomes a double quote, including
			// quotes inside attribute values; single quotes in the JSON were already written as
			// \u0027, so the receiver never sees a literal apostrophe from this output.
			info = writer.toString().replace("'", "\"");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}
}
