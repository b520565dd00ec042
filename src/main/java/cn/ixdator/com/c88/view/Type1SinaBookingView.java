/*
 * Ties the booking form's sign-in to Weibo. After the base constructor, a valid Weibo session with
 * booking login on signs in at once through SnsSignIn.weibo, which shows the name and the icon.
 * Logout ends the Weibo session, clears its cookies and token, and covers the form again.
 */
package cn.ixdator.com.c88.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import cn.ixdator.com.c88.R;
import cn.ixdator.com.c88.tool.Utility;

import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;

import java.io.IOException;


/**
 * The booking view of the Weibo build: Type1BaiduBookingView with its sign-in step done through
 * Weibo (SnsSignIn), and a Weibo logout.
 */
public class Type1SinaBookingView extends Type1BaiduBookingView {
	/**
	 * False during the base constructor, because Java assigns it after super returns; this blocks
	 * the base view's own syncWithBaidu call.
	 */
	private boolean mReady;

	public Type1SinaBookingView(Context context, String aid, String moid, String apid, String cid) {
		super(context, aid, moid, apid, cid);
		mReady = true;
		if (Utility.isBooking1Login() && Weibo.getInstance().isSessionValid()) {
			syncWithBaidu();
		}
	}

	@Override
	void syncWithBaidu() {
		// The Baidu view's setup asks for a sign-in when a Baidu session is valid; this view only
		// follows the Weibo session, checked in the constructor.
		if (!mReady) {
			return;
		}
		SnsSignIn.weibo((Activity) getContext(), new SnsSignIn.SignedIn() {
			@Override
			public void show(String name, String icon) {
				BookingSignIn.showSignedIn(Type1SinaBookingView.this, name, icon);
			}
		});
	}

	@Override
	public void onClick(View view) {
		if (view.getId() != R.id.sina_logout) {
			super.onClick(view);
			return;
		}
		final Activity activity = (Activity) getContext();
		Weibo.getInstance().Logout(activity, new AsyncWeiboRunner.RequestListenerWeibo() {
			@Override
			public void onComplete(String response) {
				com.weibo.net.Utility.clearCookies(activity);
				Weibo.getInstance().setAccessToken(null);
				// The form is changed through runOnUiThread because this runs from the Weibo
				// request's listener. After an IO or Weibo error nothing is undone, and the form
				// stays signed in.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						BookingSignIn.showSignedOut(Type1SinaBookingView.this);
					}
				});
			}

			@Override
			public void onIOException(IOException e) {
			}

			@Override
			public void onError(WeiboException e) {
			}
		});
	}
}
