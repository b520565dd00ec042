// Stands in for the Google Maps SDK BitmapDescriptorFactory: default markers are described by
// their hue (degrees on the colour wheel), with no art drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	public static final float HUE_AZURE = 210.0f;

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(hue);
	}
}
