/*
 * Wraps one string TranObject so it can be passed as an event; the setter replaces it.
 */
package com.calnolia.zzchatroom.tran;

/**
 * 更新聊天室页面
 */
public class MessageEvent {
	private TranObject<String> object;

	public MessageEvent(TranObject<String> object) {
		super();
		this.object = object;
	}

	public TranObject<String> getObject() {
		return object;
	}

	public void setObject(TranObject<String> object) {
		this.object = object;
	}

}
