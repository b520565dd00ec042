// Stands in for the Baidu map SDK Overlay: the common type of the stand-in MapView's overlay list.
// Nothing is drawn.
package com.baidu.mapapi.map;

public class Overlay {
}
