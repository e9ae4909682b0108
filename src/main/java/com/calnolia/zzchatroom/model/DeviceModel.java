/*
 * Reads device facts from the app context on each call: screen width in pixels, whether an active
 * network is connected or connecting, and whether the screen size class is large or above.
 */
package com.calnolia.zzchatroom.model;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import com.calnolia.zzchatroom.AppContext;

/**
 * 设备信息: screen size, network state and whether the device is a tablet.
 */
public class DeviceModel {
    private Context mContext;

    public DeviceModel(AppContext context) {
        mContext = context;
    }

    /** 屏幕尺寸(像素) */
    public ScreenSize getScreenSize() {
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // Only the width is kept; ScreenSize has no height.
        return new ScreenSize(dm.widthPixels);
    }

    /** 网络是否可用 */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
        // A network still connecting counts as available; a missing ConnectivityManager or no
        // active network gives false.
        return ni != null && ni.isConnectedOrConnecting();
    }

    /** 是否平板: screen size class large or bigger */
    public boolean isTablet() {
        // The masked size values run from small to xlarge, so >= LARGE also takes xlarge screens.
        return (mContext.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static class ScreenSize {
        private final int widthPix;

        public ScreenSize(int widthPix) {
            this.widthPix = widthPix;
        }

        public int getWidthPix() {
            return widthPix;
        }
    }
}
