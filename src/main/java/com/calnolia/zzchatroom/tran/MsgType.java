package com.calnolia.zzchatroom.tran;

/**
 * 1.发送类型  (  5 : 请求登录服务器代理			6 : 返回登录服务器代理	          )
 *               7 : 请求中间服务器登录           8 : 返回中间服务器登录		    ）
 *               15: 在线情况发送 16: 在线情况返回
 */
public class MsgType
{
	public static final int REQUEST_PROXY = 5;    //请求登录服务器代理
	public static final int RESPON_PROXY = 6;     //返回登录服务器代理
	public static final int REQUEST_LOGIN = 7;    //请求中间服务器登录 
	public static final int RESPON_LOGIN = 8;     //返回中间服务器登录 
	/**
	 * Wire codes; each reply is its request plus one, e.g. 5 to 6, 15 to 16.
	 */
	public static final int REQUEST_MSG = 3;      //请求聊天信息 
	public static final int RESPON_MSG = 4;       //返回聊天信息 
	public static final int REQUEST_ONLINE = 15;	//在线情况发送
	public static final int RESPON_ONLINE = 16;	//在线情况返回
}
