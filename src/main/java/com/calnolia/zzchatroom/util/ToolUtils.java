package com.calnolia.zzchatroom.util;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.Toast;

import com.calnolia.zzchatroom.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 下载工具: the app's folders on external storage, downloads of chat images and file targets.
 */
public class ToolUtils {

	/**
	 * Evaluated once when the class loads; all three folders hang off this root.
	 */
	private static final String ROOT = Environment.getExternalStorageDirectory() + "/zzchatroom/";
	/** 下载文件目录 */
	public static final String FILE_PATH_SDCARD = ROOT + "file/";
	/** 图片目录(拍照、下载的原图) */
	public static final String IMAGE_PATH_SDCARD = ROOT + "image/";
	/** 图片缓存目录 */
	public static final String IMAGE_PATH = ROOT + "cache/";

	public static void showToast(Activity activity, String msg) {
		Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
	}

	/** A new, not yet existing path for a downloaded image; null when the folder cannot be made. */
	public static String createNewDownloadFile() {
		// The nanoTime remainder adds up to five digits, which makes a name clash between two
		// downloads in the same second unlikely.
		return createNewDownloadFile(IMAGE_PATH_SDCARD, "IMG_"
				+ new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date()) + "_"
				+ System.nanoTime() % 100000 + ".jpg");
	}

	/** Path of fileName in the download folder (the folder is created); null when it cannot be. */
	public static String createNewDownloadFile(String fileName) {
		return createNewDownloadFile(FILE_PATH_SDCARD, fileName);
	}

	private static String createNewDownloadFile(String dir, String fileName) {
		File folder = new File(dir);
		if (!folder.exists() && !folder.mkdirs()) {
			return null;
		}
		// dir always ends in '/', so plain concatenation forms the path.
		return dir + fileName;
	}

	/**
	 * Downloads an image to path. src is a full URL or a chat-server path such as
	 * "filehandle.aspx?act=getimg&amp;sid=..." (entities allowed). Returns whether it worked.
	 */
	public static boolean downloadImage(String src, String path) {
		// Entities are undone first, so a query written with "&amp;sid=" reaches the server as
		// "&sid=".
		String url = src.replace("&amp;", "&");
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			// A relative path is put under the host's /chatroom/ folder over plain HTTP. A leading
			// slash is dropped so it is not doubled.
			url = "http://" + AppContext.hostUrl + "/chatroom/" + (url.startsWith("/") ? url.substring(1) : url);
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			File file = new File(path);
			File parent = file.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			in = FileUtil.getImageStream(url);
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// A zero-length download counts as failure.
			return file.length() > 0;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** {width, height} of an image file, {-1, -1} when it cannot be decoded. */
	public static int[] getBitmapWidthHeight(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Reads only the header, so no pixel memory is allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// A failed decode leaves outWidth and outHeight at -1. Testing <= 0 also covers zero-size
		// images.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return new int[]{-1, -1};
		}
		return new int[]{options.outWidth, options.outHeight};
	}
}
