// Stands in for the Baidu search SDK walking result. The stand-in MKSearch runs no walking
// search, so none is made; the members are the ones the app's listener reads.
package com.baidu.mapapi.search;

public class MKWalkingRouteResult {

	MKWalkingRouteResult() {
	}

	public MKPlanNode getStart() {
		return null;
	}

	public MKRoutePlan getPlan(int index) {
		return null;
	}
}
