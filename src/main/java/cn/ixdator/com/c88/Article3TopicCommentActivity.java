/*
 * Shows the comment list for an article topic and picks its view by region and login type.
 * onCreate records the activity in AppMakerApplication.activityStack and reads five extras. It
 * then builds the Taiwan comment view, or elsewhere a Sina or Baidu view chosen by
 * Utility.getSNSLoginType. updateView refreshes the Taiwan view before deferring to the
 * superclass.
 */
package cn.ixdator.com.c88;

import android.os.Bundle;
import android.widget.LinearLayout;

import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.tool.Utility;
import cn.ixdator.com.c88.tool.YoliBLog;
import cn.ixdator.com.c88.view.Type1Article3BaiduCommentListView;
import cn.ixdator.com.c88.view.Type1Article3CommentListView;
import cn.ixdator.com.c88.view.Type1Article3SinaCommentListView;

public class Article3TopicCommentActivity extends AppMakerFacebookActivity {
	Type1Article3CommentListView		 mReplyView;
	Type1Article3SinaCommentListView	 mSinaReplyView;
	Type1Article3BaiduCommentListView	 mBaiduReplyView;
	LinearLayout						 mLayout;
	private String 						 aid = "", moid = "", apid = "", cid = "", cl_id = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The activity is added to the shared stack before anything else, including the superclass
		// onCreate.
		AppMakerApplication.activityStack.add(this);
		aid = this.getIntent().getStringExtra("aid");
		moid = this.getIntent().getStringExtra("moid");
		apid = this.getIntent().getStringExtra("apid");
		cid = this.getIntent().getStringExtra("cid");
		cl_id = this.getIntent().getStringExtra("cl_id");
		
		if (Utility.isTaiwan()) {
			mReplyView = new Type1Article3CommentListView(this, aid, moid, apid, cid, cl_id);
			setContentView(mReplyView);
			
		} else {
			// Type 0 selects the Sina view and 1 the Baidu view; any other value sets no content
			// view.
			switch (Utility.getSNSLoginType()) {
			case 0:
				mSinaReplyView = new Type1Article3SinaCommentListView(this, aid, moid, apid, cid, cl_id);
				setContentView(mSinaReplyView);
				break;
				
			case 1:
				mBaiduReplyView = new Type1Article3BaiduCommentListView(this, aid, moid, apid, cid, cl_id);
				setContentView(mBaiduReplyView);
				break;
				
			default:
				break;
			}
		}
		
		// Runs last, after the content view has been chosen and set.
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void updateView() {
		// Only the Taiwan branch creates mReplyView, so only there is it refreshed.
		if (Utility.isTaiwan()) {
			mReplyView.updateView();

		}
		YoliBLog.e("FACEBOOK UPDATE VIEW");
		super.updateView();
	}

	@Override
	protected void onResume() {
		ConnectionService.getInstance().setErrorMsg(this);
		
		super.onResume();
	}
}
