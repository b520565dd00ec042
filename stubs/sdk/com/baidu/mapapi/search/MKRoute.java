// Stands in for the Baidu search SDK MKRoute: a straight line from start to end, with its
// great-circle length.
package com.baidu.mapapi.search;

import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKRoute {

	private final GeoPoint start;
	private final GeoPoint end;

	MKRoute(GeoPoint start, GeoPoint end) {
		this.start = start;
		this.end = end;
	}

	public GeoPoint getStart() {
		return start;
	}

	public GeoPoint getEnd() {
		return end;
	}

	/** The length in whole metres. */
	public int getDistance() {
		return (int) Math.round(DistanceUtil.getDistance(start, end));
	}
}
