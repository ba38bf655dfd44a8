/*
 * Tests the settings screen and how the app acts on its values. open reaches
 * PonyachReaderPreferences through the main screen's menu, and click presses an entry by finding
 * its row in the screen's ListView. Entries that need input start a picker or editor activity for
 * a result: asked builds that activity, and press clicks one of its buttons and hands the result
 * back. Values are checked in SharedPreferences and in the summaries the entries show, and some
 * take effect only once the screen is destroyed. The last test sets preferences by hand and checks
 * the readers that use them.
 */
package org.oblavo.ponyach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Spanned;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.oblavo.ponyach.net.ExternalStorageCache;
import org.oblavo.ponyach.view.BoardPost;
import org.oblavo.ponyach.view.FavoriteThreadActivity;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/** The settings screen. */
public class SettingsTest extends AppTest {

	/**
	 * Kept so that a test can go back to the main screen after the settings screen closes.
	 */
	private PonyachReaderMain main;

	/** The settings screen opened from the main screen's menu. */
	private ActivityController<PonyachReaderPreferences> open() throws Exception {
		main = launchMain();
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		// Robolectric lists the start among those for a result too
		shadowOf(main).getNextStartedActivityForResult();
		// Builds the settings activity from the intent main started and runs it through setup, so
		// its preferences are bound.
		return Robolectric.buildActivity(PonyachReaderPreferences.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	private static Preference pref(PonyachReaderPreferences s, int key) {
		return s.findPreference(s.getString(key));
	}

	/** The summary the entry shows (a checkbox shows one of its two). */
	private static String summary(PonyachReaderPreferences s, int key) {
		Preference p = pref(s, key);
		// The empty-string concatenation turns a null summary into the text null instead of
		// throwing.
		if (!(p instanceof CheckBoxPreference))
			return "" + p.getSummary();
		CheckBoxPreference c = (CheckBoxPreference) p;
		return "" + (c.isChecked() ? c.getSummaryOn() : c.getSummaryOff());
	}

	/** Clicks the entry as its list row does. */
	private static void click(PonyachReaderPreferences s, int key) {
		ListView list = s.getListView();
		for (int i = 0; i < list.getCount(); ++i)
			if (list.getItemAtPosition(i) == pref(s, key)) {
				list.performItemClick(null, i, i);
				return;
			}
		// Fails with the entry's key when no row of the list holds it.
		throw new AssertionError(s.getString(key));
	}

	/** Starts the activity the screen asked a result of. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T asked(Activity s) throws Exception {
		Intent next = shadowOf(s).getNextStartedActivityForResult().intent;
		// Builds the activity from the class named in the intent, with the intent itself as its
		// start intent.
		return Robolectric.buildActivity((Class<T>) Class.forName(next.getComponent().getClassName()), next).setup().get();
	}

	/** Presses the button and hands the result back. */
	private static void press(Activity s, Activity child, int button) {
		child.findViewById(button).performClick();
		// The button must finish the child; otherwise the test fails here before any result is
		// passed back.
		assertTrue(child.isFinishing());
		// The child's own intent is the one the settings screen started, so the result reaches the
		// matching request.
		shadowOf(s).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	@Test
	public void entriesStoreTheirValuesAndApplyWhenTheScreenCloses() throws Exception {
		ActivityController<PonyachReaderPreferences> ctl = open();
		PonyachReaderPreferences s = ctl.get();
		// The default lifetime is 3 days.
		assertEquals("Записи кэша хранятся 3 дн.", summary(s, R.string.pref_cachelive_key));
		click(s, R.string.pref_cachelive_key);
		Activity picker = asked(s);
		NumberPicker number = (NumberPicker) picker.findViewById(R.id.pickerEdit);
		assertEquals(3, number.getValue());
		number.setValue(7);
		press(s, picker, R.id.pickerEnter);
		assertEquals("7", prefs().getString(s.getString(R.string.pref_cachelive_key), ""));
		assertEquals("Записи кэша хранятся 7 дн.", summary(s, R.string.pref_cachelive_key));
		// The app's lifetime follows the stored days: 7 gives 7 times ExternalStorageCache.DAY.
		assertEquals(7 * ExternalStorageCache.DAY, PonyachReaderUtils.getCacheLiveTime(app()));
		// image loading: the list's first entry (Robolectric never runs its dialog's dismissal)
		((ListPreference) pref(s, R.string.pref_loadimg_key)).setValueIndex(0);
		assertEquals("Всегда", summary(s, R.string.pref_loadimg_key));
		// renewal turned on asks for its interval
		click(s, R.string.pref_threadrenew_key);
		picker = asked(s);
		((NumberPicker) picker.findViewById(R.id.pickerEdit)).setValue(45);
		press(s, picker, R.id.pickerEnter);
		assertTrue(prefs().getBoolean(s.getString(R.string.pref_threadrenew_key), false));
		assertEquals(45, prefs().getInt(s.getString(R.string.pref_threadrenew_value), 0));
		assertEquals("Каждые 45 с", summary(s, R.string.pref_threadrenew_key));
		// the application takes the changes when the screen closes
		assertFalse(PonyachReaderApplication.loadImages());
		ctl.pause().stop().destroy();
		assertTrue(PonyachReaderApplication.loadImages());
	}

	@Test
	public void pickersKeepTheirBoundsAndCancelChangesNothing() throws Exception {
		PonyachReaderPreferences s = open().get();
		// A stored 5 becomes the picker's starting value.
		prefs().edit().putString(s.getString(R.string.pref_cachelive_key), "5").commit();
		click(s, R.string.pref_cachelive_key);
		Activity picker = asked(s);
		NumberPicker number = (NumberPicker) picker.findViewById(R.id.pickerEdit);
		// The lifetime picker runs from 1 to 30 days.
		assertEquals(Arrays.asList(1, 30, 5), Arrays.asList(number.getMinValue(), number.getMaxValue(), number.getValue()));
		number.setValue(20);
		// Cancel leaves the stored lifetime at 5, though the picker showed 20.
		press(s, picker, R.id.pickerCancel);
		assertEquals("5", prefs().getString(s.getString(R.string.pref_cachelive_key), ""));
		// the interval picker stops at its maximum
		click(s, R.string.pref_threadrenew_key);
		picker = asked(s);
		number = (NumberPicker) picker.findViewById(R.id.pickerEdit);
		// The interval runs from 10 to 600 seconds and starts at 30.
		assertEquals(Arrays.asList(10, 600, 30), Arrays.asList(number.getMinValue(), number.getMaxValue(), number.getValue()));
		number.setValue(1000);
		press(s, picker, R.id.pickerEnter);
		// 1000 is above the maximum; the stored interval is 600.
		assertEquals(600, prefs().getInt(s.getString(R.string.pref_threadrenew_value), 0));
		// turning renewal off asks nothing
		click(s, R.string.pref_threadrenew_key);
		assertFalse(prefs().getBoolean(s.getString(R.string.pref_threadrenew_key), true));
		assertNull(shadowOf(s).getNextStartedActivityForResult());
		assertEquals("Выключено", summary(s, R.string.pref_threadrenew_key));
		// a stored lifetime that is no number: the picker closes, the default holds
		prefs().edit().putString(s.getString(R.string.pref_cachelive_key), "x").commit();
		click(s, R.string.pref_cachelive_key);
		// With a stored lifetime of x the picker finishes itself as soon as it starts.
		assertTrue(asked(s).isFinishing());
		assertEquals(3 * ExternalStorageCache.DAY, PonyachReaderUtils.getCacheLiveTime(app()));
	}

	@Test
	public void boardListsAreCleanedAndLeaveTheMenu() throws Exception {
		ActivityController<PonyachReaderPreferences> ctl = open();
		PonyachReaderPreferences s = ctl.get();
		assertEquals("Все доски показаны", summary(s, R.string.pref_boardhidden_key));
		click(s, R.string.pref_boardhidden_key);
		Activity edit = asked(s);
		EditText text = (EditText) edit.findViewById(R.id.boardPrefEdit);
		// The editor starts from the stored hidden list, shown with a comma after each board.
		assertEquals("test,", text.getText().toString());
		// From this input the spaces, slashes, newline and trailing dot are dropped and the text
		// is split at the comma: " /b/ ,test.\n" becomes b and test.
		text.setText(" /b/ ,test.\n");
		press(s, edit, R.id.boardPrefEnter);
		// The boards are stored as a string set, so their order does not matter.
		assertEquals(new HashSet<String>(Arrays.asList("b", "test")), prefs().getStringSet(s.getString(R.string.pref_boardhidden_value), null));
		assertEquals("Скрыты: b, test", summary(s, R.string.pref_boardhidden_key));
		// cancelled: the ignore list stays
		click(s, R.string.pref_boardignore_key);
		press(s, asked(s), R.id.boardPrefCancel);
		assertEquals("Скрыты: r34", summary(s, R.string.pref_boardignore_key));
		ctl.pause().stop().destroy();
		// After the screen is destroyed, updating the menu applies the lists: b and test are
		// hidden and r34 is ignored, so one board is left.
		shadowOf(main).clickMenuItem(R.id.menu_update);
		LinearLayout menu = (LinearLayout) main.findViewById(R.id.menuLayout);
		waitFor(() -> menu.getChildCount() == 1);
		assertEquals("/ d /", ((TextView) menu.getChildAt(0).findViewById(R.id.menuBoardText)).getText().toString());
	}

	@Test
	public void feedbackOpensItsThreadAndFavouritesNeedAWatchedOne() throws Exception {
		// The b threads take the numbers below feedback_thread_num, so the d thread seeded next is
		// the one the feedback entry opens.
		for (int i = 1; i < PonyachReaderPreferences.feedback_thread_num; ++i)
			server.post("b", 0, "", "", "" + i);
		server.post("d", 0, "", "", "отзывы");
		ActivityController<PonyachReaderPreferences> ctl = open();
		PonyachReaderPreferences s = ctl.get();
		click(s, R.string.pref_feedback_key);
		// Starts the thread page the feedback entry asked for, which then loads that thread from
		// the server.
		startNext(s);
		waitFor(() -> server.requests().contains("GET ponyach.ru /d/res/216.html"));
		// With no thread watched, the favourites entry is disabled.
		assertFalse(pref(s, R.string.pref_favorite_threads_key).isEnabled());
		click(s, R.string.pref_favorite_threads_key);
		// Clicking the disabled entry starts nothing.
		assertNull(shadowOf(s).getNextStartedActivity());
		// a thread watched meanwhile enables it when the screen shows again
		app().getContentProvider().addThread("d", 216);
		// Takes the screen through restart and resume so it checks the watched threads again.
		ctl.pause().stop().restart().start().resume();
		click(s, R.string.pref_favorite_threads_key);
		assertEquals(FavoriteThreadActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void readersFollowTheirSettings() throws Exception {
		// images with Wi-Fi only: as the radio is
		WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		prefs().edit().putString(app().getString(R.string.pref_loadimg_key), "wifi").commit();
		// Each pass toggles Wi-Fi and calls makeImageAllow so the application reads the radio
		// state again.
		for (boolean on : new boolean[] { true, false }) {
			wifi.setWifiEnabled(on);
			app().makeImageAllow();
			assertEquals(on, PonyachReaderApplication.loadImages());
		}
		// the file cache on the card, when one is there
		ExternalStorageCache.getCache(app()).close();
		prefs().edit().putString(app().getString(R.string.pref_cachedir_key), "external").commit();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With the card removed, getCache must throw. fail() throws an AssertionError, which is
		// not an Exception, so the catch does not swallow it.
		try {
			ExternalStorageCache.getCache(app());
			fail();
		} catch (Exception e) {
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ExternalStorageCache.getCache(app()).addFile("/x", new ByteArrayInputStream(new byte[1]), null).close();
		// A file added as /x is stored on the card as _x, with the slash replaced.
		assertTrue(new File(app().getExternalCacheDir(), "_x").exists());
		// post links: the post and its answers by default, the post and what it quotes when so set
		int op = server.post("b", 0, "", "", "оп");
		int r1 = server.post("b", op, "", "", ">>" + op);
		server.post("b", op, "", "", ">>" + r1);
		PonyachReaderPage page = BoardTest.page("b").get();
		FragmentManager fm = page.getSupportFragmentManager();
		// Picks the row whose text holds the link to r1.
		TextView quote = (TextView) BoardTest.rows(BoardTest.loaded(page)).get(3).findViewById(R.id.postText);
		PostRefSpan ref = ((Spanned) quote.getText()).getSpans(0, quote.length(), PostRefSpan.class)[0];
		// The first pass uses the defaults, where r1 comes first and its answer after it. The
		// preferences are switched at the end of each pass, so the second pass expects op, which
		// r1 quotes, first. Both passes show two posts.
		for (int first : new int[] { r1, op }) {
			ref.onClick(quote);
			waitFor(() -> fm.findFragmentByTag("PostTreeTag" + r1) != null);
			DialogFragment tree = (DialogFragment) fm.findFragmentByTag("PostTreeTag" + r1);
			LinearLayout shown = (LinearLayout) tree.getDialog().findViewById(R.id.boardParent);
			assertEquals(2, shown.getChildCount());
			assertEquals(first, ((BoardPost) shown.getChildAt(0).findViewById(R.id.postPost)).getNum());
			tree.dismiss();
			// Waits for the dismissed tree to go, so the next pass does not find the old fragment
			// under the same tag.
			waitFor(() -> fm.findFragmentByTag("PostTreeTag" + r1) == null);
			prefs().edit().putBoolean(app().getString(R.string.pref_postdialog_pre_key), true)
					.putBoolean(app().getString(R.string.pref_postdialog_ans_key), false).commit();
		}
		// the file field opens the chosen picker
		prefs().edit().putBoolean(app().getString(R.string.pref_allert_new_thread_key), false)
				.putString(app().getString(R.string.pref_openfile_key), "gallery").commit();
		shadowOf(page).clickMenuItem(R.id.menu_new);
		waitFor(() -> fm.findFragmentByTag("Новый тред") != null);
		((DialogFragment) fm.findFragmentByTag("Новый тред")).getDialog().findViewById(R.id.editTextFile)
				.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		ShadowActivity.IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The gallery setting starts an ACTION_PICK request with PostFragment's gallery request
		// code.
		assertEquals(PostFragment.REQUEST_CODE_GALLERY, pick.requestCode);
	}
}
