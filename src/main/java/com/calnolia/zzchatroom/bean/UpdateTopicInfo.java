/*
 * Builds the XML request string for editing an existing topic. writeUpdateXml wraps protocol
 * attributes from a PublicBean and a JSON object in a zzSscmd document. The JSON's content field
 * is a second XML document that wirteContentXml builds from the marked-up message text, uploaded
 * images, files, links and shared items. Both builders run the same clean-up on the serializer's
 * output, so literal markup such as CDATA markers and br tags survives. A failure anywhere,
 * including in the nested content builder, yields an empty string from writeUpdateXml.
 */
package com.calnolia.zzchatroom.bean;

import android.graphics.BitmapFactory;
import android.util.Xml;

import com.calnolia.zzchatroom.activity.TopicAddActivity;
import com.calnolia.zzchatroom.util.StrDecodeAndEncod;
import com.calnolia.zzchatroom.util.StringUtil;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

/**
 * Serializable bean holding the editable topic fields; every value is kept as a String and copied
 * into the request exactly as set.
 */
public class UpdateTopicInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String sid;
	private String create_uid;
	private String topic_name;
	/**
	 * 话题内容
	 */
	private String content_mobile;

	private String rewardscore;
	private String rewardtime;
	private String type;
	private String isupdatescore;
	
	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}
	
	public String getCreate_uid() {
		return create_uid;
	}

	public void setCreate_uid(String create_uid) {
		this.create_uid = create_uid;
	}

	public String getTopic_name() {
		return topic_name;
	}

	public void setTopic_name(String topic_name) {
		this.topic_name = topic_name;
	}

	public String getContent_mobile() {
		return content_mobile;
	}

	public void setContent_mobile(String content_mobile) {
		this.content_mobile = content_mobile;
	}

	public String getRewardscore() {
		return rewardscore;
	}

	public void setRewardscore(String rewardscore) {
		this.rewardscore = rewardscore;
	}

	public String getRewardtime() {
		return rewardtime;
	}

	public void setRewardtime(String rewardtime) {
		this.rewardtime = rewardtime;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getIsupdatescore() {
		return isupdatescore;
	}

	public void setIsupdatescore(String isupdatescore) {
		this.isupdatescore = isupdatescore;
	}

	/**
	 * 生成编辑话题的请求XML
	 * 
	 * @return 请求XML，出错时为空串
	 */
	public String writeUpdateXml(PublicBean pb, UpdateTopicInfo ti,
			ArrayList<String> sourid, ArrayList<String> emjList,
			ArrayList<TopicAddActivity.PhotoData> mData, ArrayList<RecZZChatMsgBean.File> files,
			ArrayList<RecZZChatMsgBean.Url> urls, List<UpdateTopicMsg> listShare,
			ArrayList<String> thumbimgList, ArrayList<String> thumbimg200List) {
		// Stays empty if any step throws, so callers must treat an empty result as failure.
		String xml = "";

		XmlSerializer xmlSerial = Xml.newSerializer();
		StringWriter xmlWriter = new StringWriter();
		try {
			xmlSerial.setOutput(xmlWriter);

			xmlSerial.startDocument("utf-8", null);
			xmlSerial.startTag(null, "zzSscmd");

			// The protocol header comes only from pb; the topic values are read from ti, not from
			// this instance.
			xmlSerial.attribute(null, "type", pb.getType());
			xmlSerial.attribute(null, "version", pb.getVersion());
			xmlSerial.attribute(null, "signCurrent", pb.getSignCurrent());
			xmlSerial.attribute(null, "signParent", pb.getSignParent());
			xmlSerial.attribute(null, "markCurrent", pb.getMarkCurrent());

			JSONObject jsObj = new JSONObject();
			jsObj.put("pageid", pb.getPageid());
			jsObj.put("fuid", pb.getFuid());
			jsObj.put("act", pb.getAct());
			jsObj.put("devicetype", pb.getDevicetype());
			jsObj.put("sid", ti.getSid());
			// Only the topic name goes through StrDecodeAndEncod; sid, type and the reward fields
			// are sent unchanged.
			jsObj.put("topicname",
					StrDecodeAndEncod.encode(ti.getTopic_name()));
			jsObj.put("type", ti.getType());
			// The value is a whole XML document stored as a JSON string. An IllegalStateException
			// thrown by the content builder is caught below, so the whole request comes back
			// empty.
			jsObj.put(
					"content",
					wirteContentXml(ti.getContent_mobile(), sourid, emjList,
							mData, files, urls, listShare, thumbimgList,
							thumbimg200List));
			jsObj.put("rewardscore", ti.getRewardscore());
			jsObj.put("rewardtime", ti.getRewardtime());
			xmlSerial.startTag(null, "d0");
			// The serializer escapes the angle brackets of the CDATA markers as &lt; and &gt;; the
			// replace further down turns them back into real markup.
			xmlSerial.text("<![CDATA[" + jsObj.toString() + "]]>");
			xmlSerial.endTag(null, "d0");

			xmlSerial.endTag(null, "zzSscmd");
			xmlSerial.endDocument();
			xml = xmlWriter.toString();
			// The Android serializer writes the XML declaration with single quotes, so only the
			// part up to and including "?>" is switched to double quotes; quotes in the body are
			// left alone.
			int declEnd = xml.indexOf("?>") + 2;
			xml = xml.substring(0, declEnd).replace("'", "\"")
					+ xml.substring(declEnd);
			// Restores the escaped brackets, and undoes the "\/" that org.json writes for every
			// slash in toString().
			xml = xml.replace("&lt;", "<").replace("&gt;", ">")
					.replace("\\/", "/");
		} catch (Exception e) {
			// The exception is only printed; the return value of "" is the only sign of failure.
			e.printStackTrace();
		}
		return xml;
	}

	/**
	 * 生成话题内容的XML
	 * 
	 * @return 内容XML，出错时抛出异常
	 */
	private static String wirteContentXml(String mag,
			ArrayList<String> sourid, ArrayList<String> emjList,
			ArrayList<TopicAddActivity.PhotoData> mData, ArrayList<RecZZChatMsgBean.File> files,
			ArrayList<RecZZChatMsgBean.Url> urls, List<UpdateTopicMsg> listShare,
			ArrayList<String> thumbimgList, ArrayList<String> thumbimg200List) {
		// Child order in zzChatMessage is fixed: text and emoji first, then images, files, links
		// and shared items.
		String xml = "";

		XmlSerializer xmlSerial = Xml.newSerializer();
		StringWriter xmlWriter = new StringWriter();
		try {
			xmlSerial.setOutput(xmlWriter);

			xmlSerial.startDocument("utf-8", null);
			xmlSerial.startTag(null, "zzChatMessage");

			String con[] = mag.split("\u262F");
			// With no separator present, the split result is ignored and the whole message is
			// written through jointStr below.
			if (mag.contains("\u262F")) {
				for (int i = 0; i < con.length; i++) {
					if (!con[i].equals("")) {
						if (con[i].startsWith("\u25A9")) {
							// A marker followed by more characters means an emoji followed by
							// trailing text. A segment that is only the marker gets just the img
							// element (else branch).
							if (con[i].startsWith("\u25A9")
									&& con[i].length() > 1) {
								xmlSerial.startTag(null, "img");
								// Inside this branch the condition is always true, so the emoji
								// URL is taken from emjList at index i - 1.
								xmlSerial.attribute(
										null,
										"src",
										emjList.get(con[i].startsWith("\u25A9") ? i - 1
												: i));
								xmlSerial.attribute(null, "thumbsrc", "");
								xmlSerial.attribute(null, "type", "1");
								xmlSerial.attribute(null, "sid", "");
								xmlSerial.attribute(null, "width", "");
								xmlSerial.attribute(null, "height", "");
								xmlSerial.attribute(null, "md5", "");
								xmlSerial.endTag(null, "img");

								// The marker is stripped and newlines become <br>, which the
								// serializer escapes; the final replace restores the tag.
								xmlSerial.startTag(null, "txt");
								xmlSerial.text(con[i].replace("\n", "<br>")
										.replace("\u25A9", ""));
								xmlSerial.endTag(null, "txt");
							} else {
								xmlSerial.startTag(null, "img");
								xmlSerial.attribute(
										null,
										"src",
										emjList.get(con[i].startsWith("\u25A9") ? i - 1
												: i));
								xmlSerial.attribute(null, "thumbsrc", "");
								xmlSerial.attribute(null, "type", "1");
								xmlSerial.attribute(null, "sid", "");
								xmlSerial.attribute(null, "width", "");
								xmlSerial.attribute(null, "height", "");
								xmlSerial.attribute(null, "md5", "");
								xmlSerial.endTag(null, "img");
							}
						} else {
							// Plain segments are not wrapped in an element; they become text
							// directly inside zzChatMessage.
							String s = StringUtil.jointStr(con[i]);
							xmlSerial.text(s);
						}
					} else {
						// Empty segments, for example from a leading separator, still pass through
						// jointStr. Trailing empty segments never reach here because String.split
						// drops them.
						String s = StringUtil.jointStr(con[i]);
						xmlSerial.text(s);
					}

				}
			} else {
				String s = StringUtil.jointStr(mag);
				xmlSerial.text(s);
			}

			// mData, thumbimg200List and thumbimgList are read with the same index as sourid, so
			// each must hold at least sourid.size() entries in matching order.
			if (sourid.size() > 0) {
				for (int i = 0; i < sourid.size(); i++) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					// 去掉 "file://" 前缀得到本地路径，只读取图片尺寸
					String filename = mData.get(i).uri.toString().substring(7,
							mData.get(i).uri.toString().length());
					// With inJustDecodeBounds set, only outWidth and outHeight are filled in and
					// no bitmap is kept; they are written as the width and height attributes.
					BitmapFactory.decodeFile(filename, options);
					xmlSerial.startTag(null, "img");
					// Both URLs are relative paths on the server handler; the full-size one uses
					// the uploaded sid and the thumbnail uses the matching thumbimg200List entry.
					xmlSerial
							.attribute(null, "src",
									"filehandle.aspx?act=getimg&sid="
											+ sourid.get(i));
					xmlSerial
							.attribute(null, "thumbsrc",
									"filehandle.aspx?act=getimg&sid="
											+ thumbimg200List.get(i));
					xmlSerial.attribute(null, "type", "");
					xmlSerial.attribute(null, "sid", sourid.get(i));
					xmlSerial.attribute(null, "width",
							String.valueOf(options.outWidth));
					xmlSerial.attribute(null, "height",
							String.valueOf(options.outHeight));
					xmlSerial.attribute(null, "thumbimg", thumbimgList.get(i));
					xmlSerial.attribute(null, "md5", "");
					xmlSerial.endTag(null, "img");
				}
			}

			// Each file becomes a file element whose text is the file name; md5 is always written
			// empty.
			if (files.size() > 0) {
				for (int i = 0; i < files.size(); i++) {
					xmlSerial.startTag(null, "file");
					xmlSerial.attribute(null, "src", files.get(i).file_src);
					xmlSerial.attribute(null, "type", files.get(i).file_type);
					xmlSerial.attribute(null, "sid", files.get(i).file_sid);
					xmlSerial
							.attribute(null, "length", files.get(i).file_length);
					xmlSerial.attribute(null, "md5", "");
					xmlSerial.text(files.get(i).file_name);
					xmlSerial.endTag(null, "file");
				}
			}

			// Each link becomes a url element with the url_src attribute and the link text as its
			// body.
			if (urls.size() > 0) {
				for (int i = 0; i < urls.size(); i++) {
					xmlSerial.startTag(null, "url");
					xmlSerial.attribute(null, "src", urls.get(i).url_src);
					xmlSerial.text(urls.get(i).url);
					xmlSerial.endTag(null, "url");
				}
			}

			// Shared items are written after all media, one element per entry, chosen by its
			// message type string.
			for (UpdateTopicMsg tm : listShare) {

				BaseMsgInfo content = tm.getContent_mobile();

				// Switching on a null message type throws a NullPointerException, which ends up as
				// the IllegalStateException below.
				switch (tm.getMsgType()) {

				case "10":// 分享数字资源

					xmlSerial.startTag(null, "zzshare");

					// 模块编号
					xmlSerial.attribute(null, "module", content.getModule());

					// In every share branch, an attribute is written only when its getter returns
					// non-null, so the element carries only the fields that are set.
					if (content.getResourceid() != null) {
						// 数字资源唯一标识
						xmlSerial.attribute(null, "resourceid",
								content.getResourceid());
					}
					if (content.getSize() != null) {
						// 文件大小
						xmlSerial.attribute(null, "size", content.getSize());
					}
					if (content.getBooknumber() != null) {
						// isbn
						xmlSerial.attribute(null, "booknumber",
								content.getBooknumber());
					}
					if (content.getUpdatetime() != null) {
						// 资源更新时间
						xmlSerial.attribute(null, "updatetime",
								content.getUpdatetime());
					}
					if (content.getResourcename() != null) {
						// 数字资源名称
						xmlSerial.attribute(null, "resourcename",
								content.getResourcename());
					}
					if (content.getClassid() != null) {
						// 一级分类编号
						xmlSerial.attribute(null, "classid",
								content.getClassid());
					}
					if (content.getClassname() != null) {
						// 一级分类名称
						xmlSerial.attribute(null, "classname",
								content.getClassname());
					}
					if (content.getCategoryid() != null) {
						// 二级分类编号
						xmlSerial.attribute(null, "categoryid",
								content.getCategoryid());
					}
					if (content.getCategoryname() != null) {
						// 二级分类名称
						xmlSerial.attribute(null, "categoryname",
								content.getCategoryname());
					}
					if (content.getExtname() != null) {
						// 扩展名
						xmlSerial.attribute(null, "extname",
								content.getExtname());
					}
					if (content.getTagstyle() != null) {
						xmlSerial.attribute(null, "tagstyle",
								content.getTagstyle());
					}
					if (content.getThumburl() != null) {
						// 图片
						xmlSerial.attribute(null, "thumburl",
								content.getThumburl());
					}
					if (content.getImgurl() != null) {
						// 图片
						xmlSerial
								.attribute(null, "imgurl", content.getImgurl());
					}
					if (content.getAreatype() != null) {
						// 地区类型
						xmlSerial.attribute(null, "areatype",
								content.getAreatype());
					}
					if (content.getProvinceid() != null) {
						// 数字资源对应的省份ID
						xmlSerial.attribute(null, "provinceid",
								content.getProvinceid());
					}
					if (content.getCityid() != null) {
						// 数字资源对应的地市ID
						xmlSerial.attribute(null, "cityid", content.getCityid());
					}
					if (content.getSerialnumber() != null) {
						// 数字资源施工号
						xmlSerial.attribute(null, "serialnumber",
								content.getSerialnumber());
					}
					if (content.getAuthor() != null) {
						// 作者
						xmlSerial.attribute(null, "author", content.getAuthor());
					}
					if (content.getPress() != null) {
						// 出版社
						xmlSerial.attribute(null, "press", content.getPress());
					}
					if (content.getUnitprice() != null) {
						// 单价
						xmlSerial
								.attribute(null, "unitprice", content.getUnitprice());
					}
					if (content.getDiscountprice() != null) {
						// 书籍优惠的价格
						xmlSerial.attribute(null, "discountprice",
								content.getDiscountprice());
					}
					if (content.getDescription() != null) {
						// 描述
						xmlSerial.attribute(null, "description",
								content.getDescription());
					}
					if (content.getCategoryid2() != null) {
						// 所属子类的id
						xmlSerial.attribute(null, "categoryid2",
								content.getCategoryid2());
					}
					if (content.getDrawingnum() != null) {
						// 施工图个数
						xmlSerial.attribute(null, "drawingnum",
								content.getDrawingnum());
					}
					if (content.getChapterid() != null) {
						// 数字资源章节ID
						xmlSerial.attribute(null, "chapterid",
								content.getChapterid());
					}
					if (content.getChaptername() != null) {
						// 施工号名称
						xmlSerial.attribute(null, "chaptername",
								content.getChaptername());
					}
					// Chapter content is written raw here, unlike the quote, message and topic
					// branches, which pass similar text through htmlEncode.
					if (content.getChaptercontent() != null) {
						xmlSerial.attribute(null, "chaptercontent",
								content.getChaptercontent());
					}
					if (content.getVtabname() != null) {
						// 图板名称
						xmlSerial.attribute(null, "vtabname",
								content.getVtabname());
					}
					if (content.getVtabid() != null) {
						// 图板ID
						xmlSerial.attribute(null, "vtabid", content.getVtabid());
					}

					xmlSerial.endTag(null, "zzshare");
					break;
				case "11":// 分享店铺

					xmlSerial.startTag(null, "zzstore");

					if (content.getName() != null) {
						// 店铺名称
						xmlSerial.attribute(null, "name", content.getName());
					}
					if (content.getIntro() != null) {
						// 简介
						xmlSerial.attribute(null, "intro", content.getIntro());
					}
					if (content.getSrc() != null) {
						// 图片地址
						xmlSerial.attribute(null, "src", content.getSrc());
					}
					// The store type is written under the attribute name "type", and
					// getStoreImgurl is written as "imgurl".
					if (content.getStoreType() != null) {
						// 类型
						xmlSerial.attribute(null, "type", content.getStoreType());
					}
					if (content.getCategory() != null) {
						// 所属分类
						xmlSerial.attribute(null, "category",
								content.getCategory());
					}
					if (content.getKeyword() != null) {
						// 关键字
						xmlSerial.attribute(null, "keyword",
								content.getKeyword());
					}
					if (content.getShopName() != null) {
						// 店铺名
						xmlSerial
								.attribute(null, "shopName", content.getShopName());
					}
					if (content.getShopUrl() != null) {
						// 链接
						xmlSerial.attribute(null, "shopUrl", content.getShopUrl());
					}
					if (content.getPrice() != null) {
						// 价格
						xmlSerial.attribute(null, "price", content.getPrice());
					}
					if (content.getStoreImgurl() != null) {
						// 店铺图片
						xmlSerial.attribute(null, "imgurl",
								content.getStoreImgurl());
					}

					xmlSerial.endTag(null, "zzstore");
					break;
				case "12":// 分享博客

					xmlSerial.startTag(null, "zzblog");

					if (content.getArticleurl() != null) {
						// 文章地址
						xmlSerial.attribute(null, "articleurl",
								content.getArticleurl());
					}
					if (content.getBlogname() != null) {
						// 博客名称
						xmlSerial.attribute(null, "blogname",
								content.getBlogname());
					}
					if (content.getBlogurl() != null) {
						// 博客链接
						xmlSerial.attribute(null, "blogurl", content.getBlogurl());
					}
					if (content.getCategoryname() != null) {
						// 分类名称
						xmlSerial.attribute(null, "categoryname",
								content.getCategoryname());
					}
					// Blog content is HTML-encoded before it becomes an attribute value.
					if (content.getContent_blog() != null) {
						// 文章内容
						xmlSerial.attribute(null, "content",
								StringUtil.htmlEncode(content.getContent_blog()));
					}
					if (content.getContentname_blog() != null) {
						// 文章标题
						xmlSerial.attribute(null, "contentname",
								content.getContentname_blog());
					}
					if (content.getTagname() != null) {
						// 标签名称
						xmlSerial.attribute(null, "tagname", content.getTagname());
					}
					if (content.getUsername() != null) {
						// 用户名
						xmlSerial.attribute(null, "username", content.getUsername());
					}

					xmlSerial.endTag(null, "zzblog");
					break;
				case "13":// 引用聊天消息

					// Quoted-message text fields are HTML-encoded before being written.
					xmlSerial.startTag(null, "zzquote");

					if (content.getChaptercontent_quote() != null) {
						// 被引用消息关键字
						xmlSerial.attribute(null, "chaptercontent",
								StringUtil.htmlEncode(content.getChaptercontent_quote()));
					}
					if (content.getContent_quote() != null) {
						// 被引用消息内容
						xmlSerial.attribute(null, "content",
								StringUtil.htmlEncode(content.getContent_quote()));
					}
					if (content.getChatroomguid_quote() != null) {
						// 被引用消息群id
						xmlSerial.attribute(null, "chatroomguid",
								content.getChatroomguid_quote());
					}
					if (content.getMsgguid() != null) {
						// 被引用消息id
						xmlSerial.attribute(null, "msgguid", content.getMsgguid());
					}
					// The quote title is the element's text body rather than an attribute.
					if (content.getTitle_quote() != null) {
						// 引用消息标题
						xmlSerial.text(content.getTitle_quote());
					}

					xmlSerial.endTag(null, "zzquote");
					break;
				case "14":// 发送消息

					xmlSerial.startTag(null, "zzmessage");

					if (content.getChaptercontent_zzmessage() != null) {
						// 消息内容
						xmlSerial.attribute(null, "chaptercontent",
								StringUtil.htmlEncode(content.getChaptercontent_zzmessage()));
					}
					if (content.getChatroomguid_zzmessage() != null) {
						// 群标识
						xmlSerial.attribute(null, "chatroomguid",
								content.getChatroomguid_zzmessage());
					}
					if (content.getChatroomname_zzmessage() != null) {
						// 群名称
						xmlSerial.attribute(null, "chatroomname",
								content.getChatroomname_zzmessage());
					}
					if (content.getLastmsgguid_zzmessage() != null) {
						// 被引用信息标识
						xmlSerial.attribute(null, "lastmsgguid",
								content.getLastmsgguid_zzmessage());
					}
					if (content.getType_zzmessage() != null) {
						// 群类型
						xmlSerial.attribute(null, "type",
								content.getType_zzmessage());
					}
					if (content.getUsername_zzmessage() != null) {
						// 被引用信息用户名
						xmlSerial.attribute(null, "username",
								content.getUsername_zzmessage());
					}

					xmlSerial.endTag(null, "zzmessage");
					break;
				case "15":// 推荐话题

					// Topic creation fields are renamed on output to create_date and create_name.
					xmlSerial.startTag(null, "zztopic");

					if (content.getResourcename_topic() != null) {
						// 话题名称
						xmlSerial.attribute(null, "resourcename",
								content.getResourcename_topic());
					}
					if (content.getCreatedate_topic() != null) {
						// 创建时间
						xmlSerial.attribute(null, "create_date",
								content.getCreatedate_topic());
					}
					if (content.getCreatename_topic() != null) {
						// 创建人
						xmlSerial.attribute(null, "create_name",
								content.getCreatename_topic());
					}
					if (content.getRewardscore_topic() != null) {
						// 回复奖励积分
						xmlSerial.attribute(null, "rewardscore",
								content.getRewardscore_topic());
					}
					if (content.getGuid_topic() != null) {
						// 话题标识
						xmlSerial.attribute(null, "guid", content.getGuid_topic());
					}
					if (content.getChaptercontent_topic() != null) {
						// 话题内容
						xmlSerial.attribute(null, "chaptercontent",
								StringUtil.htmlEncode(content.getChaptercontent_topic()));
					}

					xmlSerial.endTag(null, "zztopic");
					break;
				// Unknown message types are skipped and write nothing.
				default:
					break;
				}
			}
			xmlSerial.endTag(null, "zzChatMessage");
			xmlSerial.endDocument();
			xml = xmlWriter.toString();
			// Same declaration-quote clean-up as in writeUpdateXml, so the nested document also
			// starts with double-quoted attributes.
			int declEnd = xml.indexOf("?>") + 2;
			xml = xml.substring(0, declEnd).replace("'", "\"")
					+ xml.substring(declEnd);
			// The final replace also turns the escaped <br> and any other escaped brackets back
			// into markup before the content is embedded in the JSON.
			xml = xml.replace("&lt;", "<").replace("&gt;", ">")
					.replace("\\/", "/");
		} catch (Exception e) {
			// A part that cannot be written fails the whole post instead of sending it partial.
			throw new IllegalStateException(e);
		}
		return xml;
	}

}
