// Stand-in for Google Analytics v3's EasyTracker: one Tracker for the whole app.
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker extends Tracker {
	private static EasyTracker sInstance;

	/**
	 * Context unused; the real one reads analytics.xml.
	 */
	public static synchronized EasyTracker getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new EasyTracker();
		}
		return sInstance;
	}
}
