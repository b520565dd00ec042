/*
 * Shows one article. onCreate reads seven intent extras and picks one of three Type1ArticleView
 * constructors by which ids are present, then sets the title and makes the view the content.
 * onResume hands the activity to ConnectionService's setErrorMsg, and onStart reports an app view
 * to Google Analytics.
 */
package cn.ixdator.com.c88;

import android.os.Bundle;

import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.view.Type1ArticleView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class ArticleActivity extends BaseActivity {
	private Type1ArticleView	mArticleView;
	private String 				aid = "", moid = "", apid = "", cid = "", clt_id = "", cl_id = "", title = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aid = this.getIntent().getStringExtra("aid");
		moid = this.getIntent().getStringExtra("moid");
		apid = this.getIntent().getStringExtra("apid");
		cid = this.getIntent().getStringExtra("cid");
		clt_id = this.getIntent().getStringExtra("clt_id");
		cl_id = this.getIntent().getStringExtra("cl_id");
		title = this.getIntent().getStringExtra("title");
		// With no cid, only aid, moid and apid are passed. With cid but no clt_id, cid is added.
		// With both, clt_id and cl_id are added as well, so cl_id may still be null. For example,
		// cid "5" with clt_id null selects the five-argument form.
		if (cid != null) {
			if (clt_id == null) {
				mArticleView = new Type1ArticleView(this, aid, moid, apid, cid);
			} else {
				mArticleView = new Type1ArticleView(this, aid, moid, apid, cid, clt_id, cl_id);
			}
		} else {
			mArticleView = new Type1ArticleView(this, aid, moid, apid);
		}
		mArticleView.setTitle(title);
		setContentView(mArticleView);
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
        easyTracker.set("&cd", "M001");
        easyTracker.send(MapBuilder.createAppView().build());
    }
}
