// Stands in for the Google Maps SDK GoogleMap. Nothing is drawn: it keeps the markers and the
// my-location switch, reads "my location" from Android's LocationManager, and shows a
// marker's info window by putting the adapter's View into the map fragment's FrameLayout.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	private FrameLayout view;
	private boolean myLocationEnabled;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private InfoWindowAdapter infoWindowAdapter;
	private OnInfoWindowClickListener infoWindowClickListener;
	private View infoWindow;

	GoogleMap(FrameLayout view) {
		this.view = view;
	}

	void setView(FrameLayout view) {
		if (infoWindow != null && infoWindow.getParent() == this.view) {
			this.view.removeView(infoWindow);
			view.addView(infoWindow);
		}
		this.view = view;
	}

	/** No tiles are drawn; every type looks the same. */
	public void setMapType(int type) {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	/** Removes every marker and the shown info window. */
	public void clear() {
		markers.clear();
		hideInfoWindow();
	}

	/** The markers on the map, in the order they were added. */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(markers);
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	/**
	 * The newest last known fix of the location providers, or null when my-location is off or no
	 * provider has a fix (a disabled provider keeps none on a device).
	 */
	public Location getMyLocation() {
		// Off gives null here, where the Maps SDK's getMyLocation throws IllegalStateException
		// when the my-location layer is not enabled.
		if (!myLocationEnabled) {
			return null;
		}
		LocationManager manager = (LocationManager) view.getContext().getSystemService(
				Context.LOCATION_SERVICE);
		Location newest = null;
		for (String provider : manager.getAllProviders()) {
			Location fix = manager.getLastKnownLocation(provider);
			if (fix != null && (newest == null || fix.getTime() > newest.getTime())) {
				newest = fix;
			}
		}
		return newest;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/** Nothing is drawn, so there is no camera to move. */
	public void animateCamera(CameraUpdate update) {
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	/**
	 * Called by Marker.showInfoWindow. The adapter's getInfoWindow is asked first and, when it
	 * gives null, getInfoContents; without an adapter or a view the window shows the title and
	 * snippet as text. A click on the window goes to the info-window click listener.
	 */
	public void showInfoWindow(final Marker marker) {
		hideInfoWindow();
		View window = null;
		if (infoWindowAdapter != null) {
			window = infoWindowAdapter.getInfoWindow(marker);
			if (window == null) {
				window = infoWindowAdapter.getInfoContents(marker);
			}
		}
		if (window == null) {
			TextView text = new TextView(view.getContext());
			text.setText(marker.getSnippet() == null ? marker.getTitle()
					: marker.getTitle() + "\n" + marker.getSnippet());
			window = text;
		}
		window.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performInfoWindowClick(marker);
			}
		});
		if (window.getParent() instanceof ViewGroup) {
			((ViewGroup) window.getParent()).removeView(window);
		}
		view.addView(window);
		infoWindow = window;
	}

	private void hideInfoWindow() {
		if (infoWindow != null) {
			view.removeView(infoWindow);
		}
		infoWindow = null;
	}

	/** The info window shown now, or null. */
	public View getInfoWindow() {
		return infoWindow;
	}

	/** A user's click on the info window of the given marker. */
	public void performInfoWindowClick(Marker marker) {
		if (infoWindowClickListener != null) {
			infoWindowClickListener.onInfoWindowClick(marker);
		}
	}
}
