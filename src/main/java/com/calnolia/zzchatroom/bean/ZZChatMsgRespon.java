/*
 * Turns one received chat record, given as JSON despite the method's name, into a ZZChatMsgRespon.
 * parseXml reads the routing keys and passes the content_mobile string to
 * RecZZChatMsgBean.parseXmlStrPull. It then walks the returned list of typed parts into a single
 * ZZChatMessageBean and settles a message type code as it goes. Each part overwrites the fields it
 * sets and the message type, so later parts win. Text and face parts instead build up one running
 * text string. The class is mapped as an xUtils database table and extends BaseZZChatMsg, which
 * supplies the content, sender, receiver and msgType fields filled here.
 */
package com.calnolia.zzchatroom.bean;

import com.lidroid.xutils.db.annotation.Table;
import com.calnolia.zzchatroom.bean.RecZZChatMsgBean.File;
import com.calnolia.zzchatroom.bean.RecZZChatMsgBean.Image;
import com.calnolia.zzchatroom.bean.RecZZChatMsgBean.Share;
import com.calnolia.zzchatroom.bean.RecZZChatMsgBean.Store;
import com.calnolia.zzchatroom.bean.RecZZChatMsgBean.Text;
import com.calnolia.zzchatroom.bean.RecZZChatMsgBean.TypeBean;
import com.calnolia.zzchatroom.bean.RecZZChatMsgBean.Url;
import com.calnolia.zzchatroom.interfaces.BaseZZChatMsg;
import com.calnolia.zzchatroom.util.FileUtil;
import com.calnolia.zzchatroom.util.StrDecodeAndEncod;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "ZZChatMsgRespon")
public class ZZChatMsgRespon extends BaseZZChatMsg implements Serializable{
	
	private static final long serialVersionUID = -8273347129833782611L;
	private Integer id;
	private String type;
	private String version;
	private String signCurrent;
	private String signParent;
	private String markCurrent;
	private String guid;
	private String queueId;
	private String chatroomgUid;
	/**
	 * Only its setter fills this field. parseXml leaves it null.
	 */
	private ContentEveryInfo[] questionmodellist;
	private String fullContent;
	private String isquestion;
	
