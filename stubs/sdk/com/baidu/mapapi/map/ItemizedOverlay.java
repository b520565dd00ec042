// Stands in for the Baidu map SDK ItemizedOverlay. Nothing is drawn: it keeps its items, reads them
// through the overridable size()/createItem(int), and takes a simulated tap (tap(int)) that goes
// to onTap(int).
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final List<Item> items = new ArrayList<Item>();

	/** Nothing is drawn, so the marker is not kept. */
	public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
	}

	/** Called when the item at index is tapped. */
	protected boolean onTap(int index) {
		return false;
	}

	/** Called when the map is tapped away from the items. */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}

	protected Item createItem(int index) {
		return items.get(index);
	}

	public int size() {
		return items.size();
	}

	public void addItem(Item item) {
		items.add(item);
	}

	public void removeAll() {
		items.clear();
	}

	/** The item shown at index, as size()/createItem(int) give it. */
	public Item getItem(int index) {
		return createItem(index);
	}

	/** A user's tap on the item shown at index; returns what onTap(int) returns. */
	public boolean tap(int index) {
		if (index < 0 || index >= size()) {
			throw new IndexOutOfBoundsException("no item " + index + " of " + size());
		}
		return onTap(index);
	}
}
