/*
 * Chooses one of three message-list views and makes it the content view before the superclass
 * onCreate runs. The choice depends on Utility.isTaiwan and, otherwise, on
 * Utility.getSNSLoginType, and aid, moid, apid and title come from the intent. onRestart resets
 * the Weibo or Baidu view picked by the same login type, and updateView refreshes the
 * Type1MessageListView only in Taiwan mode before delegating to the superclass.
 */
package cn.ixdator.com.c88;

import android.os.Bundle;
import android.view.View;

import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.tool.Utility;
import cn.ixdator.com.c88.tool.YoliBLog;
import cn.ixdator.com.c88.view.Type1BaiduMessageListView;
import cn.ixdator.com.c88.view.Type1MessageListView;
import cn.ixdator.com.c88.view.Type1SinaMessageListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class MessageListActivity extends AppMakerFacebookActivity implements
		View.OnClickListener {
	/**
	 * Only one of the three views is created per instance; the other two stay null.
	 */
	private Type1MessageListView mMsgListView;
	private Type1SinaMessageListView mSinaMsgListView;
	private Type1BaiduMessageListView mBaiduMsgListView;
	private String aid;
	private String moid;
	private String apid;
	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		aid = MessageListActivity.this.getIntent().getStringExtra("aid");
		moid = MessageListActivity.this.getIntent().getStringExtra("moid");
		apid = MessageListActivity.this.getIntent().getStringExtra("apid");
		title = MessageListActivity.this.getIntent().getStringExtra("title");
		if (Utility.isTaiwan()) {
			mMsgListView = new Type1MessageListView(MessageListActivity.this,
					aid, moid, apid);
			mMsgListView.setTitle(title);
			MessageListActivity.this.setContentView(mMsgListView);
		}
		else{
			// 0: Weibo login, 1: Baidu login
			switch (Utility.getSNSLoginType()) {
			case 0:
				mSinaMsgListView = new Type1SinaMessageListView(MessageListActivity.this,
						aid, moid, apid);
				mSinaMsgListView.setTitle(title);
				MessageListActivity.this.setContentView(mSinaMsgListView);
				break;
			case 1:
				mBaiduMsgListView = new Type1BaiduMessageListView(MessageListActivity.this,
						aid, moid, apid);
				mBaiduMsgListView.setTitle(title);
				MessageListActivity.this.setContentView(mBaiduMsgListView);
				break;
			}
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// This repeats onCreate's branch, so it resets the same view that was created there only
		// as long as isTaiwan and the login type return the same values.
		if(!Utility.isTaiwan()){
			switch (Utility.getSNSLoginType()) {
			case 0:
				mSinaMsgListView.resetWeibo();
				break;
			case 1:
				mBaiduMsgListView.resetBaidu();
				break;	
			}
		}
		
	}

	@Override
	protected void onResume() {
		ConnectionService.getInstance().setErrorMsg(MessageListActivity.this);
		super.onResume();
	}

	@Override
	protected void updateView() {
		// Only the Taiwan branch creates mMsgListView, so other modes go straight to the
		// superclass.
		if (Utility.isTaiwan()) {
			mMsgListView.updateView();
			YoliBLog.e("FACEBOOK UPDATE VIEW");
		}
		super.updateView();
	}

	@Override
	public void onStart() {
		super.onStart();
		Tracker easyTracker = EasyTracker.getInstance(this);

		// The screen name for this list is "M008".
		easyTracker.set("&cd", "M008");
		easyTracker.send(MapBuilder.createAppView().build());
	}

}
