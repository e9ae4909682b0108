/*
 * TopicInfoRequest carries the parameters of topic commands sent to the chat server and the fields
 * of one received topic message. parseXml reads a JSON message, decodes its content_mobile string
 * through RecZZChatMsgBean.parseXmlStrPull, folds the decoded segments into one TopicInfoContent
 * and picks a message type code from them. The three writer methods each build a zzSscmd XML
 * element whose attributes come from the type, version, signCurrent, signParent and markCurrent
 * fields, with a d0 child holding a JSON object in CDATA. They differ only in which JSON keys they
 * write, and each result passes through quoteProlog. Callers fill the fields with setters before
 * calling a writer; any exception makes a writer return an empty string.
 */
package com.calnolia.zzchatroom.bean;

import android.util.Xml;

import com.calnolia.zzchatroom.interfaces.BaseZZChatMsg;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

/**
 * Extends BaseZZChatMsg, whose content, sender, receiver, icon and date setters parseXml fills
 * alongside the fields declared here.
 */
public class TopicInfoRequest extends BaseZZChatMsg implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Filled by parseXml from the JSON "guid" key; written by writeXmlTopicMsg only when
     * non-empty, and by wirteHosti unconditionally.
     */
    private String guid;
    /**
     * Written under the JSON key "sid" by writeXmlTopicMsg, while writeXmlIsdeleteTopic writes the
     * separate sid field under that same key.
     */
    private String topic_sid;
    /**
     * Written under the JSON key "type" by writeXmlTopicMsg; the envelope attribute "type" comes
     * from the type field instead.
     */
    private String topic_type;
    /**
     * Written under the JSON key "checkuid", and only when non-empty.
     */
    private String userid;
    /**
     * This field and the three after it become attributes of the zzSscmd element in every writer.
     */
    private String version;
    private String signCurrent;
    private String signParent;
    private String type;
    private String markCurrent;
    private String sid;
    /**
     * Filled by parseXml from the JSON "queueid" key.
     */
    private String queueId;
    //公用
    private String fuid;
    private String devicetype;
    private String pageid;
    private String act;
    //历史纪录接口参数
    private String maxmorminqueueid;
    private String count;
    //搜索接口参数
    private String searchkey;
    //话题类型
    private String pagetType;
    /**
     * Filled by parseXml from the JSON "chatroomguid" key.
     */
    private String chatroomgUid;


    /**
     * Reads a JSON string, not XML. Every getString throws JSONException when its key is missing;
     * that is caught and printed, and the object is returned with only the fields set before the
     * failing key, so the result is never null. msgType starts as the JSON "type" value and stays
     * so when there are no segments or none of types 0, 1, 3, 4 or 5.
     */
    public static TopicInfoRequest parseXml(String json) {
        TopicInfoRequest msgRespon = new TopicInfoRequest();
        try {
            JSONObject jsonObject = new JSONObject(json);
            TopicInfoContent contentMobile;
            msgRespon.setGuid(jsonObject.getString("guid"));
            String contentMobileStr = jsonObject.getString("content_mobile");
            String msgType = jsonObject.getString("type");

            // When decoding gives null, an empty TopicInfoContent is still attached below.
            RecZZChatMsgBean bean = RecZZChatMsgBean.parseXmlStrPull(contentMobileStr);
            contentMobile = new TopicInfoContent();
            if (bean != null) {
                List<RecZZChatMsgBean.TypeBean> list = bean.getContentList();
                int size = list.size();
                // Accumulates text and emoji tokens across all segments; url, image and share
                // segments do not reset it.
                String textString = "";
                // Segments share one TopicInfoContent, so a later segment can overwrite
                // content_mobile written by an earlier one. A url after some text replaces that
                // text; an emoji is appended to it.
                for (int k = 0; k < size; k++) {
                    RecZZChatMsgBean.TypeBean mtype = list.get(k);
                    // Text segment. The text is written out when the next segment is not text or
                    // when it is the last one. For example, text "hi", emoji "face/12.gif" and
                    // text "!" write "hi", then "hi['12.gif']", then "hi['12.gif']!".
                    if (mtype.getType() == 0) {
                        msgType = "1";
                        RecZZChatMsgBean.Text text = (RecZZChatMsgBean.Text) mtype;
                        // Consecutive texts are only joined here, so "a" followed by "b" writes
                        // nothing at k=0 and "ab" at k=1.
                        if (k + 1 < size && list.get(k + 1).getType() != 0) {
                            textString = textString + text.text;
                            contentMobile.setContent_mobile(textString);
                        } else {
                            textString = textString + text.text;
                            if (k == size - 1) {
                                contentMobile.setContent_mobile(textString);
                            }
                        }
                    } else if (mtype.getType() == 1) {
                        RecZZChatMsgBean.Image image = (RecZZChatMsgBean.Image) mtype;
                        String imgSrc = image.img_src;
                        String imgType = image.img_type;//图片类型 0：图片 1：表情
                        // Emoji images become text tokens; any other img_type is treated as a
                        // picture and sets code "7".
                        if (imgType.equals("1")) {
                            msgType = "1";
                            // lastIndexOf gives -1 when there is no slash, so substring(0) keeps
                            // the whole source.
                            int index = imgSrc.lastIndexOf("/");
                            imgSrc = imgSrc.substring(index + 1);
                            imgSrc = "['" + imgSrc + "']";
                            textString += imgSrc;
                            contentMobile.setContent_mobile(textString);
                        } else {
                            // Earlier text stays in content_mobile next to the picture fields.
                            msgType = "7";

                            contentMobile.setImg_src(imgSrc);
                            contentMobile.setImg_type(imgType);

                            contentMobile.setImg_thumbsrc(image.img_thumbsrc);
                            contentMobile.setImg_sid(image.img_sid);
                            contentMobile.setImg_width(image.img_width);
                            contentMobile.setImg_height(image.img_height);
                            contentMobile.setImg_md5(image.img_md5);
                        }
                    } else if (mtype.getType() == 3) {
                        msgType = "1";
                        RecZZChatMsgBean.Url url = (RecZZChatMsgBean.Url) mtype;
                        contentMobile.setContent_mobile(url.url);
                    } else if (mtype.getType() == 4) {
                        msgType = "10";
                        RecZZChatMsgBean.Share share = (RecZZChatMsgBean.Share) mtype;
                        contentMobile.setModule(share.module);
                        contentMobile.setResourceid(share.resourceid);
                        contentMobile.setSize(share.size);
                        contentMobile.setBooknumber(share.booknumber);
                        contentMobile.setUpdatetime(share.updatetime);
                        contentMobile.setResourcename(share.resourcename);
                        contentMobile.setClassid(share.classid);
                        contentMobile.setClassname(share.classname);
                        contentMobile.setCategoryid(share.categoryid);
                        contentMobile.setCategoryname(share.categoryname);
                        contentMobile.setTagstyle(share.tagstyle);
                        contentMobile.setDowntype(share.downtype);
                        contentMobile.setThumburl(share.thumburl);
                        contentMobile.setImgurl(share.imgurl);
                        contentMobile.setAreatype(share.areatype);
                        contentMobile.setProvinceid(share.provinceid);
                        contentMobile.setCityid(share.cityid);
                        contentMobile.setSerialnumber(share.serialnumber);
                        contentMobile.setAuthor(share.author);
                        contentMobile.setPress(share.press);
                        contentMobile.setUnitprice(share.unitprice);
                        contentMobile.setDiscountprice(share.discountprice);
                        contentMobile.setDescription(share.description);
                        contentMobile.setCategoryid2(share.categoryid2);
                        contentMobile.setDrawingnum(share.drawingnum);
                        contentMobile.setChapterid(share.chapterid);
                        contentMobile.setChaptername(share.chaptername);
                        contentMobile.setChaptercontent(share.chaptercontent);
                        contentMobile.setVtabname(share.vtabname);
                        contentMobile.setVtabid(share.vtabid);
                    } else if (mtype.getType() == 5) {
                        msgType = "11";
                        RecZZChatMsgBean.Store store = (RecZZChatMsgBean.Store) mtype;
                        contentMobile.setName(store.name);
                        contentMobile.setIntro(store.intro);
                        contentMobile.setSrc(store.src);
                        contentMobile.setStoreType(store.type);
                        contentMobile.setCategory(store.category);
                        contentMobile.setKeyword(store.keyword);
                        contentMobile.setShopName(store.shopName);
                        contentMobile.setShopUrl(store.shopUrl);
                        contentMobile.setPrice(store.price);
                        contentMobile.setStoreImgurl(store.imgurl);
                    }
                }
            }
            // Attached before the remaining keys are read, so a later missing key still leaves the
            // content in place.
            msgRespon.setContent_mobile(contentMobile);
            msgRespon.setHeadicon(jsonObject.getString("headicon"));
            msgRespon.setSenderid(jsonObject.getString("senderid"));
            msgRespon.setSendername(jsonObject.getString("sendername"));
            msgRespon.setMsgType(msgType);
            msgRespon.setQueueId(jsonObject.getString("queueid"));
            msgRespon.setCreatedate(jsonObject.getString("createdate"));
            msgRespon.setReceivername(jsonObject.getString("receivername"));
            msgRespon.setChatroomgUid(jsonObject.getString("chatroomguid"));
            msgRespon.setReceiverid(jsonObject.getString("receiverid"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msgRespon;
    }

    /**
     * Sends the sid field, never guid or topic_sid. Android's JSONObject.put removes a key whose
     * value is null, so unset fields are simply left out of the JSON.
     */
    public static String writeXmlIsdeleteTopic(TopicInfoRequest topicBean) {
        String info = "";
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            // A null standalone argument leaves the standalone attribute out of the declaration.
            serializer.startDocument("utf-8", null);
            serializer.startTag(null, "zzSscmd");
            serializer.attribute(null, "type", topicBean.getType());
            serializer.attribute(null, "version", topicBean.getVersion());
            serializer.attribute(null, "signCurrent", topicBean.getSignCurrent());
            serializer.attribute(null, "signParent", topicBean.getSignParent());
            serializer.attribute(null, "markCurrent", topicBean.getMarkCurrent());
            JSONObject json = new JSONObject();
            json.put("pageid", topicBean.getPageid());
            json.put("fuid", topicBean.getFuid());
            json.put("act", topicBean.getAct());
            json.put("devicetype", topicBean.getDevicetype());
            json.put("sid", topicBean.getSid());
            serializer.startTag(null, "d0");
            // CDATA keeps the quotes and braces of the JSON unescaped inside the XML.
            serializer.cdsect(json.toString());
            serializer.endTag(null, "d0");
            serializer.endTag(null, "zzSscmd");
            serializer.endDocument();
            // Run after endDocument so the serializer has flushed the whole document into the
            // writer.
            info = quoteProlog(writer.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    public static String writeXmlTopicMsg(TopicInfoRequest topicBean) {
        String info = "";
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("utf-8", null);
            serializer.startTag(null, "zzSscmd");
            serializer.attribute(null, "type", topicBean.getType());
            serializer.attribute(null, "version", topicBean.getVersion());
            serializer.attribute(null, "signCurrent", topicBean.getSignCurrent());
            serializer.attribute(null, "signParent", topicBean.getSignParent());
            serializer.attribute(null, "markCurrent", topicBean.getMarkCurrent());
            JSONObject json = new JSONObject();
            json.put("pageid", topicBean.getPageid());
            json.put("fuid", topicBean.getFuid());
            json.put("act", topicBean.getAct());
            json.put("devicetype", topicBean.getDevicetype());
            // Unlike the other writers, empty strings are skipped here as well as nulls, so the
            // server sees no key rather than "".
            if (topicBean.getGuid() != null && !topicBean.getGuid().equals("")) {
                json.put("guid", topicBean.getGuid());
            }
            if (topicBean.getTopic_sid() != null && !topicBean.getTopic_sid().equals("")) {
                json.put("sid", topicBean.getTopic_sid());
            }
            if (topicBean.getTopic_type() != null && !topicBean.getTopic_type().equals("")) {
                json.put("type", topicBean.getTopic_type());
            }
            if (topicBean.getUserid() != null && !topicBean.getUserid().equals("")) {
                json.put("checkuid", topicBean.getUserid());
            }
            serializer.startTag(null, "d0");
            serializer.cdsect(json.toString());
            serializer.endTag(null, "d0");
            serializer.endTag(null, "zzSscmd");
            serializer.endDocument();
            info = quoteProlog(writer.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Writes every paging and search key without checks; null getters drop keys through
     * JSONObject.put, but empty strings are sent as "".
     */
    public static String wirteHosti(TopicInfoRequest quest) {
        String info = "";
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("utf-8", null);
            serializer.startTag(null, "zzSscmd");
            serializer.attribute(null, "type", quest.getType());
            serializer.attribute(null, "version", quest.getVersion());
            serializer.attribute(null, "signCurrent", quest.getSignCurrent());
            serializer.attribute(null, "signParent", quest.getSignParent());
            serializer.attribute(null, "markCurrent", quest.getMarkCurrent());
            JSONObject json = new JSONObject();
            json.put("pageid", quest.getPageid());
            json.put("fuid", quest.getFuid());
            json.put("act", quest.getAct());
            json.put("devicetype", quest.getDevicetype());
            json.put("guid", quest.getGuid());
            json.put("type", quest.getPagetType());
            json.put("maxmorminqueueid", quest.getMaxmorminqueueid());
            json.put("searchkey", quest.getSearchkey());
            json.put("count", quest.getCount());
            serializer.startTag(null, "d0");
            serializer.cdsect(json.toString());
            serializer.endTag(null, "d0");
            serializer.endTag(null, "zzSscmd");
            serializer.endDocument();
            info = quoteProlog(writer.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Rewrites single quotes as double quotes only before the first "?>", so quotes inside the
     * CDATA JSON stay as they are. For example, <?xml version='1.0' encoding='utf-8' ?> becomes
     * <?xml version="1.0" encoding="utf-8" ?>. Text without "?>" is returned unchanged.
     */
    private static String quoteProlog(String xml) {
        int end = xml.indexOf("?>");
        if (end < 0) {
            return xml;
        }
        return xml.substring(0, end).replace("\'", "\"") + xml.substring(end);
    }

    /**
     * The zzSscmd "type" attribute in all writers, distinct from topic_type and pagetType.
     */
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

    public String getMarkCurrent() {
        return markCurrent;
    }

    public void setMarkCurrent(String markCurrent) {
        this.markCurrent = markCurrent;
    }

    /**
     * Used only by writeXmlIsdeleteTopic.
     */
    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * Read by writeXmlTopicMsg, which sends it as "sid".
     */
    public String getTopic_sid() {
        return topic_sid;
    }

    public void setTopic_sid(String topic_sid) {
        this.topic_sid = topic_sid;
    }

    public String getTopic_type() {
        return topic_type;
    }

    public void setTopic_type(String topic_type) {
        this.topic_type = topic_type;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getSignParent() {
        return signParent;
    }

    public void setSignParent(String signParent) {
        this.signParent = signParent;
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

    public String getMaxmorminqueueid() {
        return maxmorminqueueid;
    }

    public void setMaxmorminqueueid(String maxmorminqueueid) {
        this.maxmorminqueueid = maxmorminqueueid;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    /**
     * Read only by wirteHosti.
     */
    public String getPagetType() {
        return pagetType;
    }

    public void setPagetType(String pagetType) {
        this.pagetType = pagetType;
    }

    public String getSearchkey() {
        return searchkey;
    }

    public void setSearchkey(String searchkey) {
        this.searchkey = searchkey;
    }

    /**
     * parseXml always stores a TopicInfoContent; content of another class set through the base
     * class would make this cast throw ClassCastException.
     */
    @Override
    public TopicInfoContent getContent_mobile() {
        return (TopicInfoContent) super.getContent_mobile();
    }

    /**
     * Holds the "queueid" of a parsed message; no writer sends it.
     */
    public String getQueueId() {
        return queueId;
    }

    public void setQueueId(String queueId) {
        this.queueId = queueId;
    }

    /**
     * Holds the "chatroomguid" of a parsed message; no writer sends it.
     */
    public String getChatroomgUid() {
        return chatroomgUid;
    }

    public void setChatroomgUid(String chatroomgUid) {
        this.chatroomgUid = chatroomgUid;
    }
}
