// Stands in for the Baidu map SDK engine listener. The stand-in BMapManager has no network or key
// server, so it never reports through it; it is here for the app's BMapManager.init call.
package com.baidu.mapapi;

public interface MKGeneralListener {
	void onGetNetworkState(int error);

	void onGetPermissionState(int error);
}
