/*
 * Shows the rules, contacts or help page chosen by the INTENT_TYPE extra. On the first creation it
 * adds the matching fragment to the infoActSc container, and after recreation it relies on the
 * fragment manager to restore it. The update menu item is hidden, Home returns to the main screen
 * and Settings opens the preferences.
 */
package org.oblavo.ponyach;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import org.oblavo.ponyach.PonyachReaderUtils.PostsContainer;

public class PonyachReaderInfoActivity extends PonyachReaderActivity{
	
	public static final String INTENT_TYPE="ponyach_reader_info_activity_intent_type";
	
	public static final String INTENT_TYPE_RULES="type_rules";
	public static final String INTENT_TYPE_CONTACTS="type_contacts";
	public static final String INTENT_TYPE_HELP="type_help";
	
	@Override
	public PostsContainer getPostsContainer(int number, String thread,
			String board, String tag) {
		return null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i= getIntent();
		String type=i.getStringExtra(INTENT_TYPE);
		// The fragment is added only on the first creation, so it is not added twice after
		// recreation.
		if(savedInstanceState==null)
			putFragment(type);
		// The transaction is committed asynchronously, so the container from this layout exists by
		// the time the fragment is attached.
		setContentView(R.layout.info_act);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		deselectAllTabs();
	}
	
	public void putFragment(String type){
		Fragment f;
		// An unknown type adds no fragment and leaves the screen empty.
		if(type.equals(INTENT_TYPE_RULES))
			f=new PonyachRulesPage(true);
		else if(type.equals(INTENT_TYPE_CONTACTS))
			f=new PonyachContactsPage(true);
		else if(type.equals(INTENT_TYPE_HELP))
			f=new PonyachHelpPage(true);
		else
			return;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.infoActSc, f, null);
		ft.commitAllowingStateLoss();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.context_menu, menu);
		menu.findItem(R.id.menu_update).setVisible(false);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b=true;
		switch(item.getItemId()){
		case android.R.id.home:
			PonyachReaderUtils.openMain(this);
			break;
		case R.id.menu_settings:
			Intent i = new Intent(this, PonyachReaderPreferences.class);
			i.addCategory(Intent.CATEGORY_PREFERENCE);
			startActivity(i);
			break;
		default:
			// Other items are passed to the base activity, and its result is returned.
			b=super.onOptionsItemSelected(item);
		}
		return b;
	}
	
}
