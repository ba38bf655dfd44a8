/*
 * Keeps downloaded files as a disk cache and maps each caller-chosen unique name to a file in a
 * cache directory through a SQLite table. The directory is picked once from the cachedir
 * preference: the internal cache, a fixed external path below API 8, or the app's external cache
 * directory. addFile records the row first and then writes the stream into that file; getFile
 * looks the row up and opens the file. Reads refresh a row's save date, and save() later drops
 * rows whose files are gone and deletes files older than the configured lifetime. One shared
 * instance exists between getCache and close.
 */
package org.oblavo.ponyach.net;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.oblavo.ponyach.PonyachReaderActivity;
import org.oblavo.ponyach.PonyachReaderUtils;
import org.oblavo.ponyach.R;

/**
 * Handles application cache, save files on external storage and maintain 
 * database table keeping track of link between file name and original URL.
 */
public class ExternalStorageCache {
	/**
	 * Inner, not static, so onCreate and the cleanup loops can call the outer cache's deleteCache,
	 * removeFile and isFileExists against the chosen cache_dir.
	 */
	public class DBHandler extends SQLiteOpenHelper {
		public final static String DB_NAME = "_cache_database";
		public final static int DB_VERSION = 2;

		public final static String TABLE_ENTRY = "cache_entry";
		public final static String KEY_ID = "id";
		public final static String KEY_NAME = "name";
		public final static String KEY_PATH = "path";
		public final static String KEY_SAVE_DATE = "lastsave";
		public final static String TIMESTEP_FORMAT = "yyyy-MM-dd HH:mm:ss";
		public final static String KEY_LAST_MODIFIED = "lastmodified";
		
		/**
		 * Timestamps are formatted into this pattern and wrapped in an strftime expression before
		 * they are stored or compared, so every date column goes through the same text form.
		 */
		private SimpleDateFormat format = new SimpleDateFormat(TIMESTEP_FORMAT, Locale.ENGLISH);
		
		public DBHandler(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// When the table is created, on first use or after onUpgrade drops it, every file in
			// both cache directories is wiped, so no file is left without a row pointing at it.
			deleteCache();
			String create_table = "CREATE TABLE IF NOT EXISTS " + TABLE_ENTRY + "("
				+ KEY_ID + " INTEGER PRIMARY KEY,"
				+ KEY_NAME + " VARCHAR(80) UNIQUE,"
				+ KEY_PATH + " VARCHAR(80) UNIQUE,"
				+ KEY_SAVE_DATE + " TIMESTAP,"
				+ KEY_LAST_MODIFIED + " TIMESTAP"
			+ ")";
			db.execSQL(create_table);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_ENTRY);
			onCreate(db);
		}

