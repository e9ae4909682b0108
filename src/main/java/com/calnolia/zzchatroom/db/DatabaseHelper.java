/*
 * Opens the app's local SQLite database "zzchatroom" through xUtils DbUtils and makes sure every
 * table the chat beans are stored in exists. Two tables get their schema from their bean classes.
 * The rest are created from hand-written SQL, each only when its existence check fails. An inner
 * upgrade listener, registered when the database is opened, adds the columns that older database
 * versions lack. All other code reaches the database through the single DbUtils handle kept here.
 */
package com.calnolia.zzchatroom.db;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.exception.DbException;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.bean.AttachmentBean;
import com.calnolia.zzchatroom.bean.ChatMsgInfo;
import com.calnolia.zzchatroom.bean.CountryArea;
import com.calnolia.zzchatroom.bean.EverySeachSaveInfo;
import com.calnolia.zzchatroom.bean.FriendBean;
import com.calnolia.zzchatroom.bean.FriendGroupBean;
import com.calnolia.zzchatroom.bean.HistoryMessage;
import com.calnolia.zzchatroom.bean.OwnInfo;
import com.calnolia.zzchatroom.bean.P2pBean;
import com.calnolia.zzchatroom.bean.ResponLogin;
import com.calnolia.zzchatroom.bean.RscrBean;
import com.calnolia.zzchatroom.bean.TopicAndQuestionMaxId;
import com.calnolia.zzchatroom.bean.TopicBean;
import com.calnolia.zzchatroom.bean.TopicInfoRespon;
import com.calnolia.zzchatroom.bean.TopicMaxId;
import com.calnolia.zzchatroom.bean.TopicQuestBean;
import com.calnolia.zzchatroom.bean.UserInfo;
import com.calnolia.zzchatroom.bean.ZZChatMsgRespon;
import com.calnolia.zzchatroom.util.LogUtil;

import java.util.Arrays;
import java.util.List;

/**
 * Builds the whole schema in its constructor, so a DatabaseHelper is ready to use as soon as it
 * exists.
 */
public class DatabaseHelper {

    private Context context;
    /**
     * The one DbUtils handle for the "zzchatroom" database; the constructor creates it and
     * getMyDbUtils hands out this same instance.
     */
    private DbUtils myDbUtils;
    private AppContext appContext;

