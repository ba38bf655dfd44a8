/*
 * Builds the start screen: it restores the saved list of board names from the default preferences,
 * then shows a header of info links and a menu with one entry per board. When the net service
 * first connects, the main page is fetched at a background priority. With the standard API,
 * FetchMainStandartApi parses the board list out of the page, filters it, rebuilds the menu when
 * the list changed and saves it back as a comma-joined string. The header and menu are built only
 * once a non-empty board list is known, either from preferences in onCreate or from the first
 * successful fetch.
 */
package org.oblavo.ponyach;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import org.jsoup.nodes.Document;
import org.oblavo.ponyach.net.PonyachReaderNetService;
import org.oblavo.ponyach.view.MenuBoardRef;

public class PonyachReaderMain extends PonyachReaderActivity {

	/**
	 * Board name to drawable id for menu icons, filled by fillBoardImgList and read by
	 * getImgResourseByBoardName.
	 */
	private HashMap<String, Integer> menu_board_img = new HashMap<String, Integer>(10);
	/**
	 * Zero until the first service connection assigns a background priority; onDestroy uses zero
	 * to mean no request was ever issued.
	 */
	private int priority = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must run before the saved boards are read, so the defaults are written on a fresh
		// install.
		initPreferences();
		fillBoardImgList();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PonyachReaderMain.this);
		String str_boards = "";
		try {
			str_boards = prefs.getString(getString(R.string.saved_boards_key), "");
		} catch (Exception e) {
		}

		// The saved value is comma-joined with a trailing comma, e.g. "b,d,"; split drops the
		// trailing empty piece, giving [b, d]. A value of only commas or blanks gives an empty
		// list instead.
		if (str_boards.replace(",", "").trim().length() != 0) {
			Vector<String> tmp_boards = new Vector<String>(Arrays.asList(str_boards.split("\\,")));
			if (tmp_boards != null && tmp_boards.size() > 0)
				boards = tmp_boards;
		} else
			boards = new Vector<String>();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// boards were restored from saved preferences
		if (boards.size() != 0) {
			// With no saved boards the header and menu wait for the first parsed fetch in
			// FetchMainStandartApi.
			constructHeader();
			constructMenu();
		}
	}

	@Override
	public void onDestroy() {
		// Cancels the pending main-page request by the priority it was issued with.
		if (priority != 0 && getNetService() != null)
			getNetService().cancelRequestByPriority(priority);
		super.onDestroy();
	}

	@Override
	public void onServiceConnected(PonyachReaderNetService service, boolean first) {
		super.onServiceConnected(service, first);
		// Only the first connection fetches; onUpdate later refetches with the same priority.
		if (first) {
			priority = getPonyachReaderApplication().getBackgroundPriority();
			getNetService().asyncHttpGetPony(getMainConstructor(), PonyachReaderUtils.getMainPath(getPonyachApi()),
					null, priority, true);
			// On a cold start the landscape panels were made before the service was bound: they ask for their pages now.
			for (int id : new int[] { R.id.mainFragmentRulesL, R.id.mainFragmentContactsL, R.id.mainFragmentHelpL }) {
				Fragment panel = getSupportFragmentManager().findFragmentById(id);
				// A panel can exist before its view is created; only panels with a view are asked
				// to load.
				if (panel != null && panel.getView() != null)
					((PonyachInfoPage) panel).requestPage();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		deselectAllTabs();
	}

	@Override
	protected void onUpdate() {
		getNetService().asyncHttpGetPony(getMainConstructor(), PonyachReaderUtils.getMainPath(getPonyachApi()), null,
				priority, true);
	}

	/**
	 * Appends one MenuBoardRef per board to menuLayout without clearing it, so a rebuild must call
	 * removeAllViews first, as FetchMainStandartApi does. Tapping an entry opens its board at page
	 * "0".
	 */
	private void constructMenu() {
		LinearLayout menu = (LinearLayout) findViewById(R.id.menuLayout);
		View.OnClickListener b_open = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MenuBoardRef mbr = (MenuBoardRef) v;
				getBoardOpenner().open(mbr.getBoard(), "0", null);
			}
		};
		SharedPreferences prefs = getSharedPreferences(getString(R.string.saved_board_prefs_key), Context.MODE_PRIVATE);

		for (String board_name : boards) {
			MenuBoardRef board_el = (MenuBoardRef) getLayoutInflater().inflate(R.layout.menu_board_item, null);
			board_el.setBoard(board_name);
			board_el.setOnClickListener(b_open);
			ImageView img = (ImageView) board_el.findViewById(R.id.menuBoardImage);
			img.setImageResource(getImgResourseByBoardName(board_name));
			TextView txt = (TextView) board_el.findViewById(R.id.menuBoardText);
			// The title key is the title prefix plus the board name; with no saved title, board
			// "b" shows "/ b /".
			String title = prefs.getString(getString(R.string.saved_board_title_key) + board_name, null);
			if (title != null) {
				txt.setText(title);
			} else {
				txt.setText("/ " + board_name + " /");
			}
			menu.addView(board_el);
		}
		menu.invalidate();
	}

	/**
	 * Wires the rules, contacts and help links. When the "P" panels exist in the layout and the
	 * screen is landscape, each link toggles its panel between GONE and VISIBLE; otherwise it
	 * starts PonyachReaderInfoActivity with the matching type extra.
	 */
	private void constructHeader() {
		boolean inline_info = false;
		if (PonyachReaderUtils.isChristmasTime()) {
			ImageView ch_img = (ImageView) findViewById(R.id.mainChristmasImg);
			ch_img.setVisibility(View.VISIBLE);
		}

		if (findViewById(R.id.mainFragmentContactsP) != null && findViewById(R.id.mainFragmentRulesP) != null
				&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			inline_info = true;

		View open_rules = findViewById(R.id.mainInfoRules);
		if (!inline_info) {
			open_rules.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PonyachReaderMain.this, PonyachReaderInfoActivity.class);
					intent.putExtra(PonyachReaderInfoActivity.INTENT_TYPE, PonyachReaderInfoActivity.INTENT_TYPE_RULES);
					startActivity(intent);
				}
			});
		} else {
			open_rules.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					View parent = findViewById(R.id.mainFragmentRulesP);
					if (parent.getVisibility() == View.GONE)
						parent.setVisibility(View.VISIBLE);
					else
						parent.setVisibility(View.GONE);
				}
			});
		}

		View open_contacts = findViewById(R.id.mainInfoContacts);
		if (!inline_info) {
			open_contacts.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PonyachReaderMain.this, PonyachReaderInfoActivity.class);
					intent.putExtra(PonyachReaderInfoActivity.INTENT_TYPE, PonyachReaderInfoActivity.INTENT_TYPE_CONTACTS);
					startActivity(intent);
				}
			});
		} else {
			open_contacts.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					View parent = findViewById(R.id.mainFragmentContactsP);
					if (parent.getVisibility() == View.GONE)
						parent.setVisibility(View.VISIBLE);
					else
						parent.setVisibility(View.GONE);
				}
			});
		}

		View open_help = findViewById(R.id.mainInfoHelp);
		if (!inline_info) {
			open_help.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PonyachReaderMain.this, PonyachReaderInfoActivity.class);
					intent.putExtra(PonyachReaderInfoActivity.INTENT_TYPE, PonyachReaderInfoActivity.INTENT_TYPE_HELP);
					startActivity(intent);
				}
			});
		} else {
			open_help.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					View parent = findViewById(R.id.mainFragmentHelpP);
					if (parent.getVisibility() == View.GONE)
						parent.setVisibility(View.VISIBLE);
					else
						parent.setVisibility(View.GONE);
				}
			});
		}

		View open_twitter = findViewById(R.id.mainInfoTwitter);
		// This link is optional in the layout, so it is wired only when present.
		if (open_twitter != null) {
			open_twitter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						try {
							// getPackageInfo throws NameNotFoundException when the package is not
							// installed, which switches to opening a web link instead.
							getPackageManager().getPackageInfo("com.twitter.android", 0);
							Intent i = new Intent("android.intent.action.VIEW");
							i.putExtra("user_id", 986272586L);
							startActivity(i);
						} catch (PackageManager.NameNotFoundException e) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/ExampleAccount")));
						}
					} catch (Exception e) {
						// Any other failure, such as no activity able to handle the intent, is
						// only logged.
						Log.e(getTag(), "Cannot open twitter reference");
					}
				}
			});

		}
	}

	/**
	 * The first-run block is guarded by the wasset flag so it runs once; the block after it runs
	 * on every launch.
	 */
	private void initPreferences() {
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor;

		if (!prefs.getBoolean(getString(R.string.pref_wasset_key), false)) {
			editor = prefs.edit();

			editor.putInt(getString(R.string.pref_threadrenew_value),
					getResources().getInteger(R.integer.pref_threadnew_default));

			editor.putString(getString(R.string.pref_boardauto_value), "");

			// String sets in preferences need API 11 (Honeycomb); older devices get single-string
			// defaults instead.
			if (android_ver >= Build.VERSION_CODES.HONEYCOMB) {
				editor.putStringSet(getString(R.string.pref_boardignore_value), new HashSet<String>(Arrays
						.asList(getResources().getStringArray(R.array.pref_boardignore_defval))));
				editor.putStringSet(getString(R.string.pref_boardhidden_value), new HashSet<String>(Arrays
						.asList(getResources().getStringArray(R.array.pref_boardhidden_defval))));
			} else {
				editor.putString(getString(R.string.pref_boardignore_value),
						getString(R.string.pref_boardignore_defval_old));
				editor.putString(getString(R.string.pref_boardhidden_value),
						getString(R.string.pref_boardhidden_defval_old));
			}

			editor.putBoolean(getString(R.string.pref_wasset_key), true);

			editor.commit();

			// Read after the commit, so it sees the value from setDefaultValues; with image
			// loading at "never" two toasts are shown, the second posted 1 ms later so it is
			// queued after the first.
			if (prefs.getString(getString(R.string.pref_loadimg_key), "never").equalsIgnoreCase("never")) {
				Toast.makeText(this, "Загрузка изображений отключена по умолчанию", Toast.LENGTH_LONG).show();
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(PonyachReaderMain.this,
								"Для включения Настройки -> Загрузка изображений", Toast.LENGTH_LONG).show();
					}
				}, 1);
			}
		}

		// These three values are overwritten on every launch, so edits to them do not outlast a
		// restart.
		editor = prefs.edit();
		editor.putBoolean(getString(R.string.pref_sameimage_key), false);
		editor.putString(getString(R.string.pref_api_key), getString(R.string.pref_api_default));
		editor.putString(getString(R.string.pref_serverpath_key), getString(R.string.pref_serverpath_default));
		editor.commit();
	}

	private PageConstructor getMainConstructor() {
		// Any api value other than "standart" (case-insensitive) selects the mobile constructor.
		return getPonyachApi().equalsIgnoreCase("standart") ? new FetchMainStandartApi()
				: new FetchMainMobileApi();
	}

	private void fillBoardImgList() {
		menu_board_img.put("b", R.drawable.menu_b);
		menu_board_img.put("d", R.drawable.menu_d);
		menu_board_img.put("r34", R.drawable.menu_r34);
		menu_board_img.put("rpg", R.drawable.menu_rpg);
		menu_board_img.put("vg", R.drawable.menu_vg);
		menu_board_img.put("test", R.drawable.menu_test);
		menu_board_img.put("oc", R.drawable.menu_wr);
		// Boards "oc" and "wr" share one icon.
		menu_board_img.put("wr", R.drawable.menu_wr);
		menu_board_img.put("pa", R.drawable.menu_pa);
		menu_board_img.put("rf", R.drawable.menu_rf);
	}

	private int getImgResourseByBoardName(String str) {
		if (menu_board_img.containsKey(str)) {
			return menu_board_img.get(str);
		} else {
			// Boards missing from the map fall back to the default icon.
			return R.drawable.menu_default;
		}
	}

	class FetchMainMobileApi extends PageConstructor {
		@Override
		protected void construct(Document doc) {
		}
	}

	class FetchMainStandartApi extends PageConstructor {
		@Override
		protected void construct(Document doc) {
			// вручную задаем локальный путь
			PonyachReaderNetService.setGetPath("/");
			PonyachReaderNetService.setPostPath("/");
			Vector<String> tmp_boards = null;

			try {
				// the boards list is the last array literal in the page's last script
				String[] temp = doc.select("script").last().html().split("\\[");
				tmp_boards = new Vector(Arrays.asList(temp[temp.length - 1].split("\\]")[0].replace("'", "").replace(
						" ", "").split("\\,")));
			} catch (Exception e) {
				// A page without scripts makes last() return null, which lands here too; returning
				// skips endUpdate.
				Log.e(getTag(), getLocalTag() + " error parsing boards list. " + e.getMessage());
				return;
			}

			if (tmp_boards != null && !tmp_boards.isEmpty()) {
				Vector<String> filtered_boards = PonyachReaderUtils.filterBoards(tmp_boards, PonyachReaderMain.this);
				// Three cases: nothing shown yet builds header and menu; a different list clears
				// and rebuilds only the menu; an equal list leaves the views alone.
				if (boards.size() == 0) {
					boards = filtered_boards;
					constructHeader();
					constructMenu();
				} else if (!boards.equals(filtered_boards)) {
					boards = filtered_boards;
					LinearLayout menu = (LinearLayout) findViewById(R.id.menuLayout);
					menu.removeAllViews();
					constructMenu();
				}
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PonyachReaderMain.this);
				SharedPreferences.Editor editor = prefs.edit();
				// Joined with a trailing comma, e.g. "b,d,", the form onCreate splits back.
				String save = "";
				for (String board : boards)
					save += board + ",";
				editor.putString(getString(R.string.saved_boards_key), save);
				editor.commit();
				// Reached only after a non-empty parse; empty or failed parses leave the update
				// unfinished.
				endUpdate();
			} else {
				Log.w(getTag(), getLocalTag() + " emty array parsing boards list.");
			}

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.context_menu, menu);
		return true;
	}

	@Override
	public String getTag() {
		return "PonyachReaderMain";
	}

	@Override
	public PonyachReaderUtils.PostsContainer getPostsContainer(int number, String thread, String board, String tag) {
		// The main screen holds no posts, so there is never a container to return.
		return null;
	}
}
