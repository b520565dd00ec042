/*
 * Drives the house module under Robolectric. A map centres on a faked location and shows the
 * houses in view as overlay items; a list shows the same houses, paged on scroll. A search screen
 * has cascading state, city and area pickers whose choice ends up in Utility's static search
 * fields. A detail screen has a route button. open seeds the network provider's last fix before
 * the launcher starts the house screen, so every test begins with the user and two houses in view.
 * The search screen is built on its own, so its result is handed back by hand through
 * receiveResult.
 */
package cn.ixdator.com.c88;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixdator.com.c88.pic.PicImageView;
import cn.ixdator.com.c88.tool.Utility;
import cn.ixdator.com.c88.view.RefreshListView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class HouseTest extends ServerTestCase {

	/** The launcher's Houses row, with a fix in Nanjing, once the map shows the first houses. */
	private static ActivityController<HouseBaiduActivity> open() throws Exception {
		// The fix must be in place before the launcher starts, so that the house screen finds it
		// when it opens.
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(32.049);
		fix.setLongitude(118.795);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.module_list);
		waitFor(() -> list.getAdapter().getCount() > 2);
		int row = 0;
		while (!"Houses".equals(list.getAdapter().getItem(row))) row++;
		list.performItemClick(null, row, row);
		ActivityController<HouseBaiduActivity> house = Robolectric.buildActivity(HouseBaiduActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		// the map centres on the fix and reports the move: the user and the two houses in view
		waitFor(() -> overlay(house.get()).size() == 3);
		// Item 0 is the user: 32.049 degrees times 1e6 gives 32049000.
		assertEquals(32049000, overlay(house.get()).getItem(0).getPoint().getLatitudeE6());
		return house;
	}

	private static MapView map(Activity house) {
		return (MapView) house.findViewById(R.id.bmapView);
	}

	private static ItemizedOverlay<?> overlay(Activity house) {
		// Only the first overlay is read, and the tests count its items.
		return (ItemizedOverlay<?>) map(house).getOverlays().get(0);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** Name, address and facts of each row of the house list. */
	private static List<String> rows(Activity house) {
		ListView list = (ListView) house.findViewById(R.id.data_list);
		String[] rows = new String[list.getAdapter().getCount()];
		for (int i = 0; i < rows.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Joins title, address and price with ", ", so each row compares as one string.
			rows[i] = text(row, R.id.title) + ", " + text(row, R.id.address) + ", " + text(row, R.id.price);
		}
		return Arrays.asList(rows);
	}

	private static void assertOpensDetail(Activity from, String title, String ho_id, String latDes) {
		Intent detail = shadowOf(from).getNextStartedActivity();
		assertEquals(HouseDetailActivity.class.getName(), detail.getComponent().getClassName());
		// Compares the extras in a fixed order. cid and moid are both "23", and latDes is the
		// house's latitude as text with four decimals, while the lat extra below is the user's
		// fix, 32.049.
		assertEquals(Arrays.asList("1", title, "23", "1", "23", ho_id, latDes), Arrays.asList(detail.getStringExtra("aid"),
				detail.getStringExtra("title"), detail.getStringExtra("cid"), detail.getStringExtra("apid"),
				detail.getStringExtra("moid"), detail.getStringExtra("ho_id"), detail.getStringExtra("latDes")));
		assertEquals(32.049, detail.getDoubleExtra("lat", 0), 1e-9);
	}

	/** Opens the search screen from the house screen and picks the given state, city and area. */
	private static HouseSearchOneActivity search(HouseBaiduActivity house, String text, String... places) throws Exception {
		house.findViewById(R.id.btn_search).performClick();
		Intent intent = shadowOf(house).getNextStartedActivity();
		// The search screen is asked for aid 1, cid 23 and sl_id 2.
		assertEquals(Arrays.asList("1", "23", "2"), Arrays.asList(intent.getStringExtra("aid"),
				intent.getStringExtra("cid"), intent.getStringExtra("sl_id")));
		HouseSearchOneActivity search = Robolectric.buildActivity(HouseSearchOneActivity.class, intent).setup().get();
		((TextView) search.findViewById(R.id.search_text)).setText(text);
		int[] pickers = {R.id.search_state, R.id.search_city, R.id.search_area};
		// Names fill the pickers in the order state, city, area; a fourth name would run past
		// pickers.
		for (int level = 0; level < places.length; level++) {
			pick(search, pickers[level], places[level]);
		}
		return search;
	}

	/** Taps the picker until its list, once loaded, has the place, and chooses it. */
	private static void pick(Activity search, int picker, String place) throws Exception {
		// The picker's list loads later. Each retry taps the picker and looks for the place in the
		// newest dialog's items. It clicks the place if found and dismisses the dialog either way,
		// so the next retry opens a fresh one.
		waitFor(() -> {
			search.findViewById(picker).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			int i = Arrays.asList(shadowOf(dialog).getItems()).indexOf(place);
			if (i >= 0) shadowOf(dialog).clickOnItem(i);
			dialog.dismiss();
			return i >= 0;
		});
		assertEquals(place, text(search, picker));
	}

	/** Presses OK and hands the result back to the house screen. */
	private static void ok(HouseBaiduActivity house, HouseSearchOneActivity search) throws Exception {
		search.findViewById(R.id.btn_ok).performClick();
		waitFor(search::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		// The search's own Intent is given as the request so Robolectric can match it to the call
		// that started it. No data Intent is passed; the choice is left in Utility's search
		// fields, which the last two tests check.
		shadowOf(house).receiveResult(search.getIntent(), Activity.RESULT_OK, null);
	}

	@Test
	public void theMapShowsTheUserAndTheHousesInViewAndAHousesPopupOpensItsDetail() throws Exception {
		HouseBaiduActivity house = open().get();
		assertEquals("Houses", text(house, R.id.shop_title));
		MapView map = map(house);
		// Zooming out to level 13 around the same centre widens the view. The 7 items are the user
		// plus six houses.
		map.userMove(map.getMapCenter(), 13);
		waitFor(() -> overlay(house).size() == 7);
		// A delta of 1 in E6 units allows a millionth of a degree of rounding.
		assertEquals(32050000, overlay(house).getItem(1).getPoint().getLatitudeE6(), 1);
		assertEquals(118799000, overlay(house).getItem(2).getPoint().getLongitudeE6(), 1);

		// The tap is retried until the popup's picture has loaded; that picture is 64 pixels wide.
		waitFor(() -> overlay(house).tap(1)
				&& ((PicImageView) map.getShownPopup().getView().findViewById(R.id.img)).getBitmap() != null);
		View popup = map.getShownPopup().getView();
		assertEquals(64, ((PicImageView) popup.findViewById(R.id.img)).getBitmap().getWidth());
		assertEquals("Lakeside Garden", text(popup, R.id.title));
		assertEquals("12 Xuanwu Lake Road", text(popup, R.id.address));
		assertEquals("3 rooms/RMB 3,200,000", text(popup, R.id.price));
		map.getShownPopup().click();
		// A popup passes the module title "Houses" as the title, and latDes "32.0500" is 32.05
		// written with four decimals.
		assertOpensDetail(house, "Houses", "1", "32.0500");
	}

	@Test
	public void theListShowsTheHousesInViewNearestFirstPageByPageAndARowOpensItsDetail() throws Exception {
		HouseBaiduActivity house = open().get();
		house.findViewById(R.id.tab_list).performClick();
		// The list tab hides the map layout.
		assertEquals(View.GONE, house.findViewById(R.id.map_layout).getVisibility());
		waitFor(() -> rows(house).size() == 2);
		assertEquals("Lakeside Garden, 12 Xuanwu Lake Road, 3 rooms/RMB 3,200,000", rows(house).get(0));

		house.findViewById(R.id.tab_map).performClick();
		map(house).userMove(map(house).getMapCenter(), 13);
		waitFor(() -> overlay(house).size() == 7);
		house.findViewById(R.id.tab_list).performClick();
		// After the zoom, the list's first page holds 5 of the 6 houses; scrolling to the end
		// loads the sixth.
		waitFor(() -> rows(house).size() == 5);
		assertEquals("Lakeside Garden, 12 Xuanwu Lake Road, 3 rooms/RMB 3,200,000", rows(house).get(0));
		assertEquals("Confucius Terrace, 8 Gongyuan Street, 2 rooms/RMB 2,800,000", rows(house).get(3));

		RefreshListView list = (RefreshListView) house.findViewById(R.id.data_list);
		list.onScroll(list, 0, 5, 5);
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> rows(house).size() == 6);
		assertEquals("Old Gate House, 2 Zhonghua Gate, 3 rooms/RMB 3,000,000", rows(house).get(5));

		list.getAdapter().getView(1, null, list).performClick();
		// A list row passes the house's own name as the title, unlike the popup.
		assertOpensDetail(house, "Plum Court", "2", "32.0470");
	}

	@Test
	public void aSearchListsOnlyTheMatchingHousesAndLeavingTheHousesClearsIt() throws Exception {
		ActivityController<HouseBaiduActivity> controller = open();
		HouseBaiduActivity house = controller.get();
		house.findViewById(R.id.tab_list).performClick();
		waitFor(() -> rows(house).size() == 2);

		// text in the name or description, in the area chosen, nearest the area first
		ok(house, search(house, "lake", "Jiangsu", "Nanjing", "Xuanwu"));
		assertEquals(View.VISIBLE, house.findViewById(R.id.data_list).getVisibility());
		waitFor(() -> rows(house).size() == 2);
		assertEquals(Arrays.asList("Lakeside Garden, 12 Xuanwu Lake Road, 3 rooms/RMB 3,200,000",
				"Drum Tower Flats, 40 Zhongshan Road, 4 rooms/RMB 4,500,000"), rows(house));

		// no match: an empty list, and on the map the user alone once that reply is in too
		ok(house, search(house, "castle", "Jiangsu", "Nanjing", "Qinhuai"));
		house.findViewById(R.id.tab_map).performClick();
		waitFor(() -> overlay(house).size() == 1);
		assertEquals(0, rows(house).size());

		// Destroying the house screen clears every search field. Concatenating them also fails if
		// any is null, since null concatenates as "null".
		controller.pause().stop().destroy();
		assertEquals("", Utility.getSearchData() + Utility.getSearchCounty() + Utility.getSearchState()
				+ Utility.getSearchCity() + Utility.getSearchArea() + Utility.getSearchAreaLat() + Utility.getSearchAreaLng());
	}

	@Test
	public void aNewStateClearsTheCityAndAreaAndBackReturnsNoResult() throws Exception {
		HouseBaiduActivity house = open().get();
		house.findViewById(R.id.tab_list).performClick();
		waitFor(() -> rows(house).size() == 2);
		HouseSearchOneActivity search = search(house, "", "Jiangsu", "Nanjing", "Qinhuai");
		// Picking a new state resets the city and area pickers to their prompt strings.
		pick(search, R.id.search_state, "Zhejiang");
		assertEquals(search.getString(R.string.branch_city) + search.getString(R.string.branch_area),
				text(search, R.id.search_city) + text(search, R.id.search_area));
		search.findViewById(R.id.btn_ok).performClick();
		waitFor(search::isFinishing);
		// OK with only a state saves county "1" and state "2", and leaves city, area and area
		// latitude blank.
		assertEquals(Arrays.asList("1", "2", "", "", ""), Arrays.asList(Utility.getSearchCounty(),
				Utility.getSearchState(), Utility.getSearchCity(), Utility.getSearchArea(), Utility.getSearchAreaLat()));

		search = search(house, "villa", "Zhejiang");
		// Back finishes with RESULT_CANCELED and does not save "villa"; the search text stays as
		// the earlier OK left it.
		search.findViewById(R.id.btn_back).performClick();
		assertTrue(search.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(search).getResultCode());
		assertEquals("", Utility.getSearchData());
	}

	private static Intent detail(Object lat, Object lng) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HouseDetailActivity.class).putExtra("aid", "1")
				.putExtra("title", "Plum Court").putExtra("cid", "23").putExtra("apid", "1").putExtra("moid", "23")
				.putExtra("ho_id", "2").putExtra("latDes", "32.0470").putExtra("lngDes", "118.7990");
		// The type of lat decides whether both coordinates go in as doubles or as strings. lng is
		// cast to the same type, so mixing the two throws ClassCastException.
		return lat instanceof Double ? intent.putExtra("lat", (Double) lat).putExtra("lng", (Double) lng)
				: intent.putExtra("lat", (String) lat).putExtra("lng", (String) lng);
	}

	@Test
	public void theDetailShowsTheHouseAndItsRouteButtonOpensTheRouteToIt() throws Exception {
		HouseDetailActivity detail = Robolectric.buildActivity(HouseDetailActivity.class, detail(32.049, 118.795))
				.setup().get();
		PicImageView pic = (PicImageView) detail.findViewById(R.id.house_pic);
		waitFor(() -> pic.getBitmap() != null);
		assertEquals("Plum Court", text(detail, R.id.module_2_title_name));
		assertEquals("Plum Court", text(detail, R.id.house_name));
		assertEquals("3 Meiyuan Lane", text(detail, R.id.house_address));
		assertEquals("A quiet courtyard flat under old plum trees, close to the metro.", text(detail, R.id.house_intro));

		detail.findViewById(R.id.btn_route).performClick();
		Intent route = shadowOf(detail).getNextStartedActivity();
		assertEquals(BaiduRouteActivity.class.getName(), route.getComponent().getClassName());
		// The route target comes from latDes and lngDes, not from lat: 32.0470 times 1e6 is
		// 32047000, and 118.7990 times 1e6 is 118799000.
		assertEquals(32047000, route.getDoubleExtra("enlat", 0), 1e-3);
		assertEquals(118799000, route.getDoubleExtra("enlon", 0), 1e-3);
	}

	@Test
	public void withoutAFixTheRouteButtonSaysTheLocationIsUnavailable() throws Exception {
		// Both "0" and "-1" given as string coordinates count as no fix: the toast shows gps_error
		// and no route screen starts.
		for (String none : new String[] {"0", "-1"}) {
			HouseDetailActivity detail = Robolectric.buildActivity(HouseDetailActivity.class, detail(none, none))
					.setup().get();
			detail.findViewById(R.id.btn_route).performClick();
			assertEquals(detail.getString(R.string.gps_error), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(detail).getNextStartedActivity());
		}
	}
}
