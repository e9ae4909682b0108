/*
 * Holds one chat message: header fields kept as strings, and an ordered list of content segments
 * that parseXmlStrPull fills from an XML body. The parser first rewrites non-XML markup, then
 * walks pull-parser events. Text from txt elements and line breaks from br elements collect in a
 * buffer, and each img, url or file element first flushes that buffer as a Text segment before
 * adding its own segment. All segments implement the type interface. The parser does not set the
 * header fields; they change only through their setters.
 */
package com.calnolia.zzchatroom.bean;

import com.calnolia.zzchatroom.util.StrDecodeAndEncod;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class NewZZChatMessageBan implements Cloneable {

    private String version = "";
    private String style = "";
    private String sid = "";
    private String queueid = "";
    private String type = "";
    private String sendid = "";
    private String receiverlist = "";
    private String create_date = "";
    private String chatroom_guid = "";
    private String guid = "";
    private String text = "";
    /**
     * Segments appear in the order their elements occur in the parsed XML; the setter swaps the
     * whole list reference.
     */
    private List<type> contentList = new ArrayList<NewZZChatMessageBan.type>();

    public List<type> getContentList() {
        return contentList;
    }

    public void setContentList(List<type> contentList) {
        this.contentList = contentList;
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

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getQueueid() {
        return queueid;
    }

    public void setQueueid(String queueid) {
        this.queueid = queueid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSendid() {
        return sendid;
    }

    public void setSendid(String sendid) {
        this.sendid = sendid;
    }

    public String getReceiverlist() {
        return receiverlist;
    }

    public void setReceiverlist(String receiverlist) {
        this.receiverlist = receiverlist;
    }

    public String getCreate_date() {
        return create_date;
    }

    public void setCreate_date(String create_date) {
        this.create_date = create_date;
    }

    public String getChatroom_guid() {
        return chatroom_guid;
    }

    public void setChatroom_guid(String chatroom_guid) {
        this.chatroom_guid = chatroom_guid;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * The input must not be null, since the replace calls run before the try. Any exception inside
     * the try is printed and the partly filled message is still returned; text buffered at that
     * point is dropped, because the final flush is also inside the try.
     */
    public static NewZZChatMessageBan parseXmlStrPull(String xmlStr) {
        // 将非标准的字符进行替换，让其符合XML标准
        xmlStr = xmlStr.replace("<BR>", "\n");
        xmlStr = xmlStr.replace("&nbsp;", " ");
        // This runs after the "&nbsp;" replacement, so it does not turn into "&amp;nbsp;". Every
        // other "&" is escaped, including any entity that was already escaped, and attribute
        // values later turn "&amp;" back.
        xmlStr = xmlStr.replace("&", "&amp;");
        InputStream xml = new ByteArrayInputStream(xmlStr.getBytes());
        // 1.声明一个javabean对象
        NewZZChatMessageBan stu = new NewZZChatMessageBan();
        // 2.通过pull获取解析器对象
        XmlPullParser parser;
        // 用于拼接内容体字符串
        StringBuilder contentStr = new StringBuilder();
        try {
            parser = XmlPullParserFactory.newInstance().newPullParser();
            // 3.给解析器设置要解析的内容
            parser.setInput(xml, "UTF-8");
            // 4.开始解析---先获取当前的事件
            int eventType = parser.getEventType();
            // 5.循环获取解析
            String tagName;
            // 如果事件类型是结束文档那么就结束循环体
            while (eventType != XmlPullParser.END_DOCUMENT) {
                //6.找开头标签

                tagName = parser.getName();

                // Tags match case-insensitively. Character data outside txt, url and file elements
                // arrives as TEXT events, reaches the default branch and is discarded; tagName is
                // only used in the START_TAG branch.
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // nextText reads the element's text and leaves the parser on its end tag,
                        // so the next call to next() continues after </txt>.
                        if ("txt".equalsIgnoreCase(tagName)) {                            contentStr.append(StrDecodeAndEncod.decode(parser.nextText()));
                        } else if ("br".equalsIgnoreCase(tagName)) {
                            //换行符转义
                            contentStr.append("\n");
                        } else if ("img".equalsIgnoreCase(tagName)) {
                            // 遇到<img>时先保存之前的文字，再解析图片的相关数据
                            if (!contentStr.toString().replaceAll("\\s", "").isEmpty()) {
                                // Only a buffer holding some non-whitespace is flushed; a
                                // whitespace-only buffer is kept and joins the next text, so <br/>
                                // followed by an img and then <txt>a</txt> yields an Image and
                                // then a Text of "\na".
                                Text item = new Text();
                                item.text = contentStr.toString();
                                stu.contentList.add(item);
                                contentStr.delete(0, contentStr.length());
                            }

                            Image img = new Image();
                            // The parser already turns "&amp;" back into "&", so this replace only
                            // matters for input that was escaped before the blanket escaping:
                            // src="a?x=1&amp;y=2" becomes "&amp;amp;", parses as "&amp;" and ends
                            // as "a?x=1&y=2". Unlike the url and file src, thumbsrc and src get no
                            // null check, so an img without them throws and parsing stops in the
                            // catch below.
                            img.img_thumbsrc = parser.getAttributeValue(null, "thumbsrc").replace("&amp;", "&");
                            img.img_src = parser.getAttributeValue(null, "src").replace("&amp;", "&");
                            img.img_type = parser.getAttributeValue(null, "type");
                            img.img_sid = parser.getAttributeValue(null, "sid");
                            img.img_width = parser.getAttributeValue(null, "width");
                            img.img_height = parser.getAttributeValue(null, "height");
                            img.img_md5 = parser.getAttributeValue(null, "md5");
                            stu.contentList.add(img);

                        } else if ("url".equalsIgnoreCase(tagName)) {                            //将文字保存到列表
                            if (!contentStr.toString().replaceAll("\\s", "").isEmpty()) {
                                Text item = new Text();
                                item.text = contentStr.toString();
                                stu.contentList.add(item);
                                contentStr.delete(0, contentStr.length());
                            }

                            Url item = new Url();
                            item.url_src = parser.getAttributeValue(null, "src");
                            if (item.url_src != null) {
                                item.url_src = item.url_src.replace("&amp;", "&");
                            }
                            // The element's text is the link text; nextText also moves the parser
                            // onto </url>.
                            item.url = parser.nextText();
                            stu.contentList.add(item);
                        } else if ("file".equalsIgnoreCase(tagName)) {                            //将文字保存到列表
                            if (!contentStr.toString().replaceAll("\\s", "").isEmpty()) {
                                Text item = new Text();
                                item.text = contentStr.toString();
                                stu.contentList.add(item);
                                contentStr.delete(0, contentStr.length());
                            }
                            // File is the nested segment class below, not java.io.File.
                            File item = new File();
                            item.file_sid = parser.getAttributeValue(null, "sid");
                            item.file_ico = parser.getAttributeValue(null, "fileico");
                            item.file_type = parser.getAttributeValue(null, "type");
                            item.file_length = parser.getAttributeValue(null, "length");
                            item.file_src = parser.getAttributeValue(null, "src");
                            if (item.file_src != null) {
                                item.file_src = item.file_src.replace("&amp;", "&");
                            }

                            // file_name comes from the element text, read the same way as the url
                            // text.
                            item.file_name = parser.nextText();
                            stu.contentList.add(item);

                        }
                    // START_TAG has no break, so it falls through and leaves the switch here.
                    case XmlPullParser.END_TAG:

                        break;

                    default:
                        break;
                }

                // 进入下一个元素并触发相应事件
                eventType = parser.next();

            }
            // Flushes text left after the last img, url or file element under the same whitespace
            // rule, so a trailing whitespace-only buffer is dropped.
            if (!contentStr.toString().replaceAll("\\s", "").isEmpty()) {
                Text con1 = new Text();
                con1.text = contentStr.toString();
                stu.contentList.add(con1);
                contentStr.delete(0, contentStr.length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                xml.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // 7.返回解析到的数据
        return stu;
    }

    /**
     * Shared by the four segment classes; getType returns 0 for Text, 1 for Image, 2 for File and
     * 3 for Url.
     */
    public interface type {

        public int getType();
    }

    public static class Text implements type {

        public String text;

        @Override
        public int getType() {
            return 0;
        }
    }

    public static class Image implements type {

        public String img_height;
        public String img_md5;
        public String img_sid;
        public String img_src;
        public String img_thumbsrc;
        public String img_type;
        public String img_width;

        @Override
        public int getType() {
            return 1;
        }
    }

    public static class Url implements type {

        public String url_src;
        public String url;

        @Override
        public int getType() {
            return 3;
        }
    }

    public static class File implements type {

        public String file_sid;
        public String file_ico;
        public String file_type;
        public String file_length;
        public String file_src;
        public String file_name;

        @Override
        public int getType() {
            return 2;
        }
    }

    @Override
    public Object clone() {
        NewZZChatMessageBan stu = null;
        try {
            stu = (NewZZChatMessageBan) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return stu;
    }

    @Override
    public String toString() {
        // contentList prints through List.toString; the segment classes do not override toString,
        // so each segment shows as its class name and hash code.
        return "NewZZChatMessageBan [version=" + version + ", style=" + style + ", sid=" + sid + ", queueid=" + queueid + ", type=" + type + ", sendid=" + sendid + ", receiverlist=" + receiverlist
                + ", create_date=" + create_date + ", chatroom_guid=" + chatroom_guid + ", guid=" + guid + ", text=" + text + ", contentList=" + contentList + "]";
    }


}
