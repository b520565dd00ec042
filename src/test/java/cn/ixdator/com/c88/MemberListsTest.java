/*
 * Walks the member lists under Robolectric against the test server: orders, tickets, favourites
 * and questions, each before and after signing in, plus push messages that arrive with the app in
 * front or behind. open starts a list screen the way the branch menu does and keeps its
 * controller, toggleLogin signs in or out through whichever login button the region shows, and
 * next builds the screen a row tap started once its key field is filled. Several tests add or
 * remove rows in the server's store first to shape what the lists return. Started intents are read
 * back from shadows one at a time.
 */
package cn.ixdator.com.c88;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixdator.com.c88.pic.PicImageView;
import cn.ixdator.com.c88.tool.Utility;
import cn.ixdator.com.c88.view.RefreshListView;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MemberListsTest extends ServerTestCase {
	/**
	 * The fb_id under which the signed-in user's favourites and questions are stored.
	 */
	private static final String MEI = "107985";
	/**
	 * The controller of the most recently opened list, kept so a test can pause and resume that
	 * screen.
	 */
	private ActivityController<? extends Activity> shown;

	/** A member list as the branch menu opens it (type 1 orders, 2 favourites, 3 questions), or the ticket list. */
	private Activity open(Class<? extends Activity> screen, int type, String cid) {
		// cps_id is empty and moid and apid are fixed, so the lists differ only by screen, type
		// and cid.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("title", "Mine").putExtra("type", type)
				.putExtra("moid", "22").putExtra("apid", "1").putExtra("cid", cid).putExtra("cps_id", "");
		shown = Robolectric.buildActivity(screen, intent).setup();
		return shown.get();
	}

	private static ListView list(Activity a, int id) {
		return (ListView) a.findViewById(id);
	}

	private static View row(ListView list, int i) {
		// Asks the adapter for a fresh view of row i, so the row's text can be read without the
		// list having laid it out.
		return list.getAdapter().getView(i, null, list);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** Taps the screen's Baidu or Facebook login toggle, signing the user in when asked. */
	private static void toggleLogin(Activity a, String user) throws Exception {
		// Which button is tapped depends on the region: btn_login when Utility.isTaiwan() holds,
		// btn_sina_login otherwise.
		a.findViewById(Utility.isTaiwan() ? R.id.btn_login : R.id.btn_sina_login).performClick();
		// With a null user the tap only toggles, which the tests use to sign out.
		if (user != null) signIn(user);
		waitFor(() -> true);
	}

	/** Opens the screen that the started intent names, once its field shows the text. */
	@SuppressWarnings("unchecked")
	private static Activity next(Activity from, int field, String shows) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The screen class is loaded by the name the intent carries and built with that same
		// intent, so it sees exactly the extras the row tap put in.
		Activity a = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		waitFor(() -> shows.equals(text(a, field)));
		return a;
	}

	private static void loadsQr(Activity a) throws Exception {
		waitFor(() -> ((PicImageView) a.findViewById(R.id.pic_qr)).getBitmap() != null);
	}

	private static void asksToLogIn(Activity a) {
		assertEquals(View.VISIBLE, a.findViewById(R.id.blank_layout).getVisibility());
		// A signed-out list shows its blank layout with the login prompt.
		assertEquals(a.getString(R.string.shop2_more_login_msg), text(a, R.id.blank_msg));
	}

	@Test
	public void aBaiduUserPagesThroughTheOrdersAndOneShowsItsGoodsOptionsAndQrUntilSignOut() throws Exception {
		// The ticket list also asks for login while signed out, before the orders list is checked.
		asksToLogIn(open(BranchTicketsMoreAcivity.class, 1, "2"));
		Activity a = open(BranchGoodsMoreAcivity.class, 1, "1");
		asksToLogIn(a);
		assertEquals(a.getString(R.string.shop2_more_login), text(a, R.id.btn_sina_login));
		toggleLogin(a, "mei");
		RefreshListView orders = (RefreshListView) list(a, R.id.branch_order_list);
		// The first page holds three orders, newest first.
		waitFor(() -> orders.getCount() == 3);
		View newest = row(orders, 0);
		assertEquals(Arrays.asList("202405200004", "¥ 210", a.getString(R.string.order_status_0)), Arrays.asList(
				text(newest, R.id.order_number), text(newest, R.id.order_total), text(newest, R.id.order_status)));
		// Reporting rows 0 to 2 of 3 as visible and then going idle tells the list it has reached
		// its end; the fourth order appears only after that, so loading the next page depends on
		// this pair of calls.
		orders.onScroll(orders, 0, 3, 3);
		orders.onScrollStateChanged(orders, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> orders.getCount() == 4);
		View first = row(orders, 3);
		assertEquals(a.getString(R.string.order_status_1), text(first, R.id.order_status));
		first.performClick();

		Activity order = next(a, R.id.order_num, "202405010001");
		// The order screen reads its fields from the server: 320 in goods plus 10 for shipping
		// gives the total of 330.
		assertEquals(Arrays.asList("Delivered", "Shipped", "¥ 320", "¥ 10", "¥ 330", "Cash on delivery", "Mei Chen", "mei@example.com"),
				Arrays.asList(text(order, R.id.order_status), text(order, R.id.order_deliver_status), text(order, R.id.order_order_money),
						text(order, R.id.order_ship), text(order, R.id.order_total), text(order, R.id.order_pay_mathod),
						text(order, R.id.order_buyer_name), text(order, R.id.order_buyer_mail)));
		ListView goods = list(order, R.id.order_good_list);
		assertEquals(2, goods.getAdapter().getCount());
		View tea = row(goods, 0);
		assertEquals(Arrays.asList("Jasmine tea", "120", "2"), Arrays.asList(text(tea, R.id.goods_name), text(tea, R.id.goods_price), text(tea, R.id.goods_count)));
		LinearLayout options = (LinearLayout) tea.findViewById(R.id.good_detail_info);
		// The first goods row has two option lines, and the second one reads Package: Tin.
		assertEquals(2, options.getChildCount());
		assertEquals(Arrays.asList("Package", "Tin"), Arrays.asList(text(options.getChildAt(1), R.id.goods_info_title),
				text(options.getChildAt(1), R.id.goods_info_content)));
		loadsQr(order);

		// Signing out from the list screen empties the list and brings back the login prompt.
		toggleLogin(a, null);
		waitFor(() -> orders.getAdapter().getCount() == 0);
		asksToLogIn(a);
	}

	@Test
	public void aFacebookUsersTicketOpensWithItsNumbersQrAndIssuerAndSignOutEmptiesTheList() throws Exception {
		// With the taiwan flag set, the Facebook login button is the one toggled.
		settings().edit().putBoolean("taiwan", true).commit();
		Activity a = open(BranchTicketsMoreAcivity.class, 1, "2");
		asksToLogIn(a);
		toggleLogin(a, "mei");
		ListView tickets = list(a, R.id.branch_order_list);
		waitFor(() -> tickets.getAdapter().getCount() == 2);
		// The newest ticket and the older one show different status strings.
		assertEquals(a.getString(R.string.ticket_statu_n), text(row(tickets, 0), R.id.order_status));
		View unused = row(tickets, 1);
		assertEquals(Arrays.asList("202406010006", a.getString(R.string.ticket_statu_s)),
				Arrays.asList(text(unused, R.id.order_number), text(unused, R.id.order_status)));
		unused.performClick();

		Activity ticket = next(a, R.id.ticket_num, "TK240601A");
		assertEquals(Arrays.asList("Tea tasting for two", a.getString(R.string.ticket_statu_s), "QR7Q3K9M", "¥ 300", "Mei Chen", "Xuanwu Tea House", "24536806"),
				Arrays.asList(text(ticket, R.id.ticket_name), text(ticket, R.id.ticket_status), text(ticket, R.id.ticket_qr_num),
						text(ticket, R.id.ticket_money), text(ticket, R.id.order_buyer_name), text(ticket, R.id.ticket_stroe),
						text(ticket, R.id.ticket_unified_no)));
		loadsQr(ticket);

		// The list screen is paused and resumed first, so the check below shows that signing out
		// still empties the list after a resume.
		shown.pause().resume();
		toggleLogin(a, null);
		waitFor(() -> tickets.getAdapter().getCount() == 0);
		asksToLogIn(a);
	}

	@Test
	public void aBaiduUsersTicketsPageAndOneWhoseOrderListsNoGoodsOpensWithItsNumbers() throws Exception {
		// Copies order 6 as orders 8 and 9 with rdt "1717000008" and "1717000009", so the ticket
		// list runs past one page.
		for (String oid : new String[] {"8", "9"}) {
			Map<String, String> older = new LinkedHashMap<String, String>(server.store.one("order", "oid", "6"));
			older.put("oid", oid);
			older.put("rdt", "171700000" + oid);
			server.store.table("order").add(older);
		}
		// Removing the goods of order 7 leaves one order with none, and its ticket must still
		// open.
		server.store.table("order_goods").removeIf(line -> "7".equals(line.get("oid")));
		Activity a = open(BranchTicketsMoreAcivity.class, 1, "2");
		toggleLogin(a, "mei");
		RefreshListView tickets = (RefreshListView) list(a, R.id.branch_order_list);
		// Three tickets fill the first page, then the end-of-list scroll loads the fourth.
		waitFor(() -> tickets.getCount() == 3);
		tickets.onScroll(tickets, 0, 3, 3);
		tickets.onScrollStateChanged(tickets, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> tickets.getCount() == 4);
		row(tickets, 0).performClick();
		Activity ticket = next(a, R.id.ticket_num, "TK240602B");
		// The name is empty because the order lists no goods, while the numbers still show.
		assertEquals(Arrays.asList("", "QR5H2P8W"), Arrays.asList(text(ticket, R.id.ticket_name), text(ticket, R.id.ticket_qr_num)));
	}

	@Test
	public void withTheLoginSwitchedOffTheOrdersOfThisInstallListAndOpen() throws Exception {
		// With login switched off, both login buttons are hidden and the orders of this install
		// list with no sign-in.
		settings().edit().putBoolean("taiwan", true).putBoolean("login_switch", false).commit();
		Activity a = open(BranchGoodsMoreAcivity.class, 1, "1");
		assertEquals(Arrays.asList(View.GONE, View.GONE), Arrays.asList(a.findViewById(R.id.btn_login).getVisibility(),
				a.findViewById(R.id.btn_sina_login).getVisibility()));
		ListView orders = list(a, R.id.branch_order_list);
		waitFor(() -> orders.getAdapter().getCount() == 1);
		row(orders, 0).performClick();
		Activity order = next(a, R.id.order_num, "202405210005");
		// With no signed-in user the buyer shows as Guest.
		assertEquals("Guest", text(order, R.id.order_buyer_name));
	}

	@Test
	public void aFacebookUsersFavouriteOpensItsGoodsAndIsDeletedAfterAsking() throws Exception {
		settings().edit().putBoolean("taiwan", true).commit();
		// Two favourites for the same user, goods 1 and 2, both under cps_id 1.
		for (String sg_id : new String[] {"1", "2"}) {
			Map<String, String> favour = new LinkedHashMap<String, String>();
			favour.put("aid", "1");
			favour.put("cid", "1");
			favour.put("cps_id", "1");
			favour.put("sg_id", sg_id);
			favour.put("fb_id", MEI);
			server.store.table("my_favor_goods").add(favour);
		}
		Activity a = open(BranchGoodsMoreAcivity.class, 2, "1");
		toggleLogin(a, "mei");
		ListView favours = list(a, R.id.branch_forvar_list);
		waitFor(() -> favours.getAdapter().getCount() == 2);
		View tea = row(favours, 0);
		assertEquals(Arrays.asList("Jasmine tea", "¥ 120"), Arrays.asList(text(tea, R.id.item_module_name1), text(tea, R.id.item_price)));
		tea.performClick();
		Intent goods = shadowOf(a).getNextStartedActivity();
		assertEquals(BranchGoodsInfoActivity.class.getName(), goods.getComponent().getClassName());
		// The favourite opens its goods with the cps_id and sg_id it was stored with.
		assertEquals(Arrays.asList("1", "1"), Arrays.asList(goods.getStringExtra("cps_id"), goods.getStringExtra("sg_id")));

		tea.findViewById(R.id.btn_del).performClick();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The store still holds both favourites while the dialog waits, so deleting needs the
		// positive answer.
		assertEquals(2, server.store.select("my_favor_goods").size());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> favours.getAdapter().getCount() == 1);
		assertEquals("Jasmine tea is no longer one of your favourites.", ShadowToast.getTextOfLatestToast());
		// Only goods 2 remains as the user's favourite, so the confirmed delete removed goods 1
		// alone.
		assertEquals("2", server.store.one("my_favor_goods", "fb_id", MEI).get("sg_id"));
	}

	@Test
	public void aBaiduUsersQuestionsListNewestFirstAndOpenTheThread() throws Exception {
		Activity a = open(BranchGoodsMoreAcivity.class, 3, "1");
		toggleLogin(a, "mei");
		ListView questions = list(a, R.id.branch_qa_list);
		waitFor(() -> questions.getAdapter().getCount() == 3);
		View newest = row(questions, 0);
		// The newest question comes first and shows its goods and branch names.
		assertEquals(Arrays.asList("Tea cup", "Xuanwu Lake"), Arrays.asList(text(newest, R.id.good_name), text(newest, R.id.good_branch)));
		newest.performClick();
		Intent thread = shadowOf(a).getNextStartedActivity();
		assertEquals(BranchMyQuestionActivity.class.getName(), thread.getComponent().getClassName());
		// The thread opens with the question's cpq_id, the goods name and the user's fb_id.
		assertEquals(Arrays.asList("7", "Tea cup", MEI), Arrays.asList(thread.getStringExtra("cpq_id"), thread.getStringExtra("name"),
				thread.getStringExtra("fb_id")));
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static void push(String cspm_id) throws Exception {
		// Stores the payload before broadcasting an intent whose action is the package name, so
		// the data is in place when the broadcast is handled.
		Utility.setPushData(app(), "{\"cspm_id\":\"" + cspm_id + "\"}");
		app().sendBroadcast(new Intent(app().getPackageName()));
		waitFor(() -> true);
	}

	@Test
	public void aPushInFrontOpensTheQuestionOrTheOrderItNamesOnce() throws Exception {
		push("1");
		// Handling a push in front clears the stored payload, so the question it names opens only
		// once.
		waitFor(() -> Utility.getPushCSPMID(app()).isEmpty());
		Intent question = waitForStarted();
		assertEquals(BranchMyQuestionActivity.class.getName(), question.getComponent().getClassName());
		// cspm_id 1 names question 6 of the user, opened in mode 0; the default of 1 makes a
		// missing mode extra fail.
		assertEquals(Arrays.asList("6", MEI, "Jasmine tea", "Xuanwu Lake", 0), Arrays.asList(question.getStringExtra("cpq_id"),
				question.getStringExtra("fb_id"), question.getStringExtra("name"), question.getStringExtra("branch"), question.getIntExtra("mode", 1)));

		push("2");
		Intent intent = waitForStarted();
		assertEquals(BranchInquireOrderActivity.class.getName(), intent.getComponent().getClassName());
		Activity order = Robolectric.buildActivity(BranchInquireOrderActivity.class, intent).setup().get();
		waitFor(() -> "202405010001".equals(text(order, R.id.order_num)));
		// The sleep gives a second request for the same order time to land before the goods are
		// counted.
		Thread.sleep(500);
		waitFor(() -> true);
		// outside Taiwan onCreate and updateView both ask for the order; its goods show once
		assertEquals(2, list(order, R.id.order_good_list).getAdapter().getCount());
	}

	private static Intent waitForStarted() throws Exception {
		Intent[] started = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the intent is kept in the array
		// at the moment it first comes back non-null.
		waitFor(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
		return started[0];
	}

	@Test
	public void aPushBehindIsHandedToTheLauncherWhichOpensItAndBootIsReceived() throws Exception {
		RunningAppProcessInfo process = new RunningAppProcessInfo(app().getPackageName(), 1, new String[] {app().getPackageName()});
		// A cached process puts the app behind, so the push goes to the launcher instead of the
		// question.
		process.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
		List<RunningAppProcessInfo> processes = Collections.singletonList(process);
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
		// The only check on the boot broadcast is that sending it does not stop the test.
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		push("1");
		Intent launcher = waitForStarted();
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
		// Behind, the payload stays stored and nothing else starts.
		assertEquals("{\"cspm_id\":\"1\"}", Utility.getPushCSPMID(app()));
		assertNull(shadowOf(app()).getNextStartedActivity());

		// Back in front, the launcher built from the handed-over intent opens the question and
		// clears the stored payload.
		process.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		Robolectric.buildActivity(MainActivity.class, launcher).setup();
		Intent question = waitForStarted();
		assertEquals(BranchMyQuestionActivity.class.getName(), question.getComponent().getClassName());
		assertEquals("6", question.getStringExtra("cpq_id"));
		assertEquals("", Utility.getPushCSPMID(app()));
	}
}
