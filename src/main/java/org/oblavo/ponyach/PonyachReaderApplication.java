/*
 * Binds the network service, tracks live reader activities and fragments in registration order,
 * and runs a periodic timer that refreshes whatever is in the foreground along with a list of
 * watched threads. Activities and fragments register through the onActivityCreated and
 * onFragmentActivityCreated hooks. Each then gets onServiceConnected, either at once or later when
 * the binding completes, with a first_init flag that is true only on its first delivery. Fragments
 * get rising priority numbers, which the net service uses to cancel their requests, while
 * background work draws falling numbers. The inner content provider saves watched threads to
 * private preferences, parses downloaded pages into posts, passes them to listeners and queues
 * them for a saver thread that writes them to the thread database and advances each thread's last
 * seen post.
 */
package org.oblavo.ponyach;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.annotation.ReportsCrashes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.oblavo.ponyach.PonyachReaderUtils.ActivityStorage;
import org.oblavo.ponyach.PonyachReaderUtils.DocumentArrivedListener;
import org.oblavo.ponyach.PonyachReaderUtils.FragmentStorage;
import org.oblavo.ponyach.PonyachReaderUtils.PostSaver;
import org.oblavo.ponyach.PonyachReaderUtils.PostStorage;
import org.oblavo.ponyach.PonyachReaderUtils.ThreadSaver;
import org.oblavo.ponyach.PonyachReaderUtils.ThreadStorage;
import org.oblavo.ponyach.PonyachReaderUtils.ThreadsStateListener;
import org.oblavo.ponyach.PonyachReaderUtils.ThreadsUpdateListener;
import org.oblavo.ponyach.net.ExternalStorageCache;
import org.oblavo.ponyach.net.PonyachReaderNetService;

import static org.oblavo.ponyach.PonyachReaderUtils.parsePost;

/**
 * ACRA crash reporting is set up by this annotation; onCreate then replaces the default senders
 * with a custom one.
 */
@ReportsCrashes(formKey = "ACRA_FORM_KEY_PLACEHOLDER")
public class PonyachReaderApplication extends Application {
	
	protected static final String LOG_TAG="PonyachReaderApplication";
	
	/**
	 * Registered activities in registration order; the last element counts as the foreground
	 * activity, and onLowMemory finishes all the others.
	 */
	protected Vector<ActivityStorage> activities = new Vector<ActivityStorage>(8);
	/**
	 * Registered fragments in registration order, each holding the priority id given when it was
	 * stored; the last element counts as the foreground fragment.
	 */
	protected Vector<FragmentStorage> fragments = new Vector<FragmentStorage>(8);
	/**
	 * Counters start equal and move apart: fragments and foreground requests take values above
	 * max_priority, background requests take values below min_priority. For example, two fragments
	 * and then one background request get 1, 2 and -1.
	 */
	protected int min_priority = 0, max_priority = min_priority;
	/**
	 * Null until onServiceConnected fires and again after a disconnect, so callers of
	 * getNetService must check for null.
	 */
	protected PonyachReaderNetService service = null;
	
	/**
	 * One hour (3,600,000 ms): the timer prunes old entries from the thread database at most this
	 * often.
	 */
	public static final long CACHE_SAVE_TIME = 1l * 60l * 60l * 1000l;
	/**
	 * Two minutes (120,000 ms): an update seen still running across timer ticks for longer than
	 * this is forced to end.
	 */
	public static final long MAX_UPDATE_TIME = 2l * 60l * 1000l;
	
	/**
	 * Order matters: crash reporting starts first so later failures get reported, and the thread
	 * database is created before the content provider, whose constructor reads it through
	 * initThread for each saved thread. The timer starts last because its task uses both.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		ACRA.init(this);
		// Default senders are dropped so reports go only to the sender installed on the next line.
		ACRA.getErrorReporter().removeAllReportSenders();
		ACRA.getErrorReporter().setReportSender(new HockeyAppReporter(this));
		// Sends any reports left over from earlier crashes.
		ErrorReporter.getInstance().checkReportsOnApplicationStart();
		makeImageAllow();
		connectToService();
		thread_cache = new ThreadsDBHandler(this);
		last_cache_save = System.currentTimeMillis();
		thread_provider = new PonyachContentProvider();
		setTimer();
	}
	
	/**
	 * Stops the timer first so no refresh runs during teardown, then flushes queued posts and the
	 * watched-thread list, prunes and closes the database, unbinds the service and signals the
	 * saver loop to stop.
	 */
	@Override
	public void onTerminate() {
		super.onTerminate();
		deleteTimer();
		thread_provider.saveThreads();
		thread_provider.save();
		thread_cache.deleteOldEntries(PonyachReaderUtils.getCacheLiveTime(this));
		thread_cache.close();
		disconnectService();
		// The saver loop reads this flag only after its current wait and one more saveThreads
		// pass.
		run_thread_saver = false;
		// A failure to get the external cache is logged and ignored so that termination completes.
		try{
			ExternalStorageCache.getCache(this).close();
		}catch (Exception e) {
			Log.w(LOG_TAG, "Cannot get cache : " + e.getMessage());
		}
	}
	
