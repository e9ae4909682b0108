/*
 * Holds the act strings that name each request type in server messages; the heartbeat sends
 * GETSERVERSTATUFORMOBILE. Every value is lowercase, and some differ from their constant names.
 */
package com.calnolia.zzchatroom.tran;

/**
 * 3.消息act
 */
public class MessageAct
{
	// 用户信息
	public static final String GETOWNINFO = "getowninfo"; // 用户首次登陆成功后获取当前用户完整的信息
	public static final String GETUSERINFO = "getuserinfo"; // 根据用户uid、guid获取一个例用户的完整的信息
	/**
	 * The wire value is "modifyuserheadimg", which is separate from MODIFYHEADIMG further down.
	 */
	public static final String MODIFYUSERHEADING = "modifyuserheadimg";//更改用户头像
	public static final String EDITREMARKNAME = "editremarkname";//更改用户昵称
	// 广场主题
	public static final String GETTOPICLIST = "gettopiclist";   //向服务器请求话题列表
	public static final String GETUNREADTOPICLIST = "getunreadtopiclist";   //向服务器请求未读话题标识id
	public static final String ADDTOPICMSG = "addtopicmsg";	//向服务器发送或者回复消息
	/**
	 * Has no description; the name suggests fixing a chat question by guid, but only the value
	 * "fixchatquestionbyguid" is defined here.
	 */
	public static final String FIXCHATQUESTIONBYGUID = "fixchatquestionbyguid";
	// 好友
	public static final String ADDFRIEND = "addfriend"; // 更新好友列表
	public static final String CHECKEMAIL = "checkemail"; // 判断当前好友是否已经添加
	public static final String GETGROUPLIST = "getgrouplist"; // 获取好友分组列表
	public static final String CREATEGROUP = "creategroup"; // 增加好友分组
	public static final String SAVEGROUPNAME = "savegroupname"; // 保存组名
	public static final String DELETEGROUP = "deletegroup"; // 删除组
	public static final String MOVEFRIEND = "movefriend"; // 移动好友
	// 查询好友
	public static final String SEARCH = "search"; // 查询好友
	// 好友在线聊天
	public static final String PRIVATECHATCMD = "privatechatcmd"; // 发送单聊命令
	public static final String AGREEPRIVATECHATCMD = "agreeprivatechatcmd"; // 同意单聊，进入私人空间
	public static final String CANCELPRIVATECHATCMD = "cancelprivatechatcmd"; // 取消单聊
	public static final String GETFIRSTPRIVATECHATMSG = "getfirstprivatechatmsg"; // 获取私人空间首次对话后的信息
	/**
	 * The constant name says history, but the value sent is "getmoreprivatechatmsg".
	 */
	public static final String GETPRIVATEHISTORYMSG = "getmoreprivatechatmsg"; // 获取私人空间向上加载的历史消息
	public static final String SENDMSG = "sendmsg"; // 发送消息
	// 聊问答
	public static final String PAYMENTCMD = "paymentcmd";
	/**
	 * Has no description; the value is "updatemsgstate".
	 */
	public static final String UPDATEMSGSTATE = "updatemsgstate";
	public static final String GETFIRSTFRIENDCHATMSG = "getfirstfriendchatmsg"; // 首次接收提问的消息通知
	public static final String REQUESTASKCMD = "requestaskcmd"; // 请求提问
	public static final String CANCELASKCMD = "cancelaskcmd"; // 取消对专家的提问
	public static final String AGREEASKCMD = "agreeaskcmd"; // 答主同意提问
	public static final String GETHISTORYMSGFORFRIEND = "gethistorymsgforfriend"; // 载入好友历史消息
	public static final String COLLECTCHATQUESTION = "collectchatquestion";//收藏问题
	public static final String REPEATHANDUPCHATQUESTION = "repeathandupchatquestion";//重复举手
	public static final String REMOVESENDCHATQUESTION = "removesendchatquestion";//移除发送
	public static final String GETCHATQUESTIONINFOANDMSGS = "getchatquestioninfoandmsgs";//获取聊天问题信息和消息
	public static final String GETCHATQUESTIONHISTORYMSGS = "getchatquestionhistorymsgs";//加载问题历史消息
	public static final String SENDCHATQUESTIONTOUSER = "sendchatquestiontouser";//发送聊问答问题到某个聊问答用户
	/**
	 * Has no description; it sits among the chat question acts.
	 */
	public static final String GETCHATQUESTIONLIST = "getchatquestionlist";
	public static final String CLOSEQUESTIONBYGUID = "closequestionbyguid";//关闭问题
	// 聊天室
	public static final String GETSERVERSTATU = "getserverstatu"; // 获取当前服务器状态
	/**
	 * The mobile form of GETSERVERSTATU, built into every heartbeat by HeartbeatMsgService.
	 */
	public static final String GETSERVERSTATUFORMOBILE = "getserverstatuformobile";
	public static final String ASKQUESTION = "askquestion"; // 提问
	public static final String MENUSHOWTYPE = "menushowtype";//改变举手照片
	// 问题
	public static final String GETEXPERTANSWERRECORDLIST = "getexpertanswerrecordlist"; // 获取问题列表
	public static final String SETQUESTION = "setquestion"; // 收藏问题
	/**
	 * The value is the shorter "getrsrc", not the constant name.
	 */
	public static final String GETUSERRSRC = "getrsrc";
	public static final String GET_QUESTION = "getquestion"; // 发起问题
	public static final String DELETEQUESTION = "deletequestion"; // 删除问题
	public static final String ADDQUESTION = "addquestion"; // 提问
	/**
	 * Has no description; it is the counterpart of ADDQUESTION and DELETEQUESTION.
	 */
	public static final String UPDATEQUESTION = "updatequestion";
	public static final String SETUSERPROPERTY = "setuserproperty"; // 设置用户属性
	public static final String SEARCHUSERLIST = "searchuserlist"; // 搜索用户列表
	/**
	 * The value is the shorter "getarea".
	 */
	public static final String GETUSERAREA = "getarea";
	public static final String DELETEUSER = "deleteuser"; // 删除用户
	/**
	 * The value is "modifyuserparam", not "updateuserinfo".
	 */
	public static final String UPDATEUSERINFO = "modifyuserparam"; // 更新用户信息
	public static final String GETTOPICHISTORYMSG = "gettopichistorymsg"; // 获取话题历史消息
	/**
	 * Lowercase constant names are used as they are; the values match the names.
	 */
	public static final String addtopic = "addtopic";  
	public static final String settimeinterval = "settimeinterval";
	public static final String getuserevaluationscore = "getuserevaluationscore";
	// 修改头像
	public static final String MODIFYHEADIMG = "modifyheadimg";  //修改头像
	
	public static final String GETCHATROOMHISTORYMSG = "getchatroomhistorymsg";//进入聊天室后加载历史消息
	
	// 话题
	public static final String ISDELETE_TOPIC = "isdelete_topic";
	public static final String UPDATETOPIC     = "updatetopic";      //更新话题
	public static final String GETTOPICMSG     = "gettopicmsg";       //话题详细信息
	public static final String GETTOPICINFO = "gettopicinfo";	//根据主题id，获取主题详细信息
	public static final String DELETETOPIC = "deletetopic";   //删除话题
	public static final String PAYREWARDSCORETOTOPIC = "payrewardscoretotopic";   //支付悬赏积分给贴主
	/**
	 * The question counterpart of PAYREWARDSCORETOTOPIC.
	 */
	public static final String PAYREWARDSCORETOQUESTION = "payrewardscoretoquestion";
	public static final String PAYSCOREWITHEVALUATION = "payscorewithevaluation";   //支付积分功能
	
}
