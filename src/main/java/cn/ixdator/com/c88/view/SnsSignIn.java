/*
 * Signs the user in through Weibo or Facebook, turns the returned profile into an id, name, sex
 * code and picture, and sends them to the server through ConnectionService while the SignedIn
 * callback shows the user on the UI thread. The View overloads serve message boards: they take the
 * board's context and, once the user is signed in, swap the login button for the comment box
 * through showCommentBox. The Weibo path runs authorize, then GetMyself on a new thread. The
 * Facebook path needs a session that is already open.
 */
package cn.ixdator.com.c88.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import cn.ixdator.com.c88.R;
import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.connection.event.UpdateFBInfoEvent;
import cn.ixdator.com.c88.tool.Utility;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.DialogError;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboDialogListener;
import com.weibo.net.WeiboException;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Weibo and Facebook sign-in steps of the views, in place of their Baidu one: the signed-in
 * user's profile goes to the server, then the view shows the user. On the message boards the
 * comment box (edit_comment, sina_comment) replaces the login button (sina_login).
 */
class SnsSignIn {

	/** Shows the signed-in user, on the UI thread; icon may be null. */
	interface SignedIn {
		void show(String name, String icon);
	}

	/**
	 * The board's context must be an Activity, because Weibo authorization starts from it. The
	 * comment box appears only after the profile arrives.
	 */
	static void weibo(final View board) {
		weibo((Activity) board.getContext(), new SignedIn() {
			@Override
			public void show(String name, String icon) {
				showCommentBox(board, true);
			}
		});
	}

	/** Authorizes with Weibo, then fetches the user's info on a worker thread. */
	static void weibo(final Activity activity, final SignedIn done) {
		Weibo.getInstance().authorize(activity, new WeiboDialogListener() {

			@Override
			public void onComplete(Bundle values) {
				// The profile request runs on its own thread; signedIn moves the callback to the
				// main looper, so done is never shown from here.
				new Thread() {
					@Override
					public void run() {
						Weibo.getInstance().GetMyself(activity, new AsyncWeiboRunner.RequestListenerWeibo() {

							@Override
							public void onComplete(String response) {
								// A reply missing id, name, gender or profile_image_url throws
								// here, so neither the server nor the view learns of the sign-in.
								try {
									JSONObject obj = new JSONObject(response);
									String gender = obj.getString("gender");
									// Maps the Weibo gender to the server's sex code: "f" gives
									// "2", "m" gives "1", and anything else gives "0".
									String sex = gender.equals("f") ? "2" : gender.equals("m") ? "1" : "0";
									signedIn(activity, obj.getString("id"), obj.getString("name"), sex,
											obj.getString("profile_image_url"), done);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onIOException(IOException e) {
							}

							@Override
							public void onError(WeiboException e) {
							}
						});
					}
				}.start();
			}

			@Override
			public void onWeiboException(WeiboException e) {
			}

			@Override
			public void onError(DialogError e) {
			}

			@Override
			public void onCancel() {
			}
		});
	}

	/** With an open Facebook session, asks for its user; without one, shows the login button. */
	static void facebook(final View board) {
		boolean open = facebook(board.getContext(), new SignedIn() {
			@Override
			public void show(String name, String icon) {
				showCommentBox(board, true);
			}
		});
		if (!open) {
			showCommentBox(board, false);
		}
	}

	/** With an open Facebook session, asks for its user and returns true; else returns false. */
	static boolean facebook(final Context context, final SignedIn done) {
		final Session session = Session.getActiveSession();
		if (session == null || !session.isOpened()) {
			return false;
		}
		Request.executeBatchAsync(Request.newMeRequest(session, new Request.GraphUserCallback() {

			@Override
			public void onCompleted(GraphUser user, Response response) {
				// The session may have been closed or replaced while the request ran. A reply for
				// a session that is no longer active, or a reply with no user, is dropped.
				if (session == Session.getActiveSession() && user != null) {
					// the Facebook user carries no picture; the server shows its own for none
					signedIn(context, user.getId(), user.getName(), "0", null, done);
				}
			}
		}));
		return true;
	}

	private static void signedIn(Context context, String userID, final String userName, String sex,
			final String icon, final SignedIn done) {
		// The show callback is posted to the main looper so it can touch views whatever thread
		// delivered the profile. The server update is queued right after, without waiting for the
		// callback.
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				done.show(userName, icon);
			}
		});
		ConnectionService.getInstance().addAction(new UpdateFBInfoEvent(context,
				Utility.getAID(), Utility.getWMID(), userID, userName, sex, null, icon));
	}

	/**
	 * true shows edit_comment and sina_comment and hides sina_login; false does the reverse, so
	 * only one of login and comment entry is visible.
	 */
	private static void showCommentBox(View board, boolean show) {
		board.findViewById(R.id.edit_comment).setVisibility(show ? View.VISIBLE : View.GONE);
		board.findViewById(R.id.sina_comment).setVisibility(show ? View.VISIBLE : View.GONE);
		board.findViewById(R.id.sina_login).setVisibility(show ? View.GONE : View.VISIBLE);
	}
}
