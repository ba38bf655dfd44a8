/*
 * Everything here runs through the application object: lifecycle steps, the net service and the
 * request priority of each fragment all come from it, and each request method returns the
 * service's request id. Refreshes are gated by is_updating: beginUpdate runs onUpdate only while
 * no update is in flight, and whatever runs must finish with endUpdate, which the default onUpdate
 * and PageConstructor's failure path call. Network answers arrive through listener objects whose
 * callbacks move their work to the UI thread before they touch views. TabsListener is registered
 * with the content provider again on every setContentView and dropped in onDestroy, so thread tabs
 * always belong to the current layout.
 */
package org.oblavo.ponyach;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.jsoup.nodes.Document;
import org.oblavo.ponyach.PonyachReaderUtils.DocumentArrivedListener;
import org.oblavo.ponyach.PonyachReaderUtils.FileArrivedListener;
import org.oblavo.ponyach.PonyachReaderUtils.OnActivityResultHandler;
import org.oblavo.ponyach.PonyachReaderUtils.PostsContainer;
import org.oblavo.ponyach.PonyachReaderUtils.ThreadsStateListener;
import org.oblavo.ponyach.net.PonyachReaderNetService;
import org.oblavo.ponyach.view.ThreadTab;

/**
 * Base of the app's screens. It reports its lifecycle to the application, hands fragments' requests to the net
 * service with their priority, opens boards and threads, sends posts and keeps a tab per watched thread in the
 * layout's tab bar, when the layout has one.
 */
public abstract class PonyachReaderActivity extends FragmentActivity {

	public static int android_ver = Build.VERSION.SDK_INT;

	/**
	 * The form target and the file field name of a post; PostRequestListener sends every post
	 * there.
	 */
	public static final String POST_PATH = "board.php";
	public static final String POST_FILE_PARAM = "imagefile";

