/*
 * Shows one board thread as a list of posts and keeps it current. Posts come from one of three
 * places: the local thread cache when the network service first connects, a fetched page parsed by
 * ThreadConstructorStandartApi, or the saved instance state. Later refreshes run through onUpdate.
 * It first takes newer cached posts, then asks the server for posts after the last known id, and
 * ThreadUpdaterStandartApi handles the reply. Each path that adds posts to an existing list goes
 * through tryAddUpdatePosts on the UI thread. The is_initted flag gates that appending, the update
 * on resume and the position saving on stop.
 */
package org.oblavo.ponyach;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.jsoup.nodes.Document;
import org.oblavo.ponyach.PonyachReaderUtils.PostSaver;
import org.oblavo.ponyach.PonyachReaderUtils.PostStorage;
import org.oblavo.ponyach.PonyachReaderUtils.PostsContainer;
import org.oblavo.ponyach.PonyachReaderUtils.ThreadsUpdateListener;
import org.oblavo.ponyach.net.PonyachReaderNetService;
import org.oblavo.ponyach.view.BoardPost;
import org.oblavo.ponyach.view.BoardPostText;
import org.oblavo.ponyach.view.ThreadTab;

public class PonyachReaderThread extends PonyachReaderFragment implements ThreadsUpdateListener 
{
	/**
	 * Bundle keys: the posts key holds the adapter's ArrayList, saved as a Serializable in
	 * onSaveInstanceState and read back in onActivityCreated; the thread key holds thread_num.
	 */
	public static final String BUNDLE_POSTS_ARRAY = "ponyach_reader_fragment_bundle_posts_array";
	public static final String BUNDLE_CURRENT_THREAD = "ponyach_reader_fragment_bundle_thread";
	
	/**
	 * Builds the list from a fully fetched thread page; getThreadConstructor supplies it for the
	 * first server fetch in onServiceConnected.
	 */
	class ThreadConstructorStandartApi implements PonyachReaderUtils.AbstractConstructor
	{
		@Override
		public void construct(Document doc) {
			TextView v;
			
			// A second construct call only ends the update, so a page that arrives after the list
			// is initialised never replaces it.
			if (is_initted)
			{
				Log.w(getPonyachReaderActivity().getTag(),getTag() + "Trying to reinit thread.");
				endUpdate();
				return;
			}
			
			// Set before the activity check, so even a construct that bails out because the
			// fragment is detached uses up the single allowed init.
			is_initted = true;
			
			if (getActivity() == null)
			{
				endUpdate();
				return;
			}
			
			// When an adapter already exists, its header and footer were added earlier, and the
			// parsed posts replace the adapter's list contents in place.
			final boolean is_adapter_set = (getListAdapter() == null) ? false : true;
			
			PonyachReaderUtils.handleCaptchaServerId(doc,getPonyachReaderActivity());
			
			if (!is_adapter_set)
			{			
				// Two separate views are built from the page's board list because one View can
				// have only one parent, so it cannot be both header and footer.
				v = PonyachReaderUtils.handleBoardsFromPage(doc,getPonyachReaderActivity(),PonyachReaderThread.this,true);
				TextView v2 = PonyachReaderUtils.handleBoardsFromPage(doc,getPonyachReaderActivity(),PonyachReaderThread.this,true);
				// Failures to add the header or footer are logged, not thrown, so the posts still
				// load.
				try 
				{
					getListView().addHeaderView(v);
					getListView().addFooterView(v2);
				} catch (Exception e) {
					Log.e(getPonyachReaderActivity().getTag(),getTag() + " Failed to add header or footer view on construct. " + e.getMessage()); 
				}
			}
			
            // A page with no form is treated as unparseable: the user is told, and the hosting
            // activity is closed.
            if (doc.select("form").isEmpty())
            {
            	Toast.makeText(getActivity(), "Не удалось разобрать страницу", Toast.LENGTH_SHORT).show();
            	endUpdate();
            	getActivity().finish();
            }
            else
            {
            	// The content provider turns the document into posts for this board and
            	// thread_num, tagged with this fragment's tag.
            	ArrayList<PostStorage> array = getPonyachReaderActivity().getPonyachReaderApplication().getContentProvider().constructThread(doc, getCurrentBoard(), thread_num, getTag());
            	
				if (is_adapter_set)
				{
					List<PostStorage> current = ((PonyAdapter)getListAdapter()).getArray();
					current.clear();
					current.addAll(array);
				}
				else
				{
					setListAdapter(new PonyAdapter(getActivity(),R.layout.post_st,array, current_board, getPonyachReaderActivity().getPonyachReaderApplication().getPriority(PonyachReaderThread.this) ,getTag()));
				}
				
				getListView().setFastScrollEnabled(true);
				((PonyAdapter)getListAdapter()).notifyDataSetChanged();
				// Opens the list at the newest post.
				getListView().setSelection(getListAdapter().getCount()-1);
					
				endUpdate();
				// With normal transcript mode the list follows new rows only when it is already
				// scrolled to the bottom.
				getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
				getListView().setStackFromBottom(false);
            }

		}

