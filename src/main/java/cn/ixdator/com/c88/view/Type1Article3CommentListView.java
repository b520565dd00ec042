/*
 * Hooks the Facebook sign-in into the forum comment list. Session changes re-check the board, and
 * the login step starts Facebook login.
 */
package cn.ixdator.com.c88.view;

import android.content.Context;

import cn.ixdator.com.c88.AppMakerFacebookActivity;

/** A forum topic's comments with Facebook sign-in in place of Baidu's. */
public class Type1Article3CommentListView extends Type1Article3BaiduCommentListView {

	public Type1Article3CommentListView(Context context, String aid, String moid, String apid,
			String cid, String cl_id) {
		super(context, aid, moid, apid, cid, cl_id);
	}

	/** Called by the screen on every Facebook session change. */
	@Override
	public void updateView() {
		SnsSignIn.facebook(this);
	}

	/**
	 * The view's context must be an AppMakerFacebookActivity, which starts the login.
	 */
	@Override
	void syncWithBaidu() {
		((AppMakerFacebookActivity) getContext()).onClickLogin();
	}
}
