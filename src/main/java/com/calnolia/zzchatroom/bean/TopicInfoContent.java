/*
 * Holds the fields of one outgoing chat message and turns it into the string sent to the server.
 * writeXmlStr writes a zzChatMessage root with one attribute for each non-empty header field, then
 * picks a body. The body is the text content when there is any; otherwise it is an img node from
 * writeFaceXmlStr when the inherited img_type is "1", or from writeImageNodeXmlStr for other
 * types. Each img helper serializes its own small document and returns it from the <img tag
 * onward, so the body carries no XML declaration. writeFaceNodeXmlStr builds the same face node
 * and is public.
 */
package com.calnolia.zzchatroom.bean;

import android.util.Xml;

import com.lidroid.xutils.db.annotation.Transient;
import com.calnolia.zzchatroom.util.StringUtil;

import java.io.Serializable;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * 单条信息
 */
public class TopicInfoContent extends BaseMsgInfo implements Serializable {
    /**
     * Fixed value, so Java-serialized instances stay readable while the field set stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Defaults to empty rather than null, so writeXmlStr's equals check skips the version
     * attribute instead of throwing when it was never set; style below works the same way.
     */
    private String version = "";
    private String style = "";
    /**
     * Unlike version and style, these start as null. writeXmlStr calls equals on queueid, type,
     * senderid, createdate, chatroomguid and guid, so each of those must be set (empty is fine)
     * before serializing.
     */
    private String chatroomguid;
    private String guid;
    /**
     * Written twice by writeXmlStr, as both the sid and the queueid attribute, and also used as
     * the sid of an image body.
     */
    private String queueid;
    private String senderid;
    private String sendername;
    private String receiverid;
    private String receivername;
    private String headicon;
    private String type;
    private String createdate;

    private String flagstr;
    private String message_type;
    private int isouttime;
    @Transient
    private boolean isSendSuccess;
    private String childDiff;

