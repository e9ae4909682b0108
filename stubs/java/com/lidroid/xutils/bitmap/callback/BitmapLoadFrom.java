// Stand-in for xUtils 2 (com.lidroid.xutils), written for this project from its callers.
package com.lidroid.xutils.bitmap.callback;

/** Where BitmapUtils got a bitmap: its memory cache, or the uri itself. */
public enum BitmapLoadFrom {
    /**
     * xUtils also has DISK_CACHE.
     */
    MEMORY_CACHE, URI
}
