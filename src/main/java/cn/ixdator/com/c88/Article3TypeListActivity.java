/*
 * Shows a list of article types. onCreate builds a Type1Article3TypeListView from the aid, moid
 * and apid extras, titles it with the title extra and sets it as content. onResume passes this
 * activity to ConnectionService's setErrorMsg, and onStart reports an app view to Google
 * Analytics.
 */
package cn.ixdator.com.c88;

import android.os.Bundle;

import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.view.Type1Article3TypeListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class Article3TypeListActivity extends BaseActivity {
	private Type1Article3TypeListView	mTypeListView;
	private String 						aid = "", moid = "", apid = "", title = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aid = this.getIntent().getStringExtra("aid");
		moid = this.getIntent().getStringExtra("moid");
		apid = this.getIntent().getStringExtra("apid");
		title = this.getIntent().getStringExtra("title");
		mTypeListView = new Type1Article3TypeListView(this, aid, moid, apid);
		mTypeListView.setTitle(title);
		setContentView(mTypeListView);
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
        easyTracker.set("&cd", "M015");
        // set() keeps the screen name on the shared tracker, so this hit and later hits from that
        // tracker carry it until it is set again.
        easyTracker.send(MapBuilder.createAppView().build());
    }
}
