/*
 * Robolectric tests for the goods question screens: the paged list of questions and answers,
 * asking a public or private question after a Facebook or Baidu sign-in, a user's own question
 * thread, and a Facebook profile that returns no user. questions() opens the list for one goods
 * item and waits for its first page. row and text read rows through the adapter, and ask drives
 * the add-question dialog. The "taiwan" setting picks the Facebook button nested in btn_login or
 * the Baidu btn_sina_login, and "login_switch" off hides both. Stored questions are checked in the
 * shopcar3_question table of server.store.
 */
package cn.ixdator.com.c88;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixdator.com.c88.view.RefreshListView;

import com.facebook.Session;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BranchQuestionTest extends ServerTestCase {

	/** The questions about Jasmine tea at Xuanwu Lake, as its goods screen opens them. */
	private static Activity questions() throws Exception {
		// These are the same ids and mode 1 that a goods detail's question row sends.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BranchQuestionActivity.class).putExtra("aid", "1")
				.putExtra("moid", "22").putExtra("apid", "1").putExtra("cid", "1").putExtra("cps_id", "1")
				.putExtra("sg_id", "1").putExtra("mode", 1);
		Activity a = Robolectric.buildActivity(BranchQuestionActivity.class, intent).setup().get();
		// The wait holds until the first page has at least one row, so callers can read rows at
		// once.
		waitFor(() -> list(a).getAdapter().getCount() > 0);
		return a;
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.question_list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static View row(Activity a, int i) {
		// A fresh row is built through getView, so any position can be read, including one that
		// would be off screen.
		return list(a).getAdapter().getView(i, null, list(a));
	}

	private static int privacy(View row) {
		// The drawable's resource id tells the public icon from the private one without comparing
		// bitmaps.
		return shadowOf(((ImageView) row.findViewById(R.id.problem_privacy)).getDrawable()).getCreatedFromResId();
	}

	/** The button inside the Facebook Q&A login view. */
	private static View facebookButton(Activity a) {
		// The login view wraps the clickable button as its first child. After sign-in that
		// button's text changes to add_question.
		return ((ViewGroup) a.findViewById(R.id.btn_login)).getChildAt(0);
	}

	/** Opens the add-question dialog with the button, types the question and sends it. */
	private static void ask(View button, String question, boolean hide) throws Exception {
		button.performClick();
		// The dialog opens after the click returns, so the wait holds until the newest showing
		// dialog has the question input.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.question_input) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.question_input)).setText(question);
		((CheckBox) dialog.findViewById(R.id.check_is_hide)).setChecked(hide);
		dialog.findViewById(R.id.btn_send_question).performClick();
		waitFor(() -> true);
	}

	private Map<String, String> newest() {
		// The newest question is taken to be the one whose cpq_id equals the row count, which
		// holds while ids run from 1 with no gaps. For example, with 7 rows plus one added, it
		// reads cpq_id 8.
		return server.store.one("shopcar3_question", "cpq_id", String.valueOf(server.store.select("shopcar3_question").size()));
	}

	@Test
	public void theQuestionsAndAnswersAreListedNewestFirstAndPaged() throws Exception {
		settings().edit().putBoolean("login_switch", false).commit();
		Activity a = questions();
		// With the login switched off, neither login button shows.
		assertEquals(View.GONE, a.findViewById(R.id.btn_sina_login).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.btn_login).getVisibility());
		// The first page holds 5 questions, newest first.
		assertEquals(5, list(a).getAdapter().getCount());
		View first = row(a, 0);
		assertEquals(Arrays.asList("Mei Chen", "Does the tin keep it fresh?", "For a year, unopened.", "2024-05-06 8:20 AM", "2024-05-06 8:10 PM"),
				Arrays.asList(text(first, R.id.user_name), text(first, R.id.user_question), text(first, R.id.answer_content),
						text(first, R.id.user_time), text(first, R.id.answer_time)));
		assertEquals(R.drawable.qa_public, privacy(first));
		// An unanswered question hides its whole answer block.
		assertEquals(View.GONE, row(a, 1).findViewById(R.id.answer_layout).getVisibility());
		// Li Wei's private question shows to others without its text
		View hidden = row(a, 3);
		assertEquals(Arrays.asList("Li Wei", "", ""), Arrays.asList(text(hidden, R.id.user_name), text(hidden, R.id.user_question),
				text(hidden, R.id.answer_content)));
		// The row is marked with the private icon.
		assertEquals(R.drawable.qa_private, privacy(hidden));

		RefreshListView questions = (RefreshListView) list(a);
		// This simulates a scroll to the end of the list (first visible 0, 5 visible, 5 in total),
		// followed by going idle. The list takes that as a pull for the next page, and the sixth
		// question arrives as row 5.
		questions.onScroll(questions, 0, 5, 5);
		questions.onScrollStateChanged(questions, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> questions.getAdapter().getCount() == 6);
		assertEquals("Is it this year's harvest?", text(row(a, 5), R.id.user_question));
	}

	@Test
	public void aFacebookUserAsksAPrivateQuestionAndTheListReloadsWithItFirst() throws Exception {
		settings().edit().putBoolean("taiwan", true).commit();
		Activity a = questions();
		assertEquals(View.GONE, a.findViewById(R.id.btn_sina_login).getVisibility());
		TextView button = (TextView) facebookButton(a);
		button.performClick();
		signIn("ann");
		waitFor(() -> a.getString(R.string.add_question).equals(button.getText().toString()));
		// An empty question is refused with the add_question_title toast and is not stored, so the
		// table stays at 7 rows.
		ask(button, "", true);
		assertEquals(a.getString(R.string.add_question_title), ShadowToast.getTextOfLatestToast());
		assertEquals(7, server.store.select("shopcar3_question").size());

		ask(button, "Is it caffeinated?", true);
		waitFor(() -> "Your private question has been sent.".equals(ShadowToast.getTextOfLatestToast()));
		// After the send the list reloads, and the new question shows first.
		waitFor(() -> "Is it caffeinated?".equals(text(row(a, 0), R.id.user_question)));
		View mine = row(a, 0);
		assertEquals("ann", text(mine, R.id.user_name));
		assertEquals(R.drawable.qa_private, privacy(mine));
		String ann = String.valueOf("ann".hashCode() & 0x7fffffff);
		// The user icon's content description holds the asker's fb_id.
		assertEquals(ann, mine.findViewById(R.id.user_icon).getContentDescription());
		// The question is stored for sg_id 1 under the user's masked hash, with is_secret set to
		// 1.
		assertEquals(Arrays.asList("1", ann, "1"), Arrays.asList(newest().get("sg_id"), newest().get("fb_id"), newest().get("is_secret")));
	}

	@Test
	public void aBaiduUserSignsInAndAsksAPublicQuestion() throws Exception {
		Activity a = questions();
		TextView login = (TextView) a.findViewById(R.id.btn_sina_login);
		assertEquals(a.getString(R.string.shop2_more_login), login.getText().toString());
		login.performClick();
		signIn("bo");
		// A Baidu sign-in turns the same button from login into add_question.
		waitFor(() -> a.getString(R.string.add_question).equals(login.getText().toString()));
		ask(login, "Do you sell 1 kg bags?", false);
		waitFor(() -> "Your question has been sent.".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> "Do you sell 1 kg bags?".equals(text(row(a, 0), R.id.user_question)));
		assertEquals("bo", text(row(a, 0), R.id.user_name));
		assertEquals(R.drawable.qa_public, privacy(row(a, 0)));
		// An unchecked hide box stores is_secret as 0.
		assertEquals("0", newest().get("is_secret"));
	}

	@Test
	public void myQuestionThreadShowsUnderItsGoodsTakesAFollowUpAndOpensTheGoods() throws Exception {
		// The thread starts with two questions. Each pass adds a follow-up that stays in the
		// store, so the second pass expects three.
		int thread = 2;
		for (boolean taiwan : new boolean[] {true, false}) {
			settings().edit().putBoolean("taiwan", taiwan).commit();
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), BranchMyQuestionActivity.class).putExtra("cid", "1")
					.putExtra("cps_id", "1").putExtra("sg_id", "1").putExtra("cpq_id", "1").putExtra("moid", "22")
					.putExtra("apid", "1").putExtra("name", "Jasmine tea").putExtra("branch", "Xuanwu Lake");
			Activity a = Robolectric.buildActivity(BranchMyQuestionActivity.class, intent).setup().get();
			assertEquals("Jasmine tea", ((TextView) a.findViewById(R.id.good_name)).getText().toString());
			assertEquals("Xuanwu Lake", ((TextView) a.findViewById(R.id.good_branch)).getText().toString());
			View button = taiwan ? facebookButton(a) : a.findViewById(R.id.btn_sina_login);
			button.performClick();
			signIn("mei");
			// The lambdas need a final copy of the current count.
			int before = thread;
			waitFor(() -> list(a).getAdapter().getCount() == before);
			// Rows run newest first, so the two original questions sit at the end. They are at
			// positions 0 and 1 on the first pass, and at 1 and 2 on the second, behind the first
			// pass's follow-up.
			assertEquals("Does the tin keep it fresh?", text(row(a, before - 2), R.id.user_question));
			assertEquals("Is it this year's harvest?", text(row(a, before - 1), R.id.user_question));

			ask(button, "Is there a 100 g tin?", false);
			waitFor(() -> "Your question has been sent.".equals(ShadowToast.getTextOfLatestToast()));
			waitFor(() -> list(a).getAdapter().getCount() == before + 1);
			assertEquals("Is there a 100 g tin?", text(row(a, 0), R.id.user_question));
			thread++;

			// Tapping the goods row opens the detail screen for the region, carrying cps_id and
			// sg_id.
			a.findViewById(R.id.goods_layout).performClick();
			Intent goods = shadowOf(a).getNextStartedActivity();
			assertEquals((taiwan ? BranchGoodsInfoActivity.class : BranchGoodsInfoSinaActivity.class).getName(),
					goods.getComponent().getClassName());
			assertEquals(Arrays.asList("1", "1"), Arrays.asList(goods.getStringExtra("cps_id"), goods.getStringExtra("sg_id")));
		}
	}

	@Test
	public void aPullThatFindsNoMoreQuestionsLeavesTheListPullingForLaterOnes() throws Exception {
		settings().edit().putBoolean("login_switch", false).commit();
		Map<String, String> oldest = server.store.one("shopcar3_question", "cpq_id", "1");
		// Removing the oldest question leaves exactly one page of 5, so the next pull finds
		// nothing.
		server.store.table("shopcar3_question").remove(oldest);
		Activity a = questions();
		RefreshListView questions = (RefreshListView) list(a);
		assertEquals(5, questions.getAdapter().getCount());
		questions.onScroll(questions, 0, 5, 5);
		questions.onScrollStateChanged(questions, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The empty result shows its message in a view found from the window's decor view.
		waitFor(() -> "No questions yet.".equals(text(a.getWindow().getDecorView(), R.id.msg)));
		// The question is put back, and the idle event is fired again on each check until a sixth
		// row arrives. This shows the list still pulls after an empty page.
		server.store.table("shopcar3_question").add(oldest);
		waitFor(() -> {
			if (questions.getAdapter().getCount() == 6) {
				return true;
			}
			questions.onScrollStateChanged(questions, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			return false;
		});
		assertEquals("Is it this year's harvest?", text(row(a, 5), R.id.user_question));
	}

	@Test
	public void aFacebookProfileThatComesBackWithNoUserLeavesTheQuestionsOpen() throws Exception {
		settings().edit().putBoolean("taiwan", true).commit();
		Activity a = questions();
		facebookButton(a).performClick();
		// The sign-in prompt takes the user name in its EditText.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("ann");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Main-looper tasks run one at a time until the session opens, so it can be closed before
		// the profile request queued behind it is answered.
		while (!Session.getActiveSession().isOpened()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// the session closes before the profile request is answered, which then has no user
		Session.getActiveSession().closeAndClearTokenInformation();
		waitFor(() -> true);
		// With no user returned, the button stays on login and the login_fb prompt is shown.
		assertEquals(a.getString(R.string.shop2_more_login), ((TextView) facebookButton(a)).getText().toString());
		assertEquals(a.getString(R.string.login_fb), ShadowToast.getTextOfLatestToast());
	}
}
