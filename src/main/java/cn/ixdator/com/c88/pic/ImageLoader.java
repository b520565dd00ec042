/*
 * Fetches a picture over the network on one of two shared worker threads, decodes it, and posts
 * the outcome to the callback on the main thread. Every call ends in one callback, either success
 * or failure, and calls may finish in any order.
 */
package cn.ixdator.com.c88.pic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import cn.ixdator.com.c88.tool.Utility;
import cn.ixdator.com.c88.tool.YoliBLog;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures in the background and hands them to the callback on the UI thread. A path such
 * as "files/a.png" is taken relative to the server.
 */
public class ImageLoader {
	/**
	 * Shared by all callers, so at most two downloads run at once and the rest wait in the queue.
	 */
	private static final ExecutorService sLoader = Executors.newFixedThreadPool(2);
	private static final Handler sUiHandler = new Handler(Looper.getMainLooper());

	public static void getPicBitmap(Context context, final String url, final LoadCallback callback) {
		sLoader.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					// A url that contains "://" is fetched as it is. Any other is appended to
					// getAPIURL() with nothing inserted between the two.
					String address = url.contains("://") ? url : Utility.getAPIURL() + url;
					InputStream in = new URL(address).openStream();
					// decodeStream gives null for data it cannot decode, and that is reported as
					// LOAD_FAILED, the same as a thrown error.
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
				} catch (Exception e) {
					YoliBLog.e("picture " + url + " failed: " + e);
				}
				final Bitmap result = bitmap;
				sUiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (result != null) {
							callback.result(LoadCallback.LOAD_SUCCESS, url, result);
						} else {
							callback.result(LoadCallback.LOAD_FAILED, url, null);
						}
					}
				});
			}
		});
	}
}
