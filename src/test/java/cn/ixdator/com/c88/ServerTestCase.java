/*
 * Base class for Robolectric tests that need a server. Before each test it clears sign-in sessions
 * held in statics, starts a StubServer on a free loopback port and points the app's preference
 * URLs at it; after each test it stops the server. Its helpers move the address to a closed port
 * to mimic no network, fill in a sign-in dialog, and run the main looper until a condition holds.
 */
package cn.ixdator.com.c88;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import appserver.StubServer;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs each test against a fresh server stand-in on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {
	protected StubServer server;
	private int port;

	@Before
	public void startServer() throws Exception {
		// the sign-in stand-ins keep their session in a static; each test starts signed out
		for (Class<?> sdk : new Class<?>[] {com.facebook.Session.class, com.weibo.net.Weibo.class}) {
			// Clears every static field whose type is the class itself, such as a held current
			// session; the Baidu session lives in SharedPreferences, which Robolectric gives each
			// test empty.
			for (java.lang.reflect.Field f : sdk.getDeclaredFields()) {
				if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == sdk) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		server = new StubServer();
		// Port 0 lets the server pick any free port; start returns the one it bound.
		port = server.start(0);
		settings().edit().putString("api_url", "http://127.0.0.1:" + port + "/")
				.putString("car_api_url", "http://127.0.0.1:" + port + "/car")
				.putString("baidu_icon_url", "http://127.0.0.1:" + port + "/files/portrait/").commit();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Points the app's server address at a closed port, as with no network, or back at the stand-in. */
	protected void network(boolean up) throws Exception {
		// Binding and closing a socket leaves a free port with nothing listening on it, so
		// requests sent there are refused.
		java.net.ServerSocket free = new java.net.ServerSocket(0);
		free.close();
		settings().edit().putString("api_url", "http://127.0.0.1:" + (up ? port : free.getLocalPort()) + "/").commit();
	}

	protected static SharedPreferences settings() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Types a user name into the sign-in dialog in front and presses OK. */
	protected static void signIn(String name) throws Exception {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		EditText field = (EditText) shadowOf(dialog).getView();
		field.setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper once so whatever the OK click posted takes effect before the caller
		// goes on.
		waitFor(() -> true);
	}

	/** Runs the main looper until the condition holds (replies arrive from worker threads). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 30000;
		while (true) {
			// Each round idles the main looper so handlers posted from worker threads run, then
			// checks; it gives up after 30 s, pausing 20 ms between rounds.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			if (System.currentTimeMillis() > deadline) fail("timed out");
			Thread.sleep(20);
		}
	}
}
