/*
 * Turns one received chat-room message, given as an XML-like string, into an ordered list of typed
 * segments. parseXmlStrPull escapes the raw string, walks it with an XmlPullParser and, for each
 * recognised start tag (img, url, file, zzshare, zzstore, zzblog, zzquote, zzmessage, zztopic),
 * builds one of the nested TypeBean classes from the tag's attributes or text body. Text from txt
 * and br tags collects in a shared buffer that is flushed as a Text segment whenever a non-text
 * item arrives and once more at the end, so contentList keeps document order. The nested classes
 * are public-field holders whose getType returns one of the TYPE_ constants.
 */
package com.calnolia.zzchatroom.bean;

import com.calnolia.zzchatroom.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 聊天室发送消息(接收后转化为javabean)
 */

public class RecZZChatMsgBean implements Cloneable {
    /**
     * Type codes returned by the nested segments' getType, one per class from 0 to 9, so a caller
     * can tell a segment's kind by switching on an int instead of testing classes.
     */
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_FILE = 2;
    public static final int TYPE_URL = 3;
    public static final int TYPE_SHARE = 4;
    public static final int TYPE_STORE = 5;
    public static final int TYPE_BLOG = 6;
    public static final int TYPE_QUOTE = 7;
    public static final int TYPE_ZZMESSAGE = 8;
    public static final int TYPE_TOPIC = 9;

    /**
     * A run of text gathered from one or more consecutive txt and br tags; parseXmlStrPull only
     * produces one when the gathered text has at least one non-whitespace character.
     */
    public static class Text implements TypeBean {
        public String text;

        @Override
        public int getType() {
            return TYPE_TEXT;
        }
    }

    /**
     * Built from an img tag's attributes. Every value stays a string, so width and height are not
     * parsed as numbers, and img_thumbsrc is a relative request path built from the sid rather
     * than an attribute of its own.
     */
    public static class Image implements TypeBean {
        public String img_thumbsrc;
        public String img_src;
        public String img_type;
        public String img_sid;
        public String img_width;
        public String img_height;
        public String img_md5;

        @Override
        public int getType() {
            return TYPE_IMAGE;
        }
    }

    /**
     * Built from a file tag: the tag's own text body becomes file_name, and the other fields come
     * from attributes.
     */
    public static class File implements TypeBean {
        public String file_sid;
        public String file_ico;
        public String file_type;
        public String file_length;
        public String file_src;
        public String file_name;

        @Override
        public int getType() {
            return TYPE_FILE;
        }
    }

    /**
     * url_src comes from the src attribute and url from the tag's text body, so the text shown and
     * the link target are read separately and can differ.
     */
    public static class Url implements TypeBean {
        public String url_src;
        public String url;

        @Override
        public int getType() {
            return TYPE_URL;
        }
    }

    /**
     * Filled attribute by attribute from a zzshare tag. The name, class, category, press,
     * description, chapter and vtab values pass through htmlDecode; the other values are stored
     * exactly as the parser returns them.
     */
    public static class Share implements TypeBean {
        public String module;
        public String resourceid;
        public String size;
        public String booknumber;
        public String updatetime;
        public String resourcename;
        public String classid;
        public String classname;
        public String categoryid;
        public String categoryname;
        public String extname;
        public String tagstyle;
        public String downtype;
        public String thumburl;
        public String imgurl;
        public String areatype;
        public String provinceid;
        public String cityid;
        public String serialnumber;
        public String author;
        public String press;
        public String unitprice;
        public String discountprice;
        public String description;
        public String categoryid2;
        public String drawingnum;
        public String chapterid;
        public String chaptername;
        public String chaptercontent;
        public String vtabname;
        public String vtabid;

        @Override
        public int getType() {
            return TYPE_SHARE;
        }
    }

    /**
     * Filled from a zzstore tag; shopName and shopUrl are read from the all-lowercase attributes
     * shopname and shopurl.
     */
    public static class Store implements TypeBean {
        public String name;
        public String intro;
        public String src;
        public String type;
        public String category;
        public String keyword;
        public String shopName;
        public String shopUrl;
        public String price;
        public String imgurl;

        @Override
        public int getType() {
            return TYPE_STORE;
        }
    }

    /**
     * Filled only from attributes of a zzblog tag; content here is an attribute value, not the
     * tag's body.
     */
    public static class Blog implements TypeBean {
        public String articleurl;
        public String blogname;
        public String blogurl;
        public String categoryname;
        public String content;
        public String contentname;
        public String tagname;
        public String username;

