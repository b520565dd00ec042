/*
 * Shows an album screen. onCreate reads the aid, moid, apid and title extras, builds a
 * Type1AlbumView from the first three, titles it and makes it the whole content view. onResume
 * passes this activity to the shared ConnectionService through setErrorMsg, and onStart sends a
 * Google Analytics app view.
 */
package cn.ixdator.com.c88;

import android.os.Bundle;

import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.view.Type1AlbumView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class AlbumActivity extends BaseActivity {
	private Type1AlbumView	mAlbumView;
	private String 			aid, moid, apid, title;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aid = this.getIntent().getStringExtra("aid");
		moid = this.getIntent().getStringExtra("moid");
		apid = this.getIntent().getStringExtra("apid");
		title = this.getIntent().getStringExtra("title");
		// An extra missing from the intent comes back from getStringExtra as null and is passed on
		// unchanged.
		mAlbumView = new Type1AlbumView(this, aid, moid, apid);
		mAlbumView.setTitle(title);
		setContentView(mAlbumView);
	}
	
	@Override
	protected void onResume() {
		ConnectionService.getInstance().setErrorMsg(this);
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Tracker easyTracker = EasyTracker.getInstance(this);

        // Report this screen view to Google Analytics
        easyTracker.set("&cd", "M004");
        // set() keeps the screen name on the tracker, so this app-view hit carries it.
        easyTracker.send(MapBuilder.createAppView().build());
    }
}
