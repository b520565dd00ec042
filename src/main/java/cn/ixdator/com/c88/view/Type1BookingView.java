/*
 * Ties the booking form's sign-in to the Facebook session. syncWithBaidu opens the session, and
 * every session callback runs updateView. The logout button closes the session and runs updateView
 * again, which then covers the form. With booking login off, updateView does nothing.
 */
package cn.ixdator.com.c88.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import cn.ixdator.com.c88.R;
import cn.ixdator.com.c88.tool.Utility;

import com.facebook.Session;
import com.facebook.SessionState;

/**
 * The booking view of the Taiwan build: Type1BaiduBookingView with its sign-in step done through
 * the Facebook session. The host calls updateView() whenever that session changes.
 */
public class Type1BookingView extends Type1BaiduBookingView {
	/**
	 * Stays false while the base constructor runs, because Java assigns it only after super
	 * returns, so a syncWithBaidu call made from there returns early.
	 */
	private boolean mReady;

	public Type1BookingView(Context context, String aid, String moid, String apid, String cid) {
		super(context, aid, moid, apid, cid);
		mReady = true;
	}

	/** Shows the signed-in Facebook user, or covers the form again when no session is open. */
	public void updateView() {
		if (!Utility.isBooking1Login()) {
			return;
		}
		boolean open = SnsSignIn.facebook(getContext(), new SnsSignIn.SignedIn() {
			@Override
			public void show(String name, String icon) {
				BookingSignIn.showSignedIn(Type1BookingView.this, name, null);
			}
		});
		if (!open) {
			BookingSignIn.showSignedOut(this);
		}
	}

	@Override
	void syncWithBaidu() {
		// The Baidu view's setup asks for a sign-in when a Baidu session is valid; this view only
		// follows the Facebook session, through updateView().
		if (!mReady) {
			return;
		}
		// true lets Facebook show its login UI; every state change of the session calls
		// updateView.
		Session.openActiveSession((Activity) getContext(), true, new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				updateView();
			}
		});
	}

	@Override
	public void onClick(View view) {
		if (view.getId() != R.id.sina_logout) {
			super.onClick(view);
			return;
		}
		// Logout uses the sina_logout id; any other click goes to the base view.
		Session session = Session.getActiveSession();
		if (session != null) {
			session.closeAndClearTokenInformation();
		}
		updateView();
	}
}
