/*
 * Turns a reference to one post (board, thread, number) into a clickable span that opens a
 * PostTreeDialog. If the post is already in the activity's posts container, the dialog shows the
 * post, optionally the posts in its set before it and its answers. External references, and posts
 * the container lacks, go to the inner fetcher instead. The fetcher first tries the thread cache;
 * otherwise it sends an async read.php request, parses the first .pstnode on the UI thread, and
 * shows that post alone. The clicked view is kept in owner and the request id in req_id, which
 * finalize uses to cancel the request.
 */
package org.oblavo.ponyach;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.Vector;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.oblavo.ponyach.view.BoardPostText;

public class PostRefSpan extends ClickableSpan
{

	public static final String LOG_TAG = "PonyachPostRefSpan";

	public static final int TYPE_ALLOW_PREVIOUS = 1; 			// allow showing previous posts
	public static final int TYPE_FORCE_PREVIOUS = 2;			// force showing previous posts
	public static final int TYPE_ALLOW_ANSWEARS = 4;			// allow showing answears
	public static final int TYPE_FORCE_ANSWEARS = 8;			// force showing answears
	/**
	 * Flags combine by OR: TYPE_ALLOW_ALL is 1|4 = 5, the default of the five-argument
	 * constructor, and TYPE_FORCE_ALL is 2|8 = 10.
	 */
	public static final int TYPE_ALLOW_ALL = TYPE_ALLOW_PREVIOUS | TYPE_ALLOW_ANSWEARS;
	public static final int TYPE_FORCE_ALL = TYPE_FORCE_PREVIOUS | TYPE_FORCE_ANSWEARS;

	private String tag;
	private boolean is_external;
	private int number;
	private String thread;
	private String board;

	/**
	 * View that received the last click; null until onClick runs, and every later step takes its
	 * context from it.
	 */
	private View owner = null;

	private boolean allow_previous = false;
	private boolean force_previous = false;
	private boolean allow_answears = false;
	private boolean force_answears = false;
	
	/**
	 * Id returned by the net service for the network request; stays 0 until a fetch reaches the
	 * network.
	 */
	private int req_id = 0;

	public PostRefSpan(int post_num, String thread_num, String board_str, String post_tag, boolean external)
	{
		this(post_num, thread_num, board_str, post_tag, external, TYPE_ALLOW_ALL);
	}

	public PostRefSpan(int post_num, String thread_num, String board_str, String post_tag, boolean external, int type)
	{
		super();
		number = post_num;
		thread = thread_num;
		board = board_str;
		tag = post_tag;
		is_external = external;
		// A force bit also sets the matching allow flag, e.g. type 2 gives allow_previous and
		// force_previous true but allow_answears false.
		allow_previous = (type & TYPE_FORCE_PREVIOUS) != 0 || (type & TYPE_ALLOW_PREVIOUS) != 0;
		allow_answears = (type & TYPE_FORCE_ANSWEARS) != 0 || (type & TYPE_ALLOW_ANSWEARS) != 0;
		
		force_previous = (type & TYPE_FORCE_PREVIOUS) != 0;
		force_answears = (type & TYPE_FORCE_ANSWEARS) != 0;
	}

	public boolean isExternal()
	{
		return is_external;
	}

	public int getNum()
	{
		return number;
	}

	public String getThread()
	{
		return thread;
	}

	public String getBoard()
	{
		return board;
	}

	public String getTag()
	{
		return tag;
	}

	public void setTag(String t)
	{
		tag = t;
	}

