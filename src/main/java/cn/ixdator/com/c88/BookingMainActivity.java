/*
 * Chooses and shows a booking view by region and social-login type, passing it the aid, moid, apid
 * and cid extras plus a title. In Taiwan it uses the standard booking view. Elsewhere, login type
 * 0 selects the Sina view and 1 the Baidu view. The inherited updateView is forwarded only to the
 * Taiwan view, and onStart sends an analytics screen hit.
 */
package cn.ixdator.com.c88;

import android.os.Bundle;
import android.widget.LinearLayout;

import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.tool.Utility;
import cn.ixdator.com.c88.tool.YoliBLog;
import cn.ixdator.com.c88.view.Type1BaiduBookingView;
import cn.ixdator.com.c88.view.Type1BookingView;
import cn.ixdator.com.c88.view.Type1SinaBookingView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class BookingMainActivity extends AppMakerFacebookActivity{
	private String aid = "";
	private String moid = "";
	private String apid = "";
	private String cid = "";
	private String title="";
	
	Type1BookingView mBookingView;
	Type1SinaBookingView mSinaBookingView;
	Type1BaiduBookingView mBaiduBookingView;
	LinearLayout mLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// getStringExtra returns null for any missing extra, replacing the empty-string defaults,
		// so the views may receive nulls.
		aid = getIntent().getStringExtra("aid");
		moid = getIntent().getStringExtra("moid");
		apid = getIntent().getStringExtra("apid");
		cid = getIntent().getStringExtra("cid");
		title = getIntent().getStringExtra("title");

		if (Utility.isTaiwan()) {
			mBookingView = new Type1BookingView(BookingMainActivity.this,aid, moid, apid, cid);
			mBookingView.setTitle(title);
			setContentView(mBookingView);
		} else {
			// Only login types 0 and 1 are handled; any other value leaves the activity without a
			// content view.
			switch (Utility.getSNSLoginType()) {
			case 0: // Sina login
				mSinaBookingView = new Type1SinaBookingView(BookingMainActivity.this,aid, moid, apid, cid);
				mSinaBookingView.setTitle(title);
				setContentView(mSinaBookingView);
				break;
			case 1: // Baidu login
				mBaiduBookingView = new Type1BaiduBookingView(BookingMainActivity.this,aid, moid, apid, cid);
				mBaiduBookingView.setTitle(title);
				setContentView(mBaiduBookingView);
				break;
			}
		}
		
		// super.onCreate runs only after the chosen view has been set as the content view.
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void updateView() {
		// Only the Taiwan view is refreshed here, because mBookingView is created only in that
		// branch; the Sina and Baidu views receive no update call.
		if (Utility.isTaiwan()) {
			mBookingView.updateView();
		}
		YoliBLog.e("FACEBOOK UPDATE VIEW");
		super.updateView();
	}

	@Override
	protected void onResume() {
    	ConnectionService.getInstance().setErrorMsg(this);
		super.onResume();
	}
	
	@Override
	public void onStart() {
 		super.onStart();
		// Sets the screen name on this activity's tracker before sending the app-view hit.
		Tracker tracker = EasyTracker.getInstance(this);
		tracker.set("&cd", "M016");
		tracker.send(MapBuilder.createAppView().build());
 	}
}
