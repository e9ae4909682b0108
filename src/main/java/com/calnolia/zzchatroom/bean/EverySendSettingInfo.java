/*
 * Turns a topic post into the XML string sent for it: header values become attributes of a zzSscmd
 * element, and the message fields go as JSON inside CDATA in its d0 child. The JSON "content"
 * value is itself a whole zzChatMessage XML document, which wirteContentXml builds from the
 * marked-up text, the emoji sources, the uploaded image ids, the attachments and the shared items,
 * in that order. The lists passed in are read by position, so list entries that belong together
 * must share an index. Both builders run their serializer output through the same string
 * replacements to undo escaping.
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
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class EverySendSettingInfo implements Serializable {
	private static final long serialVersionUID = -5278919123080884078L;

	
	/**
	 * The five fields from here to markCurrent become attributes of the outer zzSscmd element, in
	 * this order.
	 */
	private String type;
	private String version;
	private String signCurrent;
	private String signParent;
	private String markCurrent;
	
	//d0
	private String pageid;
	/**
	 * With pageid above, the fields down to rewardscore go into the d0 JSON under the same key
	 * names, except that title is passed through StrDecodeAndEncod.encode and content is replaced
	 * by the XML built from it.
	 */
	private String fuid;
	private String act;
	private String devicetype;
	private String msg_guid;
	private String chatroomguid;
	private String cur_uid;
	private String cur_admin_uid;
	private String title;
	private String content;
	private String rewardscore;
	
	
	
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
	public String getAct() {
		return act;
	}
	public void setAct(String act) {
		this.act = act;
	}
	public String getFuid() {
		return fuid;
	}
	public void setFuid(String fuid) {
		this.fuid = fuid;
	}
	public String getPageid() {
		return pageid;
	}
	public void setPageid(String pageid) {
		this.pageid = pageid;
	}
	public String getDevicetype() {
		return devicetype;
	}
	public void setDevicetype(String devicetype) {
		this.devicetype = devicetype;
	}
	public String getMsg_guid() {
		return msg_guid;
	}
	public void setMsg_guid(String msg_guid) {
		this.msg_guid = msg_guid;
	}
	public String getChatroomguid() {
		return chatroomguid;
	}
	public void setChatroomguid(String chatroomguid) {
		this.chatroomguid = chatroomguid;
	}
	public String getCur_uid() {
		return cur_uid;
	}
	public void setCur_uid(String cur_uid) {
		this.cur_uid = cur_uid;
	}
	public String getCur_admin_uid() {
		return cur_admin_uid;
	}
	public void setCur_admin_uid(String cur_admin_uid) {
		this.cur_admin_uid = cur_admin_uid;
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
	/**
	 * Expects the raw message text, where "☯" separates segments and a segment starting with "▩"
	 * stands for an emoji that wirteContentXml resolves.
	 */
	public void setContent(String content) {
		this.content = content;
	}
	public String getRewardscore() {
		return rewardscore;
	}
	public void setRewardscore(String rewardscore) {
		this.rewardscore = rewardscore;
	}

	
	/**
	 * Every value is read from addtopic, not from this instance, so callers pass the bean to
	 * serialize. Any exception, including the IllegalStateException that wirteContentXml throws,
	 * is caught below, so a failed build returns the empty string instead of throwing.
	 */
	public String writeXml(EverySendSettingInfo addtopic,ArrayList<String> sourid,ArrayList<String> emjList
			,ArrayList<TopicAddActivity.PhotoData> mData,List<ZZChatMsgRespon> headFile,List<ZZChatMsgRespon> listShare,
			ArrayList<String> thumbimgList,ArrayList<String> thumbimg200List){
		// Stays empty unless every step below completes.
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
			json.put("msg_guid", addtopic.getMsg_guid());
			json.put("chatroomguid", addtopic.getChatroomguid());
			json.put("cur_uid", addtopic.getCur_uid());
			json.put("cur_admin_uid", addtopic.getCur_admin_uid());
			json.put("title", StrDecodeAndEncod.encode(addtopic.getTitle()));
			// The nested result is a complete XML document with its own declaration, stored as one
			// JSON string value.
			json.put("content", wirteContentXml(addtopic.getContent(), sourid, emjList,
					mData, headFile, listShare, thumbimgList, thumbimg200List));
			json.put("rewardscore", addtopic.getRewardscore());
			serializer.startTag(null, "d0");
			// text() escapes markup characters, so the CDATA markers leave here as "&lt;![CDATA["
			// and are turned back into real markers by the replacements after endDocument.
			serializer.text("<![CDATA[" + json.toString() + "]]>");
			serializer.endTag(null, "d0");
			serializer.endTag(null, "zzSscmd");
	        serializer.endDocument();
	        String out = writer.toString();
	        // end is the position just past the XML declaration. Only that prefix gets single
	        // quotes turned into double quotes, so an attribute written as version='1.0' becomes
	        // version="1.0" while quotes in the body are left alone.
	        int end = out.indexOf("?>") + 2;
	        // In the body, escaped angle brackets become raw again, which restores the CDATA
	        // markers and the nested document's tags, and the JSON-escaped "\/" becomes "/".
	        info = out.substring(0, end).replace("'", "\"") + out.substring(end).replace("&lt;", "<")
					.replace("&gt;", ">").replace("\\/", "/");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return info ;
	}
	
	
	/**
	 * Static and separate from the bean's fields. Every list is dereferenced, so callers pass
	 * empty lists rather than null. A null topicMsg or any failure while writing ends in the
	 * IllegalStateException below.
	 */
	public static String wirteContentXml(String topicMsg,ArrayList<String> sourid,ArrayList<String> emjList
			,ArrayList<TopicAddActivity.PhotoData> mData,List<ZZChatMsgRespon> headFile,List<ZZChatMsgRespon> listShare,
			ArrayList<String> thumbimgList,ArrayList<String> thumbimg200List ){
		String result = "";
		
		XmlSerializer serializer = Xml.newSerializer();  
        StringWriter writer = new StringWriter(); 
        try {
			serializer.setOutput(writer);  
			serializer.startDocument("utf-8", null);
			serializer.startTag(null, "zzChatMessage");  
			// String.split drops trailing empty segments but keeps a leading one, so "a☯" gives
			// ["a"] and "☯▩x" gives ["", "▩x"].
			String con [] = topicMsg.split("☯");
			if(topicMsg.contains("☯")){//有表情的文字
				for (int i = 0; i < con.length; i++) {
					if(!con[i].equals("")){
						// A segment starting with "▩" is an emoji, optionally followed by ordinary
						// text in the same segment.
						if(con[i].startsWith("▩")){
							if(con[i].startsWith("▩")&&con[i].length()>1){
								serializer.startTag(null, "img");
						        // The condition is already true in this branch, so the source is
						        // always emjList.get(i - 1). For "hi☯▩ok☯▩" the segments are
						        // ["hi", "▩ok", "▩"], and segments 1 and 2 use emjList entries 0
						        // and 1, so the list is indexed by segment position minus one.
						        serializer.attribute(null, "src", emjList.get(con[i].startsWith("▩")?i-1:i));
						        serializer.attribute(null, "thumbsrc", "");
						        serializer.attribute(null, "type", "1");
						        serializer.attribute(null, "sid", "");
						        serializer.attribute(null, "width", "");
						        serializer.attribute(null, "height", "");
						        serializer.attribute(null, "md5", "");
						        serializer.endTag(null, "img");
								// Removes every "▩" in the segment, not just the first, before
								// writing the text that follows the emoji.
								String msg = con[i].replace("▩", "");
								String str = StringUtil.jointStr(msg);
								serializer.text(str);
							}else{
								// Reached only when the segment is exactly "▩": an emoji with no
								// trailing text.
								serializer.startTag(null, "img");
						        serializer.attribute(null, "src", emjList.get(con[i].startsWith("▩")?i-1:i));
						        serializer.attribute(null, "thumbsrc", "");
						        serializer.attribute(null, "type", "1");
						        serializer.attribute(null, "sid", "");
						        serializer.attribute(null, "width", "");
						        serializer.attribute(null, "height", "");
						        serializer.attribute(null, "md5", "");
						        serializer.endTag(null, "img");	
							}
						}else{
							// A segment without the emoji marker is written as plain text through
							// StringUtil.jointStr.
							String str = StringUtil.jointStr(con[i]);
							serializer.text(str);
						}
					}else{
						// Empty segments, such as a leading one, still go through
						// StringUtil.jointStr before being written.
						String str = StringUtil.jointStr(con[i]);
						serializer.text(str);
					}
				}
			}else{//无表情的文字topicMsg
				// Without "☯" the whole message is one text node, and any "▩" in it is written as
				// ordinary text.
				String str = StringUtil.jointStr(topicMsg);
				serializer.text(str);
			}
			
			//图片
			if(sourid.size()>0){
				
				// mData, thumbimg200List and thumbimgList are read at the same index as sourid, so
				// each must be at least as long as sourid.
				for (int i = 0; i < sourid.size(); i++) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// With inJustDecodeBounds set, decodeFile only reads the image size into
					// options and allocates no pixels. If decoding fails, outWidth and outHeight
					// are -1, and that value is what gets written.
					options.inJustDecodeBounds = true;
					String path = mData.get(i).uri.toString()
							.substring(7, mData.get(i).uri.toString().length());
					BitmapFactory.decodeFile(path, options);
					
					serializer.startTag(null, "img");
					// Both URLs point at the same getimg handler, the full image by its sid and
					// the thumbnail by the matching thumbimg200List id.
					serializer.attribute(null, "src", "filehandle.aspx?act=getimg&sid="+sourid.get(i));
					serializer.attribute(null, "thumbsrc", "filehandle.aspx?act=getimg&sid="+thumbimg200List.get(i));
					serializer.attribute(null, "type", "");
					serializer.attribute(null, "sid", sourid.get(i));
					serializer.attribute(null, "width", String.valueOf(options.outWidth));
					serializer.attribute(null, "height", String.valueOf(options.outHeight));
					serializer.attribute(null, "thumbimg", thumbimgList.get(i));
					serializer.attribute(null, "md5", "");
					serializer.endTag(null, "img");
					
				}
			}
			
			//附件
			if(headFile.size()>0&&!headFile.isEmpty()){
				for (int i = 0; i < headFile.size(); i++) {
					// Each attachment's fields come from its getContent_mobile bean. The file name
					// goes as the element's text, and md5 is always written empty.
					ZZChatMessageBean fileContent = headFile.get(i).getContent_mobile();
					
					serializer.startTag(null, "file");
					serializer.attribute(null, "src", fileContent.getFile_src());
					serializer.attribute(null, "fileico", fileContent.getFile_ico());
					serializer.attribute(null, "type", fileContent.getFile_type());
					serializer.attribute(null, "sid", fileContent.getFile_sid());
					serializer.attribute(null, "length", fileContent.getFile_length());
					serializer.attribute(null, "md5", "");
					serializer.text(fileContent.getFile());
					serializer.endTag(null, "file");
				}
			}
			//书香
			if(listShare.size()>0&&!listShare.isEmpty()){
				for (int i = 0; i < listShare.size(); i++) {
					ZZChatMessageBean msgBean = listShare.get(i).getContent_mobile();
					// Chooses the element by message type: "10" zzshare, "11" zzstore, "12"
					// zzblog, "13" zzquote, "14" zzmessage, "15" zztopic. Any other type writes
					// nothing for that item, and a null type throws NullPointerException, as with
					// any switch on a String.
					switch (listShare.get(i).getMsgType()) {
					case "10"://图书分享
						serializer.startTag(null, "zzshare");
						// Each attribute is written only when its getter returns non-null, so
						// missing fields are left out rather than written empty. The other share
						// branches follow the same rule.
						if(msgBean.getModule()!=null){
							serializer.attribute(null, "module", msgBean.getModule());
						}
						if(msgBean.getResourceid()!=null){
							serializer.attribute(null, "resourceid", msgBean.getResourceid());
						}
						if(msgBean.getSize()!=null){
							serializer.attribute(null, "size", msgBean.getSize());
						}
						if(msgBean.getBooknumber()!=null){
							serializer.attribute(null, "booknumber", msgBean.getBooknumber());
						}
						if(msgBean.getUpdatetime()!=null){
							serializer.attribute(null, "updatetime", msgBean.getUpdatetime());
						}
						if(msgBean.getResourcename()!=null){
							serializer.attribute(null, "resourcename", msgBean.getResourcename());
						}
						if(msgBean.getClassid()!=null){
							serializer.attribute(null, "classid", msgBean.getClassid());
						}
						if(msgBean.getClassname()!=null){
							serializer.attribute(null, "classname", msgBean.getClassname());
						}
						if(msgBean.getCategoryid()!=null){
							serializer.attribute(null, "categoryid", msgBean.getCategoryid());
						}
						if(msgBean.getCategoryname()!=null){
							serializer.attribute(null, "categoryname", msgBean.getCategoryname());
						}
						if(msgBean.getExtname()!=null){
							serializer.attribute(null, "extname", msgBean.getExtname());
						}
						if(msgBean.getTagstyle()!=null){
							serializer.attribute(null, "tagstyle", msgBean.getTagstyle());
						}
						if(msgBean.getThumburl()!=null){
							serializer.attribute(null, "thumburl", msgBean.getThumburl());
						}
						if(msgBean.getImgurl()!=null){
							serializer.attribute(null, "imgurl", msgBean.getImgurl());
						}
						if(msgBean.getAreatype()!=null){
							serializer.attribute(null, "areatype", msgBean.getAreatype());
						}
						if(msgBean.getProvinceid()!=null){
							serializer.attribute(null, "provinceid", msgBean.getProvinceid());
						}
						if(msgBean.getCityid()!=null){
							serializer.attribute(null, "cityid", msgBean.getCityid());
						}
						if(msgBean.getSerialnumber()!=null){
							serializer.attribute(null, "serialnumber", msgBean.getSerialnumber());
						}
						if(msgBean.getAuthor()!=null){
							serializer.attribute(null, "author", msgBean.getAuthor());
						}
						if(msgBean.getPress()!=null){
							serializer.attribute(null, "press", msgBean.getPress());
						}
						if(msgBean.getUnitprice()!=null){
							serializer.attribute(null, "unitprice", msgBean.getUnitprice());
						}
						if(msgBean.getDiscountprice()!=null){
							serializer.attribute(null, "discountprice", msgBean.getDiscountprice());
						}
						if(msgBean.getDescription()!=null){
							serializer.attribute(null, "description", msgBean.getDescription());
						}
						if(msgBean.getCategoryid2()!=null){
							serializer.attribute(null, "categoryid2", msgBean.getCategoryid2());
						}
						if(msgBean.getDrawingnum()!=null){
							serializer.attribute(null, "drawingnum", msgBean.getDrawingnum());
						}
						if(msgBean.getChapterid()!=null){
							serializer.attribute(null, "chapterid", msgBean.getChapterid());
						}
						if(msgBean.getChaptername()!=null){
							serializer.attribute(null, "chaptername", msgBean.getChaptername());
						}
						if(msgBean.getChaptercontent()!=null){
							serializer.attribute(null, "chaptercontent", msgBean.getChaptercontent());
						}
						if(msgBean.getVtabname()!=null){
							serializer.attribute(null, "vtabname", msgBean.getVtabname());
						}
						if(msgBean.getVtabid()!=null){
							serializer.attribute(null, "vtabid", msgBean.getVtabid());
						}
						serializer.endTag(null, "zzshare");
						break;
					case "11"://图谱分享
						serializer.startTag(null, "zzstore");
						if(msgBean.getStoreType()!=null){
							// Store items read getters whose names differ from the attribute
							// names, for example getStoreType for "type" and getStoreImgurl for
							// "imgurl".
							serializer.attribute(null, "type", msgBean.getStoreType());
						}
						if(msgBean.getName()!=null){
							serializer.attribute(null, "name", msgBean.getName());	
						}
						if(msgBean.getIntro()!=null){
							serializer.attribute(null, "intro", msgBean.getIntro());	
						}
						if(msgBean.getStoreImgurl()!=null){
							serializer.attribute(null, "imgurl", msgBean.getStoreImgurl());	
						}
						if(msgBean.getCategory()!=null){
							serializer.attribute(null, "category", msgBean.getCategory());	
						}
						if(msgBean.getKeyword()!=null){
							serializer.attribute(null, "keyword", msgBean.getKeyword());	
						}
						if(msgBean.getSrc()!=null){
							serializer.attribute(null, "src", msgBean.getSrc());	
						}
						if(msgBean.getShopName()!=null){
							serializer.attribute(null, "shopname", msgBean.getShopName());	
						}
						if(msgBean.getShopUrl()!=null){
							serializer.attribute(null, "shopurl", msgBean.getShopUrl());	
						}
						if(msgBean.getPrice()!=null){
							serializer.attribute(null, "price", msgBean.getPrice());	
						}
						serializer.endTag(null, "zzstore");
						break;
					case "12"://博客分享
						serializer.startTag(null, "zzblog");
						if(msgBean.getArticleurl()!=null){
							serializer.attribute(null, "articleurl", msgBean.getArticleurl());
						}
						if(msgBean.getBlogname()!=null){
							serializer.attribute(null, "blogname", msgBean.getBlogname());
						}
						if(msgBean.getBlogurl()!=null){
							serializer.attribute(null, "blogurl", msgBean.getBlogurl());
						}
						if(msgBean.getCategoryname()!=null){
							serializer.attribute(null, "categoryname", msgBean.getCategoryname());
						}
						if(msgBean.getContent_blog()!=null){
							// Free-text fields such as the blog body go through
							// StringUtil.htmlEncode before being set as attributes, unlike the
							// short fields around them.
							String str = StringUtil.htmlEncode(msgBean.getContent_blog());
							serializer.attribute(null, "content", str);
						}
						if(msgBean.getContentname_blog()!=null){
							serializer.attribute(null, "contentname", msgBean.getContentname_blog());
						}
						if(msgBean.getTagname()!=null){
							serializer.attribute(null, "tagname", msgBean.getTagname());
						}
						
						if(msgBean.getUsername()!=null){
							serializer.attribute(null, "username", msgBean.getUsername());
						}
						serializer.endTag(null, "zzblog");
						break;
					case "13"://引文
						serializer.startTag(null, "zzquote");
						if(msgBean.getChaptercontent_quote()!=null){
							String str = StringUtil.htmlEncode(msgBean.getChaptercontent_quote());
							serializer.attribute(null, "chaptercontent",str);
						}
						if(msgBean.getContent_quote()!=null){
							String str = StringUtil.htmlEncode(msgBean.getContent_quote());
							serializer.attribute(null, "content", str);
						}
						if(msgBean.getChatroomguid_quote()!=null){
							serializer.attribute(null, "chatroomguid", msgBean.getChatroomguid_quote());
						}
						if(msgBean.getMsgguid()!=null){
							serializer.attribute(null, "msgguid", msgBean.getMsgguid());
						}
						if(msgBean.getTitle_quote()!=null){
							// The quote's title is written as element text, not as an attribute,
							// so it must come after all of the zzquote attributes.
							serializer.text(msgBean.getTitle_quote());
						}
						serializer.endTag(null, "zzquote");
						break;
					case "14"://转发聊天
						serializer.startTag(null, "zzmessage");
						if(msgBean.getChaptercontent_zzmessage()!=null){
							String str = StringUtil.htmlEncode(msgBean.getChaptercontent_zzmessage());
							serializer.attribute(null, "chaptercontent",str);
						}
						if(msgBean.getChatroomguid_zzmessage()!=null){
							serializer.attribute(null, "chatroomguid", msgBean.getChatroomguid_zzmessage());
						}
						if(msgBean.getChatroomname_zzmessage()!=null){
							serializer.attribute(null, "chatroomname", msgBean.getChatroomname_zzmessage());
						}
						if(msgBean.getLastmsgguid_zzmessage()!=null){
							serializer.attribute(null, "lastmsgguid", msgBean.getLastmsgguid_zzmessage());
						}
						if(msgBean.getType_zzmessage()!=null){
							serializer.attribute(null, "type", msgBean.getType_zzmessage());
						}
						if(msgBean.getUsername_zzmessage()!=null){
							serializer.attribute(null, "username", msgBean.getUsername_zzmessage());
						}
						serializer.endTag(null, "zzmessage");
						break;
					case "15"://话题分享
						serializer.startTag(null, "zztopic");
						if(msgBean.getResourcename_topic()!=null){
							serializer.attribute(null, "resourcename", msgBean.getResourcename_topic());
						}
						if(msgBean.getCreatedate_topic()!=null){
							serializer.attribute(null, "create_date", msgBean.getCreatedate_topic());
						}
						if(msgBean.getCreatename_topic()!=null){
							serializer.attribute(null, "create_name", msgBean.getCreatename_topic());
						}
						if(msgBean.getRewardscore_topic()!=null){
							serializer.attribute(null, "rewardscore", msgBean.getRewardscore_topic());
						}
						if(msgBean.getGuid_topic()!=null){
							serializer.attribute(null, "guid", msgBean.getGuid_topic());
						}
						if(msgBean.getChaptercontent_topic()!=null){
							String str = StringUtil.htmlEncode(msgBean.getChaptercontent_topic());
							serializer.attribute(null, "chaptercontent",str);
						}
						serializer.endTag(null, "zztopic");
						break;
					}
				   
				}
			}
			serializer.endTag(null, "zzChatMessage");
	        serializer.endDocument();
	        result = writer.toString();
	        // Same post-processing as in writeXml: the declaration's single quotes become double
	        // quotes, and in the body escaped angle brackets and "\/" return to their raw forms
	        // before the document is embedded in the outer JSON.
	        int end = result.indexOf("?>") + 2;
	        result = result.substring(0, end).replace("'", "\"") + result.substring(end).replace("&lt;", "<")
					.replace("&gt;", ">").replace("\\/", "/");
		} catch (Exception e) {
			// A part that cannot be written fails the whole post instead of sending it partial.
			throw new IllegalStateException(e);
		}
		
		return result ;
	}
	

}
