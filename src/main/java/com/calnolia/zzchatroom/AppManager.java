package com.calnolia.zzchatroom;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用程序Activity管理类: keeps the activities that are alive (created, not destroyed), the ones in
 * front (resumed, not paused) and the ones added explicitly, so that all of them can be finished
 * at once and the visible one can be found.
 */
public class AppManager {

	private static AppManager instance;

	private final List<Activity> activityStack = new ArrayList<Activity>();
	private final List<Activity> aliveActivities = new ArrayList<Activity>();
	private final List<Activity> frontActivities = new ArrayList<Activity>();

	private AppManager() {
	}

	/** 单一实例 */
	public static synchronized AppManager getAppManager() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	/** 添加Activity到堆栈 */
	public synchronized void addActivity(Activity activity) {
		// Duplicates are ignored, so an activity appears at most once in this list.
		if (!activityStack.contains(activity)) {
			activityStack.add(activity);
		}
	}

	public synchronized void addAliveActivity(Activity activity) {
		// Same rule as activityStack: one entry per activity.
		if (!aliveActivities.contains(activity)) {
			aliveActivities.add(activity);
		}
	}

	public synchronized void removeAliveActivity(Activity activity) {
		aliveActivities.remove(activity);
		frontActivities.remove(activity);
		// A destroyed activity leaves all three lists, so nothing here keeps a reference to it.
		activityStack.remove(activity);
	}

	public synchronized void addFrontActivity(Activity activity) {
		// Removing before adding moves an activity that resumes again to the end, so the last
		// entry is always the latest resumed.
		frontActivities.remove(activity);
		frontActivities.add(activity);
	}

	public synchronized void removeFrontActivity(Activity activity) {
		frontActivities.remove(activity);
	}

	/** 当前显示的Activity: the last resumed one, else the last created one still alive, else null */
	public synchronized Activity currentVisibleActivity() {
		if (!frontActivities.isEmpty()) {
			return frontActivities.get(frontActivities.size() - 1);
		}
		if (!aliveActivities.isEmpty()) {
			return aliveActivities.get(aliveActivities.size() - 1);
		}
		return null;
	}

	/** 结束所有Activity */
	public synchronized void finishAllActivity() {
		// The copy holds the alive activities first, then explicitly added ones not already
		// present, so each is finished once.
		List<Activity> all = new ArrayList<Activity>(aliveActivities);
		for (Activity activity : activityStack) {
			if (!all.contains(activity)) {
				all.add(activity);
			}
		}
		for (Activity activity : all) {
			// Activities already finishing are skipped so finish is not called on them again.
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		// The lists are cleared at once instead of waiting for each activity's destroy callback.
		activityStack.clear();
		aliveActivities.clear();
		frontActivities.clear();
	}
}
