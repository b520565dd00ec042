/*
 * Robolectric tests for a branch's goods list, its goods detail screen, and the cart, favourite
 * and question actions on it, run against the server held in server.store. openBranch starts the
 * list screen and keeps it in list, tapGoods turns a row tap into the Intent it started, and goods
 * chains the two to build whichever detail screen that Intent names. choose, buy and carted then
 * drive the detail screen's spec dialogs, its buy button and the cart drawer. The "taiwan" setting
 * picks the Facebook or Baidu path, and "login_switch" decides whether a sign-in is needed before
 * a buy. Rows the app writes are checked by reading tables back from server.store.
 */
package cn.ixdator.com.c88;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixdator.com.c88.object.BranchGoodsObject;
import cn.ixdator.com.c88.pic.PicImageView;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BranchGoodsTest extends ServerTestCase {
	/**
	 * The list screen from the latest openBranch call. goodsList, tapGoods and the checkout test
	 * all read this field, so a later openBranch replaces the screen they act on.
	 */
	private ShoppingBranchCertActivity list;

	/** The branch's goods screen, started with the extras the branch shop gives for Xuanwu Lake. */
	private ActivityController<ShoppingBranchCertActivity> openBranch() throws Exception {
		// The list hands these ids on to the detail Intent, which the first test checks, together
		// with the sg_id the list adds for the tapped goods.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShoppingBranchCertActivity.class)
				.putExtra("aid", "1").putExtra("moid", "22").putExtra("apid", "1").putExtra("cid", "1")
				.putExtra("title", "Branch shop").putExtra("cps_id", "1");
		ActivityController<ShoppingBranchCertActivity> controller = Robolectric.buildActivity(ShoppingBranchCertActivity.class, intent).setup();
		list = controller.get();
		// The branch has exactly two goods. Waiting for both rows lets a caller tap either one by
		// name without racing the load.
		waitFor(() -> goodsList().getAdapter().getCount() == 2);
		return controller;
	}

	private ListView goodsList() {
		return (ListView) list.findViewById(R.id.goods_list);
	}

	/** Taps the goods row of that name and returns the detail screen it starts. */
	private Intent tapGoods(String name) {
		// Every row is checked by its BranchGoodsObject title. If no row matches, nothing is
		// clicked, getNextStartedActivity returns null, and goods then fails on the null Intent.
		for (int i = 0; i < goodsList().getAdapter().getCount(); i++) {
			if (name.equals(((BranchGoodsObject) goodsList().getAdapter().getItem(i)).title)) goodsList().performItemClick(null, i, i);
		}
		// Robolectric only records startActivity calls and launches nothing, so the caller must
		// build the next screen itself from this Intent.
		return shadowOf(list).getNextStartedActivity();
	}

	/** Opens the branch, then the goods item's detail, once it has loaded. */
	@SuppressWarnings("unchecked")
	private Activity goods(String name) throws Exception {
		openBranch();
		Intent intent = tapGoods(name);
		// The detail class depends on the region (BranchGoodsInfoActivity or
		// BranchGoodsInfoSinaActivity), so it is loaded from the class name in the Intent. The
		// same Intent is passed on so the screen gets the ids the list put in it.
		Activity detail = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		// The goods name is filled in only after the detail has loaded, so a matching name marks
		// the point where prices, specs and buttons can be read.
		waitFor(() -> name.equals(text(detail, R.id.goods_name)));
		return detail;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Opens the dialog of the spec row and taps the option. */
	private static void choose(Activity a, int row, String option) throws Exception {
		((LinearLayout) a.findViewById(R.id.add_spec_layout)).getChildAt(row).findViewById(R.id.goods_spec).performClick();
		// The dialog opens after the click returns. The wait therefore holds until the newest
		// dialog is showing and contains the option list, so an older dialog is never used.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.dialog_type_list) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView options = (ListView) dialog.findViewById(R.id.dialog_type_list);
		for (int i = 0; i < options.getAdapter().getCount(); i++) {
			// Option rows are built fresh through getView and clicked there, so the click reaches
			// the row's own listener without the list being laid out. Every row whose name matches
			// is clicked.
			View v = options.getAdapter().getView(i, null, options);
			if (option.equals(((TextView) v.findViewById(R.id.item_type_name)).getText().toString())) v.performClick();
		}
		// Picking an option must close the dialog. If no option matched, nothing was clicked and
		// this assertion fails.
		assertFalse(dialog.isShowing());
	}

	/**
	 * Types the count as raw text, so values such as "" and "0" reach the buy button's own checks
	 * unchanged, and then taps buy.
	 */
	private static void buy(Activity a, String count) throws Exception {
		((TextView) a.findViewById(R.id.goods_order_count)).setText(count);
		a.findViewById(R.id.goods_buy).performClick();
		// The condition is already true, so the wait ends at its first check and gives only
		// whatever waitFor does before checking. Callers that need the outcome wait for a toast or
		// a cart row afterwards.
		waitFor(() -> true);
	}

	private List<Map<String, String>> cart(String user) {
		// Cart rows are keyed by fb_id: the user name's hashCode with the sign bit cleared so it
		// is never negative. For example "ann" hashes to 96737, which the mask leaves unchanged. A
		// null user looks up the empty fb_id, which is where carts land when the login switch is
		// off.
		return server.store.select("shopcar3_cart", "fb_id", user == null ? "" : String.valueOf(user.hashCode() & 0x7fffffff));
	}

	/** Waits for the message of the add and for the cart drawer's rows and total. */
	private static void carted(Activity a, String message, String total, String... rows) throws Exception {
		// The toast comes first. The drawer's row count and its total can lag behind it, so both
		// are waited on together, and the total is matched with its "Total: " prefix.
		waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
		ListView cert = (ListView) a.findViewById(R.id.cert_list);
		waitFor(() -> cert.getAdapter().getCount() == rows.length && ("Total: " + total).equals(text(a, R.id.cert_total)));
		// Each drawer item is compared as one whole string, so the name, the specs in row order
		// and the "× count" must all match.
		for (int i = 0; i < rows.length; i++) assertEquals(rows[i], cert.getAdapter().getItem(i));
	}

	@Test
	public void theBranchListsItsGoodsAndOpensTheDetailForTheRegion() throws Exception {
		openBranch();
		assertEquals("Branch shop", text(list, R.id.module_2_title_name));
		// Row 1 is Tea cup, the second of the two goods. Its view is built from the adapter so its
		// texts can be read without scrolling.
		View row = goodsList().getAdapter().getView(1, null, goodsList());
		assertEquals("Tea cup", ((TextView) row.findViewById(R.id.goods_name)).getText().toString());
		assertEquals("80", ((TextView) row.findViewById(R.id.goods_price)).getText().toString());
		// The picture loads after the row is built, so the wait ends once a bitmap has arrived.
		waitFor(() -> ((PicImageView) row.findViewById(R.id.goods_pic)).getBitmap() != null);
		Intent detail = tapGoods("Tea cup");
		assertEquals(BranchGoodsInfoSinaActivity.class.getName(), detail.getComponent().getClassName());
		// The detail Intent carries the list's ids on unchanged and adds sg_id, which is 2 for Tea
		// cup.
		assertEquals(Arrays.asList("1", "22", "1", "1", "1", "2"), Arrays.asList(detail.getStringExtra("aid"), detail.getStringExtra("moid"),
				detail.getStringExtra("apid"), detail.getStringExtra("cid"), detail.getStringExtra("cps_id"), detail.getStringExtra("sg_id")));

		// The branch is opened again after the switch so the new setting is in force, and the same
		// kind of tap then starts BranchGoodsInfoActivity instead.
		settings().edit().putBoolean("taiwan", true).commit();
		openBranch();
		assertEquals(BranchGoodsInfoActivity.class.getName(), tapGoods("Jasmine tea").getComponent().getClassName());
	}

	@Test
	public void theDetailShowsTheGoodsAndAChosenOptionFillsItsRow() throws Exception {
		Activity tea = goods("Jasmine tea");
		// Jasmine tea sells at 120 against a list price of 150, so the row showing the list price
		// is visible. The 10 is its stock.
		assertEquals("120", text(tea, R.id.goods_sale_price));
		assertEquals("150", text(tea, R.id.goods_price));
		assertEquals(View.VISIBLE, tea.findViewById(R.id.goods_price_layout).getVisibility());
		assertEquals("10", text(tea, R.id.goods_count));
		// The description is handed to the WebView through loadDataWithBaseURL, so it is checked
		// in the last data passed rather than in a rendered page.
		assertTrue(shadowOf((WebView) tea.findViewById(R.id.commodity_module_webview)).getLastLoadDataWithBaseURL().data
				.contains("<p>Spring-picked <b>jasmine</b> green tea.</p>"));
		waitFor(() -> ((PicImageView) tea.findViewById(R.id.commodity_module_pic)).getBitmap() != null);
		LinearLayout specs = (LinearLayout) tea.findViewById(R.id.add_spec_layout);
		// One row per spec: row 0 is the weight and row 1 the package, and each title ends in a
		// full-width colon.
		assertEquals(2, specs.getChildCount());
		assertEquals("Package：", ((TextView) specs.getChildAt(1).findViewById(R.id.spec_title)).getText().toString());
		// Choosing in row 1 fills only that row. Row 0 still shows the select_goods_spec prompt.
		choose(tea, 1, "Paper bag");
		assertEquals("Paper bag", ((TextView) specs.getChildAt(1).findViewById(R.id.spec_name)).getText().toString());
		assertEquals(tea.getString(R.string.select_goods_spec), ((TextView) specs.getChildAt(0).findViewById(R.id.spec_name)).getText().toString());

		Activity cup = goods("Tea cup");
		// Tea cup has no list price and no specs, so both of those rows are hidden while the buy
		// button still shows.
		assertEquals(View.GONE, cup.findViewById(R.id.goods_price_layout).getVisibility());
		assertEquals(View.GONE, cup.findViewById(R.id.goods_spec_layout).getVisibility());
		assertEquals(View.VISIBLE, cup.findViewById(R.id.goods_buy).getVisibility());
	}

	@Test
	public void aFacebookBuyBeforeSignInSignsInThenGoesIntoTheCartOnce() throws Exception {
		settings().edit().putBoolean("taiwan", true).commit();
		Activity tea = goods("Jasmine tea");
		choose(tea, 0, "500 g");
		choose(tea, 1, "Tin");
		buy(tea, "2");
		// With taiwan set and nobody signed in, the buy is held. Nothing reaches the cart table
		// before sign-in.
		assertTrue(cart("ann").isEmpty());
		signIn("ann");
		// 2 × 120 = 240, and the chosen specs are listed in spec-row order.
		carted(tea, "2 x Jasmine tea added to your cart.", "240", "Jasmine tea (Weight: 500 g, Package: Tin) × 2");
		// The sleep and the extra wait give a repeated add time to land, so a single row shows the
		// held buy was sent only once.
		Thread.sleep(500);
		waitFor(() -> true);
		assertEquals(1, cart("ann").size());
		// The two chosen options are stored as spec rows with ccst_id 2 and 3.
		assertEquals(Arrays.asList("2", "3"), Arrays.asList(server.store.select("shopcar3_cart_spec").get(0).get("ccst_id"),
				server.store.select("shopcar3_cart_spec").get(1).get("ccst_id")));
	}

	@Test
	public void aBaiduBuyBeforeSignInSignsInAndGoesIntoTheCart() throws Exception {
		Activity cup = goods("Tea cup");
		buy(cup, "1");
		signIn("bai");
		carted(cup, "1 x Tea cup added to your cart.", "80", "Tea cup × 1");
		// After a Baidu sign-in, the signed-in name is shown in sina_name.
		assertEquals("bai", text(cup, R.id.sina_name));
		assertEquals(1, cart("bai").size());
	}

	@Test
	public void aBaiduBuyLeftWaitingByACancelledSignInIsCheckedAgainAtSignIn() throws Exception {
		Activity cup = goods("Tea cup");
		// A signed-out buy shows a sign-in prompt. Cancelling it with the negative button leaves
		// the buy waiting instead of dropping it.
		buy(cup, "1");
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		((TextView) cup.findViewById(R.id.goods_order_count)).setText("9");
		// The count is raised to 9 after the cancel, and sign-in then starts from the login
		// button. The waiting buy is checked again with 9, which is above Tea cup's stock of 3, so
		// it is refused and nothing is carted.
		cup.findViewById(R.id.btn_login).performClick();
		signIn("bai");
		waitFor(() -> cup.getString(R.string.goods_over_count).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(cart("bai").isEmpty());
	}

	@Test
	public void withTheLoginSwitchedOffTheBaiduScreenPutsTheGoodsInTheCart() throws Exception {
		// With the login switched off, the buy goes through without a sign-in and is stored under
		// the empty fb_id.
		settings().edit().putBoolean("login_switch", false).commit();
		Activity tea = goods("Jasmine tea");
		choose(tea, 0, "500 g");
		choose(tea, 1, "Tin");
		buy(tea, "2");
		carted(tea, "2 x Jasmine tea added to your cart.", "240", "Jasmine tea (Weight: 500 g, Package: Tin) × 2");
		assertEquals(1, cart(null).size());
	}

	@Test
	public void aWrongCountOrAMissingSpecSendsNothingAndTheServerRefusesMoreThanTheStock() throws Exception {
		settings().edit().putBoolean("taiwan", true).putBoolean("login_switch", false).commit();
		Activity tea = goods("Jasmine tea");
		// Each case is refused before anything is sent. 0 and an empty count fail the count check,
		// and 11 is over the stock of 10. The "11" case had no spec chosen yet still got the stock
		// message, so stock is checked before specs, and 1 passes both checks but is refused for
		// the missing spec.
		for (String[] wrong : new String[][] {{"0", tea.getString(R.string.goods_count_err)}, {"", tea.getString(R.string.goods_count_err)},
				{"11", tea.getString(R.string.goods_over_count)}, {"1", tea.getString(R.string.select_goods_spec)}}) {
			buy(tea, wrong[0]);
			assertEquals(wrong[1], ShadowToast.getTextOfLatestToast());
		}
		Activity cup = goods("Tea cup");
		buy(cup, "2");
		// 2 × 80 = 160.
		carted(cup, "2 x Tea cup added to your cart.", "160", "Tea cup × 2");
		buy(cup, "2");
		// Tea cup's stock is 3, so with 2 already in the cart only 1 more fits, and the server
		// refuses the second buy of 2.
		waitFor(() -> "Sorry, only 1 more of Tea cup available.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, cart(null).size());
		// The whole table still holds one row, so none of the refused buys wrote anything.
		assertEquals(1, server.store.select("shopcar3_cart").size());
	}

	@Test
	public void theHeartShowsAndTogglesTheUsersFavourite() throws Exception {
		settings().edit().putBoolean("taiwan", true).commit();
		Activity tea = goods("Jasmine tea");
		tea.findViewById(R.id.add_favor).performClick();
		// Here a favourite needs a Facebook sign-in, so a tap before signing in only shows the
		// login_fb prompt.
		assertEquals(tea.getString(R.string.login_fb), ShadowToast.getTextOfLatestToast());
		tea.findViewById(R.id.btn_login).performClick();
		signIn("fay");
		// After sign-in the login button turns into a logout button.
		assertEquals(tea.getString(R.string.shop2_more_logout), text(tea, R.id.btn_login));
		tea.findViewById(R.id.add_favor).performClick();
		waitFor(() -> tea.findViewById(R.id.add_favor).isSelected());
		assertEquals("Jasmine tea is now one of your favourites.", ShadowToast.getTextOfLatestToast());
		// The favourite is stored under the signed-in user's masked hash and Jasmine tea's sg_id
		// of 1.
		assertEquals(1, server.store.select("my_favor_goods", "fb_id", String.valueOf("fay".hashCode() & 0x7fffffff), "sg_id", "1").size());

		Activity again = goods("Jasmine tea");
		// A freshly opened detail reads the favourite back from the server, so the heart starts
		// selected. A second tap then deletes the row.
		waitFor(() -> again.findViewById(R.id.add_favor).isSelected());
		again.findViewById(R.id.add_favor).performClick();
		waitFor(() -> !again.findViewById(R.id.add_favor).isSelected());
		assertTrue(server.store.select("my_favor_goods").isEmpty());

		// elsewhere the Baidu user's heart
		settings().edit().putBoolean("taiwan", false).commit();
		Activity baidu = goods("Tea cup");
		baidu.findViewById(R.id.btn_login).performClick();
		signIn("fay");
		baidu.findViewById(R.id.add_favor).performClick();
		waitFor(() -> baidu.findViewById(R.id.add_favor).isSelected());
		// The Baidu path stores the favourite as well, here for Tea cup's sg_id of 2.
		assertEquals("2", server.store.one("my_favor_goods", "fb_id", String.valueOf("fay".hashCode() & 0x7fffffff)).get("sg_id"));
	}

	@Test
	public void checkingOutTurnsTheCartIntoAnOrderAndEmptiesIt() throws Exception {
		// The controller is kept so the list screen can be paused and resumed later.
		ActivityController<ShoppingBranchCertActivity> branch = openBranch();
		Intent intent = tapGoods("Jasmine tea");
		// With taiwan unset, the Intent names BranchGoodsInfoSinaActivity, so that class is built
		// directly.
		Activity tea = Robolectric.buildActivity(BranchGoodsInfoSinaActivity.class, intent).setup().get();
		waitFor(() -> "Jasmine tea".equals(text(tea, R.id.goods_name)));
		choose(tea, 0, "250 g");
		buy(tea, "3");
		signIn("olga");
		// The wait holds until the cart row exists on the server before the list is refreshed.
		waitFor(() -> cart("olga").size() == 1);
		// The pause and resume refresh the list screen's cart drawer, so the item added on the
		// detail screen shows up there.
		branch.pause().resume();
		// 3 × 120 = 360, with only the weight chosen.
		carted(list, "3 x Jasmine tea added to your cart.", "360", "Jasmine tea (Weight: 250 g) × 3");
		list.findViewById(R.id.cert_checkout).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Order "));
		waitFor(() -> ((ListView) list.findViewById(R.id.cert_list)).getAdapter().getCount() == 0);
		assertTrue(cart("olga").isEmpty());
		Map<String, String> order = server.store.one("order", "fb_id", String.valueOf("olga".hashCode() & 0x7fffffff));
		// The order keeps the branch's cps_id and the 360 total, with shipping at 0.
		assertEquals(Arrays.asList("1", "360", "0"), Arrays.asList(order.get("cps_id"), order.get("total"), order.get("shipping")));
		assertEquals("Order " + order.get("order_number") + " placed, total 360.", ShadowToast.getTextOfLatestToast());
		Map<String, String> line = server.store.one("order_goods", "oid", order.get("oid"));
		assertEquals(Arrays.asList("Jasmine tea", "3"), Arrays.asList(line.get("sg_name"), line.get("sg_count")));
		assertEquals("250 g", server.store.one("order_goods_spec", "og_id", line.get("og_id")).get("ccst_name"));
		// The checkout took 3 from the stock of 10, leaving 7.
		assertEquals("7", server.store.one("shopcar3_goods", "sg_id", "1").get("count"));
	}

	@Test
	public void theQuestionsRowOpensTheQuestionsOfTheGoods() throws Exception {
		// Both regions open the same question screen, with mode 1 and Tea cup's sg_id of 2.
		for (boolean taiwan : new boolean[] {true, false}) {
			settings().edit().putBoolean("taiwan", taiwan).commit();
			Activity cup = goods("Tea cup");
			cup.findViewById(R.id.question_layout).performClick();
			Intent qa = shadowOf(cup).getNextStartedActivity();
			assertEquals("cn.ixdator.com.c88.BranchQuestionActivity", qa.getComponent().getClassName());
			assertEquals(Arrays.asList("1", "2", 1), Arrays.asList(qa.getStringExtra("cps_id"), qa.getStringExtra("sg_id"), qa.getIntExtra("mode", 0)));
		}
	}
}
