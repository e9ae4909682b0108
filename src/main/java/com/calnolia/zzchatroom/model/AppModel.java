/*
 * Wraps a Context to read this app's package metadata and preferences and to reset local data.
 * getVersion and getPackageInfo query the PackageManager for the app's own package. getUserId
 * builds a readable device label from Build fields and the version name. isExistNewDataBase flips
 * a one-time flag in the setting preferences. updateDataBase clears the databases and resets the
 * saveUser and chatVersion preferences. No call order between these methods is enforced here.
 */
package com.calnolia.zzchatroom.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.calnolia.zzchatroom.util.DataCleanManager;
import com.calnolia.zzchatroom.util.SharePreferenceUtil;

public class AppModel {
    private Context mContext;

    public AppModel(Context context) {
        mContext = context;
    }

    public String getVersion() {
        PackageManager pmManager = mContext.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pmManager.getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String version = packageInfo.versionName;
        return version;
    }

    public PackageInfo getPackageInfo() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace(System.err);
        }
        // Returning an empty PackageInfo means callers never receive null when the lookup fails.
        if (packageInfo == null) {
            packageInfo = new PackageInfo();
        }

        return packageInfo;
    }

    /**
     * 首次调用时返回true，并记录标记，之后返回false
     */
    public boolean isExistNewDataBase() {
        boolean result = false;

        SharedPreferences preferences = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
        // A missing key reads as true. So only the first call on a fresh install, or after the
        // setting file is cleared, returns true.
        result = preferences.getBoolean("isNewDBUtil", true);
        SharedPreferences.Editor editor = preferences.edit();
        if (result) {
            editor.putBoolean("isNewDBUtil", false);
            // commit writes synchronously, so the flag is stored before the method returns and a
            // second call sees false.
            editor.commit();
        }

        return result;
    }

    /**
     * 返回由设备品牌、型号和版本号组成的标识
     */
    public String getUserId() {
        String userId = null;
        // Joins brand and model with the first separator, appends the version name after the
        // second separator, and ends with a fixed suffix.
        userId = Build.BRAND + "————" + Build.MODEL + "----" + getVersion() + " 正式";
        return userId;
    }

    /**
     * 删除数据库中的信息
     */
    public void updateDataBase() {

        Log.e("AppContext:", "存在旧的数据库,删除数据库，重新创建");
        // 1.先删除
        DataCleanManager.cleanDatabases(mContext);

        // 2 初始化第一次登陆字段
        SharePreferenceUtil spUtil = new SharePreferenceUtil(mContext, "saveUser");

        spUtil.setIsFirst(true);

        // 3. 初始化聊天版本version 为 ""
        SharePreferenceUtil cvUtil = new SharePreferenceUtil(mContext, "chatVersion");
        // Both chat version fields are set to empty strings rather than removed from the
        // chatVersion preferences.
        cvUtil.setCvMajor("");
        cvUtil.setCvDrawing("");
    }
}
