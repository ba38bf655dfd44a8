/*
 * Robolectric tests of a board screen: a PonyachReaderPage whose fragmentParent1 holds a
 * PonyachReaderBoard list fed from the StandIn server. Helpers open the page, wait until loading
 * stops, render every adapter row and click link spans. Following a link needs follow, because the
 * page is singleTop and the new intent must be handed to onNewIntent by hand. Rows are always read
 * as board links first, then posts, then page links, and the tests index into that layout.
 */
package org.oblavo.ponyach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.oblavo.ponyach.view.BoardOPPost;
import org.oblavo.ponyach.view.BoardPost;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/** A board's pages. */
public class BoardTest extends AppTest {

	static PonyachReaderBoard front(PonyachReaderPage page) {
		// Only the fragment now in fragmentParent1 counts, so after navigation callers look it up
		// again instead of keeping an earlier reference.
		return (PonyachReaderBoard) page.getSupportFragmentManager().findFragmentById(R.id.fragmentParent1);
	}

	/** Waits until the board in front has its posts. */
	static PonyachReaderBoard loaded(final PonyachReaderPage page) throws Exception {
		// All three must hold: the fragment exists, its adapter is set and no update is running.
		// Only then does a test read a filled list.
		waitFor(() -> front(page) != null && front(page).getListAdapter() != null && !front(page).isUpdating());
		return front(page);
	}

	/** The list's rows as the list makes them: the board links, the posts, the page links. */
	static List<View> rows(PonyachReaderBoard board) {
		ListAdapter ad = board.getListView().getAdapter();
		List<View> ret = new ArrayList<View>();
		for (int i = 0; i < ad.getCount(); ++i)
			ret.add(ad.getView(i, null, board.getListView()));
		return ret;
	}

	static String title(View row) {
		return ((TextView) row.findViewById(R.id.postTitle)).getText().toString();
	}

	static String text(View row) {
		return ((TextView) row.findViewById(R.id.postText)).getText().toString();
	}

	/** Clicks the link named so in a header or footer. */
	static void click(View links, String name) {
		Spanned s = (Spanned) ((TextView) links).getText();
		// Compares the exact text under each span; the first match is clicked, and a missing name
		// fails with the name as its message.
		for (ClickableSpan span : s.getSpans(0, s.length(), ClickableSpan.class))
			if (s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString().equals(name)) {
				span.onClick(links);
				return;
			}
		throw new AssertionError(name);
	}

	/** Hands the page the intent it asked for (it is singleTop). */
	static void follow(PonyachReaderPage page) {
		// The intent the click recorded is taken off the shadow and delivered the way a singleTop
		// activity receives it.
		page.onNewIntent(shadowOf(page).getNextStartedActivity());
	}

