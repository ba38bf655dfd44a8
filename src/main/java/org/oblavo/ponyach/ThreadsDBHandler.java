/*
 * Caches forum posts in one local SQLite table keyed by post number and board, so a thread or a
 * single post can be rebuilt from disk. savePosts upserts a batch inside one transaction, flags
 * each row as full or abbreviated text through checkIfFull, and stamps it with the current time in
 * seconds. The readers turn rows back into PostSaver objects through postFromCursor, and
 * getThread, getNextPosts and getPost also refresh that stamp on the rows they return.
 * deleteOldEntries later drops rows whose stamp is older than a given lifetime. Every public
 * method is synchronized on the handler and closes the database before returning.
 */
package org.oblavo.ponyach;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.Spanned;
import android.util.Log;

import org.oblavo.ponyach.PonyachReaderUtils.PostSaver;
import org.oblavo.ponyach.PonyachReaderUtils.PostStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * As an SQLiteOpenHelper, the database file is opened on the first getReadableDatabase or
 * getWritableDatabase call, and onCreate or onUpgrade runs there depending on DB_VERSION.
 */
public class ThreadsDBHandler extends SQLiteOpenHelper {
	public static final String LOG_TAG = "PonyachReaderPostsCache";

	public static final String DB_NAME = "_threads_database";
	public static final int DB_VERSION = 1;
	public static final String TABLE_ENTRY = "posts";
	/**
	 * SQLite expression for the current Unix time in seconds; saved stamps must use the same unit,
	 * which is why the Java side divides currentTimeMillis by 1000.
	 */
	public static final String TIMESTAMP_NOW = "strftime('%s','now')";
	/**
	 * SQLite's implicit row id, selected at column 0 so that updates can target exactly the row a
	 * query found.
	 */
	public static final String ROWID = "ROWID";
	public static final String KEY_ID = "post_num";
	public static final String KEY_BOARD = "board";
	public static final String KEY_THREAD = "thread";
	public static final String KEY_POSTER_NAME = "name";
	public static final String KEY_POSTER_TRIP = "trip";
	public static final String KEY_THEME = "theme";
	public static final String KEY_LABEL = "label";
	public static final String KEY_DATA = "data";
	public static final String KEY_IMG_HREF = "img_href";
	public static final String KEY_IMG_SRC = "img_src";
	public static final String KEY_IMG_NAME = "img_name";
	public static final String KEY_IMG_WEIGHT = "img_weight";
	public static final String KEY_IMG_HEIGHT = "img_height";
	public static final String KEY_IMG_WIDTH = "img_width";
	public static final String KEY_IS_FULL = "is_full";
	public static final String KEY_SAVE_DATE = "lastsave";
	
	public ThreadsDBHandler(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The composite key (post_num, board) makes a post number unique only within a board, and
		// savePosts looks rows up by exactly this pair.
		String create_table = "CREATE TABLE IF NOT EXISTS "+TABLE_ENTRY+"("+
				KEY_ID+" INTEGER,"+
				KEY_BOARD+" VARCHAR(16),"+
				KEY_THREAD+" INTEGER,"+
				KEY_POSTER_NAME+" VARCHAR(32),"+
				KEY_POSTER_TRIP+" VARCHAR(32),"+
				KEY_THEME+" VARCHAR(64),"+
				KEY_LABEL+"  VARCHAR(128),"+
				KEY_DATA+" TEXT,"+
				KEY_IMG_HREF+" VARCHAR(80),"+
				KEY_IMG_SRC+" VARCHAR(80),"+
				KEY_IMG_NAME+" VARCHAR(64),"+
				KEY_IMG_WEIGHT+" VARCHAR(32),"+
				KEY_IMG_HEIGHT+" INTEGER,"+
				KEY_IMG_WIDTH+" INTEGER,"+
				KEY_IS_FULL+" INTEGER,"+
				KEY_SAVE_DATE+" TIMESTAP, "+
				"PRIMARY KEY("+KEY_ID+", "+KEY_BOARD+"))";
		db.execSQL(create_table);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Rows are not migrated, so raising DB_VERSION empties the whole cache.
		db.execSQL( "DROP TABLE IF EXISTS " + TABLE_ENTRY );
		onCreate( db );
	}
	
