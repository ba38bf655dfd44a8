/*
 * Base list fragment for the reader screens. Each lifecycle callback is reported to the
 * application object after the framework call, and network requests are passed to the activity
 * together with this fragment. An update flag blocks overlapping loads: beginUpdate starts a load
 * through onUpdate and endUpdate clears it. The state bundle is kept from onCreate until
 * onActivityCreated, and a back-stack flag marks fragments whose view is being rebuilt.
 */
package org.oblavo.ponyach;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.Map;

import org.oblavo.ponyach.PonyachReaderUtils.DocumentArrivedListener;
import org.oblavo.ponyach.PonyachReaderUtils.FileArrivedListener;
import org.oblavo.ponyach.PonyachReaderUtils.PostsContainer;
import org.oblavo.ponyach.net.PonyachReaderNetService;

public abstract class PonyachReaderFragment extends ListFragment{
	
	public static final String BUNDLE_CURRENT_BOARD="ponyach_reader_fragment_bundle_board";
	public static final String BUNDLE_FAKE="ponyach_reader_fragment_bundle_fake";
	
	protected String current_board=null;
	/**
	 * The counter is shared by all fragments. For example, getUniqueTag("Board") first returns
	 * "PonyachReaderBoard#1", and a later call with null returns "PonyachReaderFragment#2".
	 */
	private static int max_id=0;
	/**
	 * Holds the state bundle only between onCreate and onActivityCreated, so subclasses can save
	 * it again unchanged.
	 */
	private Bundle saved_bundle=null;
	
	/**
	 * Set by toBackStack and cleared in onStart and onDestroy, so it is true only while a view is
	 * rebuilt after a return from the back stack.
	 */
	protected boolean recreated_from_stack=false;
	
	/**
	 * Starts true, so beginUpdate does nothing until the first endUpdate, which comes after the
	 * initial load or a restore.
	 */
	private boolean is_updating=true;
	
	public PonyachReaderFragment(){}
	
	public PonyachReaderFragment(String current_board){
		this.current_board=current_board;
	}
	
	public static String getUniqueTag(String pattern){
		if(pattern==null || pattern.length()==0)
			pattern="Fragment";
		return "PonyachReader"+pattern+"#"+ ( ++max_id );
	}
	
	public void onServiceConnected(PonyachReaderNetService net, boolean init_now){};
	public void onServiceDisconnected(){};
	
	public String getCurrentBoard(){
		return current_board;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		getPonyachReaderActivity().getPonyachReaderApplication().onFragmentAttached(this, activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		saved_bundle=savedInstanceState;
		// The fragment is not retained and is destroyed and recreated together with its activity.
		setRetainInstance(false);
		super.onCreate(savedInstanceState);
		getPonyachReaderActivity().getPonyachReaderApplication().onFragmentCreated(this);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		saved_bundle=null;
		super.onActivityCreated(savedInstanceState);
		// The second argument is true when the fragment needs its first load: it is not returning
		// from the back stack, and it has either no saved state or only a fake-marked one.
		getPonyachReaderActivity().getPonyachReaderApplication().onFragmentActivityCreated( this, 
				(!recreated_from_stack) && ((savedInstanceState==null) || (savedInstanceState.getBoolean(BUNDLE_FAKE, false))) );
	}
	
	@Override
	public void onStart() {
		recreated_from_stack = false;
		super.onStart();
		getPonyachReaderActivity().getPonyachReaderApplication().onFragmentStarted(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		getPonyachReaderActivity().getPonyachReaderApplication().onFragmentResumed(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		getPonyachReaderActivity().getPonyachReaderApplication().onFragmentPaused(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		getPonyachReaderActivity().getPonyachReaderApplication().onFragmentStoped(this);
	}
	
	@Override
	public void onDestroy() {
		recreated_from_stack = false;
		super.onDestroy();
		getPonyachReaderActivity().getPonyachReaderApplication().onFragmentDestroyed(this);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		getPonyachReaderActivity().getPonyachReaderApplication().onFragmentDetached(this);
	}
	
	public void toBackStack(){
		recreated_from_stack=true;
	}
	
	public abstract PostsContainer getPostsContainer(int number, String thread, String board);
	/**
	 * Each request helper passes this fragment to the matching activity call and returns that
	 * call's int result.
	 */
	public int asyncHttpGetPony(DocumentArrivedListener listener, String relative_url, Map<String, String> params, boolean cache){
		return getPonyachReaderActivity().asyncHttpGetPony(listener, relative_url, params,cache, this);
	}
	public int asyncHttpGetWorld(DocumentArrivedListener listener, String url, Map<String, String> params, boolean cache){
		return getPonyachReaderActivity().asyncHttpGetWorld(listener, url, params, cache, this);
	}
	public int asyncHttpPostPony(DocumentArrivedListener listener, String relative_url, Map<String, String> params, Map<String, String> post_entities, 
			String file_param_name, File file){
		return getPonyachReaderActivity().asyncHttpPostPony(listener, relative_url, params, post_entities, file_param_name, file, this);
	}
	public int asyncGetFilePony(FileArrivedListener listener, String relative_url, Map<String, String> params, boolean cache){
		return getPonyachReaderActivity().asyncGetFilePony(listener, relative_url, params, cache, this);
	}
	public int asyncGetFileWorld(FileArrivedListener listener, String url, Map<String, String> params, boolean cache){
		return getPonyachReaderActivity().asyncGetFileWorld(listener, url, params, cache, this);
	}
	
	public PonyachReaderActivity getPonyachReaderActivity(){
		return ((PonyachReaderActivity)getActivity());
	}
	
	public String getPonyachApi(){
		return getPonyachReaderActivity().getPonyachApi();
	}
	
	public PonyachReaderNetService getNetService(){
		return getPonyachReaderActivity().getNetService();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.thread_list, container, false);
	}
	
	public boolean needUpdate(){
		return false;
	}
	
	/**
	 * A new load starts only when none is running, so repeated update requests during a load are
	 * ignored.
	 */
	public final synchronized void beginUpdate(){
		if(!is_updating){
			is_updating = true;
			onUpdate();
		}
	}
	
	/**
	 * Without an activity the flag stays true, so a detached fragment starts no more updates.
	 */
	public final synchronized void endUpdate(){
		if(getActivity()!=null){
			is_updating = false;
			onEndUpdate();
		}
	}
	protected void onEndUpdate(){}
	
	public final boolean isUpdating(){
		return is_updating;
	}
	
	/**
	 * Sets the flag without loading, which blocks beginUpdate until the next endUpdate.
	 */
	public final void resetUpdating(){
		is_updating = true;
	}
	
	protected void onUpdate(){}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public final Bundle getSavedBundle(){
		return saved_bundle;
	}
	
}
