/*
 * Holds optional extension data for a chat message as a flat set of String properties, each with a
 * plain getter and setter, grouped by name prefixes and suffixes such as img_, file_, _topic,
 * _quote, _blog and _zzmessage. The class is abstract but declares no abstract methods, so it is
 * only used through a subclass, which inherits every field and can also read and write them
 * directly because they are protected. No method reads more than one field, so nothing here keeps
 * the groups consistent: any mix of fields may be set together, and setting one never changes
 * another. The first eighteen fields start as empty strings and all later ones start as null,
 * which is the main difference a caller sees when reading an untouched instance.
 */
package com.calnolia.zzchatroom.bean;

/** 
 * 描述: 扩展信息基类
 */
public abstract class BaseMsgInfo {
    /**
     * These eighteen fields are initialized to the empty string, so on a new instance getText(),
     * getImg_src() and the rest of this block return "" rather than null; the initializers run
     * before any subclass constructor body, so a subclass constructor can still overwrite them.
     * BaseMsgInfo does not itself implement Serializable, so if a subclass does, Java
     * serialization does not write these fields and on reading resets them through this class's
     * implicit no-argument constructor, back to "" here and null below.
     */
    protected String text="";
    protected String img_src="";
    protected String img_thumbsrc="";
    protected String img_type="";
    protected String img_sid="";
    /**
     * Width and height are kept as text; a caller needing numbers must parse them and handle the
     * empty default, since Integer.parseInt("") throws NumberFormatException.
     */
    protected String img_width="";
    protected String img_height="";
    protected String img_md5="";
    protected String thumbimg="";
    /**
     * thumbimg, thumbimg200 and img_thumbsrc are three separate slots and none is filled from
     * another, so a reader that falls back from one to the next has to do that itself.
     */
    protected String thumbimg200="";
    protected String url_src="";
    protected String url="";
    protected String file="";
    protected String file_sid="";
    protected String file_ico="";
    protected String file_type="";
    protected String file_src="";
    /**
     * Also text; the same empty-string parsing rule as img_width applies before treating it as a
     * number.
     */
    protected String file_length="";

    /**
     * No initializer from here to the end of the field list, so every remaining field is null
     * until set, and a call such as getTitle_quote().length() on a fresh instance throws
     * NullPointerException.
     */
    protected String content_quote;
    protected String title_quote;

    /**
     * chaptercontent_topic, chaptercontent, chaptercontent_quote and chaptercontent_zzmessage are
     * four independent fields; filling one leaves the other three untouched, so a reader must pick
     * the one matching the data it expects.
     */
    protected String chaptercontent_topic;
    protected String resourcename_topic;
    protected String createdate_topic;
    protected String createname_topic;
    protected String rewardscore_topic;
    protected String guid_topic;

    /**
     * Stored as given and never checked here against which other fields are set, so module and the
     * filled groups can disagree.
     */
    protected String module;
    protected String resourceid;
    /**
     * size, booknumber and updatetime are raw text with no format enforced; any parsing is left to
     * the caller.
     */
    protected String size;
    protected String booknumber;
    protected String updatetime;
    protected String resourcename;
    protected String classid;
    protected String classname;
    protected String categoryid;
    protected String categoryname;
    protected String extname;
    protected String tagstyle;
    protected String downtype;

    // 资源创作模块
    protected String thumburl;
    /**
     * imgurl and thumburl are separate from img_src and img_thumbsrc above, and they also differ
     * in default: null here versus "" there.
     */
    protected String imgurl;
    protected String areatype;
    protected String provinceid;
    protected String cityid;
//资源空间模块
    protected String serialnumber;
    protected String author;
    protected String press;
    /**
     * Prices are strings, so comparing them as strings gives text order, not numeric order:
     * "10".compareTo("9.5") is negative because '1' sorts before '9', so convert both before
     * comparing unitprice with discountprice.
     */
    protected String unitprice;
    protected String discountprice;
    protected String description;
    /**
     * categoryid2 is its own field; setting it does not touch categoryid.
     */
    protected String categoryid2;
    protected String drawingnum;
//教材全解模块
    protected String chapterid;
    protected String chaptername;
    protected String chaptercontent;
    protected String vtabname;
    protected String vtabid;

