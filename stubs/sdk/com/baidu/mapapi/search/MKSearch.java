// Stands in for the Baidu search SDK MKSearch. There is no route server: a driving search answers,
// on the main looper, with one plan holding one straight route from the start point to the end
// point, or with an error when either point is missing. A search made before init is not answered.
package com.baidu.mapapi.search;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;

public class MKSearch {

	/** The error passed to the listener when a plan node has no point. */
	static final int ERROR_NO_POINT = 4;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private MKSearchListener listener;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		this.listener = listener;
		return true;
	}

	/**
	 * The answer goes to the listener registered by init; before init nothing is searched. Returns
	 * 0 when both points are given and init has run, else -1.
	 */
	public int drivingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		final MKSearchListener listener = this.listener;
		if (listener == null) {
			return -1;
		}
		final boolean ok = start != null && start.pt != null && end != null && end.pt != null;
		final MKDrivingRouteResult result = ok ? new MKDrivingRouteResult(start, end) : null;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onGetDrivingRouteResult(result, ok ? 0 : ERROR_NO_POINT);
			}
		});
		return ok ? 0 : -1;
	}
}
