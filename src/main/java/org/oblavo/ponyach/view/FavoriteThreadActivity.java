/*
 * Lists the saved favorite threads from the content provider, with a final row that removes all of
 * them, and removes entries after a confirmation dialog. Each label uses the theme the thread
 * cache returns for that board and thread number, or "/board/thread" when there is none. threads
 * and array stay index-aligned, with array holding one extra last row, so a tapped position
 * addresses both lists. Each removal updates the provider, both lists and the adapter, then
 * finishes the activity if the adapter is empty.
 */
package org.oblavo.ponyach.view;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Vector;

import org.oblavo.ponyach.PonyachReaderApplication;
import org.oblavo.ponyach.PonyachReaderUtils;
import org.oblavo.ponyach.R;
import org.oblavo.ponyach.ThreadsDBHandler;

public class FavoriteThreadActivity extends ListActivity {
	
	private ArrayList<String> array;
	private Vector<PonyachReaderUtils.ThreadStorage> threads;
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		array = new ArrayList<String>();
		// Make string array
		threads = getPonyachReaderApplication().getContentProvider().getThreads();
		ThreadsDBHandler cache = getPonyachReaderApplication().getThreadCache();
		for ( PonyachReaderUtils.ThreadStorage thread : threads ) {
			PonyachReaderUtils.PostSaver save = cache.getPost( thread.board, thread.thread, thread.thread );
			// A missing cache entry or an empty theme falls back to the board/thread path label.
			if ( save == null || save.store.theme == null || save.store.theme.length() <= 0 ) {
				array.add( "/" + thread.board + "/" + thread.thread );
			} else {
				array.add( save.store.theme + " ( /" + thread.board + "/" + thread.thread + " )" );
			}
		}
		array.add( getString( R.string.favorite_thread_remove_all ) );
		setListAdapter( new ArrayAdapter<String>( this, android.R.layout.simple_selectable_list_item, array ) );
		getListView().setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( AdapterView<?> parent, View view, final int position, long id ) {
				AlertDialog.Builder bl = new AlertDialog.Builder( FavoriteThreadActivity.this );
				// Every position before the last row is a thread; the last row is the remove-all
				// entry.
				if ( position < getListAdapter().getCount() - 1 ) {
					bl.setTitle( array.get( position ) );
					bl.setMessage( R.string.favorite_thread_remove_text );
					bl.setCancelable( true );
					bl.setPositiveButton( R.string.favorite_thread_remove_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int which ) {
							// The provider entry is removed before the local lists, and threads
							// and array drop the same index so later positions still match.
							getPonyachReaderApplication().getContentProvider().removeThread( threads.get( position ).board, threads.get( position ).thread );
							threads.remove( position );
							array.remove( position );
							((ArrayAdapter<String>)getListAdapter()).notifyDataSetChanged();
							closeIfNeeded();
						}
					} );
				} else {
					bl.setMessage( R.string.favorite_thread_remove_all_text );
					bl.setCancelable( true );
					bl.setPositiveButton( R.string.favorite_thread_remove_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int which ) {
							getPonyachReaderApplication().getContentProvider().removeAllThreads();
							threads.clear();
							// Clearing array removes the remove-all row too, so the adapter
							// becomes empty and closeIfNeeded finishes the activity.
							array.clear();
							((ArrayAdapter<String>)getListAdapter()).notifyDataSetChanged();
							closeIfNeeded();
						}
					} );
				}
				bl.setNegativeButton( R.string.favorite_thread_remove_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int which ) {
						dialog.dismiss();
					}
				} );
				bl.show();
			}
		} );
	}
	
	private void closeIfNeeded() {
		if ( getListAdapter().getCount() == 0 ) {
			finish();
		}
	}
	
	private PonyachReaderApplication getPonyachReaderApplication() {
		return (PonyachReaderApplication)getApplication();
	}

}
