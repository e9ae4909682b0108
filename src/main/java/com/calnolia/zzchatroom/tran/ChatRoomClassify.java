/*
 * Room category codes; the heartbeat sends "2" or "3" as ct.
 */
package com.calnolia.zzchatroom.tran;

/**
 * 2.在线聊天室分类：
 */
public class ChatRoomClassify
{
	public static final String MAJOR = "2"; // 专业
	public static final String DRAWING = "3"; // 制图
}
