/*
 * Shows an article list. onCreate builds a Type1ArticleListView from the aid, moid and apid
 * extras, gives it the title extra and sets it as the content view. onResume passes this activity
 * to ConnectionService's setErrorMsg before the superclass resumes, and onStart sends a Google
 * Analytics app view.
 */
package cn.ixdator.com.c88;

import android.os.Bundle;

import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.view.Type1ArticleListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class ArticleListActivity extends BaseActivity {
	private Type1ArticleListView	mArticleListView;
	private String 					aid = "", moid = "", apid = "", title = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aid = this.getIntent().getStringExtra("aid");
		moid = this.getIntent().getStringExtra("moid");
		apid = this.getIntent().getStringExtra("apid");
		title = this.getIntent().getStringExtra("title");
		mArticleListView = new Type1ArticleListView(this, aid, moid, apid);
		mArticleListView.setTitle(title);
		setContentView(mArticleListView);
	}
	
	@Override
	protected void onResume() {
		ConnectionService.getInstance().setErrorMsg(this);
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Tracker easyTracker = EasyTracker.getInstance(this);

        // Report this screen view to Google Analytics
        easyTracker.set("&cd", "M002");
        // set() keeps the screen name on the tracker, so this app-view hit, and later hits from
        // it, carry that name.
        easyTracker.send(MapBuilder.createAppView().build());
    }
}
