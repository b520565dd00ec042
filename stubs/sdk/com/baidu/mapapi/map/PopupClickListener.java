// Stands in for the Baidu map SDK popup click callback, called by the stand-in PopupOverlay.
package com.baidu.mapapi.map;

public interface PopupClickListener {
	void onClickedPopup(int index);
}
