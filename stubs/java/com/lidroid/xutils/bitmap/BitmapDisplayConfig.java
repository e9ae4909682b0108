// Stand-in for xUtils 2 (com.lidroid.xutils), written for this project from its callers.
package com.lidroid.xutils.bitmap;

import android.graphics.Bitmap;

/** How BitmapUtils shows an image: loading and failure drawables (resource ids) and decode config. */
public class BitmapDisplayConfig {
    private int loadingDrawableId;
    private int loadFailedDrawableId;
    /**
     * ARGB_8888 here; xUtils defaults to RGB_565.
     */
    private Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

    public int getLoadingDrawableId() {
        return loadingDrawableId;
    }

    public void setLoadingDrawableId(int loadingDrawableId) {
        this.loadingDrawableId = loadingDrawableId;
    }

    public int getLoadFailedDrawableId() {
        return loadFailedDrawableId;
    }

    public void setLoadFailedDrawableId(int loadFailedDrawableId) {
        this.loadFailedDrawableId = loadFailedDrawableId;
    }

    public Bitmap.Config getBitmapConfig() {
        return bitmapConfig;
    }

    public void setBitmapConfig(Bitmap.Config bitmapConfig) {
        this.bitmapConfig = bitmapConfig;
    }
}
