package com.calnolia.zzchatroom;

import android.widget.ImageView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * android-gif-drawable decodes GIFs in native code built for Android, which does not load on the JVM:
 * under Robolectric a GifImageView shows a drawable resource as a plain ImageView does.
 */
@Implements(className = "pl.droidsonroids.gif.GifViewUtils", isInAndroidSdk = false)
public class GifShadow {
    @Implementation
    protected static boolean setResource(ImageView view, boolean isSrc, int resId) {
        // Returning false reports the resource as not handled as a GIF, so the view sets it the
        // ImageView way.
        return false;
    }
}
