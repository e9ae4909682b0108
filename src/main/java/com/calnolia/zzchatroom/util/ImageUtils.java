package com.calnolia.zzchatroom.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmaps from local files.
 */
public class ImageUtils {

	/** The decoded image file, null when it cannot be decoded. */
	public static Bitmap getBitmapByPath(String filePath) {
		// Decodes at full resolution, with no sample size applied.
		return BitmapFactory.decodeFile(filePath);
	}
}
