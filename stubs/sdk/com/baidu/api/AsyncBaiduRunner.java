// Stand-in for the Baidu OAuth SDK REST runner (com.baidu.api.AsyncBaiduRunner). No network: on a
// background thread it answers the two passport calls the app makes from the signed-in user of its Baidu.
package com.baidu.api;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import android.os.Bundle;

public class AsyncBaiduRunner {

	public interface RequestListener {
		void onComplete(String response);

		void onIOException(IOException e);

		void onBaiduException(BaiduException e);
	}

	private final Baidu baidu;

	public AsyncBaiduRunner(Baidu baidu) {
		this.baidu = baidu;
	}

	/**
	 * params and method are ignored and url only picks a canned answer, whereas the SDK's runner
	 * sends them all to Baidu's REST service.
	 */
	public void request(final String url, Bundle params, String method, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				String userName = baidu.getUserName();
				if (userName == null) {
					listener.onBaiduException(new BaiduException("no valid session"));
				} else if (url.endsWith("/passport/users/getInfo")) {
					listener.onComplete(userInfo(userName));
				} else if (url.endsWith("/passport/auth/expireSession")) {
					listener.onComplete("{\"result\":1}");
				} else {
					listener.onBaiduException(new BaiduException("unknown api: " + url));
				}
			}
		}.start();
	}

	private static String userInfo(String userName) {
		String id = String.valueOf(userName.hashCode() & 0x7fffffff);
		try {
			return new JSONObject().put("userid", id).put("username", userName)
					.put("portrait", "p" + id).put("sex", "1").toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
