package com.calnolia.zzchatroom.util;

import android.net.Uri;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 拍照保存位置.
 */
public class CameraPhotoUtil {

	/** file:// Uri of a new "IMG_yyyyMMdd_HHmmss.jpg" in the image folder (created if needed). */
	public static Uri getOutputMediaFileUri() {
		File dir = new File(ToolUtils.IMAGE_PATH_SDCARD);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// Locale.ENGLISH keeps the digits ASCII in any device locale. Names are unique to the
		// second only.
		String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date()) + ".jpg";
		return Uri.fromFile(new File(dir, name));
	}
}
