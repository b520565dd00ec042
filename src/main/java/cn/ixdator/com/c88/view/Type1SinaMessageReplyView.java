/*
 * Signs in through SnsSignIn.weibo in place of the base step, and does so at construction when a
 * Weibo session is already valid.
 */
package cn.ixdator.com.c88.view;

import android.content.Context;

import com.weibo.net.Weibo;

/** A message thread with Weibo sign-in in place of Baidu's. */
public class Type1SinaMessageReplyView extends Type1BaiduMessageReplyView {

	public Type1SinaMessageReplyView(Context context, String aid, String moid, String apid,
			String cid, String ct_id) {
		super(context, aid, moid, apid, cid, ct_id);
		if (Weibo.getInstance().isSessionValid()) {
			syncWithBaidu();
		}
	}

	@Override
	void syncWithBaidu() {
		SnsSignIn.weibo(this);
	}
}
