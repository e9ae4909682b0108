package com.calnolia.zzchatroom.util;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Locale;

/**
 * 文件工具: names, extensions, sizes and icons of local files, and file paths of content Uris.
 */
public class FileUtil {

	/** 文件是否存在 */
	public static boolean isFileExist(String path) {
		return path != null && new File(path).exists();
	}

	/** 文件名: the part after the last '/' */
	public static String getFileName(String path) {
		// Without a '/', lastIndexOf gives -1 and the whole path is returned.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** 文件扩展名 without the dot, "" when there is none */
	public static String getFileFormat(String path) {
		String name = getFileName(path);
		int dot = name.lastIndexOf('.');
		// "a.tar.gz" gives "gz". Only the file name is searched, so a dot in a folder name is
		// ignored.
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	/** 文件大小(字节) */
	public static long getFileSize(String path) {
		return new File(path).length();
	}

	/** 文件大小文字, e.g. "512B", "1.5KB", "2.25MB" */
	public static String getFileSize(long size) {
		// At most two decimals, trailing zeros dropped: 1536 gives "1.5KB". Units step by 1024.
		DecimalFormat df = new DecimalFormat("0.##");
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return df.format(size / 1024.0) + "KB";
		} else if (size < 1024L * 1024 * 1024) {
			return df.format(size / (1024.0 * 1024)) + "MB";
		}
		return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
	}

	/** 文件图标名 for an extension: the icon is read from assets/fileicon/&lt;name&gt;.png */
	public static String getFileIco(String format) {
		// null or an unknown extension maps to "other".
		String f = format == null ? "" : format.toLowerCase(Locale.ENGLISH);
		switch (f) {
			case "doc":
			case "docx":
			case "wps":
				return "doc";
			case "xls":
			case "xlsx":
			case "et":
				return "xls";
			case "ppt":
			case "pptx":
				return "ppt";
			case "pdf":
				return "pdf";
			case "txt":
			case "log":
				return "txt";
			case "zip":
			case "rar":
			case "7z":
			case "gz":
				return "zip";
			case "jpg":
			case "jpeg":
			case "png":
			case "gif":
			case "bmp":
				return "img";
			case "mp3":
			case "wav":
			case "amr":
			case "aac":
				return "audio";
			case "mp4":
			case "avi":
			case "3gp":
			case "rmvb":
			case "mkv":
				return "video";
			case "apk":
				return "apk";
			default:
				return "other";
		}
	}

	/** Opens an HTTP GET on the url and returns the response body. */
	public static InputStream getImageStream(String path) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
		// 5 s to connect and 10 s per read; a slower server throws SocketTimeoutException. The
		// caller closes the stream.
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		conn.setRequestMethod("GET");
		return conn.getInputStream();
	}

	/** 文件路径 of a file:// or MediaStore content:// Uri, null when it has none */
	public static String getPath(Activity activity, Uri uri) {
		// file Uris carry the path themselves. Other Uris are looked up by their DATA column.
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = activity.getContentResolver().query(uri,
				new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
		if (cursor != null) {
			// No row means null.
			if (cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
			}
			cursor.close();
		}
		return path;
	}

	/** MediaStore content Uri of an image file, or its file:// Uri when the media store has no row. */
	public static Uri filePathToUri(Activity activity, String path) {
		Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?",
				new String[]{path}, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							String.valueOf(cursor.getLong(0)));
				}
			} finally {
				cursor.close();
			}
		}
		// Falls back to a file Uri when there is no cursor or no row.
		return Uri.fromFile(new File(path));
	}
}
