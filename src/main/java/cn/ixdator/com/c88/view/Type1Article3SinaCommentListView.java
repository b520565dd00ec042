/*
 * Hooks the Weibo sign-in into the forum comment list, starting it at once when a Weibo session is
 * already valid.
 */
package cn.ixdator.com.c88.view;

import android.content.Context;

import com.weibo.net.Weibo;

/** A forum topic's comments with Weibo sign-in in place of Baidu's. */
public class Type1Article3SinaCommentListView extends Type1Article3BaiduCommentListView {

	public Type1Article3SinaCommentListView(Context context, String aid, String moid, String apid,
			String cid, String cl_id) {
		super(context, aid, moid, apid, cid, cl_id);
		if (Weibo.getInstance().isSessionValid()) {
			syncWithBaidu();
		}
	}

	@Override
	void syncWithBaidu() {
		// Authorizes, fetches the profile, then shows the comment box on this board.
		SnsSignIn.weibo(this);
	}
}
