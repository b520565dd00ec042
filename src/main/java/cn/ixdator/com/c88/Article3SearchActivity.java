/*
 * Shows article search results. onCreate copies six intent extras into fields and builds a
 * Type1Article3SearchListView from them as the content view. onResume hands this activity to the
 * ConnectionService singleton's setErrorMsg before the superclass resumes.
 */
package cn.ixdator.com.c88;

import android.os.Bundle;

import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.view.Type1Article3SearchListView;

public class Article3SearchActivity extends BaseActivity {
	private Type1Article3SearchListView	mTopicListView;
	/**
	 * The empty-string defaults are overwritten in onCreate, so a missing extra leaves null here,
	 * not "".
	 */
	private String 						aid = "", moid = "", apid = "", cid = "", clt_id = "";
	private String						search = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aid = this.getIntent().getStringExtra("aid");
		moid = this.getIntent().getStringExtra("moid");
		apid = this.getIntent().getStringExtra("apid");
		cid = this.getIntent().getStringExtra("cid");
		clt_id = this.getIntent().getStringExtra("clt_id");
		search = this.getIntent().getStringExtra("search");
		mTopicListView = new Type1Article3SearchListView(this, aid, moid, apid, cid, clt_id, search);
		setContentView(mTopicListView);
	}
	
	@Override
	protected void onResume() {
		ConnectionService.getInstance().setErrorMsg(this);
		super.onResume();
	}
	
}
