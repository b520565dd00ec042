// Stand-in for the Weibo SDK client (com.weibo.net.Weibo). No network: authorize asks for a user name in a
// small dialog and keeps a local token for it (also in SharedPreferences, reloaded whenever a call brings a
// Context); GetMyself answers with that user, whose picture is on the server stand-in's portrait path (the
// app's baidu_icon_url setting), Logout drops the token.
package com.weibo.net;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;

import cn.ixdator.com.c88.tool.Utility;

public class Weibo {

	private static Weibo instance;

	private Context appContext;
	private AccessToken accessToken;

	public static synchronized Weibo getInstance() {
		if (instance == null) {
			instance = new Weibo();
		}
		return instance;
	}

	public synchronized boolean isSessionValid() {
		return accessToken != null;
	}

	/** With a stored token completes at once; else shows the login dialog. */
	public void authorize(Activity activity, final WeiboDialogListener listener) {
		load(activity);
		if (isSessionValid()) {
			listener.onComplete(tokenBundle());
			return;
		}
		final EditText name = new EditText(activity);
		name.setHint("user name");
		new AlertDialog.Builder(activity).setTitle("Weibo").setView(name)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String userName = name.getText().toString().trim();
						if (userName.length() == 0) {
							listener.onError(new DialogError("empty user name"));
						} else {
							setAccessToken(new AccessToken(UUID.randomUUID().toString(), userName));
							listener.onComplete(tokenBundle());
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						listener.onCancel();
					}
				}).show();
	}

	/** Answers on the calling thread with the signed-in user as JSON. */
	public void GetMyself(Activity activity, AsyncWeiboRunner.RequestListenerWeibo listener) {
		load(activity);
		AccessToken token = getAccessToken();
		if (token == null) {
			listener.onError(new WeiboException("no access token"));
			return;
		}
		String id = String.valueOf(token.getUserName().hashCode() & 0x7fffffff);
		try {
			listener.onComplete(new JSONObject().put("id", id).put("name", token.getUserName())
					.put("gender", "m").put("profile_image_url", Utility.getBaiduIconUrl() + "w" + id + ".jpg").toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public void Logout(Activity activity, AsyncWeiboRunner.RequestListenerWeibo listener) {
		load(activity);
		setAccessToken(null);
		listener.onComplete("{\"result\":true}");
	}

	public synchronized void setAccessToken(AccessToken token) {
		accessToken = token;
		if (appContext != null) {
			SharedPreferences.Editor editor = prefs().edit().clear();
			if (token != null) {
				editor.putString("token", token.getToken()).putString("user", token.getUserName());
			}
			editor.commit();
		}
	}

	public synchronized AccessToken getAccessToken() {
		return accessToken;
	}

	/** Reads the stored token when the call brings an application not seen before. */
	private synchronized void load(Context context) {
		Context app = context.getApplicationContext();
		if (app != appContext) {
			appContext = app;
			String token = prefs().getString("token", null);
			accessToken = token == null ? null : new AccessToken(token, prefs().getString("user", ""));
		}
	}

	private SharedPreferences prefs() {
		return appContext.getSharedPreferences("weibo_session", Context.MODE_PRIVATE);
	}

	private Bundle tokenBundle() {
		Bundle values = new Bundle();
		values.putString("access_token", getAccessToken().getToken());
		return values;
	}
}
