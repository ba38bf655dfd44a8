/*
 * Tests watched threads end to end: the provider's list and how it is saved, the timer rounds that
 * ask `update.php` for each thread, and the thread tabs on pages. Pages are driven as in the other
 * tests, by calling openers and handing the recorded intent to `onNewIntent`. Provider state is
 * then checked through `getThread(...).last_post` and through the saved string under
 * `saved_provider_threads`. Several tests build a second `PonyachContentProvider` to show that the
 * list is rebuilt from that saved string.
 */
package org.oblavo.ponyach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Test;
import org.oblavo.ponyach.PonyachReaderApplication.PonyachContentProvider;
import org.oblavo.ponyach.PonyachReaderUtils.ThreadStorage;
import org.oblavo.ponyach.PonyachReaderUtils.ThreadsStateListener;
import org.oblavo.ponyach.view.FavoriteThreadActivity;
import org.oblavo.ponyach.view.ThreadTab;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** Watched threads, their background updates and the thread tabs. */
public class WatchedThreadsTest extends AppTest {

	/**
	 * Tab host children in order. The order follows the order in which threads were added, t1
	 * before t2.
	 */
	private static List<ThreadTab> tabs(PonyachReaderActivity act) {
		LinearLayout host = act.getTabHost();
		List<ThreadTab> ret = new ArrayList<ThreadTab>();
		for (int i = 0; i < host.getChildCount(); ++i)
			ret.add((ThreadTab) host.getChildAt(i));
		return ret;
	}

	/**
	 * A hidden text view reads as "", so a tab without a count compares equal to "".
	 */
	private static String text(ThreadTab tab, int id) {
		TextView v = (TextView) tab.findViewById(id);
		return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
	}

	/** The thread the page shows, once loaded; else null. */
	private static PonyachReaderThread shown(PonyachReaderPage page) {
		PonyachReaderFragment frg = (PonyachReaderFragment) page.getSupportFragmentManager().findFragmentById(R.id.fragmentParent1);
		// Null for a board fragment, before the adapter exists and while loading, so waiting for a
		// non-null result waits for a loaded thread.
		return (frg instanceof PonyachReaderThread) && frg.getListAdapter() != null && !frg.isUpdating() ? (PonyachReaderThread) frg : null;
	}

