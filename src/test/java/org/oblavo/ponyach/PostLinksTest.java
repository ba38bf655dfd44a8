/*
 * Tests that tapping a post reference opens a tree dialog of posts, and where those posts come
 * from. Each test seeds posts on the shared server, opens a page with ThreadTest.open, and taps a
 * reference by finding its PostRefSpan in a row's text. tree then waits for the dialog fragment
 * tagged PostTreeTag plus the number and reads the BoardPost rows from its boardParent layout.
 * reads counts read.php requests, which tells a post served from the cache apart from one fetched.
 * Preferences set partway through a test stay set for the rest of it.
 */
package org.oblavo.ponyach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.oblavo.ponyach.ThreadTest.open;
import static org.oblavo.ponyach.ThreadTest.row;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.oblavo.ponyach.view.BoardPost;
import org.robolectric.shadows.ShadowToast;

/** Post links and PostTreeDialog. */
public class PostLinksTest extends AppTest {

	/** Taps the link to post num in the text of post from. */
	private static void tap(PonyachReaderPage page, int from, int num) {
		TextView text = (TextView) row(page, from).findViewById(R.id.postText);
		// Clicks every span that points at num, not just the first; if none does, nothing happens
		// and the wait in tree is what fails.
		for (PostRefSpan span : ((Spanned) text.getText()).getSpans(0, text.length(), PostRefSpan.class))
			if (span.getNum() == num)
				span.onClick(text);
	}

