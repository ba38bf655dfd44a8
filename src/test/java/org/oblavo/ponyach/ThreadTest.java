/*
 * Tests thread pages and the two stores behind them: the provider's watched-thread list and the
 * post cache. Tests post to the server, start or steer a `PonyachReaderPage`, and poll through
 * `waitFor` until the shown fragment's adapter holds the expected post numbers. Other tests drive
 * `constructThread` and `updateThread` with pages fetched through the net service and read the
 * cache back. The static helpers are package-visible and read the fragment in `fragmentParent1`,
 * so page state is always taken from the fragment currently attached there.
 */
package org.oblavo.ponyach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.oblavo.ponyach.net.PonyachReaderNetService;
import org.oblavo.ponyach.view.BoardPost;
import org.oblavo.ponyach.view.MenuBoardRef;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A thread, its update and renewal, and the post cache. */
public class ThreadTest extends AppTest {

	/**
	 * Null until the page has attached a fragment. A fragment there that is not a
	 * `PonyachReaderFragment` fails the cast.
	 */
	static PonyachReaderFragment shown(PonyachReaderPage page) {
		return (PonyachReaderFragment) page.getSupportFragmentManager().findFragmentById(R.id.fragmentParent1);
	}

	/**
	 * Post ids in adapter order. The list is empty while there is no fragment or no adapter, so
	 * the helper can be polled from the moment the page starts.
	 */
	static List<Integer> nums(PonyachReaderPage page) {
		List<Integer> ret = new ArrayList<Integer>();
		PonyAdapter adapter = shown(page) == null ? null : (PonyAdapter) shown(page).getListAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); ++i)
			ret.add(adapter.getItem(i).id);
		return ret;
	}

	/** The row of post num among the list's shown rows, or null. */
	static BoardPost row(PonyachReaderPage page, int num) {
		// Only laid-out rows are children of the list, so a post scrolled out of view gives null,
		// as does a row without a `postPost` view.
		ListView list = shown(page).getListView();
		for (int i = 0; i < list.getChildCount(); ++i) {
			BoardPost post = (BoardPost) list.getChildAt(i).findViewById(R.id.postPost);
			if (post != null && post.getNum() == num)
				return post;
		}
		return null;
	}

	/** Starts a page of board b (type "board") or of its thread op, as Android does with the openers' intents, and waits for its posts. */
	static PonyachReaderPage open(String type, int op, int posts) throws Exception {
		// Both extras are set whatever the type; a board page is opened with op 0.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PonyachReaderPage.class).putExtra("ponyach_page_type", type)
				.putExtra("ponyach_board_name", "b").putExtra("ponyach_thread_name", op);
		final PonyachReaderPage page = Robolectric.buildActivity(PonyachReaderPage.class, intent).setup().get();
		// Waiting also for `isUpdating` to clear means the caller sees the settled list, not one a
		// running load is still changing.
		waitFor(() -> nums(page).size() == posts && !shown(page).isUpdating());
		return page;
	}

	/**
	 * Server requests are recorded as "METHOD host path", so a prefix picks a method and path.
	 */
	private List<String> requests(String start) {
		return server.requests().stream().filter(r -> r.startsWith(start)).collect(Collectors.toList());
	}

	@Test
	public void aLongPressOnAnOpOpensTheThreadFromTheServerThenFromTheCache() throws Exception {
		// One OP and twelve replies make thirteen posts, the size checked after the thread opens.
		int op = server.post("b", 0, null, "Тема", "Первый пост");
		List<Integer> all = new ArrayList<Integer>();
		all.add(op);
		for (int i = 0; i < 12; ++i)
			all.add(server.post("b", op, null, "", "Ответ " + i));
		prefs().edit().putString(app().getString(R.string.saved_boards_key), "b,d,").commit();
		final PonyachReaderMain main = launchMain();
		((MenuBoardRef) ((LinearLayout) main.findViewById(R.id.menuLayout)).getChildAt(0)).performClick();
		final PonyachReaderPage page = startNext(main);
		waitFor(() -> row(page, op) != null);
		// On the board page the thread shows four of its thirteen posts.
		assertEquals(4, nums(page).size());
		assertTrue(row(page, op).performLongClick());
		Intent intent = shadowOf(page).getNextStartedActivity();
		assertEquals("thread", intent.getStringExtra("ponyach_page_type"));
		// Robolectric records the started activity instead of delivering it, so the intent is
		// handed to the page by hand.
		page.onNewIntent(intent);
		waitFor(() -> nums(page).size() == 13);
		assertEquals(all, nums(page));
		final ListView list = shown(page).getListView();
		waitFor(() -> list.getLastVisiblePosition() >= 13);
		// the saver thread writes the posts to the cache
		waitFor(() -> app().getThreadCache().getThread("b", op) != null && app().getThreadCache().getThread("b", op).size() == 13);
		// Exactly one thread page request so far; the second open below must not add another.
		assertEquals(1, requests("GET ponyach.ru /b/res/" + op + ".html").size());
		// the reading position is kept when the thread is left
		list.setSelection(3);
		waitFor(() -> list.getFirstVisiblePosition() == 3);
		page.onNewIntent(intent);
		waitFor(() -> nums(page).size() == 13 && !shown(page).isUpdating());
		assertEquals(all, nums(page));
		waitFor(() -> shown(page).getListView().getFirstVisiblePosition() == 3);
		// from the cache, then the posts after the newest cached one
		assertEquals(1, requests("GET ponyach.ru /b/res/" + op + ".html").size());
		assertEquals(1, requests("GET ponyach.ru /update.php").size());
		// The follow-up asks `update.php` for posts after `all.get(12)`, the thirteenth and newest
		// cached post.
		assertTrue(requests("GET ponyach.ru /update.php").get(0).contains("after=" + all.get(12)));
		// with the position preference off the thread opens at its end
		prefs().edit().putBoolean(app().getString(R.string.pref_thread_position_key), false).commit();
		page.onNewIntent(intent);
		// With the preference off, the wait is on the end of the list instead of position 3.
		waitFor(() -> nums(page).size() == 13 && shown(page).getListView().getLastVisiblePosition() >= 13);
	}

	@Test
	public void updateAppendsNewPostsOrSaysThereAreNone() throws Exception {
		int op = server.post("b", 0, null, "", "ОП");
		server.post("b", op, null, "", "раз");
		PonyachReaderPage page = open("thread", op, 2);
		// r2 is posted after the page has loaded, so only the update can bring it; it must become
		// the third entry.
		int r2 = server.post("b", op, null, "", "два");
		shadowOf(page).clickMenuItem(R.id.menu_update);
		waitFor(() -> nums(page).size() == 3);
		assertEquals(r2, (int) nums(page).get(2));
		shadowOf(page).clickMenuItem(R.id.menu_update);
		waitFor(() -> !shown(page).isUpdating());
		assertEquals(app().getString(R.string.update_no_messages), ShadowToast.getTextOfLatestToast());
		// With the server down, the same menu item ends in the failure toast; the server is
		// brought back up for the rest of the run.
		server.setUp(false);
		shadowOf(page).clickMenuItem(R.id.menu_update);
		waitFor(() -> !shown(page).isUpdating());
		assertEquals(app().getString(R.string.update_on_fail), ShadowToast.getTextOfLatestToast());
		server.setUp(true);
	}

	@Test
	public void lowMemoryShowsTheThreadBeingReadAgainOnTheBottomEntry() throws Exception {
		int op1 = server.post("b", 0, null, "", "один");
		int op2 = server.post("b", 0, null, "", "два");
		// The board shows two threads of one post each.
		PonyachReaderPage page = open("board", 0, 2);
		for (int op : new int[] { op1, op2 }) {
			// Each thread opens on top of the shown fragment's tag, so the page's stack becomes
			// board, op1, op2.
			page.getThreadOpenner().open("b", "" + op, shown(page).getTag());
			page.onNewIntent(shadowOf(page).getNextStartedActivity());
			waitFor(() -> nums(page).equals(Arrays.asList(op)) && !shown(page).isUpdating());
		}
		// After low memory the page loads op2 again, and Back still reaches op1, so the stack
		// entries survive.
		page.onLowMemory();
		waitFor(() -> nums(page).equals(Arrays.asList(op2)) && !shown(page).isUpdating());
		page.onBackPressed();
		waitFor(() -> nums(page).equals(Arrays.asList(op1)));
	}

	@Test
	public void theTimerRenewsTheOpenThread() throws Exception {
		// Renewal is switched on with an interval value of 1. `onPreferencesChanged` must follow
		// the commit, or the app keeps the old settings.
		prefs().edit().putBoolean(app().getString(R.string.pref_threadrenew_key), true)
				.putInt(app().getString(R.string.pref_threadrenew_value), 1).commit();
		app().onPreferencesChanged();
		int op = server.post("b", 0, null, "", "ОП");
		PonyachReaderPage page = open("thread", op, 1);
		server.post("b", op, null, "", "новый");
		waitFor(() -> nums(page).size() == 2);
		// a watched thread is left to the watcher
		app().getContentProvider().addThread("b", op);
		assertFalse(shown(page).needUpdate());
	}

	/**
	 * `store.id` of each saver, in list order.
	 */
	private static List<Integer> ids(List<PonyachReaderUtils.PostSaver> posts) {
		List<Integer> ret = new ArrayList<Integer>();
		for (PonyachReaderUtils.PostSaver post : posts)
			ret.add(post.store.id);
		return ret;
	}

	@Test
	public void theCacheAndTheWatcherKnowAThreadByItsOp() throws Exception {
		int op = server.post("b", 0, null, "", "ОП");
		int r1 = server.post("b", op, null, "", "1");
		int r2 = server.post("b", op, null, "", "2");
		int r3 = server.post("b", op, null, "", "3");
		// The net service connects asynchronously, so the test waits before using it.
		waitFor(() -> app().getNetService() != null);
		PonyachReaderNetService net = app().getNetService();
		PonyachReaderApplication.PonyachContentProvider provider = app().getContentProvider();
		ThreadsDBHandler cache = app().getThreadCache();
		provider.addThread("b", op);
		PonyachReaderUtils.ThreadStorage watched = provider.getThread("b", op);
		// replies without their OP are kept, but make no thread and no last post
		provider.updateThread(net.httpGetPony("update.php?after=" + op + "&board=b&threadid=" + op, null, false), "b", op, null);
		waitFor(() -> cache.getPost("b", op, r3) != null);
		assertNull(cache.getThread("b", op));
		assertEquals(Arrays.asList(r2, r3), ids(cache.getNextPosts("b", op, r1)));
		assertNull(cache.getNextPosts("b", op, r3));
		assertEquals(0, watched.last_post);
		// the thread page brings the OP
		provider.constructThread(net.httpGetPony("b/res/" + op + ".html", null, false), "b", op, null);
		waitFor(() -> watched.last_post == r3);
		assertEquals(Arrays.asList(op, r1, r2, r3), ids(cache.getThread("b", op)));
		assertTrue(cache.isPostFull("b", op, r1));
		// updates move the last post on, never back
		int r4 = server.post("b", op, null, "", "4");
		// Asking after r1 brings r2, r3 and r4. `last_post` then moves on to r4.
		provider.updateThread(net.httpGetPony("update.php?after=" + r1 + "&board=b&threadid=" + op, null, false), "b", op, null);
		waitFor(() -> cache.getPost("b", op, r4) != null);
		waitFor(() -> watched.last_post == r4);
		// Unlike an update, a page's report through `notifyThreadLastPost` may lower `last_post`,
		// here from r4 to r2.
		provider.notifyThreadLastPost("b", op, r2);
		assertEquals(r2, watched.last_post);
	}

	@Test
	public void postsLeaveTheCacheOnceTheirLifetimeIsOver() throws Exception {
		int old = server.post("b", 0, null, "", "старый");
		int recent = server.post("b", 0, null, "", "свежий");
		waitFor(() -> app().getNetService() != null);
		ThreadsDBHandler cache = app().getThreadCache();
		for (int op : new int[] { old, recent }) {
			app().getContentProvider().constructThread(app().getNetService().httpGetPony("b/res/" + op + ".html", null, false), "b", op, null);
			waitFor(() -> cache.getThread("b", op) != null);
		}
		// saved four days and two hours before; the cache keeps posts three days
		SQLiteDatabase db = cache.getWritableDatabase();
		// `lastsave` is shifted back by 4 × 86400 = 345600 for the old thread and 2 × 3600 = 7200
		// for the recent one. Only the first then falls outside the cache lifetime. The update
		// matches on the thread column alone.
		db.execSQL("UPDATE posts SET lastsave = lastsave - ? WHERE thread = ?", new Object[] { 4 * 86400, old });
		db.execSQL("UPDATE posts SET lastsave = lastsave - ? WHERE thread = ?", new Object[] { 2 * 3600, recent });
		db.close();
		cache.deleteOldEntries(PonyachReaderUtils.getCacheLiveTime(app()));
		assertNull(cache.getThread("b", old));
		// The recent thread has only its OP, so its list is that one id.
		assertEquals(Arrays.asList(recent), ids(cache.getThread("b", recent)));
	}
}
