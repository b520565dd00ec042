/*
 * Shows one place on a Baidu map, taking its latitude, longitude, title, image path, description
 * and phone number from the launching intent, and draws a single marker whose popup opens
 * MapDetailActivity. A LocationClient runs alongside and keeps the latest device fix in mLocation.
 * The navigation button needs that fix to build a driving-direction intent for the Baidu Map app,
 * and the call button dials the given number after a confirmation. The map view follows the
 * activity lifecycle: onResume and onPause start and stop the shared BaiduMapManager, and
 * onDestroy stops location updates before destroying the map.
 */
package cn.ixdator.com.c88;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.tool.BaiduMapManager;
import cn.ixdator.com.c88.tool.Utility;
import cn.ixdator.com.c88.tool.YoliBLog;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class BaiduMapViewActivity extends BaseActivity implements View.OnClickListener {
	private MapView mMapView = null;
	private BaiduMapManager baidu;
	private String mLat;
	private String mLng;
	private String tel = "";
	private String mapName = "";
	private String imgPath = "";
	private String content="";
	private GeoPoint mPoint;
	/**
	 * Destination in microdegrees (degrees × 1E6), because GeoPoint takes integers; for example
	 * "31.2304" becomes 31230400.
	 */
	private double lat = 0, lng = 0;
	private Button mBack;
	LocationManager locationManager;
	private String bestProvider = LocationManager.NETWORK_PROVIDER;
	private TextView mTitle;
	private ImageView mNav, mCall;
	BDLocation mLocation;
	private LocationClient locationClient = null;

	/**
	 * Ensures the "no location" toast appears at most once per activity instance, however many
	 * null fixes arrive.
	 */
	private boolean mIsShow=false;
	
	/**
	 * Sets the screen name for this analytics tracker, then sends one app-view hit each time the
	 * activity becomes visible.
	 */
	@Override
	public void onStart() {
 		super.onStart();
 		Tracker tracker = EasyTracker.getInstance(this);
		tracker.set("&cd", "M017");
		tracker.send(MapBuilder.createAppView().build());
 	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baidu = BaiduMapManager.getInstance(this);
		setContentView(R.layout.activity_baidu_mapview);
		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapView.getController().enableClick(true);
		mMapView.getController().setZoom(16.0f);
		mMapView.displayZoomControls(true);
		mMapView.setDoubleClickZooming(true);
		mMapView.setBuiltInZoomControls(true);
		MapController mapController = mMapView.getController();
		mTitle = (TextView) findViewById(R.id.module_2_title_name);
		mBack = (Button) findViewById(R.id.btn_back);
		mNav = (ImageView) findViewById(R.id.map_nav);
		mCall = (ImageView) findViewById(R.id.map_call);
		
		if (getIntent().getStringExtra("lat") != null) {
			mLat = getIntent().getStringExtra("lat");
		}
		if (getIntent().getStringExtra("lng") != null) {
			mLng = getIntent().getStringExtra("lng");
		}
		if (getIntent().getStringExtra("title") != null) {
			mapName = getIntent().getStringExtra("title");
		}
		if(getIntent().getStringExtra("img") != null){
			imgPath = getIntent().getStringExtra("img");
		}
		if(getIntent().getStringExtra("content") != null){
			content = getIntent().getStringExtra("content");
		}
		if (getIntent().getStringExtra("tel") != null) {
			tel = getIntent().getStringExtra("tel");
		}
		
		if (mapName != null) {
			mTitle.setText(getIntent().getStringExtra("title"));
		}
		// Requires the "lat" and "lng" extras as numeric strings; if one is missing, mLat or mLng
		// stays null and parseDouble throws here.
		lat = Double.parseDouble(mLat) * 1E6;
		lng = Double.parseDouble(mLng) * 1E6;
		// The extra defaults to true, so the call button is hidden only when the caller passes
		// isTel=false explicitly.
		if (!getIntent().getBooleanExtra("isTel", true)) {
			mCall.setVisibility(View.GONE);
		}
		
		/**
		 * 获取当前位置信息
		 */

		LocationClientOption option = new LocationClientOption();
		locationClient = new LocationClient(this);

		option.setOpenGps(true);
		option.setCoorType(Utility.getBaiduMapType());
		option.setIsNeedAddress(true);
		option.setProdName(getPackageName());
		// A null location means no fix; it produces the one-time toast and leaves the previous
		// mLocation in place. Any other location replaces mLocation, which the navigation button
		// reads.
		locationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				if (location == null) {
					if(!mIsShow){
						mIsShow=true;
						Toast.makeText(BaiduMapViewActivity.this, R.string.gps_error,Toast.LENGTH_SHORT).show();
					}
					return;
				}
				mLocation = location;
				if (mLocation.getAddrStr() != null) {
					YoliBLog.d("My address", mLocation.getAddrStr());
				}
			}
		});
		locationClient.setLocOption(option);
		// The client must be started before requestLocation asks it for an immediate fix.
		locationClient.start();
		locationClient.requestLocation();
		

		// The int casts truncate the microdegree values toward zero.
		mPoint = new GeoPoint((int) lat, (int) lng);
		mapController.setCenter(mPoint);
		OverlayItem item = new OverlayItem(mPoint, mapName, "");
		Drawable marker = getResources().getDrawable(R.drawable.map_icon);
		// Clears any existing overlays so the map shows only this place's marker.
		mMapView.getOverlays().clear();
		// mGeoList is set up by its field initializer at construction, so it already exists here;
		// OverlayTest reads it through size and createItem.
		mGeoList.add(item);
		OverlayTest ov = new OverlayTest(marker,this);
		for (OverlayItem overlayItem : mGeoList) {
			ov.addItem(overlayItem);
		}
		mMapView.getOverlays().add(ov);
		mMapView.refresh();
		// Centres the map again after refresh, so the view stays on the place once the overlay has
		// been added.
		mMapView.getController().setCenter(mPoint);

		mBack.setOnClickListener(this);
		mNav.setOnClickListener(this);
		mCall.setOnClickListener(this);
	}

	
	/**
	 * 存放覆盖物数据资源
	 */
	public List<OverlayItem> mGeoList = new ArrayList<OverlayItem>();

	@Override
	protected void onDestroy() {
		// Location updates are stopped before the map is destroyed, so no callback arrives for a
		// torn-down activity.
		locationClient.stop();
		mMapView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
    	ConnectionService.getInstance().setErrorMsg(this);
		mMapView.onResume();
		BaiduMapManager.getInstance(this).startMap();
		mMapView.refresh();
		// Re-centres on the destination each time the activity resumes, undoing any panning done
		// before it was paused.
		mMapView.getController().setCenter(mPoint);
		super.onResume();

	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		// Pairs with startMap in onResume, so the shared map manager runs only while this screen
		// is in the foreground.
		BaiduMapManager.getInstance(this).stopMap();
		super.onPause();
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.btn_back) {
			finish();
			this.overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
		} else if (v.getId() == R.id.map_nav) {

			try {

				// Navigation needs a current fix as its origin; without one, the user gets the GPS
				// error toast instead.
				if (mLocation != null) {
					// Sends the user to the Baidu Map app only if its package is installed;
					// otherwise a toast asks them to install it.
					if (Utility.haveInstallApp(this, "com.baidu.BaiduMap")) {
						// Builds an intent: URI whose origin is the device fix and whose
						// destination is the raw degree strings, not the ×1E6 values. A malformed
						// URI raises URISyntaxException, which is caught below.
						Intent intent = Intent
								.getIntent("intent://map/direction?origin=latlng:"
										+ mLocation.getLatitude()
										+ ","
										+ mLocation.getLongitude()
										+ "|name:Start&destination="
										+ Double.parseDouble(mLat)
										+ ","
										+ Double.parseDouble(mLng)
										+ "&mode=driving&src=examplecorp|appmaker#Intent;"
										+ "scheme=bdapp;"
										+ "package=com.baidu.BaiduMap;"
										+ "end");
						startActivity(intent); // 启动调用
					} else {
						Toast.makeText(BaiduMapViewActivity.this,
								R.string.notify_install_map,
								Toast.LENGTH_SHORT).show();
					}

				} else {
					Toast.makeText(BaiduMapViewActivity.this,
							R.string.gps_error, Toast.LENGTH_SHORT).show();
				}

			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		} else if (v.getId() == R.id.map_call && !tel.equals("")) {

			// Reached only when a number was supplied. The dialog shows the number; Cancel only
			// dismisses it, while OK places the call directly with ACTION_CALL, which needs the
			// CALL_PHONE permission.
			new AlertDialog.Builder(
					BaiduMapViewActivity.this).setMessage(tel)
					.setNegativeButton(
							getResources().getString(R.string.dialog_cancel),
							null)
					.setPositiveButton(
							getResources().getString(R.string.dialog_ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent dialIntent = new Intent();
									dialIntent.setAction(Intent.ACTION_CALL);
									dialIntent.setData(Uri.parse("tel:"+tel));
									startActivity(dialIntent);
									BaiduMapViewActivity.this
											.overridePendingTransition(
													R.anim.push_left_in,
													R.anim.push_left_out);
								}
							}).show();

		}

	}

	/**
	 * Itemized overlay backed by the activity's mGeoList; size and createItem read that list, so
	 * it must be filled before the overlay is drawn.
	 */
	class OverlayTest extends ItemizedOverlay<OverlayItem> {

		private Context mContext = null;
		PopupOverlay pop = null;
		View popview;

		/**
		 * Leaves pop null, so onTap(GeoPoint, MapView) skips hiding it. This constructor also
		 * clears every overlay already on the map view.
		 */
		public OverlayTest(Drawable defaultMarker) {
			super(defaultMarker, mMapView);
			mMapView.getOverlays().clear();
		}

		/**
		 * Creates the popup and inflates its content view once, filling in the place name, so each
		 * later tap reuses the same view.
		 */
		public OverlayTest(Drawable marker, Context context) {
			super(marker, mMapView);
			this.mContext = context;

			pop = new PopupClickListenerHolder().create();

			popview = ((Activity) (mContext)).getLayoutInflater().inflate(
					R.layout.view_baidu_frame, null);
			TextView name = (TextView) popview.findViewById(R.id.map_name);
			name.setText(mapName);
		}

		@Override
		protected boolean onTap(int i) {
			// Always anchors the popup at the first item in mGeoList, whatever index was tapped,
			// then returns false.
			pop.showPopup(popview, mGeoList.get(0).getPoint(), 100);
			super.onTap(i);
			return false;
		}

		@Override
		public boolean onTap(GeoPoint pt, MapView mapView) {
			// Any tap on the map hides an open popup; the null check covers the one-argument
			// constructor.
			if (pop != null) {
				pop.hidePop();
			}
			super.onTap(pt, mapView);
			return false;
		}

		/**
		 * ItemizedOverlay的createItem方法是抽象方法可以直接继承或者重写
		 */
		@Override
		protected OverlayItem createItem(int i) {
			// Index i matches the position in mGeoList, so items are drawn in list order.
			return mGeoList.get(i);
		}

		/**
		 * ItemizedOverlay的size方法是抽象方法可以直接继承或者重写
		 */
		@Override
		public int size() {
			return mGeoList.size();
		}

		/**
		 * ItemizedOverlay的addItem方法可以直接继承
		 */
		@Override
		public void addItem(OverlayItem item) {
			super.addItem(item);
		}

		public void removeItem(int position) {
			mGeoList.remove(position);
		}

		/**
		 * Opens the detail page of the place when the popup is clicked.
		 */
		private class PopupClickListenerHolder {
			/**
			 * The popup click ignores the index and always opens the detail screen with this
			 * activity's image path, title and description.
			 */
			PopupOverlay create() {
				return new PopupOverlay(mMapView, new PopupClickListener() {
					@Override
					public void onClickedPopup(int index) {
						Intent mIntent1 = new Intent(BaiduMapViewActivity.this, MapDetailActivity.class);
						
						mIntent1.putExtra("path", imgPath);
						mIntent1.putExtra("title", mapName);
						mIntent1.putExtra("content", content);
						startActivity(mIntent1);
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					}
				});
			}
		}
	}

	/**
	 * Measures the view with no size limits, lays it out at its measured size, and returns its
	 * drawing cache. The bitmap belongs to the view's cache rather than being a separate copy.
	 */
	public static Bitmap convertViewToBitmap(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(
				0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		return view.getDrawingCache();
	}

}