	@Override
	public void onClick(View v)
	{
		owner = v;
		// A null view makes the click do nothing and leaves owner null.
		if (owner == null)
			return;

		lockText();

		if (is_external)
		{
			getExternalPostConstructor().fetch();
		}
		else
		{
			PonyachReaderUtils.PostsContainer parent = ((PonyachReaderActivity) owner.getContext()).getPostsContainer(number, thread, board, tag);
			PonyachReaderUtils.PostStorage p = parent.getChildAt(number);
			// A post the container does not hold is fetched as if it were external.
			if (p == null)
			{
				getExternalPostConstructor().fetch();
			}
			else
			{
				p.selected = true;
				TreeSet<Integer> set = p.set;
				Vector<PonyachReaderUtils.PostStorage> posts_tree = new Vector<PonyachReaderUtils.PostStorage>(10);
				SharedPreferences preps = PreferenceManager.getDefaultSharedPreferences(v.getContext());
				// The defaults differ: previous posts stay off unless their preference is set, and
				// answers stay on unless theirs is cleared. A force flag bypasses the preference.
				// With TYPE_ALLOW_ALL and no stored preferences, the dialog gets only the post and
				// its answers.
				boolean pre_posts = force_previous || (allow_previous && preps.getBoolean(v.getContext().getString(R.string.pref_postdialog_pre_key), false));
				boolean ans_posts = force_answears || (allow_answears && preps.getBoolean(v.getContext().getString(R.string.pref_postdialog_ans_key), true));
				if(pre_posts)
				{
					// The set is a TreeSet, so earlier posts come in ascending number order.
					// Numbers the container does not hold are skipped. The dialog order is earlier
					// posts, then the post, then its answers.
					for (int num : set)
					{
						PonyachReaderUtils.PostStorage cur_post = parent.getChildAt(num);
						if (cur_post != null)
							posts_tree.add(cur_post);
					}
				}
				//add the referenced post itself
				posts_tree.add(p);
				if(ans_posts)
				{
					for (PonyachReaderUtils.PostStorage ans : parent.findAnswears(number))
						posts_tree.add(ans);
				}
				
				// The fragment tag is "PostTreeTag" plus the post number, so a click on post 42
				// uses "PostTreeTag42".
				new PostTreeDialog().show(((PonyachReaderActivity) owner.getContext()).getSupportFragmentManager(), "PostTreeTag" + number, posts_tree, number, thread, board, tag);
			}
		}
	}

	/**
	 * A new fetcher is made for each call; all of them read the span's fields.
	 */
	private SinglePostFetchStandartApi getExternalPostConstructor()
	{
		return new SinglePostFetchStandartApi();
	}

	/**
	 * Runs at garbage collection. When a view was clicked and its activity is not finishing, the
	 * net service is asked to cancel the request stored in req_id.
	 */
	@Override
	public void finalize()
	{
		// kill async task
		try
		{
			super.finalize();
		}
		catch (Throwable t)
		{}

		if (owner == null)
			return;

		PonyachReaderActivity activ = (PonyachReaderActivity) owner.getContext();
		if (activ == null)
			return;

		if (activ.isFinishing())
			return;

		activ.getNetService().cancelRequestById(req_id);
	}

	private void lockText()
	{
		// Only a BoardPostText owner is told of the click; other views are left alone.
		if (owner == null || !(owner instanceof BoardPostText))
			return;

		((BoardPostText) owner).spanClicked();
	}

	/**
	 * Loads a single post from the cache or the network. As the network listener it receives the
	 * answer, and as a Runnable it handles that answer on the UI thread, with doc holding the
	 * document between the two.
	 */
	class SinglePostFetchStandartApi implements PonyachReaderUtils.DocumentArrivedListener, Runnable
	{
		public static final String PATH_SINGLE_POST = "read.php";

		private Document doc;

		public SinglePostFetchStandartApi()
		{}

		public void fetch()
		{
			PonyachReaderUtils.PostSaver cached = null;
			try
			{
				ThreadsDBHandler cache = ((PonyachReaderApplication) ((Activity) owner.getContext()).getApplication()).getThreadCache();
				// Only a post the cache reports as full is used. Any exception, including a thread
				// string that is not a number, is logged and the fetch falls through to the
				// network.
				if (cache.isPostFull(board, Integer.parseInt(thread), number))
					cached = cache.getPost(board, Integer.parseInt(thread), number);
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, "Fail getting post from cache.");
			}

