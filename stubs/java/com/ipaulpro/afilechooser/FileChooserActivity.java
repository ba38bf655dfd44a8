/*
 * Stand-in for aFileChooser's FileChooserActivity (the library is served by no registry). A plain list of the
 * files and folders of external storage: a folder opens, a file ends the activity with RESULT_OK and its Uri.
 */
package com.ipaulpro.afilechooser;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

public class FileChooserActivity extends ListActivity {

	private File dir;
	private File[] files;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showDir(Environment.getExternalStorageDirectory());
	}

	private void showDir(File d) {
		dir = d;
		files = d.listFiles();
		if (files == null)
			files = new File[0];
		// Lists hidden files too and sorts folders among files by full path, case-sensitive on
		// Android; aFileChooser hides dot-files and lists folders first, ignoring case.
		Arrays.sort(files);
		String[] names = new String[files.length];
		for (int i = 0; i < files.length; ++i)
			names[i] = files[i].getName() + (files[i].isDirectory() ? "/" : "");
		setTitle(d.getPath());
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File f = files[position];
		if (f.isDirectory()) {
			showDir(f);
		} else {
			setResult(RESULT_OK, new Intent().setData(Uri.fromFile(f)));
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Back climbs to the parent folder until the starting one.
		if (dir.getParentFile() != null && !dir.equals(Environment.getExternalStorageDirectory()))
			showDir(dir.getParentFile());
		else
			super.onBackPressed();
	}
}
