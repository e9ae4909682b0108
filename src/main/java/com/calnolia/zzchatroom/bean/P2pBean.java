/*
 * Holds one single-chat message, stored as the P2pBean table through the xUtils Table annotation,
 * and turns it into the zzChatMessage XML string sent to the server. writeXmlStr writes the header
 * fields as attributes of one element and the message body as its text. When the inherited
 * content_mobile is empty, the body is an img node instead, built by writeFaceXmlStr or
 * writeImageNodeXmlStr from the inherited image fields. Those two helpers return markup strings
 * that writeXmlStr then embeds as body text.
 */
package com.calnolia.zzchatroom.bean;

import android.util.Xml;

import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.calnolia.zzchatroom.util.StringUtil;

import java.io.Serializable;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * 单聊信息的bean
 */
@Table(name = "P2pBean")
public class P2pBean extends BaseMsgInfo implements Serializable, Cloneable {
    /**
     * Starts as the empty string, so writeXmlStr leaves out the version attribute until a caller
     * sets a value.
     */
    private String version = "";

    private Integer id; // bean生成的id
    private String sid; // 单聊信息id
    private String senderid; // 发送者id
    private String sendername; // 发送者姓名

    private String receiverid; // 接收者id
    private String receivename; // 接收者姓名
    private String type; // 消息类型
    private String status;

    private String createdate;// 消息发送时间

    private String groupsid; // 群id
    private String flagstr;
    private String message_type;
    private int isouttime;
    private String headicon;

    /**
     * Starts as the empty string, unlike the other string fields here, which start as null.
     */
    private String msgType = "";//消息类型

    /**
     * The xUtils Transient annotation keeps this flag out of the table, so a reloaded row always
     * reads false. Java serialization still carries it, because the annotation is not the
     * transient keyword.
     */
    @Transient
    private boolean isSendSuccess;

    private String childDiff;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getSenderid() {
        return senderid;
    }

    public void setSenderid(String senderid) {
        this.senderid = senderid;
    }

    public String getSendername() {
        return sendername;
    }

    public void setSendername(String sendername) {
        this.sendername = sendername;
    }

    public String getReceiverid() {
        return receiverid;
    }

    public void setReceiverid(String receiverid) {
        this.receiverid = receiverid;
    }

    public String getReceivename() {
        return receivename;
    }

    public void setReceivename(String receivename) {
        this.receivename = receivename;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCreatedate() {
        return createdate;
    }

    public void setCreatedate(String createdate) {
        this.createdate = createdate;
    }

    @Override
    public String getContent_mobile() {
        return content_mobile;
    }

    @Override
    public void setContent_mobile(String content_mobile) {
        this.content_mobile = content_mobile;
    }

    public String getGroupsid() {
        return groupsid;
    }

    public void setGroupsid(String groupsid) {
        this.groupsid = groupsid;
    }

    public String getFlagstr() {
        return flagstr;
    }

    public void setFlagstr(String flagstr) {
        this.flagstr = flagstr;
    }

    public String getMessage_type() {
        return message_type;
    }

    public void setMessage_type(String message_type) {
        this.message_type = message_type;
    }

    public int getIsouttime() {
        return isouttime;
    }

    public void setIsouttime(int isouttime) {
        this.isouttime = isouttime;
    }

    public String getHeadicon() {
        return headicon;
    }

    public void setHeadicon(String headicon) {
        this.headicon = headicon;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public boolean isSendSuccess() {
        return isSendSuccess;
    }

    public void setSendSuccess(boolean sendSuccess) {
        isSendSuccess = sendSuccess;
    }

    public String getChildDiff() {
        return childDiff;
    }

    public void setChildDiff(String childDiff) {
        this.childDiff = childDiff;
    }

    /**
     * 将单聊bean写成xml string, 发送给后台
     */
    public static String writeXmlStr(P2pBean p2pBean) {
        // Assigned only after the whole document is built, so an exception anywhere above returns
        // "" once the stack trace is printed.
        String info = "";
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("utf-8", null);
            serializer.startTag(null, "zzChatMessage");// 主节点

            // Each header attribute is written only when its value is non-empty. For example,
            // version "" with type "1" gives a type attribute and no version attribute. These
            // getters are called directly, so a null type, sender id or create date throws, and
            // the catch below turns that into an empty result.
            if (!p2pBean.getVersion().equals("")) {
                serializer.attribute(null, "version", p2pBean.getVersion());
            }
            if (!p2pBean.getType().equals("")) {
                serializer.attribute(null, "type", p2pBean.getType());
            }
            if (!p2pBean.getSenderid().equals("")) {
                serializer.attribute(null, "sendid", p2pBean.getSenderid());
            }
            if (!p2pBean.getCreatedate().equals("")) {
                serializer.attribute(null, "create_date", p2pBean.getCreatedate());
            }

            // A non-empty content is ordinary text and goes through StringUtil.jointStr. An empty
            // one means a face or a picture, told apart by img_type: "1" builds a face node from
            // img_src, and any other value builds a picture node from the image sid, width and
            // height.
            String content_mobile = p2pBean.getContent_mobile();
            if (content_mobile.length() > 0) {// 普通消息
                content_mobile = StringUtil.jointStr(content_mobile);
            } else {// 表情图片消息
                if (p2pBean.getImg_type().equals("1")) {// 1 表情消息
                    content_mobile = writeFaceXmlStr(p2pBean.getImg_src());
                } else {
                    content_mobile = writeImageNodeXmlStr(p2pBean.getImg_sid(), p2pBean.getImg_width(), p2pBean.getImg_height());
                }
            }

            // The opening tag stays pending inside the serializer until something follows it.
            // Flushing writes it out, so the buffer length read next is exactly where the body
            // text starts.
            serializer.flush();
            int textStart = writer.getBuffer().length();
            // text() escapes markup, so a face or picture node built above travels as escaped
            // character data inside zzChatMessage rather than as a nested element.
            serializer.text(content_mobile);

            serializer.endTag(null, "zzChatMessage");
            serializer.endDocument();
            // This swaps the serializer's single-quoted attribute delimiters for double quotes. It
            // applies only to the part written before the body text, so apostrophes in the body
            // are kept as they are.
            String xml = writer.toString();
            info = xml.substring(0, textStart).replace("'", "\"") + xml.substring(textStart);
            // The quote swap keeps every length the same, so the declaration written by
            // startDocument still fills the first 39 characters. Cutting them leaves the string
            // starting at the zzChatMessage tag.
            info = info.substring(39, info.length());// 去掉xml声明
        } catch (Exception e) {
            e.printStackTrace();
        }

        return info;
    }

    /**
     * 生成表情节点字符串
     *
     * @param faceStr 表情
     * @return 表情节点字符串
     */
    private static String writeFaceXmlStr(String faceStr) {
        // Builds a standalone img element for a face. src carries the face value, type is "1", and
        // the other five attributes are written empty, so a face node always has the same seven
        // attributes.
        String info = null;
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("utf-8", null);
            serializer.startTag(null, "img");

            serializer.attribute(null, "src", faceStr);
            serializer.attribute(null, "thumbsrc", "");
            serializer.attribute(null, "type", "1");
            serializer.attribute(null, "sid", "");
            serializer.attribute(null, "width", "");
            serializer.attribute(null, "height", "");
            serializer.attribute(null, "md5", "");

            serializer.endTag(null, "img");
            serializer.endDocument();
            info = writer.toString();
        } catch (Exception e) {
        }
        // indexOf("<img") skips the declaration that startDocument wrote, so only the element is
        // returned and it can sit inside another message body.
        int m = info.indexOf("<img");
        info = info.substring(m);
        return info;
    }

