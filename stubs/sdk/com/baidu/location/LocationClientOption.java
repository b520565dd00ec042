// Stands in for the Baidu location SDK LocationClientOption: the settings the stand-in
// LocationClient reads (GPS on/off, repeat interval). The coordinate type, address flag and
// product name are kept only; the stand-in converts no coordinates and looks up no address.
package com.baidu.location;

public class LocationClientOption {

	boolean openGps;
	String coorType;
	boolean isNeedAddress;
	String prodName;
	int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		this.isNeedAddress = isNeedAddress;
	}

	public void setProdName(String prodName) {
		this.prodName = prodName;
	}

	/** Milliseconds between fixes while started; 0 or less means one fix per start/request. */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
