/*
 * Exercises the map screens under Robolectric: the launcher's choice between the Google and Baidu
 * map screens, the markers, popups and buttons of each, the Baidu driving route, and the detail
 * screen a marker opens. place builds the intent extras every map screen reads, fix and locations
 * feed fake fixes through the shadowed LocationManager, and assertOpensDetail checks the intent a
 * marker or popup tap must start. Started activities are read back one at a time from the
 * activity's shadow, so each check consumes the intent the step before it produced.
 */
package cn.ixdator.com.c88;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixdator.com.c88.pic.PicImageView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.RouteOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MapsTest extends ServerTestCase {

	/**
	 * Builds the extras of one place at 31.2304, 121.4737; only the telephone number varies, so a
	 * test can pass an empty one to hide the call button.
	 */
	private static Intent place(Class<?> screen, String tel) {
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("lat", "31.2304")
				.putExtra("lng", "121.4737").putExtra("title", "Our office")
				.putExtra("img", "files/map_place.png").putExtra("content", "Exit 2").putExtra("tel", tel);
	}

	private static LocationManager locations() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	private static Location fix(String provider, double lat, double lng) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/**
	 * The detail screen must receive the place's img extra renamed as path, together with its
	 * title and content.
	 */
	private static void assertOpensDetail(Activity activity) {
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(MapDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("files/map_place.png", detail.getStringExtra("path"));
		assertEquals("Our office", detail.getStringExtra("title"));
		assertEquals("Exit 2", detail.getStringExtra("content"));
	}

	@Test
	public void theLauncherOpensTheGoogleMapInTaiwanAndTheBaiduMapElsewhereWithThePlace() throws Exception {
		// Both settings run in one test, and each pass builds a new MainActivity after writing the
		// taiwan flag, so the screen chosen follows the flag as it stands at creation.
		for (boolean taiwan : new boolean[] {true, false}) {
			settings().edit().putBoolean("taiwan", taiwan).commit();
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			ListView list = (ListView) main.findViewById(R.id.module_list);
			// Waits for more than one row because the place row is searched for by title and need
			// not be first.
			waitFor(() -> list.getAdapter().getCount() > 1);
			int row = 0;
			while (!"Our office".equals(list.getAdapter().getItem(row))) row++;
			list.performItemClick(null, row, row);
			Intent map = shadowOf(main).getNextStartedActivity();
			assertEquals((taiwan ? MapViewActivity.class : BaiduMapViewActivity.class).getName(),
					map.getComponent().getClassName());
			assertEquals("31.2304", map.getStringExtra("lat"));
			assertEquals("121.4737", map.getStringExtra("lng"));
			assertEquals("files/map_place.png", map.getStringExtra("img"));
			// The telephone number comes from the server's data for the place, since the launcher
			// builds these extras itself rather than using the place helper.
			assertEquals("02112345678", map.getStringExtra("tel"));
		}
	}

	@Test
	public void googleMapShowsThePlaceOpensItsDetailGivesDirectionsAndCalls() throws Exception {
		MapViewActivity activity = Robolectric.buildActivity(MapViewActivity.class, place(MapViewActivity.class, "021123"))
				.setup().get();
		// The fragment's map must already hold exactly one marker at the place, with the info
		// window showing its title.
		GoogleMap map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		assertEquals(1, map.getMarkers().size());
		Marker shop = map.getMarkers().get(0);
		// Coordinates are compared within 1e-5 degrees because the extras arrive as strings and
		// end up as doubles on the marker.
		assertEquals(31.2304, shop.getPosition().latitude, 1e-5);
		assertEquals(121.4737, shop.getPosition().longitude, 1e-5);
		assertEquals("Our office", ((TextView) map.getInfoWindow().findViewById(R.id.map_name)).getText().toString());
		assertEquals("Our office", ((TextView) activity.findViewById(R.id.module_2_title_name)).getText().toString());

		map.getInfoWindow().performClick();
		assertOpensDetail(activity);

		// The share link carries the place as daddr; %20 is the URL-encoded space between latitude
		// and longitude, so "31.230" followed by "%20121.473" means both coordinates are present.
		activity.findViewById(R.id.btn_share).performClick();
		String link = shadowOf(activity).getNextStartedActivity().getDataString();
		assertTrue(link, link.startsWith("http://maps.google.com/maps?f=d&daddr=31.230"));
		assertTrue(link, link.contains("%20121.473"));

		// A GPS fix at 31.2, 121.4 is fed in before the directions tap so the link can carry it as
		// its start, giving "saddr=31.2%20121.4".
		shadowOf(locations()).simulateLocation(fix(LocationManager.GPS_PROVIDER, 31.2, 121.4));
		// The condition is always true, so this call adds no expectation of its own.
		waitFor(() -> true);
		activity.findViewById(R.id.map_nav).performClick();
		Intent directions = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		assertTrue(directions.getDataString(), directions.getDataString()
				.startsWith("http://maps.google.com/maps?f=d&saddr=31.2%20121.4&daddr=31.230"));

		activity.findViewById(R.id.map_call).performClick();
		// Tapping call only asks first: the dialog shows the number, and no activity starts until
		// its positive button is pressed.
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("021123", shadowOf(ask).getMessage().toString());
		assertNull(shadowOf(activity).getNextStartedActivity());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call intent dials the number from the tel extra, prefixed with "tel:".
		assertEquals("tel:021123", call.getDataString());
	}

	@Test
	public void googleMapHidesTheCallButtonWithNoNumber() {
		// An empty tel extra must remove the call button with GONE.
		MapViewActivity activity = Robolectric.buildActivity(MapViewActivity.class, place(MapViewActivity.class, ""))
				.setup().get();
		assertEquals(View.GONE, activity.findViewById(R.id.map_call).getVisibility());
	}

	@Test
	public void baiduMapShowsOneMarkerWhosePopupOpensTheDetail() throws Exception {
		BaiduMapViewActivity activity = Robolectric
				.buildActivity(BaiduMapViewActivity.class, place(BaiduMapViewActivity.class, "021123")).setup().get();
		MapView mapView = (MapView) activity.findViewById(R.id.bmapView);
		assertEquals(1, mapView.getOverlays().size());
		ItemizedOverlay<?> overlay = (ItemizedOverlay<?>) mapView.getOverlays().get(0);
		assertEquals(1, overlay.size());
		// Baidu points are in millionths of a degree: 31.2304 × 1,000,000 = 31,230,400 and
		// 121.4737 × 1,000,000 = 121,473,700.
		assertEquals(31230400, overlay.getItem(0).getPoint().getLatitudeE6());
		assertEquals(121473700, overlay.getItem(0).getPoint().getLongitudeE6());
		// The map is centred on the place's latitude as well.
		assertEquals(31230400, mapView.getMapCenter().getLatitudeE6());

		// Tapping the only item must show a popup titled with the place, and clicking the popup
		// opens the same detail screen as the Google map does.
		overlay.tap(0);
		assertNotNull(mapView.getShownPopup());
		assertEquals("Our office",
				((TextView) mapView.getShownPopup().getView().findViewById(R.id.map_name)).getText().toString());
		mapView.getShownPopup().click();
		assertOpensDetail(activity);
	}

	@Test
	public void baiduNavigationWithAFixOpensBaiduMapWhenInstalledElseAsksToInstallIt() throws Exception {
		// The last known fix is set before the activity is built, so it is already there when the
		// screen starts.
		shadowOf(locations()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 31.2, 121.4));
		BaiduMapViewActivity activity = Robolectric
				.buildActivity(BaiduMapViewActivity.class, place(BaiduMapViewActivity.class, "021123")).setup().get();
		waitFor(() -> true);

		activity.findViewById(R.id.map_nav).performClick();
		// Without the Baidu Map package the tap shows the install notice and starts nothing.
		assertEquals(activity.getString(R.string.notify_install_map), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		PackageInfo baiduMap = new PackageInfo();
		baiduMap.packageName = "com.baidu.BaiduMap";
		// Once a package with that name is installed, the same tap starts a direction intent aimed
		// at it, running from the fix at 31.2, 121.4 to the place.
		shadowOf(activity.getPackageManager()).installPackage(baiduMap);
		activity.findViewById(R.id.map_nav).performClick();
		Intent nav = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.baidu.BaiduMap", nav.getPackage());
		assertTrue(nav.getDataString(), nav.getDataString()
				.startsWith("bdapp://map/direction?origin=latlng:31.2,121.4|name:Start&destination=31.2304,121.4737"));
	}

	@Test
	public void baiduNavigationWithoutAFixSaysTheLocationIsUnavailable() throws Exception {
		BaiduMapViewActivity activity = Robolectric
				.buildActivity(BaiduMapViewActivity.class, place(BaiduMapViewActivity.class, "021123")).setup().get();
		waitFor(() -> true);
		// Clears earlier toasts so that the latest one can only come from the navigation tap.
		ShadowToast.reset();
		activity.findViewById(R.id.map_nav).performClick();
		// No fix is set in this test, so navigation reports the GPS error and starts nothing.
		assertEquals(activity.getString(R.string.gps_error), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void routeDrawsTheDrivingRouteFromTheFixToThePlaceAndCentresOnItsStart() throws Exception {
		// The route starts from this network fix; no GPS fix is given.
		shadowOf(locations()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
				fix(LocationManager.NETWORK_PROVIDER, 31.2, 121.4));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaiduRouteActivity.class)
				.putExtra("enlat", 31230400.0).putExtra("enlon", 121473700.0);
		BaiduRouteActivity activity = Robolectric.buildActivity(BaiduRouteActivity.class, intent).setup().get();
		MapView mapView = (MapView) activity.findViewById(R.id.bmapView);
		// The route arrives asynchronously, so the test waits for the first overlay to appear.
		waitFor(() -> !mapView.getOverlays().isEmpty());
		RouteOverlay route = (RouteOverlay) mapView.getOverlays().get(0);
		// The start is the fix scaled by a million: 31.2 gives 31,200,000 and 121.4 gives
		// 121,400,000.
		assertEquals(31200000, route.getRoute().getStart().getLatitudeE6());
		assertEquals(121400000, route.getRoute().getStart().getLongitudeE6());
		assertEquals(31230400, route.getRoute().getEnd().getLatitudeE6());
		assertEquals(121473700, route.getRoute().getEnd().getLongitudeE6());
		// The map is centred on the route's start, not on its end.
		GeoPoint centre = mapView.getMapCenter();
		assertEquals(31200000, centre.getLatitudeE6());
		assertEquals(121400000, centre.getLongitudeE6());
	}

	@Test
	public void detailShowsTheTitlePictureAndText() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapDetailActivity.class)
				.putExtra("path", "files/map_place.png").putExtra("title", "Our office").putExtra("content", "Exit 2");
		MapDetailActivity activity = Robolectric.buildActivity(MapDetailActivity.class, intent).setup().get();
		assertEquals("Our office", ((TextView) activity.findViewById(R.id.module_2_title_name)).getText().toString());
		assertEquals("Exit 2", ((TextView) activity.findViewById(R.id.map_detail_content)).getText().toString());
		PicImageView pic = (PicImageView) activity.findViewById(R.id.map_detail_pic);
		// The picture loads asynchronously from the path extra; the asserted width of 64 is that
		// of the served image.
		waitFor(() -> pic.getBitmap() != null);
		assertEquals(64, pic.getBitmap().getWidth());
	}
}
