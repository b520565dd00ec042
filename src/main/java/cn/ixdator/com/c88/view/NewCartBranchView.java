/*
 * Lets the user choose a shop branch, either by drilling down through state, city and area lists
 * or from the device's location, and then opens the shopping screen for that branch. Construction
 * runs init, which inflates the layout, starts network location updates, sets up a Google map when
 * Utility.isTaiwan() is true or an inline Baidu map otherwise, and queues the first requests on
 * ConnectionService. Every reply comes back to mHttpHandler, which parses the XML, fills the
 * shared lists and selection ids, and often queues the next request in the chain. Button clicks
 * post codes to mInfoHandler, which opens a list dialog backed by CityAdapter or BranchAdapter,
 * and row clicks there set the selection and issue the next request.
 */
package cn.ixdator.com.c88.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.ixdator.com.c88.BranchMoreActivity;
import cn.ixdator.com.c88.R;
import cn.ixdator.com.c88.ShoppingBranchCertActivity;
import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.connection.event.BranchGetAreaEvent;
import cn.ixdator.com.c88.connection.event.EventHandler;
import cn.ixdator.com.c88.connection.event.GetBranchEvent;
import cn.ixdator.com.c88.connection.event.GetNewShopcartMsgEvent;
import cn.ixdator.com.c88.object.AreaObject;
import cn.ixdator.com.c88.object.BranchObject;
import cn.ixdator.com.c88.pic.ImageLoader;
import cn.ixdator.com.c88.pic.LoadCallback;
import cn.ixdator.com.c88.pic.PicImageView;
import cn.ixdator.com.c88.tool.BaiduMapManager;
import cn.ixdator.com.c88.tool.Utility;
import cn.ixdator.com.c88.tool.YoliBLog;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * HandlerLeak is suppressed because the anonymous Handler fields below keep a reference to this
 * view.
 */
