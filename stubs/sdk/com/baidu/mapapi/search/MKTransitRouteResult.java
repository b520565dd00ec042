// Stands in for the Baidu search SDK transit result. The stand-in MKSearch runs no transit
// search, so none is made; the members are the ones the app's listener reads.
package com.baidu.mapapi.search;

public class MKTransitRouteResult {

	MKTransitRouteResult() {
	}

	public MKPlanNode getStart() {
		return null;
	}

	public MKTransitRoutePlan getPlan(int index) {
		return null;
	}
}
