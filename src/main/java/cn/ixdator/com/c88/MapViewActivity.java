/*
 * Shows one destination, read from the intent extras "lat" and "lng", as a marker on a Google map
 * whose info window shows the title and opens MapDetailActivity when tapped. The activity also
 * listens for device location: each fix is stored in lat1/lng1 and adds a marker. Share and
 * navigation both open a Google Maps directions URL, and they use the latest fix as the start
 * point once one has arrived. The call button asks for confirmation and then dials. The activity
 * adds itself to AppMakerApplication.activityStack on create and removes itself on destroy, when
 * location updates also stop.
 */
package cn.ixdator.com.c88;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixdator.com.c88.connection.ConnectionService;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapViewActivity extends FragmentActivity implements
		View.OnClickListener, LocationListener {

	/**
	 * Taken from the map fragment in onCreate, and also used by onLocationChanged to add a marker
	 * for each fix.
	 */
	private GoogleMap mMap;
	private Button mBack;
	private Button mShare;
	private ImageView mCall;
	private ImageView mNav;
	private TextView mTitle;
	/**
	 * The empty defaults keep these fields non-null when an extra is missing, which the
	 * tel.equals("") checks in onCreate and onClick depend on.
	 */
	private String mapName = "";
	private String imgPath = "";
	private String content = "";
	private String tel = "";

	@Override
	protected void onDestroy() {
		// This undoes the add in onCreate, and removeUpdates stops location callbacks from
		// reaching this activity after it is destroyed.
		AppMakerApplication.activityStack.remove(MapViewActivity.this);
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
		super.onDestroy();
	}

	/**
	 * Last device fix; -1/-1 marks that no fix has arrived, and onClick only treats a fix as
	 * present when the two values are not both -1.
	 */
	double lat1 = -1;
	double lng1 = -1;

	@Override
	public void onStart() {
		super.onStart();
		Tracker easyTracker = EasyTracker.getInstance(this);

		// "&cd" sets the screen name that Analytics attaches to the app-view hit sent on the next
		// line.
		easyTracker.set("&cd", "M017");
		easyTracker.send(MapBuilder.createAppView().build());
	}

	private String mLat;
	private String mLng;

	public void onCreate(Bundle savedInstanceState) {

		GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getApplicationContext());
		super.onCreate(savedInstanceState);

		setContentView(R.layout.view_type1_mapview);
		AppMakerApplication.activityStack.add(MapViewActivity.this);
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		mMap = mapFragment.getMap();
		mTitle = (TextView) findViewById(R.id.module_2_title_name);
		mBack = (Button) findViewById(R.id.btn_back);
		mShare = (Button) findViewById(R.id.btn_share);
		mNav = (ImageView) findViewById(R.id.map_nav);
		mCall = (ImageView) findViewById(R.id.map_call);
		mNav.setOnClickListener(this);
		mCall.setOnClickListener(this);
		// Each extra overwrites its field only when it is present, so a missing one leaves the
		// field's default.
		if (getIntent().getStringExtra("lat") != null) {
			mLat = this.getIntent().getStringExtra("lat");
		}
		if (getIntent().getStringExtra("lng") != null) {
			mLng = this.getIntent().getStringExtra("lng");
		}
		if (getIntent().getStringExtra("title") != null) {
			mapName = this.getIntent().getStringExtra("title");
		}
		if (getIntent().getStringExtra("img") != null) {
			imgPath = this.getIntent().getStringExtra("img");
		}
		if (this.getIntent().getStringExtra("content") != null) {
			content = this.getIntent().getStringExtra("content");
		}
		if (getIntent().getStringExtra("tel") != null) {
			tel = this.getIntent().getStringExtra("tel");
		}
		// The call button is hidden when there is no number or when "isTel" is false; an absent
		// "isTel" counts as true, so a number alone is enough to show the button.
		if (tel.equals("") || (!getIntent().getBooleanExtra("isTel", true))) {
			mCall.setVisibility(View.GONE);
		}
		if (mapName != null) {
			mTitle.setText(this.getIntent().getStringExtra("title"));
		}
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		boolean gpsEnable = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean networkEnable = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		Criteria criteria = new Criteria();
		// Updates are only requested when GPS or network is enabled; an empty Criteria with
		// enabledOnly true picks any enabled provider, and with 1000 ms and 0 m a fix may arrive
		// every second even when the device has not moved.
		if (gpsEnable || networkEnable) {
			locationManager.requestLocationUpdates(
					locationManager.getBestProvider(criteria, true), 1000L, 0.0f, this);
		}
		// The float values widen into the double fields lat/lng, which are reused for the marker,
		// the camera and the direction URLs in onClick.
		lng = Float.parseFloat(mLng);
		lat = Float.parseFloat(mLat);
		if (mMap == null) {
			System.out.println("map is null");
		}

		mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		// The empty title is not shown, because the adapter set below supplies the info-window
		// contents.
		Marker shop = mMap.addMarker(new MarkerOptions()
				.position(new LatLng(lat, lng)).title(""));

		// This turns on the blue my-location dot but hides its recenter button.
		mMap.setMyLocationEnabled(true);
		mMap.getUiSettings().setMyLocationButtonEnabled(false);
		mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat,
				lng), 16));

		// The adapter must be set before showInfoWindow so that the window opened at once already
		// uses the custom contents.
		mMap.setInfoWindowAdapter(new EventInfoWindowAdapter());
		shop.showInfoWindow();
		mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

			// Passes the image path, title and content to the detail screen under the keys "path",
			// "title" and "content".
			public void onInfoWindowClick(Marker marker) {
				Intent mIntent = new Intent(MapViewActivity.this,
						MapDetailActivity.class);
				mIntent.putExtra("path", imgPath);
				mIntent.putExtra("title", mapName);
				mIntent.putExtra("content", content);
				startActivity(mIntent);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);

			}
		});

		mBack.setOnClickListener(MapViewActivity.this);
		mShare.setOnClickListener(MapViewActivity.this);
	}

	@Override
	protected void onResume() {
		ConnectionService.getInstance().setErrorMsg(MapViewActivity.this);
		super.onResume();
	}

	double lat;
	double lng;

	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			this.finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
		}
		else if(v.getId() == R.id.btn_share){
			// With no fix, only the destination is sent, e.g. lat 25.03 and lng 121.56 give
			// "f=d&daddr=25.03%20121.56&hl=en", where %20 is the encoded space between latitude
			// and longitude.
			if (lat1 == -1 && lng1 == -1) {
				Uri uri = Uri
						.parse("http://maps.google.com/maps?f=d&daddr="
								+ String.valueOf(lat) + "%20"
								+ String.valueOf(lng) + "&hl=en");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			} else {

				// Once a fix exists, it becomes the saddr start point of the route, ahead of the
				// same daddr.
				Uri uri = Uri
						.parse("http://maps.google.com/maps?f=d&saddr="
								+ String.valueOf(lat1) + "%20"
								+ String.valueOf(lng1) + "&daddr="
								+ String.valueOf(lat) + "%20"
								+ String.valueOf(lng) + "&hl=en");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		}
		else if (v.getId() == R.id.map_nav) {
			// Navigation builds exactly the same URLs as share.
			if (lat1 == -1 && lng1 == -1) {
				Uri uri = Uri
						.parse("http://maps.google.com/maps?f=d&daddr="
								+ String.valueOf(lat) + "%20"
								+ String.valueOf(lng) + "&hl=en");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			} else {

				Uri uri = Uri
						.parse("http://maps.google.com/maps?f=d&saddr="
								+ String.valueOf(lat1) + "%20"
								+ String.valueOf(lng1) + "&daddr="
								+ String.valueOf(lat) + "%20"
								+ String.valueOf(lng) + "&hl=en");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		} else if (v.getId() == R.id.map_call) {

			if (!tel.equals("")) {

				// The dialog shows the number; cancel has a null listener and only dismisses,
				// while OK uses ACTION_CALL, which places the call directly and requires the
				// CALL_PHONE permission.
				new AlertDialog.Builder(this)
						.setMessage(tel)
						.setNegativeButton(
								getResources().getString(R.string.dialog_cancel),
								null)
						.setPositiveButton(
								getResources().getString(R.string.dialog_ok),
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										Intent dialIntent = new Intent();
										dialIntent
												.setAction(Intent.ACTION_CALL);
										dialIntent.setData(Uri.parse("tel:"
												+ tel));
										startActivity(dialIntent);
										overridePendingTransition(
												R.anim.push_left_in,
												R.anim.push_left_out);
									}
								}).show();

			}
		}

	}

	@Override
	public void onLocationChanged(Location location) {
		// Each fix overwrites lat1/lng1 and adds a new azure marker without removing earlier ones,
		// so one marker is added per update.
		lat1 = location.getLatitude();
		lng1 = location.getLongitude();
		LatLng coordinate = new LatLng(lat1, lng1);
		Marker start = mMap
				.addMarker(new MarkerOptions()
						.position(coordinate)
						.title("Start")
						.snippet("Inizio del percorso")
						.icon(BitmapDescriptorFactory
								.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
	}

	/**
	 * The provider callbacks do nothing, so enabling a provider later does not start updates that
	 * onCreate skipped.
	 */
	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	private class EventInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		/**
		 * Ignores the marker, so every marker, including the start markers, shows mapName.
		 */
		public View getInfoContents(Marker marker) {
			View mWindow = getLayoutInflater().inflate(
					R.layout.view_map_content, null);
			TextView name = ((TextView) mWindow.findViewById(R.id.map_name));
			name.setText(mapName);
			return mWindow;
		}

		/**
		 * Returning null keeps the default window frame and makes the map call getInfoContents for
		 * the inner view.
		 */
		public View getInfoWindow(Marker marker) {
			return null;
		}
	}

}
