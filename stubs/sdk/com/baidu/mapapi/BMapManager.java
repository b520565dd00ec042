// Stands in for the Baidu map SDK BMapManager (engine start-up and key check). There is no map
// engine or key server here: it keeps the key and whether the engine is started.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {

	private String key;
	private boolean started;

	public BMapManager(Context context) {
	}

	/** Keeps the key; an empty key cannot be used and gives false. The listener is never called. */
	public boolean init(String key, MKGeneralListener listener) {
		this.key = key;
		return key != null && key.length() > 0;
	}

	/** Starts only with a usable key. */
	public boolean start() {
		started = key != null && key.length() > 0;
		return started;
	}

	public boolean stop() {
		boolean wasStarted = started;
		started = false;
		return wasStarted;
	}
}
