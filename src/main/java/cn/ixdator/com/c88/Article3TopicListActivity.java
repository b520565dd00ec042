/*
 * Shows a list of article topics. onCreate reads six extras, builds a Type1Article3TopicListView
 * from aid, moid, apid, cid and clt_id, sets the title and uses it as content. onResume hands this
 * activity to ConnectionService's setErrorMsg before resuming.
 */
package cn.ixdator.com.c88;

import android.os.Bundle;

import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.view.Type1Article3TopicListView;

public class Article3TopicListActivity extends BaseActivity {
	private Type1Article3TopicListView	mTopicListView;
	private String 						aid = "", moid = "", apid = "", cid = "", clt_id = "", title = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aid = this.getIntent().getStringExtra("aid");
		moid = this.getIntent().getStringExtra("moid");
		apid = this.getIntent().getStringExtra("apid");
		cid = this.getIntent().getStringExtra("cid");
		clt_id = this.getIntent().getStringExtra("clt_id");
		title = this.getIntent().getStringExtra("title");
		mTopicListView = new Type1Article3TopicListView(this, aid, moid, apid, cid, clt_id);
		// The title is passed only here, not to the constructor.
		mTopicListView.setTitle(title);
		setContentView(mTopicListView);
	}
	
	@Override
	protected void onResume() {
		ConnectionService.getInstance().setErrorMsg(this);
		super.onResume();
	}
}
