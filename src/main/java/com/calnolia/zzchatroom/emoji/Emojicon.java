package com.calnolia.zzchatroom.emoji;

import java.io.Serializable;

/**
 * One face of the emoji keyboard. emojiStr is the face code in brackets, e.g. "[c01]"; the code
 * is also the name of its drawable (c01).
 */
public class Emojicon implements Serializable {

	/**
	 * resId is an R id that can change between builds, so a serialized copy may not match.
	 */
	private final String emojiStr;
	private final int resId;

	public Emojicon(String emojiStr, int resId) {
		this.emojiStr = emojiStr;
		this.resId = resId;
	}

	public String getEmojiStr() {
		return emojiStr;
	}

	public int getResId() {
		return resId;
	}
}