		@Override
		public void onFailToGet() {
			endUpdate();
		}
	}
	
	class ThreadConstructorMobileApi implements PonyachReaderUtils.AbstractConstructor
	{
		
		public void construct(Document doc) {
		}

		@Override
		public void onFailToGet() {
		}
	}
	
	/**
	 * Handles the server's reply to the incremental request that onUpdate builds.
	 */
	class ThreadUpdaterStandartApi implements PonyachReaderUtils.AbstractConstructor
	{

		@Override
		public void construct(Document doc) 
		{
			// The reply can arrive after the activity is gone or finishing; the update is then
			// closed without touching the UI.
			if (getPonyachReaderActivity() == null || getPonyachReaderActivity().isFinishing())
			{
				endUpdate();
	    		return;
			}
	
	            ArrayList<PostStorage> posts = getPonyachReaderActivity().getPonyachReaderApplication().getContentProvider().updateThread(doc, getCurrentBoard(), thread_num, getTag());
	            
	            // toast_no_posts is true only for a refresh started from the menu, so automatic
	            // refreshes stay silent when nothing is new.
	            if (posts  != null && !posts.isEmpty()) tryAddUpdatePosts(posts);
                else if (toast_no_posts) Toast.makeText(getActivity(),R.string.update_no_messages, Toast.LENGTH_SHORT).show(); 
	            
	            endUpdate();
		}
		

		@Override
		public void onFailToGet() {
			if (toast_no_posts) Toast.makeText(getActivity(),R.string.update_on_fail, Toast.LENGTH_SHORT).show();
			endUpdate();
		}
		
	}
	
	/**
	 * Together with current_board, forms the cache lookup and the preference key "board/thread"
	 * used for the saved scroll position.
	 */
	private int thread_num;
	/**
	 * Set by the menu refresh and cleared in onEndUpdate after every update.
	 */
	private boolean toast_no_posts = false;
	/**
	 * Becomes true once posts are shown from the parsed page, the saved state or the cache.
	 */
	private boolean is_initted = false;
	
	/**
	 * No-argument form used when the framework recreates the fragment; board and thread then come
	 * from the bundle in onCreate.
	 */
	public PonyachReaderThread() 
	{
		
	}
	
	public PonyachReaderThread(String board, int thread) 
	{
		super(board);
		this.thread_num = thread;
	}

	/**
	 * Content provider callback; it ignores other threads and null or empty lists. Posts are
	 * retagged with this fragment's tag before they are appended, then the matching tab's new-post
	 * count is reset.
	 */
	public void onThreadUpdated(String board, int thread,final List<PostStorage> array)
	{
		if (board.equals(getCurrentBoard()) && thread == thread_num && array != null && !array.isEmpty())
		{
			for (PostStorage post : array) PonyachReaderUtils.resetTag(post,getTag());
			
			tryAddUpdatePosts(array);

            getActivity().runOnUiThread(new Runnable() 
            {
				
				@Override
				public void run() 
				{
					// The Handler is created inside runOnUiThread, so it is bound to the main
					// looper, and the tab scan is deferred to a later pass of the UI message loop.
					Handler posting = new Handler();
					posting.post(new Runnable() 
					{

						@Override
						public void run() 
						{
							LinearLayout layout = getPonyachReaderActivity().getTabHost();
							View v;
							ThreadTab tab;
							
							for (int i=0; i<layout.getChildCount(); i++)
							{
								v = layout.getChildAt(i);
								if (v instanceof ThreadTab)
								{
									tab = (ThreadTab)v;
									if (tab.getBoard().equals(getCurrentBoard()) && tab.getThread() == thread_num) tab.resetNewPosts();
								}
							}
						}
					});
				}
			});
		}
	}
	
