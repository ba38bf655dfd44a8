/*
 * Tests the main screen's board menu: where its entries come from, how they are labelled and
 * filtered, how an update refreshes them, and what a tap starts. Each test sets server and
 * preference state through `AppTest`, launches the main activity and waits with `waitFor` until
 * the asynchronous fetch has filled the menu. The `menu` helper turns the menu into its list of
 * label texts, which the tests compare in order.
 */
package org.oblavo.ponyach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.oblavo.ponyach.view.MenuBoardRef;
import org.robolectric.shadows.ShadowToast;

/** The start and the main screen's board menu. */
public class StartTest extends AppTest {

	/**
	 * Reads each menu row's `menuBoardText` in child order. An empty menu gives an empty list
	 * rather than failing, so the helper can be polled before the fetch ends.
	 */
	private static List<String> menu(PonyachReaderMain main) {
		LinearLayout menu = (LinearLayout) main.findViewById(R.id.menuLayout);
		List<String> ret = new ArrayList<String>();
		for (int i = 0; i < menu.getChildCount(); ++i)
			ret.add(((TextView) menu.getChildAt(i).findViewById(R.id.menuBoardText)).getText().toString());
		return ret;
	}

	@Test
	public void savedBoardsMakeTheMenuBeforeAnyFetch() throws Exception {
		// With the server down, the entries can only come from the saved list. The
		// comma-terminated "b,d," yields exactly two entries, and the server is brought back up
		// before the test ends.
		server.setUp(false);
		prefs().edit().putString(app().getString(R.string.saved_boards_key), "b,d,").commit();
		PonyachReaderMain main = launchMain();
		assertEquals(Arrays.asList("/ b /", "/ d /"), menu(main));
		server.setUp(true);
	}

