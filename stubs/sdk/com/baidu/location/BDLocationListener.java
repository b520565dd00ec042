// Stands in for the Baidu location SDK callback, called by the stand-in LocationClient on the main
// looper with each fix (null when there is none).
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
