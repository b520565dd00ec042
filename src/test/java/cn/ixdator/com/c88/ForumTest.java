/*
 * Drives the forum screens under Robolectric against the inherited test server. A type list opens
 * its topic list; topics page in and open the article screen and its comment screen; a search
 * filters one type by text; and a signed-in user posts a comment. Screens are built straight from
 * Intents whose string extras (aid, moid, apid, cid, clt_id, cl_id) carry the ids each screen
 * passes on. Each step checks the extras of the next Intent and, where the flow goes on, builds
 * the next screen from that same Intent. commentAs runs one comment flow under each region's
 * sign-in service, chosen by settings written before it.
 */
package cn.ixdator.com.c88;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.connection.event.EventHandler;
import cn.ixdator.com.c88.connection.event.GetArticle3TypeListEvent;
import cn.ixdator.com.c88.tool.Utility;
import cn.ixdator.com.c88.view.RefreshListView;

import com.baidu.api.Baidu;
import com.facebook.Session;
import com.weibo.net.Weibo;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The forum (M015): topic types, topics, search, and a topic's comments under Baidu, Weibo and Facebook. */
public class ForumTest extends ServerTestCase {

	/**
	 * Extras come as key, value pairs. An odd count makes extras[i + 1] run past the array and
	 * throw.
	 */
	private static <T extends Activity> T start(Class<T> screen, String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String row(ListView list, int position, int id) {
		// Builds a fresh row view with nothing to recycle, so the text read is what the adapter
		// binds for that position.
		return text(list.getAdapter().getView(position, null, list), id);
	}

	private static void assertExtras(Intent intent, String... extras) {
		for (int i = 0; i < extras.length; i += 2) {
			// The key doubles as the failure message, naming the extra that differs.
			assertEquals(extras[i], extras[i + 1], intent.getStringExtra(extras[i]));
		}
	}

	private static void pull(RefreshListView list) {
		int n = list.getAdapter().getCount();
		// Reports the last row as visible and the list as scrolled to its end, then goes idle.
		// That makes the list ask for its next page, which is how the tests see 5 rows become 6.
		list.onScroll(list, 0, n, n);
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Waits until every request queued so far has been answered. */
	private static void drain() throws Exception {
		// A one-element array lets the anonymous handler set a flag the lambda can read, since
		// captured locals must be effectively final.
		final boolean[] done = new boolean[1];
		// The marker is an ordinary type-list request queued behind the others. Its answer
		// reaching dispatchMessage is taken to mean the earlier requests have been answered too.
		GetArticle3TypeListEvent marker = new GetArticle3TypeListEvent(RuntimeEnvironment.getApplication(), "1", "15", "1");
		marker.setHandler(new EventHandler() {
			@Override
			public void dispatchMessage(Message msg) {
				done[0] = true;
			}
		});
		ConnectionService.getInstance().addAction(marker);
		waitFor(() -> done[0]);
	}

	@Test
	public void typesAreListedAndATypeOpensItsTopics() throws Exception {
		Article3TypeListActivity forum = start(Article3TypeListActivity.class, "aid", "1", "moid", "15", "apid", "1", "title", "Forum");
		ListView types = forum.findViewById(R.id.type_list);
		// The server holds two types. Row 1, "Recipes", passes its cid 15 and clt_id 2 and uses
		// its name as the next title.
		waitFor(() -> types.getAdapter().getCount() == 2);
		assertEquals("Forum", text(forum.getWindow().getDecorView(), R.id.module_2_title_name));
		assertEquals("Recipes", row(types, 1, R.id.type_item_title));
		types.performItemClick(null, 1, 1);
		Intent opened = shadowOf(forum).getNextStartedActivity();
		assertEquals(Article3TopicListActivity.class.getName(), opened.getComponent().getClassName());
		assertExtras(opened, "aid", "1", "moid", "15", "apid", "1", "cid", "15", "clt_id", "2", "title", "Recipes");
	}

	@Test
	public void topicsPageOpenInTheArticleScreenWhoseCommentButtonOpensTheirCommentsAndTheBoxSearches() throws Exception {
		Article3TopicListActivity screen = start(Article3TopicListActivity.class, "aid", "1", "moid", "15", "apid", "1",
				"cid", "15", "clt_id", "1", "title", "Questions");
		RefreshListView topics = screen.findViewById(R.id.topic_list);
		// The first page holds 5 topics; pulling at the end loads the sixth.
		waitFor(() -> topics.getAdapter().getCount() == 5);
		assertEquals("Vegan dishes?", row(topics, 0, R.id.topic_item_title));
		assertEquals("2025-03-09", row(topics, 0, R.id.topic_item_time));
		pull(topics);
		waitFor(() -> topics.getAdapter().getCount() == 6);
		assertEquals("Can I bring my dog?", row(topics, 5, R.id.topic_item_title));
		// With topics present, the empty-state layout stays hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.no_topic_layout).getVisibility());

		topics.performItemClick(null, 1, 1);
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(ArticleActivity.class.getName(), opened.getComponent().getClassName());
		// Row 1 is the topic with cl_id 5. The article screen is then built from this same Intent.
		assertExtras(opened, "aid", "1", "moid", "15", "apid", "1", "cid", "15", "clt_id", "1", "cl_id", "5", "title", "Questions");
		ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, opened).setup().get();
		waitFor(() -> text(article.getWindow().getDecorView(), R.id.article_title).equals("Group tables"));
		article.findViewById(R.id.btn_comment).performClick();
		Intent comments = shadowOf(article).getNextStartedActivity();
		assertEquals(Article3TopicCommentActivity.class.getName(), comments.getComponent().getClassName());
		// The comment Intent carries the ids but neither clt_id nor title.
		assertExtras(comments, "aid", "1", "moid", "15", "apid", "1", "cid", "15", "cl_id", "5");

		// an empty box searches nothing; a text opens the search of this type
		screen.findViewById(R.id.btn_search).performClick();
		// An empty search box starts no screen.
		assertNull(shadowOf(screen).getNextStartedActivity());
		((EditText) screen.findViewById(R.id.search_edit)).setText(" park ");
		screen.findViewById(R.id.btn_search).performClick();
		Intent search = shadowOf(screen).getNextStartedActivity();
		assertEquals(Article3SearchActivity.class.getName(), search.getComponent().getClassName());
		// The spaces around " park " are trimmed before the text goes out as the search extra.
		assertExtras(search, "aid", "1", "moid", "15", "apid", "1", "cid", "15", "clt_id", "1", "search", "park");
	}

	@Test
	public void searchShowsOnlyTheTypesTopicsHoldingTheTextOrTheEmptyState() throws Exception {
		Article3SearchActivity found = start(Article3SearchActivity.class, "aid", "1", "moid", "15", "apid", "1",
				"cid", "15", "clt_id", "1", "search", "park");
		RefreshListView topics = found.findViewById(R.id.topic_list);
		// Waits for the first rows, then drains the queue so the count checked below is final and
		// not a partial load.
		waitFor(() -> topics.getAdapter().getCount() > 0);
		drain();
		// in a title, and in the text ("bike <b>parking</b>"); not the other type's "Picnic in the park"
		assertEquals(2, topics.getAdapter().getCount());
		assertEquals("Coming by bike", row(topics, 0, R.id.topic_item_title));
		assertEquals("Where can I park?", row(topics, 1, R.id.topic_item_title));
		assertEquals(View.GONE, found.findViewById(R.id.no_topic_layout).getVisibility());

		Article3SearchActivity none = start(Article3SearchActivity.class, "aid", "1", "moid", "15", "apid", "1",
				"cid", "15", "clt_id", "1", "search", "zebra");
		// A search with no match shows the empty layout and an empty list.
		waitFor(() -> none.findViewById(R.id.no_topic_layout).getVisibility() == View.VISIBLE);
		assertEquals(0, ((ListView) none.findViewById(R.id.topic_list)).getAdapter().getCount());
	}

	/**
	 * Opens the comments of the newest topic, pages them, signs in, sends an empty comment (nothing
	 * goes out) and a real one, which is stored and shown first.
	 */
	private void commentAs(String name, Callable<Boolean> signedInThere) throws Exception {
		// Topic cl_id 6 starts with 5 comments on its first page, and the pull adds a sixth.
		Article3TopicCommentActivity screen = start(Article3TopicCommentActivity.class, "aid", "1", "moid", "15",
				"apid", "1", "cid", "15", "cl_id", "6");
		RefreshListView comments = screen.findViewById(R.id.reply_list);
		waitFor(() -> comments.getAdapter().getCount() == 5);
		assertEquals("Enjoy!", row(comments, 0, R.id.reply_user_contet));
		assertEquals("100% plant based desserts on Fridays", row(comments, 2, R.id.reply_user_contet));
		assertEquals(View.GONE, screen.findViewById(R.id.no_reply_layout).getVisibility());
		pull(comments);
		waitFor(() -> comments.getAdapter().getCount() == 6);
		assertEquals("Mia Chen", row(comments, 5, R.id.reply_user_name));

		EditText edit = screen.findViewById(R.id.edit_comment);
		// The comment box stays hidden until sign-in. The wait also requires a member_profile row,
		// so the server has recorded the user.
		assertEquals(View.GONE, edit.getVisibility());
		screen.findViewById(R.id.sina_login).performClick();
		signIn(name);
		waitFor(() -> edit.getVisibility() == View.VISIBLE
				&& !server.store.select("member_profile", "name", name).isEmpty());
		assertEquals(View.GONE, screen.findViewById(R.id.sina_login).getVisibility());
		assertTrue("signed in through the region's service", signedInThere.call());

		// Sends with the box still empty. After draining, article3_comment still holds 6 rows, so
		// nothing was sent.
		screen.findViewById(R.id.sina_comment).performClick();
		drain();
		assertEquals(6, server.store.table("article3_comment").size());
		edit.setText("Is the tofu homemade?");
		screen.findViewById(R.id.sina_comment).performClick();
		waitFor(() -> comments.getAdapter().getCount() > 0
				&& row(comments, 0, R.id.reply_user_contet).equals("Is the tofu homemade?"));
		assertEquals(name, row(comments, 0, R.id.reply_user_name));
		// the list was reloaded from its first page
		assertEquals(5, comments.getAdapter().getCount());
		assertEquals("", edit.getText().toString());
		assertEquals(1, server.store.select("article3_comment", "cl_id", "6", "user_name", name).size());
		// No toast was raised at any point in the flow.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void underBaiduASignedInUserComments() throws Exception {
		// No setting is written here. The check builds a Baidu client with the app's API key and
		// asks whether its session is valid.
		commentAs("Baidu Bo", () -> new Baidu(Utility.getBaiduAPIKey(), RuntimeEnvironment.getApplication()).isSessionValid());
	}

	@Test
	public void underWeiboASignedInUserComments() throws Exception {
		settings().edit().putInt("sns_login_type", 0).commit();
		// sns_login_type 0 selects Weibo, checked through the Weibo singleton's session.
		commentAs("Weibo Wen", () -> Weibo.getInstance().isSessionValid());
	}

	@Test
	public void underTaiwanAFacebookUserComments() throws Exception {
		settings().edit().putBoolean("taiwan", true).commit();
		// With "taiwan" set, the check is the active Facebook session being open.
		commentAs("Facebook Fay", () -> Session.getActiveSession().isOpened());
	}
}
