/*
 * Turns one received server message into one or more display messages. parXml hands the head's
 * content string to RecZZChatMsgBean.parseXmlStrPull and walks the parsed items in order. It joins
 * each run of consecutive text items into a single message and passes every other known item type
 * to buildMsgBean. buildMsgBean copies the item's fields into a TopicInfoMsgHead, stores it as the
 * content of a new TopicInfoHead, and sets a msgType code derived from the item type. Picture
 * items consult the local attachment table and the file system so that an existing local copy is
 * used over the server URL, and file items are marked downloaded when the file already exists
 * under the SD card path.
 */
package com.calnolia.zzchatroom.bean;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.interfaces.BaseZZChatMsg;
import com.calnolia.zzchatroom.util.FileUtil;
import com.calnolia.zzchatroom.util.LogUtil;
import com.calnolia.zzchatroom.util.ToolUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 服务器返回消息
 */
public class TopicInfoHead extends BaseZZChatMsg {

    public TopicInfoHead() {
        super();
    }

    /**
     * The cast holds for objects built by buildMsgBean, which always stores a TopicInfoMsgHead;
     * any other content set through the base class would throw ClassCastException here.
     */
    @Override
    public TopicInfoMsgHead getContent_mobile() {
        return (TopicInfoMsgHead) super.getContent_mobile();
    }

    /**
     * 解析这个复杂的xml
     *
     * @param head
     * @return
     */
    public static ArrayList<TopicInfoHead> parXml(TopicHead head) {
        ArrayList<TopicInfoHead> listHead = new ArrayList<TopicInfoHead>();
        String mobleStr = head.getContent_mobile();
        // Null or empty content yields an empty list, not null.
        if (mobleStr == null || mobleStr.isEmpty()) return listHead;

        LogUtil.d("获得的消息 = " + mobleStr);
        RecZZChatMsgBean ban = RecZZChatMsgBean.parseXmlStrPull(mobleStr);
        List<RecZZChatMsgBean.TypeBean> list = ban.getContentList();
        int size = list.size();
        RecZZChatMsgBean.TypeBean mtype;
        // Starts as empty rather than null, so the first text item is appended to it. After a run
        // is flushed it becomes null, and the next run starts from that item's own text.
        String textString = "";
        for (int k = 0; k < size; k++) {
            mtype = list.get(k);
            // Example: items of types 0, 0, 1, 0 with texts a, b and c give three messages. At k=0
            // the next item is text, so a is held; at k=1 the next item is an image, so ab is
            // flushed; k=2 adds the image; k=3 is last, so c is started and flushed.
            switch (mtype.getType()) {
                case 0:
                    RecZZChatMsgBean.Text text = (RecZZChatMsgBean.Text) mtype;
                    //如果是文字  拿到整段文字信息
                    if (k + 1 < size && list.get(k + 1).getType() != 0) {
                        textString = textString == null ? text.text : textString + text.text;
                        listHead.add(buildMsgBean(head, textString, 0));
                        textString = null;
                    } else {
                        //不是则需要把它下一个继续拼凑，知道最后一个
                        if (textString == null) {
                            textString = text.text;
                        } else {
                            textString += text.text;
                        }
                        if (k == size - 1) {
                            listHead.add(buildMsgBean(head, textString, 0));
                        }
                    }
                    break;
                // Types 1 to 9 each become a separate message via buildMsgBean; any other type is
                // dropped by the default branch.
                case 1:
                    listHead.add(buildMsgBean(head, mtype, mtype.getType()));
                    break;
                case 2:
                    listHead.add(buildMsgBean(head, mtype, mtype.getType()));
                    break;
                case 3:
                    listHead.add(buildMsgBean(head, mtype, mtype.getType()));
                    break;
                case 8:
                    listHead.add(buildMsgBean(head, mtype, mtype.getType()));
                    break;
                case 4: //分享
                    listHead.add(buildMsgBean(head, mtype, mtype.getType()));
                    break;
                case 5://商城
                    listHead.add(buildMsgBean(head, mtype, mtype.getType()));
                    break;
                case 6:
                    listHead.add(buildMsgBean(head, mtype, mtype.getType()));
                    break;
                case 7:
                    listHead.add(buildMsgBean(head, mtype, mtype.getType()));
                    break;
                case 9:
                    listHead.add(buildMsgBean(head, mtype, mtype.getType()));
                    break;
                default:
                    break;

            }

        }


        return listHead;
    }

