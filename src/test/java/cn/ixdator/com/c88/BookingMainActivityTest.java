/*
 * Exercises the booking screen against the server's store. open starts it for module 16 and waits
 * for its pickers. step1 fills the form and presses Next, waitForSlots waits for the times, and
 * pick and confirm book one. The tests then read booking_record rows. Settings written before open
 * decide whether sign-in is needed and which service it uses. next picks each date by weekday, so
 * every case lands on a day with known times.
 */
package cn.ixdator.com.c88;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.ixdator.com.c88.pic.PicImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BookingMainActivityTest extends ServerTestCase {

	@Test
	public void booksUnderEachSignInWithTheBookingLoginOnAndOff() throws Exception {
		// Six runs: booking login on, then off, each time with Baidu, Weibo and Facebook. weekday
		// goes from 1 to 6, so every run books a different day under its own name.
		String[] services = {"Baidu", "Weibo", "Facebook"};
		int weekday = 1;
		for (boolean login : new boolean[] {true, false}) {
			for (int v = 0; v < 3; v++, weekday++) {
				// v 0 sets sns_login_type 1 for Baidu, v 1 leaves it 0 without taiwan for Weibo,
				// and v 2 sets taiwan for Facebook, as the dialog title checks.
				settings().edit().putBoolean("booking1_login", login).putBoolean("taiwan", v == 2)
						.putInt("sns_login_type", v == 0 ? 1 : 0).commit();
				final BookingMainActivity a = open();
				final View mask = a.findViewById(R.id.unlogin_mask);
				if (login) {
					assertEquals(View.VISIBLE, mask.getVisibility());
					a.findViewById(R.id.sina_login).performClick();
					assertEquals(services[v], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
					signIn("amy");
					waitFor(() -> mask.getVisibility() == View.GONE);
					assertEquals("amy", text(a, R.id.sina_name));
				} else {
					assertEquals(View.GONE, mask.getVisibility());
				}
				assertEquals("12 Main Street", text(a, R.id.store_add));
				Calendar date = next(weekday);
				step1(a, date, "Ann " + weekday, "0911");
				waitForSlots(a);
				// Monday..Friday have morning slots, Saturday only the evening one
				assertEquals(weekday <= 5 ? "[10:00, 11:30]" : "[]", slots(a, R.id.booking_time_1).toString());
				assertEquals("[18:30]", slots(a, R.id.booking_time_2).toString());
				pick(a, "18:30");
				confirm(a);
				waitFor(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("Booked"));
				// The stored time is that date at 18:30:00 in seconds; the milliseconds left in
				// the Calendar are dropped by the division by 1000.
				date.set(Calendar.HOUR_OF_DAY, 18);
				date.set(Calendar.MINUTE, 30);
				date.set(Calendar.SECOND, 0);
				Map<String, String> booking = server.store.one("booking_record", "name", "Ann " + weekday);
				assertEquals(String.valueOf(date.getTimeInMillis() / 1000), booking.get("time"));
				// bsid 1 is the first store, and 2 people is the second people entry, which step1
				// selects.
				assertEquals("1|0911|2", booking.get("bsid") + "|" + booking.get("tel") + "|" + booking.get("people"));
				// OK on the Booked message closes the screen.
				ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				waitFor(() -> a.isFinishing());
			}
		}
	}

	@Test
	public void aSlotBookedMeanwhileIsRefusedWithTheServersErrorAndNoLongerOffered() throws Exception {
		settings().edit().putBoolean("booking1_login", false).commit();
		Calendar monday = next(1);
		// Both screens load the same Monday before either books, so both offer 10:00.
		BookingMainActivity first = open(), second = open();
		step1(first, monday, "Ann", "0911");
		step1(second, monday, "Ben", "0922");
		waitForSlots(first);
		waitForSlots(second);
		pick(first, "10:00");
		confirm(first);
		waitFor(() -> server.store.select("booking_record").size() == 1);
		pick(second, "10:00");
		confirm(second);
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("already booked"));
		assertEquals(1, server.store.select("booking_record").size());
		assertFalse(second.isFinishing());
		BookingMainActivity third = open();
		step1(third, monday, "Cy", "0933");
		waitForSlots(third);
		// A screen opened after the booking offers only 11:30 in the morning.
		assertEquals("[11:30]", slots(third, R.id.booking_time_1).toString());
	}

	@Test
	public void missingNameOrPhoneStaysOnStepOneAndNoChosenTimeSendsNothing() throws Exception {
		settings().edit().putBoolean("booking1_login", false).commit();
		BookingMainActivity a = open();
		step1(a, next(1), "", "0911");
		assertEquals(a.getString(R.string.empty_data), ShadowToast.getTextOfLatestToast());
		// the phone given before does not count once it has been cleared
		step1(a, next(1), "Ann", "");
		assertEquals(a.getString(R.string.empty_data), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, a.findViewById(R.id.step1_layout).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.booking_time_layout).getVisibility());
		step1(a, next(1), "Ann", "0911");
		waitForSlots(a);
		// Book with no time picked only shows a toast: no confirmation opens and no record is
		// stored.
		a.findViewById(R.id.finish_send).performClick();
		assertEquals(a.getString(R.string.book_alert_selcet_time), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		waitFor(() -> true);
		assertTrue(server.store.select("booking_record").isEmpty());
	}

	@Test
	public void aDayWithNoFreeTimeShowsTheServersMessageOrTheDefault() throws Exception {
		settings().edit().putBoolean("booking1_login", false).commit();
		BookingMainActivity sunday = open();
		step1(sunday, next(7), "Ann", "0911");
		// Sunday has no times at all, so the flipper's second child shows the default text.
		waitFor(() -> ((ViewFlipper) sunday.findViewById(R.id.time_flipper)).getDisplayedChild() == 1);
		assertEquals(sunday.getString(R.string.book_alert_not_book), text(sunday, R.id.unable_book));
		Calendar saturday = next(6);
		saturday.set(Calendar.HOUR_OF_DAY, 18);
		saturday.set(Calendar.MINUTE, 30);
		saturday.set(Calendar.SECOND, 0);
		// Saturday's only time, 18:30 at store 1, is taken by a stored record, so the server
		// answers with its own text.
		Map<String, String> taken = new LinkedHashMap<String, String>();
		taken.put("bsid", "1");
		taken.put("time", String.valueOf(saturday.getTimeInMillis() / 1000));
		server.store.add("booking_record", "bkid", taken);
		BookingMainActivity a = open();
		step1(a, saturday, "Ann", "0911");
		waitFor(() -> text(a, R.id.unable_book).startsWith("All times"));
	}

	@Test
	public void theExplanationButtonShowsTheModulesTextUnderItsTopPicture() throws Exception {
		BookingMainActivity a = open();
		waitFor(() -> ((PicImageView) a.findViewById(R.id.booking_pic)).getBitmap() != null);
		String expected = server.store.one("booking", "cid", "16").get("cus_message");
		waitFor(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			// The button is pressed again on every check until a dialog shows the booking row's
			// cus_message.
			if (dialog != null && expected.equals(((TextView) dialog.findViewById(R.id.booking_explain)).getText().toString())) {
				return true;
			}
			a.findViewById(R.id.btn_share).performClick();
			return false;
		});
	}

	@Test
	public void anotherStoreChosenAfterGoingBackShowsItsOwnTimes() throws Exception {
		settings().edit().putBoolean("booking1_login", false).commit();
		BookingMainActivity a = open();
		Calendar saturday = next(6);
		step1(a, saturday, "Ann", "0911");
		waitForSlots(a);
		assertEquals("[18:30]", slots(a, R.id.booking_time_2).toString());
		// Back to step 1, where the second store shows its own address and its own Saturday time,
		// 12:00.
		a.findViewById(R.id.finish_pre).performClick();
		((Spinner) a.findViewById(R.id.select_store)).setSelection(1);
		waitFor(() -> "3 River Road".equals(text(a, R.id.store_add)));
		step1(a, saturday, "Ann", "0911");
		waitFor(() -> "[12:00]".equals(slots(a, R.id.booking_time_2).toString()));
	}

	@Test
	public void aBookingThatCannotBeSentClosesItsWaitDialogAndCanBeSentAgain() throws Exception {
		settings().edit().putBoolean("booking1_login", false).commit();
		BookingMainActivity a = open();
		step1(a, next(1), "Ann", "0911");
		waitForSlots(a);
		pick(a, "10:00");
		network(false);
		confirm(a);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// The wait dialog is the latest dialog once sending starts, and it must close before the
		// toast is checked.
		Dialog wait = ShadowDialog.getLatestDialog();
		waitFor(() -> !wait.isShowing());
		assertEquals(a.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
		network(true);
		confirm(a);
		waitFor(() -> server.store.select("booking_record").size() == 1);
	}

	private BookingMainActivity open() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookingMainActivity.class).putExtra("aid", "1")
				.putExtra("moid", "16").putExtra("apid", "1").putExtra("cid", "16").putExtra("title", "Booking");
		final BookingMainActivity a = Robolectric.buildActivity(BookingMainActivity.class, intent).setup().get();
		// open returns only after the people spinner has an adapter, since step1 selects its
		// second entry.
		waitFor(() -> ((Spinner) a.findViewById(R.id.select_people)).getAdapter() != null);
		return a;
	}

	/** The next date, today included, falling on the weekday (Monday=1 .. Sunday=7). */
	private static Calendar next(int weekday) {
		Calendar c = Calendar.getInstance();
		// (DAY_OF_WEEK+5)%7 turns Sunday=1..Saturday=7 into Monday=0..Sunday=6. Subtracting that
		// from weekday-1 and wrapping with +7 and %7 gives the days to add, which is 0 for today.
		// On a Wednesday (4, giving 2), Monday is (1-2-1+7)%7=5 days ahead.
		c.add(Calendar.DAY_OF_MONTH, (weekday - (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 - 1 + 7) % 7);
		return c;
	}

	/** Fills step 1 (the first store, the date, a party of 2) and presses Next. */
	private static void step1(Activity a, Calendar date, String name, String tel) throws Exception {
		((Spinner) a.findViewById(R.id.select_year)).setSelection(date.get(Calendar.YEAR) - Calendar.getInstance().get(Calendar.YEAR));
		((Spinner) a.findViewById(R.id.select_month)).setSelection(date.get(Calendar.MONTH));
		((Spinner) a.findViewById(R.id.select_day)).setSelection(date.get(Calendar.DAY_OF_MONTH) - 1);
		((Spinner) a.findViewById(R.id.select_people)).setSelection(1);
		((EditText) a.findViewById(R.id.name_edit)).setText(name);
		((EditText) a.findViewById(R.id.tel_edit)).setText(tel);
		waitFor(() -> true);
		a.findViewById(R.id.book_send).performClick();
	}

	private static void waitForSlots(Activity a) throws Exception {
		// The second grid's adapter serves as the sign that the day's times are in.
		waitFor(() -> ((GridView) a.findViewById(R.id.booking_time_2)).getAdapter() != null);
	}

	private static List<String> slots(Activity a, int grid) {
		GridView g = (GridView) a.findViewById(grid);
		List<String> times = new ArrayList<String>();
		// With no adapter the list is empty; a day without morning times gives [].
		for (int i = 0; g.getAdapter() != null && i < g.getAdapter().getCount(); i++) {
			times.add(((TextView) g.getAdapter().getView(i, null, g).findViewById(R.id.booking_time)).getText().toString());
		}
		return times;
	}

	/**
	 * Searches the first grid, then the second, and clicks the first cell with exactly this text;
	 * no match fails the test.
	 */
	private static void pick(Activity a, String time) {
		for (int id : new int[] {R.id.booking_time_1, R.id.booking_time_2}) {
			GridView g = (GridView) a.findViewById(id);
			for (int i = 0; g.getAdapter() != null && i < g.getAdapter().getCount(); i++) {
				View cell = g.getAdapter().getView(i, null, g);
				if (((TextView) cell.findViewById(R.id.booking_time)).getText().toString().equals(time)) {
					cell.performClick();
					return;
				}
			}
		}
		fail("no slot " + time);
	}

	/** Presses Book and OK in the confirmation. */
	private static void confirm(Activity a) {
		a.findViewById(R.id.finish_send).performClick();
		// The confirmation must be the latest alert dialog, and OK on it sends the booking.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
