package com.calnolia.zzchatroom.emoji;

import android.view.View;

/**
 * Clicks on the emoji keyboard: a face, or the delete button.
 */
public interface OnEmojiClickListener {

	void onEmojiClick(Emojicon emojicon);

	/**
	 * v is the delete button. Removing text from the input is up to the listener.
	 */
	void onDeleteButtonClick(View v);
}
