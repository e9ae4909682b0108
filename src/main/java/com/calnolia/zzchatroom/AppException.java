package com.calnolia.zzchatroom;

import android.util.Log;

/**
 * 应用程序异常: its handler logs every uncaught exception and then hands it on to the default
 * handler that was installed before it (which normally ends the process).
 */
public class AppException extends Exception implements Thread.UncaughtExceptionHandler {
	private static final long serialVersionUID = 1L;
	private static final String TAG = "AppException";

	private final Thread.UncaughtExceptionHandler previousHandler;

	private AppException() {
		// The handler installed before this one is captured here, so this object must be built
		// before it is installed as the default, or it would capture itself.
		this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	/** 获取APP异常崩溃处理对象 */
	public static AppException getAppExceptionHandler() {
		return new AppException();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "uncaught exception in thread " + thread.getName(), ex);
		// Passing the exception on lets the earlier handler end the process as before; with no
		// earlier handler it is only logged.
		if (previousHandler != null && previousHandler != this) {
			previousHandler.uncaughtException(thread, ex);
		}
	}
}
