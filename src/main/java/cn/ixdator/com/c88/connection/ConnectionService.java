/*
 * Holds one process-wide service that runs network events on a single worker thread and shows
 * connection errors on the screen registered as in front.
 */
package cn.ixdator.com.c88.connection;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cn.ixdator.com.c88.R;
import cn.ixdator.com.c88.connection.event.ConnectionEvent;
import cn.ixdator.com.c88.tool.YoliBLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the queued events one after another on a worker thread, and shows connection errors on the
 * activity in front.
 */
public class ConnectionService {
	private static ConnectionService instance;
	/**
	 * The one thread runs events in the order they were added, never two at once.
	 */
	private final ExecutorService mQueue = Executors.newSingleThreadExecutor();
	private final Handler mUiHandler = new Handler(Looper.getMainLooper());
	private volatile Activity mActivity;

	/**
	 * The method is synchronized so that two threads asking at the same moment still get the same
	 * instance.
	 */
	public static synchronized ConnectionService getInstance() {
		if (instance == null) {
			instance = new ConnectionService();
		}
		return instance;
	}

	public void addAction(final ConnectionEvent event) {
		mQueue.execute(new Runnable() {
			@Override
			public void run() {
				try {
					event.post();
				} catch (RuntimeException e) {
					YoliBLog.e("event " + event.getClass().getSimpleName() + " failed: " + e);
				}
			}
		});
	}

	/** Names the activity in front, where connection errors are shown. */
	public void setErrorMsg(Activity activity) {
		mActivity = activity;
	}

	public void showConnectionError() {
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				// The activity is read once so that the null check and the toast use the same one.
				Activity activity = mActivity;
				if (activity != null && !activity.isFinishing()) {
					Toast.makeText(activity, R.string.connection_error, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