	/**
	 * For each post, an existing row with the same number and board is updated by ROWID, leaving
	 * its key columns as they are; otherwise a row is inserted with the key columns added. Any
	 * exception is logged and swallowed, and because setTransactionSuccessful is then skipped,
	 * endTransaction rolls back the whole batch, so either all posts are stored or none.
	 */
	public synchronized void savePosts(List<PostSaver> posts, String board, int thread) {
		SQLiteDatabase db = getWritableDatabase();
		Cursor c = null;
		db.beginTransaction();
		try {
			for (PostSaver post : posts) {
				c = db.query(TABLE_ENTRY,
						new String[]{ROWID, KEY_ID, KEY_BOARD, KEY_THREAD},
						"post_num = ? AND " + KEY_BOARD + " = ?", new String[]{ "" + post.store.id, board }, null, null,null);
				// Recomputed on every save, so a post first stored abbreviated and later saved
				// with complete text ends up with is_full 1.
				int is_full = checkIfFull(post, board, thread);
				ContentValues values = new ContentValues();
				values.put(KEY_THREAD, thread);
				values.put(KEY_POSTER_NAME, post.store.name);
				values.put(KEY_POSTER_TRIP, post.store.trip);
				values.put(KEY_THEME, post.store.theme);
				values.put(KEY_LABEL, post.label);
				values.put(KEY_DATA, post.data_xml);
				// Posts without an image get empty strings and zeros instead of nulls;
				// postFromCursor treats an empty img_href as no image, so these rows read back
				// with has_image false.
				if (post.store.has_image) {
					values.put(KEY_IMG_HREF, post.store.img_href);
					values.put(KEY_IMG_SRC, post.store.img_src);
					values.put(KEY_IMG_NAME, post.store.img_name);
					values.put(KEY_IMG_WEIGHT, post.store.img_weight);
					values.put(KEY_IMG_HEIGHT, post.store.img_height);
					values.put(KEY_IMG_WIDTH, post.store.img_width);
				} else {
					values.put(KEY_IMG_HREF,  "");
					values.put(KEY_IMG_SRC,  "");
					values.put(KEY_IMG_NAME,  "");
					values.put(KEY_IMG_WEIGHT,  "");
					values.put(KEY_IMG_HEIGHT,  0);
					values.put(KEY_IMG_WIDTH,  0);
				}
				values.put(KEY_IS_FULL,  is_full);
				values.put(KEY_SAVE_DATE, System.currentTimeMillis() / 1000);
				
				if (c!=null && c.getCount() > 0) {
					c.moveToFirst();
					db.update(TABLE_ENTRY, values,
							ROWID + " = ?", new String[] { ""+c.getInt(0) });
				} else {
					values.put(KEY_ID, post.store.id);
					values.put(KEY_BOARD, board);
					db.insert(TABLE_ENTRY, null, values);
				}
				// Each iteration opens a new cursor, so the current one is closed before the next
				// query replaces c.
				if(c!=null) 
					c.close();
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error saving posts "+board+"/"+thread+" "+e.getMessage());
		} finally {
			if(c!=null)
				c.close();
			db.endTransaction();
		}
		db.close();
	}
	
	/**
	 * Returns the thread's cached posts in ascending number only when the lowest-numbered row is
	 * the OP, meaning its post_num equals thread; otherwise, or when nothing is cached, it returns
	 * null instead of an empty list. Example: rows 105 and 106 for thread 100 give 105 != 100, so
	 * null. Rows postFromCursor can't read are skipped, and on success every row of the thread
	 * gets a fresh lastsave.
	 */
	public synchronized ArrayList<PostSaver> getThread(String board, int thread) {
		SQLiteDatabase db = getWritableDatabase();
		// postFromCursor reads this projection by index (1 post_num, 3 thread, 4 to 8 text fields,
		// 9 to 14 image fields), so the order must stay the same here and in the identical lists
		// below.
		Cursor c =  db.query(TABLE_ENTRY,
				new String[] { ROWID,
						KEY_ID, KEY_BOARD, KEY_THREAD, KEY_POSTER_NAME, KEY_POSTER_TRIP, KEY_THEME, KEY_LABEL, KEY_DATA,
						KEY_IMG_HREF, KEY_IMG_SRC, KEY_IMG_NAME, KEY_IMG_WEIGHT, KEY_IMG_HEIGHT, KEY_IMG_WIDTH},
				KEY_THREAD + " = ? AND " + KEY_BOARD + " = ?",
				new String[] {""+thread, board},
				null, null, KEY_ID+" ASC");
		ArrayList<PostSaver> ret = null;
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			// Only return the thread if its first post (the OP) is cached
			if (c.getInt(1) == c.getInt(3))
				ret = new ArrayList<PostSaver>(512); // XXX length better to determine
				//XXX: check for chain-like structure of the thread
			if (ret != null) {
				while (!c.isAfterLast()) {
					PostSaver p = postFromCursor(c);
					if (p != null)
						ret.add(p);
					c.moveToNext();
				}
				ContentValues values = new ContentValues();
				values.put(KEY_SAVE_DATE, System.currentTimeMillis() / 1000);			
				db.update(TABLE_ENTRY, values,
						KEY_THREAD + " = ? AND " + KEY_BOARD + " = ?",
						new String[] {""+thread, board});
			}
		}
		if (c != null)
			c.close();
		db.close();
		return ret;
	}
	
