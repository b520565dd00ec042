// Stands in for the Baidu map SDK Projection. It maps a pixel of the stand-in MapView to a point
// with a Web-Mercator-like scale (256 px per world width at level 0, doubling per level), taken
// locally around the map centre.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class Projection {

	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	public GeoPoint fromPixels(int x, int y) {
		GeoPoint center = mapView.getMapCenter();
		double degreesPerPixel = 360.0 / (256 * Math.pow(2, mapView.getZoomLevel()));
		double lat = center.getLatitudeE6() / 1E6;
		double lng = center.getLongitudeE6() / 1E6;
		double dLng = (x - mapView.getWidth() / 2.0) * degreesPerPixel;
		double dLat = (mapView.getHeight() / 2.0 - y) * degreesPerPixel * Math.cos(Math.toRadians(lat));
		return new GeoPoint((int) ((lat + dLat) * 1E6), (int) ((lng + dLng) * 1E6));
	}
}
