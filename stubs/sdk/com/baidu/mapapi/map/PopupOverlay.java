// Stands in for the Baidu map SDK PopupOverlay. Nothing is drawn: the given View is added to the
// stand-in MapView as a child while shown, and a click on it (or click()) calls the
// PopupClickListener with index 0.
package com.baidu.mapapi.map;

import android.view.View;
import android.view.ViewGroup;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class PopupOverlay extends Overlay {

	private final MapView mapView;
	private final PopupClickListener listener;
	private View view;

	public PopupOverlay(MapView mapView, PopupClickListener listener) {
		this.mapView = mapView;
		this.listener = listener;
	}

	/**
	 * Shows view for point in place of any popup on the map; yOffset is for drawing, which is not
	 * done.
	 */
	public void showPopup(View view, GeoPoint point, int yOffset) {
		if (mapView.shownPopup != null) {
			mapView.shownPopup.hidePop();
		}
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				click();
			}
		});
		mapView.addView(view);
		this.view = view;
		mapView.shownPopup = this;
	}

	public void hidePop() {
		if (view != null) {
			mapView.removeView(view);
		}
		view = null;
		if (mapView.shownPopup == this) {
			mapView.shownPopup = null;
		}
	}

	/** The shown view, or null when hidden. */
	public View getView() {
		return view;
	}

	/** A user's click on the shown popup. */
	public void click() {
		if (view != null && listener != null) {
			listener.onClickedPopup(0);
		}
	}
}
