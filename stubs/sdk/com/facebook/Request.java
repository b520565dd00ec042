// Stand-in for the Facebook SDK Graph request (com.facebook.Request). No network: a "me" request answers,
// on the main looper, with the user signed in on the session (id derived from the name), or null when the
// session is not open.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	/**
	 * Returns nothing here, where the Facebook SDK returns a RequestAsyncTask; each request gets
	 * its own main-looper post.
	 */
	public static void executeBatchAsync(Request... requests) {
		Handler main = new Handler(Looper.getMainLooper());
		for (final Request request : requests) {
			main.post(new Runnable() {
				@Override
				public void run() {
					GraphUser user = request.me();
					request.callback.onCompleted(user, new Response());
				}
			});
		}
	}

	private GraphUser me() {
		final String name = session == null ? null : session.getUserName();
		if (name == null) {
			return null;
		}
		return new GraphUser() {
			@Override
			public String getId() {
				return String.valueOf(name.hashCode() & 0x7fffffff);
			}

			@Override
			public String getName() {
				return name;
			}
		};
	}
}
