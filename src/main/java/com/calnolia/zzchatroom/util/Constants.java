/*
 * Holds app-wide constants: preference keys, login mode codes, default server settings, web paths,
 * device and product codes, message and broadcast names, the database name and a notification id.
 * Apart from REGISTER_FAIL and NOTIFY_ID, every code is a String, so callers compare codes as
 * text, not numbers.
 */
package com.calnolia.zzchatroom.util;

public class Constants {

    public final static String APP_NAME = "zzsoftchatroom";

    public static final String VERSION = "150508";
    /**
     * HEAD_VERSION opens every header built by EncryptUtil.getEncryptMsgString, so its six
     * characters count toward the computed header length.
     */
    public static final String HEAD_VERSION = "150512";

    /**
     * 没有连接成功
     */
    public static final int REGISTER_FAIL = 0;

    /**
     * 保存读取信息
     */
    public static final String SAVE_USER = "saveUser";            //用户名是否已经保存
    public static final String SERVICESTART = "serviceStart";        //后台服务程序是否已经开启
    public static final String SERVERADDRESS = "serverAddress";        //接入地址是否保存
    public static final String SAVE_SIMAXSID = "saveSiMaxSid";
    public static final String SAVE_IMAGE = "saveImage";
    public static final String IS_USE = "isUse";
    public static final String FIRST_CONNECT_SERVER = "ipPort";     //首次连接server程序信息
    public static final String CHATVERSION = "chatVersion";


    /**
     * 通信过程信息
     */
    public static final String FLAG = "p滤~E";
    // 客户端用户登录方式(验证码登录)
    public static final String LOGINMODE_CODE = "1";
    // 客户端用户登录方式(用户名密码登录)
    public static final String LOGINMODE_USER = "2";
    // 客户端用户登录方式(IP验证码登录)
    public static final String LOGINMODE_VERIFY = "3";


    public final static String MOVE_IP = "";
    public final static String TELECOM_IP = "203.0.113.10";//电信环境
    public final static String LINK_IP = "203.0.113.20";
    //默认ip
    public final static String DEFAULT_IP = "default.server.example";
    /**
     * All nine ports sit in one comma-separated string, so callers split it before use.
     */
    public final static String DEFAULT_PORT = "61101,61102,61103,61104,61105,61106,61107,61108,61109";
    /**
     * FILE_TYPE and IMAGE_TYPE are string codes, compared as text.
     */
    public static final String FILE_TYPE = "5";
    public static final String IMAGE_TYPE = "4";


    public final static String MOBILE_ZZGUIFAN_IP = "http://m.mobile.example";
    /**
     * Both paths start and end with a slash, ready to append to a host such as MOBILE_ZZGUIFAN_IP.
     */
    public final static String URL_FGGG = "/webarbs/publicnoticeinfo/";
    public final static String URL_GJGF = "/webarbs/book/";


    /**
     * 设备类型
     */
    public static final String DEVICETYPE_PC = "0";
    /**
     * Device codes run from "0" for PC to "3" for Android, as strings.
     */
    public static final String DEVICETYPE_IPHONE = "1";
    public static final String DEVICETYPE_IPAD = "2";
    public static final String DEVICETYPE_ANDROID = "3";

    /**
     * 系统类型
     */
    final static public String PRODUCTSIGN = "21";


    /**
     * 信息类型
     */
    public static final String NEW_MESSAGE_ARRIVE = "newmessage";
    public static final String CANCEL_NOTIFICATION = "cancelnotification";

    /**
     * 参数名称
     */
    public static final String MSGKEY = "message";
    /**
     * 间隔名称
     */
    public static final String INTERVEL = "intervel";

    /**
     * BACKK键
     */
    public static final String BACKKEY_ACTION = "com.calnolia.backKey";


    /**
     * 数据库名称
     */
    public static final String DBNAME = "zzchat.db";
    /**
     * 通知id
     */
    public static final int NOTIFY_ID = 2321;

}
