/*
 * Signs in through SnsSignIn.weibo in place of the base step. The constructor, and any later
 * resetWeibo call, do this only while the Weibo session is valid.
 */
package cn.ixdator.com.c88.view;

import android.content.Context;

import com.weibo.net.Weibo;

/** The message board with Weibo sign-in in place of Baidu's. */
public class Type1SinaMessageListView extends Type1BaiduMessageListView {

	public Type1SinaMessageListView(Context context, String aid, String moid, String apid) {
		super(context, aid, moid, apid);
		resetWeibo();
	}

	/** With a Weibo session, signs in again without asking. */
	public void resetWeibo() {
		if (Weibo.getInstance().isSessionValid()) {
			syncWithBaidu();
		}
	}

	@Override
	void syncWithBaidu() {
		SnsSignIn.weibo(this);
	}
}
