// Stands in for the Google Maps SDK CameraUpdate. It is a plain value: the target and zoom that
// GoogleMap.animateCamera keeps as the camera of the stand-in map.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	public final LatLng target;
	public final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
