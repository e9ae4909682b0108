package com.calnolia.zzchatroom;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * 前后台监听: counts the started activities of the app; the app is in the foreground while at
 * least one of them is started.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

	private static Foreground instance;
	private int started;

	/** 注册前后台监听 */
	public static Foreground init(AppContext application) {
		// Only the first call registers, so calling init again does not count every start twice.
		if (instance == null) {
			instance = new Foreground();
			application.registerActivityLifecycleCallbacks(instance);
		}
		return instance;
	}

	/** The instance registered by init, or null before init. */
	public static Foreground get() {
		return instance;
	}

	public synchronized boolean isForeground() {
		// Synchronized with the callbacks, so a reader on another thread sees the latest count.
		return started > 0;
	}

	public boolean isBackground() {
		return !isForeground();
	}

	@Override
	public synchronized void onActivityStarted(Activity activity) {
		started++;
	}

	@Override
	public synchronized void onActivityStopped(Activity activity) {
		// The floor at zero keeps a stop with no counted start from driving the count negative.
		if (started > 0) {
			started--;
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
