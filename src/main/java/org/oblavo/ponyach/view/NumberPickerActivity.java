/*
 * Lets the user pick a whole number for one of two settings, chosen by the request code in the
 * launching intent's I_EXSTRA extra. The make* method for that code fills the range, title and
 * current value from resources and the default shared preferences. onCreate then shows them in a
 * plain text field before Honeycomb or a NumberPicker from Honeycomb on. Enter returns the value
 * under NUMBER_PICKER_RESULT on the launching intent, and an unknown code finishes with no result.
 */
package org.oblavo.ponyach.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.oblavo.ponyach.PonyachReaderPreferences;
import org.oblavo.ponyach.R;

public class NumberPickerActivity extends Activity {

	public static final String NUMBER_PICKER_RESULT = "org.oblavo.ponyach.view.NumberPickerActivity_result";
	
	private int max_val;
	private int min_val;
	private int cur_val;
	private String tit;
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.number_picker );
		switch ( getIntent().getIntExtra( PonyachReaderPreferences.I_EXSTRA, -1 ) ) {
		case PonyachReaderPreferences.REQUEST_CACHE_PICKER:
			makeCachePicker();
			break;
		case PonyachReaderPreferences.REQUEST_RENEW_PICKER:
			makeRenewPicker();
			break;
		default:
			finish();
			return;
		}
		TextView title = (TextView)findViewById( R.id.pickerTitle );
		title.setText( tit );
		// The two widgets share one view id, so this platform check and the one in the Enter
		// handler must match.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ) {
			EditText edit = (EditText)findViewById( R.id.pickerEdit );
			edit.setText( cur_val + "" );
		} else {
			NumberPicker edit = (NumberPicker)findViewById( R.id.pickerEdit );
			edit.setMaxValue( max_val );
			edit.setMinValue( min_val );
			// Without wrapping, scrolling past max does not roll over to min. Set after the range,
			// which turns wrapping on again on some versions.
			edit.setWrapSelectorWheel( false );
			edit.setValue( cur_val );
		}
		findViewById( R.id.pickerEnter ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				Intent result = getIntent();
				if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ) {
					EditText edit = (EditText)findViewById( R.id.pickerEdit );
					String val = edit.getText().toString();
					try {
						int res = Integer.parseInt( val );
						// Typed values are clamped into range: with min 1 and max 30, 45 becomes
						// 30. Text that isn't a number lands in the catch and cancels.
						if ( res < min_val ) res = min_val;
						if ( res > max_val ) res = max_val;
						result.putExtra( NUMBER_PICKER_RESULT, res );
						
						setResult( RESULT_OK, result );
					} catch ( Exception e ) {
						e.printStackTrace();
						setResult( RESULT_CANCELED, result );
					}
				} else {
					// The picker's range already keeps this value within min and max.
					result.putExtra( NUMBER_PICKER_RESULT, ((NumberPicker)findViewById( R.id.pickerEdit )).getValue() );
					setResult( RESULT_OK, result );
				}
				finish();
			}
		} );
		findViewById( R.id.pickerCancel ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// Cancel returns the launching intent unchanged.
				Intent result = getIntent();
				setResult( RESULT_CANCELED, result );
				finish();
			}
		} );
	}
	
	private void makeCachePicker() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
		max_val = getResources().getInteger( R.integer.pref_cachelive_max );
		min_val = getResources().getInteger( R.integer.pref_cachelive_min );
		tit = getString( R.string.number_picker_title_text_cache );
		// The cache setting is stored as text, so the default integer is turned into a string and
		// the value read is parsed back; a parse failure finishes the activity.
		String average = prefs.getString( getString( R.string.pref_cachelive_key ), getResources().getInteger( R.integer.pref_cachelive_default ) + "" );
		try {
			cur_val = Integer.parseInt( average );
		} catch ( Exception e ) {
			e.printStackTrace();
			finish();
		}
	}
	
	private void makeRenewPicker() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
		max_val = getResources().getInteger( R.integer.pref_threadnew_max );
		min_val = getResources().getInteger( R.integer.pref_threadnew_min );
		tit = getString( R.string.number_picker_title_text_renew );
		// Unlike the cache setting, this one is stored as an int.
		cur_val = prefs.getInt( getString( R.string.pref_threadrenew_value ), getResources().getInteger( R.integer.pref_threadnew_default ) );
	}
	
}