	/**
	 * Finishes every registered activity except the newest; with three registered, the first two
	 * are finished. The targets are copied into a separate list first, so the loop bounds are
	 * fixed before any activity starts closing.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (activities.size() > 1) {
			Vector<Activity> fin = new Vector<Activity>();
			for (int i = 0; i < activities.size() - 1; ++i) {
				fin.add(activities.elementAt(i).activity);
			}
			for (Activity act:fin) {
				act.finish();
			}
		}
		System.gc();
	}
	
	private void connectToService(){
		// BIND_AUTO_CREATE starts the service if needed; the result arrives later through
		// service_connector.
		bindService(new Intent(this, PonyachReaderNetService.class),service_connector,Context.BIND_AUTO_CREATE);
	}

	private void disconnectService(){
		// Unbinds only when a connection was received; service is cleared either way.
		if (service != null)
			unbindService(service_connector);
		service = null;
	}
	
	/**
	 * Receives binding callbacks and relays each one to every registered activity and fragment.
	 */
	private ServiceConnection service_connector = new ServiceConnection() {
				
       @Override
       public void onServiceConnected(ComponentName className, IBinder ponyservice) {
    	   service = ((PonyachReaderNetService.ServiceBinder)ponyservice).getService();
    	   // Each registrant sees first_init true on its first delivery only; the flag is then
    	   // cleared, so later reconnects report false.
    	   for (ActivityStorage act:activities) {
	   			act.activity.onServiceConnected(service,act.first_init);
	   			act.first_init = false;
	   		}
    	   for (FragmentStorage store:fragments) {
    		   store.fragment.onServiceConnected(service,store.first_init);
    		   store.first_init = false;
    	   }
       }

       @Override
       public void onServiceDisconnected(ComponentName className) {
    	    // The service is cleared before listeners are told, so a listener that calls
    	    // getNetService gets null.
    	    service = null;
    	    for (ActivityStorage act:activities) {
    	    	act.activity.onServiceDisconnected();
    	    }
    	    for (FragmentStorage store:fragments) {
    	    	store.fragment.onServiceDisconnected();
    	    }
       }
    };

    /**
     * Membership here and in the lookup helpers below is by reference identity, found by a linear
     * scan, so only the exact instance matches.
     */
    private boolean containsActivity(PonyachReaderActivity activ) {
   		for(ActivityStorage act:activities) {
   			if (act.activity == activ) {
   				return true;
   			}
   		}
   		return false;
   	}
 
   	private ActivityStorage getActivityStorage(PonyachReaderActivity activ) {
   		for(ActivityStorage act:activities) {
   			if (act.activity == activ) {
   				return act;
   			}
   		}
   		return null;
   	}
   	
   	/**
   	 * Appends the activity, making it the foreground one; an activity already stored keeps its
   	 * position and first_init state.
   	 */
   	private void storeActivity(PonyachReaderActivity activ) {
   		for(ActivityStorage act:activities) {
   			if (act.activity == activ) {
   				return;
   			}
   		}
   		activities.add(new ActivityStorage(activ));
   	}
   	
   	/**
   	 * Removes the first matching entry; unknown activities are ignored.
   	 */
   	private void forgetActivity(PonyachReaderActivity activ) {
   		ActivityStorage rem = null;
   		for(ActivityStorage act:activities) {
   			if (act.activity == activ) {
   				rem = act;
   				break;
   			}
   		}
   		if (rem != null) {
   			activities.remove(rem);
   		}
   	}
   	
   private boolean containsFragment(PonyachReaderFragment frag) {
  		for(FragmentStorage store:fragments) {
  			if (store.fragment == frag) {
  				return true;
  			}
  		}
  		return false;
  	}

  	private FragmentStorage getFragmentStorage(PonyachReaderFragment frag) {
  		for(FragmentStorage store:fragments) {
  			if (store.fragment == frag) {
  				return store;
  			}
  		}
  		return null;
  	}
  	
