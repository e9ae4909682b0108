/*
 * Splits one topic update's mobile content into a list of display messages, one per content part.
 * parXml parses the raw XML string held by the UpdateTopicInfo through RecZZChatMsgBean and walks
 * its parts in order. It merges each run of consecutive text parts into a single message and
 * passes every other part to buildMsgBean. buildMsgBean copies the part's fields into a new
 * UpdateTopicMsgInfo and picks the string message type for its kind. For images that are not
 * faces, it prefers a locally stored attachment found by sid in the shared AppContext database.
 */
package com.calnolia.zzchatroom.bean;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.interfaces.BaseZZChatMsg;
import com.calnolia.zzchatroom.util.FileUtil;
import com.calnolia.zzchatroom.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class UpdateTopicMsg extends BaseZZChatMsg {

	/**
	 * Returns an empty list when the content string is null or empty, and part types outside 0 to
	 * 9 match no case and add nothing. For example, parts [text "a", text "b", image, text "c"]
	 * give three messages: "ab", the image, then "c".
	 */
	public static ArrayList<UpdateTopicMsg> parXml(UpdateTopicInfo head) {
		ArrayList<UpdateTopicMsg> listHead = new ArrayList<UpdateTopicMsg>();
		String mobleStr = head.getContent_mobile();
		if (mobleStr != null && !mobleStr.isEmpty()) {
			LogUtil.d("获得的消息 = " + mobleStr);
			RecZZChatMsgBean ban = RecZZChatMsgBean.parseXmlStrPull(mobleStr);
			List<RecZZChatMsgBean.TypeBean> list = ban.getContentList();
			int size = list.size();
			// Starts as an empty string, so the first text part appends to it. After each flush it
			// is null, and the next text part replaces it instead of appending.
			String textString = "";
			for (int k = 0; k < size; k++) {
				RecZZChatMsgBean.TypeBean mtype = list.get(k);
				switch (mtype.getType()) {
				case 0:
					RecZZChatMsgBean.Text text = (RecZZChatMsgBean.Text) mtype;
					// A text part followed by any non-text part closes the current run: the
					// accumulated text plus this part become one message.
					if (k + 1 < size && list.get(k + 1).getType() != 0) {
						textString = (textString == null ? "" : textString) + text.text;
						listHead.add(buildMsgBean(head, textString, 0));
						textString = null;
					} else {
						if (textString == null) {
							textString = text.text;
						} else {
							textString += text.text;
						}
						// A run still open at the last part is flushed here. A run ending before a
						// non-text part was already flushed above.
						if (k == size - 1) {
							listHead.add(buildMsgBean(head, textString, 0));
						}
					}
					break;
				case 1:
					listHead.add(buildMsgBean(head, mtype, 1));
					break;
				case 2:
					listHead.add(buildMsgBean(head, mtype, 2));
					break;
				case 3:
					listHead.add(buildMsgBean(head, mtype, 3));
					break;
				case 4:
					listHead.add(buildMsgBean(head, mtype, 4));
					break;
				case 5:
					listHead.add(buildMsgBean(head, mtype, 5));
					break;
				case 6:
					listHead.add(buildMsgBean(head, mtype, 6));
					break;
				case 7:
					listHead.add(buildMsgBean(head, mtype, 7));
					break;
				case 8:
					listHead.add(buildMsgBean(head, mtype, 8));
					break;
				case 9:
					listHead.add(buildMsgBean(head, mtype, 9));
					break;
				}
			}
		}
		return listHead;
	}

	/**
	 * Type 0 expects the merged text as a String, and types 1 to 9 expect the matching
	 * RecZZChatMsgBean part class, so passing any other object fails the cast. Fields that the
	 * chosen kind does not set keep their defaults in the info bean.
	 */
	private static UpdateTopicMsg buildMsgBean(UpdateTopicInfo info, Object object, int type) {
		UpdateTopicMsgInfo infoBean = new UpdateTopicMsgInfo();
		UpdateTopicMsg bean = new UpdateTopicMsg();
		// Text is the only kind that sets no type, so its message type stays empty.
		String msgType = "";
		switch (type) {
		case 0:
			// 文本
			String text = (String) object;
			infoBean.setContent_mobile(text);
			break;
		case 1:
			// 图片：按 sid 查找本地已下载的附件，存在则使用本地路径
			RecZZChatMsgBean.Image image = (RecZZChatMsgBean.Image) object;
			String imgSrc = image.img_src;
			// A face image (img_type "1") stores only its file name without the extension, e.g.
			// ".../faces/12.gif" gives "12". The last path segment must contain a '.', or the
			// second substring throws.
			if (image.img_type.equals("1")) {
				// 表情
				msgType = "1";
				int index = imgSrc.lastIndexOf("/");
				String faceSrc = imgSrc.substring(index + 1);
				faceSrc = faceSrc.substring(0, faceSrc.lastIndexOf("."));
				infoBean.setContent_mobile(faceSrc);
			} else {
				msgType = "7";
				//截取图片的sid
				int start = imgSrc.indexOf("sid=") + 4;
				int end = imgSrc.indexOf("&mode");
				String sid;
				if(end != -1)
					sid = imgSrc.substring(start,end);
				else
					sid = imgSrc.substring(start);
				// With an empty sid no image fields are set, so the message has type "7" but no
				// image data.
				if(!sid.isEmpty()){
					try {
						// Looks up the first stored attachment with this sid through the app-wide
						// xUtils DbUtils instance.
						AttachmentBean attachmentBean = (AttachmentBean) AppContext.myDbUtils.findFirst(Selector.from(AttachmentBean.class).where("sid","=",sid));
						String src = "";
						boolean isExist = false;
						if(attachmentBean != null && attachmentBean.getNativepath() != null && !attachmentBean.getNativepath().isEmpty()){
							src = attachmentBean.getNativepath();
							if(FileUtil.isFileExist(src)){
								isExist = true;
							}
						}
						// Uses the remote URLs and metadata from the parsed part when there is no
						// record or no native path, or when the file is no longer on disk.
						if(!isExist || src == null || src.isEmpty()){
							infoBean.setImg_src(image.img_src);
							infoBean.setImg_thumbsrc(image.img_thumbsrc);
							infoBean.setImg_sid(image.img_sid);
							infoBean.setImg_width(image.img_width);
							infoBean.setImg_height(image.img_height);
							infoBean.setImg_md5(image.img_md5);
							infoBean.setImg_type(image.img_type);
							
						}else{
							// Uses the local file for both the full image and the thumbnail, and
							// takes the rest of the metadata from the stored attachment, not from
							// the message.
							infoBean.setImg_src(src);
							infoBean.setImg_thumbsrc(src);
							infoBean.setImg_sid(attachmentBean.getSid());
							infoBean.setImg_width(attachmentBean.getWidth());
							infoBean.setImg_height(attachmentBean.getHeight());
							infoBean.setImg_md5(attachmentBean.getMd5());
							infoBean.setImg_type(attachmentBean.getType());
						}
					} catch (DbException e) {
						// A database error is only printed, so the image fields stay unset and a
						// message is still returned.
						e.printStackTrace();
					}
				}
			}
			break;
		case 2:
			// 文件
			msgType = "2";
			RecZZChatMsgBean.File file = (RecZZChatMsgBean.File) object;
			infoBean.setFile(file.file_name);
			infoBean.setFile_ico(FileUtil.getFileIco(file.file_type));
			infoBean.setFile_length(file.file_length);
			infoBean.setFile_sid(file.file_sid);
			infoBean.setFile_src(file.file_src);
			infoBean.setFile_type(file.file_type);
			break;
		case 3:
			// 链接
			msgType = "4";
			RecZZChatMsgBean.Url url = (RecZZChatMsgBean.Url) object;
			infoBean.setContent_mobile(url.url);
			infoBean.setUrl(url.url);
			infoBean.setUrl_src(url.url_src);
			break;
		case 4:
			// 分享
			msgType = "10";
			RecZZChatMsgBean.Share share = (RecZZChatMsgBean.Share) object;
			infoBean.setModule(share.module);
			infoBean.setResourceid(share.resourceid);
			infoBean.setSize(share.size);
			infoBean.setBooknumber(share.booknumber);
			infoBean.setUpdatetime(share.updatetime);
			infoBean.setResourcename(share.resourcename);
			infoBean.setClassid(share.classid);
			infoBean.setClassname(share.classname);
			infoBean.setCategoryid(share.categoryid);
			infoBean.setCategoryname(share.categoryname);
			infoBean.setTagstyle(share.tagstyle);
			infoBean.setDowntype(share.downtype);
			infoBean.setThumburl(share.thumburl);
			infoBean.setImgurl(share.imgurl);
			infoBean.setAreatype(share.areatype);
			infoBean.setProvinceid(share.provinceid);
			infoBean.setCityid(share.cityid);
			infoBean.setSerialnumber(share.serialnumber);
			infoBean.setAuthor(share.author);
			infoBean.setPress(share.press);
			infoBean.setUnitprice(share.unitprice);
			infoBean.setDiscountprice(share.discountprice);
			infoBean.setCategoryid2(share.categoryid2);
			infoBean.setDescription(share.description);
			infoBean.setDrawingnum(share.drawingnum);
			infoBean.setChapterid(share.chapterid);
			infoBean.setChaptername(share.chaptername);
			infoBean.setChaptercontent(share.chaptercontent);
			infoBean.setVtabname(share.vtabname);
			infoBean.setVtabid(share.vtabid);
			break;
		case 5:
			// 商店
			msgType = "11";
			RecZZChatMsgBean.Store store = (RecZZChatMsgBean.Store) object;
			infoBean.setName(store.name);
			infoBean.setIntro(store.intro);
			infoBean.setSrc(store.src);
			infoBean.setStoreType(store.type);
			infoBean.setCategory(store.category);
			infoBean.setKeyword(store.keyword);
			infoBean.setShopName(store.shopName);
			infoBean.setShopUrl(store.shopUrl);
			infoBean.setPrice(store.price);
			infoBean.setStoreImgurl(store.imgurl);
			break;
		case 6:
			// 博客
			msgType = "12";
			RecZZChatMsgBean.Blog blog = (RecZZChatMsgBean.Blog) object;
			infoBean.setContent_blog(blog.content);
			infoBean.setBlogname(blog.blogname);
			infoBean.setUsername(blog.username);
			infoBean.setArticleurl(blog.articleurl);
			infoBean.setBlogurl(blog.blogurl);
			infoBean.setTagname(blog.tagname);
			infoBean.setCategoryname_blog(blog.categoryname);
			infoBean.setContentname_blog(blog.contentname);
			break;
		case 7:
			// 引用
			msgType = "13";
			RecZZChatMsgBean.Quote quote = (RecZZChatMsgBean.Quote) object;
			infoBean.setChatroomguid_quote(quote.chatroomguid);
			infoBean.setMsgguid(quote.msgguid);
			infoBean.setContent_quote(quote.content);
			infoBean.setChaptercontent_quote(quote.chaptercontent);
			infoBean.setTitle_quote(quote.title);
			break;
		case 8:
			// ZZMessage
			msgType = "14";
			RecZZChatMsgBean.ZZMessage zzMessage = (RecZZChatMsgBean.ZZMessage) object;
			infoBean.setType_zzmessage(zzMessage.type);
			// Unlike the other kinds, this stores the topic's whole raw content string, not text
			// taken from the part.
			infoBean.setContent_mobile(info.getContent_mobile());
			infoBean.setChaptercontent_zzmessage(zzMessage.chaptercontent);
			infoBean.setLastmsgguid_zzmessage(zzMessage.lastmsgguid);
			infoBean.setUsername_zzmessage(zzMessage.username);
			infoBean.setChatroomguid_zzmessage(zzMessage.chatroomguid);
			infoBean.setChatroomname_zzmessage(zzMessage.chatroomname);
			break;
		case 9:
			// Topic
			msgType = "15";
			RecZZChatMsgBean.Topic topic = (RecZZChatMsgBean.Topic) object;
			infoBean.setCreatedate_topic(topic.create_date);
			infoBean.setCreatename_topic(topic.create_name);
			infoBean.setGuid_topic(topic.guid);
			infoBean.setResourcename_topic(topic.resourcename);
			infoBean.setRewardscore_topic(topic.rewardscore);
			infoBean.setChaptercontent_topic(topic.chaptercontent);
			break;
		}
		// Callers read every kind-specific field from the info bean attached here as the message
		// content.
		bean.setMsgType(msgType);
		bean.setContent_mobile(infoBean);
		return bean;
	}
}