	/**
	 * Appends only posts whose id exceeds the adapter's last id, raising that bound as it goes.
	 * Example: the last id is 100 and the input is 99, 101, 101, 103, so only 101 and 103 are
	 * added. It reads the adapter's last item, so the adapter must not be empty. Before init it
	 * does nothing.
	 */
	protected void tryAddUpdatePosts(final List<PostStorage> posts)
	{
		if (is_initted)	getActivity().runOnUiThread(new Runnable() 
	    {
			
			@Override
			public void run() 
			{	
				// On the back stack the view is gone; onResume fetches these from the cache.
				if (getView() == null) return;
				PonyAdapter adapter = (PonyAdapter) getListAdapter();
				boolean added = false;
				int last_post = adapter.getItem(adapter.getCount()-1).id;
	            
	            for (PostStorage post : posts) if (post.id > last_post) 
	            	{
	            		added = true;
	            		adapter.add(post) ;
	            		last_post = post.id;
	            	}
	            if (added)
	            {	
	            	// Before the refresh, collects the numbers of on-screen posts whose text is in
	            	// full mode and passes them to freezePosts; off-screen rows are not checked.
	            	Vector<Integer> fr_posts = new Vector<Integer>();
	            	ListView list = getListView();
	            	View txt;
	            	
	            	for (int i=0; i<list.getChildCount(); i++)
        			{
	            		txt = list.getChildAt(i).findViewById(R.id.postText);
	            		if (txt!=null && ((BoardPostText)txt).isFullMode()) fr_posts.add(((BoardPost)list.getChildAt(i).findViewById(R.id.postPost)).getNum());
        			}
	            	adapter.freezePosts(fr_posts);
	            	adapter.notifyDataSetChanged();
	            }
			}
		});
	}
	