        @Override
        public int getType() {
            return TYPE_BLOG;
        }
    }

    /**
     * Built from a zzquote tag: title is the tag's text body, and the other four fields are
     * attributes.
     */
    public static class Quote implements TypeBean {
        public String chaptercontent;
        public String content;
        public String chatroomguid;
        public String msgguid;
        public String title;

        @Override
        public int getType() {
            return TYPE_QUOTE;
        }
    }

    /**
     * Built from a zzmessage tag. The String field type holds that tag's type attribute and has no
     * link to getType, which always returns TYPE_ZZMESSAGE.
     */
    public static class ZZMessage implements TypeBean {
        public String chaptercontent;
        public String chatroomguid;
        public String chatroomname;
        public String lastmsgguid;
        public String type;
        public String username;

        @Override
        public int getType() {
            return TYPE_ZZMESSAGE;
        }
    }

    /**
     * Built only from attributes of a zztopic tag; create_date and rewardscore stay unparsed
     * strings.
     */
    public static class Topic implements TypeBean {
        public String resourcename;
        public String create_date;
        public String create_name;
        public String rewardscore;
        public String guid;
        public String chaptercontent;

        @Override
        public int getType() {
            return TYPE_TOPIC;
        }
    }

    /**
     * Segments in source order. parseXmlStrPull appends to this field directly on the new message,
     * and clone hands the same list object to the copy.
     */
    private List<TypeBean> contentList = new ArrayList<>();

    /**
     * Common type of every entry in contentList; each of the ten nested classes above returns its
     * own fixed TYPE_ constant.
     */
    public interface TypeBean {
        int getType();
    }