	/** A board page as the main menu opens it, after the main screen saved its board list. */
	static ActivityController<PonyachReaderPage> page(String board) {
		// The board links row is built from the saved list, so it is filled first, here with b and
		// d.
		prefs().edit().putString(RuntimeEnvironment.getApplication().getString(R.string.saved_boards_key), "b,d,").commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PonyachReaderPage.class).putExtra("ponyach_page_type", "board")
				.putExtra("ponyach_board_name", board).putExtra("ponyach_board_page", 0);
		return Robolectric.buildActivity(PonyachReaderPage.class, intent).setup();
	}

	@Test
	public void aBoardShowsItsThreadsAndItsLinksNavigate() throws Exception {
		// Index 0 stays unused so that t[i] holds the number of thread i.
		int[] t = new int[7];
		for (int i = 1; i <= 6; ++i)
			t[i] = server.post("b", 0, "Имя" + i, "Тема" + i, "оп " + i);
		// Four replies bump thread 2 above the later threads. The board shows only its last three
		// replies, so r2 is the first reply shown.
		server.post("b", t[2], "", "", "первый");
		int r2 = server.post("b", t[2], "", "", "второй");
		server.post("b", t[2], "", "", "третий");
		server.post("b", t[2], "", "", "четвёртый");
		PonyachReaderMain main = launchMain();
		// One menu entry per saved board; two entries mean the main screen has read the list.
		waitFor(() -> ((LinearLayout) main.findViewById(R.id.menuLayout)).getChildCount() == 2);
		((LinearLayout) main.findViewById(R.id.menuLayout)).getChildAt(0).performClick();
		PonyachReaderPage page = startNext(main);
		List<View> rows = rows(loaded(page));
		// board links, thread 2 (bumped) with its last three replies, threads 6..3, the page links
		assertEquals(1 + 4 + 4 + 1, rows.size());
		assertTrue(rows.get(1).findViewById(R.id.postPost) instanceof BoardOPPost);
		assertTrue(title(rows.get(1)).matches("Тема2 Имя2 .* №" + t[2]));
		assertEquals("оп 2", text(rows.get(1)));
		assertFalse(rows.get(2).findViewById(R.id.postPost) instanceof BoardOPPost);
		assertEquals(r2, ((BoardPost) rows.get(2).findViewById(R.id.postPost)).getNum());
		assertTrue(title(rows.get(2)).contains("Аноним"));
		assertEquals("третий", text(rows.get(3)));
		assertEquals("четвёртый", text(rows.get(4)));
		assertEquals("оп 6", text(rows.get(5)));
		assertEquals("оп 3", text(rows.get(8)));
		// The recaptcha key comes from the board page the server returned.
		assertEquals("standin-key", page.getRecaptchaServerId());
		// page 1 holds thread 1
		click(rows.get(9), "1");
		follow(page);
		rows = rows(loaded(page));
		// Page 0 showed five threads (2, 6, 5, 4, 3), so thread 1 is alone on page 1: board links,
		// one post and page links make 3 rows.
		assertEquals(1, front(page).getCurrentPage());
		assertEquals(3, rows.size());
		assertEquals("оп 1", text(rows.get(1)));
		// back returns to page 0 with its links
		page.onBackPressed();
		// The wait is on the current page number and a view, since back brings page 0 back rather
		// than starting a load.
		waitFor(() -> front(page).getCurrentPage() == 0 && front(page).getView() != null);
		rows = rows(front(page));
		// The same 1 + 4 + 4 + 1 rows as before navigating.
		assertEquals(10, rows.size());
		// the board links switch to d
		click(rows.get(0), "d");
		follow(page);
		assertEquals("d", loaded(page).getCurrentBoard());
		// Board d has no threads, so only the board links and the page links remain.
		assertEquals(2, rows(front(page)).size());
	}

	@Test
	public void updateReadsThePageAgainEvenAfterAFailedLoadAndRotationKeepsIt() throws Exception {
		int op = server.post("b", 0, "", "", "оп");
		// With the server down the first load fails; the wait only needs the update flag to clear,
		// not an adapter.
		server.setUp(false);
		ActivityController<PonyachReaderPage> ctl = page("b");
		waitFor(() -> front(ctl.get()) != null && !front(ctl.get()).isUpdating());
		server.setUp(true);
		// An update after a failed load reads the page again: board links, the thread and page
		// links make 3 rows.
		shadowOf(ctl.get()).clickMenuItem(R.id.menu_update);
		assertEquals(3, rows(loaded(ctl.get())).size());
		server.post("b", op, "", "", "ответ");
		shadowOf(ctl.get()).clickMenuItem(R.id.menu_update);
		// The reply adds a fourth row right after the thread's opening post.
		waitFor(() -> rows(front(ctl.get())).size() == 4);
		assertEquals("ответ", text(rows(front(ctl.get())).get(2)));
		// Request count before recreating; it must not grow, which shows the rotated page reuses
		// what was loaded.
		int asked = server.requests().size();
		ctl.recreate();
		List<View> rows = rows(loaded(ctl.get()));
		assertEquals(4, rows.size());
		assertEquals("[ b / d ]", ((TextView) rows.get(0)).getText().toString());
		assertEquals("ответ", text(rows.get(2)));
		// Counts the [ marks in the footer: "[0] " splits into "" and "0] ", length 2 minus 1
		// gives one page link.
		assertEquals(1, ((TextView) rows.get(3)).getText().toString().split("\\[").length - 1);
		assertEquals(asked, server.requests().size());
	}

	@Test
	public void aPageWithoutAFormClosesTheScreen() throws Exception {
		// Board zz does not exist on the server, so the page it returns has no post form; the
		// screen finishes with a toast.
		PonyachReaderPage page = page("zz").get();
		waitFor(() -> page.isFinishing());
		assertEquals("Не удалось разобрать страницу", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newThreadWarnsFirstUnlessTurnedOff() throws Exception {
		PonyachReaderPage page = page("b").get();
		loaded(page);
		// With the warning preference at its default, menu_new first shows an alert, and the
		// negative button closes it without opening the post dialog.
		shadowOf(page).clickMenuItem(R.id.menu_new);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(warning.isShowing());
		warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> !warning.isShowing());
		assertNull(page.getSupportFragmentManager().findFragmentByTag("Новый тред"));
		shadowOf(page).clickMenuItem(R.id.menu_new);
		// The positive button opens the PostFragment tagged with the dialog's title.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> page.getSupportFragmentManager().findFragmentByTag("Новый тред") instanceof PostFragment);
		((PostFragment) page.getSupportFragmentManager().findFragmentByTag("Новый тред")).dismiss();
		waitFor(() -> page.getSupportFragmentManager().findFragmentByTag("Новый тред") == null);
		// turned off: the dialog opens at once
		prefs().edit().putBoolean(app().getString(R.string.pref_allert_new_thread_key), false).commit();
		// After the reset, the latest dialog can only be the PostFragment's own.
		ShadowAlertDialog.reset();
		shadowOf(page).clickMenuItem(R.id.menu_new);
		waitFor(() -> page.getSupportFragmentManager().findFragmentByTag("Новый тред") instanceof PostFragment);
		assertSame(((PostFragment) page.getSupportFragmentManager().findFragmentByTag("Новый тред")).getDialog(), ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void postsPagesAndBoardLinksFollowThePage() throws Exception {
		// Nine threads, one with an image and one quoting it make 11 threads. At the five per page
		// seen on page 0, that is 3 pages.
		for (int i = 0; i < 9; ++i)
			server.post("b", 0, "", "", "нить " + i);
		int img = server.post("b", 0, "", "", "", "a.png", StandIn.png(300, 150));
		// The opening post quotes the image post and a number that does not exist, followed by 20
		// more lines. That is long enough for the board to cut it and add a full-text link.
		int op = server.post("b", 0, "", "", ">>" + img + " >>999" + new String(new char[20]).replace("\0", "\nстрока"));
		// Board d is set as ignored, so it drops out of the links row.
		prefs().edit().putBoolean(app().getString(R.string.pref_boardignore_key), true)
				.putStringSet(app().getString(R.string.pref_boardignore_value), java.util.Collections.singleton("d")).commit();
		PonyachReaderBoard board = loaded(page("b").get());
		List<View> rows = rows(board);
		// ignored boards are left out of the links; 11 threads make 3 pages
		assertEquals("[ b ]", ((TextView) rows.get(0)).getText().toString());
		assertEquals("[0] [1] [2] ", ((TextView) rows.get(rows.size() - 1)).getText().toString());
		// the quote of a post on the board links it, a quote of nothing stays text, the cut message links itself
		Spanned text = (Spanned) ((TextView) rows.get(1).findViewById(R.id.postText)).getText();
		// The first span is the quote of the image post and stays internal; the second is the
		// full-text link, external and pointing at the post itself.
		PostRefSpan[] refs = text.getSpans(0, text.length(), PostRefSpan.class);
		assertEquals(2, refs.length);
		assertEquals(img, refs[0].getNum());
		assertFalse(refs[0].isExternal());
		assertEquals(op, refs[1].getNum());
		assertTrue(refs[1].isExternal());
		assertTrue(text.toString().contains(">>999"));
		assertTrue(text.toString().endsWith("Полный текст"));
		// Only the quote of an existing post is recorded as a reference; >>999 is not.
		assertEquals(java.util.Collections.singleton(img), ((BoardPost) rows.get(1).findViewById(R.id.postPost)).getPostsRefs());
		// Index 1 of the backing array holds the image thread, the second newest, with its size
		// and link taken from the page.
		PonyachReaderUtils.PostStorage pic = ((PonyAdapter) board.getListAdapter()).getArray().get(1);
		assertTrue(pic.has_image);
		assertEquals(300, pic.img_width);
		assertEquals(150, pic.img_height);
		assertEquals("/b/src/" + img + ".png", pic.img_href);
	}
}
