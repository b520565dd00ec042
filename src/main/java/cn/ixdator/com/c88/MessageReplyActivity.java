/*
 * Chooses one of three message-reply views, built from the intent's aid, moid, apid, cid and
 * ct_id, and sets it as the content view before the superclass onCreate runs. Utility.isTaiwan
 * selects the Type1MessageReplyView; otherwise the SNS login type picks the Weibo or Baidu view.
 * updateView refreshes only the Taiwan view, then defers to the superclass.
 */
package cn.ixdator.com.c88;

import android.os.Bundle;
import android.view.View;

import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.tool.Utility;
import cn.ixdator.com.c88.tool.YoliBLog;
import cn.ixdator.com.c88.view.Type1BaiduMessageReplyView;
import cn.ixdator.com.c88.view.Type1MessageReplyView;
import cn.ixdator.com.c88.view.Type1SinaMessageReplyView;

public class MessageReplyActivity extends AppMakerFacebookActivity implements
		View.OnClickListener {
	/**
	 * The fields share names with MessageListActivity but hold reply views that also take cid and
	 * ct_id.
	 */
	private Type1MessageReplyView mMsgListView;
	private Type1SinaMessageReplyView mSinaMsgListView;
	private Type1BaiduMessageReplyView mBaiduMsgListView;
	private String aid;
	private String moid;
	private String apid;
	private String ct_id;
	private String title;
	private String cid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		aid = MessageReplyActivity.this.getIntent().getStringExtra("aid");
		moid = MessageReplyActivity.this.getIntent().getStringExtra("moid");
		apid = MessageReplyActivity.this.getIntent().getStringExtra("apid");
		cid = MessageReplyActivity.this.getIntent().getStringExtra("cid");
		ct_id = MessageReplyActivity.this.getIntent().getStringExtra("ct_id");
		title = MessageReplyActivity.this.getIntent().getStringExtra("title");
		// Every view receives the same five ids in the order aid, moid, apid, cid, ct_id.
		if (Utility.isTaiwan()) {
			mMsgListView = new Type1MessageReplyView(MessageReplyActivity.this,
					aid, moid, apid, cid, ct_id);
			mMsgListView.setTitle(title);
			MessageReplyActivity.this.setContentView(mMsgListView);
		} else {
			// 0: Weibo login, 1: Baidu login
			switch (Utility.getSNSLoginType()) {
			case 0:
				mSinaMsgListView = new Type1SinaMessageReplyView(
						MessageReplyActivity.this, aid, moid, apid, cid, ct_id);
				mSinaMsgListView.setTitle(title);

				MessageReplyActivity.this.setContentView(mSinaMsgListView);
				break;
			case 1:
				mBaiduMsgListView = new Type1BaiduMessageReplyView(
						MessageReplyActivity.this, aid, moid, apid, cid, ct_id);
				mBaiduMsgListView.setTitle(title);
				MessageReplyActivity.this.setContentView(mBaiduMsgListView);
				break;
			}
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	protected void onResume() {
		ConnectionService.getInstance().setErrorMsg(MessageReplyActivity.this);
		super.onResume();
	}

	@Override
	protected void updateView() {
		// Unlike MessageListActivity, the log line below is written in every mode, not only in
		// Taiwan mode.
		if (Utility.isTaiwan()) {
			mMsgListView.updateView();
		}
		YoliBLog.e("FACEBOOK UPDATE VIEW");
		super.updateView();
	}

}
