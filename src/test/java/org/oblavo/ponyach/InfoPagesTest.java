/*
 * Robolectric tests of the main screen's info buttons. In portrait each button opens a
 * PonyachReaderInfoActivity whose PonyachInfoPage fragment fetches its page and shows the text
 * under the saved board links; in landscape each button toggles an inline panel instead. Every
 * test first saves boards b and d, since the links row is built from that list. A failed fetch
 * ends in a toast, and the Twitter button starts a plain view intent.
 */
package org.oblavo.ponyach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The info pages (rules, contacts, help), their board links, the Twitter button. */
public class InfoPagesTest extends AppTest {

	private static String text(View page) {
		return ((TextView) page.findViewById(R.id.infoText)).getText().toString();
	}

	private PonyachReaderMain launchWithBoards() throws Exception {
		prefs().edit().putString(app().getString(R.string.saved_boards_key), "b,d,").commit();
		return launchMain();
	}

	@Test
	public void eachButtonOpensItsPageWithTheBoardLinks() throws Exception {
		PonyachReaderMain main = launchWithBoards();
		int[] buttons = { R.id.mainInfoRules, R.id.mainInfoContacts, R.id.mainInfoHelp };
		// Pieces of text expected in the rules, contacts and help pages as the app renders them
		// from the server.
		String[] texts = { "1.Не вайпать.\n2.Не флудить.", "admin@ponyach.ru", "*текст*курсив" };
		for (int i = 0; i < 3; ++i) {
			main.findViewById(buttons[i]).performClick();
			final PonyachReaderInfoActivity info = startNext(main);
			waitFor(() -> text(info.findViewById(R.id.infoActSc)).length() > 0);
			assertTrue(text(info.findViewById(R.id.infoActSc)).contains(texts[i]));
			TextView links = (TextView) ((LinearLayout) info.findViewById(R.id.boardsRefsStAl)).getChildAt(0);
			assertEquals("[ b / d ]", links.getText().toString());
			// a board link opens its board
			Spanned s = (Spanned) links.getText();
			// Span 1 is the second link, board d.
			s.getSpans(0, s.length(), ClickableSpan.class)[1].onClick(links);
			Intent next = shadowOf(info).getNextStartedActivity();
			assertEquals("d", next.getStringExtra("ponyach_board_name"));
			// a page without line breaks is shown whole
			PonyachInfoPage page = (PonyachInfoPage) info.getSupportFragmentManager().findFragmentById(R.id.infoActSc);
			// A document handed in directly replaces the shown text without a fetch.
			page.DocumentArrived(Jsoup.parse("<p>Без переносов</p>"), page.getPageUrl());
			waitFor(() -> text(info.findViewById(R.id.infoActSc)).trim().equals("Без переносов"));
		}
	}

	@Test
	@Config(qualifiers = "land")
	public void inLandscapeTheButtonsToggleTheirPanels() throws Exception {
		final PonyachReaderMain main = launchWithBoards();
		int[] buttons = { R.id.mainInfoRules, R.id.mainInfoContacts, R.id.mainInfoHelp };
		int[] panels = { R.id.mainFragmentRulesP, R.id.mainFragmentContactsP, R.id.mainFragmentHelpP };
		for (int i = 0; i < 3; ++i) {
			final View panel = main.findViewById(panels[i]);
			assertEquals(View.GONE, panel.getVisibility());
			// In landscape, a click shows the panel, which fills from the server; a second click
			// hides it.
			main.findViewById(buttons[i]).performClick();
			assertEquals(View.VISIBLE, panel.getVisibility());
			waitFor(() -> text(panel).length() > 0);
			main.findViewById(buttons[i]).performClick();
			assertEquals(View.GONE, panel.getVisibility());
		}
		// No activity was started: in landscape the panels take the info activity's place.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void aMissingPageEndsInAToast() throws Exception {
		PonyachReaderMain main = launchWithBoards();
		// With the server down before the click, the info activity's fetch fails.
		server.setUp(false);
		main.findViewById(R.id.mainInfoHelp).performClick();
		startNext(main);
		// Waits for that specific toast, since earlier toasts may exist.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Не удалось"));
		assertEquals("Не удалось получить страницу http://ponyach.ru/help.html", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theTwitterButtonOpensTheWebAddress() throws Exception {
		PonyachReaderMain main = launchWithBoards();
		main.findViewById(R.id.mainInfoTwitter).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals("https://twitter.com/ExampleAccount", next.getDataString());
	}
}
