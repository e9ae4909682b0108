/*
 * Serializes a message object into an XML string with Android's XmlSerializer. The root
 * zzChatMessage element carries the header fields as attributes. It is followed by a fixed
 * sequence of children (text, br, img, br, text, url, file), each filled from the object's getters
 * whatever they hold. The finished document is returned after the quote rewrite of its
 * declaration; if any step throws, the stack trace is printed and the empty string is returned.
 */
package com.calnolia.zzchatroom.bean;

import android.util.Xml;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

//将消息写成XML
public class RequestZZChatMessage {


    public static String writeXmlStr(ZZChatMessageBan stu) {
        String info = "";
        //创建一个xml
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try {
            //设置输出对象
            serializer.setOutput(writer);
            //第一行document信息
            serializer.startDocument("utf-8", null);
            //书写根节点
            serializer.startTag(null, "zzChatMessage");
            serializer.attribute(null, "version", stu.getVersion());
            serializer.attribute(null, "style", stu.getStyle());
            serializer.attribute(null, "sid", stu.getSid());
            serializer.attribute(null, "queueid", stu.getQueueid());
            serializer.attribute(null, "type", stu.getType());
            serializer.attribute(null, "sendid", stu.getSendid());
            serializer.attribute(null, "receiverlist", stu.getReceiverlist());
            serializer.attribute(null, "create_date", stu.getCreate_date());
            serializer.attribute(null, "chatroom_guid", stu.getChatroom_guid());
            serializer.attribute(null, "guid", stu.getGuid());

            // Both text elements are written from the same getText value, and serializer.text
            // escapes markup characters such as < and &.
            serializer.startTag(null, "text");
            serializer.text(stu.getText());
            serializer.endTag(null, "text");
            serializer.startTag(null, "br");
            serializer.endTag(null, "br");
            serializer.startTag(null, "img");
            serializer.attribute(null, "src", stu.getImg_src());
            serializer.attribute(null, "thumbsrc", stu.getImg_thumbsrc());
            serializer.attribute(null, "type", stu.getImg_type());
            serializer.attribute(null, "sid", stu.getImg_sid());
            serializer.attribute(null, "width", stu.getImg_width());
            serializer.attribute(null, "height", stu.getImg_height());
            serializer.attribute(null, "md5", stu.getImg_md5());
            serializer.endTag(null, "img");
            serializer.startTag(null, "br");
            serializer.endTag(null, "br");
            serializer.startTag(null, "text");
            serializer.text(stu.getText());
            serializer.endTag(null, "text");
            serializer.startTag(null, "url");
            serializer.attribute(null, "src", stu.getUrl_src());
            serializer.text(stu.getUrl());
            serializer.endTag(null, "url");
            serializer.startTag(null, "file");
            serializer.attribute(null, "sid", stu.getFile_sid());
            serializer.attribute(null, "fileico", stu.getFile_ico());
            serializer.attribute(null, "type", stu.getFile_type());
            serializer.attribute(null, "src", stu.getFile_src());

            //文件名
            serializer.text(stu.getFile());
            serializer.endTag(null, "file");
            // endDocument below flushes the serializer into the StringWriter, so the writer is
            // read only after it.
            serializer.endTag(null, "zzChatMessage");

            //清空缓存并结束文档
            serializer.endDocument();
            
            // Single quotes are replaced with double quotes in the XML declaration only, so
            // apostrophes inside the content are kept.
            String xml = writer.toString();
            // declEnd is the index of '>' in "?>", so the first part covers the declaration up to
            // '?' and the second part starts at '>'. If "?>" is missing, indexOf gives -1, declEnd
            // is 0 and nothing is replaced.
            int declEnd = xml.indexOf("?>") + 1;
            info = xml.substring(0, declEnd).replace("\'", "\"") + xml.substring(declEnd);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 返回 写好的 一个xml字符串
        return info;
    }
}
