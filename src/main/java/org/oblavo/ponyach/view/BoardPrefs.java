/*
 * Lets the user edit one of three board lists and hands the edited text back as the activity
 * result. The list is picked by the request code in the launching intent's I_EXSTRA extra. The
 * make* loader for that code reads the current value from the default shared preferences into
 * title and val, which onCreate puts into the views; an unknown code finishes at once with no
 * result set. Enter filters the text and stores it on the launching intent itself, so the result
 * still carries the request code.
 */
package org.oblavo.ponyach.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.oblavo.ponyach.PonyachReaderPreferences;
import org.oblavo.ponyach.R;

public class BoardPrefs extends Activity {
	
	public static final String BOARD_PREFS_RESULT = "org.oblavo.ponyach.view.BoardPrefs_result";
	public static final String BOARD_PREFS_RESULT_OLD = "org.oblavo.ponyach.view.BoardPrefs_result_old"; 
	
	private String title;
	private String val;
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.board_prefs );
		switch ( getIntent().getIntExtra( PonyachReaderPreferences.I_EXSTRA, -1 ) ) {
		case PonyachReaderPreferences.REQUEST_BOARD_AUTO:
			makeBoardAuto();
			break;
		case PonyachReaderPreferences.REQUEST_BOARD_IGNORE:
			makeBoardIgnore();
			break;
		case PonyachReaderPreferences.REQUEST_BOARD_HIDDEN:
			makeBoardHidden();
			break;
		default:
			finish();
			return;
		}
		((TextView)findViewById( R.id.boardPrefTitle )).setText( title );
		((EditText)findViewById( R.id.boardPrefEdit )).setText( val );
		findViewById( R.id.boardPrefEnter ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				Intent result = getIntent();
				String text = ((EditText)findViewById( R.id.boardPrefEdit )).getText().toString();
				switch ( result.getIntExtra( PonyachReaderPreferences.I_EXSTRA, -1 ) ) {
				case PonyachReaderPreferences.REQUEST_BOARD_AUTO:
					// The auto value is one filtered string, with its commas removed as well.
					result.putExtra( BOARD_PREFS_RESULT, filterString( text ).replace( ",", "" ) );
					break;
				case PonyachReaderPreferences.REQUEST_BOARD_IGNORE:
				case PonyachReaderPreferences.REQUEST_BOARD_HIDDEN:
					// String.split drops trailing empty entries, so the trailing comma added when
					// loading yields none, while empty entries between commas stay. For example "
					// /b/ , a.b," gives ["b", "ab"], and BOARD_PREFS_RESULT_OLD holds "b,ab,".
					String[] res = text.split( "\\," );
					for ( int i=0; i<res.length; ++i ) {
						res[i] = filterString( res[i] );
					}
					result.putExtra( BOARD_PREFS_RESULT, res );
					result.putExtra( BOARD_PREFS_RESULT_OLD, filterString( text ) );
					break;
				}
				setResult( RESULT_OK, result );
				finish();
			}
		} );
		findViewById( R.id.boardPrefCancel ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// Cancel also returns the launching intent, with no result extras added.
				Intent result = getIntent();
				setResult( RESULT_CANCELED, result );
				finish();
			}
		} );
	}
	
	/**
	 * Strips dots, both slashes, angle brackets, spaces and newlines; other characters, commas
	 * included, are kept.
	 */
	private String filterString( String str ) {
		return str.replace( ".", "" ).replace( "/", "" ).replace( "\\", "" ).replace( "<", "" ).replace( ">", "" ).replace( " ", "" ).replace( "\n", "" ); 
	}
	
	private void makeBoardAuto() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
		title = getString( R.string.pref_boardauto_full_title );
		val = prefs.getString( getString( R.string.pref_boardauto_value ), "" );
	}
	
	@TargetApi( Build.VERSION_CODES.HONEYCOMB )
	private void makeBoardIgnore() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
		title = getString( R.string.pref_boardignore_full_title );
		// From Honeycomb on, the list is a stored string set that defaults to a resource array,
		// and it is joined into one comma-separated string with a trailing comma; older platforms
		// keep the whole list as a plain string.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
			Set<String> current = prefs.getStringSet( getString( R.string.pref_boardignore_value ), 
					new HashSet<String>( Arrays.asList( getResources().getStringArray( R.array.pref_boardignore_defval ) ) ) );
			val = "";
			for ( String s : current ) {
				val = val + s + ",";
			}
		} else {
			val = prefs.getString( getString( R.string.pref_boardignore_value ), getString( R.string.pref_boardignore_defval_old ) );
		}
	}
	
	@TargetApi( Build.VERSION_CODES.HONEYCOMB )
	private void makeBoardHidden() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
		title = getString( R.string.pref_boardhidden_full_title );
		// Same scheme as the ignore list, using the hidden-list keys and defaults.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
			Set<String> current = prefs.getStringSet( getString( R.string.pref_boardhidden_value ), 
					new HashSet<String>( Arrays.asList( getResources().getStringArray( R.array.pref_boardhidden_defval ) ) ) );
			val = "";
			for ( String s : current ) {
				val = val + s + ",";
			}
		} else {
			val = prefs.getString( getString( R.string.pref_boardhidden_value ), getString( R.string.pref_boardhidden_defval_old ) );
		}
	}
	
}
