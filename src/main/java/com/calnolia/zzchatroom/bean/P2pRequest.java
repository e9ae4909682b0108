/*
 * Describes a single-chat command and its reply, stored as the P2pRequest table, with the message
 * content kept on the inherited content slot as a P2pBean. writeXmlSingleMsg turns the command
 * fields into a zzSscmd XML string whose d0 child wraps a JSON request in CDATA, to fetch
 * single-chat history. parseXmlJson and parseXml go the other way. Each reads a JSON reply, hands
 * its content_mobile markup to RecZZChatMsgBean.parseXmlStrPull, and folds the resulting ordered
 * list of typed parts into one P2pBean. parseXmlJson also copies the sender, receiver and status
 * fields and picks a message type, while parseXml keeps only sid and the content.
 */
package com.calnolia.zzchatroom.bean;

import android.util.Xml;

import com.lidroid.xutils.db.annotation.Table;
import com.calnolia.zzchatroom.bean.RecZZChatMsgBean.Image;
import com.calnolia.zzchatroom.bean.RecZZChatMsgBean.Share;
import com.calnolia.zzchatroom.bean.RecZZChatMsgBean.Store;
import com.calnolia.zzchatroom.bean.RecZZChatMsgBean.Text;
import com.calnolia.zzchatroom.bean.RecZZChatMsgBean.TypeBean;
import com.calnolia.zzchatroom.bean.RecZZChatMsgBean.Url;
import com.calnolia.zzchatroom.interfaces.BaseZZChatMsg;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

/**
 * 单聊消息模块中心
 */
@Table(name = "P2pRequest")
public class P2pRequest extends BaseZZChatMsg implements Serializable {
    /**
     * Written as the type attribute of the zzSscmd element.
     */
    private String type;//	指令类型
    private String version;//	版本号
    /**
     * Written as the signCurrent attribute of the zzSscmd element.
     */
    private String signCurrent;//标识当前消息
    private String signParent;// 标识父消息
    private String markCurrent;
    private String fuid;// 用户uid
    private String devicetype;//	设备类型
    private String pageid;//	页面id
    private String act;// 动作
    /**
     * Sent in the JSON body next to checkuid, which names the other party of the conversation.
     */
    private String maxmorminsid;//	对话记录id
    private String ttype;

    private String checkuid;//	对方id
    private String count;//	返回数量
    private String sid;
    private String groupsid;
    private String searchkey;//	根据聊天内容搜索

    private String mtype;
    private String status;

    private Integer id; // bean生成的id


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

    public String getMaxmorminsid() {
        return maxmorminsid;
    }

    public void setMaxmorminsid(String maxmorminsid) {
        this.maxmorminsid = maxmorminsid;
    }

    public String getTtype() {
        return ttype;
    }

    public void setTtype(String ttype) {
        this.ttype = ttype;
    }

    public String getSearchkey() {
        return searchkey;
    }

    public void setSearchkey(String searchkey) {
        this.searchkey = searchkey;
    }

    public String getCheckuid() {
        return checkuid;
    }

