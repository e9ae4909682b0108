package com.calnolia.zzchatroom.util;

import android.content.Context;
import android.database.Cursor;
import android.util.Xml;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.tran.TranObject;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

@SuppressWarnings("ALL")
public class SingleChatHelper {

    /**
     * 获取最大的聊天消息 sid
     *
     * @return
     */
    public static String getMaxMessageSid() {
        // "0" is returned when the table is empty, the cursor is null, or the query throws. max()
        // on an empty table gives SQL NULL, which is mapped to "0".
        String maxMessageSid = "0";
        Cursor cursor = null;
        try {
            // sid is compared by the database's max(). Whether this is numeric or textual ordering
            // depends on the column type.
            cursor = AppContext.appContext.myDbUtils.execQuery("select max(sid) from P2pBean");
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first row is read. An aggregate query yields exactly one row.
                maxMessageSid = cursor.isNull(0) ? "0" : cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return maxMessageSid;

    }

    /**
     * 获取与某用户聊天的最小消息sid
     *
     * @return
     */
    public static String getUserMinMessageSid(String targetId) {
        // Defaults to "0" when no messages exist with targetId or when the query fails.
        String minSid = "0";
        String loginUserId = AppContext.appContext.getLoginUser().getUserEternalId();
        // Matches both directions of the conversation. Ascending order makes the first row the
        // smallest sid, so only row one is read.
        String sql = "select sid from P2PMessageBean where (senderid = ? and receiverid=?) or (senderid=? and receiverid =? ) order by sid ";
        // Argument order must follow the four placeholders: target->me, then me->target.
        Object[] args = new Object[]{
                targetId, loginUserId, loginUserId, targetId
        };
        SqlInfo info = new SqlInfo(sql, args);
        Cursor cursor = null;
        try {
            cursor = AppContext.appContext.myDbUtils.execQuery(info);
            if (cursor != null && cursor.moveToFirst()) {
                minSid = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return minSid;
    }

    /**
     * 初始化表情
     *
     * @param allFaceType
     */
    public static HashMap<String, String> initFaceTypeMap(HashMap<String, String> allFaceType) {
        // Single-letter keys map to face set names. Existing entries with these keys are
        // overwritten and the same map is returned.
        allFaceType.put("c", "babycat");
        allFaceType.put("b", "bobo");
        allFaceType.put("i", "face");
        allFaceType.put("w", "ldw");
        allFaceType.put("t", "tsj");
        allFaceType.put("y", "youa");
        return allFaceType;
    }

    /***********************************************************************************************
     *
     * =================================================================================================
     * <p/>
     *
     * 初始化好友聊天以及消息相关Start
     * <p/>
     * =================================================================================================
     **********************************************************************************************/
    /**
     * 获取用户聊天界面第一页的消息
     *
     * @param markCurrent
     * @param userEternalId
     * @return String
     */
    public static String sendGetFirstFriendChatMsg(String markCurrent,
                                                   String userEternalId) {
        JSONObject businessData = new JSONObject();
        // devicetype "3" is sent by every request built in this class.
        businessData.put("devicetype", "3");
        businessData.put("fuid", AppContext.appContext.getLoginUser()
                .getUserEternalId());
        businessData.put("act", "getfirstfriendchatmsg");
        // Every request also carries the current login user as fuid and the shared pageId.
        businessData.put("pageid", AppContext.appContext.pageId);
        businessData.put("checkuid", userEternalId);
        return getSendMessageStrToServer(markCurrent, businessData.toString());
    }

    /**
     * 查看历史聊天记录消息
     *
     * @param maxMessageSid
     * @param markCurrent
     * @param userEternalId
     * @param key
     * @return String
     */
    public static String sendGetHistoryMsgToServer(int maxMessageSid,
                                                   String markCurrent, String userEternalId, String key) {
        JSONObject businessData = new JSONObject();
        businessData.put("devicetype", "3");
        businessData.put("fuid", AppContext.appContext.getLoginUser()
                .getUserEternalId());
        businessData.put("act", "gethistorymsgforfriend");
        businessData.put("pageid", AppContext.appContext.pageId);
        businessData.put("checkuid", userEternalId);// userEternalId
        // maxMessageSid is the paging anchor for history. count fixes the page size at 10.
        businessData.put("maxmorminsid", maxMessageSid);
        businessData.put("type", 0);
        businessData.put("searchkey", key);
        businessData.put("count", 10);// 每次取出消息的条数
        return getSendMessageStrToServer(markCurrent, businessData.toString());
    }

    /**
     * 删除某个好友
     *
     * @param markCurrent
     * @param userEternalId
     * @return String
     */
    public static String sendDeleteFriendMsgToServer(String markCurrent,
                                                     String userEternalId, int groupSid) {
        JSONObject businessData = new JSONObject();
        businessData.put("devicetype", "3");
        businessData.put("fuid", AppContext.appContext.getLoginUser()
                .getUserEternalId());
        businessData.put("act", "deleteuser");
        businessData.put("pageid", AppContext.appContext.pageId);
        businessData.put("checkuid", userEternalId);
        businessData.put("group_sid", groupSid);
        return getSendMessageStrToServer(markCurrent, businessData.toString());
    }

    /**
     * 更改好友的分组信息
     *
     * @param markCurrent
     * @param userEternalId
     * @param newgroupSid
     * @param oldgroupSid
     * @return String
     */
    public static String sendMoveFriendToOtherGroupMsgToServer(
            String markCurrent, String userEternalId, int newgroupSid,
            int oldgroupSid) {
        JSONObject businessData = new JSONObject();
        businessData.put("devicetype", "3");
        // fuid comes from AppContext.loginUser here, not getLoginUser() as in the other builders.
        businessData.put("fuid", AppContext.loginUser.getUserEternalId());
        businessData.put("act", "movefriend");
        businessData.put("pageid", AppContext.appContext.pageId);
        businessData.put("checkuid", userEternalId);
        businessData.put("newgroupsid", newgroupSid);
        businessData.put("oldgroupsid", oldgroupSid);
        return getSendMessageStrToServer(markCurrent, businessData.toString());
    }

    /**
     * 添加修改备注
     *
     * @param markCurrent
     * @param userEternalId
     * @param remarkName
     * @return String
     */
    public static String sendChangeOrAddFriendRemarkMsgToServer(
            String markCurrent, String userEternalId, String remarkName) {
        JSONObject businessData = new JSONObject();
        businessData.put("devicetype", "3");
        businessData.put("fuid", AppContext.appContext.getLoginUser()
                .getUserEternalId());
        businessData.put("act", "editremarkname");
        businessData.put("pageid", AppContext.appContext.pageId);
        businessData.put("checkuid", userEternalId);
        businessData.put("remarkname", remarkName);
        return getSendMessageStrToServer(markCurrent, businessData.toString());
    }

    /**
     * 更改组名
     *
     * @param markCurrent
     * @param groupSid
     * @param groupname
     * @return String
     */
    public static String sendChangeGroupNameMsgToServer(
            String markCurrent, int groupSid, String groupname) {
        JSONObject businessData = new JSONObject();
        businessData.put("devicetype", "3");
        businessData.put("fuid", AppContext.appContext.getLoginUser()
                .getUserEternalId());
        businessData.put("act", "savegroupname");
        businessData.put("pageid", AppContext.appContext.pageId);
        businessData.put("groupsid", groupSid);
        businessData.put("groupname", groupname);
        return getSendMessageStrToServer(markCurrent, businessData.toString());
    }

    /**
     * 添加分组
     *
     * @param markCurrent
     * @param groupname
     * @return String
     */
    public static String sendAddGroupMsgToServer(String markCurrent,
                                                 String groupname) {
        JSONObject businessData = new JSONObject();
        businessData.put("devicetype", "3");
        businessData.put("fuid", AppContext.appContext.getLoginUser()
                .getUserEternalId());
        businessData.put("act", "creategroup");
        businessData.put("pageid", AppContext.appContext.pageId);
        businessData.put("name", groupname);
        return getSendMessageStrToServer(markCurrent, businessData.toString());
    }

    /**
     * 查找用户
     *
     * @param markCurrent
     * @param key
     * @param pageIndex
     * @param pageSize
     * @return String
     */
    public static String sendSearchFriendMsgToServer(String markCurrent,
                                                     String key, Object pageIndex, int pageSize, int type) {
        JSONObject businessData = new JSONObject();
        businessData.put("devicetype", "3");
        businessData.put("fuid", AppContext.appContext.getLoginUser()
                .getUserEternalId());
        businessData.put("act", "searchuserlist");
        businessData.put("pageid", AppContext.appContext.pageId);
        businessData.put("keywords", key);
        // pageIndex is an Object, so whatever type the caller passes is written into the JSON as
        // is.
        businessData.put("pageindex", pageIndex);
        businessData.put("type", type);
        businessData.put("pagesize", pageSize);
        return getSendMessageStrToServer(markCurrent, businessData.toString());
    }

    /**
     * 查找用户新
     *
     * @param markCurrent
     * @param key
     * @return String
     */
    public static String sendSearchFriendMsgToServerNew(String markCurrent,
                                                        String key) {
        JSONObject businessData = new JSONObject();
        businessData.put("devicetype", "3");
        businessData.put("fuid", AppContext.appContext.getLoginUser()
                .getUserEternalId());
        businessData.put("act", "search");
        businessData.put("pageid", AppContext.appContext.pageId);
        businessData.put("key", key);
        // group_sid is always sent as an empty string.
        businessData.put("group_sid", "");
        return getSendMessageStrToServer(markCurrent, businessData.toString());
    }

    /**
     * 删除组
     *
     * @param markCurrent
     * @param groupSid
     * @return String
     */
    public static String sendDeleteGroupMsgToServer(
            String markCurrent, int groupSid) {
        JSONObject businessData = new JSONObject();
        businessData.put("devicetype", "3");
        businessData.put("fuid", AppContext.appContext.getLoginUser()
                .getUserEternalId());
        businessData.put("act", "deletegroup");
        businessData.put("pageid", AppContext.appContext.pageId);
        businessData.put("groupsid", groupSid);
        return getSendMessageStrToServer(markCurrent, businessData.toString());
    }


    /*********************************************************************************************
     * =================================================================================================
     * 初始化好友聊天以及消息相关End
     * <p/>
     * =================================================================================================
     *
     * <p/>
     * <p/>
     * <p/>
     * 以下是静态方法
     *********************************************************************************************/

    /**
     * 将需要发送的业务数据写为zzscmd格式的xml数据
     *
     * @param signCurrent
     * @param jsonString
     * @return String
     */
    private static String getSendMessageStrToServer(String signCurrent,
                                                    String jsonString) {
        // Returns an empty string if serializing throws, so callers get "" rather than an
        // exception.
        String info = "";
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("utf-8", null);
            // Root element, attributes and the d0 child form the fixed envelope that every send*
            // method in this class relies on.
            serializer.startTag(null, "zzSscmd");
            serializer.attribute(null, "type", "3");
            serializer.attribute(null, "version", "150508");
            serializer.attribute(null, "signCurrent", signCurrent);
            serializer.attribute(null, "signParent", "");
            // markCurrent here is always "ZZCHAT0001", whatever the caller passed. The caller's
            // markCurrent travels as signCurrent instead.
            serializer.attribute(null, "markCurrent", "ZZCHAT0001");
            serializer.startTag(null, "d0");

            // 业务数据
            serializer.text("<![CDATA[" + jsonString.replace("'", "\\u0027") + "]]>");

            serializer.endTag(null, "d0");
            serializer.endTag(null, "zzSscmd");
            serializer.endDocument();
            // The serializer escapes text, so the CDATA markers and any '<', '>' in the JSON come
            // out as "&lt;", "&gt;" and are turned back into raw characters here. "&lt;" is
            // replaced before "&amp;lt;"; "&amp;lt;" does not contain "&lt;", so it survives the
            // first pass. A literal "&lt;" in the JSON therefore ends up as "&lt;" again. Every
            // single quote outside the JSON payload becomes a double quote; single quotes in the
            // payload are written as JSON unicode escapes beforehand and are not affected.
            info = writer.toString().replace("'", "\"").replace("&lt;", "<")
                    .replace("&gt;", ">").replace("&amp;lt;", "&lt;")
                    .replace("&amp;gt;", "&gt;");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * 生成随机签名（MD5大写）
     *
     * @return String
     */
    public static String getRandomMark() {
        // Math.random()*1E08 truncates to 0..99999999, so randomNumber lies in 10000000..109999999
        // (8 or 9 digits) before it is hashed.
        int randomNumber = 10000000 + (int) (Math.random() * 1E08);
        // The MD5 hex is upper-cased with a fixed locale, so the result does not depend on the
        // device locale.
        String flagStr = EncryptUtil.get32MD5Str(String.valueOf(randomNumber)).toUpperCase(
                Locale.CHINESE);
        return flagStr;
    }

    /**
     * Sends nothing unless the client is started and sClient is set. In that case msg is silently
     * dropped.
     */
    public static void getData(String msg) {
        // 当客户端启动的时候才能发送数据到服务器
        if (AppContext.appContext.isClientStart() && AppContext.sClient != null) {
            // Type 3 and "ZZCHAT0001" match the type and markCurrent written into the zzSscmd
            // envelope.
            TranObject<String> object = new TranObject<String>(3);// 构建传输对象，类型为字符串
            // 根据发送的类型 将要传递的msg数据进行加密
            String str = EncryptUtil
                    .getEncryptMsgString(3,
                            "ZZCHAT0001", msg);
            object.setObject(str);// 设置传输内容
            AppContext.sClient.sendMsg(object);
        }
    }

    /**
     * 返回保存在本地的头像名称
     *
     * @param context
     * @return String
     */
    public static String getUserHeadIcon(Context context) {
        // Mode 0 is MODE_PRIVATE. "avatar_72" is returned when nothing has been stored.
        return context.getSharedPreferences("saveImage", 0).getString(
                "headImgName", "avatar_72");
    }

    /**
     * 返回保存在本地的 headImgName 值
     *
     * @param context
     * @return String
     */
    public static String getLoginerUid(Context context) {
        // Reads the same key and default as getUserHeadIcon, so both methods always return the
        // same value.
        return context.getSharedPreferences("saveImage", 0).getString(
                "headImgName", "avatar_72");
    }
}
