/*
 * Shows short or long toasts with the application context from any thread: on the main thread the
 * toast appears at once, and from another thread it is posted to the main looper and shown later.
 */
package com.calnolia.zzchatroom.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.calnolia.zzchatroom.AppContext;

/**
 * Toasts shown with the application context, from any thread.
 */
public class ToastUtil {

	public static void showShort(String msg) {
		show(msg, Toast.LENGTH_SHORT);
	}

	public static void showLong(String msg) {
		show(msg, Toast.LENGTH_LONG);
	}

	private static void show(final String msg, final int duration) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(AppContext.context, msg, duration).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(AppContext.context, msg, duration).show();
				}
			});
		}
	}
}
