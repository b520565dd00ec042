/*
 * Shows a driving route from the device's current position to a destination passed in the intent.
 * Android's LocationManager supplies the fixes, and every new fix starts a fresh Baidu search
 * through getRoute. The MKSearch listener draws only the first route of a successful result,
 * replacing any overlay already on the map. If both the GPS and network providers are off, no
 * updates are registered and no search runs.
 */
package cn.ixdator.com.c88;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Toast;

import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.tool.BaiduMapManager;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.RouteOverlay;
import com.baidu.mapapi.map.TransitOverlay;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPlanNode;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;

public class BaiduRouteActivity extends BaseActivity {
	MapView mMapView = null;
	BaiduMapManager baidu;
	LocationManager locationManager;
	Location mLocation;
	MKSearch mSearch = null;

	private String bestProvider = LocationManager.NETWORK_PROVIDER;

	/**
	 * Every callback except onProviderDisabled updates mLocation and calls getRoute. With updates
	 * requested every second, the route is searched again and redrawn on each new fix.
	 */
	LocationListener mListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Uses the provider's last fix, falling back to the network provider's last fix; that
			// can still be null, and getRoute then does nothing.
			if (locationManager.getLastKnownLocation(provider) == null)
				mLocation = locationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			else
				mLocation = locationManager.getLastKnownLocation(provider);

			getRoute();
		}

		@Override
		public void onProviderEnabled(String provider) {
			if (locationManager.getLastKnownLocation(provider) == null)
				mLocation = locationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			else
				mLocation = locationManager.getLastKnownLocation(provider);

			getRoute();
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onLocationChanged(Location location) {
			mLocation = location;
			getRoute();
		}

	};

	@Override
	protected void onDestroy() {
		// locationManager is set only in onCreate, and the listener is removed before the map is
		// destroyed.
		locationManager.removeUpdates(mListener);
		mMapView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		BaiduMapManager.getInstance(this);
		setContentView(R.layout.activity_route_baidu);
		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapView.getController().enableClick(true);
		mMapView.getController().setZoom(16.0f);
		mMapView.displayZoomControls(true);
		mMapView.setDoubleClickZooming(true);

		mSearch = new MKSearch();
		
		
		BaiduMapManager.getInstance(this);
		// Calling getInstance just before this ensures BaiduMapManager.mBMapManager exists when
		// the search is bound to it.
		mSearch.init(BaiduMapManager.mBMapManager, new MKSearchListener() {

			@Override
			public void onGetPoiDetailSearchResult(int type, int error) {
			}

			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult res,
					int error) {

				// Error code 0 with a non-null result counts as success; any other combination
				// shows the "no result" toast.
				if (error == 0 && res != null) {
					TransitOverlay routeOverlay = new TransitOverlay(BaiduRouteActivity.this, mMapView);
					// 此处仅展示一个方案作为示例
					routeOverlay.setData(res.getPlan(0));
					mMapView.getOverlays().clear();
					mMapView.getOverlays().add(routeOverlay);
					mMapView.refresh();
					mMapView.getController().animateTo(res.getStart().pt);
				} else {
					Toast.makeText(BaiduRouteActivity.this, "抱歉，未找到结果",
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onGetSuggestionResult(MKSuggestionResult res, int error) {
			}

			@Override
			public void onGetShareUrlResult(MKShareUrlResult result, int type,
					int error) {
			}

			@Override
			public void onGetPoiResult(MKPoiResult result, int type, int error) {
			}

			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult res,
					int error) {
				// getRoute only runs drivingSearch, so this is the callback that draws its result.
				// It draws route 0 of plan 0, clears older overlays so that only the newest route
				// shows, and moves the camera to the start point.
				if (error == 0 && res != null) {
					RouteOverlay routeOverlay = new RouteOverlay(BaiduRouteActivity.this, mMapView);
					// 此处仅展示一个方案作为示例
					routeOverlay.setData(res.getPlan(0).getRoute(0));
					mMapView.getOverlays().clear();
					mMapView.getOverlays().add(routeOverlay);
					mMapView.refresh();
					mMapView.getController().animateTo(res.getStart().pt);
				} else {
					Toast.makeText(BaiduRouteActivity.this, "抱歉，未找到结果",
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult res,
					int error) {

				if (error == 0 && res != null) {
					RouteOverlay routeOverlay = new RouteOverlay(BaiduRouteActivity.this, mMapView);
					// 此处仅展示一个方案作为示例
					routeOverlay.setData(res.getPlan(0).getRoute(0));
					mMapView.getOverlays().clear();
					mMapView.getOverlays().add(routeOverlay);
					mMapView.refresh();
					mMapView.getController().animateTo(res.getStart().pt);
				} else {
					Toast.makeText(BaiduRouteActivity.this, "抱歉，未找到结果",
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onGetAddrResult(MKAddrInfo res, int error) {
			}

			@Override
			public void onGetBusDetailResult(MKBusLineResult result, int iError) {
			}
		});

		// Acquire a reference to the system Location Manager
		locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);

		// If both providers are off, the user gets a toast and no listener is registered, so
		// mLocation stays null and no route is searched.
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& !locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

			Toast.makeText(this, R.string.gps_error, Toast.LENGTH_LONG).show();

		} else {

			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			// Picks the best enabled provider for fine accuracy; the initial fix below still comes
			// from the network provider.
			bestProvider = locationManager.getBestProvider(criteria, true);

			// Register the listener with the Location Manager to receive
			// location updates
			locationManager.requestLocationUpdates(bestProvider, 1000L, 0.0f,
					mListener);
			// The first route uses the network provider's last known fix; with none, the first
			// fix that the listener gets starts it.
			mLocation = locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			getRoute();
		}

	}

	void getRoute() {
		// Without a fix there is no start point, so nothing is searched until the listener has one.
		if (mLocation == null) {
			return;
		}
		MKPlanNode stNode = new MKPlanNode();
		MKPlanNode enNode = new MKPlanNode();

		try {
			// The start point is converted from degrees to microdegrees, for example 39.9 to
			// 39900000. The "enlat" and "enlon" extras are used unchanged, so callers must pass
			// them already in microdegrees; each defaults to 0 when absent.
			double geoStLatitude = mLocation.getLatitude() * 1E6;
			double geoStLongitude = mLocation.getLongitude() * 1E6;

			double geoEnLatitude = getIntent().getDoubleExtra("enlat", 0);
			double geoEnLongitude = getIntent().getDoubleExtra("enlon", 0);
			stNode.pt = new GeoPoint((int) geoStLatitude,
					(int) geoStLongitude);
			enNode.pt = new GeoPoint((int) geoEnLatitude,
					(int) geoEnLongitude);
		} catch (Exception e) {
			// If building the points fails, the search below still runs with nodes whose points
			// may be unset.
			e.printStackTrace();
		}

		// 驾车路线查询
		mSearch.drivingSearch("", stNode, "", enNode);

	}

	@Override
	protected void onResume() {
    	ConnectionService.getInstance().setErrorMsg(this);
		mMapView.onResume();
		// startMap here and stopMap in onPause keep the shared map manager active only while this
		// screen is visible.
		BaiduMapManager.getInstance(this).startMap();
		super.onResume();

	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		BaiduMapManager.getInstance(this).stopMap();
		super.onPause();
	}
}
