/*
 * Robolectric tests for the branch shop screen reached from the launcher's Branch shop row. They
 * cover picking state, city, area and branch in list dialogs, listing nearby branches from a
 * location fix, showing a branch on the Google or Baidu map, the more menu, and stopping location
 * updates on exit. open() builds the launcher, taps the row and builds NewShoppingCartActivity
 * from the Intent, keeping its controller in opened for lifecycle steps. pick waits out loading
 * dialogs, opens a picker and taps a row found by rows(), and assertOpensCart checks the Intent
 * the start button sends to the branch's cart. Shop records are read or changed in server.store
 * before the screen opens.
 */
package cn.ixdator.com.c88;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixdator.com.c88.pic.PicImageView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BranchShopTest extends ServerTestCase {
	/**
	 * The shop's stored message. The screen, the menu Intent and the info page must all show it
	 * unchanged.
	 */
	private static final String MESSAGE = "Choose your branch, then shop its goods. Every branch is open daily from 10:00 to 22:00.";
	/**
	 * The controller from the latest open(), kept so a test can pause, stop and destroy the
	 * screen.
	 */
	private ActivityController<NewShoppingCartActivity> opened;

	/** The launcher's Branch shop row, with the shop's screen built once its first state is chosen. */
	private NewShoppingCartActivity open() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.module_list);
		// The wait holds until the module list has loaded before searching it for the Branch shop
		// row.
		waitFor(() -> list.getAdapter().getCount() > 2);
		int row = 0;
		while (!"Branch shop".equals(list.getAdapter().getItem(row))) row++;
		list.performItemClick(null, row, row);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The shop screen is built from the Intent the launcher started, so it receives the ids
		// the row put in it.
		opened = Robolectric.buildActivity(NewShoppingCartActivity.class, intent).setup();
		NewShoppingCartActivity shop = opened.get();
		// The screen is ready once the first state, Jiangsu, has been chosen and shown.
		// country_name is checked for null first because the view may not exist yet right after
		// setup.
		waitFor(() -> shop.findViewById(R.id.country_name) != null && "Jiangsu".equals(text(shop, R.id.country_name)));
		return shop;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The rows of the newest list dialog shown, once it has rows. */
	private static List<View> rows() throws Exception {
		List<View> rows = new ArrayList<View>();
		waitFor(() -> {
			// the newest showing picker; a loading dialog may have opened after it
			List<Dialog> shown = ShadowDialog.getShownDialogs();
			// The rows.isEmpty() test stops the scan at the first showing picker that has rows, so
			// rows from an older picker are never mixed in. A picker with no rows yet leaves the
			// list empty, and the wait retries.
			for (int d = shown.size() - 1; d >= 0 && rows.isEmpty(); d--) {
				ListView list = (ListView) shown.get(d).findViewById(R.id.branch_list);
				if (list == null || !shown.get(d).isShowing()) continue;
				for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getView(i, null, list));
			}
			return !rows.isEmpty();
		});
		return rows;
	}

	private static String name(View row) {
		return ((TextView) row.findViewById(R.id.area_name)).getText().toString();
	}

	/** Opens a picker and taps the row showing the text. */
	private static void pick(Activity shop, int picker, String text) throws Exception {
		// as a user, waits for the loading dialog to go before tapping the picker behind it
		waitFor(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				// Only a showing ProgressDialog holds the wait; a picker that is showing does not.
				if (d instanceof ProgressDialog && d.isShowing()) return false;
			}
			return true;
		});
		shop.findViewById(picker).performClick();
		for (View row : rows()) {
			if (text.equals(name(row))) {
				// The tap goes to area_layout inside the row, which is the view whose click
				// chooses the entry.
				row.findViewById(R.id.area_layout).performClick();
				waitFor(() -> true);
				return;
			}
		}
		// No row's area_name matched the text.
		throw new AssertionError("no row " + text);
	}

	private static void assertOpensCart(Activity shop, String cps_id) {
		Intent cart = shadowOf(shop).getNextStartedActivity();
		assertEquals(ShoppingBranchCertActivity.class.getName(), cart.getComponent().getClassName());
		assertEquals(cps_id, cart.getStringExtra("cps_id"));
		assertEquals("Branch shop", cart.getStringExtra("title"));
		// The cart Intent carries the shop's aid, moid, apid and cid unchanged, along with the
		// chosen branch's cps_id.
		assertEquals(Arrays.asList("1", "22", "1", "1"), Arrays.asList(cart.getStringExtra("aid"),
				cart.getStringExtra("moid"), cart.getStringExtra("apid"), cart.getStringExtra("cid")));
	}

	private static LocationManager locations() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	private static Location fix(double lat, double lng) {
		// A network-provider fix at the given point.
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Test
	public void choosingStateCityAreaAndBranchOpensThatBranchsCart() throws Exception {
		NewShoppingCartActivity shop = open();
		assertEquals("Branch shop", text(shop, R.id.module_2_title_name));
		assertEquals(MESSAGE, text(shop, R.id.info));
		PicImageView pic = (PicImageView) shop.findViewById(R.id.branch_pic);
		waitFor(() -> pic.getBitmap() != null);
		// The branch picture is 96 pixels wide once loaded.
		assertEquals(96, pic.getBitmap().getWidth());

		shop.findViewById(R.id.btn_start_buy).performClick();
		// Starting before a branch is chosen only shows the select_branch toast and starts
		// nothing.
		assertEquals(shop.getString(R.string.select_branch), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(shop).getNextStartedActivity());

		pick(shop, R.id.city_spinner, "Nanjing");
		assertEquals("Nanjing", text(shop, R.id.city_name));
		pick(shop, R.id.area_spinner, "Pukou");
		// Pukou has no branches, so picking it shows the find_branch_no_data toast.
		waitFor(() -> shop.getString(R.string.find_branch_no_data).equals(ShadowToast.getTextOfLatestToast()));
		pick(shop, R.id.area_spinner, "Xuanwu");
		// The area name is filled in after its branches load, so the wait holds until it shows.
		waitFor(() -> "Xuanwu".equals(text(shop, R.id.area_name)));
		pick(shop, R.id.branch_spinner, "Zhujiang Road");
		assertEquals("Zhujiang Road", text(shop, R.id.branch_name));
		// The map button shows once a branch is chosen.
		assertEquals(View.VISIBLE, shop.findViewById(R.id.btn_getloc).getVisibility());
		shop.findViewById(R.id.btn_start_buy).performClick();
		// Zhujiang Road's cps_id is 2.
		assertOpensCart(shop, "2");

		// another state clears the city, area and branch chosen under the first
		pick(shop, R.id.country_spinner, "Zhejiang");
		assertEquals("Zhejiang", text(shop, R.id.country_name));
		// The three texts joined give "", so city, area and branch are all empty.
		assertEquals("", text(shop, R.id.city_name) + text(shop, R.id.area_name) + text(shop, R.id.branch_name));
		shop.findViewById(R.id.btn_start_buy).performClick();
		assertNull(shadowOf(shop).getNextStartedActivity());
	}

	@Test
	public void aShopWithAnEmptyMessagePictureAndSetShowsItsPickersAndTheFirstSet() throws Exception {
		// The stored record is edited before open(), so the screen loads the empty message, file
		// and sl_id.
		Map<String, String> record = server.store.one("shopcar3", "moid", "22");
		record.put("message", "");
		record.put("file", "");
		record.put("sl_id", "");
		NewShoppingCartActivity shop = open();
		assertEquals("", text(shop, R.id.info));
		pick(shop, R.id.city_spinner, "Nanjing");
		pick(shop, R.id.area_spinner, "Xuanwu");
		waitFor(() -> "Xuanwu".equals(text(shop, R.id.area_name)));
	}

	@Test
	public void leavingTheShopStopsItsLocationUpdates() throws Exception {
		NewShoppingCartActivity shop = open();
		// The open screen has registered for location updates.
		assertFalse(shadowOf(locations()).getLocationUpdateListeners().isEmpty());
		shop.findViewById(R.id.btn_back).performClick();
		// After the back tap and the rest of the lifecycle, no location listener is left.
		opened.pause().stop().destroy();
		assertTrue(shadowOf(locations()).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void nearbyListsTheBranchesNearestFirstAndOneOpensItsCart() throws Exception {
		NewShoppingCartActivity shop = open();
		// The simulated fix is delivered to the listener the screen registered.
		shadowOf(locations()).simulateLocation(fix(32.0210, 118.7880));
		waitFor(() -> true);
		shop.findViewById(R.id.btn_find_branch).performClick();
		List<String> names = new ArrayList<String>();
		List<View> rows = rows();
		for (View row : rows) names.add(name(row));
		// Branches are listed nearest first from the fix.
		assertEquals(Arrays.asList("Fuzimiao", "Zhujiang Road", "Xuanwu Lake", "Guanqian Street", "West Lake"), names);
		assertEquals("5 Gongyuan Street", ((TextView) rows.get(0).findViewById(R.id.branch_address)).getText().toString());
		rows.get(0).findViewById(R.id.area_layout).performClick();
		// Fuzimiao is the nearest branch, and its cps_id is 3.
		assertOpensCart(shop, "3");
	}

	@Test
	public void inTaiwanTheNearestBranchIsChosenOnceTheMapKnowsThePosition() throws Exception {
		settings().edit().putBoolean("taiwan", true).commit();
		// The last known location is set before open(), so the screen has a position as soon as it
		// starts.
		shadowOf(locations()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(32.0210, 118.7880));
		NewShoppingCartActivity shop = open();
		// The nearest branch is chosen without any picker, filling in its area and city too.
		waitFor(() -> "Fuzimiao".equals(text(shop, R.id.branch_name)) && "Qinhuai".equals(text(shop, R.id.area_name)));
		assertEquals("Nanjing", text(shop, R.id.city_name));
		shop.findViewById(R.id.btn_start_buy).performClick();
		assertOpensCart(shop, "3");
	}

	@Test
	public void theMapButtonShowsTheBranchOnTheGoogleMapInTaiwanAndTheBaiduMapElsewhere() throws Exception {
		settings().edit().putBoolean("taiwan", true).commit();
		shadowOf(locations()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(32.0210, 118.7880));
		NewShoppingCartActivity taiwan = open();
		waitFor(() -> "Fuzimiao".equals(text(taiwan, R.id.branch_name)));
		taiwan.findViewById(R.id.btn_getloc).performClick();
		waitFor(() -> true);
		GoogleMap map = ((SupportMapFragment) taiwan.getSupportFragmentManager().findFragmentById(R.id.dialog_map)).getMap();
		assertEquals(1, map.getMarkers().size());
		// The Google marker sits at the branch's position, 32.0205, 118.7886, within 1e-4 degrees.
		assertEquals(32.0205, map.getMarkers().get(0).getPosition().latitude, 1e-4);
		assertEquals(118.7886, map.getMarkers().get(0).getPosition().longitude, 1e-4);
		assertEquals("5 Gongyuan Street", ((TextView) map.getInfoWindow().findViewById(R.id.map_name)).getText().toString());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.close).performClick();
		assertFalse(dialog.isShowing());

		settings().edit().putBoolean("taiwan", false).commit();
		NewShoppingCartActivity baidu = open();
		pick(baidu, R.id.city_spinner, "Nanjing");
		pick(baidu, R.id.area_spinner, "Qinhuai");
		pick(baidu, R.id.branch_spinner, "Fuzimiao");
		baidu.findViewById(R.id.btn_getloc).performClick();
		waitFor(() -> true);
		View layout = baidu.findViewById(R.id.baidu_map_layout);
		assertEquals(View.VISIBLE, layout.getVisibility());
		MapView mapView = (MapView) layout.findViewById(R.id.dialog_map);
		ItemizedOverlay<?> overlay = (ItemizedOverlay<?>) mapView.getOverlays().get(0);
		assertEquals(1, mapView.getOverlays().size());
		// Baidu points are in millionths of a degree: 32.0205 × 1,000,000 = 32020500 and 118.7886
		// × 1,000,000 = 118788600, each within 1.
		assertEquals(32020500, overlay.getItem(0).getPoint().getLatitudeE6(), 1);
		assertEquals(118788600, overlay.getItem(0).getPoint().getLongitudeE6(), 1);
		// The map is centred on the branch.
		assertEquals(32020500, mapView.getMapCenter().getLatitudeE6(), 1);
		layout.findViewById(R.id.close).performClick();
		// Closing hides the Baidu map layout.
		assertEquals(View.GONE, layout.getVisibility());
	}

	@Test
	public void theMenuOpensInfoFavouritesQuestionsAndOrdersOrTicketsByTheSwitch() throws Exception {
		NewShoppingCartActivity shop = open();
		shop.findViewById(R.id.btn_more).performClick();
		Intent more = shadowOf(shop).getNextStartedActivity();
		assertEquals(BranchMoreActivity.class.getName(), more.getComponent().getClassName());
		// The menu Intent passes the shop's message on as "info".
		assertEquals(MESSAGE, more.getStringExtra("info"));

		String goods = "cn.ixdator.com.c88.BranchGoodsMoreAcivity";
		// ticket_switch 0 shows the orders row and hides tickets; 1 does the reverse.
		for (int ticketSwitch : new int[] {0, 1}) {
			settings().edit().putInt("ticket_switch", ticketSwitch).commit();
			BranchMoreActivity menu = Robolectric.buildActivity(BranchMoreActivity.class, more).setup().get();
			View orders = menu.findViewById(ticketSwitch == 0 ? R.id.more_order_layout : R.id.more_ticket_layout);
			View hidden = menu.findViewById(ticketSwitch == 0 ? R.id.more_ticket_layout : R.id.more_order_layout);
			assertEquals(View.GONE, hidden.getVisibility());
			// Both rows keep the more_order title and type 1, but tickets open their own screen.
			assertOpens(menu, orders, ticketSwitch == 0 ? goods : "cn.ixdator.com.c88.BranchTicketsMoreAcivity",
					R.string.more_order, 1);
		}
		BranchMoreActivity menu = Robolectric.buildActivity(BranchMoreActivity.class, more).setup().get();
		// Favourites and questions open the same goods-more screen as orders, told apart by type 2
		// and 3.
		assertOpens(menu, menu.findViewById(R.id.more_favor_layout), goods, R.string.more_favor, 2);
		assertOpens(menu, menu.findViewById(R.id.more_qa_layout), goods, R.string.more_qa, 3);

		menu.findViewById(R.id.more_info_layout).performClick();
		Intent info = shadowOf(menu).getNextStartedActivity();
		BranchMoreInfoActivity page = Robolectric.buildActivity(BranchMoreInfoActivity.class, info).setup().get();
		assertEquals(menu.getString(R.string.more_info), text(page, R.id.shop_title));
		assertEquals(MESSAGE, text(page, R.id.branch_info));
	}

	private static void assertOpens(Activity menu, View row, String screen, int title, int type) {
		row.performClick();
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals(screen, next.getComponent().getClassName());
		assertEquals(menu.getString(title), next.getStringExtra("title"));
		// getIntExtra falls back to -1, so a missing type fails against the 1, 2 or 3 expected.
		assertEquals(type, next.getIntExtra("type", -1));
		// cps_id is empty because the menu rows carry no chosen branch.
		assertEquals(Arrays.asList("22", "1", "1", ""), Arrays.asList(next.getStringExtra("moid"),
				next.getStringExtra("apid"), next.getStringExtra("cid"), next.getStringExtra("cps_id")));
	}
}
