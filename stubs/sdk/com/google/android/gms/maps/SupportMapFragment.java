// Stands in for the Google Maps SDK SupportMapFragment. Instead of a rendered map it shows a
// plain FrameLayout (which holds the shown info window) and hands out a GoogleMap that keeps the
// map state.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	/** Needed so that a layout can declare the fragment with a fragment tag. */
	public SupportMapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		if (map == null) {
			map = new GoogleMap(view);
		} else {
			map.setView(view);
		}
		return view;
	}

	/** The map of this fragment; null until the fragment's view exists. */
	public GoogleMap getMap() {
		return map;
	}
}