	/**
	 * Board and thread are restored before the fragment registers as a listener, so after
	 * recreation onThreadUpdated matches the right thread.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
	    if (savedInstanceState != null)
        {
        	current_board = savedInstanceState.getString(BUNDLE_CURRENT_BOARD);
        	thread_num = savedInstanceState.getInt(BUNDLE_CURRENT_THREAD);
        }

		getPonyachReaderActivity().getPonyachReaderApplication().getContentProvider().addThreadsUpdateListener(this);

	}
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState)
	{	
		super.onActivityCreated(savedInstanceState);
		
        // BUNDLE_FAKE marks state saved while no adapter existed; in that case nothing is restored
        // here and is_initted stays false.
        if (savedInstanceState != null && !savedInstanceState.getBoolean(BUNDLE_FAKE,false))
        {
        	ArrayList<PostStorage> store = (ArrayList<PostStorage>)savedInstanceState.getSerializable(BUNDLE_POSTS_ARRAY);
        	setHeaderFooter(getListView());
        	setListAdapter(new PonyAdapter(getActivity(),R.layout.post_st,store, current_board, getPonyachReaderActivity().getPonyachReaderApplication().getPriority(this),getTag()));
		    getListView().setFastScrollEnabled(true);
		    ((PonyAdapter)getListAdapter()).notifyDataSetChanged();
        	endUpdate();
        	is_initted = true;
        }	
	}
	
	@Override
	public void onServiceConnected(PonyachReaderNetService service,boolean first)
	{
		super.onServiceConnected(service,first);
		
		// Only the first connection loads posts. A cached thread is shown at once; otherwise the
		// page is fetched.
		if (first)
		{
			ThreadsDBHandler cache = ((PonyachReaderApplication)getActivity().getApplication()).getThreadCache();
			ArrayList<PostSaver> save = cache.getThread(current_board, thread_num);
			
			if (save != null && save.size() > 0)
			{
				setHeaderFooter(getListView());
				ArrayList<PostStorage> store = PonyachReaderUtils.makePostsFromCached(save, current_board, thread_num,getTag(),getActivity());
				setListAdapter(new PonyAdapter(getActivity(),R.layout.post_st,store, current_board, getPonyachReaderActivity().getPonyachReaderApplication().getPriority(this),getTag()));
			    getListView().setFastScrollEnabled(true);
			    ((PonyAdapter)getListAdapter()).notifyDataSetChanged(); 
			    
			    SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.saved_private_prefs), Context.MODE_PRIVATE);
			    SharedPreferences default_prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			    // When the position preference is on (the default), the first visible position
			    // that onStop saved is restored; for board b and thread 42 the key is "b/42".
			    // Otherwise the list opens at the newest post.
			    if (default_prefs.getBoolean(getActivity().getString(R.string.pref_thread_position_key), true))
			    {
			    	int save_position = prefs.getInt(current_board + "/" + thread_num, -1);
			    	
			    	// A missing key yields -1, which fails the >= 0 test and falls back to the
			    	// last row.
			    	if (save_position >= 0 && save_position-1 <= store.size()) getListView().setSelection(save_position);
			    	else  getListView().setSelection(getListAdapter().getCount()-1);
			    }
			    else getListView().setSelection(getListAdapter().getCount()-1);
			    
			    // Ends the update for the cache load and starts a new one right away to look for
			    // newer posts.
			    endUpdate();
			    beginUpdate();
			    
			    // For a favourite thread, reports the id of the last cached post to the content
			    // provider.
			    if (isInFavorites()) getPonyachReaderActivity().getPonyachReaderApplication().getContentProvider().notifyThreadLastPost(getCurrentBoard(),thread_num,save.get(save.size()-1).store.id);
			    is_initted = true;
			}
			else
			{
				// not in the cache, get from server
				asyncHttpGetPony(((PonyachReaderPage)getActivity()).getPageFetcher(getThreadConstructor()), PonyachReaderUtils.getThreadPath(current_board, "" + thread_num, getPonyachApi()),null,false);
			}
		}	
	}
	
	/**
	 * Deselects every tab, then selects the tab for this board and thread and clears its new-post
	 * count.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		PonyachReaderActivity activ = getPonyachReaderActivity();
		activ.deselectAllTabs();
		
		LinearLayout layout = activ.getTabHost();
		View v;
		ThreadTab tab;
		
		for (int i=0; i<layout.getChildCount(); i++)
		{
			v = layout.getChildAt(i);
			if (v instanceof ThreadTab)
			{
				tab = (ThreadTab)v;
				if (tab.getBoard().equals(getCurrentBoard()) && tab.getThread() == thread_num)
				{
					tab.select();
					tab.resetNewPosts();
				}
			}
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Each time the fragment returns to the foreground after init, an update starts.
		if (is_initted) beginUpdate();
	}
	
	@Override
	public void onStop()
	{		
		super.onStop();
		// Saves the first visible position under the "board/thread" key that onServiceConnected
		// reads back. It skips this before init or without an adapter. commit writes
		// synchronously.
		if (!is_initted) return;
		
		final ListView list = getListView();
		if (list == null || list.getAdapter() == null) return;
		
		SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.saved_private_prefs), Context.MODE_PRIVATE);  
	    SharedPreferences.Editor edit = prefs.edit();
	    edit.putInt(current_board + "/" + thread_num, list.getFirstVisiblePosition());
	    edit.commit();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		getPonyachReaderActivity().getPonyachReaderApplication().getContentProvider().removeThreadsUpdateListener(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		setHasOptionsMenu(true);
		View v = super.onCreateView(inflater, container,savedInstanceState);

			// When the fragment comes back from the back stack without a bundle, the rebuilt list
			// view needs its header and footer again.
			if (savedInstanceState == null && recreated_from_stack)
			{
	        	setHeaderFooter((ListView) v.findViewById(android.R.id.list));
	        	((ListView) v.findViewById(android.R.id.list)).setFastScrollEnabled(true);
	        }
		
		return v;
	}
	
	
	/**
	 * Builds the header and footer from the activity's board vector instead of a page; used when
	 * posts come from the cache or the saved state.
	 */
	protected void setHeaderFooter(ListView v)
	{
		TextView v2 = PonyachReaderUtils.makeBoardsFromVector(getPonyachReaderActivity().getBoardVector(),getPonyachReaderActivity(),this,true);
		TextView v3 = PonyachReaderUtils.makeBoardsFromVector(getPonyachReaderActivity().getBoardVector(),getPonyachReaderActivity(),this,true);
		
		try 
		{
			v.addHeaderView(v2);
			v.addFooterView(v3);
		} catch (Exception e) {
			Log.e(getPonyachReaderActivity().getTag(),getTag() + " Failed to add header or footer view. " + e.getMessage());
		} 
	}

	/**
	 * Ignores its arguments and wraps the adapter's current post list.
	 */
	@Override
	public PostsContainer getPostsContainer(int number, String thread, String board)
	{
		return new AdaptedConteiner(((PonyAdapter)getListAdapter()).getArray());
	}

