// Stands in for the Google Maps SDK BitmapDescriptor. No image is made: it only names the hue of a
// default marker.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	private final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}
}
