/*
 * Drives the app one screen at a time. run starts the launch Activity, then takes each text in the
 * tap property and taps it in the front dialog or the window. After a tap it follows the Activity
 * that the tap started, or prints the same screen again. show builds an Activity with Robolectric,
 * lets it run for three seconds and prints its visible texts. print, tap and holds walk the view
 * tree the same way, reading list rows from their adapters.
 */
package cn.ixdator.com.c88;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as Android would, against the server stand-in, and prints what
 * each screen shows. -Dtap="A,B" taps the views showing those texts, one after another. Run it with
 * the command in README; it is not part of the test suite.
 */
public class AppRun extends ServerTestCase {

	@Test
	public void run() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity activity = show(intent);
		String taps = System.getProperty("tap", "");
		// An empty property must give no taps, since "".split(",") returns one empty text.
		for (String text : taps.isEmpty() ? new String[0] : taps.split(",")) {
			System.out.println("> tap \"" + text + "\"");
			// a dialog in front (a picker) takes the tap
			android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
			tap((dialog != null && dialog.isShowing() ? dialog.getWindow() : activity.getWindow()).getDecorView(), text);
			waitFor(() -> true);
			// Robolectric hands back the next Activity the tap started, and later taps then go to
			// that screen.
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				activity = show(next);
			} else {
				print(activity.getWindow().getDecorView(), "");
			}
		}
	}

	private Activity show(Intent intent) throws Exception {
		Class<?> screen = Class.forName(intent.getComponent().getClassName());
		System.out.println("== " + screen.getSimpleName() + " " + intent.getExtras());
		@SuppressWarnings("unchecked")
		Activity activity = Robolectric.buildActivity((Class<Activity>) screen, intent).setup().get();
		// Runs for a fixed three seconds whatever has loaded: about thirty rounds of waitFor and a
		// 100 ms sleep.
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end) {
			waitFor(() -> true);
			Thread.sleep(100);
		}
		print(activity.getWindow().getDecorView(), "");
		return activity;
	}

	private static void print(View v, String indent) {
		// GONE or INVISIBLE views are skipped along with everything under them.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(indent + ((TextView) v).getText());
		}
		// Rows are built from the adapter by position, so every row is printed, not only the ones
		// laid out. The else keeps the list's laid-out children from being printed a second time.
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) v;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				System.out.println(indent + "[" + i + "]");
				print(list.getAdapter().getView(i, null, list), indent + "  ");
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent);
			}
		}
	}

	/**
	 * Searches depth first, and the first matching view takes the tap. false means nothing
	 * matched, or the match found no listener up to the root.
	 */
	private static boolean tap(View v, String text) {
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) v;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				if (holds(list.getAdapter().getView(i, null, list), text)) {
					View row = list.getAdapter().getView(i, null, list);
					// A row with its own listener is clicked. Otherwise the list gets an item
					// click with the adapter's position and item id.
					if (row.hasOnClickListeners()) return row.performClick();
					return list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				}
			}
		}
		// && binds before ||, so this matches a TextView with exactly this text, or any view whose
		// content description is this text.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) || text.equals(String.valueOf(v.getContentDescription()))) {
			// the tap goes to the nearest view that listens for it, as a touch would (an icon by its description)
			View target = v;
			while (!target.hasOnClickListeners() && target.getParent() instanceof View) target = (View) target.getParent();
			return target.performClick();
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (tap(((ViewGroup) v).getChildAt(i), text)) return true;
			}
		}
		return false;
	}

	private static boolean holds(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (holds(((ViewGroup) v).getChildAt(i), text)) return true;
			}
		}
		return false;
	}
}
