/*
 * Callback interface that receives a single TranObject for each message from the server.
 */
package com.calnolia.zzchatroom.client;

import com.calnolia.zzchatroom.tran.TranObject;

/**
 * 服务器发送过来的消息
 *
 */
public interface MessageListener {
	void Message(TranObject message);
}
