// Stands in for the Google Maps SDK UiSettings. The stand-in map has no on-screen buttons; this
// only keeps the switch that is set.
package com.google.android.gms.maps;

public class UiSettings {

	private boolean myLocationButtonEnabled = true;

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}
}