  	/**
  	 * New fragments take the next max_priority value, so later fragments outrank earlier ones. A
  	 * repeated call keeps the existing entry and id and uses up no number.
  	 */
  	private void storeFragment(PonyachReaderFragment frag) {
  		for(FragmentStorage store:fragments) {
  			if (store.fragment == frag) {
  				return;
  			}
  		}
  		fragments.add(new FragmentStorage(frag, ++max_priority));
  	}
  	
  	private void forgetFragment(PonyachReaderFragment frag) {
  		FragmentStorage rem = null;
  		for(FragmentStorage store:fragments) {
  			if (store.fragment == frag) {
  				rem = store;
  				break;
  			}
  		}
  		if (rem != null) {
  			fragments.remove(rem);
  		}
  	}
   	
   	public PonyachReaderNetService getNetService() {
   		return service;
   	}
   	
   	/**
   	 * Returns the id given in storeFragment, or the current min_priority for a fragment that is
   	 * not registered.
   	 */
   	public int getPriority(PonyachReaderFragment frag) {
  		for(FragmentStorage store:fragments) {
  			if (store.fragment == frag) {
  				return store.id;
  			}
  		}
  		return min_priority;
  	}
   	
  	/**
  	 * Matches by fragment tag, where null matches a null tag; if tags repeat, the earliest
  	 * registered match wins.
  	 */
  	public int getPriority(String tag) {
  		for(FragmentStorage store:fragments) {
  			if ((tag == null) ? (store.fragment.getTag() == null) : tag.equals(store.fragment.getTag())) {
  				return store.id;
  			}
  		}
  		return min_priority;
  	}
   	
   	/**
   	 * Each call hands out a new, lower number, for example -1 and then -2.
   	 */
   	public int getBackgroundPriority() {
   		return (--min_priority);
   	}
   	
    /**
     * Each call hands out a new, higher number from the same counter as fragment ids.
     */
    public int getForegroundPriority() {
        return (++max_priority);
    }
   	
    /**
     * Newest registered activity, or null if there are none.
     */
    public PonyachReaderActivity getForegroundActivity() {
    	return (activities.size() == 0)?(null):(activities.elementAt(activities.size()-1).activity);
    }
    
    public PonyachReaderFragment getForegroundFragment() {
    	return (fragments.size() == 0)?(null):(fragments.elementAt(fragments.size()-1).fragment);
    }
   	
    /**
     * If the service is already bound, the activity gets its callback here; otherwise it gets it
     * later from onServiceConnected.
     */
    public void onActivityCreated(PonyachReaderActivity activ) {
   		storeActivity(activ);
   		if (service != null) {
   			ActivityStorage act = getActivityStorage(activ);
   			activ.onServiceConnected(service,act.first_init);
   			act.first_init = false;
   		}	
   	}	
  	
  	/**
  	 * Once forgotten, the activity can no longer be picked as the foreground by the timer.
  	 */
  	public void onActivityDestroyed(PonyachReaderActivity activ) {
  		forgetActivity(activ);
  	}	
  	
  	/**
  	 * This hook and the other activity lifecycle hooks through onActivityRestarted are accepted
  	 * but do nothing.
  	 */
  	public void onActivityStarted(PonyachReaderActivity activ) {
  		return;
  	}
  	
  	public void onActivityStoped(PonyachReaderActivity activ) {
  		return;
  	}
  	
  	public void onActivityResumed(PonyachReaderActivity activ) {
  		return;
  	}
  	
  	public void onActivityPaused(PonyachReaderActivity activ) {
  		return;
  	}
  	
  	public void onActivityRestarted(PonyachReaderActivity activ) {
  		return;
  	}
  	
  	/**
  	 * Attach and detach are ignored; a fragment is registered only once its host activity is
  	 * created.
  	 */
  	public void onFragmentAttached(PonyachReaderFragment frag,Activity activity) {
  		return;
  	}
  	
  	public void onFragmentDetached(PonyachReaderFragment frag) {
  		return;
  	}
  	
  	/**
  	 * While the service is bound, need_init false suppresses the callback but still clears
  	 * first_init, so a later reconnect also reports false.
  	 */
  	public void onFragmentActivityCreated(PonyachReaderFragment frag,boolean need_init) {
  		storeFragment(frag);
   		if (service != null) {
   			FragmentStorage store = getFragmentStorage(frag);
   			if (need_init) {
   				frag.onServiceConnected(service,store.first_init);
   			}
   			store.first_init = false;
   		}
  	}
  	
  	public void onFragmentCreated(PonyachReaderFragment frag) {
  		return;
  	}
  	
  	/**
  	 * Requests tagged with the fragment's priority are cancelled before the entry is removed,
  	 * because after removal getPriority would return min_priority instead.
  	 */
  	public void onFragmentDestroyed(PonyachReaderFragment frag) {
   		if (service != null) {
  	    	service.cancelRequestByPriority(getPriority(frag));
  		}	
  		forgetFragment(frag);
  	}	
  	
