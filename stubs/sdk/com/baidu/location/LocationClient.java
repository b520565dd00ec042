// Stands in for the Baidu location SDK LocationClient. There is no Baidu location service: a fix
// is the newest last known location of Android's LocationManager providers (GPS only when the
// option opens it), handed to the listeners on the main looper, or null when there is none.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final LocationManager locationManager;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable deliver = new Runnable() {
		@Override
		public void run() {
			report();
		}
	};

	private final Runnable scan = new Runnable() {
		@Override
		public void run() {
			report();
			if (started && option.scanSpan > 0) {
				mainHandler.postDelayed(this, option.scanSpan);
			}
		}
	};

	public LocationClient(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	/** Reports one fix, then one every scanSpan ms while started. */
	public void start() {
		if (!started) {
			started = true;
			mainHandler.post(scan);
		}
	}

	public void stop() {
		started = false;
		mainHandler.removeCallbacks(scan);
		mainHandler.removeCallbacks(deliver);
	}

	/** Asks for one more fix; returns 0 when it will come, 1 when the client is not started. */
	public int requestLocation() {
		if (!started) {
			return 1;
		}
		mainHandler.post(deliver);
		return 0;
	}

	private void report() {
		if (!started) {
			return;
		}
		BDLocation location = currentFix();
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
			listener.onReceiveLocation(location);
		}
	}

	private BDLocation currentFix() {
		Location newest = null;
		for (String provider : locationManager.getAllProviders()) {
			if (!option.openGps && LocationManager.GPS_PROVIDER.equals(provider)) {
				continue;
			}
			Location fix = locationManager.getLastKnownLocation(provider);
			if (fix != null && (newest == null || fix.getTime() > newest.getTime())) {
				newest = fix;
			}
		}
		if (newest == null) {
			return null;
		}
		BDLocation location = new BDLocation();
		location.setLatitude(newest.getLatitude());
		location.setLongitude(newest.getLongitude());
		return location;
	}
}
