/*
 * Each test starts a screen through Robolectric with string extras and waits for its requests to
 * be answered. It then checks what the views show, what the next started Activity carries, or
 * which rows the server's store holds. The tests cover the article screen, the paged article list,
 * the album grid, and the reply list with its signed-in reply and its retry after a network
 * failure.
 */
package cn.ixdator.com.c88;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.connection.event.ClientModuleEvent;
import cn.ixdator.com.c88.connection.event.EventHandler;
import cn.ixdator.com.c88.pic.PicImageView;
import cn.ixdator.com.c88.view.RefreshListView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Articles, the article list, the album and the replies to an article. */
public class ArticleScreensTest extends ServerTestCase {

	/**
	 * Extras come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException at the
	 * last key.
	 */
	private static <T extends Activity> T start(Class<T> screen, String... extras) {
		Intent intent = new Intent();
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	@Test
	public void articleShowsThePagesArticleOrTheOneCidNames() throws Exception {
		// With no cid the server picks the page's article, and the header shows the title extra
		// rather than the article's title.
		final ArticleActivity page = start(ArticleActivity.class, "aid", "1", "moid", "1", "apid", "1", "title", "About us");
		waitFor(() -> text(page, R.id.article_title).length() > 0);
		assertEquals("Welcome to C88", text(page, R.id.article_title));
		assertEquals("About us", text(page, R.id.module_2_title_name));
		// The recorded data includes the wrapper page, so only a part of it is checked.
		String html = shadowOf((WebView) page.findViewById(R.id.article_webview)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<b>Parking</b> is free"));

		final ArticleActivity named = start(ArticleActivity.class, "aid", "1", "moid", "2", "apid", "2", "cid", "4", "title", "News");
		waitFor(() -> text(named, R.id.article_title).length() > 0);
		assertEquals("New branch in the old town", text(named, R.id.article_title));

		// an article the server does not have: the error is shown, nothing else
		ArticleActivity missing = start(ArticleActivity.class, "aid", "1", "moid", "2", "apid", "2", "cid", "99", "title", "News");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(missing.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
		assertEquals("", text(missing, R.id.article_title));
	}

	@Test
	public void articleListPagesUntilAShortPageAndARowOpensTheArticle() throws Exception {
		ArticleListActivity activity = start(ArticleListActivity.class, "aid", "1", "moid", "2", "apid", "2", "title", "News");
		final RefreshListView list = (RefreshListView) activity.findViewById(R.id.article_list);
		// The first page holds 5 articles. Reaching the end loads 2 more, and 2 is short of a
		// page, so the list stops asking.
		waitFor(() -> list.getAdapter().getCount() == 5);
		scrollToEnd(list);
		waitFor(() -> list.getAdapter().getCount() == 7);
		assertEquals("Closed for repairs", text(list.getAdapter().getView(6, null, list), R.id.article_item_title));

		// the short page was the last: another article on the server is not asked for
		Map<String, String> late = new HashMap<String, String>(server.store.one("article", "cid", "8"));
		late.put("cid", "9");
		server.store.table("article").add(late);
		scrollToEnd(list);
		final boolean[] probed = {false};
		// A later request through ConnectionService whose answer marks when to check the count,
		// leaving time for any page the scroll might have asked for.
		ClientModuleEvent probe = new ClientModuleEvent(activity, "1");
		probe.setHandler(new EventHandler() {
			@Override
			public void dispatchMessage(Message msg) {
				probed[0] = true;
			}
		});
		ConnectionService.getInstance().addAction(probe);
		waitFor(() -> probed[0]);
		assertEquals(7, list.getAdapter().getCount());

		// Position 5 is the sixth article, cid 7; the opened article keeps the list's moid and
		// title.
		list.performItemClick(list.getAdapter().getView(5, null, list), 5, 5);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(ArticleActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("7", opened.getStringExtra("cid"));
		assertEquals("2", opened.getStringExtra("moid"));
		assertEquals("News", opened.getStringExtra("title"));
	}

	/**
	 * Gives the list the callbacks of a user at the bottom: first visible 0 with all n of n rows
	 * visible, then the idle state.
	 */
	private static void scrollToEnd(RefreshListView list) {
		int n = list.getAdapter().getCount();
		list.onScroll(list, 0, n, n);
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void albumShowsItsPicturesAndATappedOneLarge() throws Exception {
		AlbumActivity activity = start(AlbumActivity.class, "aid", "1", "moid", "4", "apid", "4", "title", "Gallery");
		final GridView grid = (GridView) activity.findViewById(R.id.album_grid);
		waitFor(() -> grid.getAdapter().getCount() == 3);
		assertEquals("Kitchen", text(grid.getAdapter().getView(1, null, grid), R.id.album_item_title));
		// The large view stays hidden until a picture is tapped.
		assertEquals(View.GONE, activity.findViewById(R.id.album_big_layout).getVisibility());

		// Tapping index 1 opens the large view with that item's title and, once it has loaded, its
		// picture.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.album_big_layout).getVisibility());
		assertEquals("Kitchen", text(activity, R.id.album_big_title));
		final PicImageView big = (PicImageView) activity.findViewById(R.id.album_big_pic);
		waitFor(() -> big.getBitmap() != null);
	}

	@Test
	public void commentButtonShowsRepliesAndASignedInReplyIsStoredAndShownFirst() throws Exception {
		final ArticleActivity article = start(ArticleActivity.class, "aid", "1", "moid", "1", "apid", "1", "title", "About us");
		waitFor(() -> text(article, R.id.article_title).length() > 0);
		// The button is pressed only after the title shows, so the answer has already set cid.
		article.findViewById(R.id.btn_comment).performClick();
		Intent opened = shadowOf(article).getNextStartedActivity();
		// the article came without cid: its replies go by the cid the server gave
		assertEquals("1", opened.getStringExtra("cid"));
		ReplyListActivity replies = Robolectric.buildActivity(ReplyListActivity.class, opened).setup().get();
		final ListView list = (ListView) replies.findViewById(R.id.reply_list);
		// Cid 1 starts with two replies, with Leo Wang's first.
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("Leo Wang", text(list.getAdapter().getView(0, null, list), R.id.reply_user_name));
		final EditText edit = (EditText) replies.findViewById(R.id.edit_comment);
		// The reply box stays hidden until someone signs in.
		assertFalse(edit.isShown());

		replies.findViewById(R.id.sina_login).performClick();
		signIn("Ann Lee");
		// Signing in shows the box and also stores a member_profile row under the signed-in name.
		waitFor(() -> edit.isShown() && !server.store.select("member_profile", "name", "Ann Lee").isEmpty());
		// This first press comes while the box is still empty.
		replies.findViewById(R.id.sina_comment).performClick();
		edit.setText("Is it open on Sunday?");
		replies.findViewById(R.id.sina_comment).performClick();
		waitFor(() -> list.getAdapter().getCount() == 3);
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Ann Lee", text(first, R.id.reply_user_name));
		assertEquals("Is it open on Sunday?", text(first, R.id.reply_user_contet));
		// the empty reply before it sent nothing: one reply stored, no error
		assertEquals(3, server.store.select("reply", "cid", "1").size());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void aPageOfRepliesThatFailedIsAskedForAgainByTheNextPull() throws Exception {
		// Four copies of a cid 1 reply make six, one more than the first page of five.
		for (int i = 0; i < 4; i++) {
			server.store.table("reply").add(new HashMap<String, String>(server.store.select("reply", "cid", "1").get(0)));
		}
		ReplyListActivity replies = start(ReplyListActivity.class, "aid", "1", "moid", "1", "apid", "1", "cid", "1");
		final RefreshListView list = (RefreshListView) replies.findViewById(R.id.reply_list);
		waitFor(() -> list.getAdapter().getCount() == 5);
		network(false);
		scrollToEnd(list);
		// The page asked for with the network off fails and shows the connection error.
		waitFor(() -> replies.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
		network(true);
		// Each check that still sees five rows scrolls again, so the sixth row can only come from
		// a repeated request.
		waitFor(() -> {
			if (list.getAdapter().getCount() == 6) {
				return true;
			}
			scrollToEnd(list);
			return false;
		});
	}
}