	/**
	 * A new `RoboMenu` is created and prepared as the system would do, so item titles reflect the
	 * page's current state.
	 */
	private static Menu menu(PonyachReaderPage page) {
		Menu menu = new RoboMenu(page);
		page.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		page.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	@Test
	public void aWatchedThreadGetsATabThatCountsAndOpensItsNewPosts() throws Exception {
		// t1 has a subject and t2 none. t1's OP is cached before its tab is read and the tab shows
		// the subject, while t2 was never fetched and its tab shows "/b/" and its number.
		final int t1 = server.post("b", 0, "", "Тема", "первый");
		server.post("b", t1, "", "", "ответ");
		final int t2 = server.post("b", 0, "", "", "второй");
		PonyachReaderMain main = launchMain();
		main.getThreadOpenner().open("b", "" + t1, null);
		final PonyachReaderPage thread = startNext(main);
		waitFor(() -> shown(thread) != null && app().getThreadCache().getPost("b", t1, t1) != null);
		assertEquals(app().getString(R.string.menu_to_favorites_title), menu(thread).findItem(R.id.menu_favorites).getTitle());
		shadowOf(thread).clickMenuItem(R.id.menu_favorites);
		assertEquals(app().getString(R.string.menu_from_favorites_title), menu(thread).findItem(R.id.menu_favorites).getTitle());
		assertEquals("Тема", text(tabs(thread).get(0), R.id.threadTabText));
		app().getContentProvider().addThread("b", t2);
		assertEquals("/b/" + t2, text(tabs(thread).get(1), R.id.threadTabText));

		// a board page shows the tabs; a timer round brings the new post to the cache and the count to the tab
		main.getBoardOpenner().open("b", "0", null);
		final PonyachReaderPage board = startNext(main);
		final int reply = server.post("b", t1, "", "", "новый");
		// Renewal on with value 1; `onPreferencesChanged` after the commit starts the timer
		// rounds.
		prefs().edit().putBoolean(app().getString(R.string.pref_threadrenew_key), true).putInt(app().getString(R.string.pref_threadrenew_value), 1).commit();
		app().onPreferencesChanged();
		// One new post gives "(1)", and the round also moves t1's `last_post` to the reply.
		waitFor(() -> text(tabs(board).get(0), R.id.threadTabNew).equals("(1)") && app().getContentProvider().getThread("b", t1).last_post == reply);
		assertTrue(app().getThreadCache().getPost("b", t1, reply) != null);
		assertEquals(View.GONE, tabs(board).get(0).findViewById(R.id.threadTabIcon).getVisibility());
		assertEquals(View.VISIBLE, tabs(board).get(1).findViewById(R.id.threadTabIcon).getVisibility());
		// the count adds up over rounds
		server.post("b", t1, "", "", "ещё");
		server.post("b", t1, "", "", "и ещё");
		waitFor(() -> text(tabs(board).get(0), R.id.threadTabNew).equals("(3)"));
		// the unread thread has no known last post and is not asked for
		assertFalse(server.requests().stream().anyMatch(r -> r.contains("threadid=" + t2)));

		// a tab opens its thread and is selected; another tab swaps the thread in place
		tabs(board).get(0).performClick();
		board.onNewIntent(shadowOf(board).getNextStartedActivity());
		waitFor(() -> shown(board) != null && shown(board).getThread() == t1);
		assertTrue(tabs(board).get(0).isSelected());
		assertEquals("", text(tabs(board).get(0), R.id.threadTabNew));
		tabs(board).get(1).performClick();
		// No recorded intent shows the second tab swapped the thread inside the page without
		// starting an activity.
		assertNull(shadowOf(board).getNextStartedActivity());
		waitFor(() -> shown(board) != null && shown(board).getThread() == t2);
		assertTrue(tabs(board).get(1).isSelected());
		assertFalse(tabs(board).get(0).isSelected());

		// removed from the menu, the tabs go; the list survives a new start
		shadowOf(board).clickMenuItem(R.id.menu_favorites);
		assertEquals(1, tabs(board).size());
		assertEquals(1, app().new PonyachContentProvider().getThreads().size());
	}

	@Test
	public void theListIsSavedAsPairsAndRebuiltFromThem() throws Exception {
		PonyachContentProvider p = app().getContentProvider();
		final List<String> events = new ArrayList<String>();
		p.addThread("b", 5);
		// a listener hears of the threads already there, then of each change
		p.addThreadsStateListener(new ThreadsStateListener() {
			public void onThreadAdded(String board, int thread) {
				events.add("+" + board + thread);
			}

			public void onThreadRemoved(String board, int thread) {
				events.add("-" + board + thread);
			}
		}, true);
		p.addThread("b", 5);
		p.addThread("d", 7);
		// Each pair is "board/num" followed by a colon, in order of addition.
		assertEquals("b/5:d/7:", saved());
		// a malformed pair is skipped at the next start
		privatePrefs().edit().putString(app().getString(R.string.saved_provider_threads), "b/5:junk:d/x:d/7:").commit();
		assertEquals(Arrays.asList(new ThreadStorage("b", 5), new ThreadStorage("d", 7)), app().new PonyachContentProvider().getThreads());
		p.removeThread("b", 5);
		p.removeThread("b", 5);
		assertEquals("d/7:", saved());
		p.removeAllThreads();
		// `removeAllThreads` leaves an empty string, not a missing key, and emits one removal per
		// thread.
		assertEquals("", saved());
		assertEquals(Arrays.asList("+b5", "+d7", "-b5", "-d7"), events);
		assertTrue(app().new PonyachContentProvider().getThreads().isEmpty());
	}

	@Test
	public void aRoundAsksForThreadsWithAKnownLastPostAndEndsWhenAllAnswered() throws Exception {
		final int t = server.post("b", 0, "", "", "оп");
		final int r = server.post("b", t, "", "", "ответ");
		final PonyachContentProvider p = app().getContentProvider();
		p.addThread("b", t);
		// with renewal off a round ends at once
		p.beginUpdate();
		assertFalse(p.isUpdating());
		prefs().edit().putBoolean(app().getString(R.string.pref_threadrenew_key), true).commit();
		// nothing cached: the last post is unknown, nothing is asked
		p.beginUpdate();
		// With nothing cached, t's `last_post` is unknown, so the round sends no request.
		assertEquals(0, updates().size());
		// the thread's page, once cached, gives the last post (its batch starts with the OP)
		p.constructThread(fetch("/b/res/" + t + ".html"), "b", t, null);
		// The page's batch starts with the OP and ends at r, so `last_post` becomes r.
		waitFor(() -> p.getThread("b", t).last_post == r);
		// a thread the server no longer has
		p.addThread("d", 999);
		// Setting `last_post` by hand makes d/999 eligible, so the round sends two requests, one
		// per thread. The unknown thread keeps its 5 and stays updatable.
		p.getThread("d", 999).last_post = 5;
		final int r2 = server.post("b", t, "", "", "новый");
		p.beginUpdate();
		waitFor(() -> !p.isUpdating() && p.getThread("b", t).last_post == r2);
		assertEquals(2, updates().size());
		assertTrue(updates().stream().anyMatch(u -> u.contains("after=" + r) && u.contains("threadid=" + t)));
		assertTrue(p.getThread("d", 999).canUpdate());
		assertEquals(5, p.getThread("d", 999).last_post);
		// a page's report moves the last post back only
		p.notifyThreadLastPost("b", t, r2 + 5);
		assertEquals(r2, p.getThread("b", t).last_post);
		p.notifyThreadLastPost("b", t, r);
		assertEquals(r, p.getThread("b", t).last_post);
	}

	@Test
	public void anUpdateForAThreadOnTheBackStackWaitsUntilItIsBack() throws Exception {
		final int t1 = server.post("b", 0, "", "", "первый");
		final int t2 = server.post("b", 0, "", "", "второй");
		PonyachReaderMain main = launchMain();
		main.getThreadOpenner().open("b", "" + t1, null);
		final PonyachReaderPage page = startNext(main);
		waitFor(() -> shown(page) != null && app().getThreadCache().getPost("b", t1, t1) != null);
		final PonyachContentProvider p = app().getContentProvider();
		p.addThread("b", t1);
		// t2 opens on top of t1, so t1 is on the back stack when its update arrives.
		page.getThreadOpenner().open("b", "" + t2, shown(page).getTag());
		page.onNewIntent(shadowOf(page).getNextStartedActivity());
		waitFor(() -> shown(page) != null && shown(page).getThread() == t2);
		final int r = server.post("b", t1, "", "", "новый");
		prefs().edit().putBoolean(app().getString(R.string.pref_threadrenew_key), true).commit();
		p.beginUpdate();
		waitFor(() -> !p.isUpdating() && p.getThread("b", t1).last_post == r);
		page.onBackPressed();
		// After Back, t1 shows r as its last post, so the update held for it was applied on
		// return.
		waitFor(() -> shown(page) != null && shown(page).getThread() == t1 && last(shown(page)) == r);
	}

	@Test
	public void theFavouritesScreenRemovesOneAfterItsQuestionOrAllAndCloses() throws Exception {
		final int t = server.post("b", 0, "", "Тема", "оп");
		PonyachContentProvider p = app().getContentProvider();
		p.constructThread(fetch("/b/res/" + t + ".html"), "b", t, null);
		waitFor(() -> app().getThreadCache().getPost("b", t, t) != null);
		p.addThread("b", t);
		p.addThread("d", 9);
		PonyachReaderPreferences settings = Robolectric.buildActivity(PonyachReaderPreferences.class).setup().get();
		PreferenceScreen screen = settings.getPreferenceScreen();
		// The favourites preference is found by identity in the root adapter and clicked at its
		// position, with the position also used as the id.
		for (int i = 0; i < screen.getRootAdapter().getCount(); ++i)
			if (screen.getRootAdapter().getItem(i) == screen.findPreference(app().getString(R.string.pref_favorite_threads_key)))
				screen.onItemClick(null, null, i, i);
		final FavoriteThreadActivity fav = startNext(settings);
		final ListView list = fav.getListView();
		// A cached thread shows its subject with board and number; the uncached d/9 shows "/d/9"
		// alone.
		assertEquals("Тема ( /b/" + t + " )", list.getAdapter().getItem(0));
		assertEquals("/d/9", list.getAdapter().getItem(1));
		// "no" keeps the thread, "yes" removes it
		list.performItemClick(null, 1, 1);
		answer(AlertDialog.BUTTON_NEGATIVE);
		// After "no" the list still has its three entries: the two threads and one more.
		assertEquals(3, list.getAdapter().getCount());
		list.performItemClick(null, 1, 1);
		answer(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("b/" + t + ":", saved());
		assertFalse(fav.isFinishing());
		// With one thread left, position 1 is now the last entry. "yes" there empties the saved
		// list and closes the screen.
		list.performItemClick(null, 1, 1);
		answer(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> fav.isFinishing());
		assertEquals("", saved());
	}

	/**
	 * The click posts work to the main looper, so it is idled before the test looks at the result.
	 */
	private static void answer(int button) throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Id of the adapter's last item; an empty adapter makes `getItem(-1)` fail.
	 */
	private static int last(PonyachReaderThread thread) {
		PonyAdapter adapter = (PonyAdapter) thread.getListAdapter();
		return adapter.getItem(adapter.getCount() - 1).id;
	}

	private List<String> updates() {
		return server.requests().stream().filter(u -> u.contains("/update.php")).collect(Collectors.toList());
	}

	/**
	 * Fetches the page with Jsoup directly, without depending on the app's net service being
	 * connected.
	 */
	private static Document fetch(String path) throws Exception {
		return Jsoup.connect("http://ponyach.ru" + path).get();
	}

	private SharedPreferences privatePrefs() {
		return app().getSharedPreferences(app().getString(R.string.saved_private_prefs), Context.MODE_PRIVATE);
	}

	/**
	 * Null while nothing has been saved; the tests compare the exact saved string.
	 */
	private String saved() {
		return privatePrefs().getString(app().getString(R.string.saved_provider_threads), null);
	}
}
