/*
 * Holds the process's single map engine. The first getInstance creates it and initialises it with
 * the application context, and later calls return the same instance whatever context they pass.
 * Network and key errors reported by the engine are only logged, with no retry.
 */
package cn.ixdator.com.c88.tool;

import android.content.Context;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;

/**
 * Starts the Baidu map engine once for the app; a map screen gets it before it inflates its
 * MapView, starts it in onResume and stops it in onPause.
 */
public class BaiduMapManager {
	/** The app's key for the Baidu map engine. */
	private static final String MAP_KEY = "c88-baidu-map";

	/**
	 * Set by the constructor, so it is null until the first getInstance.
	 */
	public static BMapManager mBMapManager;
	private static BaiduMapManager sInstance;

	private BaiduMapManager(Context context) {
		// Using the application context keeps the engine from holding on to the screen that first
		// asked for it.
		mBMapManager = new BMapManager(context.getApplicationContext());
		mBMapManager.init(MAP_KEY, new MKGeneralListener() {
			@Override
			public void onGetNetworkState(int error) {
				YoliBLog.e("baidu map network error " + error);
			}

			@Override
			public void onGetPermissionState(int error) {
				YoliBLog.e("baidu map key refused: " + error);
			}
		});
	}

	/**
	 * synchronized so that two threads cannot each create an engine.
	 */
	public static synchronized BaiduMapManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new BaiduMapManager(context);
		}
		return sInstance;
	}

	public void startMap() {
		mBMapManager.start();
	}

	public void stopMap() {
		mBMapManager.stop();
	}
}