	private static Fragment fragment(PonyachReaderPage page, String tag) {
		return page.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** The post rows of the tree dialog shown for num, once it shows. */
	private static List<BoardPost> tree(PonyachReaderPage page, int num) throws Exception {
		// The fragment is added before its dialog is built, so both are checked before the
		// dialog's views are read.
		waitFor(() -> fragment(page, "PostTreeTag" + num) != null && ((DialogFragment) fragment(page, "PostTreeTag" + num)).getDialog() != null);
		DialogFragment dialog = (DialogFragment) fragment(page, "PostTreeTag" + num);
		LinearLayout parent = (LinearLayout) dialog.getDialog().findViewById(R.id.boardParent);
		List<BoardPost> ret = new ArrayList<BoardPost>();
		// Rows are collected in layout order, which is the order the assertions compare against.
		for (int i = 0; i < parent.getChildCount(); ++i)
			ret.add((BoardPost) parent.getChildAt(i).findViewById(R.id.postPost));
		return ret;
	}

	private static List<Integer> nums(List<BoardPost> posts) {
		List<Integer> ret = new ArrayList<Integer>();
		for (BoardPost post : posts)
			ret.add(post.getNum());
		return ret;
	}

	private long reads() {
		// Counts only GET requests to ponyach.ru whose path starts with /read.php.
		return server.requests().stream().filter(r -> r.startsWith("GET ponyach.ru /read.php")).count();
	}

	@Test
	public void aLinkShowsThePostItsAnswersAndWhatItQuotes() throws Exception {
		// y is a thread of its own, so r2 can quote a post that the opened thread never loads.
		int y = server.post("b", 0, null, "", "другой тред");
		int op = server.post("b", 0, null, "", "ОП");
		int r1 = server.post("b", op, null, "", ">>" + op + " раз");
		int r2 = server.post("b", op, null, "", ">>" + y + " >>" + r1 + " два");
		int r3 = server.post("b", op, null, "", ">>" + r1 + " >>" + r2 + " три");
		PonyachReaderPage page = open("thread", op, 4);
		// by default: the post and its answers
		tap(page, r2, r1);
		// With the defaults, tapping r1 in r2's text lists r1 first, then r2 and r3, which both
		// quote it.
		assertEquals(Arrays.asList(r1, r2, r3), nums(tree(page, r1)));
		// what it quotes, when that preference is on; y isn't loaded
		prefs().edit().putBoolean(app().getString(R.string.pref_postdialog_pre_key), true)
				.putBoolean(app().getString(R.string.pref_postdialog_ans_key), false).commit();
		// With quotes on and answers off, tapping r2 shows r1, which r2 quotes, before r2. y is
		// also quoted by r2 but is not listed.
		tap(page, r3, r2);
		List<BoardPost> tree = tree(page, r2);
		assertEquals(Arrays.asList(r1, r2), nums(tree));
		// a long press on a post in the tree opens the quick reply
		assertTrue(tree.get(0).performLongClick());
		waitFor(() -> fragment(page, app().getString(R.string.post_dialog_fast_answear) + r1) != null);
		PostFragment reply = (PostFragment) fragment(page, app().getString(R.string.post_dialog_fast_answear) + r1);
		waitFor(() -> reply.getDialog() != null);
		// The reply text starts as the quote of r1 followed by a newline.
		assertEquals(">>" + r1 + "\n", ((EditText) reply.getDialog().findViewById(R.id.editTextData)).getText().toString());
	}

	@Test
	public void aPostNotLoadedComesFromTheCacheElseFromTheServer() throws Exception {
		int y = server.post("b", 0, null, "", "тред y");
		int y1 = server.post("b", y, null, "", "ответ в y");
		int z = server.post("b", 0, null, "", "тред z");
		int op = server.post("b", 0, null, "", ">>" + y1 + " >>" + z);
		// This thread holds only op, so y1 is neither shown nor cached when it is tapped.
		PonyachReaderPage page = open("thread", op, 1);
		tap(page, op, y1);
		assertEquals(app().getString(R.string.post_fetch_start), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(y1), nums(tree(page, y1)));
		// One read means y1 was fetched from the server exactly once.
		assertEquals(1, reads());
		((DialogFragment) fragment(page, "PostTreeTag" + y1)).dismiss();
		// once its thread is cached, no more from the server
		open("thread", y, 2);
		// Opening y's thread fills the cache; the wait ends once y1 is marked full there.
		waitFor(() -> app().getThreadCache().isPostFull("b", y, y1));
		tap(page, op, y1);
		assertEquals(Arrays.asList(y1), nums(tree(page, y1)));
		// The count is still 1, so the second tree came from the cache.
		assertEquals(1, reads());
		// a post that is nowhere
		server = standin.StandIn.start("b", "d");
		tap(page, op, z);
		// A count of 1 on the new log shows that one read was tried for z before the failure
		// toast.
		waitFor(() -> reads() == 1);
		waitFor(() -> app().getString(R.string.server_answer_fail).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void theFullTextOfAnAbbreviatedPostComesFromTheServer() throws Exception {
		StringBuilder message = new StringBuilder();
		for (int i = 0; i < 20; ++i)
			message.append("строка ").append(i).append('\n');
		int op = server.post("b", 0, null, "", message.toString());
		PonyachReaderPage board = open("board", 0, 1);
		// Takes the board's first row, the post as the board page gave it.
		PonyachReaderUtils.PostStorage cut = ((PonyAdapter) ThreadTest.shown(board).getListAdapter()).getItem(0);
		// the cut post isn't taken as full by the cache
		PonyachReaderUtils.PostSaver save = new PonyachReaderUtils.PostSaver();
		save.store = cut;
		save.label = cut.label;
		save.data_xml = cut.data_src;
		app().getThreadCache().savePosts(new ArrayList<PonyachReaderUtils.PostSaver>(Arrays.asList(save)), "b", op);
		// The cut entry is not counted as full, so the tap cannot be answered from the cache.
		assertFalse(app().getThreadCache().isPostFull("b", op, op));
		tap(board, op, op);
		String full = ((TextView) tree(board, op).get(0).findViewById(R.id.postText)).getText().toString();
		assertTrue(full.contains("строка 19"));
		assertEquals(1, reads());
		// the whole post replaces the cut one in the cache
		assertTrue(app().getThreadCache().isPostFull("b", op, op));
	}
}
