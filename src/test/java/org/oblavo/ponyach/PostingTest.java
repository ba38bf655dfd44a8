/*
 * Tests posting from the reader pages: replies from the thread menu, new threads from the board,
 * quick replies on a long press, captcha handling, and attaching a file through each picker
 * setting. Each test seeds posts on the shared server and opens a page through the main screen.
 * dialog then finds fragments by tag once they show, field fills their inputs, and click presses
 * the positive button. Results are checked by waiting for toasts, by waiting for the list adapter
 * to grow after the page reloads, and by reading PostFragment's saved-state bundle through state.
 * The server's monitor, request log and captcha challenges let the tests hold and check the
 * network side.
 */
package org.oblavo.ponyach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ipaulpro.afilechooser.FileChooserActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.oblavo.ponyach.PonyachReaderUtils.PostStorage;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** Posting, with captcha and an attached file. */
public class PostingTest extends AppTest {

	/**
	 * Toast texts shown after a post is accepted and while a captcha is awaited; toast compares
	 * them exactly.
	 */
	private static final String SENT = "Сообщение отправлено", WAITING = "Ожидание капчи...";

	private PonyachReaderPage open(String type, int num) throws Exception {
		PonyachReaderMain main = launchMain();
		(type.equals("board") ? main.getBoardOpenner() : main.getThreadOpenner()).open("b", "" + num, null);
		final PonyachReaderPage page = startNext(main);
		// Waits for both the list fragment and its adapter, because item and row dereference them.
		waitFor(() -> list(page) != null && list(page).getListAdapter() != null);
		return page;
	}

	private static ListFragment list(PonyachReaderPage page) {
		// The post list is the list fragment in fragmentParent1.
		return (ListFragment) page.getSupportFragmentManager().findFragmentById(R.id.fragmentParent1);
	}

	private static PostStorage item(PonyachReaderPage page, int i) {
		return ((PonyAdapter) list(page).getListAdapter()).getItem(i);
	}

	/** The post at position i as the list shows it. */
	private static View row(PonyachReaderPage page, int i) {
		ListView lv = list(page).getListView();
		// Builds a new row from the adapter with no view to reuse, instead of taking one the
		// ListView laid out, so any position can be reached.
		return ((PonyAdapter) list(page).getListAdapter()).getView(i, null, lv).findViewById(R.id.postPost);
	}

