package com.calnolia.zzchatroom.tran;

/**
 * 传输类型
 */
public enum TranObjectType
{
	// --------------------------------------------
	GETPROXY, // 获取服务器代理操作
	REGISTER, // 注册操作
	LOGIN, // 登录操作
	LOGOUT, // 登出操作
	FRIENDLOGIN, // 好友登录通知
	FRIENDLOGOUT, // 好友登出通知
	MESSAGE, // 传输的是消息
	GETMESSAGE, // 请求服务器端传送消息
	// --------------------------------------------
	UNCONNECTED, // 没有联接服务器
	// --------------------------------------------
	FILE, // 传输文件
	REFRESH, // 在线情况刷新

	/**
	 * Add new values at the end so existing constants keep their ordinals.
	 */
	IMGOK, IMGGIF
}