	/**
	 * Automatic refresh happens only when the renew preference is on (default off) and the thread
	 * is not a favourite.
	 */
	@Override
	public boolean needUpdate() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		return (prefs.getBoolean(getString(R.string.pref_threadrenew_key),false) && !isInFavorites());
	}

	/**
	 * Works in two steps. First it appends cached posts newer than the last shown one. Then it
	 * asks the server for posts after the newest id now known, sending the first post's id as
	 * threadid. Example: the list ends at 200 and the cache holds 201 to 205, so those five are
	 * appended and the request says after=205.
	 */
	@Override
	public void onUpdate() {
		PonyAdapter adapter = ((PonyAdapter)getListAdapter());
		int last_post = adapter.getArray().get(adapter.getArray().size()-1).id;
		
		ThreadsDBHandler cache = ((PonyachReaderApplication)getActivity().getApplication()).getThreadCache();
		ArrayList<PostSaver> save = cache.getNextPosts(current_board, thread_num, last_post);

		if (save != null && save.size() > 0)
		{
			tryAddUpdatePosts(PonyachReaderUtils.makePostsFromCached(save, current_board, thread_num,getTag(),getActivity()));
			last_post = save.get(save.size()-1).store.id;
		}
		
			HashMap<String,String> map = new HashMap<String,String>();
			
			map.put("after",last_post + "");
			map.put("board",getCurrentBoard());
			map.put("threadid",adapter.getArray().get(0).id +"");
			
			asyncHttpGetPony(((PonyachReaderPage)getActivity()).getPageFetcher(getThreadUpdater()),PonyachReaderUtils.getUpdatePath(getPonyachApi()),map,false);

	}
	
	@Override
	protected void onEndUpdate()
	{
		// Clears the manual-refresh flag after every update, so a later automatic update shows no
		// toast.
		toast_no_posts = false;
	}
	
	protected PonyachReaderUtils.AbstractConstructor getThreadConstructor()
	{
		return new ThreadConstructorStandartApi();
	}
	
	protected PonyachReaderUtils.AbstractConstructor getThreadUpdater()
	{
		return new ThreadUpdaterStandartApi();
	}
	
	public int getThread()
	{
		return thread_num;
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState)  
    {
        super.onSaveInstanceState(outState);
        
        // A bundle held by the base class is copied as is, in place of the current state.
        if (getSavedBundle() != null)
        {
        	outState.putAll(getSavedBundle());
        }
        else
        {
	        outState.putString(BUNDLE_CURRENT_BOARD, getCurrentBoard());
	        outState.putInt(BUNDLE_CURRENT_THREAD,thread_num);
	        
			// With no adapter, BUNDLE_FAKE tells onActivityCreated to skip the restore. The cast
			// assumes the adapter's list is an ArrayList.
			if (getListAdapter() == null) outState.putBoolean(BUNDLE_FAKE,true);
			else outState.putSerializable(BUNDLE_POSTS_ARRAY, ((ArrayList<PostStorage>)((PonyAdapter)getListAdapter()).getArray()));
        } 
    }
	
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{			
			menu.findItem(R.id.menu_new).setTitle(R.string.menu_new_post_title);
			MenuItem mfav = menu.findItem(R.id.menu_favorites); 
			mfav.setVisible(true);
	        if (isInFavorites()) 
	        {
	        	mfav.setIcon(R.drawable.rating_not_important);
	        	mfav.setTitle(R.string.menu_from_favorites_title);
	        }
	        else 
	        {
	        	mfav.setIcon(R.drawable.rating_important);
	        	mfav.setTitle(R.string.menu_to_favorites_title);
	        }  
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch(item.getItemId()) 
        {
            case R.id.menu_update:
            	// Makes this refresh report its outcome by toast.
            	toast_no_posts = true;
            	beginUpdate();
            	return false;
            case R.id.menu_new:
            	answerInThread();
                return true;
            // Toggles the favourite state and swaps the icon and title to match, using the same
            // pairs as onPrepareOptionsMenu.
            case R.id.menu_favorites:
            	if (!isInFavorites()) 
            	{
            		item.setIcon(R.drawable.rating_not_important);
            		item.setTitle(R.string.menu_from_favorites_title);
            		getPonyachReaderActivity().getPonyachReaderApplication().getContentProvider().addThread(getCurrentBoard(), thread_num);
            	}
            	else 
            	{
            		item.setIcon(R.drawable.rating_important);
            		item.setTitle(R.string.menu_to_favorites_title);
            		getPonyachReaderActivity().getPonyachReaderApplication().getContentProvider().removeThread(getCurrentBoard(), thread_num);
            	}   
                return false;
        }
        return false;
    }
	
	/**
	 * Opens the post dialog with its title string followed by the thread number.
	 */
	protected void answerInThread()
	{
		(new PostFragment()).show(getActivity().getSupportFragmentManager(), getActivity().getString(R.string.post_dialog_answear_in_thread)+thread_num, "", getPonyachReaderActivity().getRecaptchaServerId(),thread_num,getCurrentBoard(),getTag());
	}
	
	public boolean isInFavorites()
	{
		return getPonyachReaderActivity().getPonyachReaderApplication().getContentProvider().containsThread(getCurrentBoard(),thread_num);
	}

}