    /**
     * object is a String for type 0 and the matching RecZZChatMsgBean item otherwise; a mismatch
     * fails the cast. msgType stays empty for unknown types, and the message is still returned
     * with an empty TopicInfoMsgHead.
     */
    private static TopicInfoHead buildMsgBean(TopicHead info, Object object, int type) {
        TopicInfoHead infoBean = new TopicInfoHead();
        TopicInfoMsgHead bean = new TopicInfoMsgHead();
        String msgType = "";
        // Parsed type to msgType: 0 gives 0, 1 gives 1 for a face or 7 for a picture, 2 gives 2, 3
        // gives 4, 4 gives 10, 5 gives 11, 6 gives 12, 7 gives 13, 8 gives 14, and 9 gives 15.
        switch (type) {
            case 0:
                msgType = "0";
                String text = (String) object;
                bean.setContent_mobile(text);
                break;
            case 1:
                RecZZChatMsgBean.Image image1 = (RecZZChatMsgBean.Image) object;
                String imgSrc = image1.img_src;
                // A face keeps only the file name without folder or extension; for example,
                // img_src faces/smile.gif becomes smile.
                if (image1.img_type.equals("1")) {
                    msgType = "1";
                    int index = imgSrc.lastIndexOf("/");
                    imgSrc = imgSrc.substring(index + 1);
                    imgSrc = imgSrc.substring(0, imgSrc.lastIndexOf("."));
                    bean.setContent_mobile(imgSrc);
                } else {
                    // An empty source leaves msgType empty and the bean without image fields.
                    if (imgSrc == null || imgSrc.isEmpty()) {
                        break;
                    }
                    msgType = "7";
                    // Extracts the sid from the source URL. For
                    // filehandle.aspx?act=getimg&sid=abc&mode=7, start lands just after sid= and
                    // end at &mode, giving abc; without &mode, the rest of the string is taken. An
                    // empty sid stops here with msgType already set to 7 and no image fields.
                    int start = imgSrc.indexOf("sid=") + 4;
                    int end = imgSrc.indexOf("&mode");
                    String sid;
                    if (end != -1) {
                        sid = imgSrc.substring(start, end);
                    } else {
                        sid = imgSrc.substring(start);
                    }
                    if (sid.isEmpty()) {
                        break;
                    }

                    try {
                        // Looks up the first stored attachment with this sid. A local copy is used
                        // only if its native path is non-empty and the file is still on disk.
                        AttachmentBean attachmentBean = AppContext.myDbUtils
                                .findFirst(Selector.from(AttachmentBean.class)
                                        .where("sid", "=", sid));
                        boolean isExist = false;
                        String src = "";
                        if (attachmentBean != null) {
                            if (attachmentBean.getNativepath() != null && !attachmentBean.getNativepath().isEmpty()) {
                                src = attachmentBean.getNativepath();
                                if (FileUtil.isFileExist(src)) {
                                    isExist = true;
                                }
                            }
                        }
                        // With a local copy, both src and thumbsrc point at the local path, and
                        // the stored sid, size, md5 and type replace the parsed ones. Otherwise
                        // the parsed server values are kept.
                        if (isExist && src != null && !src.isEmpty()) {
                            bean.setImg_src(src);
                            bean.setImg_thumbsrc(src);
                            bean.setImg_sid(attachmentBean.getSid());
                            bean.setImg_width(attachmentBean.getWidth());
                            bean.setImg_height(attachmentBean.getHeight());
                            bean.setImg_md5(attachmentBean.getMd5());
                            bean.setImg_type(attachmentBean.getType());
                        } else {
                            bean.setImg_src(image1.img_src);
                            bean.setImg_thumbsrc(image1.img_thumbsrc);
                            bean.setImg_sid(image1.img_sid);
                            bean.setImg_width(image1.img_width);
                            bean.setImg_height(image1.img_height);
                            bean.setImg_md5(image1.img_md5);
                            bean.setImg_type(image1.img_type);
                        }
                    } catch (DbException e) {
                        // A database error prints the trace and leaves the picture with msgType 7
                        // but no image fields.
                        e.printStackTrace();
                    }
                }
                break;
            case 2:
                msgType = "2";
                RecZZChatMsgBean.File file = (RecZZChatMsgBean.File) object;
                bean.setFile(file.file_name);
                bean.setFile_ico(FileUtil.getFileIco(file.file_type));
                bean.setFile_length(file.file_length);
                bean.setFile_sid(file.file_sid);
                bean.setFile_src(file.file_src);
                bean.setFile_type(file.file_type);
                // Status 3 is set only when a file of that name is already in the SD card folder;
                // otherwise fileStatus is not touched.
                if (checkFileExists(file.file_name)) {
                    infoBean.setFileStatus(3);    //已下载
                }
                break;
            case 8:
                msgType = "14";
                RecZZChatMsgBean.ZZMessage zzMessage = (RecZZChatMsgBean.ZZMessage) object;
                bean.setType_zzmessage(zzMessage.type);
                // Stores the head's whole raw content string as the content, not a field of the
                // parsed item.
                bean.setContent_mobile((info.getContent_mobile()));
                bean.setChaptercontent_zzmessage(zzMessage.chaptercontent);
                bean.setLastmsgguid_zzmessage(zzMessage.lastmsgguid);
                bean.setUsername_zzmessage(zzMessage.username);
                bean.setChatroomguid_zzmessage(zzMessage.chatroomguid);
                bean.setChatroomname_zzmessage(zzMessage.chatroomname);
                break;
            case 3:
                msgType = "4";
                RecZZChatMsgBean.Url url = (RecZZChatMsgBean.Url) object;
                // Same as above: the content is the head's raw content string, while the link data
                // comes from the item.
                bean.setContent_mobile(info.getContent_mobile());
                bean.setUrl(url.url);
                bean.setUrl_src(url.url_src);
                break;
            case 4:
                msgType = "10";
                RecZZChatMsgBean.Share share = (RecZZChatMsgBean.Share) object;
                bean.setModule(share.module);
                bean.setResourceid(share.resourceid);
                bean.setSize(share.size);
                bean.setBooknumber(share.booknumber);
                bean.setUpdatetime(share.updatetime);
                bean.setResourcename(share.resourcename);
                bean.setClassid(share.classid);
                bean.setClassname(share.classname);
                bean.setCategoryid(share.categoryid);
                bean.setCategoryname(share.categoryname);
                bean.setExtname(share.extname);
                bean.setTagstyle(share.tagstyle);
                bean.setDowntype(share.downtype);
                bean.setThumburl(share.thumburl);
                bean.setImgurl(share.imgurl);
                bean.setAreatype(share.areatype);
                bean.setProvinceid(share.provinceid);
                bean.setCityid(share.cityid);
                bean.setSerialnumber(share.serialnumber);
                bean.setAuthor(share.author);
                bean.setPress(share.press);
                bean.setUnitprice(share.unitprice);
                bean.setDiscountprice(share.discountprice);
                bean.setDescription(share.description);
                bean.setCategoryid2(share.categoryid2);
                bean.setDrawingnum(share.drawingnum);
                bean.setChapterid(share.chapterid);
                bean.setChaptername(share.chaptername);
                bean.setChaptercontent(share.chaptercontent);
                bean.setVtabname(share.vtabname);
                bean.setVtabid(share.vtabid);
                break;
            case 5:
                msgType = "11";
                RecZZChatMsgBean.Store store = (RecZZChatMsgBean.Store) object;
                bean.setName(store.name);
                bean.setIntro(store.intro);
                bean.setSrc(store.src);
                bean.setStoreType(store.type);
                bean.setCategory(store.category);
                bean.setKeyword(store.keyword);
                bean.setShopName(store.shopName);
                bean.setShopUrl(store.shopUrl);
                bean.setPrice(store.price);
                bean.setStoreImgurl(store.imgurl);
                break;
            case 6:
                msgType = "12";
                RecZZChatMsgBean.Blog blog = (RecZZChatMsgBean.Blog) object;
                bean.setContent_blog(blog.content);
                bean.setBlogname(blog.blogname);
                bean.setUsername(blog.username);
                bean.setArticleurl(blog.articleurl);
                bean.setBlogurl(blog.blogurl);
                bean.setTagname(blog.tagname);
                bean.setCategoryname_blog(blog.categoryname);
                bean.setContentname_blog(blog.contentname);
                break;
            case 7:
                msgType = "13";
                RecZZChatMsgBean.Quote quote = (RecZZChatMsgBean.Quote) object;
                bean.setChatroomguid_quote(quote.chatroomguid);
                bean.setMsgguid(quote.msgguid);
                bean.setContent_quote(quote.content);
                bean.setChaptercontent_quote(quote.chaptercontent);
                bean.setTitle_quote(quote.title);
                break;
            case 9:
                msgType = "15";
                RecZZChatMsgBean.Topic topic = (RecZZChatMsgBean.Topic) object;
                bean.setCreatedate_topic(topic.create_date);
                bean.setCreatename_topic(topic.create_name);
                bean.setGuid_topic(topic.guid);
                bean.setResourcename_topic(topic.resourcename);
                bean.setRewardscore_topic(topic.rewardscore);
                bean.setChaptercontent_topic(topic.chaptercontent);
                break;

            default:
                break;
        }
        // Only msgType and content are set on the new object; no header fields of info such as
        // sender or date are copied here.
        infoBean.setMsgType(msgType);
        infoBean.setContent_mobile(bean);
        return infoBean;
    }


    /**
     * Joins FILE_PATH_SDCARD and name by plain concatenation, so the file is found only if that
     * constant ends with a separator. An empty name counts as missing.
     */
    private static boolean checkFileExists(String name) {
        boolean status;
        if (!name.equals("")) {
            String path = ToolUtils.FILE_PATH_SDCARD;
            File newPath = new File(path + name);
            status = newPath.exists();
        } else {
            status = false;
        }
        return status;
    }

}
