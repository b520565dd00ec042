package cn.ixdator.com.c88.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import cn.ixdator.com.c88.R;
import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.connection.event.UpdateFBInfoEvent;
import cn.ixdator.com.c88.tool.Utility;

import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.DialogError;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboDialogListener;
import com.weibo.net.WeiboException;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The booking view of the Weibo build: Type1BaiduBookingView with its sign-in step done through
 * Weibo (authorize, GetMyself, then UpdateFBInfoEvent), and a Weibo logout.
 */
public class Type1SinaBookingView extends Type1BaiduBookingView {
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
		final Activity activity = (Activity) getContext();
		Weibo.getInstance().authorize(activity, new WeiboDialogListener() {
			@Override
			public void onComplete(Bundle values) {
				Weibo.getInstance().GetMyself(activity, new AsyncWeiboRunner.RequestListenerWeibo() {
					@Override
					public void onComplete(String response) {
						try {
							JSONObject json = new JSONObject(response);
							String gender = "0";
							if (json.getString("gender").equals("f"))
								gender = "2";
							else if (json.getString("gender").equals("m"))
								gender = "1";
							final String userName = json.getString("name");
							final String userIcon = json.getString("profile_image_url");
							ConnectionService.getInstance().addAction(new UpdateFBInfoEvent(activity, Utility.getAID(),
									Utility.getWMID(), json.getString("id"), userName, gender, null, userIcon));
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									BookingSignIn.showSignedIn(Type1SinaBookingView.this, userName, userIcon);
								}
							});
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
