// Stand-in for xUtils 2 (com.lidroid.xutils), written for this project from its callers.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Shows images in views. The uri is an http(s) URL, "assets/..." (a file in the app's assets) or a
 * file path. The loading image is shown at once; the bitmap is read and decoded (scaled down to
 * the screen size) on a background thread and handed to the callback on the main thread, or the
 * failure image when it cannot be read. Decoded bitmaps are kept in a memory cache. When a view
 * is given a new uri before the old one has arrived, the old result is dropped.
 */
public class BitmapUtils {
    /**
     * Decoded bitmaps are kept only in this memory cache for the life of the process. xUtils 2
     * BitmapUtils by default also keeps downloaded images in a disk cache, so with this stub each
     * new process downloads every http image again.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "BitmapUtils");
            t.setDaemon(true);
            return t;
        }
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Context context;
    private final BitmapDisplayConfig defaultConfig = new BitmapDisplayConfig();
    private final WeakHashMap<View, String> pending = new WeakHashMap<View, String>();
    private final LruCache<String, Bitmap> memoryCache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };

    public BitmapUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    public void configDefaultLoadingImage(int resId) {
        defaultConfig.setLoadingDrawableId(resId);
    }

    public void configDefaultLoadFailedImage(int resId) {
        defaultConfig.setLoadFailedDrawableId(resId);
    }

    public void configDefaultBitmapConfig(Bitmap.Config config) {
        defaultConfig.setBitmapConfig(config);
    }

    public <T extends View> void display(T container, String uri) {
        display(container, uri, null);
    }

    public <T extends View> void display(final T container, final String uri, BitmapLoadCallBack<T> callBack) {
        final BitmapLoadCallBack<T> cb = callBack != null ? callBack : new DefaultBitmapLoadCallBack<T>();
        final BitmapDisplayConfig config = defaultConfig;
        pending.remove(container);
        if (uri == null || uri.length() == 0) {
            cb.onLoadFailed(container, uri, drawable(config.getLoadFailedDrawableId()));
            return;
        }
        Bitmap cached = memoryCache.get(uri);
        if (cached != null) {
            cb.onLoadCompleted(container, uri, cached, config, BitmapLoadFrom.MEMORY_CACHE);
            return;
        }
        Drawable loading = drawable(config.getLoadingDrawableId());
        if (loading != null) {
            if (container instanceof ImageView) {
                ((ImageView) container).setImageDrawable(loading);
            } else {
                container.setBackground(loading);
            }
        }
        pending.put(container, uri);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    bitmap = decode(read(uri, container, cb, config), config.getBitmapConfig());
                } catch (IOException | RuntimeException e) {
                    // reported below as a failed load
                }
                if (bitmap != null) {
                    memoryCache.put(uri, bitmap);
                }
                final Bitmap result = bitmap;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!uri.equals(pending.get(container))) {
                            return;
                        }
                        pending.remove(container);
                        if (result != null) {
                            cb.onLoadCompleted(container, uri, result, config, BitmapLoadFrom.URI);
                        } else {
                            cb.onLoadFailed(container, uri, drawable(config.getLoadFailedDrawableId()));
                        }
                    }
                });
            }
        });
    }

    private Drawable drawable(int resId) {
        return resId == 0 ? null : context.getResources().getDrawable(resId, null);
    }

    private <T extends View> byte[] read(final String uri, final T container, final BitmapLoadCallBack<T> cb,
                                         final BitmapDisplayConfig config) throws IOException {
        InputStream in;
        final long total;
        HttpURLConnection conn = null;
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            conn = (HttpURLConnection) new URL(uri).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (conn.getResponseCode() >= 300) {
                conn.disconnect();
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + uri);
            }
            total = conn.getContentLengthLong();
            in = conn.getInputStream();
        } else if (uri.startsWith("assets/")) {
            total = -1;
            in = context.getAssets().open(uri.substring("assets/".length()));
        } else {
            total = -1;
            in = new FileInputStream(uri.startsWith("file://") ? uri.substring("file://".length()) : uri);
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) != -1; ) {
                buf.write(b, 0, n);
                if (conn != null) {
                    final long current = buf.size();
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            if (uri.equals(pending.get(container))) {
                                cb.onLoading(container, uri, config, total, current);
                            }
                        }
                    });
                }
            }
        } finally {
            in.close();
            if (conn != null) {
                conn.disconnect();
            }
        }
        return buf.toByteArray();
    }

    /** Decodes, halving the size until the image fits the larger screen side. */
    private Bitmap decode(byte[] data, Bitmap.Config bitmapConfig) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int max = Math.max(dm.widthPixels, dm.heightPixels);
        int sample = 1;
        while (max > 0 && (opts.outWidth / sample > max || opts.outHeight / sample > max)) {
            sample *= 2;
        }
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        opts.inPreferredConfig = bitmapConfig;
        return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
    }
}
