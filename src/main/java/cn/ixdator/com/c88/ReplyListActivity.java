/*
 * Hands the four ids from the intent to a Type1BaiduReplyListView that becomes the whole screen;
 * the activity itself only registers for connection errors.
 */
package cn.ixdator.com.c88;

import android.os.Bundle;

import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.view.Type1BaiduReplyListView;

/**
 * The replies to one content item (aid, moid, apid, cid from the intent), opened from an article's
 * comment button; replying needs a Baidu sign-in.
 */
public class ReplyListActivity extends BaseActivity {
	private Type1BaiduReplyListView	mReplyListView;
	private String 					aid, moid, apid, cid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aid = this.getIntent().getStringExtra("aid");
		moid = this.getIntent().getStringExtra("moid");
		apid = this.getIntent().getStringExtra("apid");
		cid = this.getIntent().getStringExtra("cid");
		mReplyListView = new Type1BaiduReplyListView(this, aid, moid, apid, cid);
		// No layout resource is used here; the view built in code is the content.
		setContentView(mReplyListView);
	}

	@Override
	protected void onResume() {
		// This is set before super.onResume so errors from the reply list's requests show on this
		// screen.
		ConnectionService.getInstance().setErrorMsg(this);
		super.onResume();
	}
}