@SuppressLint("HandlerLeak")
public class NewCartBranchView extends RelativeLayout implements
		android.view.View.OnClickListener {

	private RelativeLayout mBack;
	private ImageView mMore;
	private TextView mTitle, mCountryName, mCityName, mAreaName, mBranchName,
			mBranchMsg;
	private Button mCountryBtn, mCityBtn, mAreaBtn, mBranchBtn, mLocalBtn,
			mGoShop, mMap;
	private Context mContext;
	private View mapView = null;
	private MapView mBaiduMap = null;
	private PicImageView mBranchImg;
	private RelativeLayout mBaiduLayout;
	/**
	 * aid, moid, apid and cid are set only by the second constructor, so the attribute constructor
	 * sends its first requests with them null. smcoid, smsid, smcid and smaid are filled from
	 * replies and row clicks and passed into each later request, so they always hold the latest
	 * step of the selection chain.
	 */
	private String aid, moid, apid, cid, smcoid, smsid, smcid, smaid, title;
	/**
	 * Replaced by every ProgressDialog.show call; the handlers dismiss whichever instance is
	 * current, so an older dialog that was replaced is no longer reachable from here.
	 */
	private ProgressDialog proDialog;
	private BranchAdapter mBranchAdapter;
	/**
	 * The three adapters share one class; which AreaObject field a row shows is decided by
	 * mSelectType when rows are drawn, not by which adapter is used.
	 */
	private CityAdapter mStateAdapter, mCityAdapter, mAreaAdapter;
	/**
	 * Message codes for mInfoHandler, each naming the dialog or map it should open.
	 */
	private static final int DIALOG_STATE = 0, DIALOG_CITY = 1,
			DIALOG_AREA = 2, DIALOG_BRANCH = 3, DIALOG_MAP = 4,
			DIALOG_LOCAL = 5;
	/**
	 * Values of mSelectType, read by CityAdapter both to label rows and to choose what a row click
	 * requests.
	 */
	private static final int SELECT_STATE = 0, SELECT_CITY = 1, SELECT_AREA = 2;
	/**
	 * init runs inside the constructor, so the first area request always uses this default;
	 * setSlID only affects requests built after it is called.
	 */
	private String sl_id = "1";
	/**
	 * Counts mapHandler polls for a Google my-location fix; polling stops at six.
	 */
	private int detectTimes = 0;
	private LocationManager locationManager;
	/**
	 * Empty until the GetNewShopcartMsgEvent reply arrives; passed to BranchMoreActivity as
	 * "info", so an early tap on more sends an empty string.
	 */
	private String mCart_Message = "";
	/**
	 * True while the selection was filled in from the startup location lookup; in that state the
	 * area-branch reply neither sets the area label nor shows the no-data toast, leaving the
	 * labels to the info type 4 reply. Any spinner click sets it back to false.
	 */
	private boolean mIsDefault = false;
	private List<BranchObject> mBranchObjs = new ArrayList<BranchObject>();
	private List<BranchObject> mBranchLocalObjs = new ArrayList<BranchObject>();
	private List<AreaObject> mStateObjs = new ArrayList<AreaObject>();
	private List<AreaObject> mCityObjs = new ArrayList<AreaObject>();
	private List<AreaObject> mAreaObjs = new ArrayList<AreaObject>();
	private String mSelectState = "", mSelectCity = "", mSelectArea = "",
			mSelectAreaName = "", mSelectBranchName = "";
	private BranchObject mSelcetBranch = null;
	/**
	 * mIsLBS makes branch rows show addresses and makes a row click open the shop directly.
	 * mIsPress marks a user-started state, city or area pick so that the matching reply dismisses
	 * the progress dialog, after which it is reset.
	 */
	private boolean mIsLBS = false, mIsPress = false;
	private Dialog mSelectDialog, mMapDialog;
	/**
	 * Set by the spinner clicks after the dialog message is posted; this still works because the
	 * handler and the adapter rows run later on the looper, once onClick has returned.
	 */
	private int mSelectType = 0;
	private GoogleMap gMap;
	private BaiduMapManager baidu;
	private Location mLocation;
	/**
	 * The single Baidu marker; OverlayHouse.createItem returns this field for any index, so it
	 * must be assigned before the overlay is added.
	 */
	OverlayItem mPos;
	private GeoPoint mPoint;

	/**
	 * Calls init at once, so title is still null when init sets the title text; callers set it
	 * later through setTitle.
	 */
	public NewCartBranchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init(mContext);
	}

	/**
	 * Stores the request ids before init, because init uses them in its first two requests.
	 */
	public NewCartBranchView(Context context, String _aid, String _moid,
			String _apid, String _cid) {
		super(context);
		this.mContext = context;
		this.aid = _aid;
		this.moid = _moid;
		this.apid = _apid;
		this.cid = _cid;
		init(mContext);
	}

	/**
	 * Also kept in the field, because the start-shopping intents pass it on as "title".
	 */
	public void setTitle(String title) {
		this.title = title;
		mTitle.setText(title);
	}

	public void setBranchMsg(String msg) {
		mBranchMsg.setText(msg);
	}

	public void setSlID(String id) {
		this.sl_id = id;
	}

	/**
	 * Forces FIT_XY on the inner image that PicImageView holds under R.id.pic_imageView, so the
	 * picture stretches to the view's bounds.
	 */
	public void setBranchImg(String pic) {
		mBranchImg.setPic(pic);
		ImageView img = (ImageView) mBranchImg.findViewById(R.id.pic_imageView);
		img.setScaleType(ImageView.ScaleType.FIT_XY);
	}

	/**
	 * The screen is going, so the location updates requested in init stop.
	 */
	@Override
	protected void onDetachedFromWindow() {
		locationManager.removeUpdates(mListener);
		super.onDetachedFromWindow();
	}

	@SuppressLint("NewApi")
	private void init(Context mainContext) {
		this.mContext = mainContext;
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.activity_shopping_branch, this, true);

		// The background bitmap loads asynchronously; it is applied only on LOAD_SUCCESS, so on
		// failure the layout keeps its own background.
		if (Utility.getAPPLayoutData().inside != null) {
			ImageLoader.getPicBitmap(mContext, Utility.getAPPLayoutData().inside,
					new LoadCallback() {
						@Override
						public void result(int status, String url, Object obj) {
							Bitmap bitmap;
							if (status == LOAD_SUCCESS) {
								bitmap = (Bitmap) obj;
								Drawable draw = new BitmapDrawable(
										getResources(), bitmap);
								setBackgroundDrawable(draw);
							}
						}
					});
		}
		mBack = (RelativeLayout) findViewById(R.id.btn_back);
		mTitle = (TextView) findViewById(R.id.module_2_title_name);
		mMap = (Button) findViewById(R.id.btn_find_branch);
		mCountryName = (TextView) findViewById(R.id.country_name);
		mCityName = (TextView) findViewById(R.id.city_name);
		mAreaName = (TextView) findViewById(R.id.area_name);
		mBranchName = (TextView) findViewById(R.id.branch_name);
		mBranchMsg = (TextView) findViewById(R.id.info);
		mCountryBtn = (Button) findViewById(R.id.country_spinner);
		mCityBtn = (Button) findViewById(R.id.city_spinner);
		mAreaBtn = (Button) findViewById(R.id.area_spinner);
		mBranchBtn = (Button) findViewById(R.id.branch_spinner);
		mLocalBtn = (Button) findViewById(R.id.btn_getloc);
		mGoShop = (Button) findViewById(R.id.btn_start_buy);
		mBranchImg = (PicImageView) findViewById(R.id.branch_pic);
		mMore = (ImageView) findViewById(R.id.btn_more);

		mTitle.setText(title);
		mBack.setOnClickListener(this);
		mMap.setOnClickListener(this);
		mCountryBtn.setOnClickListener(this);
		mCityBtn.setOnClickListener(this);
		mAreaBtn.setOnClickListener(this);
		mBranchBtn.setOnClickListener(this);
		mLocalBtn.setOnClickListener(this);
		mGoShop.setOnClickListener(this);
		mMore.setOnClickListener(this);
		if (Utility.isTaiwan()) {
			mCountryName.setText("台灣");
		}
		locationManager = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);
		// If neither GPS nor the network provider is enabled, only a toast is shown and mLocation
		// stays null until a provider is enabled. Otherwise updates come from the network provider
		// only, every 1000 ms with no minimum distance.
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& !locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			Toast.makeText(mContext, R.string.gps_error, Toast.LENGTH_LONG)
					.show();
		} else {
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 1000, 0, mListener);
		}

		// Overwritten by ProgressDialog.show in both map branches below, so this instance is never
		// shown.
		proDialog = new ProgressDialog(mContext);
		mStateAdapter = new CityAdapter(mContext);
		mCityAdapter = new CityAdapter(mContext);
		mAreaAdapter = new CityAdapter(mContext);
		mBranchAdapter = new BranchAdapter(mContext);
		mSelectDialog = new Dialog(mContext, R.style.CustomDialogTheme);

		mMapDialog = new Dialog(mContext, R.style.CustomDialogTheme);
		// The Google map lives in a SupportMapFragment found through the host's fragment manager,
		// so mContext must be a FragmentActivity here. Posting message 0 starts the location
		// polling that leads to the default-branch lookup.
		if (Utility.isTaiwan()) {
			mapView = inflater.inflate(R.layout.view_branch_map_dialog, null);
			gMap = ((SupportMapFragment) ((FragmentActivity) mContext)
					.getSupportFragmentManager().findFragmentById(
							R.id.dialog_map)).getMap();
			gMap.setMyLocationEnabled(true);
			mMapDialog.setContentView(mapView, new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			ImageView close = (ImageView) mapView.findViewById(R.id.close);
			close.setOnClickListener(this);
			mapHandler.sendEmptyMessage(0);
			proDialog = ProgressDialog.show(mContext, "", mContext
					.getResources().getString(R.string.shop2_loading), true,
					true);

		} else {
			// On this path the map view is added inline to baidu_map_layout in this screen, not to
			// mMapDialog, and the close button hides that layout instead of dismissing a dialog.
			baidu = BaiduMapManager.getInstance(mContext);
			mapView = inflater.inflate(
					R.layout.view_branch_baidu_map_dialog, null);
			mBaiduLayout = (RelativeLayout) findViewById(R.id.baidu_map_layout);
			mBaiduMap = (MapView) mapView.findViewById(R.id.dialog_map);
			ImageView close = (ImageView) mapView.findViewById(R.id.close);
			mBaiduMap.getController().enableClick(true);
			mBaiduMap.getController().setZoom(16);
			mBaiduMap.setBuiltInZoomControls(true);
			close.setOnClickListener(this);
			mBaiduLayout.addView(mapView);
			proDialog = ProgressDialog.show(mContext, "", mContext
					.getResources().getString(R.string.shop2_loading), true,
					true);

		}
		// Info type 0 starts the area chain: its reply yields smcoid, which requests type 1
		// (states), whose first state requests type 2 (cities).
		BranchGetAreaEvent mGetCountryEvent = new BranchGetAreaEvent(mContext,
				aid, sl_id, cid, null, null, null, null);
		mGetCountryEvent.setInfoType(0);
		mGetCountryEvent.setHandler(mHttpHandler);
		ConnectionService.getInstance().addAction(mGetCountryEvent);

		// Runs independently of the area chain; its reply only sets mCart_Message.
		GetNewShopcartMsgEvent mGetCartMsgEvent = new GetNewShopcartMsgEvent(
				mContext, aid, apid, moid, cid);
		mGetCartMsgEvent.setHandler(mHttpHandler);
		ConnectionService.getInstance().addAction(mGetCartMsgEvent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Both cases cast mContext to Activity, so this view must be hosted directly by an
		// Activity.
		case R.id.btn_back:
			((Activity) mContext).finish();
			((Activity) mContext).overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
		case R.id.btn_more:
			Intent more = new Intent(mContext, BranchMoreActivity.class);
			more.putExtra("moid", moid);
			more.putExtra("apid", apid);
			more.putExtra("cid", cid);
			more.putExtra("cps_id", "");
			more.putExtra("info", mCart_Message);
			mContext.startActivity(more);
			((Activity) mContext).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.btn_find_branch:
			// mIsLBS is set first so that the reply fills mBranchLocalObjs and opens the
			// DIALOG_LOCAL list rather than filling in defaults. If no location is known, nothing
			// is requested.
			mIsLBS = true;
			System.out.println("@@@@@@@@@@@@@@@@@@@@@@");
			if (Utility.isTaiwan()) {
				Location myloc = gMap.getMyLocation();
				if (myloc != null) {
					System.out.println("@@@@@@");
					String lat = Double.toString(myloc.getLatitude());
					String lng = Double.toString(myloc.getLongitude());

					proDialog = ProgressDialog.show(mContext, "", mContext
							.getResources().getString(R.string.shop2_loading),
							true, true);
					// setGetBranchType(1) marks a lookup by coordinates, given as decimal strings
					// from Double.toString; the area-based lookups in CityAdapter and mHttpHandler
					// never call it.
					GetBranchEvent mGetBranchEvent = new GetBranchEvent(
							mContext, aid, moid, apid, null, null, null, null,
							lat, lng, null, null, null, null);
					mGetBranchEvent.setHandler(mHttpHandler);
					mGetBranchEvent.setGetBranchType(1);
					ConnectionService.getInstance().addAction(mGetBranchEvent);
				} else {
					System.out.println("@@@@@@ null");
				}
			} else {
				if (mLocation != null) {
					String lat = Double.toString(mLocation.getLatitude());
					String lng = Double.toString(mLocation.getLongitude());
					proDialog = ProgressDialog.show(mContext, "", mContext
							.getResources().getString(R.string.shop2_loading),
							true, true);
					GetBranchEvent mGetBranchEvent = new GetBranchEvent(
							mContext, aid, moid, apid, null, null, null, null,
							lat, lng, null, null, null, null);
					mGetBranchEvent.setHandler(mHttpHandler);
					mGetBranchEvent.setGetBranchType(1);
					ConnectionService.getInstance().addAction(mGetBranchEvent);
				}
			}
			break;
		case R.id.country_spinner:
			mInfoHandler.sendEmptyMessage(DIALOG_STATE);
			mSelectType = SELECT_STATE;
			mIsDefault = false;
			break;
		case R.id.city_spinner:
			mInfoHandler.sendEmptyMessage(DIALOG_CITY);
			mSelectType = SELECT_CITY;
			mIsDefault = false;
			break;
		case R.id.area_spinner:
			// The area list opens only once a city list has arrived, since the areas depend on a
			// chosen city.
			if (!mCityObjs.isEmpty()) {
				mInfoHandler.sendEmptyMessage(DIALOG_AREA);
				mSelectType = SELECT_AREA;
				mIsDefault = false;
			}
			break;
		case R.id.branch_spinner:
			// mIsLBS is cleared so the branch rows use the plain area layout and a row click only
			// selects the branch.
			mIsLBS = false;
			mIsDefault = false;
			if (!mBranchObjs.isEmpty()) {
				mInfoHandler.sendEmptyMessage(DIALOG_BRANCH);
			}
			break;
		case R.id.btn_getloc:
			// The map button needs a selected branch because DIALOG_MAP reads its lat and lng.
			if (mSelcetBranch != null) {
				mInfoHandler.sendEmptyMessage(DIALOG_MAP);
			}
			break;
		case R.id.btn_start_buy:
			// Sends Utility.getAID() rather than the aid field, together with the selected
			// branch's cps_id.
			if (mSelcetBranch != null) {
				Intent intent = new Intent(mContext,
						ShoppingBranchCertActivity.class);
				intent.putExtra("aid", Utility.getAID());
				intent.putExtra("moid", moid);
				intent.putExtra("apid", apid);
				intent.putExtra("cid", cid);
				intent.putExtra("title", title);
				intent.putExtra("cps_id", mSelcetBranch.cps_id);
				mContext.startActivity(intent);

				((Activity) mContext).overridePendingTransition(
						R.anim.push_left_in, R.anim.push_left_out);
			} else {
				Toast.makeText(mContext,
						mContext.getResources().getString(R.string.select_branch),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.close:
			if (Utility.isTaiwan()) {
				mMapDialog.dismiss();
			} else {
				mBaiduLayout.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
	}

	@SuppressLint("HandlerLeak")
	Handler mapHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// dispatchMessage is overridden, so the super call only runs the empty default
			// handleMessage before the switch.
			super.dispatchMessage(msg);
			switch (msg.what) {
			case 0:
				mLocation = gMap.getMyLocation();
				if (mLocation != null) {

					String lat = Double.toString(mLocation.getLatitude());

					String lng = Double.toString(mLocation.getLongitude());

					GetBranchEvent mGetBranchEvent = new GetBranchEvent(
							mContext, aid, moid, apid, null, null, null, null,
							lat, lng, null, null, null, null);
					mGetBranchEvent.setHandler(mHttpHandler);
					mGetBranchEvent.setGetBranchType(1);
					ConnectionService.getInstance().addAction(mGetBranchEvent);

				} else {
					detectTimes++;
					if (detectTimes < 6) {
						mapHandler.sendEmptyMessageDelayed(0, 3000);
					} else {
						Toast.makeText(
								mContext,
								mContext.getResources().getString(
										R.string.gps_error), Toast.LENGTH_SHORT)
								.show();
					}
				}
				break;
			}
		}
	};

	@SuppressLint("HandlerLeak")
	Handler mInfoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only the list cases set view, so mSelectDialog is shown only for them; DIALOG_MAP
			// shows a map instead.
			super.handleMessage(msg);
			View view = null;
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			switch (msg.what) {
			case DIALOG_STATE:
				view = inflater.inflate(R.layout.view_branch_dialog, null);
				ListView list = (ListView) view.findViewById(R.id.branch_list);
				// The state adapter already received its data in the info type 1 reply; cities and
				// areas are copied into their adapters only here, when their dialogs open.
				list.setAdapter(mStateAdapter);
				break;
			case DIALOG_CITY:
				view = inflater.inflate(R.layout.view_branch_dialog, null);
				ListView city = (ListView) view.findViewById(R.id.branch_list);
				mCityAdapter.setCityDatas(mCityObjs);
				city.setAdapter(mCityAdapter);
				break;
			case DIALOG_AREA:
				view = inflater.inflate(R.layout.view_branch_dialog, null);
				ListView area = (ListView) view.findViewById(R.id.branch_list);
				mAreaAdapter.setCityDatas(mAreaObjs);
				area.setAdapter(mAreaAdapter);
				break;
			case DIALOG_BRANCH:
				view = inflater.inflate(R.layout.view_branch_dialog, null);
				ListView sbranch = (ListView) view
						.findViewById(R.id.branch_list);
				mBranchAdapter.setBranchDatas(mBranchObjs);
				sbranch.setAdapter(mBranchAdapter);
				break;
			case DIALOG_LOCAL:
				view = inflater.inflate(R.layout.view_branch_dialog, null);
				ListView bbranch = (ListView) view
						.findViewById(R.id.branch_list);
				// DIALOG_LOCAL reuses mBranchAdapter and swaps its list to the location results,
				// so the next DIALOG_BRANCH swaps it back.
				mBranchAdapter.setBranchDatas(mBranchLocalObjs);
				bbranch.setAdapter(mBranchAdapter);
				break;
			case DIALOG_MAP:
				if (Utility.isTaiwan()) {
					// The coordinates are parsed with Float.parseFloat, so they keep only float
					// precision before widening. LatLng takes latitude first, hence (y, x); zoom
					// 16 matches the Baidu zoom set in init.
					double x = Float.parseFloat(mSelcetBranch.lng);
					double y = Float.parseFloat(mSelcetBranch.lat);

					gMap.clear();
					gMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					Marker marker = gMap.addMarker(new MarkerOptions()
							.position(new LatLng(y, x)).title(""));
					gMap.animateCamera(CameraUpdateFactory
							.newLatLngZoom(new LatLng(y, x), 16));
					gMap.setInfoWindowAdapter(new EventInfoWindowAdapter());
					marker.showInfoWindow();

					mMapDialog.show();
				} else {
					mBaiduMap.getOverlays().clear();
					// Baidu GeoPoint takes integer millionths of a degree, so "22.5" becomes
					// 22500000 after the cast; the cast truncates any fraction.
					double lat = Double.parseDouble(mSelcetBranch.lat) * 1E6;
					double lng = Double.parseDouble(mSelcetBranch.lng) * 1E6;
					mPoint = new GeoPoint((int) lat, (int) lng);
					Drawable mark = getResources().getDrawable(
							R.drawable.map_icon);
					// 用OverlayItem准备Overlay数据
					mPos = new OverlayItem(mPoint, "", "");
					// 使用setMarker()方法设置mark图片
					mPos.setMarker(mark);
					// 创建IteminizedOverlay
					OverlayHouse mOverlayHouse = new OverlayHouse(mark, mContext);
					// 添加一项或多项覆盖物
					mOverlayHouse.addItem(mPos);
					mBaiduMap.getOverlays().add(mOverlayHouse);
					mBaiduMap.refresh();
					// 跳転到覆盖物所在地
					MapController mapController = mBaiduMap.getController();
					mapController.setCenter(mPoint);

					mBaiduLayout.setVisibility(View.VISIBLE);
				}
				break;
			}
			if (view != null) {
				mSelectDialog.setContentView(view);
				mSelectDialog.show();
			}

		}
	};

	class BranchAdapter extends BaseAdapter {
		/**
		 * Null until setBranchDatas is called; getCount reads it directly, so data must be set
		 * before the adapter is attached to a list.
		 */
		private List<BranchObject> showList;
		private LayoutInflater mInflater;

		public void setBranchDatas(List<BranchObject> datas) {
			this.showList = datas;
		}

		public BranchAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return showList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int pos, View view, ViewGroup parent) {
			ViewHolder holder = new ViewHolder();
			if (mIsLBS) {
				view = mInflater.inflate(R.layout.view_branch_list_item, null);
				holder.address = (TextView) view
						.findViewById(R.id.branch_address);
				holder.address.setText(showList.get(pos).address);
			} else {
				view = mInflater.inflate(R.layout.view_area_list_item, null);
			}
			// 获取item view对应的ViewHolder
			holder.name = (TextView) view.findViewById(R.id.area_name);
			holder.layout = (RelativeLayout) view.findViewById(R.id.area_layout);
			view.setTag(holder);

			holder.name.setText(showList.get(pos).title);

			holder.layout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Every click selects the branch and reveals the map button. In list mode the
					// dialog closes and the branch name is shown; in location mode the shopping
					// screen opens at once with the same extras as the start-buy button.
					mSelcetBranch = showList.get(pos);
					mLocalBtn.setVisibility(View.VISIBLE);
					if (!mIsLBS) {
						mSelectDialog.dismiss();
						mBranchName.setText(showList.get(pos).title);
					} else if (mSelcetBranch != null) {
						if (mSelectDialog.isShowing()) {
							mSelectDialog.dismiss();
						}
						Intent intent = new Intent(mContext,
								ShoppingBranchCertActivity.class);
						intent.putExtra("aid", Utility.getAID());
						intent.putExtra("moid", moid);
						intent.putExtra("apid", apid);
						intent.putExtra("cid", cid);
						intent.putExtra("title", title);
						intent.putExtra("cps_id", mSelcetBranch.cps_id);
						mContext.startActivity(intent);

						((Activity) mContext).overridePendingTransition(
								R.anim.push_left_in, R.anim.push_left_out);
					}
				}
			});
			return view;
		}

	}

	class CityAdapter extends BaseAdapter {

		private List<AreaObject> showList = new ArrayList<AreaObject>();
		private LayoutInflater mInflater;

		public CityAdapter(Context context) {
			// Assigns the outer view's mContext, since this adapter declares no field of its own
			// with that name.
			mContext = context;
			mInflater = LayoutInflater.from(context);
		}

		public void setCityDatas(List<AreaObject> datas) {
			this.showList = datas;
		}

		@Override
		public int getCount() {
			return showList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int pos, View view, ViewGroup parent) {
			view = mInflater.inflate(R.layout.view_area_list_item, null);
			// 获取item view对应的ViewHolder
			ViewHolder holder = new ViewHolder();
			holder.name = (TextView) view.findViewById(R.id.area_name);
			holder.layout = (RelativeLayout) view.findViewById(R.id.area_layout);
			view.setTag(holder);

			// No case matches a value outside the three SELECT_ constants, and such a row keeps
			// the layout's default text.
			switch (mSelectType) {
			case SELECT_STATE:
				holder.name.setText(showList.get(pos).state);
				break;
			case SELECT_CITY:
				holder.name.setText(showList.get(pos).city);
				break;
			case SELECT_AREA:
				holder.name.setText(showList.get(pos).area);
				break;
			}

			holder.layout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					switch (mSelectType) {
					// Picking a state clears the city, area and branch choices below it, so ids
					// from an earlier state are not reused. It then requests that state's cities
					// (info type 2) and marks the pick as user-started so the reply dismisses the
					// progress dialog.
					case SELECT_STATE:
						mSelectDialog.dismiss();
						mCityName.setText("");
						mAreaName.setText("");
						mSelectAreaName = "";
						mSelectArea = "";
						mSelectCity = "";
						mBranchName.setText("");
						smcid = "";
						smaid = "";
						mSelcetBranch = null;
						mLocalBtn.setVisibility(View.GONE);
						mSelectState = showList.get(pos).smsid;
						mCountryName.setText(showList.get(pos).state);
						smsid = showList.get(pos).smsid;
						BranchGetAreaEvent mGetCityEvent = new BranchGetAreaEvent(
								mContext, aid, sl_id, cid, smcoid, smsid, null,
								null);
						mGetCityEvent.setInfoType(2);
						mGetCityEvent.setHandler(mHttpHandler);
						ConnectionService.getInstance().addAction(
								mGetCityEvent);
						mIsPress = true;
						proDialog = ProgressDialog.show(
								mContext,
								"",
								mContext.getResources().getString(
										R.string.shop2_loading), true, true);
						break;
					case SELECT_CITY:
						// mSelectCity is cleared together with the lower levels and then set to
						// the new smcid. The area request passes the state and city ids kept from
						// earlier steps.
						mSelectDialog.dismiss();
						mCityName.setText("");
						mAreaName.setText("");
						mSelectAreaName = "";
						mSelectArea = "";
						mSelectCity = "";
						mBranchName.setText("");
						mSelcetBranch = null;
						mIsPress = true;
						mLocalBtn.setVisibility(View.GONE);
						mSelectCity = showList.get(pos).smcid;
						smcid = showList.get(pos).smcid;
						mCityName.setText(showList.get(pos).city);
						BranchGetAreaEvent mGetAreaEvent = new BranchGetAreaEvent(
								mContext, aid, sl_id, cid, smcoid, smsid, smcid, null);
						mGetAreaEvent.setInfoType(3);
						mGetAreaEvent.setHandler(mHttpHandler);
						ConnectionService.getInstance().addAction(mGetAreaEvent);
						proDialog = ProgressDialog.show(
								mContext,
								"",
								mContext.getResources().getString(
										R.string.shop2_loading), true, true);
						break;
					case SELECT_AREA:
						// Picking an area keeps the city and state labels but clears the branch.
						// The branch lookup is by the four ids only, with no coordinates and no
						// setGetBranchType call.
						mSelectDialog.dismiss();
						mBranchName.setText("");
						mSelcetBranch = null;
						mIsPress = true;
						mLocalBtn.setVisibility(View.GONE);
						mSelectArea = showList.get(pos).smaid;
						mSelectAreaName = showList.get(pos).area;
						smaid = showList.get(pos).smaid;
						GetBranchEvent mGetBranchEvent = new GetBranchEvent(
								mContext, aid, moid, apid, null, null, null, null, null,
								null, smcoid, smsid, smcid, smaid);
						mGetBranchEvent.setHandler(mHttpHandler);

						ConnectionService.getInstance().addAction(
								mGetBranchEvent);
						proDialog = ProgressDialog.show(
								mContext,
								"",
								mContext.getResources().getString(
										R.string.shop2_loading), true, true);
						break;
					}
				}
			});
			return view;
		}

	}

	/**
	 * Replies are told apart by getClassName(msg); for each event type only messages with what ==
	 * 10001 are parsed. A parse failure is printed and the reply dropped, so the lists keep their
	 * previous contents.
	 */
	EventHandler mHttpHandler = new EventHandler() {
		@Override
		public void dispatchMessage(Message msg) {
			if (getClassName(msg).equals(BranchGetAreaEvent.class.getName())) {
				if (msg.what == 10001) {
					// msg.obj is the reply body as a String; it is encoded as UTF-8 and parsed
					// into a DOM, and the list elements are collected before the switch on
					// msg.arg1.
					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					try {
						DocumentBuilder builder = factory.newDocumentBuilder();
						Document doc = builder.parse(new InputSource(
								new ByteArrayInputStream(
										((String) msg.obj).getBytes("utf-8"))));
						Element root = doc.getDocumentElement();
						NodeList linkList = root
								.getElementsByTagName("list");
						// The cases here use the same numbers as the setInfoType calls in this
						// class.
						switch (msg.arg1) {
						case 0:
							NodeList scoid = root
									.getElementsByTagName("smcoid");
							// Without an smcoid element the chain stops here and no states are
							// requested.
							if (scoid.getLength() > 0) {
								Element element = (Element) scoid.item(0);
								smcoid = element.getFirstChild().getNodeValue();
								BranchGetAreaEvent mGetCountryEvent = new BranchGetAreaEvent(
										mContext, aid, sl_id, cid, smcoid,
										null, null, null);
								mGetCountryEvent.setInfoType(1);
								mGetCountryEvent.setHandler(mHttpHandler);
								ConnectionService.getInstance().addAction(
										mGetCountryEvent);
							}
							break;
						case 1:
							// On the Baidu path the startup progress dialog is dismissed here; on
							// the Google path it stays until a branch lookup reply, unless a user
							// pick is pending.
							if (proDialog.isShowing() && mIsPress)
								proDialog.dismiss();
							if (proDialog.isShowing() && !Utility.isTaiwan())
								proDialog.dismiss();
							if (!mStateObjs.isEmpty()) {
								mStateObjs.clear();
							}
							for (int i = 0; i < linkList.getLength(); i++) {
								Element element = (Element) linkList.item(i);
								AreaObject maContent = new AreaObject();
								// 给maContent的各个属性赋值
								maContent.setAreaData(element.getChildNodes());
								mStateObjs.add(maContent);
								// The first state becomes the default: its name is shown and its
								// cities are requested at once, while the loop goes on collecting
								// the remaining states.
								if (i == 0) {
									smsid = maContent.smsid;
									mCountryName.setText(maContent.state);
									BranchGetAreaEvent mGetCityEvent = new BranchGetAreaEvent(
											mContext, aid, sl_id, cid, smcoid,
											smsid, null, null);
									mGetCityEvent.setInfoType(2);
									mGetCityEvent.setHandler(mHttpHandler);
									ConnectionService.getInstance().addAction(
											mGetCityEvent);
								}
							}
							mStateAdapter.setCityDatas(mStateObjs);
							mStateAdapter.notifyDataSetChanged();
							break;
						case 2:
							if (proDialog.isShowing() && mIsPress)
								proDialog.dismiss();
							// The city list is rebuilt but not pushed to mCityAdapter; that
							// happens when the city dialog next opens.
							mIsPress = false;
							if (!mCityObjs.isEmpty()) {
								mCityObjs.clear();
							}
							for (int i = 0; i < linkList.getLength(); i++) {
								Element element = (Element) linkList.item(i);
								AreaObject maContent = new AreaObject();
								// 给maContent的各个属性赋值
								maContent.setAreaData(element.getChildNodes());
								mCityObjs.add(maContent);
							}
							break;
						case 3:
							if (proDialog.isShowing() && mIsPress)
								proDialog.dismiss();
							mIsPress = false;
							if (!mAreaObjs.isEmpty()) {
								mAreaObjs.clear();
							}
							for (int i = 0; i < linkList.getLength(); i++) {
								Element element = (Element) linkList.item(i);
								AreaObject maContent = new AreaObject();
								// 给maContent的各个属性赋值
								maContent.setAreaData(element.getChildNodes());
								mAreaObjs.add(maContent);
							}
							break;
						case 4:
							// Only the first list element is read; its state, city and area names
							// label the default branch found by the location lookup.
							if (proDialog.isShowing()) {
								proDialog.dismiss();
							}
							Element element = (Element) linkList.item(0);
							AreaObject maContent = new AreaObject();
							// 给maContent的各个属性赋值
							maContent.setAreaData(element.getChildNodes());

							mCountryName.setText(maContent.state);
							mCityName.setText(maContent.city);
							mAreaName.setText(maContent.area);
							break;
						}
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					}
				}
			} else if (getClassName(msg).equals(
					GetNewShopcartMsgEvent.class.getName())) {

				if (msg.what == 10001) {
					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					try {
						DocumentBuilder builder = factory.newDocumentBuilder();
						Document doc = builder.parse(new InputSource(
								new ByteArrayInputStream(
										((String) msg.obj).getBytes("utf-8"))));
						Element root = doc.getDocumentElement();
						NodeList message = root
								.getElementsByTagName("message");

						YoliBLog.e("in: ");
						// Only the first message element is used; an empty one is skipped.
						if (message.getLength() > 0
								&& message.item(0).getFirstChild() != null) {
							Element element = (Element) message.item(0);
							YoliBLog.e("message: "
									+ element.getFirstChild().getNodeValue());
							mCart_Message = element.getFirstChild().getNodeValue();
						}
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					}
				}
			} else if (getClassName(msg).equals(GetBranchEvent.class.getName())) {
				// Any branch reply, even one that is not parsed, dismisses the current progress
				// dialog.
				if (proDialog.isShowing())
					proDialog.dismiss();
				if (msg.what == 10001) {
					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					try {
						DocumentBuilder builder = factory.newDocumentBuilder();
						Document doc = builder.parse(new InputSource(
								new ByteArrayInputStream(
										((String) msg.obj).getBytes("utf-8"))));
						Element root = doc.getDocumentElement();
						NodeList linkList = root
								.getElementsByTagName("list");
						switch (msg.arg1) {
						case 0:// by area
							if (!mBranchObjs.isEmpty()) {
								mBranchObjs.clear();
							}
							for (int i = 0; i < linkList.getLength(); i++) {
								Element element = (Element) linkList.item(i);
								BranchObject maContent = new BranchObject();
								// 给maContent的各个属性赋值
								maContent.setBranchData(element.getChildNodes());
								mBranchObjs.add(maContent);
							}
							
							// The area label is updated, or the no-data toast shown, only for a
							// user-started area lookup, because mIsDefault is false only then.
							if(mBranchObjs.size() > 0 && !mIsDefault){
								mAreaName.setText(mSelectAreaName);
							}else if(mBranchObjs.size() == 0 && !mIsDefault){
								Toast.makeText(
										mContext,
										mContext.getResources().getString(
												R.string.find_branch_no_data),
										Toast.LENGTH_SHORT).show();
							}
							
							break;
						case 1:// by location
							if (proDialog.isShowing())
								proDialog.dismiss();
							// With mIsLBS set, the results replace mBranchLocalObjs and open the
							// DIALOG_LOCAL list, or a toast is shown when the reply lists no
							// branch.
							if (mIsLBS) {
								if (!mBranchLocalObjs.isEmpty()) {
									mBranchLocalObjs.clear();
								}
								for (int i = 0; i < linkList.getLength(); i++) {
									Element element = (Element) linkList
											.item(i);
									BranchObject maContent = new BranchObject();
									// 给maContent的各个属性赋值
									maContent.setBranchData(element
											.getChildNodes());
									mBranchLocalObjs.add(maContent);

								}
								if (linkList.getLength() > 0) {
									mInfoHandler.sendEmptyMessage(DIALOG_LOCAL);
								} else {
									Toast.makeText(
											mContext,
											mContext.getResources().getString(
													R.string.find_branch_no_data),
											Toast.LENGTH_SHORT).show();
								}
							} else {
								// Otherwise this is the startup lookup: the first listed branch
								// becomes the selection and its four ids become the current chain.
								// mIsDefault is set before the follow-up requests so that their
								// replies do not overwrite the labels.
								if (linkList.getLength() > 0) {
									Element element = (Element) linkList.item(0);
									BranchObject maContent = new BranchObject();
									maContent.setBranchData(element
											.getChildNodes());
									smcoid = maContent.smcoid;
									smsid = maContent.smsid;
									smcid = maContent.smcid;
									smaid = maContent.smaid;
									mIsDefault = true;
									// Info type 4 returns the names for the default branch's
									// state, city and area labels.
									BranchGetAreaEvent mGetDetail = new BranchGetAreaEvent(
											mContext, aid, sl_id, cid,
											maContent.smcoid,
											maContent.smsid, maContent.smcid,
											maContent.smaid);
									mGetDetail.setInfoType(4);
									mGetDetail.setHandler(mHttpHandler);
									ConnectionService.getInstance().addAction(
											mGetDetail);
									mSelcetBranch = maContent;
									mLocalBtn.setVisibility(View.VISIBLE);
									mBranchName.setText(mSelcetBranch.title);
									smsid = maContent.smsid;

									// Cities and areas for the default branch are loaded as well,
									// so the city and area spinners work without a manual pick
									// first.
									BranchGetAreaEvent mGetCityEvent = new BranchGetAreaEvent(
											mContext, aid, sl_id, cid, smcoid,
											smsid, null, null);
									mGetCityEvent.setInfoType(2);
									mGetCityEvent.setHandler(mHttpHandler);
									ConnectionService.getInstance().addAction(
											mGetCityEvent);

									BranchGetAreaEvent mGetAreaEvent = new BranchGetAreaEvent(
											mContext, aid, sl_id, cid, smcoid,
											smsid, smcid, null);
									mGetAreaEvent.setInfoType(3);
									mGetAreaEvent.setHandler(mHttpHandler);
									ConnectionService.getInstance().addAction(
											mGetAreaEvent);

									// Loads the other branches in the same area, so the branch
									// spinner lists them; their reply is handled with mIsDefault
									// still true.
									GetBranchEvent mGetBranchEvent = new GetBranchEvent(
											mContext, aid, moid, apid, null, null,
											null, null, null, null, smcoid, smsid,
											smcid, smaid);
									mGetBranchEvent.setHandler(mHttpHandler);

									ConnectionService.getInstance().addAction(
											mGetBranchEvent);

									proDialog = ProgressDialog.show(
											mContext,
											"",
											mContext.getResources().getString(
													R.string.shop2_loading),
											true, true);
								}
							}
							break;
						}
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	/**
	 * Built for every row and set as the row's tag; the adapters create a new one each time
	 * instead of reusing the tag.
	 */
	class ViewHolder {
		TextView name, address;
		RelativeLayout layout;
	}

	/**
	 * Keeps mLocation current for the find-branch button on the Baidu path; status and enable
	 * events fall back to the last known network fix.
	 */
	LocationListener mListener = new LocationListener() {
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			mLocation = locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}

		@Override
		public void onProviderEnabled(String provider) {

			mLocation = locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onLocationChanged(Location location) {
			mLocation = location;
		}
	};

	/**
	 * A Baidu overlay that always holds exactly one item, mPos, since size returns 1 and
	 * createItem ignores its index.
	 */
	class OverlayHouse extends ItemizedOverlay<OverlayItem> {

		private Context mContext = null;
		private PopupOverlay pop = null;

		public OverlayHouse(Drawable defaultMarker) {
			super(defaultMarker, mBaiduMap);
		}

		public OverlayHouse(Drawable defaultMarker, Context context) {
			super(defaultMarker, mBaiduMap);
			mContext = context;
		}

		// 点击覆盖物tap事件
		@Override
		protected boolean onTap(int i) {
			super.onTap(i);
			// Returning false leaves the tap unconsumed, so the map still handles it.
			return false;
		}

		// 关闭pop
		@Override
		public boolean onTap(GeoPoint arg0, MapView arg1) {
			// pop is assigned nowhere in this class, so it stays null and no popup is hidden here.
			if (pop != null) {
				pop.hidePop();
			}
			super.onTap(arg0, arg1);
			return false;
		}

		@Override
		protected OverlayItem createItem(int i) {
			return mPos;
		}

		@Override
		public int size() {
			return 1;
		}
	}

	/**
	 * getInfoWindow returns null, so Google draws its default window frame around the view from
	 * getInfoContents, which shows the selected branch's address.
	 */
	private class EventInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		@Override
		public View getInfoWindow(Marker marker) {
			return null;
		}

		@Override
		public View getInfoContents(Marker marker) {
			View mWindow = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.view_map_content, null);
			TextView name = (TextView) mWindow.findViewById(R.id.map_name);
			name.setText(mSelcetBranch.address);
			return mWindow;
		}

	}

}
