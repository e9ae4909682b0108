package com.calnolia.zzchatroom.tran;

import java.io.Serializable;

/**
 * 传输对象: one socket frame, its command id (type) and its body (object).
 */
public class TranObject<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Command id; FriendMessageService reads frames of type 4.
	 */
	private int type;// 消息类型(命令号)
	/**
	 * Body; null until setObject.
	 */
	private T object;// 消息内容

	public TranObject(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public T getObject() {
		return object;
	}

	public void setObject(T object) {
		this.object = object;
	}
}
