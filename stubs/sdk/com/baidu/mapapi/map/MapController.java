// Stands in for the Baidu map SDK MapController: sets the centre and zoom level kept by the
// stand-in MapView, which reports each move to its listener. Moves happen at once; nothing is animated.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** The stand-in takes no touches; taps are simulated through ItemizedOverlay.tap. */
	public void enableClick(boolean enabled) {
	}

	public void setZoom(float zoomLevel) {
		mapView.setZoomLevel(zoomLevel);
	}

	public void setCenter(GeoPoint point) {
		mapView.setCenter(point);
	}

	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}
}
