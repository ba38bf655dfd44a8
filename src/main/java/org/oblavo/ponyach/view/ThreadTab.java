/*
 * A tab for one open thread that shows its title, an icon and a count of new posts, and receives
 * thread updates through onThreadUpdated. createTab inflates and inserts it, initTab stores the
 * board and thread, and invalidateTab refreshes the views from the thread cache and the content
 * provider. onThreadUpdated adds to the new-post count and posts a refresh. select and deselect
 * swap the background, and onTouch shows a pressed background on tabs that aren't selected.
 */
package org.oblavo.ponyach.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.oblavo.ponyach.PonyachReaderApplication;
import org.oblavo.ponyach.PonyachReaderPage;
import org.oblavo.ponyach.PonyachReaderUtils;
import org.oblavo.ponyach.R;

public class ThreadTab extends LinearLayout implements PonyachReaderUtils.ThreadsUpdateListener, View.OnTouchListener {

	private String board = null;
	private int thread = 0;
	private int new_posts = 0;
	private boolean name_initted = false;
	private boolean will_update = false;
	private boolean is_selected = false;
	
	public ThreadTab( Context context ) {
		super( context );
	}
	
	public ThreadTab( Context context, AttributeSet attrs ) {
		super( context, attrs );
	}
	
	public ThreadTab( Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle );
	}
	
	public void initTab( String board, int thread, PonyachReaderApplication app ) {
		this.board = board;
		this.thread = thread;
		setOnTouchListener( this );
		invalidateTab( app );
	}
	
	public void invalidateTab( PonyachReaderApplication app ) {
		// The title is looked up again on each refresh until a cached theme is found; after that
		// it is kept.
		if ( !name_initted ) {
			PonyachReaderUtils.PostSaver save = app.getThreadCache().getPost( board, thread, thread );
			if ( save != null && save.store.theme != null && save.store.theme.length() > 0 ) {
				((TextView)findViewById( R.id.threadTabText )).setText( save.store.theme );
				name_initted = true;
			} else {
				((TextView)findViewById( R.id.threadTabText )).setText( "/" + board + "/" + thread );
				name_initted = false;
			}
		}
		// Once the provider reports a last_post above zero, the icon is hidden and this check
		// stops. Until then the icon stays visible and the count stays hidden.
		if ( !will_update ) {
			PonyachReaderUtils.ThreadStorage store = app.getContentProvider().getThread( board, thread );
			if ( store != null && store.last_post > 0 ) {
				findViewById( R.id.threadTabIcon ).setVisibility( View.GONE );
				will_update = true;
			} else {
				findViewById( R.id.threadTabIcon ).setVisibility( View.VISIBLE );
				will_update = false;
			}
		}
		if ( will_update && new_posts > 0 ) {
			TextView txt = (TextView)findViewById( R.id.threadTabNew );
			txt.setText( "(" + new_posts + ")" );
			txt.setVisibility( View.VISIBLE );
		} else {
			findViewById( R.id.threadTabNew ).setVisibility( View.GONE );
		}
	}
	
	public void deleteTab() {
		((PonyachReaderApplication)((Activity)getContext()).getApplication()).getContentProvider().removeThreadsUpdateListener( this );
		((ViewGroup)getParent()).removeView( this );
	}
	
	public static ThreadTab createTab( ViewGroup host, String board, int thread, int position ) {
		Activity context = (Activity)host.getContext();
		// Inflated without attaching so it can be inserted at the given index; a negative position
		// appends it.
		ThreadTab tab = (ThreadTab)context.getLayoutInflater().inflate( R.layout.thread_tab, host, false );
		tab.initTab( board, thread, (PonyachReaderApplication)context.getApplication() );
		if ( position < 0 ) {
			host.addView( tab );
		} else {
			host.addView( tab, position );
		}
		return tab;
	}

	@Override
	public void onThreadUpdated( String board, int thread, List<PonyachReaderUtils.PostStorage> array ) {
		// Counts only updates for this tab's board and thread, and only when hosted by a
		// PonyachReaderPage; any other host resets the count. With will_update set, updates of 3
		// and then 2 posts show "(5)".
		if ( board.equals( this.board ) && this.thread == thread ) {
			if ( getContext() instanceof PonyachReaderPage ) {
				new_posts += array.size();
			} else {
				new_posts = 0;
			}
			// The refresh is posted to the view's message queue, so the views change on the UI
			// thread.
			post( new Runnable() {
				@Override
				public void run() {
					invalidateTab( (PonyachReaderApplication)((Activity)getContext()).getApplication() );
				}
			} );
		}
	}
	
	public void resetNewPosts() {
		new_posts = 0;
		invalidateTab( (PonyachReaderApplication)((Activity)getContext()).getApplication() );
	}
	
	public void select() {
		is_selected = true;
		setBackgroundResource( R.drawable.tab_selbg );
	}
	
	public void deselect() {
		is_selected = false;
		setBackgroundDrawable( null );
	}
	
	public String getBoard() {
		return board;
	}
	
	public int getThread() {
		return thread;
	}

	@Override
	public boolean isSelected() {
		return is_selected;
	}

	@Override
	public boolean onTouch( View v, MotionEvent event ) {
		if ( !is_selected ) {
			int action = event.getAction();
			// ACTION_MASK drops the pointer-index bits, so multi-touch actions compare equal to
			// their plain codes.
			action = action & MotionEvent.ACTION_MASK;
			
			if ( action == MotionEvent.ACTION_DOWN ) {
				setBackgroundResource( R.drawable.tab_press );
			} else if ( action == MotionEvent.ACTION_UP ||action == MotionEvent.ACTION_CANCEL ||action == MotionEvent.ACTION_OUTSIDE ) {
				if ( is_selected ) {
					select();
				} else {
					deselect();
				}
			}
		}
		// Returning false leaves the event to the view's other handlers, such as click listeners.
		return false;
	}
	
}