	/**
	 * Returns the posts numbered strictly above post, ascending, or null when there are none;
	 * unlike getThread it doesn't require the OP row. Example: cached 100, 101 and 105 with post
	 * 101 return only 105, and only that range gets a new lastsave.
	 */
	public synchronized ArrayList<PostSaver> getNextPosts(String board, int thread, int post) {
		SQLiteDatabase db = getWritableDatabase();
		Cursor c =  db.query(TABLE_ENTRY,
				new String[] { ROWID,
					KEY_ID, KEY_BOARD, KEY_THREAD, KEY_POSTER_NAME, KEY_POSTER_TRIP, KEY_THEME, KEY_LABEL, KEY_DATA,
					KEY_IMG_HREF, KEY_IMG_SRC, KEY_IMG_NAME, KEY_IMG_WEIGHT, KEY_IMG_HEIGHT, KEY_IMG_WIDTH  },
				KEY_THREAD + " = ? AND " +
						KEY_BOARD + " = ? AND " +
						KEY_ID + " > ?",
				new String[] { ""+thread, board, ""+post },
				null, null, KEY_ID+" ASC");
		ArrayList<PostSaver> ret = null;
		if (c!= null && c.getCount() > 0) {
			c.moveToFirst();
			ret = new ArrayList<PostSaver>();
			while (!c.isAfterLast()) {
				PostSaver p = postFromCursor(c);
				if (p != null)
					ret.add(p);
				c.moveToNext();
			}
			ContentValues values = new ContentValues();
			values.put(KEY_SAVE_DATE, System.currentTimeMillis() / 1000);			
			db.update(TABLE_ENTRY, values,
					KEY_THREAD + " = ? AND " +
					KEY_BOARD + " = ? AND " +
					KEY_ID + " > ?",
					new String[] { ""+thread, board, ""+post });			
		}
		if (c!= null)
			c.close();
		db.close();
		return ret;
	}

