// Stands in for the Baidu location SDK BDLocation: a plain, settable fix (degrees and address).
package com.baidu.location;

public class BDLocation {

	private double latitude;
	private double longitude;
	private String addrStr;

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

	/** The address; null, as the stand-in has no geocoder. */
	public String getAddrStr() {
		return addrStr;
	}
}
