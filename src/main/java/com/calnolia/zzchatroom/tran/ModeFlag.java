/*
 * Module flags; the heartbeat passes ZZCHAT0001 to encryption and sets it as markCurrent.
 */
package com.calnolia.zzchatroom.tran;

/**
 * 2.模块标示
 */
public class ModeFlag
{
	public static final String ZZLOGIN001 = "ZZLOGIN001";			//登陆
	public static final String ZZCHAT0001 = "ZZCHAT0001";			//聊天室
	public static final String ZRESOURCES = "ZRESOURCES";           //上传文件
}