    //商家信息模块
    protected String storeImgurl;
    /**
     * name, username, shopName and blogname are all distinct fields with no link between them.
     */
    protected String name;
    protected String intro;
    protected String src;
    protected String storeType;
    protected String category;
    protected String keyword;
    protected String shopName;
    protected String shopUrl;
    /**
     * The same string-not-number rule as unitprice applies to price.
     */
    protected String price;

    //博客文章模块
    protected String content_blog;
    protected String blogname;
    /**
     * Separate from username_zzmessage; the two may hold different values on the same instance.
     */
    protected String username;
    protected String articleurl;
    protected String blogurl;
    protected String tagname;
    /**
     * The _blog suffix keeps these apart from categoryname; categoryname_blog and categoryname
     * never share a value automatically.
     */
    protected String categoryname_blog;
    protected String contentname_blog;

    //引用消息模块
    protected String chatroomguid_quote;
    /**
     * msgguid has no _quote suffix, unlike its neighbours, so a search for that suffix will miss
     * it.
     */
    protected String msgguid;
    protected String chaptercontent_quote;

    //@消息通知模块
    protected String type_zzmessage;
    protected String chaptercontent_zzmessage;
    protected String lastmsgguid_zzmessage;
    protected String username_zzmessage;
    protected String chatroomguid_zzmessage;
    protected String chatroomname_zzmessage;
    /**
     * content_mobile carries none of the block suffixes, so its name alone does not tie it to the
     * fields around it.
     */
    protected String content_mobile;

    /**
     * Accessor names copy field names exactly, underscores included (content_quote to
     * getContent_quote and setContent_quote), so a rename has to change field, getter and setter
     * together to keep them matched.
     */
    public String getContent_quote() {
        return content_quote;
    }

    /**
     * Every setter in the class stores its argument as is, with no trimming, validation or
     * null-to-empty conversion.
     */
    public void setContent_quote(String content_quote) {
        this.content_quote = content_quote;
    }

    public String getTitle_quote() {
        return title_quote;
    }

    public void setTitle_quote(String title_quote) {
        this.title_quote = title_quote;
    }

    public String getChaptercontent_topic() {
        return chaptercontent_topic;
    }

    public void setChaptercontent_topic(String chaptercontent_topic) {
        this.chaptercontent_topic = chaptercontent_topic;
    }

    public String getResourcename_topic() {
        return resourcename_topic;
    }

    public void setResourcename_topic(String resourcename_topic) {
        this.resourcename_topic = resourcename_topic;
    }

    public String getCreatedate_topic() {
        return createdate_topic;
    }

    public void setCreatedate_topic(String createdate_topic) {
        this.createdate_topic = createdate_topic;
    }

    public String getCreatename_topic() {
        return createname_topic;
    }

    public void setCreatename_topic(String createname_topic) {
        this.createname_topic = createname_topic;
    }

    public String getRewardscore_topic() {
        return rewardscore_topic;
    }

    public void setRewardscore_topic(String rewardscore_topic) {
        this.rewardscore_topic = rewardscore_topic;
    }

    public String getGuid_topic() {
        return guid_topic;
    }

    public void setGuid_topic(String guid_topic) {
        this.guid_topic = guid_topic;
    }

    public String getText() {
        return text;
    }

    /**
     * Because of that, setText(null) makes getText() return null even though the field starts as
     * ""; code relying on the empty default must not pass null here or to the other setters of
     * that first block.
     */
    public void setText(String text) {
        this.text = text;
    }

    public String getImg_src() {
        return img_src;
    }

    public void setImg_src(String img_src) {
        this.img_src = img_src;
    }

    public String getImg_thumbsrc() {
        return img_thumbsrc;
    }

    public void setImg_thumbsrc(String img_thumbsrc) {
        this.img_thumbsrc = img_thumbsrc;
    }

    public String getImg_type() {
        return img_type;
    }

    public void setImg_type(String img_type) {
        this.img_type = img_type;
    }

    public String getImg_sid() {
        return img_sid;
    }

    public void setImg_sid(String img_sid) {
        this.img_sid = img_sid;
    }

    public String getImg_width() {
        return img_width;
    }

    public void setImg_width(String img_width) {
        this.img_width = img_width;
    }

    public String getImg_height() {
        return img_height;
    }

    public void setImg_height(String img_height) {
        this.img_height = img_height;
    }

    public String getImg_md5() {
        return img_md5;
    }

    public void setImg_md5(String img_md5) {
        this.img_md5 = img_md5;
    }
    