	/**
	 * Reads the current row through the shared projection; is_op holds when post_num equals the
	 * thread column, and the image fields are filled only when img_href is non-empty. Any read
	 * error is logged and yields null, which the callers skip.
	 */
	protected PostSaver postFromCursor(Cursor c) {
		PostSaver p = new PostSaver();
		p.store = new PostStorage();
		p.store.set = new TreeSet<Integer>();
		try { 
			p.store.id = c.getInt(1);
			p.store.is_op = c.getInt(3) == p.store.id;
			p.store.name = c.getString(4);
			p.store.trip = c.getString(5);
			p.store.theme = c.getString(6);
			p.label = c.getString(7);
			p.data_xml = c.getString(8);
			String temp_img_href = c.getString(9);
			if(temp_img_href != null && temp_img_href.length() > 0) {
				p.store.has_image = true;
				p.store.img_href = temp_img_href;
				p.store.img_src = c.getString(10);
				p.store.img_name = c.getString(11);
				p.store.img_weight = c.getString(12);
				p.store.img_height = c.getInt(13);
				p.store.img_width = c.getInt(14);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error getting post "+e.getMessage());
			return null;
		}
		return p;
	}
	
	/**
	 * Is true only when the OP row is cached: post_num must equal the given thread, and the row's
	 * thread column must equal its own post_num. It leaves lastsave unchanged.
	 */
	public synchronized boolean containsThread(String board, int thread) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(TABLE_ENTRY,
				new String[] { KEY_ID, KEY_BOARD, KEY_THREAD },
				KEY_ID + " = ? AND " + KEY_BOARD + " = ? AND " + KEY_ID + " = "+KEY_THREAD,
				new String[] { ""+thread, board }, null, null,null);
		boolean ret = false;
		if (c==null || (c.getCount()<=0))
			ret = false;
		else
			ret = true;
		if (c!=null)
			c.close();
		db.close();
		return ret;
	}
	
	/**
	 * Matches on post number and board, the table's key, so at most one row is found.
	 */
	public synchronized PostSaver getPost(String board, int thread, int post) {
		SQLiteDatabase db = getWritableDatabase();
		Cursor c = db.query(TABLE_ENTRY,
				new String[] { ROWID,
						KEY_ID, KEY_BOARD, KEY_THREAD, KEY_POSTER_NAME, KEY_POSTER_TRIP, KEY_THEME, KEY_LABEL, KEY_DATA,
						KEY_IMG_HREF, KEY_IMG_SRC, KEY_IMG_NAME, KEY_IMG_WEIGHT, KEY_IMG_HEIGHT, KEY_IMG_WIDTH },
				KEY_ID + " = ? AND " + KEY_BOARD + " = ?",
				new String[] { ""+post, board }, null, null,null);
		PostSaver ret = null;
			if (c != null) {
				if (c.getCount()<=0) {
					ret = null;
				} else {
					c.moveToFirst();
					ret = postFromCursor(c);
				}
			} 
			// A non-null ret means c was non-null and is still positioned on the found row, so
			// column 0 gives that row's ROWID.
			if (ret != null) {
				ContentValues values = new ContentValues();
				values.put(KEY_SAVE_DATE, System.currentTimeMillis() / 1000);			
				db.update(TABLE_ENTRY, values,
						ROWID + " = ?",
						new String[] {""+c.getInt(0)});
			}
		if (c!=null)
			c.close();
		db.close();
		return ret;
	}
	
