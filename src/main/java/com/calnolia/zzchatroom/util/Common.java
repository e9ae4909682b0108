package com.calnolia.zzchatroom.util;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * Intents that open a local file in another app.
 */
public class Common {

	/** ACTION_VIEW intent for the file, typed by its extension ("*&#47;*" when unknown). */
	public static Intent openFile(String filePath) {
		// Lowercased because MimeTypeMap lookups are case-sensitive; "JPG" would find nothing.
		String ext = FileUtil.getFileFormat(filePath).toLowerCase(Locale.ENGLISH);
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Lets a non-activity context start the intent.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(filePath)), type == null ? "*/*" : type);
		return intent;
	}
}