	/**
	 * Board names for the board-link bar, loaded from preferences in onCreate and replaced by
	 * handleBoardsFromPage after filtering.
	 */
	protected Vector<String> boards = new Vector<String>();
	/**
	 * Stays empty until handleCaptchaServerId finds a key on a fetched page; a page without the
	 * key keeps the previous value.
	 */
	protected String recaptcha_server_id = "";
	/**
	 * Starts true like the fragments' flag: an update asked for before the first load is dropped.
	 */
	private boolean is_updating = true;
	/**
	 * Matched by request code in onActivityResult; several handlers may share a code, and all of
	 * them run.
	 */
	private Vector<OnActivityResultHandler> result_handlers = new Vector<OnActivityResultHandler>();
	private ThreadsStateListener tabs_listener = new TabsListener();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Screens other than the main one start with the board list the main screen saved, e.g. "b,d,".
		if (boards.isEmpty()) {
			// String.split drops trailing empty strings, so "b,d," gives [b, d] with no empty
			// name; an empty saved string leaves the list as it was.
			String saved = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.saved_boards_key), "");
			if (saved.length() != 0)
				boards = new Vector<String>(Arrays.asList(saved.split("\\,")));
		}
		super.onCreate(savedInstanceState);
		getPonyachReaderApplication().onActivityCreated(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		getPonyachReaderApplication().onActivityStarted(this);
	}

	@Override
	public void onRestart() {
		super.onRestart();
		getPonyachReaderApplication().onActivityRestarted(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		getPonyachReaderApplication().onActivityResumed(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		getPonyachReaderApplication().onActivityPaused(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		getPonyachReaderApplication().onActivityStoped(this);
	}

	@Override
	public void onDestroy() {
		// Dropping the listener first stops the provider from holding this activity and posting
		// tab work to it after it is gone.
		getPonyachReaderApplication().getContentProvider().removeThreadsStateListener(tabs_listener, true);
		getPonyachReaderApplication().onActivityDestroyed(this);
		super.onDestroy();
	}

	/**
	 * A new layout gets the tabs anew: the old ones go with the old layout.
	 */
	@Override
	public void setContentView(int layoutResID) {
		PonyachReaderApplication.PonyachContentProvider provider = getPonyachReaderApplication().getContentProvider();
		// Removing before adding keeps a single registration when a screen sets its layout more
		// than once.
		provider.removeThreadsStateListener(tabs_listener, true);
		super.setContentView(layoutResID);
		provider.addThreadsStateListener(tabs_listener, true);
	}

	public void onServiceConnected(PonyachReaderNetService service, boolean first) {}

	public void onServiceDisconnected() {}

	public PonyachReaderApplication getPonyachReaderApplication() {
		return (PonyachReaderApplication) getApplication();
	}

	public PonyachReaderNetService getNetService() {
		return getPonyachReaderApplication().getNetService();
	}

	public String getPonyachApi() {
		return getPonyachReaderApplication().getPonyachApi();
	}

	public String getTag() {
		return "PonyachReaderActivity";
	}

	public Vector<String> getBoardVector() {
		return boards;
	}

	public String getRecaptchaServerId() {
		return recaptcha_server_id;
	}

	public abstract PostsContainer getPostsContainer(int number, String thread, String board, String tag);

	public boolean needUpdate() {
		return false;
	}

	/**
	 * Because is_updating starts true, nothing runs until something has called endUpdate. Taps
	 * during a refresh are dropped, and an update that never ends blocks every later request.
	 */
	public final synchronized void beginUpdate() {
		if (!is_updating) {
			is_updating = true;
			onUpdate();
		}
	}

	public final synchronized void endUpdate() {
		is_updating = false;
	}

	public final boolean isUpdating() {
		return is_updating;
	}

	/**
	 * The default finishes at once; a subclass that fetches pages overrides it and ends the update
	 * from its own callbacks.
	 */
	protected void onUpdate() {
		endUpdate();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_settings:
			startActivity(new Intent(this, PonyachReaderPreferences.class));
			return true;
		case R.id.menu_update:
			// Returning false lets the framework offer the same item to the fragments' own
			// onOptionsItemSelected.
			beginUpdate();
			// The fragments update themselves too.
			return false;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void setOnActivityResultHandler(OnActivityResultHandler handler) {
		result_handlers.add(handler);
	}

	public void removeOnActivityResultHandler(OnActivityResultHandler handler) {
		result_handlers.remove(handler);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Iterates over a copy, so a handler may remove itself or add another while results are
		// handed out without breaking the loop.
		for (OnActivityResultHandler h : new Vector<OnActivityResultHandler>(result_handlers)) {
			if (h.request_code == requestCode)
				h.handleActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The priority comes from the application for the calling fragment; a null fragment is passed
	 * on to getPriority as it is.
	 */
	public int asyncHttpGetPony(DocumentArrivedListener listener, String relative_url, Map<String, String> params, boolean cache, PonyachReaderFragment fragment) {
		return getNetService().asyncHttpGetPony(listener, relative_url, params, getPonyachReaderApplication().getPriority(fragment), cache);
	}

	public int asyncHttpGetWorld(DocumentArrivedListener listener, String url, Map<String, String> params, boolean cache, PonyachReaderFragment fragment) {
		return getNetService().asyncHttpGetWorld(listener, url, url, params, getPonyachReaderApplication().getPriority(fragment), cache);
	}

	public int asyncHttpPostPony(DocumentArrivedListener listener, String relative_url, Map<String, String> params, Map<String, String> entities,
			String file_param_name, File file, PonyachReaderFragment fragment) {
		return getNetService().asyncHttpPostPony(listener, relative_url, params, entities, file_param_name, file, getPonyachReaderApplication().getPriority(fragment));
	}

	public int asyncGetFilePony(FileArrivedListener listener, String relative_url, Map<String, String> params, boolean cache, PonyachReaderFragment fragment) {
		return getNetService().asyncGetFilePony(listener, relative_url, params, getPonyachReaderApplication().getPriority(fragment), cache);
	}

	public int asyncGetFileWorld(FileArrivedListener listener, String url, Map<String, String> params, boolean cache, PonyachReaderFragment fragment) {
		return getNetService().asyncGetFileWorld(listener, url, url, params, getPonyachReaderApplication().getPriority(fragment), cache);
	}

	/**
	 * Opens a board page or a thread page. The page type picks which.
	 */
	public class PageOpenner {
		private String type;

		/**
		 * The two getters below create it with "board" or "thread".
		 */
		PageOpenner(String type) {
			this.type = type;
		}

		public void open(String board, String num, String fragment_tag) {
			Intent intent = new Intent(PonyachReaderActivity.this, PonyachReaderPage.class);
			intent.putExtra("ponyach_page_type", type);
			intent.putExtra("ponyach_board_name", board);
			intent.putExtra("ponyach_fragment_tag", fragment_tag);
			// num must be a decimal integer, or Integer.parseInt throws NumberFormatException. For
			// example, open("b", "2", tag) on a board openner asks for page 2 of board b.
			if (type.equals("board"))
				intent.putExtra("ponyach_board_page", Integer.parseInt(num));
			else
				intent.putExtra("ponyach_thread_name", Integer.parseInt(num));
			startActivity(intent);
		}
	}

	public PageOpenner getBoardOpenner() {
		return new PageOpenner("board");
	}

	public PageOpenner getThreadOpenner() {
		return new PageOpenner("thread");
	}

	/**
	 * Builds a page on the UI thread from a fetched document.
	 */
	public abstract class PageConstructor implements DocumentArrivedListener {

		/**
		 * Called on the UI thread with the fetched document, which may be an error page.
		 */
		protected abstract void construct(Document doc);

		/**
		 * Logged under the activity's tag and the subclass name.
		 */
		protected void onFail(String err, String descr) {
			Log.w(getTag(), getLocalTag() + " " + err + " " + descr);
			endUpdate();
		}

		/**
		 * The runtime class name, so each subclass, anonymous or named, logs under its own name.
		 */
		public String getLocalTag() {
			return getClass().getSimpleName();
		}

		@Override
		public void DocumentArrived(final Document doc, String original_url) {
			// The callback may arrive off the UI thread, so views are only touched after the work
			// is posted to it.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					construct(doc);
				}
			});
		}

		@Override
		public void FailToGetDocument(final String original_url) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onFail("Fail to get page", original_url);
				}
			});
		}
	}

	/**
	 * A new listener for each post, because each one keeps the tag of the fragment that sent it; a
	 * listener reused for two posts would refresh only the later fragment.
	 */
	public PostRequestListener getPostRequestListener() {
		return new PostRequestListener();
	}

	/**
	 * Sends a post as the board's form does (thread 0 starts a new thread), tells the answer and lets the
	 * fragment named by the tag update.
	 */
	public class PostRequestListener implements DocumentArrivedListener {
		private String fragment_tag;

		public void post(String name, String mail, String theme, File file, String data, String challenge, String response,
				int thread, String board, String fragment_tag) {
			this.fragment_tag = fragment_tag;
			HashMap<String, String> entities = new HashMap<String, String>();
			entities.put("board", board);
			// Sent as text, so a new thread goes out as "0".
			entities.put("replythread", "" + thread);
			entities.put("name", name);
			entities.put("em", mail);
			entities.put("subject", theme);
			entities.put("message", data);
			entities.put("recaptcha_challenge_field", challenge);
			entities.put("recaptcha_response_field", response);
			// No query parameters: everything travels as multipart entities, with the file under
			// POST_FILE_PARAM, ranked by the sending fragment's tag.
			getNetService().asyncHttpPostPony(this, POST_PATH, null, entities, POST_FILE_PARAM, file,
					getPonyachReaderApplication().getPriority(fragment_tag));
		}

		@Override
		public void DocumentArrived(final Document doc, String original_url) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// An answer that carries .error elements shows their text and leaves the
					// fragment as it is.
					if (!PonyachReaderUtils.isDocumentValid(doc)) {
						Toast.makeText(PonyachReaderActivity.this, doc.select(".error").text(), Toast.LENGTH_LONG).show();
						return;
					}
					Toast.makeText(PonyachReaderActivity.this, R.string.message_send_ok, Toast.LENGTH_SHORT).show();
					// The fragment may be gone or replaced by now. Only a PonyachReaderFragment
					// still under the tag is refreshed, and instanceof also skips null.
					Fragment frg = getSupportFragmentManager().findFragmentByTag(fragment_tag);
					if (frg instanceof PonyachReaderFragment)
						((PonyachReaderFragment) frg).beginUpdate();
				}
			});
		}

		@Override
		public void FailToGetDocument(String original_url) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(PonyachReaderActivity.this, R.string.server_answer_fail, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * Null when the current layout has no tab bar; every tab method checks for that.
	 */
	public LinearLayout getTabHost() {
		return (LinearLayout) findViewById(R.id.tabHostParent);
	}

	public void deselectAllTabs() {
		LinearLayout host = getTabHost();
		for (int i = 0; host != null && i < host.getChildCount(); ++i) {
			if (host.getChildAt(i) instanceof ThreadTab)
				((ThreadTab) host.getChildAt(i)).deselect();
		}
	}

	protected void onThreadTabClick(ThreadTab tab) {
		PonyachReaderFragment frg = getPonyachReaderApplication().getForegroundFragment();
		// The foreground fragment's tag goes with the request so the thread page can return to it;
		// with no foreground fragment, no tag is sent.
		getThreadOpenner().open(tab.getBoard(), "" + tab.getThread(), (frg == null) ? null : frg.getTag());
	}

	/**
	 * A hook that runs after each new tab gets its click listener; it does nothing here.
	 */
	protected void onTabCreated(ThreadTab tab) {}

	/**
	 * Keeps a tab per watched thread in the tab bar.
	 */
	class TabsListener implements ThreadsStateListener {
		@Override
		public void onThreadAdded(final String board, final int thread) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Layouts without a tab bar simply ignore the thread.
					if (getTabHost() == null)
						return;
					final ThreadTab tab = ThreadTab.createTab(getTabHost(), board, thread, -1);
					tab.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onThreadTabClick(tab);
						}
					});
					onTabCreated(tab);
				}
			});
		}

		@Override
		public void onThreadRemoved(final String board, final int thread) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LinearLayout host = getTabHost();
					// Only the first tab with the same board and thread number is deleted, and the
					// return also stops the loop from walking children after one was removed.
					for (int i = 0; host != null && i < host.getChildCount(); ++i) {
						View v = host.getChildAt(i);
						if (v instanceof ThreadTab && ((ThreadTab) v).getBoard().equals(board) && ((ThreadTab) v).getThread() == thread) {
							((ThreadTab) v).deleteTab();
							return;
						}
					}
				}
			});
		}
	}
}
