package com.calnolia.zzchatroom.util;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts another installed app.
 */
public class OpenAppUtil {

	/** Starts the launcher screen of packageName; false when that app is not installed. */
	public static boolean openPackage(Activity activity, String packageName) {
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
		// Also null when the package is installed but has no launcher screen.
		if (intent == null) {
			return false;
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
		return true;
	}
}
