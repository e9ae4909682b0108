package com.calnolia.zzchatroom.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.Foreground;

/**
 * 系统信息: device id and model, OS version, app version and foreground state.
 */
public class SystemUtils {

	/** 设备标识 (ANDROID_ID) */
	public static String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	private static PackageInfo getPackageInfo() {
		try {
			// AppContext.context must be set before any of these version methods are called.
			return AppContext.context.getPackageManager().getPackageInfo(AppContext.context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// An empty PackageInfo gives a null versionName and versionCode 0 instead of an
			// exception.
			return new PackageInfo();
		}
	}

	public static String getVersionName() {
		String name = getPackageInfo().versionName;
		return name == null ? "" : name;
	}

	public static int getVersionCode() {
		return getPackageInfo().versionCode;
	}

	/** 1 when no screen of the app is started (app in the background), else 0. */
	public static int getIsBackground() {
		Foreground foreground = Foreground.get();
		// No Foreground instance yet counts as background.
		return foreground == null || foreground.isBackground() ? 1 : 0;
	}
}
