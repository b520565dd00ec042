// Stands in for the Baidu map SDK MapView. Nothing is drawn: it is a plain FrameLayout that keeps
// the centre, zoom level and overlay list, holds the shown popup as a child view, and tells its
// MKMapViewListener (on the main looper) when the map has moved: after the app's own setCenter,
// animateTo or setZoom, or a simulated user move.
package com.baidu.mapapi.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private GeoPoint center = new GeoPoint(0, 0);
	private float zoomLevel = 12;
	private MKMapViewListener listener;
	PopupOverlay shownPopup;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	/** The stand-in has no on-screen controls; the switch has nothing to show or hide. */
	public void displayZoomControls(boolean show) {
	}

	/** The stand-in takes no gestures; see userMove for a simulated one. */
	public void setDoubleClickZooming(boolean enabled) {
	}

	/** The stand-in has no on-screen controls. */
	public void setBuiltInZoomControls(boolean enabled) {
	}

	/** The live overlay list; the app adds and clears overlays in it directly. */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	public void refresh() {
		invalidate();
	}

	public void onResume() {
	}

	public void onPause() {
	}

	/** Drops the overlays, the popup and the listener. */
	public void destroy() {
		if (shownPopup != null) {
			shownPopup.hidePop();
		}
		overlays.clear();
		listener = null;
	}

	public void regMapViewListener(BMapManager manager, MKMapViewListener listener) {
		this.listener = listener;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public float getZoomLevel() {
		return zoomLevel;
	}

	public Projection getProjection() {
		return new Projection(this);
	}

	void setCenter(GeoPoint center) {
		this.center = center;
		moveFinished();
	}

	void setZoomLevel(float zoomLevel) {
		this.zoomLevel = zoomLevel;
		moveFinished();
	}

	/** A user's pan and/or zoom: the map takes the new centre and level, and reports the move. */
	public void userMove(GeoPoint newCenter, float newZoomLevel) {
		center = newCenter;
		zoomLevel = newZoomLevel;
		moveFinished();
	}

	/** The listener registered when it runs gets onMapMoveFinish on the main looper. */
	private void moveFinished() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onMapMoveFinish();
				}
			}
		});
	}

	/** The popup shown on this map now, or null. */
	public PopupOverlay getShownPopup() {
		return shownPopup;
	}
}
