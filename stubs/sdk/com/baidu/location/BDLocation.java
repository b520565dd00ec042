// Stands in for the Baidu location SDK BDLocation: a plain, settable fix (degrees, accuracy radius
// in metres, address, and a location type code from LocationConstants).
package com.baidu.location;

public class BDLocation {

	private double latitude;
	private double longitude;
	private float radius;
	private String addrStr;
	private int locType = LocationConstants.modeNone;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public float getRadius() {
		return radius;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	/** The address; null, as the stand-in has no geocoder. */
	public String getAddrStr() {
		return addrStr;
	}

	/** LocationConstants.codeM (61) for a GPS fix, codeH (65) for another provider's kept fix. */
	public int getLocType() {
		return locType;
	}

	public void setLocType(int locType) {
		this.locType = locType;
	}
}
