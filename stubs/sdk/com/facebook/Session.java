// Stand-in for the Facebook SDK session (com.facebook.Session). No network: openActiveSession asks for a
// user name in a small dialog and opens the active session for it; the user is kept in SharedPreferences,
// so a later openActiveSession (even without login UI, e.g. after a restart) reopens it silently until
// closeAndClearTokenInformation().
package com.facebook;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;

	private final SharedPreferences prefs;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;
	private String userName;

	private Session(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences("facebook_session", Context.MODE_PRIVATE);
	}

	/** The session last opened in this process (open or closed), or null. */
	public static synchronized Session getActiveSession() {
		return activeSession;
	}

	/**
	 * Keeps an open active session; else reopens the stored user without UI; else shows the login dialog
	 * when allowLoginUI, or returns null.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = getActiveSession();
		if (session == null || !session.isOpened()) {
			session = new Session(activity);
			String stored = session.prefs.getString("user", null);
			if (stored == null && !allowLoginUI) {
				return null;
			}
			synchronized (Session.class) {
				activeSession = session;
			}
			if (callback != null) {
				session.addCallback(callback);
			}
			if (stored != null) {
				session.setState(SessionState.OPENED, stored, null);
			} else {
				session.showLogin(activity);
			}
		} else if (callback != null) {
			session.addCallback(callback);
			callback.call(session, session.state, null);
		}
		return session;
	}

	public synchronized boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public void closeAndClearTokenInformation() {
		prefs.edit().remove("user").commit();
		setState(SessionState.CLOSED, null, null);
	}

	public synchronized void addCallback(StatusCallback callback) {
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public synchronized void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	/** The signed-in user name, or null when the session is not open. */
	synchronized String getUserName() {
		return isOpened() ? userName : null;
	}

	private void showLogin(Activity activity) {
		setState(SessionState.OPENING, null, null);
		final EditText name = new EditText(activity);
		name.setHint("user name");
		new AlertDialog.Builder(activity).setTitle("Facebook").setView(name)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String user = name.getText().toString().trim();
						if (user.length() == 0) {
							setState(SessionState.CLOSED, null, new Exception("empty user name"));
						} else {
							prefs.edit().putString("user", user).commit();
							setState(SessionState.OPENED, user, null);
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setState(SessionState.CLOSED, null, null);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						setState(SessionState.CLOSED, null, null);
					}
				}).show();
	}

	/** Moves to the new state and tells every callback (but not of OPENING). */
	private void setState(SessionState newState, String user, Exception exception) {
		List<StatusCallback> toCall;
		synchronized (this) {
			state = newState;
			userName = user;
			toCall = new ArrayList<StatusCallback>(callbacks);
		}
		if (newState != SessionState.OPENING) {
			for (StatusCallback callback : toCall) {
				callback.call(this, newState, exception);
			}
		}
	}
}
