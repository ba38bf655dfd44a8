/*
 * Shows a list of posts in a dialog. The caller's show stores posts, number, thread, board and
 * fragment tag in fields before the framework calls onCreateDialog. onSaveInstanceState writes
 * those fields to the bundle, and onCreateDialog reads them back when a recreated instance has no
 * posts. Each post is turned into a locked, expanded view, and a long press on it opens
 * PostFragment with a quote of that post. A null, empty or null-containing list is replaced by
 * makeAllertStorage's result.
 */
package org.oblavo.ponyach;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Vector;

import org.oblavo.ponyach.view.BoardPost;
import org.oblavo.ponyach.view.BoardPostText;

public class PostTreeDialog extends DialogFragment
{
	/**
	 * These keys are shared by onSaveInstanceState and onCreateDialog and must stay the same in
	 * both.
	 */
	public static final String BUNDLE_POSTS  = "bundle_post_tree_dialog_posts";
	public static final String BUNDLE_NUMBER = "bundle_post_tree_dialog_number";
	public static final String BUNDLE_THREAD = "bundle_post_tree_dialog_thread";
	public static final String BUNDLE_BOARD  = "bundle_post_tree_dialog_board";
	public static final String BUNDLE_FRAGMENT_TAG = "bundle_post_fragment_tag";
	
	private Vector<PonyachReaderUtils.PostStorage> posts = null;
	private int number;
	private String thread;
	private String board;
	private String fragment_tag;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstance) {
	    
		// The fragment is not retained across recreation, so its fields come back only through the
		// bundle.
		setRetainInstance(false);
		
		final PonyachReaderActivity act = (PonyachReaderActivity) getActivity();
		
		// The bundle is read only when posts is null; an instance whose fields were set by show
		// keeps them.
		if(savedInstance != null && posts == null)
		{
			Log.i("PonyachPostTreeDialog", "savedInstanceState not null, recreating dialog.");
			
			posts = (Vector<PonyachReaderUtils.PostStorage>) savedInstance.getSerializable(BUNDLE_POSTS);
			number = savedInstance.getInt(BUNDLE_NUMBER);
			thread = savedInstance.getString(BUNDLE_THREAD);
			board = savedInstance.getString(BUNDLE_BOARD);
			fragment_tag = savedInstance.getString(BUNDLE_FRAGMENT_TAG);
		}

		if(posts == null || posts.isEmpty() || isFakeStorage(posts)) 
		{
			// The original list, which may be null, is passed in.
			posts = PonyachReaderUtils.makeAllertStorage(posts);
		}
		
	    // Use the Builder class for convenient dialog construction
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    
		View v = getActivity().getLayoutInflater().inflate(R.layout.tree_dialog, null);
		LinearLayout parent = (LinearLayout) v.findViewById(R.id.boardParent);
		// The application's foreground priority is handed to makePost for each post view.
		int prior = act.getPonyachReaderApplication().getForegroundPriority();
		
		for (PonyachReaderUtils.PostStorage post : posts)
		{
			if(post == null)
				continue;
			LinearLayout l = PonyachReaderUtils.makePost(post, act, prior);
			
			BoardPostText text = (BoardPostText) l.findViewById(R.id.postText);
			// Each post is shown expanded and locked.
			text.expand();
			text.lock();
			
			// The opening post gets lighter title and text colours.
			if(post.is_op)
			{
				TextView title = (TextView) l.findViewById(R.id.postTitle);
				title.setTextColor(Color.parseColor("#d6d6d6"));
				text.setTextColor(Color.parseColor("#eeeeee"));
			}
			
			BoardPost v_post = (BoardPost) l.findViewById(R.id.postPost);
			v_post.setOnLongClickListener(new View.OnLongClickListener() {				
				@Override
				public boolean onLongClick(View v)
				{
					final PonyachReaderActivity activity = (PonyachReaderActivity) getActivity();					
					if(!(v instanceof BoardPost))
					{
						Log.w(activity.getTag(), getTag() + " : Fast answear must be called from post");
						return false;
					}
					BoardPost post = (BoardPost) v;
					// The quoted number comes from the pressed view, not from the posts list.
					final int num = post.getNum();
									
					// The answer dialog starts with ">>num" and a newline. Integer.parseInt
					// requires thread to be a numeric string here.
					new PostFragment().show(activity.getSupportFragmentManager(), 
							activity.getString(R.string.post_dialog_fast_answear) + post.getNum(), 
							">>" + num + "\n", 
							activity.getRecaptchaServerId(),
							Integer.parseInt(thread),
							board, fragment_tag);
					
					// Returning true consumes the long press.
					return true;
				}
			});
			
			parent.addView(l);
		}
	    
	    builder.setView(v);
	    
	    return builder.create();
	}
	
	/**
	 * The arguments are stored in fields before show(manager, tag) so that onCreateDialog can read
	 * them.
	 * Any exception from show is logged, and no dialog appears.
	 */
	public void show(FragmentManager manager, 
			String tag, 
			Vector<PonyachReaderUtils.PostStorage> posts, 
			int number,
			String thread,
			String board,
			String fragment_tag)
	{
		this.posts = posts;
		this.number = number;
		this.thread = thread;
		this.board = board;
		this.fragment_tag = fragment_tag;
		
		try{
			show(manager, tag);
		}catch(Exception e)
		{
			// The log line names board, thread, number and tag to identify which dialog failed.
			Log.e("PonyachPostTreeDialog", "show() failed " + board + "/" + thread + "/" + number + " - " + tag + " " + e.getMessage());
		}
	}
	
	/**
	 * Returns true at the first null element; an empty list returns false.
	 */
	public boolean isFakeStorage(Vector<PonyachReaderUtils.PostStorage> ps)
	{
		for (PonyachReaderUtils.PostStorage post : ps)
		{
			if(post == null)
				return true;
		}
		
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
	    // Storing the list requires every PostStorage in it to be serializable.
	    outState.putSerializable(BUNDLE_POSTS, posts);
	    outState.putInt(BUNDLE_NUMBER, number);
	    outState.putString(BUNDLE_THREAD, thread);
	    outState.putString(BUNDLE_BOARD, board);
	    outState.putString(BUNDLE_FRAGMENT_TAG, fragment_tag);
	}	
}
