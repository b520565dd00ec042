/*
 * Runs the product screen under Robolectric against the test server inherited from ServerTestCase.
 * open reaches the screen through the launcher's module list, buy picks a quantity and presses
 * buy, and ordered waits for the confirming toast and the new cart row. Each test first writes
 * settings for the sign-in type, cash flow or login switch. It then checks the screen and the
 * commodity_order and commodity rows in the server's store. All helpers read the activity field
 * that open sets, so open must run first.
 */
package cn.ixdator.com.c88;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.ixdator.com.c88.view.ShoppingCertSlidingDrawer;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CommodityActivityTest extends ServerTestCase {
	/**
	 * Built from the Intent the launcher fires; every helper below reads it.
	 */
	private CommodityActivity activity;

	/** Opens the product module from the launcher, as a user does. */
	private void open() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView modules = (ListView) main.findViewById(R.id.module_list);
		// The module list fills in after setup returns, so this waits for more than one row before
		// searching it.
		waitFor(() -> modules.getAdapter().getCount() > 1);
		for (int i = 0; i < modules.getAdapter().getCount(); i++) {
			// Clicks every row labelled "Product". If none matches, nothing is started and
			// getNextStartedActivity below returns null.
			if ("Product".equals(modules.getAdapter().getItem(i))) modules.performItemClick(null, i, i);
		}
		Intent intent = shadowOf(main).getNextStartedActivity();
		activity = Robolectric.buildActivity(CommodityActivity.class, intent).setup().get();
		// The quantity spinner gets its adapter only once the product has loaded, so the tests can
		// read the screen after this wait.
		waitFor(() -> spinner().getAdapter() != null);
	}

	private Spinner spinner() {
		return (Spinner) activity.findViewById(R.id.commodity_module_count_spinner);
	}

	private void buy(int count) throws Exception {
		// Position 0 holds "1", so a count of 2 selects position 1. The wait makes sure buy_count
		// has taken the selection before the buy button is clicked.
		spinner().setSelection(count - 1);
		waitFor(() -> activity.buy_count == count);
		activity.findViewById(R.id.commodity_module_buy).performClick();
		waitFor(() -> true);
	}

	private List<Map<String, String>> orders(String user) {
		// A null user looks up orders stored with an empty fb_id, as happens when login is
		// switched off.
		return server.store.select("commodity_order", "fb_id", user == null ? "" : id(user));
	}

	private static String id(String user) {
		// Masking the sign bit keeps the key non-negative. "ann" hashes to 96737, so her orders
		// are looked up under "96737".
		return String.valueOf(user.hashCode() & 0x7fffffff);
	}

	private ListView cart() {
		return (ListView) activity.findViewById(R.id.cert_list);
	}

	/** Waits for the order's message and for the cart to list it. */
	private void ordered(String message, String row) throws Exception {
		waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
		// Only the last cart row is compared, so after several orders this matches the newest one.
		waitFor(() -> cart().getAdapter().getCount() > 0 && row.equals(cart().getAdapter().getItem(cart().getAdapter().getCount() - 1)));
	}

	@Test
	public void showsTheProductWithAQuantityUpToTheStock() throws Exception {
		open();
		assertEquals("Tea mug", ((TextView) activity.findViewById(R.id.album_title_name)).getText().toString());
		assertEquals("Tea mug", ((TextView) activity.findViewById(R.id.commodity_module_name)).getText().toString());
		assertEquals("350", ((TextView) activity.findViewById(R.id.commodity_module_price)).getText().toString());
		assertEquals("280", ((TextView) activity.findViewById(R.id.commodity_module_sale_price)).getText().toString());
		// The stock is 5, so the spinner offers the quantities 1 to 5.
		assertEquals(5, spinner().getAdapter().getCount());
		assertEquals("1", spinner().getAdapter().getItem(0));
		assertEquals("5", spinner().getAdapter().getItem(4));
		WebView web = (WebView) activity.findViewById(R.id.commodity_module_webview);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<p>A <b>stoneware</b> mug, 300 ml.</p>"));
		// The picture arrives after the text, so it is waited for on its own.
		waitFor(() -> activity.view_pic.getBitmap() != null);
	}

	@Test
	public void facebookBuyBeforeSignInSignsInThenOrdersAndTheCartListsIt() throws Exception {
		settings().edit().putBoolean("taiwan", true).commit();
		open();
		buy(2);
		// A buy made before sign-in stores nothing; the order goes out only once signIn completes.
		assertTrue(orders("ann").isEmpty());
		signIn("ann");
		ordered("Order placed: 2 x Tea mug.", "Tea mug × 2");
		// With cash flow off the order's card column is "0", and buying 2 takes the stock of moid
		// 3 from 5 to 3.
		assertEquals("0", orders("ann").get(0).get("card"));
		assertEquals("3", server.store.one("commodity", "moid", "3").get("count"));
		// cash flow off: the cart info is the plain message
		activity.findViewById(R.id.btn_share).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		TextView explain = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.booking_explain);
		assertEquals("Orders are paid on delivery.", explain.getText().toString());
	}

	@Test
	public void cashFlowSendsACardOrderAndShowsTheCashCartMessage() throws Exception {
		settings().edit().putBoolean("taiwan", true).putBoolean("cash_flow", true).commit();
		open();
		TextView message = (TextView) activity.findViewById(R.id.cert_message);
		waitFor(() -> "Orders are paid by card when you check out.".equals(message.getText().toString()));
		buy(1);
		signIn("cat");
		ordered("Card order placed: 1 x Tea mug.", "Tea mug × 1");
		// With cash flow on, the stored order has card "1".
		assertEquals("1", orders("cat").get(0).get("card"));
	}

	@Test
	public void weiboUserSignsInThroughTheCartThenThePendingBuyAndLaterBuysGoThrough() throws Exception {
		settings().edit().putInt("sns_login_type", 0).commit();
		open();
		buy(1);
		// the first commit starts no Weibo login on buy: the order waits for the cart's own login
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		((ShoppingCertSlidingDrawer) activity.findViewById(R.id.slidingDrawer1)).open();
		signIn("wu");
		ordered("Order placed: 1 x Tea mug.", "Tea mug × 1");
		buy(3);
		ordered("Order placed: 3 x Tea mug.", "Tea mug × 3");
		// Both the order sent on sign-in and the later buy of 3 are stored for wu, so the second
		// buy needed no new sign-in.
		assertEquals(2, orders("wu").size());
		assertEquals("wu", ((TextView) activity.findViewById(R.id.sina_name)).getText().toString());
	}

	@Test
	public void outsideTaiwanTheLoginButtonSignsInAndACashFlowBuyIsACardOrder() throws Exception {
		// Each pass reopens the screen with the other login type and buys type + 1. Type 0 (user
		// wen) buys 1 and type 1 (user bo) buys 2, so get(0) is that pass's only order.
		for (int type : new int[] {0, 1}) {
			String user = type == 0 ? "wen" : "bo";
			settings().edit().putInt("sns_login_type", type).putBoolean("cash_flow", true).commit();
			open();
			// Signs in from the login button before buying, then waits until sina_name shows the
			// user.
			activity.findViewById(R.id.sina_login).performClick();
			signIn(user);
			waitFor(() -> user.equals(((TextView) activity.findViewById(R.id.sina_name)).getText().toString()));
			buy(type + 1);
			ordered("Card order placed: " + (type + 1) + " x Tea mug.", "Tea mug × " + (type + 1));
			assertEquals("1", orders(user).get(0).get("card"));
		}
	}

	@Test
	public void baiduBuyBeforeSignInSignsInThenOrdersAndLogoutEmptiesTheCart() throws Exception {
		settings().edit().putInt("sns_login_type", 1).commit();
		open();
		buy(2);
		signIn("bai");
		ordered("Order placed: 2 x Tea mug.", "Tea mug × 2");
		// The stored count column holds the quantity bought, not the stock left.
		assertEquals("2", orders("bai").get(0).get("count"));
		activity.findViewById(R.id.sina_logout).performClick();
		// Logging out clears the cart list.
		waitFor(() -> cart().getAdapter().getCount() == 0);
	}

	@Test
	public void withLoginSwitchedOffTheBuyGoesThroughWithNoUser() throws Exception {
		settings().edit().putBoolean("login_switch", false).commit();
		open();
		buy(1);
		ordered("Order placed: 1 x Tea mug.", "Tea mug × 1");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// No user is asked to sign in, and the one order is stored under an empty fb_id.
		assertEquals(1, orders(null).size());
	}

	@Test
	public void aQuantityAboveTheStockLeftIsRefusedAndNothingIsStored() throws Exception {
		settings().edit().putBoolean("login_switch", false).commit();
		open();
		// From a stock of 5, buying 4 leaves 1. The buy of 3 that follows is refused with a toast,
		// and neither the order table nor the stock changes.
		buy(4);
		ordered("Order placed: 4 x Tea mug.", "Tea mug × 4");
		buy(3);
		waitFor(() -> "Sorry, only 1 left of Tea mug.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, orders(null).size());
		assertEquals("1", server.store.one("commodity", "moid", "3").get("count"));
	}
}
