/*
 * A lazily created single instance keeps the registered activities in order. exit finishes each
 * one and empties the list, so a later exit touches none of them.
 */
package com.jaldetec.teddydiary_free;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * Holds the app's open activities, so that Exit can finish them all.
 */
public class MyApplication {
	private static MyApplication instance = null;
	private List<Activity> mActivityList = new LinkedList<Activity>();

	private MyApplication() {
	}

	public static MyApplication getInstance() {
		if (instance == null) {
			instance = new MyApplication();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		mActivityList.add(activity);
	}

	public void exit() {
		for (Activity activity : mActivityList) {
			activity.finish();
		}
		// Clearing the list drops the references to the finished activities.
		mActivityList.clear();
	}
}
