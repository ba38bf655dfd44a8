/*
 * Robolectric tests of board thumbnails, the ExternalStorageCache and the image viewer, run with
 * native graphics so bitmaps really decode and draw. Each board page is built fresh, and draw
 * renders the window so the list lays out its rows, then returns the first BoardPostImage it
 * finds. The load-image preference must be set and makeImageAllow called before a page opens, or
 * thumbnails stay hidden. Request counts from the StandIn server show which loads came from the
 * cache.
 */
package org.oblavo.ponyach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.text.Spanned;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Date;

import org.junit.Test;
import org.oblavo.ponyach.net.ExternalStorageCache;
import org.oblavo.ponyach.net.PonyachReaderNetService;
import org.oblavo.ponyach.view.BoardPostImage;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandIn;

/** Thumbnails, the file cache and the image viewer. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesTest extends AppTest {

	private PonyachReaderPage openBoard() {
		// Opens board b directly, without a saved board list or page number.
		Intent i = new Intent(app(), PonyachReaderPage.class).putExtra("ponyach_page_type", "board").putExtra("ponyach_board_name", "b");
		return Robolectric.buildActivity(PonyachReaderPage.class, i).setup().get();
	}

	/** Draws the page as the screen does (the looper lays it out); returns the first post's image once the list shows it. */
	private static BoardPostImage draw(Activity page) {
		View screen = page.getWindow().getDecorView();
		// Drawing onto an offscreen bitmap of the window's size makes the list create and bind its
		// visible rows.
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
		ListView list = (ListView) page.findViewById(android.R.id.list);
		// Returns null while the list is missing or no visible row has an image view; waitFor then
		// retries.
		for (int i = 0; list != null && i < list.getChildCount(); ++i) {
			BoardPostImage img = (BoardPostImage) list.getChildAt(i).findViewById(R.id.postImage);
			if (img != null)
				return img;
		}
		return null;
	}

	private long thumbRequests() {
		// Counts only requests for board b thumbnails.
		return server.requests().stream().filter(r -> r.contains("/b/thumb/")).count();
	}

	@Test
	public void aThumbnailShowsScaledAndOpensTheViewer() throws Exception {
		server.post("b", 0, "", "", "картинка", "a.png", StandIn.png(300, 600));
		prefs().edit().putString(app().getString(R.string.pref_loadimg_key), "allways").commit();
		app().makeImageAllow();
		final PonyachReaderPage page = openBoard();
		final BoardPostImage[] img = new BoardPostImage[1];
		// The one-slot array lets the lambda hand back the image it found.
		waitFor(() -> (img[0] = draw(page)) != null && img[0].isLoaded());
		// the stand-in's 100x200 thumbnail fits the 100x100 box as 50x100, the text flowing beside it
		Bitmap shown = ((BitmapDrawable) img[0].getDrawable()).getBitmap();
		assertEquals(50, shown.getWidth());
		assertEquals(100, shown.getHeight());
		View post = (View) img[0].getParent();
		// The loading indicator is gone once the thumbnail is in.
		assertEquals(View.GONE, post.findViewById(R.id.postLoading).getVisibility());
		Spanned text = (Spanned) ((android.widget.TextView) post.findViewById(R.id.postText)).getText();
		// The text's leading margin equals the 50 px thumbnail width, so its lines wrap beside the
		// image.
		assertEquals(50, text.getSpans(0, text.length(), PonyachReaderUtils.FloatingText.class)[0].getLeadingMargin(true));
		// a tap opens the viewer with the full image, the progress bar hidden when the page is done
		img[0].performClick();
		ImageViewActivity viewer = startNext(page);
		WebView web = (WebView) viewer.findViewById(R.id.webview);
		// The viewer loads HTML referring to the full image under /b/src/, not the thumbnail.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("http://ponyach.ru/b/src/1.png"));
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.loadingbar).getVisibility());
		// Progress 100 is what hides the bar.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertEquals(View.GONE, viewer.findViewById(R.id.loadingbar).getVisibility());
		// a second showing comes from the cache
		final PonyachReaderPage again = openBoard();
		waitFor(() -> (img[0] = draw(again)) != null && img[0].isLoaded());
		// Two pages showed the thumbnail, but the server saw one request.
		assertEquals(1, thumbRequests());
	}

	@Test
	public void noLoadingAsksNothingAndAFailureShowsTheErrorImage() throws Exception {
		server.post("b", 0, "", "", "картинка", "a.png", StandIn.png(40, 30));
		final PonyachReaderPage page = openBoard();
		// More than two children means the posts are laid out; with loading off the image view
		// stays GONE.
		waitFor(() -> ((ListView) page.findViewById(android.R.id.list)).getChildCount() > 2);
		assertEquals(View.GONE, draw(page).getVisibility());
		prefs().edit().putString(app().getString(R.string.pref_loadimg_key), "allways").commit();
		app().makeImageAllow();
		final PonyachReaderPage other = openBoard();
		waitFor(() -> ((ListView) other.findViewById(android.R.id.list)).getChildCount() > 2);
		server.setUp(false);
		final BoardPostImage[] img = new BoardPostImage[1];
		// The server is down while the thumbnail loads; isLoaded still turns true, with error_page
		// shown and no thumbnail request reaching the server.
		waitFor(() -> (img[0] = draw(other)) != null && img[0].isLoaded());
		server.setUp(true);
		assertEquals(R.drawable.error_page, shadowOf(img[0].getDrawable()).getCreatedFromResId());
		assertEquals(0, thumbRequests());
		// small images keep their size: only larger ones are scaled, by the larger ratio
		Bitmap small = img[0].scaledDecode(new ByteArrayInputStream(StandIn.png(50, 20)), 100, 100);
		assertEquals(50, small.getWidth());
		Bitmap wide = img[0].scaledDecode(new ByteArrayInputStream(StandIn.png(300, 100)), 100, 100);
		assertEquals(100, wide.getWidth());
		assertEquals(34, wide.getHeight());
	}

	private static byte[] read(InputStream is) throws Exception {
		// Reads everything and always closes the stream, so cache files are not left open.
		try {
			return is.readAllBytes();
		} finally {
			is.close();
		}
	}

	@Test
	public void theCacheKeepsFilesAndDropsOldOrMissingOnes() throws Exception {
		ExternalStorageCache cache = ExternalStorageCache.getCache(app());
		assertNull(cache.getFile("http://ponyach.ru/x"));
		// addFile returns a stream over the written data; a null date is accepted.
		assertEquals("abc", new String(read(cache.addFile("http://ponyach.ru/x", new ByteArrayInputStream("abc".getBytes()), null))));
		assertEquals("abc", new String(read(cache.getFile("http://ponyach.ru/x"))));
		// The file is named from the URL's host and path joined by an underscore, in the cache
		// dir.
		File file = new File(app().getCacheDir(), "ponyach.ru_x");
		assertTrue(file.exists());
		// a download broken off leaves nothing cached
		InputStream cut = new SequenceInputStream(new ByteArrayInputStream("ab".getBytes()), new InputStream() {
			public int read() throws IOException {
				throw new IOException("connection reset");
			}
		});
		assertNull(cache.addFile("http://ponyach.ru/cut", cut, null));
		assertNull(cache.getFile("http://ponyach.ru/cut"));
		cache.addFile("http://ponyach.ru/old", new ByteArrayInputStream("old".getBytes()), new Date());
		cache.addFile("http://ponyach.ru/gone", new ByteArrayInputStream("gone".getBytes()), new Date());
		// one entry saved long ago, one whose file is gone; the cache lifetime is the pref in days
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("_cache_database").getPath(), null, 0);
		db.execSQL("UPDATE cache_entry SET lastsave = ? WHERE name = ?", new Object[] { "strftime('%s','2000-01-01 00:00:00')", "http://ponyach.ru/old" });
		db.close();
		File gone = new File(app().getCacheDir(), "ponyach.ru_gone");
		// The gone entry's file is deleted without the cache knowing.
		assertTrue(gone.delete());
		prefs().edit().putString(app().getString(R.string.pref_cachelive_key), "2").commit();
		// pref_cachelive_key is read in days: 2 gives 2 * DAY.
		assertEquals(2 * ExternalStorageCache.DAY, PonyachReaderUtils.getCacheLiveTime(app()));
		// save drops the expired entry with its file, and also the entry whose file is missing.
		cache.save();
		assertFalse(new File(app().getCacheDir(), "ponyach.ru_old").exists());
		assertNull(cache.getFile("http://ponyach.ru/old"));
		// the row of the missing file went too: a file put back is not found
		assertTrue(gone.createNewFile());
		assertNull(cache.getFile("http://ponyach.ru/gone"));
		assertNotNull(cache.getFile("http://ponyach.ru/x"));
		// the place follows the preference
		cache.close();
		// External storage must report mounted for the external choice to take effect.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		prefs().edit().putString(app().getString(R.string.pref_cachedir_key), "external").commit();
		cache = ExternalStorageCache.getCache(app());
		// Closed at once, since only where the file lands is checked.
		cache.addFile("http://ponyach.ru/y", new ByteArrayInputStream("y".getBytes()), null).close();
		assertTrue(new File(app().getExternalCacheDir(), "ponyach.ru_y").exists());
		// a new database on an old API wipes the old external place, which may not be there
		cache.close();
		prefs().edit().putString(app().getString(R.string.pref_cachedir_key), "internal").commit();
		// Deleting the database makes the next getCache create a new one.
		app().deleteDatabase("_cache_database");
		int ver = PonyachReaderActivity.android_ver;
		// android_ver is a static field and is put back in finally, so later tests see the real
		// value.
		PonyachReaderActivity.android_ver = 7;
		try {
			// The new database knows none of the earlier entries.
			assertNull(ExternalStorageCache.getCache(app()).getFile("http://ponyach.ru/x"));
		} finally {
			PonyachReaderActivity.android_ver = ver;
		}
	}

	@Test
	public void cachedPagesAreFetchedAgainOnlyWhenChanged() throws Exception {
		// The application may not hold the net service yet, so the test waits for it.
		waitFor(() -> app().getNetService() != null);
		PonyachReaderNetService net = app().getNetService();
		String url = "http://ponyach.ru/b/";
		int use = PonyachReaderNetService.CACHE_TYPE_USE;
		// The first read with CACHE_TYPE_USE fetches the page with a GET and caches it.
		read(net.getFileWorld(url, null, use));
		long gets = server.requests().stream().filter(r -> r.equals("GET ponyach.ru /b/")).count();
		// The second read only sends a HEAD and serves the cached copy of the unchanged page.
		read(net.getFileWorld(url, null, use));
		assertEquals(gets, server.requests().stream().filter(r -> r.equals("GET ponyach.ru /b/")).count());
		assertTrue(server.requests().contains("HEAD ponyach.ru /b/"));
		// After a new thread, the HEAD shows a change, so exactly one more GET fetches the fresh
		// page.
		server.post("b", 0, "", "", "новый тред");
		assertTrue(new String(read(net.getFileWorld(url, null, use)), "UTF-8").contains("новый тред"));
		assertEquals(gets + 1, server.requests().stream().filter(r -> r.equals("GET ponyach.ru /b/")).count());
	}
}
