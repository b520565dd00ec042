/*
 * Sends a message thread's sign-in step to the hosting AppMakerFacebookActivity's login, and hands
 * the view to SnsSignIn.facebook on each session change; any other host makes the cast throw
 * ClassCastException.
 */
package cn.ixdator.com.c88.view;

import android.content.Context;

import cn.ixdator.com.c88.AppMakerFacebookActivity;

/** A message thread with Facebook sign-in in place of Baidu's. */
public class Type1MessageReplyView extends Type1BaiduMessageReplyView {

	public Type1MessageReplyView(Context context, String aid, String moid, String apid,
			String cid, String ct_id) {
		super(context, aid, moid, apid, cid, ct_id);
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
