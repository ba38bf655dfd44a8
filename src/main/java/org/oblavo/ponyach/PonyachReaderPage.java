/*
 * Hosts one board or thread fragment in fragmentParent1, chosen by the page type, board, page and
 * thread extras of an intent. The first page is added once the net service first connects; each
 * later intent replaces the shown fragment and pushes it onto the back stack, naming the first
 * such entry so onLowMemory can pop back to it and reopen the latest intent. After a configuration
 * change the latest intent comes back through the retained bundle and the initial add is skipped.
 * Network results reach fragments through FetchPage, which forwards to an AbstractConstructor.
 */
package org.oblavo.ponyach;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import org.jsoup.nodes.Document;
import org.oblavo.ponyach.net.PonyachReaderNetService;
import org.oblavo.ponyach.view.ThreadTab;

public class PonyachReaderPage extends PonyachReaderActivity {

	protected final String LOG_TAG = "PonyachReaderPage";

	protected final String BACK_STACK_BOT_TRANSACTION = "bottom_transaction";
	protected final String BUNDLE_SAVED_INTENT = "bundle_saved_intent";

	/**
	 * False after a configuration change, so the first connection does not add a second initial
	 * fragment.
	 */
	private boolean need_init = true;
	/**
	 * True until the first replace, whose back stack entry is given the bottom name.
	 */
	private boolean first_in_backstack = true;
	/**
	 * Latest intent from onNewIntent, kept across configuration changes and replayed after a
	 * low-memory pop.
	 */
	private Intent s_intent = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Non-null only when this instance replaces one destroyed by a configuration change.
		Bundle save = (Bundle) getLastCustomNonConfigurationInstance();
		if (save != null) {
			need_init = false;
			super.onCreate(savedInstanceState);
			s_intent = save.getParcelable(BUNDLE_SAVED_INTENT);
		} else {
			super.onCreate(savedInstanceState);
		}
		setContentView(R.layout.board_or_thread_parent);
	}

	@Override
	public void onServiceConnected(PonyachReaderNetService service, boolean first) {
		super.onServiceConnected(service, first);
		if (first && need_init) {
			Intent intent = getIntent();

			String type = intent.getStringExtra("ponyach_page_type");
			String tag = intent.getStringExtra("ponyach_fragment_tag");
			String board = intent.getStringExtra("ponyach_board_name");
			// Missing page and thread extras both default to 0.
			int page = intent.getIntExtra("ponyach_board_page", 0);
			int thread = intent.getIntExtra("ponyach_thread_name", 0);

			setContentView(R.layout.board_or_thread_parent);
			putFragment(type, tag, board, page, thread, true);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		s_intent = intent;
		String type = intent.getStringExtra("ponyach_page_type");
		String tag = intent.getStringExtra("ponyach_fragment_tag");
		String board = intent.getStringExtra("ponyach_board_name");
		int page = intent.getIntExtra("ponyach_board_page", 0);
		int thread = intent.getIntExtra("ponyach_thread_name", 0);
		putFragment(type, tag, board, page, thread, false);
	}

	/**
	 * Any type other than "board" builds a thread fragment; the new fragment gets a fresh unique
	 * tag, not fragment_tag.
	 */
	protected void putFragment(String type, String fragment_tag, String board, int page, int thread, boolean first) {
		PonyachReaderFragment fragment = null;
		if (type.equals("board")) {
			fragment = new PonyachReaderBoard(board, page);
		} else {
			fragment = new PonyachReaderThread(board, thread);
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (!first) {
			// The outgoing fragment is told it goes to the back stack before the replace; if it is
			// not found a warning is logged and the replace still happens.
			Fragment frg = getSupportFragmentManager().findFragmentByTag(fragment_tag);
			if (frg != null && frg instanceof PonyachReaderFragment)
				((PonyachReaderFragment) frg).toBackStack();
			else
				Log.w(getTag(), "Cannot find fragment notify about backstack. Tag = " + fragment_tag);

		}
		String new_tag = PonyachReaderFragment.getUniqueTag(type.equals("board") ? "Board" : "Thread");
		if (first)
			transaction.add(R.id.fragmentParent1, fragment, new_tag);
		else {
			transaction.replace(R.id.fragmentParent1, fragment, new_tag);
			// Example: A added, then B, C and D opened: B's entry is named bottom, C and D are
			// unnamed.
			transaction.addToBackStack(first_in_backstack ? BACK_STACK_BOT_TRANSACTION : null);
			first_in_backstack = false;
		}

		transaction.commitAllowingStateLoss();

	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (!first_in_backstack) {
			// Popping to the named entry with flag 0 keeps that entry, so with A, B, C, D shown B
			// remains and the saved intent reopens D on top.
			if (getSupportFragmentManager().popBackStackImmediate(BACK_STACK_BOT_TRANSACTION, 0)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (s_intent != null)
							onNewIntent(s_intent);
					}
				});
			}
			else {
				// When nothing was popped immediately, an asynchronous pop is queued and the saved
				// intent is replayed 500 ms later.
				getSupportFragmentManager().popBackStack(BACK_STACK_BOT_TRANSACTION, 0);
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (s_intent != null)
									onNewIntent(s_intent);
							}
						});
					}
				}, 500);
			}
		}
	}

	public PageConstructor getPageFetcher(PonyachReaderUtils.AbstractConstructor constr) {
		return new FetchPage(constr);
	}

	class FetchPage extends PageConstructor {
		private PonyachReaderUtils.AbstractConstructor constructor;

		protected FetchPage(PonyachReaderUtils.AbstractConstructor constr) {
			constructor = constr;
		}

		@Override
		protected void construct(Document doc) {
			constructor.construct(doc);
		}

		/**
		 * The wrapped constructor is told of the failure before the base handling runs.
		 */
		@Override
		protected void onFail(String err, String descr) {
			constructor.onFailToGet();
			super.onFail(err, descr);
		}
	}

	@Override
	public PonyachReaderUtils.PostsContainer getPostsContainer(int number, String thread, String board, String tag) {
		PonyachReaderFragment fragment = (PonyachReaderFragment) getSupportFragmentManager().findFragmentByTag(tag);
		// Null when no fragment has the tag.
		return fragment == null ? null : fragment.getPostsContainer(number, thread, board);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// A bundle is returned even without an intent, and onCreate treats any non-null bundle as
		// a restore.
		Bundle save = new Bundle();
		if (s_intent != null)
			save.putParcelable(BUNDLE_SAVED_INTENT, s_intent);
		return save;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_board, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home button always returns to the main screen.
			PonyachReaderUtils.openMain(this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onThreadTabClick(ThreadTab tab) {
		// Clicking the selected tab does nothing; if a thread is in front and shows the tab's
		// board and thread, nothing changes; otherwise the thread is replaced without a back stack
		// entry.
		if (!tab.isSelected()) {
			PonyachReaderFragment frag = getPonyachReaderApplication().getForegroundFragment();
			if (frag == null || !(frag instanceof PonyachReaderThread)) {
				super.onThreadTabClick(tab);
			} else {
				if (!((PonyachReaderThread) frag).getCurrentBoard().equals(tab.getBoard())
						|| ((PonyachReaderThread) frag).getThread() != tab.getThread()) {
					PonyachReaderFragment fragment = new PonyachReaderThread(tab.getBoard(), tab.getThread());
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					String tag = PonyachReaderFragment.getUniqueTag("Thread");
					transaction.replace(R.id.fragmentParent1, fragment, tag);
					transaction.commitAllowingStateLoss();
				}
			}
		}
	}

	@Override
	protected void onTabCreated(ThreadTab tab) {
		// Each created tab is registered to hear about thread updates.
		getPonyachReaderApplication().getContentProvider().addThreadsUpdateListener(tab);
	}

	@Override
	public String getTag() {
		return LOG_TAG;
	}

}
