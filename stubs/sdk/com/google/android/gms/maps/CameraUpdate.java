// Stands in for the Google Maps SDK CameraUpdate. The stand-in map draws nothing and has no camera,
// so it holds nothing.
package com.google.android.gms.maps;

public final class CameraUpdate {

	CameraUpdate() {
	}
}