  	public void onFragmentStarted(PonyachReaderFragment frag) {
  		return;
  	}
  	
  	public void onFragmentStoped(PonyachReaderFragment frag) {
  		return;
  	}
  	
  	public void onFragmentResumed(PonyachReaderFragment frag) {
  		return;
  	}
  	
  	public void onFragmentPaused(PonyachReaderFragment frag) {
  		return;
  	}
  	
	/**
	 * Single scheduler for periodic refresh, replaced whenever setTimer runs.
	 */
	private Timer timer = null;
	
	/* periodically refreshes the foreground activity/fragment and the watched threads */
	protected void setTimer() {
		// Cancelling any earlier timer keeps only one schedule active when preferences change.
		deleteTimer();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int renew_val = prefs.getInt(getString(R.string.pref_threadrenew_value), getResources().getInteger(R.integer.pref_threadnew_default));
		// The preference holds seconds, used as both the first delay and the period; for example,
		// 30 becomes 30,000 ms.
		renew_val = (renew_val * 1000);
		timer = new Timer();
		// Runs on the timer's own background thread, not the UI thread.
		timer.schedule(new TimerTask() {
			public void run() {
				// Rechecked on every tick so the Wi-Fi based image mode follows changes in Wi-Fi
				// state.
				makeImageAllow();
				PonyachReaderActivity activ = getForegroundActivity();
				// Starts a new update only if the foreground activity is not finishing, wants an
				// update and has none running.
				if ((activ != null) && (!activ.isFinishing()) && (activ.needUpdate()) && (!activ.isUpdating())) {
					activ.beginUpdate();
				}
				
				PonyachReaderFragment frg = getForegroundFragment();
				if ((frg != null) && (frg.isResumed()) && (frg.needUpdate())) {
					if (!frg.isUpdating()) {
						frg.beginUpdate();
						getFragmentStorage(frg).last_update_decline = -1;
					} else {
						FragmentStorage str = getFragmentStorage(frg);
						if (str != null) {
							// The first tick that finds the fragment still updating records a
							// timestamp, and a later tick more than MAX_UPDATE_TIME after it
							// forces endUpdate. With a 30 s period, the stuck update ends on the
							// fifth tick after the recording one (150 s > 120 s).
							if (str.last_update_decline < 0) {
								str.last_update_decline = System.currentTimeMillis();
							} else if ((System.currentTimeMillis() - str.last_update_decline) > MAX_UPDATE_TIME) {
								str.fragment.endUpdate();
								str.last_update_decline = -1;
							}
						} else {
							Log.e(LOG_TAG, "Error getting fragment storage.");
						}
					}
				}
				// Watched threads are refreshed on every tick, whatever is in the foreground.
				thread_provider.beginUpdate();
				// Pruning is limited to once per CACHE_SAVE_TIME even though the timer fires more
				// often.
				if ((last_cache_save + CACHE_SAVE_TIME) < System.currentTimeMillis()) {
					thread_cache.deleteOldEntries(PonyachReaderUtils.getCacheLiveTime(PonyachReaderApplication.this));
					last_cache_save = System.currentTimeMillis();
				}
			}
		}, renew_val, renew_val);
	}
	