			if (cached != null)
			{
				final Vector<PonyachReaderUtils.PostStorage> posts_tree = new Vector<PonyachReaderUtils.PostStorage>();
				posts_tree.add(PonyachReaderUtils.makePostFromCached(cached, board, Integer.parseInt(thread), tag, owner.getContext()));

				((PonyachReaderActivity) owner.getContext()).runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						new PostTreeDialog().show(((PonyachReaderActivity) owner.getContext()).getSupportFragmentManager(), "PostTreeTag" + number, posts_tree, number, thread, board, tag);
					}
				});
			}
			else
			{
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("b", board);
				params.put("t", thread);
				params.put("p", number + "");
				// The query names board, thread and post, plus a "single" key with an empty value.
				params.put("single", "");

				// This fetcher is the listener, so the answer comes back through DocumentArrived
				// or FailToGetDocument.
				req_id = ((PonyachReaderActivity) owner.getContext()).getNetService().asyncHttpGetPony(this, PATH_SINGLE_POST, params, ((PonyachReaderActivity) owner.getContext()).getPonyachReaderApplication().getForegroundPriority(), false);

				if (owner != null)
				{
					Toast.makeText(owner.getContext(), R.string.post_fetch_start, Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		public void DocumentArrived(Document d, String url)
		{
			// The document is parked in doc because run, which builds views, must execute on the
			// UI thread.
			doc = d;
			((PonyachReaderActivity) owner.getContext()).runOnUiThread(this);
		}

		@Override
		public void FailToGetDocument(String url)
		{
			((PonyachReaderActivity) owner.getContext()).runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(owner.getContext(), R.string.server_answer_fail, Toast.LENGTH_SHORT).show();
				}
			});
		}

		@Override
		public void run()
		{
			// On each early exit doc is cleared so the document is not kept, and nothing is shown
			// for a gone or finishing activity.
			if (owner == null)
			{
				doc = null;
				return;
			}

			final PonyachReaderActivity activ = (PonyachReaderActivity) owner.getContext();
			if (activ == null || activ.isFinishing())
			{
				doc = null;
				return;
			}

			// An invalid answer, or one without any .pstnode, shows the server-failure toast.
			if (!PonyachReaderUtils.isDocumentValid(doc))
			{
				errorParsing();
				return;
			}

			Elements posts = doc.select(".pstnode");
			if (posts.isEmpty())
			{
				errorParsing();
				return;
			}

			final PonyachReaderUtils.PostSaver savePost = new PonyachReaderUtils.PostSaver();
			final Element p = posts.first();
			// sticky posts are marked by an anchor named "s"
			final Element s = doc.select("a[name]").first();
			// Only the first named anchor in the whole document is checked. The next argument is
			// true when the board is "pa" in any letter case.
			PonyachReaderUtils.PostStorage single_post = PonyachReaderUtils.parsePost(p, s.attr("name").equalsIgnoreCase("s"), 
					board.equalsIgnoreCase("pa"), board, tag, Integer.parseInt(thread), owner.getContext(), savePost);
			if (single_post == null)
			{
				// A failed post parse shows a different toast from a bad server answer.
				Toast.makeText(owner.getContext(), R.string.post_fetch_fail, Toast.LENGTH_SHORT).show();
				doc = null;
				return;
			}
			// The saver gets the parsed post so that savePosts can write it.
			savePost.store = single_post;

			// now save this post to cache, if it is already cached
			ThreadsDBHandler cache = null;
			try
			{
				cache = ((PonyachReaderApplication) ((Activity) owner.getContext()).getApplication()).getThreadCache();
				if (cache.getPost(board, Integer.parseInt(thread), number) != null)
				{
					ArrayList<PonyachReaderUtils.PostSaver> posts_save = new ArrayList<PonyachReaderUtils.PostSaver>();
					posts_save.add(savePost);
					// A one-element list is saved. Any failure is only logged, so the dialog is
					// still shown.
					cache.savePosts(posts_save, board, Integer.parseInt(thread));
				}
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, "Fail to save post to cache.");
			}

			// now show post tree dialog
			Vector<PonyachReaderUtils.PostStorage> posts_tree = new Vector<PonyachReaderUtils.PostStorage>();
			posts_tree.add(single_post);

			new PostTreeDialog().show(((PonyachReaderActivity) owner.getContext()).getSupportFragmentManager(), "PostTreeTag" + number, posts_tree, number, thread, board, tag);

			doc = null;
		}

		/**
		 * Shows the server-failure toast and drops the stored document.
		 */
		private void errorParsing()
		{
			Toast.makeText(owner.getContext(), R.string.server_answer_fail, Toast.LENGTH_SHORT).show();
			doc = null;
		}
	}
}