		/**
		 * Store entry in database. Return new/updated file path.
		 */
		public String storeEntry(String unique_name, Date last_modified) {
			// Each method opens the database and closes it itself, so callers never hold a
			// connection between calls.
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.query(TABLE_ENTRY, new String[] {KEY_ID, KEY_NAME, KEY_PATH}, KEY_NAME + " = ?",
					new String[] { unique_name }, null, null, null);

			String file_path = null;
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				// An existing row keeps its original path; only its two dates are refreshed, and
				// the caller overwrites the same file.
				file_path = cursor.getString(2);
				ContentValues values = new ContentValues();
				values.put(KEY_SAVE_DATE, "strftime('%s','" + format.format(new Date()) + "')");
				values.put(KEY_LAST_MODIFIED, "strftime('%s','" + format.format(last_modified) + "')");
				db.update(TABLE_ENTRY, values, KEY_ID + " = ?", new String[] { "" + cursor.getInt(0) });
			} else {
				ContentValues values = new ContentValues();
				file_path = toValidName(unique_name);
				values.put(KEY_NAME, unique_name);
				values.put(KEY_PATH, file_path);
				values.put(KEY_SAVE_DATE, "strftime('%s','" + format.format(new Date()) + "')");
				values.put(KEY_LAST_MODIFIED, "strftime('%s','" + format.format(last_modified) + "')");
				db.insert(TABLE_ENTRY, null, values);
			}
			if (cursor != null)
				cursor.close();
			db.close();
			return file_path;
		}
		
		/**
		 * deleteOldEntries - delete old cache entries.
		 * @param livetime - cache livetime in msec
		 */
		public void deleteOldEntries(long livetime) {
			SQLiteDatabase db = this.getWritableDatabase();
			Date date = new Date();
			// Cutoff is now minus livetime; with livetime = DAY (86,400,000 ms) it is exactly 24
			// hours ago.
			date.setTime(date.getTime() - livetime);
			Cursor cursor = db.query(TABLE_ENTRY, new String[] {KEY_ID, KEY_NAME, KEY_PATH}, KEY_SAVE_DATE + " < ?",
					new String[] { "strftime('%s','" + format.format(date) + "')" }, null, null, null);

			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					// The file is removed before its row, so a row is never deleted while its file
					// still stays on disk.
					removeFile(cursor.getString(2));
					db.delete(TABLE_ENTRY, KEY_ID + " = ?", new String[] {
							"" + cursor.getInt(0)
					});
				}
			}
			if (cursor != null)
				cursor.close();
			db.close();
		}

		public void deleteEntry(String unique_name) {
			SQLiteDatabase db = this.getWritableDatabase();
			db.delete(TABLE_ENTRY, KEY_NAME + " = ?", new String[] { unique_name });
			db.close();
		}

		/**
		 * Finds entry for given unique_name and return file key 
		 * @param unique_name
		 * @return File key or null
		 */
		public String getFilePath(String unique_name) {
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.query(TABLE_ENTRY, new String[] {KEY_ID, KEY_NAME, KEY_PATH}, KEY_NAME + " = ?",
					new String[] { unique_name }, null, null, null);

			String ret = null;
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				ret = cursor.getString(2);
				ContentValues values = new ContentValues();
				// A lookup also stamps the save date, so files that keep being read are not picked
				// up by deleteOldEntries.
				values.put(KEY_SAVE_DATE, "strftime('%s','" + (format.format(new Date())) + "')");
				db.update(TABLE_ENTRY, values, KEY_ID + " = ?",
						new String[] { "" + cursor.getInt(0) });
			}
			if (cursor != null)
				cursor.close();
			db.close();
			return ret;
		}
		
		/**
		 * Returns true only when a row for the name exists and its stored last-modified value
		 * compares lower than the one built from last_modified; a missing row gives false.
		 */
		public boolean checkLastModified(String unique_name, Date last_modified) {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.query(TABLE_ENTRY, new String[] {KEY_ID, KEY_NAME, KEY_PATH}, KEY_NAME + " = ? AND " + KEY_LAST_MODIFIED + " < ?",
					new String[] { unique_name, "strftime('%s','" + (format.format(last_modified)) + "')" }, null, null, null);

			boolean ret;
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor != null)
					cursor.close();
				ret = true;
			} else {
				if (cursor != null)
					cursor.close();
				ret = false;
			}
			return ret;
		}

		public void checkFilesOnDisk() {
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery("SELECT id,name,path FROM " + TABLE_ENTRY + ";", new String[0]);
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					// Rows whose file has vanished from cache_dir are deleted, so getFilePath
					// stops handing out paths to nothing.
					if (!isFileExists(cursor.getString(2))) {
						db.delete(TABLE_ENTRY, KEY_ID + " = ?", new String[] {
								"" + cursor.getInt(0)
						});
					}
				}
			}
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	public static final long DAY = 24 * 60 * 60 * 1000;
	/**
	 * 20 × 1024 × 1024 = 20,971,520 bytes, the upper bound used by saveFile.
	 */
	public static final int MAX_FILE_SIZE = 20 * 1024 * 1024;
	/**
	 * Shared by all construction attempts: after the first attempt, whether it failed or
	 * succeeded, a missing external storage no longer shows the toast.
	 */
	private static boolean first_init = true;

	private File cache_dir;
	private Context context;
	private DBHandler database;
	private static ExternalStorageCache instanse = null;

	@SuppressLint("NewApi")
	private ExternalStorageCache(Context context) throws Exception {
		this.context = context;
		database = new DBHandler(context);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String cache_pref = prefs.getString(
				context.getString(R.string.pref_cachedir_key),
				context.getString(R.string.pref_cachedir_default));

		// Choosing "external" while storage is unmounted aborts construction, so getCache keeps
		// instanse null and tries again on the next call.
		if (cache_pref.equalsIgnoreCase("external")
				&& !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			if (first_init)
				Toast.makeText(context, "Внешний кэш не доступен", Toast.LENGTH_SHORT).show();
			first_init = false;
			throw new Exception("External Storage not avaliable.");
		}

		// Any value other than "internal" falls through to an external location.
		if (cache_pref.equalsIgnoreCase("internal")) {
			cache_dir = context.getCacheDir();
		} else if (PonyachReaderActivity.android_ver < 8) {
			String root = Environment.getExternalStorageDirectory().toString();
			cache_dir = new File(root + "/Android/data/org.oblavo.ponyach.net/cache/");
		} else {
			cache_dir = context.getExternalCacheDir();
		}
		// mkdirs returns false when the directory already exists, so only a failure that leaves no
		// directory throws.
		if (!cache_dir.mkdirs() && !cache_dir.exists())
			throw new Exception("Cannot create directory in external storage.");

		long sz = 0;
		String files[] = cache_dir.list();
		for (String file : files) {
			File tmp = new File(cache_dir, file);
			sz += tmp.length();
		}
		first_init = false;
	}
	
	/**
	 * getCache - Acquire cache instanse.
	 * @throws Exception on error
	 */
	public static synchronized ExternalStorageCache getCache(Context context) throws Exception {
		// The context of the first successful call is kept for the life of the instance; later
		// contexts are ignored until close clears it.
		if (instanse == null)
			instanse = new ExternalStorageCache(context);
		return instanse;
	}

	/**
	 * addFile - Get InputStream and unique name to cache file.
	 * @return new InputStream or null
	 */
	public synchronized InputStream addFile(String unique_name, InputStream is, Date last_modified) {
		// A missing modification time is recorded as the current time.
		if (last_modified == null)
			last_modified = new Date();
		// The row is written before the file. If saving fails, the row remains, but saveFile
		// removes the partial file, so getFile later finds no file and drops the row.
		String path = database.storeEntry(unique_name, last_modified);
		InputStream n_is = null;
		try {
			// Returns a stream over the cached copy, the untouched input for oversized data, or
			// null after an IOException.
			n_is = saveFile(path, is);
		} catch (IOException e) {
			Log.e("PonyachExternalStorageCache", "Error saving file " + e.getMessage());
		}
		return n_is;
	}

	/**
	 * getFile - Get InputStream to cached FileInputStream.
	 * @return InputStream or null
	 */
	public synchronized InputStream getFile(String unique_name) {
		// Looking the row up also refreshes its save date through getFilePath.
		String path = database.getFilePath(unique_name);
		InputStream stream = null;
		if (path == null)
			return null;

		File cfile = new File(cache_dir, path);
		// A row without its file is removed here and treated as a cache miss.
		if (!cfile.exists()) {
			database.deleteEntry(unique_name);
			return null;
		}

		try {
			stream = new FileInputStream(cfile);
		} catch (FileNotFoundException e) {
			Log.e("PonyachExternalStorageCache", "Error opening input stream " + e.getMessage());
		}
		return stream;
	}

	/**
	 * Drop entries of missing files and delete old files.
	 */
	public void save() {
		// Missing-file rows go first, then entries older than the lifetime from getCacheLiveTime
		// are removed with their files.
		database.checkFilesOnDisk();
		deleteOld();
	}

	/**
	 * Delete all old files.
	 */
	protected void deleteOld() {
		database.deleteOldEntries(PonyachReaderUtils.getCacheLiveTime(context));
	}

	/**
	 * Write stream to cache file and return stream reading that file.
	 * Streams too large to cache are returned as is.
	 * @throws IOException
	 */
	protected InputStream saveFile(String path, InputStream is)
			throws IOException
	{
		// cache only files that are less then 20 mbytes
		if (is.available() <= MAX_FILE_SIZE) {
			// available() is only the stream's own estimate, so the size limit covers what it
			// reports, not the full length read.
			File cfile = new File(cache_dir, path);
			if (cfile.exists()) {
				cfile.delete();
			}
			FileOutputStream fos = new FileOutputStream(cfile);
			try {
				// The file is copied in 1024-byte chunks until read returns -1.
				byte[] buff = new byte[1024];
				int len = is.read(buff);
				while (len != -1) {
					fos.write(buff, 0, len);
					len = is.read(buff);
				}
			} catch (IOException e) {
				e.printStackTrace();
				// A partly written file is no copy: it goes, and getFile then drops its row.
				cfile.delete();
				throw e;
			} finally {
				// Both streams are closed whether or not the copy succeeded; the caller's input is
				// consumed and replaced by a new stream over the file.
				fos.close();
				is.close();
			}
			is = new FileInputStream(cfile);
		}
		// Data judged too large is handed back unread and no file is written.
		return is;
	}

	/**
	 * Return filesystem friendly name of file.
	 */
	public static String toValidName(String name) {
		// Only scheme prefixes and slashes change; other characters pass through, so names
		// differing only in '/' versus '_' map to the same path.
		return (name
				.replace("http://", "")
				.replace("https://", "")
				.replace("ftp://", "")
				.replace('/', '_')
				.replace('\\', '_'));
	}

	/**
	 * Remove file from cache directory
	 */
	private void removeFile(String path) {
		(new File(cache_dir, path)).delete();
	}

	/**
	 * isFileExists - Return if file by path exists in cache directory.
	 */
	private boolean isFileExists(String path) {
		return (new File(cache_dir, path)).exists();
	}

	/**
	 * Remove all files from cache directory (internal and external) !
	 */
	private void deleteCache() {
		File tmp_dir;
		// The external directory is wiped only when storage is mounted, using the same path rules
		// as the constructor, and the internal cache is wiped in every case, whatever the
		// preference.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			if (PonyachReaderActivity.android_ver < 8) {
				String root = Environment.getExternalStorageDirectory().toString();
				tmp_dir = new File(root + "/Android/data/org.oblavo.ponyach.net/cache/");
			} else {
				tmp_dir = context.getExternalCacheDir();
			}
			wipeDir(tmp_dir);
		}

		tmp_dir = context.getCacheDir();
		wipeDir(tmp_dir);
	}

	/**
	 * Wipe directory.
	 */
	private void wipeDir(File dir) {
		// Deletes only direct children. File.delete leaves non-empty subdirectories in place. A
		// directory that doesn't exist lists null and has nothing to wipe.
		String files[] = dir.list();
		if (files == null)
			return;
		for (String file : files) {
			new File(dir, file).delete();
		}
	}
	
	/**
	 * Delegates to DBHandler.checkLastModified on the shared database.
	 */
	public boolean checkLastModified(String unique_name, Date last_modified) {
		return database.checkLastModified(unique_name, last_modified);
	}

	/**
	 * Save database and remove ExternalStorageCache object
	 */
	public void close() {
		// Cleanup runs before the database is closed; clearing instanse makes the next getCache
		// build a fresh instance.
		save();
		database.close();
		instanse = null;
	}
}
