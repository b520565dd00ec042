// Stands in for the Baidu map SDK MapPoi (a tapped map label). The stand-in map shows no labels,
// so none is ever made; the type is here for MKMapViewListener.
package com.baidu.mapapi.map;

public class MapPoi {
}