	/**
	 * Any missing JSON key makes getString throw JSONException, which is caught and printed. The
	 * returned object then keeps only what was set before the failure. For example, a record
	 * without content_mobile comes back with just its guid.
	 */
	public static ZZChatMsgRespon parseXml(String json) {
		ZZChatMsgRespon msgRespon = new ZZChatMsgRespon();
		try {
			JSONObject jsonObject = new JSONObject(json);
			msgRespon.setGuid(jsonObject.getString("guid"));
			String str = jsonObject.getString(("content_mobile"));
			String msgType = jsonObject.getString("type");
			// When parsing returns null, ban1 stays empty and msgType keeps the record's own
			// "type" value.
			RecZZChatMsgBean ban =RecZZChatMsgBean.parseXmlStrPull(str);
			ZZChatMessageBean ban1 = new ZZChatMessageBean();
		    if(ban!=null){
		    	List<TypeBean> list = ban.getContentList();
		    	int size=list.size();
		    	String textString="";
		    	for(int k=0;k<size;k++){
		    		TypeBean mtype =list.get(k);
		    		if(mtype.getType()==0){					   
		    			// A text part keeps a current code of "3" or "8" and changes any other
		    			// code to "1". So a record of type "3" holding only text stays "3", while
		    			// type "5" becomes "1". An earlier part may already have changed the code.
		    			switch (msgType) {
		    			case "3":
		    			case "8":
					    break;
		    			default:
						    msgType="1";
						    break;
		    			}
				    
		    		    Text text =(Text)mtype;
		    		    // Runs of text are joined, and setText fires before a non-text part or at
		    		    // the end of the list. So for [text "a", image, text "b"], the text
		    		    // becomes "ab" at the end, with a face in between kept in its place.
		    		    if((k+1)<size&&list.get(k+1).getType()!=0){
		    			    textString+=text.text;
		    			    ban1.setText(textString);
		    		    }
		    		    else{
		    			    textString+=text.text;
		    			    if(k==size-1){
		    				    ban1.setText(textString);
		    			    }
		    		    }
					    
				    }else if(mtype.getType()==1){
				    	Image image =(Image)mtype;
				    	String imgSrc=image.img_src;
				    	String imgType=image.img_type;
				    	
				    	// Parts are told apart by img_type. A value of "1" is a face, which
				    	// becomes inline text and code "1". Anything else is a picture, which gets
				    	// code "7" and has its image fields copied.
				    	if(imgType.equals("1")){//type=1，表情
				    		msgType="1";
				    		
				    		// A face keeps only the file name after the last "/". For
				    		// ".../smile.gif" that gives the marker ['smile.gif'], which is
				    		// appended to the text collected so far.
				    		int index=imgSrc.lastIndexOf("/");
				    		String faceSrc=imgSrc.substring(index+1);
				    		faceSrc="['"+faceSrc+"']";
				    		textString+=faceSrc;
				    		ban1.setText(textString);
				    		
				    	}else{
				    		msgType="7";
				    		
				    		ban1.setImg_src(imgSrc);
				    		ban1.setImg_type(imgType);
				    		ban1.setImg_thumbsrc(image.img_thumbsrc);
				    		ban1.setImg_sid(image.img_sid);
				    		ban1.setImg_width(image.img_width);
				    		ban1.setImg_height(image.img_height);
				    		ban1.setImg_md5(image.img_md5);
				    	}
				    	
				    }else if(mtype.getType()==3){
					     // The URL is set as the text directly, without joining textString. So a
					     // later text or face part replaces it with the collected text, which does
					     // not include the URL.
					     msgType="1";
					     Url url =(Url)mtype;
					     ban1.setText(url.url);
				    }else if(mtype.getType()==2){
					     // A file part sets code "2" and copies the file fields. The icon is
					     // looked up from file_type.
					     msgType="2";
					     File file =(File)mtype;
					     ban1.setFile(file.file_name);
					     ban1.setFile_ico(FileUtil.getFileIco(file.file_type));
					     ban1.setFile_length(file.file_length);
					     ban1.setFile_sid(file.file_sid);
					     ban1.setFile_src(file.file_src);
					     ban1.setFile_type(file.file_type);
				    }
				   
		    		else if(mtype.getType()==4){
		    			// A share part sets code "10" and copies its resource fields one by one. A
		    			// store part below sets "11". Part types outside 0 to 5 match no branch
		    			// and are skipped.
		    			msgType="10";
		    			Share share = (Share)mtype;
		    			ban1.setModule(share.module);
		    			ban1.setResourceid(share.resourceid);
		    			ban1.setSize(share.size);
		    			ban1.setBooknumber(share.booknumber);
		    			ban1.setUpdatetime(share.updatetime);
		    			ban1.setResourcename(share.resourcename);
		    			ban1.setClassid(share.classid);
		    			ban1.setClassname(share.classname);
		    			ban1.setCategoryid(share.categoryid);
		    			ban1.setCategoryname(share.categoryname);
		    			ban1.setTagstyle(share.tagstyle);
		    			ban1.setDowntype(share.downtype);
		    			ban1.setThumburl(share.thumburl);
		    			ban1.setImgurl(share.imgurl);
		    			ban1.setAreatype(share.areatype);
		    			ban1.setProvinceid(share.provinceid);
		    			ban1.setCityid(share.cityid);
		    			ban1.setSerialnumber(share.serialnumber);
		    			ban1.setAuthor(share.author);
		    			ban1.setPress(share.press);
		    			ban1.setUnitprice(share.unitprice);
		    			ban1.setDiscountprice(share.discountprice);
		    			ban1.setCategoryid2(share.categoryid2);
		    			ban1.setDescription(share.description);
		    			ban1.setDrawingnum(share.drawingnum);
		    			ban1.setChapterid(share.chapterid);
		    			ban1.setChaptername(share.chaptername);
		    			ban1.setChaptercontent(share.chaptercontent);
		    			ban1.setVtabname(share.vtabname);
		    			ban1.setVtabid(share.vtabid);
		    		}else if(mtype.getType()==5){
		    			msgType="11";
		    			Store store =(Store)mtype;
		    			ban1.setName(store.name);
		    			ban1.setIntro(store.intro);
		    			ban1.setSrc(store.src);
		    			ban1.setStoreType(store.type);
		    			ban1.setCategory(store.category);
		    			ban1.setKeyword(store.keyword);
		    			ban1.setShopName(store.shopName);
		    			ban1.setShopUrl(store.shopUrl);
		    			ban1.setPrice(store.price);
		    			ban1.setStoreImgurl(store.imgurl);
		    		}
		    	}
		    }
					   
		    	// These keys are read only after the whole part list is processed. A missing key
		    	// here still leaves content_mobile set, but skips every setter after it.
		    	msgRespon.setContent_mobile(ban1);
				msgRespon.setHeadicon(jsonObject.getString("headicon"));
				msgRespon.setSenderid(jsonObject.getString("senderid"));
				msgRespon.setSendername(jsonObject.getString("sendername"));
				msgRespon.setMsgType(msgType);
				msgRespon.setQueueId(jsonObject.getString("queueid"));
				msgRespon.setCreatedate(jsonObject.getString("createdate"));
				msgRespon.setReceivername(jsonObject.getString("receivername"));
				msgRespon.setChatroomgUid(jsonObject.getString("chatroomguid"));
				msgRespon.setReceiverid(jsonObject.getString("receiverid"));
				// Stores the raw content_mobile string, which setFullContent decodes on the way
				// in.
				msgRespon.setFullContent(str);

		} catch (JSONException e) {
		e.printStackTrace();
		}

		return msgRespon;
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
	public String getGuid() {
		return guid;
	}
	public void setGuid(String guid) {
		this.guid = guid;
	}
	public String getQueueId() {
		return queueId;
	}
	public void setQueueId(String queueId) {
		this.queueId = queueId;
	}
	public String getChatroomgUid() {
		return chatroomgUid;
	}
	public void setChatroomgUid(String chatroomgUid) {
		this.chatroomgUid = chatroomgUid;
	}
	public ContentEveryInfo[] getQuestionmodellist() {
		return questionmodellist;
	}

	public void setQuestionmodellist(ContentEveryInfo[] questionmodellist) {
		this.questionmodellist = questionmodellist;
	}


	public Integer getId() {
		return id;
	}
	
	public void setId(Integer id) {
		this.id = id;
	}

	public String getFullContent() {
		return fullContent;
	}

	public void setFullContent(String fullContent) {
		// Decodes on every call, so passing in a value that is already decoded decodes it a second
		// time.
		this.fullContent = StrDecodeAndEncod.decode(fullContent);
	}
	/**
	 * The accessor names differ from the field: getIsQue and setIsQue read and write isquestion.
	 */
	public String getIsQue() {
		return isquestion;
	}

	public void setIsQue(String isquestion) {
		this.isquestion = isquestion;
	}

	@Override
	public ZZChatMessageBean getContent_mobile() {
		// Narrows the inherited return type with a cast. If the base holds some other subtype,
		// this throws ClassCastException.
		return (ZZChatMessageBean) super.getContent_mobile();
	}

	@Override
	public String toString() {
		// isTimeout and fileStatus come from the base class. questionmodellist is printed with
		// Arrays.toString, which prints "null" when the array is unset.
		return "ZZChatMsgRespon [id="+id+", type=" + type + ", version=" + version + ", signCurrent=" + signCurrent + ", signParent=" + signParent
				+ ", markCurrent=" + markCurrent + ", guid=" + guid + ", content_mobile="
				+ content_mobile +", senderid=" + senderid +", senderName=" + sendername +", msgType=" + msgType +", queueId=" + queueId+", createdate=" + createdate+ ", receiverName=" + receivername
				+", chatroomgUid=" + chatroomgUid+", headicon=" + headicon+", receiverid=" + receiverid+", questionmodellist=" + Arrays.toString(questionmodellist)+", fullContent="+fullContent
				+", isTimeout="+isTimeout+",isQue="+isquestion+",fileStatus="+fileStatus+"]";
	}	
	
	
	
}