    public TopicInfoContent() {
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getChatroomguid() {
        return chatroomguid;
    }

    public void setChatroomguid(String chatroomguid) {
        this.chatroomguid = chatroomguid;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getQueueid() {
        return queueid;
    }

    public void setQueueid(String queueid) {
        this.queueid = queueid;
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

    public String getReceivername() {
        return receivername;
    }

    public void setReceivername(String receivername) {
        this.receivername = receivername;
    }

    public String getHeadicon() {
        return headicon;
    }

    public void setHeadicon(String headicon) {
        this.headicon = headicon;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public String getMessage_type() {
        return message_type;
    }

    public void setMessage_type(String message_type) {
        this.message_type = message_type;
    }

    public String getFlagstr() {
        return flagstr;
    }

    public void setFlagstr(String flagstr) {
        this.flagstr = flagstr;
    }

    public int getIsouttime() {
        return isouttime;
    }

    public void setIsouttime(int isouttime) {
        this.isouttime = isouttime;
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
     * 封装消息
     *
     * @param message
     * @return
     */
    public static String writeXmlStr(TopicInfoContent message) {
        // Stays empty if any step below throws, so callers get an empty string on failure, for
        // example when one of the checked fields or the content is null.
        String info = "";
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("utf-8", null);
            serializer.startTag(null, "zzChatMessage");
            // Each attribute is emitted only when its value is non-empty, so an unset (empty)
            // field simply leaves the attribute out.
            if (!message.getVersion().equals("")) {
                serializer.attribute(null, "version", message.getVersion());
            }
            if (!message.getStyle().equals("")) {
                serializer.attribute(null, "style", message.getStyle());
            }
            if (!message.getQueueid().equals("")) {
                serializer.attribute(null, "sid", message.getQueueid());
            }
            if (!message.getQueueid().equals("")) {
                serializer.attribute(null, "queueid", message.getQueueid());
            }
            if (!message.getType().equals("")) {
                serializer.attribute(null, "type", message.getType());
            }
            if (!message.getSenderid().equals("")) {
                serializer.attribute(null, "sendid", message.getSenderid());
            }
            if (!message.getCreatedate().equals("")) {
                serializer.attribute(null, "create_date", message.getCreatedate());
            }
            if (!message.getChatroomguid().equals("")) {
                serializer.attribute(null, "chatroom_guid", message.getChatroomguid());
            }
            if (!message.getGuid().equals("")) {
                serializer.attribute(null, "guid", message.getGuid());
            }

            String bodyStr;//根据发的消息类型对消息进行封装
            String msg = message.getContent_mobile();
            // Text takes priority over images: any non-empty content goes through
            // StringUtil.jointStr, and only empty content falls back to an img node. For a
            // picture, the sid comes from queueid; for example, queueid q1 with width 200 and
            // height 100 gives src filehandle.aspx?act=getimg&sid=q1 with those sizes.
            if (msg.length() > 0) {
                bodyStr = StringUtil.jointStr(msg);
            } else {
                if (message.getImg_type().equals("1")) {
                    bodyStr = writeFaceXmlStr(message.getImg_src());
                } else {
                    bodyStr = writeImageNodeXmlStr(message.getQueueid(), message.getImg_width(), message.getImg_height());
                }
                //文件，暂时不处理
            }
            // text() escapes markup characters, so an img body ends up as escaped character data
            // inside zzChatMessage, not as a child element.
            serializer.text(bodyStr);

            serializer.endTag(null, "zzChatMessage");
            serializer.endDocument();
            // The serializer output is kept as written, so quotes inside the message body are
            // preserved.
            info = writer.toString();

            // Keeps the output from its 40th character on. If the output were shorter than 39
            // characters, the exception is caught after info already holds the full output, and
            // that full output is returned.
            info = info.substring(39, info.length());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * 封装表情消息
     *
     * @param faceStr
     * @return
     */
    private static String writeFaceXmlStr(String faceStr) {
        String result = null;
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter stringWriter = new StringWriter();
        try {
            xmlSerializer.setOutput(stringWriter);
            xmlSerializer.startDocument("utf-8", null);
            xmlSerializer.startTag(null, "img");
            // Only src carries data. The other attributes are written empty, with type fixed to 1,
            // so a face node has the same attribute set as a picture node.
            xmlSerializer.attribute(null, "src", faceStr);
            xmlSerializer.attribute(null, "thumbsrc", "");
            xmlSerializer.attribute(null, "type", "1");
            xmlSerializer.attribute(null, "sid", "");
            xmlSerializer.attribute(null, "width", "");
            xmlSerializer.attribute(null, "height", "");
            xmlSerializer.attribute(null, "md5", "");
            xmlSerializer.endTag(null, "img");
            xmlSerializer.endDocument();
            result = stringWriter.toString();
        } catch (Exception e) {
        }
        // Returns from the <img tag onward, dropping the XML declaration that startDocument wrote
        // first.
        int i = result.indexOf("<img");
        return result.substring(i);
    }

    /**
     * 封装图片消息
     *
     * @param sid
     * @param width
     * @param height
     * @return
     */
    private static String writeImageNodeXmlStr(String sid, String width, String height) {
        String result = null;
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter stringWriter = new StringWriter();
        try {
            xmlSerializer.setOutput(stringWriter);
            xmlSerializer.startDocument("utf-8", null);
            xmlSerializer.startTag(null, "img");
            // Both URLs are relative and keyed by sid. The thumbnail asks for mode 7 at width 200;
            // for example, sid abc gives thumbsrc
            // filehandle.aspx?act=getsmallimg&sid=abc&mode=7&width=200.
            xmlSerializer.attribute(null, "src", "filehandle.aspx?act=getimg&sid=" + sid);
            xmlSerializer.attribute(null, "thumbsrc", "filehandle.aspx?act=getsmallimg&sid=" + sid + "&mode=7&width=200");
            // type is left empty here, unlike the face node's 1; TopicInfoHead.buildMsgBean reads
            // any parsed img_type other than 1 as a picture.
            xmlSerializer.attribute(null, "type", "");
            xmlSerializer.attribute(null, "sid", sid);
            xmlSerializer.attribute(null, "width", width);
            xmlSerializer.attribute(null, "height", height);
            xmlSerializer.attribute(null, "md5", "");
            xmlSerializer.endTag(null, "img");
            xmlSerializer.endDocument();
            result = stringWriter.toString();
        } catch (Exception e) {
        }
        // As with the face node, the declaration before <img is cut off.
        int i = result.indexOf("<img");
        return result.substring(i);
    }

    /**
     * 封装表情节点
     *
     * @param faceName
     * @param faceType
     * @return
     */
    public static String writeFaceNodeXmlStr(String faceName, String faceType) {
        // Produces the same markup as writeFaceXmlStr, with faceName as src. faceType is never
        // written, and type is always 1.
        String result = null;
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter stringWriter = new StringWriter();
        try {
            xmlSerializer.setOutput(stringWriter);
            xmlSerializer.startDocument("utf-8", null);
            xmlSerializer.startTag(null, "img");
            xmlSerializer.attribute(null, "src", faceName);
            xmlSerializer.attribute(null, "thumbsrc", "");
            xmlSerializer.attribute(null, "type", "1");
            xmlSerializer.attribute(null, "sid", "");
            xmlSerializer.attribute(null, "width", "");
            xmlSerializer.attribute(null, "height", "");
            xmlSerializer.attribute(null, "md5", "");
            xmlSerializer.endTag(null, "img");
            xmlSerializer.endDocument();
            result = stringWriter.toString();
        } catch (Exception e) {
        }
        int i = result.indexOf("<img");
        return result.substring(i);
    }

    @Override
    public String toString() {
        // Lists the inherited content_mobile together with this class's own fields; the inherited
        // image fields are not included.
        return "TopicInfoContent{" +
                "content_mobile='" + content_mobile + '\'' +
                ", version='" + version + '\'' +
                ", style='" + style + '\'' +
                ", chatroomguid='" + chatroomguid + '\'' +
                ", guid='" + guid + '\'' +
                ", queueid='" + queueid + '\'' +
                ", senderid='" + senderid + '\'' +
                ", sendername='" + sendername + '\'' +
                ", receiverid='" + receiverid + '\'' +
                ", receivername='" + receivername + '\'' +
                ", headicon='" + headicon + '\'' +
                ", type='" + type + '\'' +
                ", createdate='" + createdate + '\'' +
                ", flagstr='" + flagstr + '\'' +
                ", message_type='" + message_type + '\'' +
                ", isouttime=" + isouttime +
                ", isSendSuccess=" + isSendSuccess +
                ", childDiff='" + childDiff + '\'' +
                '}';
    }
}
