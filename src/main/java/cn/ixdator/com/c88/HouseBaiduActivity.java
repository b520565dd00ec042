/*
 * Shows house listings around the device's position in two tabs: a Baidu map with one marker per
 * house, and a paged pull-to-refresh list. The first Baidu location fix goes to getHouseData,
 * which centers the map once and queues a map request. Later map moves, tab switches,
 * pull-to-refresh and search results queue GetHouseListEvent or HouseQueryEvent requests on the
 * shared ConnectionService, each carrying mHandler. List requests use type 1 and map requests type
 * 2, matching the two arg1 branches of mHandler. That handler parses the XML reply and either
 * appends rows to mHouseList or rebuilds the index-aligned map lists read by OverlayHouse.
 */
package cn.ixdator.com.c88;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.connection.event.EventHandler;
import cn.ixdator.com.c88.connection.event.GetHouseListEvent;
import cn.ixdator.com.c88.connection.event.HouseQueryEvent;
import cn.ixdator.com.c88.object.HouseObject;
import cn.ixdator.com.c88.pic.PicImageView;
import cn.ixdator.com.c88.tool.BaiduMapManager;
import cn.ixdator.com.c88.tool.Utility;
import cn.ixdator.com.c88.tool.YoliBLog;
import cn.ixdator.com.c88.view.RefreshListView;
import cn.ixdator.com.c88.view.RefreshListView.OnRefreshListener;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MKMapViewListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class HouseBaiduActivity extends BaseActivity implements OnClickListener{

	/**
	 * Request code for the search screen; onActivityResult switches on the result code only, not
	 * on this value.
	 */
	public static final int REQUEST_SEARCH = 1001;
	
	private MapView mMapView = null;
	/**
	 * Rows shown by HouseAdapter. Each type-1 reply appends to it, and it is cleared when the list
	 * tab is opened or a search result arrives.
	 */
	private List<HouseObject> mHouseList = new ArrayList<HouseObject>();
	/**
	 * Houses from the latest map reply. Entry i pairs with picture i in mImages and overlay item
	 * i+1 in mGeoList, because overlay item 0 is the own-position marker.
	 */
	private List<HouseObject> mHouseMapList = new ArrayList<HouseObject>();
	/**
	 * Points of the current map houses, rebuilt together with mHouseMapList on every map reply.
	 */
	private List<GeoPoint> mLocList = new ArrayList<GeoPoint>();
	private List<PicImageView> mImages = new ArrayList<PicImageView>();
	private int detectTimes;
	private HouseAdapter mAdapter;
	/**
	 * Own position as a GeoPoint in microdegrees, built from lat and lng.
	 */
	private GeoPoint mPoint;

	/**
	 * cid is not read from the intent; it is filled from the cid element of each reply and then
	 * sent with later requests and detail intents.
	 */
	private String aid, cid, apid, moid, title;
	/**
	 * Request parameters kept as strings. start_count is the list paging offset, showMap* is the
	 * center of the last map request, showRange is twice the center-to-left-edge distance, and
	 * showList* is the search area center.
	 */
	private String start_count = "0", showMapLat = "0", showMapLng = "0", showRange = "0", showListLat = "0", showListLng = "0";
	/**
	 * Taken from the sl_id element of a non-empty list reply and handed to the search screen; it
	 * is null until then.
	 */
	private String mSl_Id;

	private RefreshListView mDataList;
	private LinearLayout mTab;
	private TextView mTabMap, mTabList, mTitle;
	private RelativeLayout mMapLayout;
	private Button mBack, mSearch;

	private OverlayHouse mOverlayHouse;
	private HouseObject mSelectObj;

	private DisplayMetrics mMetrics;
	private MapController mMapController;
	private BaiduMapManager baidu;
	
	/**
	 * mIsSearchFilter routes requests to HouseQueryEvent. mIsSet lets only the first location fix
	 * be used. mIsShow limits the location error toast to one showing.
	 */
	private boolean mIsSearchFilter = false, mIsSet = false, mIsShow = false;

	/**
	 * The last PicImageView built while parsing a map reply; the info-window adapter copies its
	 * bitmap.
	 */
	private PicImageView image;
	
	/**
	 * mLocation holds the first fix. mTmpLocation holds the center of the last map request and is
	 * what onMapMoveFinish compares new centers against.
	 */
	private BDLocation mLocation, mTmpLocation;
	private LatLng latLng;
	private LocationManager locationManager;
	private String bestProvider = LocationManager.NETWORK_PROVIDER;
	private LocationClient locationClient=null;
	
	/**
	 * Own position in microdegrees, e.g. 31.2 degrees gives 31200000.0.
	 */
	private double lat = 0, lng = 0;
	/**
	 * Zoom level at the last map request, compared against the current zoom in onMapMoveFinish.
	 */
	private float mTmpZoom;
	private EventInfoWindowAdapter mInfoAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The map manager is fetched before setContentView, ahead of inflating the layout's
		// MapView.
		baidu = BaiduMapManager.getInstance(this);
		setContentView(R.layout.activity_house_baidu);
		
		mTabMap = (TextView) findViewById(R.id.tab_map);
		mTabList = (TextView) findViewById(R.id.tab_list);
		mTab = (LinearLayout) findViewById(R.id.tab);
		mTitle = (TextView) findViewById(R.id.shop_title);
		mMapLayout  = (RelativeLayout) findViewById(R.id.map_layout);
		mDataList = (RefreshListView) findViewById(R.id.data_list);
		mBack = (Button) findViewById(R.id.btn_back);
		mSearch = (Button) findViewById(R.id.btn_search);
		
		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapView.getController().enableClick(true);
		mMapView.getController().setZoom(16);
		mMapView.displayZoomControls(true);
		mMapView.setDoubleClickZooming(true);
		mMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
		mMapView.setBuiltInZoomControls(true);
        mMapController = mMapView.getController();

		mTabMap.setOnClickListener(this);
		mTabList.setOnClickListener(this);
		mBack.setOnClickListener(this);
		mSearch.setOnClickListener(this);
		
		// mTab's selected state records which tab is active: selected means the map tab. onClick
		// uses it to ignore taps on the tab already shown.
		mTab.setSelected(true);

		aid = this.getIntent().getStringExtra("aid");
		apid = this.getIntent().getStringExtra("apid");
		moid = this.getIntent().getStringExtra("moid");
		title = this.getIntent().getStringExtra("title");
		
		mTitle.setText(title);
		mInfoAdapter = new EventInfoWindowAdapter();
		mAdapter = new HouseAdapter(this);
		mDataList.setAdapter(mAdapter);
		
		// mTmpLocation starts at 0,0, so the first onMapMoveFinish has a reference point even
		// before any fix.
		mTmpLocation = new BDLocation();
		mTmpLocation.setLatitude(lat);
		mTmpLocation.setLongitude(lng);
		
		Drawable marker = getResources().getDrawable(R.drawable.map_now_location);
		// The three-argument constructor also builds the popup that opens the detail screen.
		mOverlayHouse = new OverlayHouse(marker,this,-1);
		mMapView.getOverlays().add(mOverlayHouse);
		
		mMapView.refresh();

		// Registers mapViewListener so that each finished map move can queue a new map request.
		mMapView.regMapViewListener(BaiduMapManager.mBMapManager, mapViewListener);
		
		LocationClientOption option = new LocationClientOption();
		locationClient=new LocationClient(this);
		
		option.setOpenGps(true);// 打开gps
		option.setCoorType(Utility.getBaiduMapType()); // 设置坐标类型
		// Fixes repeat every 5000 ms. getHouseData ignores every fix after the first because of
		// mIsSet.
		option.setScanSpan(5000);
		option.setIsNeedAddress(true);
		option.setProdName(getPackageName());
		
		locationClient.registerLocationListener(new BDLocationListener() {
			
			public void onReceiveLocation(BDLocation location) {
				if(location==null){//当未能获取到有效的定位结果时  定位类型为null

					// A null result can arrive once per scan, so the flag keeps the toast from
					// repeating.
					if (!mIsShow) {
						mIsShow = true;
						Toast.makeText(HouseBaiduActivity.this, R.string.gps_error, Toast.LENGTH_SHORT).show();
					}
				}else{
					// Each fix is passed on, but only the first one changes state or sends a
					// request.
					getHouseData(location);
					if(location.getAddrStr()!=null){
						YoliBLog.d("My address", location.getAddrStr());
					}
				}
			}
		});
		
		locationClient.setLocOption(option);
		locationClient.start();
		
		// Asks for a fix right away instead of waiting for the first scan interval.
		locationClient.requestLocation();
		
		// Pull-to-refresh loads the next page from offset start_count, which each list reply
		// advances.
		mDataList.setonRefreshListener(new OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// In search mode the list centers on the search area (showList*). Otherwise it
				// uses the last map center (showMap*).
				if (mIsSearchFilter) {
					HouseQueryEvent query = new HouseQueryEvent(HouseBaiduActivity.this, aid, apid,
							cid, moid, Utility.getSearchData(), Utility.getSearchCounty(), Utility.getSearchState(),
							Utility.getSearchCity(), Utility.getSearchArea(), showListLng, showListLat, showRange, start_count);
					query.setHandler(mHandler);
					query.setType(1);
					ConnectionService.getInstance().addAction(query);
				}else{
					GetHouseListEvent mHouseEvent = new GetHouseListEvent(HouseBaiduActivity.this, aid, apid, moid, showMapLat, 
							showMapLng, showRange, Integer.toString(1), start_count);
					mHouseEvent.setType(1);
					mHouseEvent.setHandler(mHandler);
					ConnectionService.getInstance().addAction(mHouseEvent);
				}
			}
		});
	}
	
	/**
	 * Renders the view into its own drawing cache. The pixel sizes for 300x70 dp are passed
	 * straight to measure as measure specs, and the view is laid out at whatever size it measured.
	 * The returned bitmap is the view's cache.
	 */
	public static Bitmap convertViewToBitmap(Context context,View view){
		
		view.measure(dip2px(context,300), dip2px(context,70));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		return view.getDrawingCache();
	}
	
	/**
	 * Rounds to the nearest pixel for positive values. Example: 300 dp at density 1.5 gives 450 +
	 * 0.5 = 450.5, which is truncated to 450.
	 */
	public static int dip2px(Context pContext, float pDpValue) {
		float scale = pContext.getResources().getDisplayMetrics().density;
		return (int) (pDpValue * scale + 0.5f);
	}
	
	/**
	 * Lays the view out at exactly 300x70 dp and draws it onto a new ARGB_8888 bitmap of that
	 * size; at density 2 this is 600x140 pixels. The caller receives a new bitmap, not the view's
	 * cache.
	 */
	public static Bitmap loadBitmapFromView(Context pContext, View v) {
		v.setLayoutParams(new LayoutParams(dip2px(pContext, 300), dip2px(pContext, 70))); 
        Bitmap b = Bitmap.createBitmap(v.getLayoutParams().width,
                v.getLayoutParams().height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.measure(MeasureSpec.makeMeasureSpec(v.getLayoutParams().width,
                MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(v
                .getLayoutParams().height, MeasureSpec.EXACTLY));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        v.draw(c);
        return b;
    }
	
	/**
	 * Measures the view unconstrained but lays it out at 300x70 dp. The old cache is destroyed
	 * first so that getDrawingCache rebuilds from the current layout.
	 */
	public Bitmap getBitmapFromView(Context pContext, View view) {

		view.destroyDrawingCache();
		view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, dip2px(pContext, 300), dip2px(pContext, 70));
		view.setDrawingCacheEnabled(true);
		return view.getDrawingCache(true);
	}
	
	/**
	 * Refetches houses when a map move ends far enough away from the last request or at a new
	 * zoom.
	 */
	MKMapViewListener mapViewListener = new MKMapViewListener() {
		
		@Override
		public void onMapMoveFinish() {
			GeoPoint center = mMapView.getMapCenter();
			 
			// The point at the left edge, half way down the screen. Its distance to the center is
			// about half the visible width, so dis*2 covers the screen. Example: 800 to the edge
			// gives a range of "1600.0".
			GeoPoint leftCenter = mMapView.getProjection().fromPixels(0, mMetrics.heightPixels/2);
			double dis = DistanceUtil.getDistance(leftCenter, center);
			
			// GeoPoint takes microdegrees, so the stored degrees are scaled by 1000000 before
			// measuring the move from the last request center.
			double nowDis = DistanceUtil.getDistance(new GeoPoint((int)(mTmpLocation.getLatitude()*1000000),
					(int)(mTmpLocation.getLongitude()*1000000)), center);
			
			// keep the current markers while the center stays in range and the zoom is unchanged
			if (nowDis < dis && mLocation != mTmpLocation && (int)mTmpZoom == mMapView.getZoomLevel()) {
				return;
			}
			
			// Getting here means the center moved at least half a screen width, the zoom changed,
			// or mTmpLocation is still the same object as mLocation, as it is right after
			// getHouseData. The new center then becomes the reference for the next move.
			mTmpLocation = new BDLocation();
			mTmpLocation.setLatitude(center.getLatitudeE6()/1E6);
			mTmpLocation.setLongitude(center.getLongitudeE6()/1E6);
			
			mTmpZoom = mMapView.getZoomLevel();
			
			showMapLat = Double.toString(center.getLatitudeE6()/1E6);
			showMapLng = Double.toString(center.getLongitudeE6()/1E6);
			// Stored so that list requests and pull-to-refresh reuse the map's current range.
			showRange = Double.toString(dis*2);
			
			// HouseQueryEvent is given longitude before latitude here, as in every HouseQueryEvent
			// call in this class. Map requests pass null as the offset because they are not paged.
			if (mIsSearchFilter) {
				HouseQueryEvent query = new HouseQueryEvent(HouseBaiduActivity.this, aid, apid,
						cid, moid, Utility.getSearchData(), Utility.getSearchCounty(), Utility.getSearchState(),
						Utility.getSearchCity(), Utility.getSearchArea(), showMapLng, showMapLat, showRange, null);
				query.setHandler(mHandler);
				query.setType(2);
				ConnectionService.getInstance().addAction(query);
			}else{
				// GetHouseListEvent takes latitude before longitude. Map mode is marked by "2" and
				// a null offset; list mode uses "1" and start_count.
				GetHouseListEvent mHouseEvent = new GetHouseListEvent(HouseBaiduActivity.this, aid, apid, moid, 
						Double.toString(center.getLatitudeE6()/1E6), 
						Double.toString(center.getLongitudeE6()/1E6), 
						Double.toString(dis*2), Integer.toString(2), null);
				mHouseEvent.setHandler(mHandler);
				mHouseEvent.setType(2);
				ConnectionService.getInstance().addAction(mHouseEvent);
			}
		}
		
		// The remaining callbacks are required by MKMapViewListener and do nothing here.
		@Override
		public void onMapLoadFinish() {
			
		}
		
		@Override
		public void onMapAnimationFinish() {
			
		}
		
		@Override
		public void onGetCurrentMap(Bitmap b) {
			
		}

		@Override
		public void onClickMapPoi(MapPoi arg0) {
			
		}
	};

	/**
	 * A Google Maps info-window adapter. Returning null from getInfoWindow makes Google Maps keep
	 * its default frame and fill it with getInfoContents.
	 */
	private class EventInfoWindowAdapter implements GoogleMap.InfoWindowAdapter { 
	    
		@Override
		public View getInfoWindow(Marker marker) { 
			return null;
		} 

		@Override
		public View getInfoContents(Marker marker) {
			// Fills a list-row layout from mSelectObj and from the bitmap of the last map picture,
			// so both must be set before this runs.
			View mWindow = getLayoutInflater().inflate(R.layout.view_house_info_list_item, null);
			
			PicImageView img = (PicImageView) mWindow.findViewById(R.id.img);
			TextView title = (TextView) mWindow.findViewById(R.id.title);
			TextView address = (TextView) mWindow.findViewById(R.id.address);
			TextView price = (TextView) mWindow.findViewById(R.id.price);
			TextView view = (TextView) mWindow.findViewById(R.id.spec);
			img.setImageByBitmap(image.getBitmap());
			  
			ImageView mPic = (ImageView) img.findViewById(R.id.pic_imageView);
			mPic.setScaleType(ScaleType.CENTER_CROP);
			
			title.setText(mSelectObj.ho_name);
			address.setText(mSelectObj.ho_address);
			price.setText(mSelectObj.intro1+"/"+mSelectObj.intro2);
			
			return mWindow; 
		}
	} 

	/**
	 * Overlay whose items live in the outer mGeoList. createItem and size read that list, and
	 * addItem writes to it as well as to the superclass.
	 */
	class OverlayHouse extends ItemizedOverlay{
		
		private Context mContext = null;
		private PopupOverlay pop = null;
		
		/**
		 * Leaves mContext and pop null; the map-tap handler checks pop before hiding it.
		 */
		public OverlayHouse(Drawable defaultMarker) {
			super(defaultMarker, mMapView);
		}

		/**
		 * The context must be an Activity, because the popup click casts it to start the detail
		 * screen with a transition.
		 */
		public OverlayHouse(Drawable marker,Context context, int id) {
			super(marker, mMapView);
			mContext = context;

			pop = new PopupOverlay(mMapView, new PopupClickListener() {
				
				@Override
				public void onClickedPopup(int index) {
					Intent mIntent = new Intent(mContext,HouseDetailActivity.class);
					mIntent.putExtra("aid", aid);
					mIntent.putExtra("title", title);
					mIntent.putExtra("cid", cid);
					mIntent.putExtra("apid", apid);
					mIntent.putExtra("moid", moid);
					mIntent.putExtra("ho_id", mSelectObj.ho_id);
					mIntent.putExtra("latDes", mSelectObj.lat);
					mIntent.putExtra("lngDes", mSelectObj.lng);
					// With a fix, lat and lng are sent as doubles. Without one they are sent as
					// the string "0", so the detail screen gets different extra types in the two
					// cases.
					if (mLocation != null) {
						mIntent.putExtra("lat", mLocation.getLatitude());
						mIntent.putExtra("lng", mLocation.getLongitude());
					}else{
						mIntent.putExtra("lat", "0");
						mIntent.putExtra("lng", "0");
					}
					mContext.startActivity(mIntent);
					((Activity) mContext).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
			});
		}
		
		@Override
		protected boolean onTap(int index) {
			// Index 0 is the own-position marker and shows no popup. Example: tapping index 3
			// selects mHouseMapList[2] and mImages[2], and anchors the popup at mGeoList[3].
			if (index != 0) {
				View mWindow = ((Activity)mContext).getLayoutInflater().inflate(R.layout.view_house_info_overlay_item, null);
				
				PicImageView img = (PicImageView) mWindow.findViewById(R.id.img);
				TextView title = (TextView) mWindow.findViewById(R.id.title);
				TextView address = (TextView) mWindow.findViewById(R.id.address);
				TextView price = (TextView) mWindow.findViewById(R.id.price);
				
				mSelectObj = mHouseMapList.get(index-1);
				
				if (mSelectObj != null) {
					title.setText(mSelectObj.ho_name);
					address.setText(mSelectObj.ho_address);
					price.setText(mSelectObj.intro1+"/"+mSelectObj.intro2);
					
					img.setImageByBitmap(mImages.get(index-1).getBitmap());
					
					ImageView mPic = (ImageView) img.findViewById(R.id.pic_imageView);
					mPic.setScaleType(ScaleType.CENTER_CROP);
				}
				
				mWindow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
						LinearLayout.LayoutParams.WRAP_CONTENT));
				
				// Anchored at the tapped item's point; the last argument is the popup's vertical
				// offset.
				pop.showPopup(mWindow, mGeoList.get(index).getPoint(), 100);
			}
			
			// Returns true for every index, so a tap on any item, including index 0, counts as
			// handled.
			return true;
		}

		@Override
		public boolean onTap(GeoPoint pt, MapView mapView) {
			if (pop != null) {
				pop.hidePop();
			}
			
			return false;
		}

		@Override
		protected OverlayItem createItem(int i) {
			return mGeoList.get(i);
		}

		@Override
		public int size() {
			return mGeoList.size();
		}

		@Override
		public void addItem(OverlayItem item) {
			// The item goes into the superclass first and then into mGeoList, so both lists keep
			// the same order.
			super.addItem(item);
			mGeoList.add(item);
		}

		public void removeItem(int index) {
			mGeoList.remove(index);
		}
	}
	
	/**
	 * Receives replies to both request types and ignores messages from any other event class.
	 */
	EventHandler mHandler = (new EventHandler(){

		@Override
		public void dispatchMessage(Message msg) {
			if (getClassName(msg).equals(GetHouseListEvent.class.getName())||
					getClassName(msg).equals(HouseQueryEvent.class.getName())) {
				// Only messages whose what is 10001 are parsed; all others are dropped.
				if(msg.what == 10001) {
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					try {
						// refuse DOCTYPE declarations so that no external entities are resolved
						factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					} catch (ParserConfigurationException e) {
						// setFeature throws when the parser does not know the feature. In that
						// case entity references are at least left unexpanded.
						factory.setExpandEntityReferences(false);
					}
					try {
						DocumentBuilder builder = factory.newDocumentBuilder();
						// msg.obj must be a String. It is encoded as UTF-8 bytes before parsing.
						Element root = builder.parse(new InputSource(new ByteArrayInputStream(((String) msg.obj).
								getBytes("utf-8")))).getDocumentElement();
						
						Element content;
						
						// Each list2 element holds one house; HouseObject.setHouseData reads its
						// child nodes.
						NodeList nodes = root.getElementsByTagName("list2");
						
						// Runs for both reply types, so the refresh indicator stops even when a
						// map reply arrives.
						mDataList.onRefreshComplete();
						
						// Every reply must carry a cid element with text. Its value is used in
						// later requests and detail intents.
						cid = ((Element) root.getElementsByTagName("cid").item(0)).getFirstChild().getNodeValue();
						
						switch (msg.arg1) {
							case 1:// 列表
								// An empty page leaves start_count and the rows as they are, but
								// the adapter is still notified.
								if (nodes.getLength() > 0) {
									if (root.getElementsByTagName("sl_id").item(0) != null) {
										mSl_Id = ((Element) root.getElementsByTagName("sl_id").item(0)).getFirstChild().getNodeValue();
									}
									
									int mCount = 0, mPage = 0;
									if (root.getElementsByTagName("count").item(0) != null) {
										mCount = Integer.valueOf(((Element) root.getElementsByTagName("count").item(0)).getFirstChild().getNodeValue());
									}
									if (root.getElementsByTagName("page").item(0) != null) {
										mPage = Integer.valueOf(((Element) root.getElementsByTagName("page").item(0)).getFirstChild().getNodeValue());
									}
									// Example: page 10 and count 4 turns pull-to-refresh off;
									// count 10 and page 10 keeps it on.
									if (mCount < mPage) {
										mDataList.setRefreshable(false);
									}else{
										mDataList.setRefreshable(true);
									}
									
									// The offset grows by the count in the reply. Example: "20"
									// plus 10 becomes "30".
									int count = Integer.valueOf(start_count);
									start_count = Integer.toString(count+mCount);
									
									for(int i = 0;i < nodes.getLength(); i++){
										content = (Element)nodes.item(i);
										HouseObject contentObject = new HouseObject();
										contentObject.setHouseData(content.getChildNodes());
										mHouseList.add(contentObject);
									}
								}
								mAdapter.notifyDataSetChanged();
								break;

							case 2://地图
								// All four lists are emptied together so that indexes in
								// mHouseMapList, mImages and mGeoList stay aligned for onTap.
								if (!mLocList.isEmpty()) {
									mLocList.clear();
								}
								if (!mHouseMapList.isEmpty()) {
									mHouseMapList.clear();
								}
								if(!mImages.isEmpty()){
									mImages.clear();
								}
								
								if(!mGeoList.isEmpty()){
									mGeoList.clear();
								}
								
								// removeAll clears the overlay's own items. mGeoList is cleared
								// separately above because size and createItem read it.
								mOverlayHouse.removeAll();

								// Without a fix, own position becomes 0,0. mTmpLocation is set to
								// the same object, so the next map move skips the early return.
								if (mLocation == null) {
									mLocation = new BDLocation();
									mLocation.setLatitude(0);
									mLocation.setLongitude(0);
									mTmpLocation = mLocation;
								}
								
								mOverlayHouse.removeAll();

								mMapView.refresh();
								
								lat = mLocation.getLatitude() * 1E6;
								lng = mLocation.getLongitude() * 1E6;
								mPoint = new GeoPoint((int) (lat), (int) (lng));

								Drawable marker = getResources().getDrawable(R.drawable.map_now_location);
								
								OverlayItem myPos = new OverlayItem(mPoint, "", "");
								myPos.setMarker(marker);

								// Added first so that the own-position marker is always index 0,
								// ahead of the houses.
								mOverlayHouse.addItem(myPos);
								
								GeoPoint tmpPoint;
								Drawable tmpMarker = getResources().getDrawable(R.drawable.map_icon);
								
								for(int i = 0;i < nodes.getLength(); i++){
									content = (Element)nodes.item(i);
									HouseObject contentObject = new HouseObject();
									contentObject.setHouseData(content.getChildNodes());
									mHouseMapList.add(contentObject);
									
									// Coordinate strings are scaled to microdegrees. Example:
									// "121.47" becomes 121470000.
									double tmpLat = Double.parseDouble(contentObject.lat)*1E6;
									double tmplng = Double.parseDouble(contentObject.lng) * 1E6;
									tmpPoint = new GeoPoint((int) (tmpLat), (int) (tmplng));
									OverlayItem tmpItem = new OverlayItem(tmpPoint, "", "");
									tmpItem.setMarker(tmpMarker);
									mOverlayHouse.addItem(tmpItem);
									mLocList.add(tmpPoint);

									// One picture per house, loaded from its icon, at the same
									// index as the house; image ends up holding the last one.
									image = new PicImageView(HouseBaiduActivity.this);
									
									image.setPic(contentObject.icon);
									mImages.add(image);
								}

								mMapView.refresh();
								break;

							default:
								break;
						}

						cid =((Element) root.getElementsByTagName("cid").item(0)).getFirstChild().getNodeValue();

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
	});
	
	
	/**
	 * Clears the search selections held in Utility so a new instance starts unfiltered, then stops
	 * location updates and releases the map.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		Utility.clearSearchContent();
		Utility.clearLoactionList();
		Utility.cleanSelectLocation();

		locationClient.stop();
		mMapView.destroy();
	}

	/**
	 * Acts on the first fix only. It makes mLocation and mTmpLocation the same object, redraws the
	 * overlay with just the own-position marker at index 0, centers the map there, and queues a
	 * map request around the fix. showRange is still "0" unless a map move has already set it.
	 */
	void getHouseData(BDLocation location) {
		if (!mIsSet) {
			mLocation = location;
			mTmpLocation = mLocation;
			
			lat = mLocation.getLatitude() * 1E6;
			lng = mLocation.getLongitude() * 1E6;

			mOverlayHouse.removeAll();
			mMapView.refresh();

			// mGeoList is cleared by hand because the overlay's removeAll does not touch it.
			mGeoList.clear();
			
			mPoint = new GeoPoint((int) (lat), (int) (lng));

			Drawable marker = getResources().getDrawable(R.drawable.map_now_location);
			
			OverlayItem myPos = new OverlayItem(mPoint, "", "");
			myPos.setMarker(marker);

			mOverlayHouse.addItem(myPos);
			
			mMapView.refresh();
			
			mIsSet = true;

			mMapController.setCenter(mPoint);
			
			GetHouseListEvent mHouseEvent = new GetHouseListEvent(HouseBaiduActivity.this, aid, apid, moid, Double.toString(location.getLatitude()), 
					Double.toString(location.getLongitude()), showRange, Integer.toString(2), null);
			mHouseEvent.setHandler(mHandler);
			mHouseEvent.setType(2);
			ConnectionService.getInstance().addAction(mHouseEvent);
		}
	}
	
	/**
	 * Each tab case acts only when switching away from the other tab, using mTab's selected state.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				finish(); 
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				break;
				
			case R.id.btn_search:
				Intent mIntent1 = new Intent(HouseBaiduActivity.this, HouseSearchOneActivity.class);
				mIntent1.putExtra("aid", aid);
				mIntent1.putExtra("cid", cid);
				mIntent1.putExtra("apid", apid);
				mIntent1.putExtra("moid", moid);
				mIntent1.putExtra("cid", cid);
				// Null until a non-empty list reply has supplied sl_id.
				mIntent1.putExtra("sl_id", mSl_Id);
				startActivityForResult(mIntent1,REQUEST_SEARCH);
				overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
				break;
				
			case R.id.tab_map:

				if (!mTab.isSelected()) {
					mTab.setSelected(true);
					mTabMap.setTextColor(getResources().getColor(R.color.white));
					mTabList.setTextColor(getResources().getColor(R.color.branch_goods_info_text));
					
					mDataList.setVisibility(View.GONE);
					mMapLayout.setVisibility(View.VISIBLE);
					
					// In search mode the map request centers on the search area, not on the map
					// center.
					if (mIsSearchFilter) {
						HouseQueryEvent query = new HouseQueryEvent(HouseBaiduActivity.this, aid, apid,
								cid, moid, Utility.getSearchData(), Utility.getSearchCounty(), Utility.getSearchState(),
								Utility.getSearchCity(), Utility.getSearchArea(), showListLng, showListLat, showRange, null);
						query.setHandler(mHandler);
						query.setType(2);
						ConnectionService.getInstance().addAction(query);
					}else{
						GetHouseListEvent mHouseEvent = new GetHouseListEvent(HouseBaiduActivity.this, aid, apid, moid, showMapLat, 
								showMapLng, showRange, Integer.toString(2), null);
						mHouseEvent.setType(2);
						mHouseEvent.setHandler(mHandler);
						ConnectionService.getInstance().addAction(mHouseEvent);
					}
				}
				break;

			case R.id.tab_list:
				if (mTab.isSelected()) {
					mTab.setSelected(false);
					mTabMap.setTextColor(getResources().getColor(R.color.branch_top_bar_text));
					mTabList.setTextColor(getResources().getColor(R.color.white));
					
					mMapLayout.setVisibility(View.GONE);
					mDataList.setVisibility(View.VISIBLE);
					
					// Paging restarts at offset "0" and old rows are dropped before the first page
					// is requested.
					start_count = "0";
					
					if (!mHouseList.isEmpty()) {
						mHouseList.clear();
					}
					
					if (mIsSearchFilter) {
						HouseQueryEvent query = new HouseQueryEvent(HouseBaiduActivity.this, aid, apid, 
								cid, moid, Utility.getSearchData(), Utility.getSearchCounty(), Utility.getSearchState(),
								Utility.getSearchCity(), Utility.getSearchArea(), showListLng, showListLat, showRange, start_count);
						query.setHandler(mHandler);
						query.setType(1);
						ConnectionService.getInstance().addAction(query);
					}else{
						GetHouseListEvent mHouseEvent = new GetHouseListEvent(HouseBaiduActivity.this, aid, apid, moid, showMapLat, 
								showMapLng, showRange, Integer.toString(1), start_count);
						mHouseEvent.setType(1);
						mHouseEvent.setHandler(mHandler);
						ConnectionService.getInstance().addAction(mHouseEvent);
					}
				}
				break;
				
			default:
				break;
		}
	}

	/**
	 * Any RESULT_OK reply is treated as a search result, since requestCode is not checked.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (resultCode) {
			case RESULT_OK:
				// Nothing in this class sets the flag back to false, so every later request for
				// this activity uses the filtered query.
				mIsSearchFilter = true;
				// 筛选条件回传
				showListLat = Utility.getSearchAreaLat();
				showListLng = Utility.getSearchAreaLng();

				// Clearing and notifying removes the old rows before the first filtered page
				// arrives.
				if (!mHouseList.isEmpty()) {
					mHouseList.clear();
					mAdapter.notifyDataSetChanged();
				}
				start_count = "0";
					
				HouseQueryEvent query = new HouseQueryEvent(HouseBaiduActivity.this, aid, apid,
						cid, moid, Utility.getSearchData(), Utility.getSearchCounty(), Utility.getSearchState(),
						Utility.getSearchCity(), Utility.getSearchArea(), showListLng, showListLat, showRange, start_count);
				query.setHandler(mHandler);
				query.setType(1);
				ConnectionService.getInstance().addAction(query);

				// Switches to the list tab the same way the list tab click does, but without
				// sending a second request.
				mTab.setSelected(false);
				mTabMap.setTextColor(getResources().getColor(R.color.branch_top_bar_text));
				mTabList.setTextColor(getResources().getColor(R.color.white));
				
				mMapLayout.setVisibility(View.GONE);
				mDataList.setVisibility(View.VISIBLE);
				
				break;
		}
	}

	/**
	 * Items of OverlayHouse: index 0 is own position, followed by the houses in reply order.
	 */
	public List<OverlayItem> mGeoList = new ArrayList<OverlayItem>();
	
	/**
	 * Holds a row's child views; it is stored as the row's tag so recycled rows skip findViewById.
	 */
	class ViewHolder{
		PicImageView img;
		TextView title;
		TextView address;
		TextView spec;
		TextView price;
	}

	/**
	 * Binds mHouseList to rows. getItem always returns null and getItemId always returns 0, so
	 * callers cannot look rows up through the adapter.
	 */
	class HouseAdapter extends BaseAdapter{
		Context mContext;
		LayoutInflater mInflater;
		
		public HouseAdapter(Context context) {
			mContext=context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mHouseList.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			final int pos = position;
			// A null or TextView convertView gets a newly inflated row. Any other recycled view
			// must already carry a ViewHolder tag.
			if(convertView == null||convertView instanceof TextView){
				convertView = mInflater.inflate(R.layout.view_house_info_list_item, null);
				holder =new ViewHolder();
				holder.img = (PicImageView) convertView.findViewById(R.id.img);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.address = (TextView) convertView.findViewById(R.id.address);
				holder.price = (TextView) convertView.findViewById(R.id.price);
				holder.spec = (TextView) convertView.findViewById(R.id.spec);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			// An empty icon string skips setPic, so the row's picture is left as it was.
			if(!mHouseList.get(position).icon.equals("")){
				holder.img.setPic(mHouseList.get(position).icon);
				ImageView mPic = (ImageView) holder.img.findViewById(R.id.pic_imageView);
				mPic.setScaleType(ScaleType.CENTER_CROP);
			}
			
			holder.title.setText(mHouseList.get(position).ho_name);
			holder.address.setText(mHouseList.get(position).ho_address);
			holder.price.setText(mHouseList.get(position).intro1+"/"+mHouseList.get(position).intro2);
			
			// A new listener is set on each bind and captures this row's position.
			convertView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent mIntent1 = new Intent(HouseBaiduActivity.this,HouseDetailActivity.class);

					mIntent1.putExtra("aid", aid);
					mIntent1.putExtra("title", title);
					mIntent1.putExtra("cid", cid);
					mIntent1.putExtra("apid", apid);
					mIntent1.putExtra("moid", moid);
					// Replaces the "title" extra put above, so the detail screen receives the
					// house name.
					mIntent1.putExtra("title", mHouseList.get(pos).ho_name);
					mIntent1.putExtra("ho_id", mHouseList.get(pos).ho_id);
					mIntent1.putExtra("latDes", mHouseList.get(pos).lat);
					mIntent1.putExtra("lngDes", mHouseList.get(pos).lng);
					
					// Without a fix, this path sends the string "-1", while the map popup path
					// sends "0".
					if(mLocation!=null){
						mIntent1.putExtra("lat", mLocation.getLatitude());
						mIntent1.putExtra("lng", mLocation.getLongitude());
					}else{
						mIntent1.putExtra("lat", "-1");
						mIntent1.putExtra("lng", "-1");
					}
					
					startActivity(mIntent1);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
			});
			return convertView;
		}
	}

	/**
	 * Sets the tracker's screen name to "M023" and sends an app-view hit each time the activity
	 * starts.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Tracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.set("&cd", "M023");
		easyTracker.send(MapBuilder.createAppView().build());
	}
}