    /**
     * Parse errors do not escape: any exception inside the try is printed, and the partly filled
     * message is returned with the segments added before the failure. Text still in the buffer at
     * that point is lost, because the final flush is inside the try. A null str throws
     * NullPointerException at the first replace, which runs before the try.
     */
    public static RecZZChatMsgBean parseXmlStrPull(String str) {
        //实体引用出错
        str = str.replace("<BR>", "\n");
        // &nbsp; has to become a space before the next step. Otherwise the bare-ampersand escaping
        // would turn it into &amp;nbsp;.
        str = str.replace("&nbsp;", " ");
        // Every remaining ampersand is escaped so that bare ones, such as the & between query
        // parameters in a URL, do not stop the parser. As a side effect, an entity already in the
        // input, such as &lt;, comes out of the parser as the literal four characters &lt;.
        str = str.replace("&", "&amp;");
        InputStream inputStream = new ByteArrayInputStream(
                str.getBytes());
        RecZZChatMsgBean message = new RecZZChatMsgBean();
        // Buffer for text from txt and br tags. It keeps collecting across tags until a non-text
        // item or the end of input flushes it into a Text segment.
        StringBuilder content = new StringBuilder();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlPullParser = factory.newPullParser();
            xmlPullParser.setInput(inputStream, "UTF-8");
            int evtType = xmlPullParser.getEventType();
            // The parser starts on START_DOCUMENT and each pass ends with next(), so every event
            // is visited once. Text events outside a txt tag fall to the default branch and are
            // dropped.
            while (evtType != XmlPullParser.END_DOCUMENT) {
                // Read before the switch. It is null for text events, which does no harm because
                // it is only compared inside the START_TAG case.
                String tag = xmlPullParser.getName();
                switch (evtType) {
                    case XmlPullParser.START_TAG:
                        // Tag names match case-insensitively, so TXT or Txt is handled the same as
                        // txt.
                        if ("txt".equalsIgnoreCase(tag)) {
                            // nextText returns the element's text and leaves the parser on the
                            // matching END_TAG, so the next() at the bottom moves past the
                            // element. An empty txt yields "". A txt with a child element makes
                            // nextText throw, which ends parsing through the catch.
                            String con = xmlPullParser.nextText();
                            con = StringUtil.htmlDecode(con);
                            content.append(con);
                        } else if ("br".equalsIgnoreCase(tag)) {
                            // A br element adds a newline here, just like a <BR> that was replaced
                            // before parsing.
                            content.append("\n");
                        } else if ("img".equalsIgnoreCase(tag)) {
                            // The buffer is flushed only if it has a non-whitespace character. A
                            // whitespace-only buffer is neither emitted nor cleared. For input br,
                            // img, txt "hi", the newline is kept, and the Text after the image is
                            // "\nhi".
                            if (!content.toString().replaceAll("\\s", "").isEmpty()) {
                                Text text = new Text();
                                text.text = StringUtil.htmlDecode(content.toString());
                                message.contentList.add(text);
                                content.delete(0, content.length());
                            }
                            Image image = new Image();
                            // The thumbnail path puts the decoded sid between fixed query parts,
                            // ending in mode=7&width=200. img_sid below keeps the sid exactly as
                            // the parser returned it, without htmlDecode.
                            image.img_thumbsrc = "filehandle.aspx?act=getsmallimg&sid="
                                    + StringUtil.htmlDecode(
                                    xmlPullParser.getAttributeValue(null, "sid"))
                                    + "&mode=7&width=200";
                            image.img_src = StringUtil.htmlDecode(
                                    xmlPullParser.getAttributeValue(null, "src"));
                            image.img_type = xmlPullParser.getAttributeValue(null,
                                    "type");
                            image.img_sid = xmlPullParser.getAttributeValue(null,
                                    "sid");
                            image.img_width = xmlPullParser.getAttributeValue(null,
                                    "width");
                            image.img_height = xmlPullParser.getAttributeValue(null,
                                    "height");
                            image.img_md5 = xmlPullParser.getAttributeValue(null,
                                    "md5");
                            // Added after any flushed text, so text written before an image comes
                            // first in the list.
                            message.contentList.add(image);
                        } else if ("url".equalsIgnoreCase(tag)) {
                            if (!content.toString().replaceAll("\\s", "").isEmpty()) {
                                Text text = new Text();
                                text.text = StringUtil.htmlDecode(content.toString());
                                message.contentList.add(text);
                                content.delete(0, content.length());
                            }
                            Url url = new Url();
                            url.url_src = StringUtil.htmlDecode(
                                    xmlPullParser.getAttributeValue(null, "src"));
                            // The link text is read with nextText, which also moves the parser to
                            // the url END_TAG, so nothing inside the url element is visited again
                            // by the loop.
                            url.url = StringUtil.htmlDecode(xmlPullParser.nextText());
                            message.contentList.add(url);
                        } else if ("file".equalsIgnoreCase(tag)) {
                            if (!content.toString().replaceAll("\\s", "").isEmpty()) {
                                Text text = new Text();
                                text.text = content.toString();
                                message.contentList.add(text);
                                content.delete(0, content.length());
                            }
                            File file = new File();
                            file.file_sid = xmlPullParser.getAttributeValue(null,
                                    "sid");
                            file.file_ico = xmlPullParser.getAttributeValue(null,
                                    "fileico");
                            file.file_type = xmlPullParser.getAttributeValue(null,
                                    "type");
                            file.file_length = xmlPullParser.getAttributeValue(null,
                                    "length");
                            file.file_src = StringUtil.htmlDecode(
                                    xmlPullParser.getAttributeValue(null, "src"));
                            // As with url, the file element's text body is consumed here and
                            // becomes file_name.
                            file.file_name = StringUtil.htmlDecode(xmlPullParser.nextText());
                            message.contentList.add(file);
                        } else if ("zzshare".equalsIgnoreCase(tag)) {
                            if (!content.toString().replaceAll("\\s", "").isEmpty()) {
                                Text text = new Text();
                                text.text = content.toString();
                                message.contentList.add(text);
                                content.delete(0, content.length());
                            }
                            // Only attributes are read here, not nextText, so the loop goes on
                            // into the element's children. A txt nested inside zzshare adds its
                            // text to the buffer, and that text lands in a Text segment after this
                            // Share. The same holds for img, zzstore, zzblog, zzmessage and
                            // zztopic.
                            Share share = new Share();
                            share.module = xmlPullParser.getAttributeValue(null,
                                    "module");
                            share.resourceid = xmlPullParser.getAttributeValue(null,
                                    "resourceid");
                            share.size = xmlPullParser.getAttributeValue(null, "size");
                            share.booknumber = xmlPullParser.getAttributeValue(null,
                                    "booknumber");
                            share.updatetime = xmlPullParser.getAttributeValue(null,
                                    "updatetime");
                            share.resourcename = StringUtil.htmlDecode(xmlPullParser.getAttributeValue(
                                    null, "resourcename"));
                            share.classid = xmlPullParser.getAttributeValue(null,
                                    "classid");
                            share.classname = StringUtil.htmlDecode(xmlPullParser.getAttributeValue(
                                    null, "classname"));
                            share.categoryid = xmlPullParser.getAttributeValue(null,
                                    "categoryid");
                            share.categoryname = StringUtil.htmlDecode(xmlPullParser.getAttributeValue(
                                    null, "categoryname"));
                            share.extname = xmlPullParser.getAttributeValue(null,
                                    "extname");
                            share.tagstyle = xmlPullParser.getAttributeValue(null,
                                    "tagstyle");
                            share.downtype = xmlPullParser.getAttributeValue(null,
                                    "downtype");
                            share.thumburl = xmlPullParser.getAttributeValue(null,
                                    "thumburl");
                            share.imgurl = xmlPullParser.getAttributeValue(null,
                                    "imgurl");
                            share.areatype = xmlPullParser.getAttributeValue(null,
                                    "areatype");
                            share.provinceid = xmlPullParser.getAttributeValue(null,
                                    "provinceid");
                            share.cityid = xmlPullParser.getAttributeValue(null,
                                    "cityid");
                            share.serialnumber = xmlPullParser.getAttributeValue(
                                    null, "serialnumber");
                            share.author = xmlPullParser.getAttributeValue(null,
                                    "author");
                            share.press = StringUtil.htmlDecode(xmlPullParser.getAttributeValue(
                                    null, "press"));
                            share.unitprice = xmlPullParser.getAttributeValue(null,
                                    "unitprice");
                            share.discountprice = xmlPullParser.getAttributeValue(
                                    null, "discountprice");
                            share.description = StringUtil.htmlDecode(xmlPullParser.getAttributeValue(
                                    null, "description"));
                            share.categoryid2 = xmlPullParser.getAttributeValue(
                                    null, "categoryid2");
                            share.drawingnum = xmlPullParser.getAttributeValue(null,
                                    "drawingnum");
                            share.chapterid = StringUtil.htmlDecode(xmlPullParser.getAttributeValue(
                                    null, "chapterid"));
                            share.chaptername = StringUtil.htmlDecode(xmlPullParser.getAttributeValue(
                                    null, "chaptername"));
                            share.chaptercontent = StringUtil.htmlDecode(xmlPullParser.getAttributeValue(
                                    null, "chaptercontent"));
                            share.vtabname = StringUtil.htmlDecode(xmlPullParser.getAttributeValue(
                                    null, "vtabname"));
                            share.vtabid = StringUtil.htmlDecode(xmlPullParser.getAttributeValue(
                                    null, "vtabid"));
                            message.contentList.add(share);
                        } else if ("zzstore".equalsIgnoreCase(tag)) {
                            if (!content.toString().replaceAll("\\s", "").isEmpty()) {
                                Text text = new Text();
                                text.text = content.toString();
                                message.contentList.add(text);
                                content.delete(0, content.length());
                            }
                            Store store = new Store();
                            store.name = StringUtil.htmlDecode(xmlPullParser.getAttributeValue(null,
                                    "name"));
                            store.intro = StringUtil.htmlDecode(xmlPullParser.getAttributeValue(null,
                                    "intro"));
                            store.src = xmlPullParser.getAttributeValue(null, "src");
                            store.type = xmlPullParser.getAttributeValue(null, "type");
                            store.category = StringUtil.htmlDecode(xmlPullParser.getAttributeValue(null,
                                    "category"));
                            store.keyword = StringUtil.htmlDecode(xmlPullParser.getAttributeValue(null,
                                    "keyword"));
                            store.shopName = StringUtil.htmlDecode(xmlPullParser.getAttributeValue(null,
                                    "shopname"));
                            store.shopUrl = xmlPullParser.getAttributeValue(null,
                                    "shopurl");
                            store.price = xmlPullParser.getAttributeValue(null,
                                    "price");
                            store.imgurl = xmlPullParser.getAttributeValue(null,
                                    "imgurl");
                            message.contentList.add(store);
                        } else if ("zzblog".equalsIgnoreCase(tag)) {
                            if (!content.toString().replaceAll("\\s", "").isEmpty()) {
                                Text text = new Text();
                                text.text = content.toString();
                                message.contentList.add(text);
                                content.delete(0, content.length());
                            }
                            Blog blog = new Blog();
                            blog.articleurl = xmlPullParser.getAttributeValue(null,
                                    "articleurl");
                            blog.blogname = StringUtil.htmlDecode(xmlPullParser.getAttributeValue(
                                    null, "blogname"));
                            blog.blogurl = xmlPullParser.getAttributeValue(null,
                                    "blogurl");
                            blog.categoryname = StringUtil.htmlDecode(xmlPullParser.getAttributeValue(
                                    null, "categoryname"));
                            blog.content = StringUtil.htmlDecode(xmlPullParser.getAttributeValue(null,
                                    "content"));
                            blog.contentname = StringUtil.htmlDecode(xmlPullParser.getAttributeValue(
                                    null, "contentname"));
                            blog.tagname = StringUtil.htmlDecode(xmlPullParser.getAttributeValue(null,
                                    "tagname"));
                            blog.username = StringUtil.htmlDecode(xmlPullParser.getAttributeValue(null,
                                    "username"));
                            message.contentList.add(blog);
                        } else if ("zzquote".equalsIgnoreCase(tag)) {
                            if (!content.toString().replaceAll("\\s", "").isEmpty()) {
                                Text text = new Text();
                                text.text = content.toString();
                                message.contentList.add(text);
                                content.delete(0, content.length());
                            }
                            Quote quote = new Quote();
                            quote.chaptercontent = StringUtil.htmlDecode(xmlPullParser.getAttributeValue(
                                    null, "chaptercontent"));
                            quote.content = StringUtil.htmlDecode(xmlPullParser.getAttributeValue(
                                    null, "content"));
                            quote.chatroomguid = xmlPullParser.getAttributeValue(
                                    null, "chatroomguid");
                            quote.msgguid = xmlPullParser.getAttributeValue(null,
                                    "msgguid");
                            // Reading the title with nextText consumes the zzquote body, so a
                            // child element inside it would make nextText throw.
                            quote.title = StringUtil.htmlDecode(xmlPullParser.nextText());
                            message.contentList.add(quote);
                        } else if ("zzmessage".equalsIgnoreCase(tag)) {
                            if (!content.toString().replaceAll("\\s", "").isEmpty()) {
                                Text text = new Text();
                                text.text = content.toString();
                                message.contentList.add(text);
                                content.delete(0, content.length());
                            }
                            ZZMessage zzMessage = new ZZMessage();
                            zzMessage.chaptercontent = StringUtil.htmlDecode(xmlPullParser.getAttributeValue(
                                    null, "chaptercontent"));
                            zzMessage.chatroomguid = xmlPullParser.getAttributeValue(
                                    null, "chatroomguid");
                            zzMessage.chatroomname = StringUtil.htmlDecode(xmlPullParser.getAttributeValue(
                                    null, "chatroomname"));
                            zzMessage.lastmsgguid = xmlPullParser.getAttributeValue(
                                    null, "lastmsgguid");
                            zzMessage.type = xmlPullParser.getAttributeValue(null,
                                    "type");
                            zzMessage.username = StringUtil.htmlDecode(xmlPullParser.getAttributeValue(
                                    null, "username"));
                            message.contentList.add(zzMessage);
                        } else if ("zztopic".equalsIgnoreCase(tag)) {
                            if (!content.toString().replaceAll("\\s", "").isEmpty()) {
                                Text text = new Text();
                                text.text = content.toString();
                                message.contentList.add(text);
                                content.delete(0, content.length());
                            }
                            Topic topic = new Topic();
                            topic.resourcename = StringUtil.htmlDecode(xmlPullParser.getAttributeValue(
                                    null, "resourcename"));
                            topic.create_date = xmlPullParser.getAttributeValue(
                                    null, "create_date");
                            topic.create_name = StringUtil.htmlDecode(xmlPullParser.getAttributeValue(
                                    null, "create_name"));
                            topic.rewardscore = xmlPullParser.getAttributeValue(
                                    null, "rewardscore");
                            topic.guid = xmlPullParser.getAttributeValue(null, "guid");
                            topic.chaptercontent = StringUtil.htmlDecode(xmlPullParser.getAttributeValue(
                                    null, "chaptercontent"));
                            message.contentList.add(topic);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    default:
                        break;
                }
                evtType = xmlPullParser.next();
            }
            // Emits text that comes after the last non-text item, and all the text of a message
            // that has no other items.
            if (!content.toString().replaceAll("\\s", "").isEmpty()) {
                Text text = new Text();
                text.text = content.toString();
                message.contentList.add(text);
                content.delete(0, content.length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing runs on both the success and the failure path. For a
                // ByteArrayInputStream, close has no effect, so this IOException branch does not
                // occur in practice.
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return message;
    }

    /**
     * Returns the live list, not a copy, so a caller's changes alter this message and any clone of
     * it.
     */
    public List<TypeBean> getContentList() {
        return contentList;
    }

    /**
     * Replaces only this instance's reference. Clones made earlier keep the old list.
     */
    public void setContentList(List<TypeBean> contentList) {
        this.contentList = contentList;
    }

    @Override
    public Object clone() {
        RecZZChatMsgBean ban = null;
        try {
            ban = (RecZZChatMsgBean) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return ban;
    }
}
