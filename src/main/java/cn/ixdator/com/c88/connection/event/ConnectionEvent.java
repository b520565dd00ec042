/*
 * Base of the request events. A subclass builds its form pairs, and its post() sends them through
 * httpPost or carHttpPost. Those two differ only in the URL taken from Utility, and both end in
 * formPost. formPost blocks the calling thread and never throws. Every failure is logged, reported
 * through ConnectionService's showConnectionError and returned as "Error", the one value post()
 * tests.
 */
package cn.ixdator.com.c88.connection.event;

import android.content.Context;

import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.tool.Utility;
import cn.ixdator.com.c88.tool.YoliBLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * A request to the server. post() sends it and hands the reply to mHandler; mSubEvent is posted
 * after a success.
 */
public abstract class ConnectionEvent {
	/**
	 * Null means replies are dropped; subclasses check it before sending.
	 */
	protected EventHandler mHandler;
	protected ConnectionEvent mSubEvent;

	public void setHandler(EventHandler handler) {
		mHandler = handler;
	}

	public abstract void post();

	/** Posts the pairs to the app's server; returns the body, or "Error". */
	protected String httpPost(List<NameValuePair> nameValuePairs, Context context) {
		return formPost(Utility.getAPIURL(), nameValuePairs);
	}

	/** Posts the pairs to the car API; returns the body, or "Error". */
	protected String carHttpPost(List<NameValuePair> nameValuePairs, Context context) {
		return formPost(Utility.getCarAPIURL(), nameValuePairs);
	}

	/**
	 * Null values go out as empty strings, so the pairs order=get_booking_top and cid=null encode
	 * as "order=get_booking_top&cid=".
	 */
	private String formPost(String address, List<NameValuePair> nameValuePairs) {
		HttpURLConnection conn = null;
		try {
			StringBuilder form = new StringBuilder();
			for (NameValuePair pair : nameValuePairs) {
				if (form.length() > 0) form.append('&');
				form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
			}
			conn = (HttpURLConnection) new URL(address).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			// Any status but 200, other 2xx codes included, takes the catch path.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new java.io.IOException("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Buffers the whole body and decodes it once, so a multibyte UTF-8 character split
			// across two reads stays intact.
			for (int n; (n = in.read(buf)) > 0;) body.write(buf, 0, n);
			in.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			YoliBLog.e("post to " + address + " failed: " + e);
			ConnectionService.getInstance().showConnectionError();
			return "Error";
		} finally {
			if (conn != null) conn.disconnect();
		}
	}
}
