// Stands in for the Baidu map SDK map-state callback. The stand-in MapView calls onMapMoveFinish
// after a (simulated) user move; it renders nothing, so the other calls never come.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public interface MKMapViewListener {
	void onMapMoveFinish();

	void onMapLoadFinish();

	void onMapAnimationFinish();

	void onGetCurrentMap(Bitmap bitmap);

	void onClickMapPoi(MapPoi poi);
}