	/** Waits for the dialog fragment with that tag to show; its onShow has run then. */
	@SuppressWarnings("unchecked")
	private static <T extends DialogFragment> T dialog(final PonyachReaderActivity act, final String tag) throws Exception {
		// isShowing is checked as well, so the onShow setup has run when the wait ends.
		waitFor(() -> {
			DialogFragment f = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag(tag);
			return f != null && f.getDialog() != null && f.getDialog().isShowing();
		});
		// The cast is unchecked; a fragment of another type fails with ClassCastException at the
		// caller.
		return (T) act.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static EditText field(DialogFragment f, int id) {
		return (EditText) f.getDialog().findViewById(id);
	}

	/**
	 * Requires the fragment's dialog to be an AlertDialog.
	 */
	private static void click(DialogFragment f) {
		((AlertDialog) f.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static Bundle state(PostFragment f) {
		Bundle b = new Bundle();
		// Reads what the fragment would save: the tests see its board, thread, text and file
		// through this bundle.
		f.onSaveInstanceState(b);
		return b;
	}

	private static void toast(final String text) throws Exception {
		// Only the latest toast is compared, so a toast that another replaces between polls is
		// missed.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private PostFragment reply(PonyachReaderPage page, int op) throws Exception {
		// On a thread page the new-post menu item opens the reply dialog, tagged with the answer
		// string plus the thread number.
		shadowOf(page).clickMenuItem(R.id.menu_new);
		return dialog(page, page.getString(R.string.post_dialog_answear_in_thread) + op);
	}

	@Test
	public void aReplyFromTheThreadMenuIsPostedAndShown() throws Exception {
		int op = server.post("b", 0, "", "", "op");
		final PonyachReaderPage page = open("thread", op);
		PostFragment pf = reply(page, op);
		// The name field shows only after the more button is pressed.
		pf.getDialog().findViewById(R.id.editTextMore).performClick();
		assertEquals(View.VISIBLE, field(pf, R.id.editTextName).getVisibility());
		field(pf, R.id.editTextName).setText("Поня");
		field(pf, R.id.editTextTheme).setText("Тема");
		field(pf, R.id.editTextData).setText("привет");
		click(pf);
		toast(SENT);
		// the thread updates itself with the new post
		waitFor(() -> list(page).getListAdapter().getCount() == 2);
		PostStorage p = item(page, 1);
		assertEquals("Поня", p.name);
		assertEquals("Тема", p.theme);
		assertEquals("привет", p.data.toString().trim());
		// the dialog is gone; the next one offers the name again, and only the name
		final PostFragment sent = pf;
		// Waits for the first dialog to go, so the next reply is not the old fragment still
		// registered under the same tag.
		waitFor(() -> !sent.isAdded());
		pf = reply(page, op);
		// The name sent last is filled in again, while the message field starts empty.
		assertEquals("Поня", field(pf, R.id.editTextName).getText().toString());
		assertEquals("", field(pf, R.id.editTextData).getText().toString());
	}

	@Test
	public void withoutTheNetServiceTheDialogCloses() throws Exception {
		int op = server.post("b", 0, "", "", "op");
		PonyachReaderPage page = open("thread", op);
		// Tells the app its bound service has disconnected; get(0) takes the first bound
		// connection.
		shadowOf(app()).getBoundServiceConnections().get(0).onServiceDisconnected(null);
		final PostFragment pf = reply(page, op);
		waitFor(() -> !pf.isAdded());
	}

	@Test
	public void aLongPressQuotesThePostForItsThread() throws Exception {
		int op1 = server.post("b", 0, "", "", "first");
		int r1 = server.post("b", op1, "", "", "r1");
		int op2 = server.post("b", 0, "", "", "second");
		int r2 = server.post("b", op2, "", "", ">>" + r1);
		String fast = app().getString(R.string.post_dialog_fast_answear);
		// on a board page: the reply of the second thread on the list
		PonyachReaderPage board = open("board", 0);
		// On the board, item 2 is op1, so the row after it, position 3, is r1.
		assertEquals(op1, item(board, 2).id);
		row(board, 3).performLongClick();
		// A quick reply is tagged with the fast answer string plus the quoted post's number.
		Bundle s = state(this.<PostFragment>dialog(board, fast + r1));
		assertEquals(">>" + r1 + "\n", s.getString(PostFragment.BUNDLE_DATA));
		// The reply goes to op1's thread even though it was started from the board page.
		assertEquals(op1, s.getInt(PostFragment.BUNDLE_THREAD));
		assertEquals("b", s.getString(PostFragment.BUNDLE_BOARD));
		// in a thread, then in the post tree its quote opens
		PonyachReaderPage thread = open("thread", op2);
		// Row 1 of op2's thread is r2, which quotes r1.
		row(thread, 1).performLongClick();
		assertEquals(op2, state(this.<PostFragment>dialog(thread, fast + r2)).getInt(PostFragment.BUNDLE_THREAD));
		TextView text = (TextView) row(thread, 1).findViewById(R.id.postText);
		((Spanned) text.getText()).getSpans(0, text.length(), PostRefSpan.class)[0].onClick(text);
		PostTreeDialog tree = dialog(thread, "PostTreeTag" + r1);
		// The tree for r1 holds one row, so findViewById reaches r1's post.
		tree.getDialog().findViewById(R.id.postPost).performLongClick();
		s = state(this.<PostFragment>dialog(thread, fast + r1));
		assertEquals(">>" + r1 + "\n", s.getString(PostFragment.BUNDLE_DATA));
		// Opened inside op2's thread, the quote of r1 still targets r1's own thread, op1.
		assertEquals(op1, s.getInt(PostFragment.BUNDLE_THREAD));
	}

	@Test
	public void aNewThreadFromTheBoardLeadsItsFirstPage() throws Exception {
		// old is the only post, so the wait below expects the new thread to be numbered old + 1.
		int old = server.post("b", 0, "", "", "old");
		final PonyachReaderPage page = open("board", 0);
		shadowOf(page).clickMenuItem(R.id.menu_new);
		// With the default settings a warning comes before the new-thread dialog; its positive
		// button goes on to that dialog.
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(page.getString(R.string.allert_new_thread_title), shadowOf(warning).getTitle().toString());
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		PostFragment pf = dialog(page, page.getString(R.string.post_dialog_new_thread));
		field(pf, R.id.editTextData).setText("новый тред");
		click(pf);
		toast(SENT);
		// The board reloads and the new thread heads its first page.
		waitFor(() -> item(page, 0).id == old + 1);
		assertTrue(item(page, 0).is_op);
		assertEquals("новый тред", item(page, 0).data.toString().trim());
	}

	/** The captcha dialog of the challenge handed out after the one given. */
	private CapthaFragment captcha(PonyachReaderPage page, final String before) throws Exception {
		// before is the last challenge already used; the wait ends only on a different one, and
		// null takes any.
		waitFor(() -> server.lastChallenge() != null && !server.lastChallenge().equals(before));
		// A captcha dialog's tag carries its challenge, so each captcha dialog is found by the one
		// the server handed out.
		return dialog(page, "Captcha dialog. " + server.lastChallenge());
	}

	@Test
	public void theCaptchaIsAskedAnsweredAndChecked() throws Exception {
		int op = server.post("b", 0, "", "", "op");
		// From here on every post needs a captcha.
		server.setCaptchaRequired(true);
		final PonyachReaderPage page = open("thread", op);
		PostFragment pf;
		// the stand-in answers nothing while the test holds it: the dialog waits for the captcha
		synchronized (server) {
			pf = reply(page, op);
			field(pf, R.id.editTextData).setText("с капчей");
			click(pf);
			toast(WAITING);
		}
		CapthaFragment cf = captcha(page, null);
		// the stand-in's challenge image (300x57)
		assertEquals(300, ((BitmapDrawable) ((ImageView) cf.getDialog().findViewById(R.id.captchaImage)).getDrawable()).getBitmap().getWidth());
		// The server gives the answer to its own challenge.
		field(cf, R.id.captchaResponse).setText(server.captchaAnswer(server.lastChallenge()));
		click(cf);
		toast(SENT);
		waitFor(() -> list(page).getListAdapter().getCount() == 2);
		assertEquals("с капчей", item(page, 1).data.toString().trim());
		// a wrong answer: the board's refusal is shown
		String first = server.lastChallenge();
		pf = reply(page, op);
		field(pf, R.id.editTextData).setText("ещё");
		click(pf);
		cf = captcha(page, first);
		field(cf, R.id.captchaResponse).setText("wrong");
		click(cf);
		// The refusal text comes back from the server and is shown as a toast.
		toast("Неверная капча");
		// a captcha that can't be fetched: its toast, and nothing is posted
		server.setUp(false);
		pf = reply(page, op);
		field(pf, R.id.editTextData).setText("без капчи");
		click(pf);
		toast("Не удалось отобразить капчу.");
		server.setUp(true);
		// Two POSTs in all, one for each message that got a captcha, show that the third message
		// was never sent.
		assertEquals(2, server.requests().stream().filter(r -> r.startsWith("POST")).count());
	}

	/** Touches the file field; the picker it asks for (returned) answers with the given result. */
	private static Intent pick(PonyachReaderPage page, PostFragment pf, int code, Intent data) {
		// A touch down on the file field, not a click, is what starts the picker.
		field(pf, R.id.editTextFile).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Intent asked = shadowOf(page).getNextStartedActivity();
		// Delivers the result as if the picker had finished with it.
		shadowOf(page).receiveResult(asked, code, data);
		return asked;
	}

	@Test
	public void aFileChosenIsPostedAsThePostsImage() throws Exception {
		int op = server.post("b", 0, "", "", "op");
		// Writes a 320x240 PNG to external storage so the file chooser has a file to list.
		File png = new File(Environment.getExternalStorageDirectory(), "pony.png");
		Files.write(png.toPath(), standin.StandIn.png(320, 240));
		final PonyachReaderPage page = open("thread", op);
		PostFragment pf = reply(page, op);
		field(pf, R.id.editTextFile).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Intent asked = shadowOf(page).getNextStartedActivity();
		assertEquals(FileChooserActivity.class.getName(), asked.getComponent().getClassName());
		FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, asked).setup().get();
		// Clicks the first entry of the chooser's list, which is expected to be pony.png.
		chooser.getListView().performItemClick(null, 0, 0);
		// Hands the chooser's own result code and intent back to the page.
		shadowOf(page).receiveResult(asked, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		assertEquals(png.getPath(), field(pf, R.id.editTextFile).getText().toString());
		click(pf);
		toast(SENT);
		waitFor(() -> list(page).getListAdapter().getCount() == 2);
		PostStorage p = item(page, 1);
		assertTrue(p.has_image);
		// The image link is built from the post's number and the file's extension, under /b/src/.
		assertEquals("/b/src/" + p.id + ".png", p.img_href);
	}

	@Test
	public void eachPickersResultFillsTheFileField() throws Exception {
		int op = server.post("b", 0, "", "", "op");
		PonyachReaderPage page = open("thread", op);
		PostFragment pf = reply(page, op);
		String key = app().getString(R.string.pref_openfile_key);
		// gallery: a content Uri is read through MediaStore's DATA column
		prefs().edit().putString(key, "gallery").commit();
		final Uri content = Uri.parse("content://media/external/images/media/7");
		// Serves the media authority: each query returns one row holding the path for content and
		// null for any other Uri. The row has one value, so the app's query must ask for exactly
		// one column or MatrixCursor rejects the row.
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public Cursor query(Uri u, String[] cols, String s, String[] a, String o) {
				MatrixCursor c = new MatrixCursor(cols);
				c.addRow(new Object[] {u.equals(content) ? "/sdcard/a.png" : null});
				return c;
			}
			public boolean onCreate() { return true; }
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
		assertEquals("image/*", pick(page, pf, Activity.RESULT_OK, new Intent().setData(content)).getType());
		// The field shows only the file name, while the bundle keeps the full path.
		assertEquals("a.png", field(pf, R.id.editTextFile).getText().toString());
		assertEquals("/sdcard/a.png", state(pf).getString(PostFragment.BUNDLE_FILE));
		// a cancelled picker, or an Uri of another scheme, leaves the file as it was
		pick(page, pf, Activity.RESULT_CANCELED, null);
		pick(page, pf, Activity.RESULT_OK, new Intent().setData(Uri.parse("http://x/e.png")));
		assertEquals("/sdcard/a.png", state(pf).getString(PostFragment.BUNDLE_FILE));
		// file manager: a file Uri
		prefs().edit().putString(key, "filemanager").commit();
		assertEquals("file/*", pick(page, pf, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/b.jpg"))).getType());
		assertEquals("b.jpg", field(pf, R.id.editTextFile).getText().toString());
		assertEquals("/sdcard/b.jpg", state(pf).getString(PostFragment.BUNDLE_FILE));
		// Minoriko: the first of its "output" array
		prefs().edit().putString(key, "minoriko").commit();
		// The Minoriko picker answers through a String[] extra named output, with no data Uri.
		Intent asked = pick(page, pf, Activity.RESULT_OK, new Intent().putExtra("output", new String[] {"/sdcard/c.gif", "/sdcard/d.gif"}));
		assertEquals("danbooru/minoriko", asked.getType());
		assertEquals("/sdcard/c.gif", state(pf).getString(PostFragment.BUNDLE_FILE));
		// any other value: GET_CONTENT; a content Uri shows its path, an unknown scheme clears the file
		prefs().edit().putString(key, "other").commit();
		assertEquals("*/*", pick(page, pf, Activity.RESULT_OK, new Intent().setData(content)).getType());
		assertEquals(content.getPath(), field(pf, R.id.editTextFile).getText().toString());
		assertEquals("/sdcard/a.png", state(pf).getString(PostFragment.BUNDLE_FILE));
		// An http Uri clears both the field and the stored file.
		pick(page, pf, Activity.RESULT_OK, new Intent().setData(Uri.parse("http://x/e.png")));
		assertEquals("", field(pf, R.id.editTextFile).getText().toString());
		assertEquals("", state(pf).getString(PostFragment.BUNDLE_FILE));
		// and the field opens a picker again
		pick(page, pf, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/f.png")));
		assertEquals("/sdcard/f.png", state(pf).getString(PostFragment.BUNDLE_FILE));
	}
}
