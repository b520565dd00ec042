// Stand-in for the Baidu OAuth SDK client (com.baidu.api.Baidu). No network: authorize asks for a user
// name in a small dialog and keeps a local token for it in SharedPreferences, per client id, so that every
// new Baidu(clientId, ctx) sees the session until clearAccessToken().
package com.baidu.api;

import java.util.UUID;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

public class Baidu {

	private final String clientId;
	private final SharedPreferences prefs;

	public Baidu(String clientId, Context context) {
		this.clientId = clientId;
		this.prefs = context.getApplicationContext().getSharedPreferences("baidu_api_session", Context.MODE_PRIVATE);
	}

	public boolean isSessionValid() {
		return prefs.getString(clientId + ".token", null) != null;
	}

	/** With a stored session (and no forced login) completes at once; else shows the login dialog. */
	public void authorize(Activity activity, boolean isForceLogin, boolean isConfirmLogin,
			BaiduDialog.BaiduDialogListener listener) {
		if (isSessionValid() && !isForceLogin) {
			listener.onComplete(tokenBundle());
		} else {
			BaiduDialog.show(activity, this, listener);
		}
	}

	public void clearAccessToken() {
		prefs.edit().remove(clientId + ".token").remove(clientId + ".user").commit();
	}

	/** Opens a session for the user name typed in the login dialog. */
	Bundle signIn(String userName) {
		prefs.edit().putString(clientId + ".token", UUID.randomUUID().toString())
				.putString(clientId + ".user", userName).commit();
		return tokenBundle();
	}

	/** The signed-in user name, or null without a session. */
	String getUserName() {
		return isSessionValid() ? prefs.getString(clientId + ".user", null) : null;
	}

	private Bundle tokenBundle() {
		Bundle values = new Bundle();
		values.putString("access_token", prefs.getString(clientId + ".token", null));
		return values;
	}
}