    public String getThumbimg() {
        return thumbimg;
    }

    public void setThumbimg(String thumbimg) {
        this.thumbimg = thumbimg;
    }
    
    public String getThumbimg200() {
        return thumbimg200;
    }

    public void setThumbimg200(String thumbimg200) {
        this.thumbimg200 = thumbimg200;
    }

    public String getUrl_src() {
        return url_src;
    }

    public void setUrl_src(String url_src) {
        this.url_src = url_src;
    }

    /**
     * url and url_src both start as ""; nothing here fills one from the other.
     */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getFile_sid() {
        return file_sid;
    }

    public void setFile_sid(String file_sid) {
        this.file_sid = file_sid;
    }

    public String getFile_ico() {
        return file_ico;
    }

    public void setFile_ico(String file_ico) {
        this.file_ico = file_ico;
    }

    public String getFile_type() {
        return file_type;
    }

    public void setFile_type(String file_type) {
        this.file_type = file_type;
    }

    public String getFile_src() {
        return file_src;
    }

    public void setFile_src(String file_src) {
        this.file_src = file_src;
    }

    public String getFile_length() {
        return file_length;
    }

    public void setFile_length(String file_length) {
        this.file_length = file_length;
    }

    /**
     * Unlike getText(), returns null on an instance where setModule was never called.
     */
    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getResourceid() {
        return resourceid;
    }

    public void setResourceid(String resourceid) {
        this.resourceid = resourceid;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getBooknumber() {
        return booknumber;
    }

    public void setBooknumber(String booknumber) {
        this.booknumber = booknumber;
    }

    public String getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(String updatetime) {
        this.updatetime = updatetime;
    }

    public String getResourcename() {
        return resourcename;
    }

    public void setResourcename(String resourcename) {
        this.resourcename = resourcename;
    }

    public String getClassid() {
        return classid;
    }

    public void setClassid(String classid) {
        this.classid = classid;
    }

    public String getClassname() {
        return classname;
    }

    public void setClassname(String classname) {
        this.classname = classname;
    }

    public String getCategoryid() {
        return categoryid;
    }

    public void setCategoryid(String categoryid) {
        this.categoryid = categoryid;
    }

    public String getCategoryname() {
        return categoryname;
    }

    public void setCategoryname(String categoryname) {
        this.categoryname = categoryname;
    }

    public String getExtname() {
        return extname;
    }

    public void setExtname(String extname) {
        this.extname = extname;
    }

    public String getTagstyle() {
        return tagstyle;
    }

    public void setTagstyle(String tagstyle) {
        this.tagstyle = tagstyle;
    }

    public String getDowntype() {
        return downtype;
    }

    public void setDowntype(String downtype) {
        this.downtype = downtype;
    }

    public String getThumburl() {
        return thumburl;
    }

    public void setThumburl(String thumburl) {
        this.thumburl = thumburl;
    }

    public String getImgurl() {
        return imgurl;
    }

    public void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }

    public String getAreatype() {
        return areatype;
    }

    public void setAreatype(String areatype) {
        this.areatype = areatype;
    }

    public String getProvinceid() {
        return provinceid;
    }

    public void setProvinceid(String provinceid) {
        this.provinceid = provinceid;
    }

    public String getCityid() {
        return cityid;
    }

    public void setCityid(String cityid) {
        this.cityid = cityid;
    }

    public String getSerialnumber() {
        return serialnumber;
    }

