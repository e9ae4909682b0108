package com.calnolia.zzchatroom.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 图片处理: prepares a picked picture for upload (same rules as EverySettingActivity.scal).
 */
public class PhotoOperate {
	/**
	 * 0x32000 is 204800 bytes, which is 200 × 1024.
	 */
	private static final int UPLOAD_SIZE_LIMIT = 0x32000;// 200K
	private final Activity activity;

	public PhotoOperate(Activity activity) {
		this.activity = activity;
	}

	/**
	 * GIFs are returned as they are; a picture of 200K or more is decoded at a smaller sample size
	 * and re-encoded as JPEG (quality 50) into a cache file; a smaller one is copied there.
	 */
	public File scal(Uri fileUri) throws IOException {
		String path = FileUtil.getPath(activity, fileUri);
		if (path == null) {
			throw new IOException("No file path for " + fileUri);
		}
		File source = new File(path);
		// GIFs skip re-encoding, because a JPEG would keep only the first frame.
		if (path.toLowerCase(Locale.ENGLISH).endsWith(".gif")) {
			return source;
		}
		// The temp file is created before the size check, so every non-GIF path returns a fresh
		// cache file.
		File outputFile = File.createTempFile("IMG_"
				+ new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date()), ".jpg",
				activity.getCacheDir());
		long fileSize = source.length();
		if (fileSize >= UPLOAD_SIZE_LIMIT) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Pixels shrink with the square of the sample size, so it is the rounded square root
			// of the size ratio. An 800K file gives a ratio of 4, sqrt 2, and halves each side.
			options.inSampleSize = (int) (Math.sqrt((double) fileSize / UPLOAD_SIZE_LIMIT) + 0.5);
			Bitmap bitmap = BitmapFactory.decodeFile(path, options);
			if (bitmap == null) {
				// Removes the empty temp file so a failed decode leaves nothing in the cache.
				outputFile.delete();
				throw new IOException("Cannot decode " + path);
			}
			FileOutputStream fos = new FileOutputStream(outputFile);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
			} finally {
				fos.close();
				bitmap.recycle();
			}
		} else {
			InputStream in = new FileInputStream(source);
			OutputStream out = new FileOutputStream(outputFile);
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				in.close();
				out.close();
			}
		}
		return outputFile;
	}
}
