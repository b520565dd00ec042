// Stands in for the Baidu search SDK place search result. The stand-in MKSearch never makes one;
// the type is here for MKSearchListener and the app's listener.
package com.baidu.mapapi.search;

public class MKPoiResult {
}
