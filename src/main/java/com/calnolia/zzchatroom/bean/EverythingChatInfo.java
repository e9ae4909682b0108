/*
 * Turns one interactive question record from a collaboration group into chat message objects ready
 * for display. The record keeps its fields as strings, and content_mobile holds message markup.
 * parXml hands that markup to RecZZChatMsgBean's pull parser, walks the typed parts in order,
 * merges runs of plain text, and calls buildMsgBean once for each output item. buildMsgBean maps
 * each part type to a message-type string and copies the part's fields into a ZZChatMessageBean.
 * For images it consults the local attachment database and the disk, and for files it checks the
 * download folder.
 */
package com.calnolia.zzchatroom.bean;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.util.FileUtil;
import com.calnolia.zzchatroom.util.StrDecodeAndEncod;
import com.calnolia.zzchatroom.util.ToolUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 协作群里互动问答的信息
 */
public class EverythingChatInfo implements Serializable{
	/**
	 * Explicit id, so Java serialization checks this value instead of one computed from the class
	 * shape; changing it stops earlier serialized instances from loading.
	 */
	private static final long serialVersionUID = -4803382117474865375L;
	private String status;
	private String sid;
	private String fix_status;
	private String create_date;
	private String is_repeathandup;
	private String rewardscore;
	private String guid;
	private String rewardforusername;
	private String user_count;
	private String content_text;
	private String finish_status;
	private String overtime;
	private String create_uid;
	private String title;
	private String chatroom_guid;
	private String msgcount;
	private String rewardstatus;
	private String update_date;
	private String create_name;
	/**
	 * Raw markup consumed by parXml; when it is null or empty, parXml returns an empty list
	 * without parsing.
	 */
	private String content_mobile;
	/**
	 * 解析 content_mobile 字段信息
	 */
	public static List<ZZChatMsgRespon> parXml(EverythingChatInfo mChatInfo) {
		// Returned as is, so callers get an empty list, never null, when there is nothing to
		// parse.
		List<ZZChatMsgRespon> arrays=new ArrayList<ZZChatMsgRespon>();
		String content_mobileStr=mChatInfo.getContent_mobile();
		if(content_mobileStr!=null&&!content_mobileStr.isEmpty()){
		RecZZChatMsgBean ban=RecZZChatMsgBean.parseXmlStrPull(content_mobileStr);
		// Parts come back in document order, and the loop keeps that order in the output.
		List<RecZZChatMsgBean.TypeBean> list=ban.getContentList();
		int size=list.size();
		// Buffer for consecutive text parts. It starts as "" and is reset to null after each
		// flush, and both branches below treat null as a fresh start, so every run begins the same
		// way.
		String textString="";
		for(int k=0;k<size;k++){
			RecZZChatMsgBean.TypeBean mtype=list.get(k);
			switch (mtype.getType()) {
			case 0://普通文本
				RecZZChatMsgBean.Text text=(RecZZChatMsgBean.Text) mtype;
				// A text part followed by a non-text part ends a run and is emitted as one type-0
				// item. Example: for [text "a", text "b", image, text "c"], "a" is buffered at
				// k=0, "ab" is emitted at k=1, the image follows at k=2, and "c" is emitted at k=3
				// by the last-item check, giving three items.
				if(k+1<size&&list.get(k+1).getType()!=0){//下一个不是普通文本
					if(textString==null){//内容为空
						textString=text.text;
					}else{//内容不为空
						textString+=text.text;
					}
					ZZChatMsgRespon mMsgResponShow0=buildMsgBean(mChatInfo, textString, 0);
					arrays.add(mMsgResponShow0);
					textString=null;
				}else{
					if(textString==null){//内容为空
						textString=text.text;
					}else{//内容不为空
						textString+=text.text;
					}
					// Text followed by more text only accumulates, so the run is flushed here when
					// the list ends on text.
					if(k==size-1){
						ZZChatMsgRespon mMsgResponShow=buildMsgBean(mChatInfo, textString,  0);
						arrays.add(mMsgResponShow);
					}
				}
				
				break;
			// Types 1 to 9 each become exactly one item built from the part object itself;
			// buildMsgBean casts it to the class matching the type number.
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				ZZChatMsgRespon mMsgResponShow=buildMsgBean(mChatInfo,  mtype, mtype.getType());
				arrays.add(mMsgResponShow);
				break;

			// Parts of any other type are dropped and produce no item.
			default:
				break;
			}
		}
		}
		return arrays;
	}
	/**
	 * Builds one response for a part. mObj must be a String for type 0 and the matching
	 * RecZZChatMsgBean class for types 1 to 9, or the cast throws ClassCastException. The message
	 * type becomes "1" or "7" for images, "2" and "3" for types 2 and 3, and "10" to "15" for
	 * types 4 to 9; type 0 and unknown types leave it "".
	 */
	public static ZZChatMsgRespon buildMsgBean(EverythingChatInfo mChatInfo,Object mObj,int mType) {
		ZZChatMsgRespon mMsgRespon=new ZZChatMsgRespon();
		ZZChatMessageBean ban=new ZZChatMessageBean();
		String msgType="";
		switch (mType) {
		case 0://普通文本
			String content_mobile0=(String) mObj;
			ban.setText(content_mobile0);
			break;
		case 1://消息图片
			RecZZChatMsgBean.Image image=(RecZZChatMsgBean.Image) mObj;
			String imgSrc=image.img_src;
			String imgsid="";
			String width="";
			String height="";
			String md5="";
			String imgtype="";
			// The emoji branch keeps only the last path segment, wrapped in brackets and quotes:
			// "a/b/x.png" gives "x.png" and then "['x.png']".
			if(image.img_type.equals("1")){//说明是表情
				msgType="1";
				int i0=imgSrc.lastIndexOf("/");
				String content_mobile=imgSrc.substring(i0+1);
				content_mobile="['"+content_mobile+"']";
				
				ban.setText(content_mobile);
			}else{//说明不是表情
				msgType="7";
				// Takes the sid between "sid=" and "&mode", or up to the end when "&mode" is
				// absent: "...?sid=42&mode=1" and "...?sid=42" both give "42".
				int i0=imgSrc.indexOf("sid=")+4;
				int i1=imgSrc.indexOf("&mode");
				String sidStr;
				if(i1!=-1){
					sidStr=imgSrc.substring(i0,i1);
				}else{
					sidStr=imgSrc.substring(i0);
				}
				// With an empty sid no image fields are set, and the response carries only type
				// "7".
				if(!sidStr.isEmpty()){//sid不为空
					List<AttachmentBean> arrays=null;
					try {
						// Of the locally stored attachments with this sid, the first one whose
						// native path is non-empty and exists on disk supplies the metadata.
						arrays = AppContext.appContext.myDbUtils.findAll(Selector
								.from(AttachmentBean.class).where("sid", "=", sidStr));
						boolean isExistImg=false;
						String attachNativepath="";
						if(arrays!=null&&arrays.size()>0){
							for (AttachmentBean mAttachmentBean : arrays) {
								if(mAttachmentBean.getNativepath()!=null&&!mAttachmentBean.getNativepath().isEmpty()){
									attachNativepath=mAttachmentBean.getNativepath();
									boolean mFileExist = FileUtil.isFileExist(attachNativepath);
									if(mFileExist){
										isExistImg=true;
										imgsid = mAttachmentBean.getSid();
										width = mAttachmentBean.getWidth();
										height = mAttachmentBean.getHeight();
										md5 = mAttachmentBean.getMd5();
										imgtype = mAttachmentBean.getType();
										break;
									}
								}	
							}
						}
						// A local copy is preferred: source and thumbnail both point to the local
						// file. Without one, the server-side values from the parsed part are used.
						if(isExistImg&&attachNativepath!=null&&!attachNativepath.isEmpty()){
							ban.setImg_src(attachNativepath);
							ban.setImg_thumbsrc(attachNativepath);
							ban.setImg_sid(imgsid);
							ban.setImg_width(width);
							ban.setImg_height(height);
							ban.setImg_md5(md5);
							ban.setImg_type(imgtype);
						}else{
							ban.setImg_src(image.img_src);
							ban.setImg_thumbsrc(image.img_thumbsrc);
							ban.setImg_sid(image.img_sid);
							ban.setImg_width(image.img_width);
							ban.setImg_height(image.img_height);
							ban.setImg_md5(image.img_md5);
							ban.setImg_type(image.img_type);
						}
					} catch (DbException e) {
						e.printStackTrace();
					}
				}
				
			}
			break;
		case 2://群文件
			msgType="2";
			RecZZChatMsgBean.File file=(RecZZChatMsgBean.File) mObj;
			ban.setFile(file.file_name);
			ban.setFile_ico(FileUtil.getFileIco(file.file_type));
			ban.setFile_length(file.file_length);
			ban.setFile_sid(file.file_sid);
			ban.setFile_src(file.file_src);
			ban.setFile_type(file.file_type);
			// Status 3 is set only when a file of this name is already in the download folder;
			// otherwise the response keeps its default status.
			boolean fileExists = checkFileExists(file.file_name);
			if(fileExists){
				mMsgRespon.setFileStatus(3);
			}
			break;
		case 3:
			msgType="3";
			RecZZChatMsgBean.Url url=(RecZZChatMsgBean.Url) mObj;
			ban.setText(url.url);
			break;
		case 4:
			// Types 4 to 9 map to message types 10 to 15, an offset of 6; share fields are copied
			// one to one.
			msgType="10";
			RecZZChatMsgBean.Share share=(RecZZChatMsgBean.Share) mObj;
			ban.setModule(share.module);
			ban.setResourceid(share.resourceid);
			ban.setSize(share.size);
			ban.setBooknumber(share.booknumber);
			ban.setUpdatetime(share.updatetime);
			ban.setResourcename(share.resourcename);
			ban.setClassid(share.classid);
			ban.setClassname(share.classname);
			ban.setCategoryid(share.categoryid);
			ban.setCategoryname(share.categoryname);
			ban.setExtname(share.extname);
			ban.setTagstyle(share.tagstyle);
			ban.setDowntype(share.downtype);
			ban.setThumburl(share.thumburl);
			ban.setImgurl(share.imgurl);
			ban.setAreatype(share.areatype);
			ban.setProvinceid(share.provinceid);
			ban.setCityid(share.cityid);
			ban.setSerialnumber(share.serialnumber);
			ban.setAuthor(share.author);
			ban.setPress(share.press);
			ban.setUnitprice(share.unitprice);
			ban.setDiscountprice(share.discountprice);
			ban.setDescription(share.description);
			ban.setCategoryid2(share.categoryid2);
			ban.setDrawingnum(share.drawingnum);
			ban.setChapterid(share.chapterid);
			ban.setChaptername(share.chaptername);
			ban.setChaptercontent(share.chaptercontent);
			ban.setVtabname(share.vtabname);
			ban.setVtabid(share.vtabid);
			break;
		case 5:
			msgType="11";
			RecZZChatMsgBean.Store store=(RecZZChatMsgBean.Store) mObj;
			ban.setName(store.name);
			ban.setIntro(store.intro);
			ban.setSrc(store.src);
			// Store type and image URL go to store-specific setters, so they do not overwrite the
			// share fields with the same names.
			ban.setStoreType(store.type);
			ban.setCategory(store.category);
			ban.setKeyword(store.keyword);
			ban.setShopName(store.shopName);
			ban.setShopUrl(store.shopUrl);
			ban.setPrice(store.price);
			ban.setStoreImgurl(store.imgurl);
			break;
		case 6:
			msgType="12";
			RecZZChatMsgBean.Blog blog=(RecZZChatMsgBean.Blog) mObj;
			// Blog content, category and content name also use their own setters, and the quote,
			// message and topic cases below follow the same pattern.
			ban.setContent_blog(blog.content);
			ban.setBlogname(blog.blogname);
			ban.setUsername(blog.username);
			ban.setArticleurl(blog.articleurl);
			ban.setBlogurl(blog.blogurl);
			ban.setTagname(blog.tagname);
			ban.setCategoryname_blog(blog.categoryname);
			ban.setContentname_blog(blog.contentname);
			break;
		case 7:
			msgType="13";
			RecZZChatMsgBean.Quote quote=(RecZZChatMsgBean.Quote) mObj;
			ban.setChatroomguid_quote(quote.chatroomguid);
			ban.setMsgguid(quote.msgguid);
			ban.setContent_quote(quote.content);
			ban.setChaptercontent_quote(quote.chaptercontent);
			ban.setTitle_quote(quote.title);
			break;
		case 8:
			msgType="14";
			RecZZChatMsgBean.ZZMessage zzMessage=(RecZZChatMsgBean.ZZMessage) mObj;
			ban.setType_zzmessage(zzMessage.type);
			ban.setChaptercontent_zzmessage(zzMessage.chaptercontent);
			ban.setLastmsgguid_zzmessage(zzMessage.lastmsgguid);
			ban.setUsername_zzmessage(zzMessage.username);
			ban.setChatroomguid_zzmessage(zzMessage.chatroomguid);
			ban.setChatroomname_zzmessage(zzMessage.chatroomname);
			break;
		case 9:
			msgType="15";
			RecZZChatMsgBean.Topic topic=(RecZZChatMsgBean.Topic) mObj;
			ban.setCreatedate_topic(topic.create_date);
			ban.setCreatename_topic(topic.create_name);
			ban.setGuid_topic(topic.guid);
			ban.setResourcename_topic(topic.resourcename);
			ban.setRewardscore_topic(topic.rewardscore);
			ban.setChaptercontent_topic(topic.chaptercontent);
			break;

		default:
			break;
		}
		// Both values are always set, so even a type-0 response or a failed image lookup carries a
		// bean and a type, possibly "".
		mMsgRespon.setMsgType(msgType);
		mMsgRespon.setContent_mobile(ban);
		return mMsgRespon;
	}
	public String getChatroom_guid() {
		return chatroom_guid;
	}
	public void setChatroom_guid(String chatroom_guid) {
		this.chatroom_guid = chatroom_guid;
	}
	public String getContent_mobile() {
		return content_mobile;
	}
	public void setContent_mobile(String content_mobile) {
		this.content_mobile = content_mobile;
	}
	public String getContent_text() {
		return content_text;
	}
	public void setContent_text(String content_text) {
		this.content_text = content_text;
	}
	public String getCreate_date() {
		return create_date;
	}
	public void setCreate_date(String create_date) {
		this.create_date = create_date;
	}
	public String getCreate_name() {
		return create_name;
	}
	public void setCreate_name(String create_name) {
		this.create_name = create_name;
	}
	public String getCreate_uid() {
		return create_uid;
	}
	public void setCreate_uid(String create_uid) {
		this.create_uid = create_uid;
	}
	public String getFinish_status() {
		return finish_status;
	}
	public void setFinish_status(String finish_status) {
		this.finish_status = finish_status;
	}
	public String getFix_status() {
		return fix_status;
	}
	public void setFix_status(String fix_status) {
		this.fix_status = fix_status;
	}
	public String getGuid() {
		return guid;
	}
	public void setGuid(String guid) {
		this.guid = guid;
	}
	public String getIs_repeathandup() {
		return is_repeathandup;
	}
	public void setIs_repeathandup(String is_repeathandup) {
		this.is_repeathandup = is_repeathandup;
	}
	public String getMsgcount() {
		return msgcount;
	}
	public void setMsgcount(String msgcount) {
		this.msgcount = msgcount;
	}
	public String getOvertime() {
		return overtime;
	}
	public void setOvertime(String overtime) {
		this.overtime = overtime;
	}
	public String getRewardforusername() {
		return rewardforusername;
	}
	public void setRewardforusername(String rewardforusername) {
		this.rewardforusername = rewardforusername;
	}
	public String getRewardscore() {
		return rewardscore;
	}
	public void setRewardscore(String rewardscore) {
		this.rewardscore = rewardscore;
	}
	public String getRewardstatus() {
		return rewardstatus;
	}
	public void setRewardstatus(String rewardstatus) {
		this.rewardstatus = rewardstatus;
	}
	public String getSid() {
		return sid;
	}
	public void setSid(String sid) {
		this.sid = sid;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		// The title is stored decoded, so passing a title read from getTitle back in decodes it a
		// second time.
		this.title = StrDecodeAndEncod.decodeTwo(title);
	}
	public String getUpdate_date() {
		return update_date;
	}
	public void setUpdate_date(String update_date) {
		this.update_date = update_date;
	}
	public String getUser_count() {
		return user_count;
	}
	public void setUser_count(String user_count) {
		this.user_count = user_count;
	}
	
	
	/**
	 * 检查文件是否已经被下载至本地
	 * @param fileName 文件名
	 * @return 已下载返回真,否则返回假
	 */
	private static boolean checkFileExists(String fileName) {
		// An empty name returns false immediately instead of testing the folder path itself.
		if(fileName.equals("")) return false;
		String path = ToolUtils.FILE_PATH_SDCARD;
		// The path is plain concatenation, so the prefix must end with a separator for the name to
		// resolve inside that folder.
		File file = new File(path+fileName);
		return file.exists();
	}
	 
	
	

}