    public void setCheckuid(String checkuid) {
        this.checkuid = checkuid;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getGroupsid() {
        return groupsid;
    }

    public void setGroupsid(String groupsid) {
        this.groupsid = groupsid;
    }

    public String getMtype() {
        return mtype;
    }

    public void setMtype(String mtype) {
        this.mtype = mtype;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Narrows the inherited content to P2pBean. Both parse methods store a P2pBean there; any
     * other object in that slot makes this cast throw ClassCastException.
     */
    @Override
    public P2pBean getContent_mobile() {
        return (P2pBean) super.getContent_mobile();
    }

    /**
     * 将单聊获取语句写成xml string, 发送给后台
     * 获取单聊对话记录
     */
    public static String writeXmlSingleMsg(P2pRequest p2pRequest) {
        // Assigned only after endDocument, so it stays "" if building the document throws.
        String info = "";
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("utf-8", null);
            serializer.startTag(null, "zzSscmd");// 主节点

            // type, version and signCurrent come from the request. signParent is always sent empty
            // and markCurrent always as ZZCHAT0001, whatever the fields hold.
            serializer.attribute(null, "type", p2pRequest.getType());
            serializer.attribute(null, "version", p2pRequest.getVersion());
            serializer.attribute(null, "signCurrent", p2pRequest.getSignCurrent());
            serializer.attribute(null, "signParent", "");
            serializer.attribute(null, "markCurrent", "ZZCHAT0001");
            serializer.startTag(null, "d0");

            // org.json removes a key when put is given null, so any of these six request fields
            // left unset is missing from the JSON rather than sent as null. type, searchkey and
            // count are constants here, with count always 10.
            JSONObject singleChatInTime = new JSONObject();
            singleChatInTime.put("devicetype", p2pRequest.getDevicetype());
            singleChatInTime.put("fuid", p2pRequest.getFuid());
            singleChatInTime.put("act", p2pRequest.getAct());
            singleChatInTime.put("pageid", p2pRequest.getPageid());
            singleChatInTime.put("checkuid", p2pRequest.getCheckuid());
            singleChatInTime.put("maxmorminsid", p2pRequest.getMaxmorminsid());
            singleChatInTime.put("type", 0);
            singleChatInTime.put("searchkey", "");
            singleChatInTime.put("count", 10);

            // text() escapes "<" and ">", so the CDATA markers leave here as &lt;![CDATA[ ...
            // ]]&gt;. The replace below turns them back.
            serializer.text("<![CDATA[" + singleChatInTime.toString() + "]]>");
            serializer.endTag(null, "d0");
            serializer.endTag(null, "zzSscmd");
            serializer.endDocument();
            // The &lt;/&gt; replacement restores the CDATA markers. It also unescapes any angle
            // brackets the JSON itself carried. The quote swap applies to the whole output,
            // including the JSON text.
            info = writer.toString().replace("'", "\"").replace("&lt;", "<").replace("&gt;", ">");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return info;
    }


    /**
     * 解析收到的单聊消息json
     */
    public static P2pRequest parseXmlJson(String json) {
        // Returned even on failure. Any exception while reading is printed and swallowed, so the
        // caller gets whatever was set first; for example, only sid is set when a later key is
        // missing.
        P2pRequest msgRespon = new P2pRequest();
        try {
            JSONObject jsonObject = new JSONObject(json);

            // getString throws JSONException for a missing key, so all eleven keys read here must
            // be present for the sender and content fields to be filled.
            String sid = jsonObject.getString("sid");
            msgRespon.setSid(sid);

            String senderid = jsonObject.getString("senderid");
            // Starts as the JSON type and is overwritten by each recognised part, so the last such
            // part decides the message type. Text, face and url give "1", a picture gives "7", a
            // share "10" and a store "11". With no parts, or a null parse result, the JSON value
            // is kept.
            String type = jsonObject.getString("type");
            String sendername = jsonObject.getString("sendername");
            String receivername = jsonObject.getString("receivename");
            String receiverid = jsonObject.getString("receiverid");
            String createdate = jsonObject.getString("createdate");
            String status = jsonObject.getString("status");
            String groupsid = jsonObject.getString("groupsid");
            String headicon = jsonObject.getString("headicon");
            String content_mobile = jsonObject.getString("content_mobile");

            // Gives null or a bean holding an ordered list of typed parts; only a non-null result
            // is walked.
            RecZZChatMsgBean msg = RecZZChatMsgBean.parseXmlStrPull(content_mobile);

            P2pBean msgBean = new P2pBean();
            if (msg != null) {
                List<TypeBean> contentList = msg.getContentList();
                int size = contentList.size();
                // Collects text and face tokens in order across the parts. Parts whose type number
                // is not 0, 1, 3, 4 or 5 are skipped.
                String text = "";
                for (int i = 0; i < size; i++) {
                    TypeBean typeBean = contentList.get(i);
                    if (typeBean.getType() == 0) {//普通文字
                        type = "1";
                        Text t = (Text) typeBean;
                        //下一个不是文字时，写入已拼接的文字
                        if (((i + 1) < size) && (!(contentList.get(i + 1).getType() == 0))) {
                            text +=t.text;
                            msgBean.setText(text);
                        } else {
                            text +=t.text;
                            if ((i == size - 1)) {//最后一个
                                msgBean.setText(text);
                            }
                        }
                    } else if (typeBean.getType() == 1) {
                        Image img = (Image) typeBean;
                        String img_src = img.img_src;
                        String img_type = img.img_type;

                        if (img_type.equals("1")) {//表情
                            type = "1";
                            // Keeps the file name after the last slash, so "face/smile.gif"
                            // becomes the token ['smile.gif']. With no slash, lastIndexOf gives -1
                            // and the whole src is used.
                            int lastIndex = img_src.lastIndexOf("/");
                            String faceImg = img_src.substring(lastIndex + 1);
                            faceImg = "['" + faceImg + "']";
                            // The face token is appended to the text collected so far, so text
                            // and faces keep their order.
                            text += faceImg;
                            msgBean.setText(text);
                        } else {//图片
                            // A picture fills only the image fields; the collected text is left as
                            // it is.
                            type = "7";
                            msgBean.setImg_src(img_src);
                            msgBean.setImg_type(img_type);
                            msgBean.setImg_thumbsrc(img.img_thumbsrc);
                            msgBean.setImg_sid(img.img_sid);
                            msgBean.setImg_width(img.img_width);
                            msgBean.setImg_height(img.img_height);
                            msgBean.setImg_md5(img.img_md5);
                        }

                    } else if (typeBean.getType() == 3) {//Url
                        // setText stores the url alone, replacing any text stored so far. The text
                        // collected in the loop is not cleared, so a later text or face part
                        // stores that collection again without the url.
                        type = "1";
                        Url url = (Url) typeBean;
                        msgBean.setText(url.url);
                    } else if (typeBean.getType() == 4) {//分享
                        // Copies each share field onto the matching msgBean setter, one for one.
                        type = "10";
                        Share share = (Share) typeBean;
                        msgBean.setModule(share.module);
                        msgBean.setResourceid(share.resourceid);
                        msgBean.setSize(share.size);
                        msgBean.setBooknumber(share.booknumber);
                        msgBean.setUpdatetime(share.updatetime);
                        msgBean.setResourcename(share.resourcename);
                        msgBean.setClassid(share.classid);
                        msgBean.setClassname(share.classname);
                        msgBean.setCategoryid(share.categoryid);
                        msgBean.setCategoryname(share.categoryname);
                        msgBean.setTagstyle(share.tagstyle);
                        msgBean.setDowntype(share.downtype);
                        msgBean.setThumburl(share.thumburl);
                        msgBean.setImgurl(share.imgurl);
                        msgBean.setAreatype(share.areatype);
                        msgBean.setProvinceid(share.provinceid);
                        msgBean.setCityid(share.cityid);
                        msgBean.setSerialnumber(share.serialnumber);
                        msgBean.setAuthor(share.author);
                        msgBean.setPress(share.press);
                        msgBean.setUnitprice(share.unitprice);
                        msgBean.setDiscountprice(share.discountprice);
                        msgBean.setCategoryid2(share.categoryid2);
                        msgBean.setDescription(share.description);
                        msgBean.setDrawingnum(share.drawingnum);
                        msgBean.setChapterid(share.chapterid);
                        msgBean.setChaptername(share.chaptername);
                        msgBean.setChaptercontent(share.chaptercontent);
                        msgBean.setVtabname(share.vtabname);
                        msgBean.setVtabid(share.vtabid);
                    } else if (typeBean.getType() == 5) {//店铺
                        // The store's own type and imgurl go into setStoreType and setStoreImgurl,
                        // kept apart from the message type and the share imgurl.
                        type = "11";
                        Store store = (Store) typeBean;
                        msgBean.setName(store.name);
                        msgBean.setIntro(store.intro);
                        msgBean.setSrc(store.src);
                        msgBean.setStoreType(store.type);
                        msgBean.setCategory(store.category);
                        msgBean.setKeyword(store.keyword);
                        msgBean.setShopName(store.shopName);
                        msgBean.setShopUrl(store.shopUrl);
                        msgBean.setPrice(store.price);
                        msgBean.setStoreImgurl(store.imgurl);
                    }
                }
            }

            msgRespon.setSenderid(senderid);
            // Receives the type chosen by the last recognised part, or the JSON type when none was
            // found.
            msgRespon.setMsgType(type);
            msgRespon.setSendername(sendername);
            msgRespon.setReceivername(receivername);
            msgRespon.setReceiverid(receiverid);
            msgRespon.setCreatedate(createdate);
            msgRespon.setStatus(status);
            msgRespon.setGroupsid(groupsid);
            msgRespon.setHeadicon(headicon);

            // The folded parts become one P2pBean on the inherited content slot, which
            // getContent_mobile reads back.
            msgRespon.setContent_mobile(msgBean);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return msgRespon;
    }


    /**
     * Folds the content the same way as parseXmlJson, but keeps only sid and the content. No
     * message type is chosen, and share and store parts are skipped.
     */
    public static P2pRequest parseXml(String json) {
        P2pRequest msgRespon = new P2pRequest();
        try {
            JSONObject jsonObject = new JSONObject(json);

            String sid = jsonObject.getString("sid");
            msgRespon.setSid(sid);
            String content_mobile = jsonObject.getString("content_mobile");
            // The type value is read and thrown away, but a reply without the key still throws
            // JSONException, which leaves only sid set.
            jsonObject.getString("type");
            RecZZChatMsgBean msg = RecZZChatMsgBean.parseXmlStrPull(content_mobile);

            P2pBean msgBean = new P2pBean();
            if (msg != null) {
                List<TypeBean> contentList = msg.getContentList();
                int size = contentList.size();
                String text = "";
                for (int i = 0; i < size; i++) {
                    TypeBean typeBean = contentList.get(i);
                    if (typeBean.getType() == 0) {//普通文字
                        Text t = (Text) typeBean;
                        //下一个不是文字时，写入已拼接的文字
                        if (((i + 1) < size) && (!(contentList.get(i + 1).getType() == 0))) {
                            text +=t.text;
                            msgBean.setText(text);

                        } else {
                            text +=t.text;
                            if ((i == size - 1)) {//最后一个
                                msgBean.setText(text);
                            }
                        }
                    } else if (typeBean.getType() == 1) {
                        Image img = (Image) typeBean;
                        String img_src = img.img_src;
                        String img_type = img.img_type;

                        // A face is appended to the running text as ['name']; any other img_type
                        // fills only the image fields.
                        if (img_type.equals("1")) {//表情
                            int lastIndex = img_src.lastIndexOf("/");
                            String faceImg = img_src.substring(lastIndex + 1);
                            faceImg = "['" + faceImg + "']";
                            text += faceImg;
                            msgBean.setText(text);
                        } else {//图片
                            msgBean.setImg_src(img_src);
                            msgBean.setImg_type(img_type);
                            msgBean.setImg_thumbsrc(img.img_thumbsrc);
                            msgBean.setImg_sid(img.img_sid);
                            msgBean.setImg_width(img.img_width);
                            msgBean.setImg_height(img.img_height);
                            msgBean.setImg_md5(img.img_md5);
                        }

                    } else if (typeBean.getType() == 3) {//Url
                        Url url = (Url) typeBean;
                        msgBean.setText(url.url);
                    }
                }
            }

            msgRespon.setContent_mobile(msgBean);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return msgRespon;
    }

}