    public void setSerialnumber(String serialnumber) {
        this.serialnumber = serialnumber;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getPress() {
        return press;
    }

    public void setPress(String press) {
        this.press = press;
    }

    public String getUnitprice() {
        return unitprice;
    }

    public void setUnitprice(String unitprice) {
        this.unitprice = unitprice;
    }

    public String getDiscountprice() {
        return discountprice;
    }

    public void setDiscountprice(String discountprice) {
        this.discountprice = discountprice;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCategoryid2() {
        return categoryid2;
    }

    public void setCategoryid2(String categoryid2) {
        this.categoryid2 = categoryid2;
    }

    public String getDrawingnum() {
        return drawingnum;
    }

    public void setDrawingnum(String drawingnum) {
        this.drawingnum = drawingnum;
    }

    public String getChapterid() {
        return chapterid;
    }

    public void setChapterid(String chapterid) {
        this.chapterid = chapterid;
    }

    public String getChaptername() {
        return chaptername;
    }

    public void setChaptername(String chaptername) {
        this.chaptername = chaptername;
    }

    /**
     * Returns null unless set; none of the four chaptercontent getters defaults to "".
     */
    public String getChaptercontent() {
        return chaptercontent;
    }

    public void setChaptercontent(String chaptercontent) {
        this.chaptercontent = chaptercontent;
    }

    public String getVtabname() {
        return vtabname;
    }

    public void setVtabname(String vtabname) {
        this.vtabname = vtabname;
    }

    public String getVtabid() {
        return vtabid;
    }

    public void setVtabid(String vtabid) {
        this.vtabid = vtabid;
    }

    public String getStoreImgurl() {
        return storeImgurl;
    }

    public void setStoreImgurl(String storeImgurl) {
        this.storeImgurl = storeImgurl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getStoreType() {
        return storeType;
    }

    public void setStoreType(String storeType) {
        this.storeType = storeType;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public String getShopUrl() {
        return shopUrl;
    }

    public void setShopUrl(String shopUrl) {
        this.shopUrl = shopUrl;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getContent_blog() {
        return content_blog;
    }

    public void setContent_blog(String content_blog) {
        this.content_blog = content_blog;
    }

    public String getBlogname() {
        return blogname;
    }

    public void setBlogname(String blogname) {
        this.blogname = blogname;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getArticleurl() {
        return articleurl;
    }

    public void setArticleurl(String articleurl) {
        this.articleurl = articleurl;
    }

    public String getBlogurl() {
        return blogurl;
    }

    public void setBlogurl(String blogurl) {
        this.blogurl = blogurl;
    }

    public String getTagname() {
        return tagname;
    }

    public void setTagname(String tagname) {
        this.tagname = tagname;
    }

    public String getCategoryname_blog() {
        return categoryname_blog;
    }

    public void setCategoryname_blog(String categoryname_blog) {
        this.categoryname_blog = categoryname_blog;
    }

    public String getContentname_blog() {
        return contentname_blog;
    }

    public void setContentname_blog(String contentname_blog) {
        this.contentname_blog = contentname_blog;
    }

    public String getChatroomguid_quote() {
        return chatroomguid_quote;
    }

    public void setChatroomguid_quote(String chatroomguid_quote) {
        this.chatroomguid_quote = chatroomguid_quote;
    }

    public String getMsgguid() {
        return msgguid;
    }

    public void setMsgguid(String msgguid) {
        this.msgguid = msgguid;
    }

    public String getChaptercontent_quote() {
        return chaptercontent_quote;
    }

    public void setChaptercontent_quote(String chaptercontent_quote) {
        this.chaptercontent_quote = chaptercontent_quote;
    }

    public String getType_zzmessage() {
        return type_zzmessage;
    }

    public void setType_zzmessage(String type_zzmessage) {
        this.type_zzmessage = type_zzmessage;
    }

    public String getChaptercontent_zzmessage() {
        return chaptercontent_zzmessage;
    }

    public void setChaptercontent_zzmessage(String chaptercontent_zzmessage) {
        this.chaptercontent_zzmessage = chaptercontent_zzmessage;
    }

    public String getLastmsgguid_zzmessage() {
        return lastmsgguid_zzmessage;
    }

    public void setLastmsgguid_zzmessage(String lastmsgguid_zzmessage) {
        this.lastmsgguid_zzmessage = lastmsgguid_zzmessage;
    }

    public String getUsername_zzmessage() {
        return username_zzmessage;
    }

    public void setUsername_zzmessage(String username_zzmessage) {
        this.username_zzmessage = username_zzmessage;
    }

    public String getChatroomguid_zzmessage() {
        return chatroomguid_zzmessage;
    }

    public void setChatroomguid_zzmessage(String chatroomguid_zzmessage) {
        this.chatroomguid_zzmessage = chatroomguid_zzmessage;
    }

    public String getChatroomname_zzmessage() {
        return chatroomname_zzmessage;
    }

    public void setChatroomname_zzmessage(String chatroomname_zzmessage) {
        this.chatroomname_zzmessage = chatroomname_zzmessage;
    }

    /**
     * Returns null unless setContent_mobile was called; no other member reads this field.
     */
    public String getContent_mobile() {
        return content_mobile;
    }

    public void setContent_mobile(String content_mobile) {
        this.content_mobile = content_mobile;
    }
}
