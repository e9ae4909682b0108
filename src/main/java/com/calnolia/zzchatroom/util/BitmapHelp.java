/*
 * Keeps a single BitmapUtils image loader, built on the first getBitmapUtils call and returned to
 * every later caller.
 */
package com.calnolia.zzchatroom.util;

import android.content.Context;

import com.lidroid.xutils.BitmapUtils;

public class BitmapHelp {

    private BitmapHelp() {

    }

    private static BitmapUtils bitmapUtils;

    public static BitmapUtils getBitmapUtils(Context appContext) {
        if (bitmapUtils == null) {
            bitmapUtils = new BitmapUtils(appContext);
        }
        return bitmapUtils;

    }
}