    /**
     * 生成图片节点字符串
     *
     * @param sid    图片id
     * @return 图片节点字符串
     */
    private static String writeImageNodeXmlStr(String sid, String width, String height) {
        // Builds a picture img element whose src and thumbsrc are filehandle.aspx paths keyed by
        // sid. For sid "42", src is filehandle.aspx?act=getimg&sid=42, and thumbsrc asks
        // getsmallimg for the same sid with mode 7 and width 200. type and md5 stay empty, while
        // width and height are passed through as given.
        String info = null;
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("utf-8", null);
            serializer.startTag(null, "img");

            serializer.attribute(null, "src", "filehandle.aspx?act=getimg&sid=" + sid);
            serializer.attribute(null, "thumbsrc", "filehandle.aspx?act=getsmallimg&sid=" + sid + "&mode=7&width=200");
            serializer.attribute(null, "type", "");
            serializer.attribute(null, "sid", sid);
            serializer.attribute(null, "width", width);
            serializer.attribute(null, "height", height);
            serializer.attribute(null, "md5", "");

            serializer.endTag(null, "img");
            serializer.endDocument();
            info = writer.toString();
        } catch (Exception e) {
        }
        // As in writeFaceXmlStr, only the part from the img tag onward is returned.
        int m = info.indexOf("<img");
        info = info.substring(m);
        return info;
    }

    /**
     * Object.clone copies field by field. The fields declared here are strings, an Integer, an int
     * and a boolean, none of which can change in place, so the copy and the original can be edited
     * apart for these fields.
     */
    @Override
    public P2pBean clone() throws CloneNotSupportedException {
        return (P2pBean) super.clone();
    }

    @Override
    public String toString() {
        // Lists each field declared here plus the inherited content_mobile; the inherited image
        // fields are not included.
        return "P2pBean{" +
                "version='" + version + '\'' +
                ", id=" + id +
                ", sid='" + sid + '\'' +
                ", senderid='" + senderid + '\'' +
                ", sendername='" + sendername + '\'' +
                ", receiverid='" + receiverid + '\'' +
                ", receivename='" + receivename + '\'' +
                ", type='" + type + '\'' +
                ", status='" + status + '\'' +
                ", createdate='" + createdate + '\'' +
                ", content_mobile='" + content_mobile + '\'' +
                ", groupsid='" + groupsid + '\'' +
                ", flagstr='" + flagstr + '\'' +
                ", message_type='" + message_type + '\'' +
                ", isouttime=" + isouttime +
                ", headicon='" + headicon + '\'' +
                ", msgType='" + msgType + '\'' +
                ", isSendSuccess=" + isSendSuccess +
                ", childDiff='" + childDiff + '\'' +
                '}';
    }
}
