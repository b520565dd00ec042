/*
 * Drives MessageListActivity and MessageReplyActivity under Robolectric against the StubServer
 * that ServerTestCase starts, reading or editing server.store directly to set up or check the
 * server side. openBoard opens the board with fixed extras and waits for the first page. row,
 * first and text read rows by building adapter views, pull mimics scrolling to the end, and drain
 * waits out queued requests. Every wait goes through waitFor, which runs the main looper, because
 * the app's answers come from worker threads and take effect only when the looper runs them.
 */
package cn.ixdator.com.c88;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.connection.event.EventHandler;
import cn.ixdator.com.c88.connection.event.GetMessageListEvent;
import cn.ixdator.com.c88.pic.PicImageView;
import cn.ixdator.com.c88.view.RefreshListView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The message board (M008) and its threads, under Baidu (the default), Weibo and Taiwan/Facebook. */
public class MessageBoardTest extends ServerTestCase {

	/**
	 * Opens the board as aid 1, moid 8, apid 1, with the title the tests expect on screen and in
	 * the thread's extras; setup() takes the activity through create, start and resume. It returns
	 * the controller rather than the activity, so a caller can later send it windowFocusChanged.
	 */
	private ActivityController<MessageListActivity> openBoard() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageListActivity.class)
				.putExtra("aid", "1").putExtra("moid", "8").putExtra("apid", "1").putExtra("title", "Message board");
		ActivityController<MessageListActivity> board = Robolectric.buildActivity(MessageListActivity.class, intent).setup();
		ListView list = board.get().findViewById(R.id.message_list);
		// Returns only after the first page has arrived, so every test starts from a filled board.
		waitFor(() -> list.getAdapter().getCount() > 0);
		return board;
	}

	private static View row(Activity screen, int position) {
		ListView list = screen.findViewById(R.id.message_list);
		// Asks the adapter for a fresh view with no convertView instead of reading the ListView's
		// children, so the result follows the adapter's current data even when nothing has been
		// laid out.
		return list.getAdapter().getView(position, null, list);
	}

	/** The text of the newest row's view, or null while the list is being reloaded. */
	private static String first(Activity board, int id) {
		// Checking the count first keeps getView(0) from running on an empty adapter during a
		// reload; a waitFor condition reads null and keeps polling.
		return ((ListView) board.findViewById(R.id.message_list)).getAdapter().getCount() == 0 ? null : text(row(board, 0), id);
	}

	private static String text(View parent, int id) {
		// Fails the test with ClassCastException or NullPointerException if id is missing from
		// parent or is not a TextView.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static void pull(RefreshListView list) {
		int n = list.getAdapter().getCount();
		// Reports a scroll with first visible row 0 and all n rows visible, so the last row counts
		// as on screen; the idle state then ends the scroll, which is where, as these tests use
		// it, RefreshListView asks for the next page.
		list.onScroll(list, 0, n, n);
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Waits until every request queued so far has been answered. */
	private static void drain() throws Exception {
		// One-element array so the anonymous handler can set the flag that the waitFor lambda
		// reads.
		final boolean[] done = new boolean[1];
		// A real board request, used only for its answer; what comes back is never looked at.
		GetMessageListEvent marker = new GetMessageListEvent(RuntimeEnvironment.getApplication(), "1", "8", "1", "0");
		marker.setHandler(new EventHandler() {
			@Override
			public void dispatchMessage(Message msg) {
				done[0] = true;
			}
		});
		// Queued after everything already sent, so its answer marks the earlier ones as done only
		// if ConnectionService answers requests in the order it got them.
		ConnectionService.getInstance().addAction(marker);
		waitFor(() -> done[0]);
	}

	@Test
	public void boardShowsAPageOfMessagesLoadsMoreUntilAShortPageAndOpensAThread() throws Exception {
		MessageListActivity board = openBoard().get();
		RefreshListView list = board.findViewById(R.id.message_list);
		assertEquals("Message board", text(board.getWindow().getDecorView(), R.id.module_2_title_name));
		assertEquals(5, list.getAdapter().getCount());
		View newest = row(board, 0);
		assertEquals("Mei Chen", text(newest, R.id.message_username));
		assertEquals("When does the summer sale start?", text(newest, R.id.message_content));
		assertEquals("2024-05-06 08:20", text(newest, R.id.message_time));
		// A message with replies shows their number; one without shows + instead of 0, as the
		// fresh post in signInPostAndReply does until it is answered.
		assertEquals("2", text(newest, R.id.reply_count));
		assertEquals("+", text(row(board, 1), R.id.reply_count));
		assertEquals("100% recommended", text(row(board, 2), R.id.message_content));
		// rows alternate: the picture on the left, then on the right
		assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) newest.findViewById(R.id.facebook_pic)
				.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_LEFT]);
		assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) row(board, 1).findViewById(R.id.facebook_pic)
				.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);

		// The first pull brings one more row, a page shorter than the first, which tells the board
		// it has reached the end.
		pull(list);
		waitFor(() -> list.getAdapter().getCount() == 6);
		assertEquals("Is the shop open on Sundays?", text(row(board, 5), R.id.message_content));
		// that page was short, so pulling no longer asks, even when the board has grown
		Map<String, String> more = new HashMap<String, String>(server.store.one("message", "ct_id", "1"));
		// A copy of the ct_id 1 message is stored, so the server now has more than six rows, yet
		// the next pull must not ask for them.
		server.store.add("message", "ct_id", more);
		pull(list);
		// drain lets a request the pull might have made be answered before counting, so a stray
		// load would show up as a seventh row.
		drain();
		assertEquals(6, list.getAdapter().getCount());

		// Clicking the newest row's content opens its thread; Robolectric only records the intent,
		// which getNextStartedActivity hands back.
		row(board, 0).findViewById(R.id.message_content_layout).performClick();
		Intent thread = shadowOf(board).getNextStartedActivity();
		assertEquals(MessageReplyActivity.class.getName(), thread.getComponent().getClassName());
		// The thread receives the board's own extras plus cid and ct_id of the clicked message;
		// the newest row has ct_id 6.
		for (String[] extra : new String[][] {{"aid", "1"}, {"moid", "8"}, {"apid", "1"}, {"cid", "1"},
				{"ct_id", "6"}, {"title", "Message board"}}) {
			assertEquals(extra[1], thread.getStringExtra(extra[0]));
		}
	}

	/**
	 * Signs in on the board, posts, opens the new message's thread, replies, and comes back to the
	 * board, which then counts the reply.
	 */
	private void signInPostAndReply(String name) throws Exception {
		ActivityController<MessageListActivity> boardController = openBoard();
		MessageListActivity board = boardController.get();
		EditText edit = board.findViewById(R.id.edit_comment);
		// Before sign-in the text box and send button are hidden; the sign-in button is the one
		// visible control.
		assertEquals(View.GONE, edit.getVisibility());
		assertEquals(View.GONE, board.findViewById(R.id.sina_comment).getVisibility());
		// signIn types the name into the newest AlertDialog, which has to be the sign-in dialog
		// this click opens.
		board.findViewById(R.id.sina_login).performClick();
		signIn(name);
		waitFor(() -> edit.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, board.findViewById(R.id.sina_login).getVisibility());
		// The app also registers the user with the server; a post before that member_profile row
		// exists is refused, as the next test but one shows, so this wait comes first.
		waitFor(() -> !server.store.select("member_profile", "aid", "1", "name", name).isEmpty());

		// A send opens a dialog, so keeping the newest one shows whether the empty send opened
		// another.
		Dialog before = ShadowDialog.getLatestDialog();
		board.findViewById(R.id.sina_comment).performClick();
		// drain gives a request time to be answered, had one been sent, before the check.
		drain();
		assertSame("an empty box sends nothing", before, ShadowDialog.getLatestDialog());

		edit.setText("Hello board");
		board.findViewById(R.id.sina_comment).performClick();
		// After a successful post the board reloads with the new message on top; first reads null
		// during the reload and the wait goes on.
		waitFor(() -> "Hello board".equals(first(board, R.id.message_content)));
		assertEquals(name, text(row(board, 0), R.id.message_username));
		assertEquals("+", text(row(board, 0), R.id.reply_count));
		// The box is emptied only on success; the refused post in the next test keeps its text.
		assertEquals("", edit.getText().toString());
		PicImageView picture = (PicImageView) row(board, 0).findViewById(R.id.facebook_pic);
		// The poster's picture arrives separately from the row, so it is waited for instead of
		// checked at once.
		waitFor(() -> picture.getBitmap() != null);

		row(board, 0).findViewById(R.id.message_content_layout).performClick();
		// Robolectric does not start the recorded intent by itself, so the thread activity is
		// built from it here.
		MessageReplyActivity thread = Robolectric.buildActivity(MessageReplyActivity.class,
				shadowOf(board).getNextStartedActivity()).setup().get();
		waitFor(() -> text(thread.getWindow().getDecorView(), R.id.message_content).equals("Hello board"));
		assertEquals(name, text(thread.getWindow().getDecorView(), R.id.message_username));
		// With no replies the thread shows its empty layout; it goes away once the reply below
		// arrives.
		assertEquals(View.VISIBLE, thread.findViewById(R.id.no_reply_layout).getVisibility());
		EditText replyEdit = thread.findViewById(R.id.edit_comment);
		// The reply box is not visible at once, so typing waits for it.
		waitFor(() -> replyEdit.getVisibility() == View.VISIBLE);
		replyEdit.setText("Welcome");
		thread.findViewById(R.id.sina_comment).performClick();
		ListView replies = thread.findViewById(R.id.message_list);
		waitFor(() -> replies.getAdapter().getCount() == 1);
		View reply = replies.getAdapter().getView(0, null, replies);
		assertEquals("Welcome", text(reply, R.id.reply_user_contet));
		assertEquals(name, text(reply, R.id.reply_user_name));
		assertEquals(View.GONE, thread.findViewById(R.id.no_reply_layout).getVisibility());

		// Giving the board window focus again, as on coming back from the thread, makes it reload;
		// its newest row then counts the one reply.
		boardController.windowFocusChanged(true);
		waitFor(() -> "1".equals(first(board, R.id.reply_count)));
	}

	@Test
	public void underBaiduASignedInUserPostsAndReplies() throws Exception {
		signInPostAndReply("Baidu Bo");
	}

	@Test
	public void underWeiboASignedInUserPostsAndReplies() throws Exception {
		// sns_login_type 0 selects Weibo; it is written before signInPostAndReply opens the board.
		settings().edit().putInt("sns_login_type", 0).commit();
		signInPostAndReply("Weibo Wen");
	}

	@Test
	public void underTaiwanAFacebookUserPostsAndReplies() throws Exception {
		// The taiwan flag switches sign-in to Facebook, also set before the board opens.
		settings().edit().putBoolean("taiwan", true).commit();
		signInPostAndReply("Facebook Fay");
	}

	@Test
	public void aPostWithNobodySignedInOnTheServerIsRefusedAndTheBoardStaysAsItWas() throws Exception {
		MessageListActivity board = openBoard().get();
		board.findViewById(R.id.sina_login).performClick();
		signIn("Amy");
		// Waiting for the profile row means sign-in has fully reached the server, so clearing the
		// table then leaves it with nobody signed in.
		waitFor(() -> !server.store.table("member_profile").isEmpty());
		server.store.table("member_profile").clear();
		((EditText) board.findViewById(R.id.edit_comment)).setText("Who am I?");
		board.findViewById(R.id.sina_comment).performClick();
		// The newest dialog is the one the send opened; once it is closed, the refusal has been
		// handled.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		drain();
		// The newest row is still the board's first message, the text stays in the box, and the
		// server stored nothing.
		assertEquals("When does the summer sale start?", text(row(board, 0), R.id.message_content));
		assertEquals("Who am I?", ((EditText) board.findViewById(R.id.edit_comment)).getText().toString());
		assertFalse(server.store.select("message", "answer", "Who am I?").size() > 0);
	}

	/**
	 * The next pull asks again for a page that failed, and the rows a reload drops, on coming back
	 * or after a post, are not scrolled into before the reload comes or when it fails.
	 */
	@Test
	public void aFailedPageIsAskedForAgainAndDroppedRowsAreNotScrolledInto() throws Exception {
		MessageListActivity board = openBoard().get();
		RefreshListView list = board.findViewById(R.id.message_list);
		// With the address on a closed port the next-page request fails; drain waits for that
		// failure to be answered.
		network(false);
		pull(list);
		drain();
		network(true);
		// Back online, the same pull asks again for the page that failed, and the sixth row
		// arrives.
		pull(list);
		waitFor(() -> list.getAdapter().getCount() == 6);

		// a reply posted in a thread asks the board to reload when its window has the focus again;
		// the user scrolls before the reload comes
		board.getSharedPreferences("refresh", Context.MODE_PRIVATE).edit().putBoolean("refresh", true).commit();
		// The board reacts to focus arriving at its decor view; the refresh flag set just above
		// makes it reload.
		board.getWindow().getDecorView().dispatchWindowFocusChanged(true);
		// Scrolls a full screen while the loaded rows are about to be dropped; nothing is
		// asserted, the test passes as long as the scroll does not throw.
		list.scrollListBy(list.getHeight());
		// The reload keeps only the first page, so the count falls from six to five.
		waitFor(() -> list.getAdapter().getCount() == 5);

		board.findViewById(R.id.sina_login).performClick();
		signIn("Amy");
		EditText edit = board.findViewById(R.id.edit_comment);
		// Waits for both the visible box and the server's profile row, since a post before that
		// row exists is refused.
		waitFor(() -> edit.isShown() && !server.store.table("member_profile").isEmpty());
		edit.setText("Anyone there?");
		board.findViewById(R.id.sina_comment).performClick();
		// the network goes once the post is stored, so the reload after it fails
		while (server.store.select("message", "answer", "Anyone there?").isEmpty()) {
			// Plain sleeps instead of waitFor leave the main looper unrun, so the app cannot act
			// on the post's answer before the network is cut.
			Thread.sleep(10);
		}
		network(false);
		drain();
		// Scrolls into rows the failed reload dropped; again only the absence of an exception is
		// checked.
		list.scrollListBy(list.getHeight());
	}
}