	/**
	 * Moves to the highest-numbered row only after the first row proves the OP is cached, and
	 * returns null otherwise. Unlike getThread it doesn't refresh lastsave.
	 */
	public synchronized PostSaver getLastPost(String board, int thread) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor c =  db.query(TABLE_ENTRY,
				new String[] { ROWID,
					KEY_ID, KEY_BOARD, KEY_THREAD, KEY_POSTER_NAME, KEY_POSTER_TRIP, KEY_THEME, KEY_LABEL, KEY_DATA,
					KEY_IMG_HREF, KEY_IMG_SRC, KEY_IMG_NAME, KEY_IMG_WEIGHT, KEY_IMG_HEIGHT, KEY_IMG_WIDTH},
				KEY_THREAD + " = ? AND " + KEY_BOARD + " = ?",
				new String[] { ""+thread, board},
				null, null, KEY_ID+" ASC");
		PostSaver ret = null;
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			if (c.getInt(1) == c.getInt(3)) {
				c.moveToLast();
				ret = postFromCursor(c);
			}
		}
		if (c != null)
			c.close();
		db.close();
		return ret;
	}
	
	/**
	 * Is true when the post's row on this board has is_full > 0, as checkIfFull decided at the
	 * last save; a missing row gives false.
	 */
	public synchronized boolean isPostFull(String board, int thread, int post) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor c =  db.query(TABLE_ENTRY,
				new String[] { KEY_ID, KEY_BOARD, KEY_THREAD, KEY_IS_FULL },
				KEY_ID + " = ? AND " + KEY_BOARD + " = ? AND " + KEY_IS_FULL + " > 0",
				new String[] { ""+post, board}, null, null, null);
		boolean ret = false;
		if (c != null && c.getCount() > 0)
			ret = true;
		if (c!=null)
			c.close();
		db.close();
		return ret;
	}
	
	/**
	 * Removes every row whose thread column and board match, the OP row included.
	 */
	public synchronized void deleteThread(String board, int thread) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_ENTRY, 
				KEY_THREAD + " = ? AND " + KEY_BOARD + " = ?",
				new String[] {""+thread, board});
		db.close();
	}
	
	public synchronized void deletePost(String board, int thread, int post) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_ENTRY, 
				KEY_ID + " = ? AND " + KEY_BOARD + " = ?",
				new String[] {""+post, board});
		db.close();
	}
	
	/**
	 * livetime is in milliseconds and is cut to whole seconds to match the stored stamps. Example:
	 * 86400000 becomes 86400, so rows last saved or read more than a day ago are deleted.
	 */
	public synchronized void deleteOldEntries(long livetime) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_ENTRY, 
				KEY_SAVE_DATE+" < "+TIMESTAMP_NOW+" - ?",
				new String[] { ""+livetime/1000});
		db.close();
	}
	
	// Returns 1 if the post text is complete, 0 if it is only an abbreviated version
	private int checkIfFull(PostSaver post, String board, int thread) {
		boolean is_full = true;
		// Parsed text counts as abbreviated when it isn't Spanned, or when it holds an external
		// PostRefSpan that points back to this same post, board and thread.
		if (post.store.data != null) {
			CharSequence scr = post.store.data;
			if (scr instanceof Spanned) {
				Spanned scr_sp = (Spanned)scr;
				PostRefSpan[] pr_text = scr_sp.getSpans(0, scr_sp.length(), PostRefSpan.class);
				for (PostRefSpan sp : pr_text) {
					// The span's thread is compared as text, so the int thread is turned into a
					// string first.
					if (sp.isExternal() && 
						sp.getBoard().equals(board) &&
						sp.getNum() == post.store.id &&
						sp.getThread().equals(""+thread)) {
						is_full = false;
						break;
					}
				}
			} else {
				is_full = false;
			}
		} else if (post.data_xml != null) {
			// Without parsed text, the raw XML is abbreviated when it holds a div with class
			// "abbrev" followed later by the quoted marker text; (?s) lets the match span line
			// breaks and (?i:) makes that part case-insensitive.
			if (post.data_xml.matches("(?s).*(?i:\\Q<div\\E.*\\Qclass=\"abbrev\"\\E.*\\Q\u041f\u043e\u043b\u043d\u044b\u0439 \u0442\u0435\u043a\u0441\u0442\\E).*"))
				is_full = false;
		} else {
			// A post with neither parsed text nor XML is stored as not full.
			is_full = false;
		}
		if (is_full)
			return 1;
		else
			return 0;
	}
}
