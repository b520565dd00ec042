/*
 * Sends the message board's sign-in step to the hosting AppMakerFacebookActivity's login, and
 * hands the view to SnsSignIn.facebook on each session change; any other host makes the cast
 * throw.
 */
package cn.ixdator.com.c88.view;

import android.content.Context;

import cn.ixdator.com.c88.AppMakerFacebookActivity;

/** The message board with Facebook sign-in in place of Baidu's. */
public class Type1MessageListView extends Type1BaiduMessageListView {

	public Type1MessageListView(Context context, String aid, String moid, String apid) {
		super(context, aid, moid, apid);
	}

	/** Called by the screen on every Facebook session change. */
	public void updateView() {
		SnsSignIn.facebook(this);
	}

	@Override
	void syncWithBaidu() {
		((AppMakerFacebookActivity) getContext()).onClickLogin();
	}
}
