/*
 * Lazily created shared registry of activities kept in two lists: exitNoClient finishes only those
 * added with addOtherActivity, while exitClient finishes both lists.
 */
package com.priteno.qingqing.profile.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class CloseActivityClass {
	private static CloseActivityClass instance;
	private final List<Activity> activityList = new ArrayList<Activity>();
	private final List<Activity> otherActivityList = new ArrayList<Activity>();

	public static CloseActivityClass getinstance() {
		if (instance == null) {
			instance = new CloseActivityClass();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	public void addOtherActivity(Activity activity) {
		otherActivityList.add(activity);
	}

	public void exitNoClient() {
		finishAll(otherActivityList);
	}

	public void exitClient() {
		finishAll(activityList);
		finishAll(otherActivityList);
	}

	/**
	 * Skips activities already finishing, then clears the list so finished activities are no
	 * longer referenced and a later exit does not touch them.
	 */
	private void finishAll(List<Activity> list) {
		for (Activity activity : list) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		list.clear();
	}
}
