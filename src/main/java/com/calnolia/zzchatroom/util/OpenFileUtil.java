package com.calnolia.zzchatroom.util;

import android.content.Context;
import android.widget.Toast;

/**
 * 打开文件: hands a downloaded file to an app that can show it.
 */
public class OpenFileUtil {

	/**
	 * Any failure to start the viewer ends in a toast and is never thrown.
	 */
	public static void openFile(Context context, String filePath) {
		try {
			context.startActivity(Common.openFile(filePath));
		} catch (Exception e) {
			// no app for this type, or the file Uri is refused
			Toast.makeText(context, "没有可以打开该文件的应用", Toast.LENGTH_SHORT).show();
		}
	}
}