	/**
	 * Does nothing when there is no timer; purge drops the cancelled tasks.
	 */
	protected void deleteTimer() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}
	
	/**
	 * Restarts the timer so a new renew interval takes effect, then recomputes the image mode.
	 */
	public void onPreferencesChanged() {
		setTimer();
		makeImageAllow();
	}
	
	public String getPonyachApi() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return prefs.getString(getString(R.string.pref_api_key), getString(R.string.pref_api_default));
	}
	
	/**
	 * Static so loadImages can be read without an application reference; written by makeImageAllow
	 * from onCreate and from the timer thread.
	 */
	private static boolean allow_images = true;
	
	public void makeImageAllow() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String image_mode = prefs.getString(getString(R.string.pref_loadimg_key), getString(R.string.pref_loadimg_default));
		// Two fixed modes; any other value makes images depend on whether Wi-Fi is enabled, which
		// reflects the radio state rather than an active connection.
		if (image_mode.equals("allways")) {
			allow_images = true;
		} else if (image_mode.equals("never")) {
			allow_images = false;
		} else {
			try {
				allow_images = ((WifiManager)getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
			}catch (Exception e) {
				allow_images = false;
				Log.e(LOG_TAG, "Exception getting wifi service " + e.getMessage());
			}
		}
	}

	public static boolean loadImages() {
		return (allow_images);
	}
	
	protected PonyachContentProvider thread_provider;
	protected ThreadsDBHandler thread_cache;
	/**
	 * Volatile because the saver thread reads it while onTerminate clears it from another thread.
	 */
	protected volatile boolean run_thread_saver = true;
	/**
	 * Time of the last database prune, compared with CACHE_SAVE_TIME by the timer.
	 */
	private long last_cache_save = 0;
	
	public PonyachContentProvider getContentProvider() {
		return thread_provider;
	}
	
	public ThreadsDBHandler getThreadCache() {
		return thread_cache;
	}
	
   	/**
   	 * Holds the watched threads, their listeners and a queue of parsed posts waiting to be stored.
   	 * It is an inner class, so it uses the application's preferences, database and net service
   	 * directly.
   	 */
   	public class PonyachContentProvider {

   		public static final String LOG_TAG = "PonyachReaderApplication";
   		/**
   		 * Start of a pending refusal to begin a new run, or -1 when there is none; drives the same
   		 * two-minute stall check the timer applies to fragments.
   		 */
   		private long last_update_decline = -1;
   		/**
   		 * Starts true, so the provider counts as busy until tryEndUpdate finds no thread updating.
   		 */
   		private boolean is_updating = true;
      	private Vector<ThreadStorage> threads = new Vector<ThreadStorage>(16);
      	/**
      	 * Parsed batches waiting for the saver thread; it is also the monitor the saver waits on
      	 * and producers notify.
      	 */
      	private LinkedBlockingQueue<ThreadSaver> threads_save = new LinkedBlockingQueue<ThreadSaver>();
  		private Vector<ThreadsUpdateListener> t_upd_listeners = new Vector<ThreadsUpdateListener>(8);
   		private Vector<ThreadsStateListener> t_state_listeners = new Vector<ThreadsStateListener>(8);
      	
      	/**
      	 * Restores watched threads from the string written by save, made of board/thread pairs
      	 * each ending with a colon; for example "b/123:pa/45:" gives two threads. split drops the
      	 * trailing empty piece.
      	 */
      	public PonyachContentProvider() {
      		SharedPreferences prefs = getSharedPreferences(getString(R.string.saved_private_prefs), MODE_PRIVATE);
      		String s_threads = prefs.getString(getString(R.string.saved_provider_threads), "");
      		if ((s_threads != null) && (s_threads.length() > 0)) {
      			Vector<String> each_thread = new Vector<String>(Arrays.asList(s_threads.split("\\:")));
      			for (String s:each_thread) {
      				// A malformed entry is logged and skipped without stopping the others.
      				try {
      					String[] arr = s.split("\\/");
      					addThread(arr[0], Integer.parseInt(arr[1]));
      				}catch (Exception e) {
      					Log.e(LOG_TAG, "Error getting favourite threads " + e.getMessage());
      				}
      			}
      		}
      		// The saver thread runs until run_thread_saver is cleared.
      		new Thread(new SaverThread()).start();
      	}
      	
      	/**
      	 * Wakes every ten seconds, or sooner when a batch is queued with notify, and then drains
      	 * the queue. The drain runs outside the lock, so producers are not held up by database
      	 * writes.
      	 */
      	class SaverThread implements Runnable {
      		@Override
      		public void run() {
      			while (run_thread_saver){
      				synchronized(threads_save) {
      					try {
   							threads_save.wait(10*1000l);
   						} catch (InterruptedException e) {}
      				}
      				saveThreads();
      			}
      		}
      	}
      	
      	/**
      	 * Rewrites the whole list on every call; commit writes synchronously.
      	 */
      	public void save() {
      		SharedPreferences prefs = getSharedPreferences(getString(R.string.saved_private_prefs), MODE_PRIVATE);
      		SharedPreferences.Editor editor = prefs.edit();
      		String s_threads = "";
      		for (ThreadStorage st:threads) {
      			s_threads += st.board + "/" + st.thread + ":";
      		}
      		editor.putString(getString(R.string.saved_provider_threads), s_threads);
      		editor.commit();
      	}
      	
   		/**
   		 * Parses an incremental update page: no post is treated as first, and the paint flag comes
   		 * from the board name alone. The returned list is the same one update listeners receive,
   		 * and the same posts are queued for storage.
   		 */
   		public ArrayList<PostStorage> updateThread(Document doc,String board,int thread,String tag) {
   			ArrayList<PostSaver> saver = new ArrayList<PostSaver>(16);
   			ArrayList<PostStorage> array = new ArrayList<PostStorage>(16);
   			Elements posts = doc.select(".pstnode");
   			for (Element post:posts) {
   				PostSaver save = new PostSaver();
   				PostStorage store = parsePost(post, false, board.equals("pa"), board, tag, thread,PonyachReaderApplication.this.getApplicationContext(), save);
   				// Posts the parser rejects are left out of both the returned list and the saved
   				// batch.
   				if (store != null) {
   					array.add(store);
   					save.store = store;
   					saver.add(save);
   				}
   			}
   			if (array.size() > 0) {
   				// Listeners run while the provider's lock is held, the same lock the listener add
   				// and remove methods take.
   				synchronized (this) {
   					for (ThreadsUpdateListener l:t_upd_listeners) {
   						l.onThreadUpdated(board, thread, array);
   					}
   				}
   			}
   			if (saver.size() > 0){
   				synchronized (threads_save) {
   					threads_save.add(new ThreadSaver(saver,thread,board));
   					threads_save.notify();
   				}
   			}
   			return array;
   		}
   		
   		/**
   		 * Parses a full thread page: the first .pstnode is flagged as the opening post, and the
   		 * paint flag depends on whether the page's first form has a Paint! button, so the page
   		 * must contain a form. Unlike updateThread, listeners are not notified; only the saver
   		 * queue gets the batch.
   		 */
   		public ArrayList<PostStorage> constructThread(Document doc,String board,int thread,String tag) {
   			boolean paint_pa = (!doc.select("form").first().select("input[value=Paint!]").isEmpty());
   			ArrayList<PostSaver> saver = new ArrayList<PostSaver>(512);
   			ArrayList<PostStorage> array = new ArrayList<PostStorage>(512);
   			Elements posts = doc.select(".pstnode");
   			for (Element post:posts) {
   				PostSaver save = new PostSaver();
   				PostStorage store = parsePost(post, posts.first()==post, paint_pa, board, tag, thread,PonyachReaderApplication.this.getApplicationContext(), save);
   				if (store != null) {
   					array.add(store);
   					save.store = store;
   					saver.add(save);
   				}
   			}
   			if (saver.size() > 0){
   				synchronized (threads_save) {
   					threads_save.add(new ThreadSaver(saver,thread,board));
   					threads_save.notify();
   				}
   			}
   			return array;
   		}
   		
   		public void notifyThreadLastPost(String board,int thread, int post) {
   			ThreadStorage store = getThread(board, thread);
   			// Only lowers last_post, so the next update asks for posts after the given number; a
   			// higher number is ignored.
   			if ((store != null) && (store.last_post > post)) {
   				store.last_post = post;
   			}
   		}
   		
   		/**
   		 * Duplicates are ignored, but the list is saved on every call. A new thread gets its
   		 * last_post from the database before listeners hear of it.
   		 */
   		public synchronized void addThread(String board, int thread) {
   			if (!containsThread(board, thread)) {
   				ThreadStorage st = new ThreadStorage(board, thread);
   				initThread(st);
   				threads.add(st);
   				for (ThreadsStateListener l:t_state_listeners) {
   					l.onThreadAdded(board, thread);
   				}
   			}
   			save();
   		}
   		
   		public synchronized void removeThread(String board,int thread){
   			// Listeners are told only if the thread was actually being watched.
   			ThreadStorage st = getThread(board, thread);
   			if (st != null) {
   				threads.remove(st);
   				for (ThreadsStateListener l:t_state_listeners) {
       				l.onThreadRemoved(board, thread);
       			}
   			}
   			save();
   		}
   			
   		public synchronized void removeAllThreads() {
   			Iterator<ThreadStorage> it = threads.iterator();
         	while (it.hasNext()) {
         		ThreadStorage store = it.next();
         		// Every state listener is told of each thread's removal before the list is
         		// cleared.
         		for (ThreadsStateListener l:t_state_listeners) {
           			l.onThreadRemoved(store.board, store.thread);
           		}
         	}
         	threads.clear();
         	save();
   		}
   		
   		public Vector<ThreadStorage> getThreads() {
   			// Returns a copy, so callers can iterate while the watched list changes.
   			return new Vector<ThreadStorage>(threads);
   		}
   		
   		public ThreadStorage getThread(String board,int thread) {
   			// Matches through ThreadStorage.equals against a probe built from board and thread.
   			ThreadStorage eq = new ThreadStorage(board, thread);
   			Iterator<ThreadStorage> it = threads.iterator();
   			ThreadStorage store = null;
         	while (it.hasNext()) {
         		store = it.next();
         		if (store.equals(eq)) {
         			return store;
         		}
         	}
         	return null;
   		}
   		
   		protected ThreadSaver getThreadToSave(String board,int thread) {
   			// Matches queued batches through ThreadSaver.equals against a probe whose array is
   			// null.
   			ThreadSaver eq = new ThreadSaver(null, thread, board);
   			Iterator<ThreadSaver> it = threads_save.iterator();
   			ThreadSaver store = null;
         	while (it.hasNext()) {
         		store = it.next();
         		if (store.equals(eq)) {
         			return store;
         		}
         	}
         	return null;
   		}
   		
   		public boolean containsThread(String board,int thread) {
   			return threads.contains(new ThreadStorage(board, thread));
   		}
   		
   		public synchronized void addThreadsUpdateListener(ThreadsUpdateListener listener) {
   			if (!t_upd_listeners.contains(listener)) {
   				t_upd_listeners.add(listener);
   			}
   		}
   		
   		public synchronized void removeThreadsUpdateListener(ThreadsUpdateListener listener) {
   			if (t_upd_listeners.contains(listener)) {
   				t_upd_listeners.remove(listener);
   			}
   		}
   		
   		public synchronized void removeAllThreadsUpdateListeners() {
   			t_upd_listeners.clear();
   		}
   		
   		/**
   		 * With init true, a newly added listener gets onThreadAdded for every watched thread so it
   		 * starts in step; a listener already registered gets nothing.
   		 */
   		public synchronized void addThreadsStateListener(ThreadsStateListener listener,boolean init) {
   			if (!t_state_listeners.contains(listener)) {
   				t_state_listeners.add(listener);
   				if (init) {
   					for (ThreadStorage store:threads) {
   						listener.onThreadAdded(store.board, store.thread);
   					}
   				}
   			}
   		}
   		
   		/**
   		 * With destroy true, a removed listener gets onThreadRemoved for every watched thread.
   		 */
   		public synchronized void removeThreadsStateListener(ThreadsStateListener listener,boolean destroy) {
   			if (t_state_listeners.contains(listener)) {
   				t_state_listeners.remove(listener);
   				if (destroy) {
        			for (ThreadStorage store:threads) {
        				listener.onThreadRemoved(store.board, store.thread);
        			}
        		}
   			}
   		}
   		
   		/**
   		 * With destroy true, each listener is told of every thread's removal before all listeners
   		 * are dropped.
   		 */
   		public synchronized void removeAllThreadsStateListeners(boolean destroy) {
   			if (destroy) {
        		for (ThreadsStateListener l:t_state_listeners) {
        			Iterator<ThreadStorage> it = threads.iterator();
                	while (it.hasNext()) {
                		ThreadStorage store = it.next();
                		l.onThreadRemoved(store.board, store.thread);
                	}
        		}
			}
   			t_state_listeners.clear();
   		}
   		
   		/**
   		 * Called on every timer tick. A run still in progress is left alone until it has been seen
   		 * running for more than MAX_UPDATE_TIME, then forced to end so the next tick can start
   		 * afresh; an idle provider starts a new run through onUpdate.
   		 */
   		public final void beginUpdate() {
   			// Checks first whether every per-thread request has finished, which can end the
   			// current run before the decision below.
   			tryEndUpdate();
   			if (is_updating) {
   				if (last_update_decline < 0) {
					last_update_decline = System.currentTimeMillis();
				} else if ((System.currentTimeMillis() - last_update_decline) > MAX_UPDATE_TIME) {
					endUpdate();
					last_update_decline = -1;
				}
   			} else {
   				is_updating = true;
   				onUpdate();
   			}
   		}
   		
   		public final void endUpdate() {
   			is_updating = false;
   		}
   		
   		/**
   		 * Ends the run only when no watched thread still has a request outstanding; each
   		 * ThreadUpdater calls it again when its response or failure arrives.
   		 */
   		public final void tryEndUpdate() {
   			if (is_updating) {
   				Iterator<ThreadStorage> it = threads.iterator();
   				while (it.hasNext()) {
	         		ThreadStorage thread = it.next();
	         		if (thread.is_updating) {
	         			return;
	         		}
	         	}
   				endUpdate();
   			}
   		}
   		
   		public final boolean isUpdating() {
   			return is_updating;
   		}
   		
   		/**
   		 * Fills in last_post for threads that lack it. If renewal is on, each updatable thread
   		 * requests posts after its last_post, all sharing one background priority. If threads
   		 * exist but none can update, the run stays open until the next beginUpdate's tryEndUpdate
   		 * closes it.
   		 */
   		protected void onUpdate() {
   			reinitThreadsIfNeeded();
   			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PonyachReaderApplication.this);
   			if (prefs.getBoolean(getString(R.string.pref_threadrenew_key), false)) {
   				int prior = getBackgroundPriority();
   				synchronized (this) {
   					Iterator<ThreadStorage> it = threads.iterator();
   					while (it.hasNext()) {
   						ThreadStorage thread = it.next();
   						if (thread.canUpdate()) {
   							HashMap<String, String> map = new HashMap<String, String>();
   							// For thread b/123 with last_post 456, the request carries after=456,
   							// board=b and threadid=123.
   							map.put("after", "" + thread.last_post);
   							map.put("board", thread.board);
   							map.put("threadid", "" + thread.thread);
   							getNetService().asyncHttpGetPony(new ThreadUpdater(thread), PonyachReaderUtils.getUpdatePath(getPonyachApi()), map, prior, false);
   						}
   					}
   					if (threads.size() <= 0) {
   						endUpdate();
   					}
   				}
   			} else {
   				endUpdate();
   			}
   		}
   		
   		/**
   		 * Callback for one request. The constructor marks the thread busy; whichever of arrival,
   		 * failure or finalization comes first clears the mark, and destroyed makes sure it is
   		 * cleared only once.
   		 */
   		class ThreadUpdater implements DocumentArrivedListener {
   			
   			private ThreadStorage st = null;
   			private boolean destroyed = false;
   			
   			public ThreadUpdater(ThreadStorage st) {
   				this.st = st;
   				this.st.is_updating = true;
   			}

   			@Override
   			public void DocumentArrived(Document doc,String original_url) {
   				// A response for a thread with no known last post is dropped as a failure; the
   				// next onUpdate looks that thread up in the database again.
   				if ((st == null) || (st.last_post == 0)) {
   					onFail("Error updating thread " + st.board + "/" + st.thread + "."); 
   				} else {
   					if (!PonyachReaderUtils.isDocumentValid(doc)) {
   						onFail("Error in document " + original_url);
   					} else {
   						// Valid pages go through updateThread, which notifies listeners and queues
   						// the posts; last_post moves forward later, when the saver stores them.
   						updateThread(doc, st.board, st.thread, null);
   					}
   				}
   				if (!destroyed) {
   					st.is_updating = false;
   				}
   				destroyed = true;
   				// Lets the provider end the run now that this thread is idle.
   				tryEndUpdate();
   			}

   			@Override
   			public void FailToGetDocument(String original_url) {
   				onFail("FailToGetDocument " + original_url);
   				if (!destroyed) {
   					st.is_updating = false;
   				}
   				destroyed = true;
   				tryEndUpdate();
   			}
   			
   			/**
   			 * The failure messages built above are passed here but ignored.
   			 */
   			protected void onFail(String err) {}
   			
   			/**
   			 * If the updater is garbage collected without any callback, the thread's busy mark is
   			 * still cleared so the run can end.
   			 */
   			@Override
   			public void finalize() {
   				if (!destroyed) {
   					st.is_updating = false;
   				}
       			destroyed = true;
   			}
   		}
   		
   		/**
   		 * Drains the queue, writing each batch to the database and then moving the watched
   		 * thread's last_post up to the batch's last post id. From 0 it moves only when the batch
   		 * starts with the opening post: with last_post 0 and posts 120..125 without the opening
   		 * post it stays 0, while with last_post 100 the same batch makes it 125.
   		 */
   		public void saveThreads() {
   			while (!threads_save.isEmpty()) {
   				ThreadSaver eq = threads_save.poll();
   				if ((eq.array != null) && (eq.array.size() != 0)) {
   					thread_cache.savePosts(eq.array, eq.board, eq.thread);
   					ThreadStorage store = getThread(eq.board, eq.thread);
   					if ((store != null) && ((store.last_post != 0) || (eq.array.get(0).store.is_op)) && (store.last_post < eq.array.get(eq.array.size()-1).store.id)) {
   						store.last_post = eq.array.get(eq.array.size()-1).store.id;
   					}
   				}
   			}
   		}
   		
   		/**
   		 * Threads still at last_post 0 are looked up in the database again on each run, which
   		 * picks up posts stored since.
   		 */
   		protected void reinitThreadsIfNeeded() {
   			synchronized (this) {
   				Iterator<ThreadStorage> it = threads.iterator();
				while (it.hasNext()) {
					ThreadStorage thread = it.next();
					if (thread.last_post == 0) {
						initThread(thread);
					}
				}
			}
   		}
   		
   		/**
   		 * last_post is left unchanged when the database has no posts for the thread.
   		 */
   		protected void initThread(ThreadStorage eq) {
   			PostSaver post = thread_cache.getLastPost(eq.board, eq.thread);
   			if (post != null) {
   				eq.last_post = post.store.id;
   			}
   		}
   	}
}
