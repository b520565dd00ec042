// Stands in for Google Play services' availability check. There is no Play services APK here; the
// map stand-ins in com.google.android.gms.maps need none, so the check reports success.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

	/** The result code for "services present and usable". */
	static final int SUCCESS = 0;

	public static int isGooglePlayServicesAvailable(Context context) {
		return SUCCESS;
	}
}