	@Test
	public void firstStartWritesDefaultsAndFetchesTheBoardList() throws Exception {
		// zz is on the server's board list only. d gets a saved title, which replaces its "/ d /"
		// label, while b and zz have no saved title and fall back to the "/ name /" form.
		server.addBoard("zz", "/zz/ - Новая");
		app().getSharedPreferences(app().getString(R.string.saved_board_prefs_key), Context.MODE_PRIVATE).edit()
				.putString(app().getString(R.string.saved_board_title_key) + "d", "/d/ - Обсуждение").commit();
		final PonyachReaderMain main = launchMain();
		assertTrue(prefs().getBoolean(app().getString(R.string.pref_wasset_key), false));
		// The fetch runs after launch, so the test waits for the third entry before reading
		// labels.
		waitFor(() -> menu(main).size() == 3);
		assertEquals(Arrays.asList("/ b /", "/d/ - Обсуждение", "/ zz /"), menu(main));
		LinearLayout menu = (LinearLayout) main.findViewById(R.id.menuLayout);
		ImageView b = (ImageView) menu.getChildAt(0).findViewById(R.id.menuBoardImage);
		ImageView zz = (ImageView) menu.getChildAt(2).findViewById(R.id.menuBoardImage);
		// b has a drawable of its own; the unknown zz gets `menu_default`.
		assertEquals(R.drawable.menu_b, shadowOf(b.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.menu_default, shadowOf(zz.getDrawable()).getCreatedFromResId());
		// The fetched list is written back in the same comma-terminated form the first test reads.
		assertEquals("b,d,zz,", prefs().getString(app().getString(R.string.saved_boards_key), ""));
		// image loading is off by default, and the two toasts say so
		assertEquals(2, ShadowToast.shownToastCount());
		// the main page was asked for once, when the service connected for the first time
		assertEquals(1, server.requests().stream().filter(r -> r.equals("GET ponyach.ru /")).count());
	}

	@Test
	public void updateReadsTheMainPageAgain() throws Exception {
		final PonyachReaderMain main = launchMain();
		waitFor(() -> menu(main).size() == 2);
		View first = ((LinearLayout) main.findViewById(R.id.menuLayout)).getChildAt(0);
		// `beginUpdate` is called directly here. The menu item route is tried below with a changed
		// list.
		main.beginUpdate();
		waitFor(() -> !main.isUpdating());
		// an unchanged list leaves the menu as it is
		assertSame(first, ((LinearLayout) main.findViewById(R.id.menuLayout)).getChildAt(0));
		server.addBoard("pa", "/pa/ - Рисование");
		shadowOf(main).clickMenuItem(R.id.menu_update);
		waitFor(() -> menu(main).size() == 3);
		assertEquals("/ pa /", menu(main).get(2));
	}

	@Test
	public void ignoredAndHiddenBoardsAreLeftOut() throws Exception {
		server.addBoard("test", "/test/");
		server.addBoard("r34", "/r34/");
		prefs().edit().putBoolean(app().getString(R.string.pref_boardignore_key), true)
				.putBoolean(app().getString(R.string.pref_boardhidden_key), true).commit();
		final PonyachReaderMain main = launchMain();
		// the first start writes the default lists: r34 ignored, test hidden
		waitFor(() -> menu(main).size() == 2);
		assertEquals(Arrays.asList("/ b /", "/ d /"), menu(main));
		// This replaces the hidden set with {b}, so test is no longer hidden. `filterBoards` then
		// keeps d and test, drops b as hidden and r34 as ignored, and keeps input order.
		prefs().edit().putStringSet(app().getString(R.string.pref_boardhidden_value), new HashSet<String>(Arrays.asList("b"))).commit();
		assertEquals(Arrays.asList("d", "test"), PonyachReaderUtils.filterBoards(new Vector<String>(Arrays.asList("b", "d", "test", "r34")), app()));
		// With the ignore switch off, r34 comes back while b stays hidden.
		prefs().edit().putBoolean(app().getString(R.string.pref_boardignore_key), false).commit();
		assertEquals(Arrays.asList("d", "test", "r34"), PonyachReaderUtils.filterBoards(new Vector<String>(Arrays.asList("b", "d", "test", "r34")), app()));
	}

	@Test
	public void anEntryOpensItsBoardAtPageZero() throws Exception {
		final PonyachReaderMain main = launchMain();
		waitFor(() -> menu(main).size() == 2);
		((MenuBoardRef) ((LinearLayout) main.findViewById(R.id.menuLayout)).getChildAt(1)).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(PonyachReaderPage.class.getName(), next.getComponent().getClassName());
		assertEquals("board", next.getStringExtra("ponyach_page_type"));
		assertEquals("d", next.getStringExtra("ponyach_board_name"));
		// The default of -1 tells a missing extra apart from a page of 0.
		assertEquals(0, next.getIntExtra("ponyach_board_page", -1));
	}

	@Test
	public void theChristmasImageShowsInItsSeasonOnly() throws Exception {
		prefs().edit().putString(app().getString(R.string.saved_boards_key), "b,").commit();
		PonyachReaderMain main = launchMain();
		// The real clock decides, so the test compares with `isChristmasTime()` instead of a fixed
		// value and passes on any day.
		boolean shown = main.findViewById(R.id.mainChristmasImg).getVisibility() == View.VISIBLE;
		assertEquals(PonyachReaderUtils.isChristmasTime(), shown);
		Calendar day = Calendar.getInstance();
		// `Calendar.set` keeps the time of day. Each pair checks the last day outside the season
		// against the first day inside it, at the start and at the end.
		day.set(2026, Calendar.DECEMBER, 19);
		assertFalse(PonyachReaderUtils.isChristmasTime(day));
		day.set(2026, Calendar.DECEMBER, 20);
		assertTrue(PonyachReaderUtils.isChristmasTime(day));
		day.set(2027, Calendar.JANUARY, 10);
		assertTrue(PonyachReaderUtils.isChristmasTime(day));
		day.set(2027, Calendar.JANUARY, 11);
		assertFalse(PonyachReaderUtils.isChristmasTime(day));
	}
}
