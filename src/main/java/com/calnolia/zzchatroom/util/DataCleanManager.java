package com.calnolia.zzchatroom.util;

import android.content.Context;

import java.io.File;

/**
 * 清除缓存: deletes the files below the app's cache, database or a given folder (the folders
 * themselves stay).
 */
public class DataCleanManager {

	/** 清除本应用内部缓存(/data/data/pkg/cache) */
	public static void cleanInternalCache(Context context) {
		deleteFilesIn(context.getCacheDir());
	}

	/** 清除本应用所有数据库(/data/data/pkg/databases) */
	public static void cleanDatabases(Context context) {
		deleteFilesIn(new File(context.getApplicationInfo().dataDir, "databases"));
	}

	/** 清除自定义路径下的文件 */
	public static void cleanCustomCache(String filePath) {
		deleteFilesIn(new File(filePath));
	}

	private static void deleteFilesIn(File directory) {
		// A missing folder, or a plain file, lists as null, and nothing is deleted.
		File[] files = directory == null ? null : directory.listFiles();
		if (files == null) {
			return;
		}
		for (File item : files) {
			// A subfolder is emptied first because File.delete fails on a non-empty directory.
			// Only the top folder stays.
			if (item.isDirectory()) {
				deleteFilesIn(item);
			}
			item.delete();
		}
	}
}
