/*
 * Receives an activity result as the request code, the result code and the returned Intent.
 */
package com.calnolia.zzchatroom.interfaces;

import android.content.Intent;

public interface OnTabActivityResultListener {
	void onResult(int requestCode, int resultCode, Intent data);
}
