// Stand-in for xUtils 2 (com.lidroid.xutils), written for this project from its callers.
package com.lidroid.xutils.bitmap.callback;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;

/** Receives the outcome of BitmapUtils.display on the main thread. */
public abstract class BitmapLoadCallBack<T extends View> {

    /** Download progress of an http(s) image; total is -1 when unknown. */
    public void onLoading(T container, String uri, BitmapDisplayConfig config, long total, long current) {
    }

    public abstract void onLoadCompleted(T container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from);

    /** drawable is the configured failure image, or null when none is set. */
    public abstract void onLoadFailed(T container, String uri, Drawable drawable);
}
