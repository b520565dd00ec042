/*
 * Ties a screen's refresh to the Facebook session: subclasses override updateView() and call
 * onClickLogin() from their login control.
 */
package cn.ixdator.com.c88;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.SessionState;

/**
 * The base of the screens that sign in with Facebook. It owns the Facebook session and calls
 * updateView() once after onCreate, on every session change and when the screen comes back to the
 * front.
 */
public class AppMakerFacebookActivity extends Activity {
	/**
	 * True only between onCreate and the first onResume, so the first resume does not repeat the
	 * refresh that onPostCreate already started.
	 */
	private boolean mCreated;

	private final Session.StatusCallback mCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			updateView();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCreated = true;
	}

	/** After the screen's onCreate, whether it called super.onCreate first or last. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// A stored session is reopened without UI; its callback then calls updateView().
		if (Session.openActiveSession(this, false, mCallback) == null) {
			updateView();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!mCreated) {
			updateView();
		}
		mCreated = false;
	}

	@Override
	protected void onDestroy() {
		Session session = Session.getActiveSession();
		if (session != null) {
			// Dropping the callback keeps the shared session from calling updateView() on a
			// destroyed screen.
			session.removeCallback(mCallback);
		}
		super.onDestroy();
	}

	protected void updateView() {
	}

	/** Starts a Facebook login when no session is open. */
	public void onClickLogin() {
		Session session = Session.getActiveSession();
		if (session == null || !session.isOpened()) {
			// Opening with UI allowed shows the Facebook login, and the same callback refreshes
			// the screen once the session changes.
			Session.openActiveSession(this, true, mCallback);
		}
	}
}