    /**
     * dbVersion is the schema version this build expects; DbUtils compares it with the version
     * stored in the database file to decide whether to run MyDbUpgradeListener.
     */
    public DatabaseHelper(Context context, int dbVersion, AppContext appContext) {
        this.context = context;
        this.appContext = appContext;
        MyDbUpgradeListener myDbUpgradeListener = new MyDbUpgradeListener();
        // The upgrade listener is passed in at creation, before any create statement below runs,
        // so ALTERs for an existing database act on its old tables and the existence checks below
        // then skip those tables.
        this.myDbUtils = DbUtils.create(context, "zzchatroom", dbVersion, myDbUpgradeListener);
        try {
            // Unlike the tables below, these two take their columns from the fields of their bean
            // classes rather than from literal SQL.
            myDbUtils.createTableIfNotExist(ResponLogin.class);
            myDbUtils.createTableIfNotExist(UserInfo.class);
            // 判断点对点消息表是否已经创建,若没创建则创建
            if (!myDbUtils.tableIsExist(P2pBean.class)) {
                String sql = "create table P2PMessageBean (id integer primary key autoincrement ,sid varchar[10],senderid varchar[10],sendername varchar[20],receiverid varchar[10],receivename varchar[20],type varchar[3],createdate varchar[25],groupsid varchar[10],content_mobile text,flagstr varchar[35],status varchar[3],message_type varchar[3],isouttime int,childDiff varchar,headicon varchar)";
                myDbUtils.execNonQuery(sql);
            }
            // 判断点对点会话表是否已经创建,若没创建则创建
            if (!myDbUtils.tableIsExist(P2pBean.class)) {
                // This column list is the full current P2pBean schema, including every column
                // MyDbUpgradeListener adds with ALTER; a new install gets them here and an old
                // install gets them in onUpgrade, so a new column must be added in both places.
                String sql = "create table P2pBean (id integer primary key autoincrement ,sid varchar[10],senderid varchar[20]," +
                        "sendername varchar[30],receiverid varchar[30],receivename varchar[20],type varchar[30],status varchar[10]," +
                        "createdate varchar[20],content_mobile varchar[10],groupsid varchar[10],flagstr varchar[20]," +
                        "message_type varchar[25],msgType text,childDiff text,version text,isouttime varchar[30]," +
                        "headicon varchar[20],text text,img_src text,img_thumbsrc text,img_type text,img_sid text," +
                        "img_width text,img_height text, img_md5 text,thumbimg text,thumbimg200 text," +
                        "url_src text,url text," +

                        "file text,file_sid text,file_ico text,file_type text,file_src text,file_length varchar," +
                        "module varchar,resourceid varchar,size varchar,booknumber varchar,updatetime varchar,resourcename varchar,classid varchar,classname varchar,categoryid varchar,categoryname varchar,extname varchar,tagstyle varchar,downtype varchar,thumburl varchar,imgurl varchar,areatype varchar," +
                        "provinceid varchar,cityid varchar,serialnumber varchar,author varchar,press varchar,unitprice varchar,discountprice varchar,description varchar,categoryid2 varchar,drawingnum varchar," +
                        "chapterid varchar,chaptername varchar,chaptercontent varchar,vtabname varchar,vtabid varchar,storeImgurl varchar,name varchar,intro varchar,src varchar,storeType varchar,category varchar,keyword varchar,shopName varchar,shopUrl varchar,price varchar," +

                        "content_blog varchar,blogname varchar,username varchar,articleurl varchar,blogurl varchar,tagname varchar,categoryname_blog varchar,contentname_blog varchar," +
                        "chatroomguid_quote varchar,msgguid varchar,chaptercontent_quote varchar,title_quote varchar," +
                        "type_zzmessage varchar,chaptercontent_zzmessage varchar, lastmsgguid_zzmessage varchar,username_zzmessage varchar,chatroomguid_zzmessage varchar,chatroomname_zzmessage varchar," +
                        "resourcename_topic varchar,createdate_topic varchar,createname_topic varchar,rewardscore_topic varchar,guid_topic varchar,chaptercontent_topic varchar," +
                        "content_quote varchar" +
                        ")";
                // Runs only when the P2pBean check above finds no such table, so an existing
                // P2pBean table keeps its current columns and gains new ones only through
                // onUpgrade.
                myDbUtils.execNonQuery(sql);
            }
            // 判断群消息表是否已经创建,若没创建则创建
            if (!myDbUtils.tableIsExist(ZZChatMsgRespon.class)) {
                // Created only when missing; unlike P2pBean, onUpgrade adds no columns to this
                // table.
                String sql = "create table ZZChatMsgRespon (id integer primary key autoincrement ,type varchar[10],version varchar[20],signCurrent varchar[30],signParent varchar[30],markCurrent varchar[20],guid varchar[30],senderId varchar[10],senderName varchar[20],msgType varchar[10],queueId varchar[10],receiverName varchar[20],createdate varchar[25],chatroomgUid varchar[30],headicon varchar[20],contentImgSrc text,receiverid varchar[35],isTimeout int,fileStatus int)";
                myDbUtils.execNonQuery(sql);
            }
            // 以下为资源库的存储表
            if (!myDbUtils.tableIsExist(RscrBean.class)) {
                String sql = "create table RscrBean (id integer primary key autoincrement ,Cid varchar[10],childName varchar[10],childCid varchar[20],parentsid varchar[10])";
                myDbUtils.execNonQuery(sql);
            }
            // 判断自己的信息表是否已经创建,若没创建则创建(OwnInfo)
            if (!myDbUtils.tableIsExist(OwnInfo.class)) {
                // The last two columns, resource_score and business_score, are the ones onUpgrade
                // adds to OwnInfo for databases from version 1 or 2.
                String sql = "create table OwnInfo (id integer primary key autoincrement ," +
                        "uid varchar," +
                        "username varchar ," +
                        "type varchar ," +
                        " state varchar ," +
                        "usertype varchar ," +
                        "head_icon varchar ," +
                        " score varchar ," +
                        "sys_score varchar ," +
                        "respect_work_score varchar," +
                        " metris_score varchar ," +
                        "professional_score varchar ," +
                        "evaluation_score varchar," +
                        "evaluation_count varchar ," +
                        "email varchar," +
                        " sid varchar ," +
                        "realname varchar ," +
                        " userLevel varchar ," +
                        "province_sid varchar," +
                        " city_sid varchar ," +
                        "area_sid varchar ," +
                        "birthday varchar ," +
                        "post_code varchar ," +
                        " adress varchar ," +
                        "idcard varchar ," +
                        " create_date varchar ," +
                        "update_date varchar ," +
                        " sex varchar ," +
                        "field3 varchar ," +
                        " unit_name varchar ," +
                        "unit_adress varchar ," +
                        "fax varchar ," +
                        "qq varchar , " +
                        "tel varchar ," +
                        "invoice_title varchar ," +
                        " confidential_level varchar ," +
                        "school varchar ," +
                        "school_sid varchar ," +
                        "unit_nature varchar ," +
                        "unit_qualification varchar ," +
                        "professional varchar ," +
                        "work_year varchar ," +
                        "majorin varchar ," +
                        "education varchar ," +
                        "qualification varchar ," +
                        "login_sid varchar," +
                        " is_show_qq varchar ," +
                        "is_show_email varchar ," +
                        "is_show_realname varchar ," +
                        "is_show_unitname varchar," +
                        "is_show_phone varchar ," +
                        "is_show_address varchar ," +
                        "is_show_school varchar ," +
                        "signutre varchar ," +
                        "is_show_school_sid varchar ," +
                        "is_show_unit_nature varchar ," +
                        "is_show_unit_qualification varchar," +
                        " is_show_professional varchar , " +
                        "is_show_work_year varchar," +
                        " oldnickname varchar ," +
                        "is_show_majorin varchar ," +
                        "is_show_education varchar ," +
                        "is_show_qualification varchar ," +
                        "resource_score varchar ," +
                        "business_score varchar)";
                myDbUtils.execNonQuery(sql);
            }
            // 判断行政省市区信息表是否已经创建,若没创建则创建(CountryArea)
            if (!myDbUtils.tableIsExist(CountryArea.class)) {
                String sql = "create table CountryArea (id integer primary key autoincrement ,sid varchar[20],name varchar[20],parentsid varchar[20])";
                myDbUtils.execNonQuery(sql);
            }
            // 判断联系人分组中的分组包含人员信息是否已经创建,若没创建则创建
            if (!myDbUtils.tableIsExist(FriendGroupBean.class)) {
                // userliststr is a text column, so the members of a group are kept as one string
                // per group row rather than in a table of their own.
                String sql = "create table FriendGroupBean (id integer primary key autoincrement ,sid varchar[30],name varchar[50],count varchar[30],online_count varchar[30],userliststr text, isdelete varchar, type varchar)";
                myDbUtils.execNonQuery(sql);
            }
            // 判断联系人中的信息表是否已经创建,若没创建则创建
            if (!myDbUtils.tableIsExist(FriendBean.class)) {
                String sql = "create table FriendBean (id integer primary key autoincrement ,uid varchar[30],isonline varchar[3],nickname varchar[50],username varchar[30],cguid varchar[50],rguid varchar[30],cname varchar[30],rname varchar[30],state varchar[3],headicon varchar[15],zz_score varchar[30],sys_score varchar[30],merits_score varchar[30],professional_score varchar[30],groupid varchar[30],isonpc varchar , isonmobile varchar)";
                myDbUtils.execNonQuery(sql);
            }
            // 判断消息对话历史表是否已经创建,若没创建则创建
            if (!myDbUtils.tableIsExist(HistoryMessage.class)) {
                // msgType and guid at the end are the two columns the version-1 branch of
                // onUpgrade adds, so new and upgraded HistoryMessage tables match.
                String sql = "create table HistoryMessage (id integer primary key autoincrement ,chatPersons varchar[100] ,lastChatDate varchar[50] ,lastChatContent text ,receiverName varchar[50],receiverId varhchar[50],unReadCount varchar[10],headIconName varchar,isDisplay varchar[5] ,msgType varchar,guid varchar)";
                myDbUtils.execNonQuery(sql);
            }
            // 聊天室信息表
            if (!myDbUtils.tableIsExist(ChatMsgInfo.class)) {
                String sql = "create table ChatMsgInfo (id integer primary key autoincrement ,name varchar ,guid varchar ,roomid varchar ,maxcount varchar,order_sid varchar,lastoperatordate varchar,closed varchar,city_name varchar,province_sid varchar,count varchar,type varchar,chatquestioncount varchar,ownchatquestioncount varchar,unreadmsgcount varchar,maxqid varchar)";
                myDbUtils.execNonQuery(sql);
            }
            // 群消息列表表结构
            if (!myDbUtils.tableIsExist(TopicBean.class)) {
                String sql = "create table TopicBean (id integer primary key autoincrement ,number varchar ,sid varchar ,chatroom_guid varchar ,topic_guid varchar,topic_name varchar,create_uid varchar,order_sid varchar,create_date varchar,user_count varchar,create_name varchar,lastspeakuser varchar,lastspeaktime varchar,msgcount varchar,rewardscore varchar,rewardstatus varchar,iscandelete varchar,unreadmessagecount varchar,type_guid varchar,headicon varchar)";
                myDbUtils.execNonQuery(sql);
            }
            // 最大id表
            if (!myDbUtils.tableIsExist(TopicAndQuestionMaxId.class)) {
                String sql = "create table TopicAndQuestionMaxId (id integer primary key autoincrement ,topicmsgmaxtopicguid varchar ,topicmsgmaxqueueid varchar ,Questionmsgmaxguid varchar ,questionmsgmaxqueueid varchar , topicmsgs varchar)";
                myDbUtils.execNonQuery(sql);
            }
            // 话题详情表
            if (!myDbUtils.tableIsExist(TopicInfoRespon.class)) {
                String sql = "create table TopicInfoRespon (id integer primary key autoincrement ,sid varchar ,style_str varchar ,create_uid varchar ,topic_guid varchar,rewardforusername varchar,rewardscore varchar,rewardstarttime varchar,rewardendtime varchar,create_name varchar,create_date varchar ,user_count varchar ,msgcount varchar ,n_guid varchar,n_queueid varchar ,n_senderid varchar ,n_receiverid varchar ,n_receivername varchar,n_chatroomguid varchar ,n_headicon varchar ,n_sendername varchar ,n_type varchar,n_createdate varchar ,n_content varchar ,n_content_mobile varchar ,n_content_text varchar,n_receiverlist varchar)";
                myDbUtils.execNonQuery(sql);
            }
            // Holds maxsid and usersid columns; like the tables around it, it is created only when
            // the check reports it missing.
            if( !myDbUtils.tableIsExist(TopicMaxId.class)){
                String sql = "create table TopicMaxId (id integer primary key autoincrement ,maxsid varchar ,usersid varchar )";
                myDbUtils.execNonQuery(sql);
            }
            // 话题提问表
            if (!myDbUtils.tableIsExist(TopicQuestBean.class)) {
                String sql = "create table TopicQuestBean (id integer primary key autoincrement ,sid varchar ,experts_sid varchar,questioner_sid varchar,question_title varchar,question_guid varchar,create_date varchar,experts_name varchar,questioner_name varchar,isquestioner varchar,unreadmsgcount varchar )";
                myDbUtils.execNonQuery(sql);
            }
            // 以下为附件表
            if (!myDbUtils.tableIsExist(AttachmentBean.class)) {
                // nativepath and messagesid let an attachment row carry a local path and the sid
                // of the message it belongs to, beside the server-side src and thumbsrc.
                String sql = "create table AttachmentBean (id integer primary key autoincrement ,src varchar ,thumbsrc varchar,type varchar,sid varchar,width varchar,height varchar,md5 varchar,fileico varchar,filename varchar,nativepath varchar,messagesid varchar)";
                myDbUtils.execNonQuery(sql);
            }
            // 搜索记录表
            if (!myDbUtils.tableIsExist(EverySeachSaveInfo.class)) {
                String sql = "create table EverySeachSaveInfo (id integer primary key autoincrement ,chatroomid varchar ,chatroomName varchar,userid varchar,seachType varchar,seachKeyword varchar)";
                myDbUtils.execNonQuery(sql);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        // Transactions are switched on only after the schema work above, for operations made later
        // through this handle.
        myDbUtils.configAllowTransaction(true);
    }

    /**
     * Callers receive this same handle, so they share its transaction setting and the schema built
     * in the constructor.
     */
    public DbUtils getMyDbUtils() {
        return myDbUtils;
    }

    /**
     * Inner class whose only job is onUpgrade. The branches key on oldVersion alone, so databases
     * at versions 1, 2 or 3 get the columns added after their version, and any other old version
     * only has its version recorded.
     */
    class MyDbUpgradeListener implements DbUtils.DbUpgradeListener {

        @Override
        public void onUpgrade(DbUtils dbUtils, int oldVersion, int newVersion) {
            // Runs only when DbUtils finds a stored version that differs from dbVersion, never on
            // a first install, so the hand-written create statements above are not the path for
            // it.
            LogUtil.d("执行到升级数据库的内容");
            // Upgrading from version 1 adds the two HistoryMessage columns, then runs the version-2 steps.
            if (oldVersion == 1) {//由版本1升级
                // One SqlInfo is reused by resetting its SQL before each statement. Both ALTERs
                // sit in one try, so if adding msgType throws, guid is not added either.
                try {
                    SqlInfo mySqlInfo = new SqlInfo();
                    mySqlInfo.setSql("ALTER TABLE HistoryMessage ADD COLUMN msgType varchar");
                    dbUtils.execNonQuery(mySqlInfo);
                    mySqlInfo.setSql("ALTER TABLE HistoryMessage ADD COLUMN guid varchar");
                    dbUtils.execNonQuery(mySqlInfo);
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
            // Version 1 also enters this branch after the HistoryMessage step above, so a
            // version-1 database gets every change that a version-2 database gets.
            if (oldVersion == 1 || oldVersion == 2) {//由版本2升级
                // 68 column definitions: 41 for the resource and store fields (module through
                // price), then the 27 that the version-3 branch also adds, starting at thumbimg.
                String lackColumnStr = "module varchar,resourceid varchar,size varchar,booknumber varchar,updatetime varchar,resourcename varchar,classid varchar,classname varchar,categoryid varchar,categoryname varchar,extname varchar,tagstyle varchar,downtype varchar,thumburl varchar,imgurl varchar,areatype varchar,provinceid varchar,cityid varchar,serialnumber varchar,author varchar,press varchar,unitprice varchar,discountprice varchar,description varchar,categoryid2 varchar,drawingnum varchar,chapterid varchar,chaptername varchar,chaptercontent varchar,vtabname varchar,vtabid varchar,storeImgurl varchar,name varchar,intro varchar,src varchar,storeType varchar,category varchar,keyword varchar,shopName varchar,shopUrl varchar,price varchar,thumbimg text,thumbimg200 text,content_blog varchar,blogname varchar,username varchar,articleurl varchar,blogurl varchar,tagname varchar,categoryname_blog varchar,contentname_blog varchar,chatroomguid_quote varchar,msgguid varchar,chaptercontent_quote varchar,title_quote varchar,type_zzmessage varchar,chaptercontent_zzmessage varchar, lastmsgguid_zzmessage varchar,username_zzmessage varchar,chatroomguid_zzmessage varchar,chatroomname_zzmessage varchar,resourcename_topic varchar,createdate_topic varchar,createname_topic varchar,rewardscore_topic varchar,guid_topic varchar,chaptercontent_topic varchar,content_quote varchar";
                // Splitting on commas yields fragments such as "module varchar" or "
                // lastmsgguid_zzmessage varchar"; the leading space in the second is harmless once
                // appended after ADD COLUMN.
                String[] arrayStr = lackColumnStr.split(",");
                List<String> list = Arrays.asList(arrayStr);
                // Each column gets its own ALTER and its own try, so one failure, such as a column
                // that already exists, is logged and the loop still adds the remaining columns.
                for(int i=0;i<list.size();i++) {
                    try {
                        // For i = 0 this runs "ALTER TABLE P2pBean ADD COLUMN module varchar",
                        // because SQLite's ALTER TABLE adds one column per statement.
                        dbUtils.execNonQuery("ALTER TABLE P2pBean ADD COLUMN " + list.get(i));
                    } catch (DbException e) {
                        LogUtil.e("数据库升级失败:2->4");
                    }
                }


                // Unlike the P2pBean loop, these two OwnInfo ALTERs share one try, so a failure on
                // resource_score skips business_score.
                try {
                    dbUtils.execNonQuery("ALTER TABLE OwnInfo ADD COLUMN resource_score varchar");
                    dbUtils.execNonQuery("ALTER TABLE OwnInfo ADD COLUMN business_score varchar");
                } catch (DbException e) {
                    e.printStackTrace();
                }
            } else if(oldVersion == 3) {
                String lackColumnStr = "thumbimg text,thumbimg200 text,content_blog varchar,blogname varchar,username varchar,articleurl varchar,blogurl varchar,tagname varchar,categoryname_blog varchar,contentname_blog varchar,chatroomguid_quote varchar,msgguid varchar,chaptercontent_quote varchar,title_quote varchar,type_zzmessage varchar,chaptercontent_zzmessage varchar, lastmsgguid_zzmessage varchar,username_zzmessage varchar,chatroomguid_zzmessage varchar,chatroomname_zzmessage varchar,resourcename_topic varchar,createdate_topic varchar,createname_topic varchar,rewardscore_topic varchar,guid_topic varchar,chaptercontent_topic varchar,content_quote varchar";
                String[] arrayStr = lackColumnStr.split(",");
                List<String> list = Arrays.asList(arrayStr);
                for(int i=0;i<list.size();i++) {
                    try {
                        dbUtils.execNonQuery("ALTER TABLE P2pBean ADD COLUMN " + list.get(i));
                    } catch (DbException e) {
                        LogUtil.e("数据库升级失败:3->4");
                    }
                }
            }
            // Runs whichever branches were taken, even when an ALTER failed, so the database
            // records newVersion and this upgrade path is not entered again for that version.
            dbUtils.getDaoConfig().setDbVersion(newVersion);
        }
    }
}
