/*
 * Runs once per process before any activity is created, loading the saved settings through
 * Utility, and exposes one static list of activities shared across the app.
 */
package cn.ixdator.com.c88;

import android.app.Activity;
import android.app.Application;

import cn.ixdator.com.c88.tool.Utility;

import java.util.ArrayList;
import java.util.List;

/** Loads the settings; holds the application-wide activity stack. */
public class AppMakerApplication extends Application {
	public static List<Activity> activityStack = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		Utility.loadSettings(this);
	}
}
