/*
 * Shows the app's settings screen, loaded from R.xml.preferences, and sends several entries to
 * helper activities. The cache-lifetime, thread-renewal, ignored-boards and hidden-boards entries
 * start NumberPickerActivity or BoardPrefs, passing a mode extra equal to the request code.
 * onActivityResult writes the returned value into the default SharedPreferences and then rebuilds
 * the summaries through makeSumm. onStart attaches the listeners and refreshes the summaries each
 * time the screen starts. When the activity is destroyed, the application is told that the
 * preferences changed.
 */
package org.oblavo.ponyach;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Vector;

import org.oblavo.ponyach.net.ExternalStorageCache;
import org.oblavo.ponyach.view.BoardPrefs;
import org.oblavo.ponyach.view.FavoriteThreadActivity;
import org.oblavo.ponyach.view.NumberPickerActivity;

public class PonyachReaderPreferences extends PreferenceActivity {

    /**
     * Request codes, 51 to 55, each used twice: as the startActivityForResult code that
     * onActivityResult switches on, and as the I_EXSTRA value that tells the picker which mode to
     * run in. They must stay distinct, or results would be stored under the wrong key.
     */
    public static final int REQUEST_CACHE_PICKER = 51;
    public static final int REQUEST_RENEW_PICKER = 52;
    public static final int REQUEST_BOARD_AUTO = 53;
    public static final int REQUEST_BOARD_IGNORE = 54;
    public static final int REQUEST_BOARD_HIDDEN = 55;

    /**
     * Board name and thread number opened by the feedback entry through
     * PonyachReaderUtils.openThread.
     */
    public static final String feedback_board_name = "d";
    public static final int feedback_thread_num = 216;

    public static final String I_EXSTRA = "PonyachReaderPreferences_mode";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((PonyachReaderApplication) getApplication()).onPreferencesChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners are attached here rather than in onCreate, so the favorites entry's enabled
        // state and the summaries are recomputed on each return to this screen.
        PreferenceScreen screen = getPreferenceScreen();

        Preference cache_live =
                screen.findPreference(getString(R.string.pref_cachelive_key));
        // A plain preference: each click opens the number picker. The chosen value arrives later
        // in onActivityResult under REQUEST_CACHE_PICKER.
        cache_live.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
           @Override
            public boolean onPreferenceClick(Preference preference) {
               Intent intent = new Intent(PonyachReaderPreferences.this, NumberPickerActivity.class);
               intent.putExtra(I_EXSTRA, REQUEST_CACHE_PICKER);
               startActivityForResult(intent, REQUEST_CACHE_PICKER);
               return true;
            }
        });

        CheckBoxPreference renew_thread = 
            (CheckBoxPreference) screen.findPreference(
                    getString(R.string.pref_threadrenew_key));

        renew_thread.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        CheckBoxPreference pref = (CheckBoxPreference) preference;
                        // The checkbox toggles itself before this listener runs, so a checked
                        // state means it was just switched on. Only then is a renewal interval
                        // picked; switching it off needs no further input.
                        if (pref.isChecked()) {
                            Intent intent = new Intent(PonyachReaderPreferences.this, NumberPickerActivity.class);
                            intent.putExtra(I_EXSTRA, REQUEST_RENEW_PICKER);
                            startActivityForResult(intent, REQUEST_RENEW_PICKER);
                        }
                        // Returning true marks the click as handled.
                        return true;
                    }
                });

        CheckBoxPreference board_ignore = 
            (CheckBoxPreference) screen.findPreference(
                    getString(R.string.pref_boardignore_key));

        board_ignore.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        CheckBoxPreference pref = (CheckBoxPreference) preference;
                        // Same pattern as thread renewal: turning the option on opens BoardPrefs
                        // in ignore mode so the board set can be chosen.
                        if (pref.isChecked()) {
                            Intent intent = new Intent(PonyachReaderPreferences.this, 
                                    org.oblavo.ponyach.view.BoardPrefs.class);
                            intent.putExtra(I_EXSTRA, REQUEST_BOARD_IGNORE);
                            startActivityForResult(intent, REQUEST_BOARD_IGNORE);
                        }
                        return true;
                    }
                });

        CheckBoxPreference board_hidden = 
            (CheckBoxPreference) screen.findPreference(
                    getString(R.string.pref_boardhidden_key));

        board_hidden.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        CheckBoxPreference pref = (CheckBoxPreference) preference;
                        // Turning hidden boards on opens BoardPrefs in hidden mode; the result is
                        // stored under the hidden-boards value key.
                        if (pref.isChecked()) {
                            Intent intent = new Intent(PonyachReaderPreferences.this, 
                                    org.oblavo.ponyach.view.BoardPrefs.class);
                            intent.putExtra(I_EXSTRA, REQUEST_BOARD_HIDDEN);
                            startActivityForResult(intent, REQUEST_BOARD_HIDDEN);
                        }
                        return true;
                    }
                });


        Preference feedback = screen.findPreference(getString(R.string.pref_feedback_key));

        feedback.setOnPreferenceClickListener(
            new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens the fixed feedback thread, board "d" number 216, straight from the
                    // settings screen.
                    PonyachReaderUtils.openThread(null, feedback_board_name, 
                        feedback_thread_num, PonyachReaderPreferences.this);
                    return true;
                }
           });

        Preference favs = screen.findPreference(getString(R.string.pref_favorite_threads_key));

        // The favorites entry is usable only while the content provider holds at least one thread.
        // With zero threads it is disabled and gets no click listener.
        if (((PonyachReaderApplication) getApplication()).getContentProvider().
                getThreads().size() > 0) {
            favs.setEnabled(true);
            favs.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(PonyachReaderPreferences.this, FavoriteThreadActivity.class);
                        startActivity(intent);
                       return true;
                    }
                });
        } else {
            favs.setEnabled(false);
        }

        // Builds the summaries from stored values, so they are correct even before any picker
        // returns.
        makeSumm();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed picker leaves the stored preferences untouched. Any other request
        // code with RESULT_OK still commits an empty edit and refreshes the summaries.
        if (resultCode == RESULT_OK) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this); 
            SharedPreferences.Editor editor = prefs.edit();
            switch (requestCode) {
                case REQUEST_CACHE_PICKER: {
                    // The cache lifetime is stored as a String, by appending "", while renewal
                    // below is stored as an int. Readers of each key must use the matching getter.
                    // If the extra is missing, the resource default is used instead.
                    editor.putString(getString(R.string.pref_cachelive_key),
                            data.getIntExtra(NumberPickerActivity.NUMBER_PICKER_RESULT,
                                getResources().getInteger(R.integer.pref_cachelive_default)) + "");
                    break;
                }
                case REQUEST_RENEW_PICKER: {
                    editor.putInt(getString(R.string.pref_threadrenew_value),
                            data.getIntExtra(NumberPickerActivity.NUMBER_PICKER_RESULT,
                                getResources().getInteger(R.integer.pref_threadnew_default)));
                    break;
                }
                // Stores the single board string returned by BoardPrefs under the auto-board value
                // key.
                case REQUEST_BOARD_AUTO: {
                    editor.putString(getString(R.string.pref_boardauto_value),
                            data.getStringExtra(BoardPrefs.BOARD_PREFS_RESULT));
                    break;
                }
                case REQUEST_BOARD_IGNORE: {
                    // putStringSet exists only from API level 11. On newer devices the returned
                    // array becomes a HashSet, so a board chosen twice is stored once. Older
                    // devices store the single string from BOARD_PREFS_RESULT_OLD instead.
                    if (Build.VERSION.SDK_INT >= 11) {
                        editor.putStringSet(getString(R.string.pref_boardignore_value),
                                new HashSet<String>(Arrays.asList(data.getStringArrayExtra(BoardPrefs.BOARD_PREFS_RESULT))));
                    }
                    else {
                        editor.putString(getString(R.string.pref_boardignore_value),
                                data.getStringExtra(BoardPrefs.BOARD_PREFS_RESULT_OLD));
                    }
                    break;
                }
                case REQUEST_BOARD_HIDDEN: {
                    if (Build.VERSION.SDK_INT >= 11) {
                        editor.putStringSet(getString(R.string.pref_boardhidden_value),
                                new HashSet<String>(Arrays.asList(data.getStringArrayExtra(BoardPrefs.BOARD_PREFS_RESULT))));
                    }
                    else {
                        editor.putString(getString(R.string.pref_boardhidden_value),
                                data.getStringExtra(BoardPrefs.BOARD_PREFS_RESULT_OLD));
                    }
                    break;
                }
            }
            // commit writes synchronously, so the makeSumm call that follows reads the values just
            // saved.
            editor.commit();
            makeSumm();
        }
    }

    /**
     * Summaries from the stored values. A checkbox gets both of its summaries and a list its pattern, so they
     * follow their own changes.
     */
    private void makeSumm() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        PreferenceScreen screen = getPreferenceScreen();
        // The stored cache lifetime is divided by ExternalStorageCache.DAY, and the quotient fills
        // the summary pattern.
        screen.findPreference(getString(R.string.pref_cachelive_key)).setSummary(String.format(getString(R.string.pref_cachelive_sum),
                PonyachReaderUtils.getCacheLiveTime(this) / ExternalStorageCache.DAY));
        CheckBoxPreference renew = (CheckBoxPreference) screen.findPreference(getString(R.string.pref_threadrenew_key));
        // The "on" summary embeds the stored renewal interval, falling back to the same default
        // resource that onActivityResult uses. The "off" summary is fixed text.
        renew.setSummaryOn(String.format(getString(R.string.pref_threadrenew_sumon), prefs.getInt(getString(R.string.pref_threadrenew_value),
                getResources().getInteger(R.integer.pref_threadnew_default))));
        renew.setSummaryOff(R.string.pref_threadrenew_sumoff);
        makeBoardsSumm(R.string.pref_boardignore_key, R.string.pref_boardignore_value, R.string.pref_boardignore_sumon, R.string.pref_boardignore_sumoff);
        makeBoardsSumm(R.string.pref_boardhidden_key, R.string.pref_boardhidden_value, R.string.pref_boardhidden_sumon, R.string.pref_boardhidden_sumoff);
        makeListSumm(R.string.pref_loadimg_key, R.string.pref_loadimg_sum);
        makeListSumm(R.string.pref_cachedir_key, R.string.pref_cachedir_sum);
        makeListSumm(R.string.pref_openfile_key, R.string.pref_openfile_sum);
    }

    private void makeBoardsSumm(int key, int value, int sumon, int sumoff) {
        CheckBoxPreference pref = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(key));
        // A missing key yields an empty set, so the summary is the pattern with an empty board
        // list. The set is copied into a Vector because a Set cannot be sorted in place.
        Vector<String> boards = new Vector<String>(PreferenceManager.getDefaultSharedPreferences(this).getStringSet(getString(value), new HashSet<String>()));
        // Sorting makes the joined list stable. For example, a stored set {"mlp", "b"} is shown as
        // "b, mlp" whatever the set's iteration order.
        Collections.sort(boards);
        pref.setSummaryOn(String.format(getString(sumon), TextUtils.join(", ", boards)));
        pref.setSummaryOff(sumoff);
    }

    /**
     * A list's summary holds "%s", which the list fills with its current entry.
     */
    private void makeListSumm(int key, int sum) {
        // Setting the summary again on each refresh keeps the "%s" pattern in place for the list
        // to fill.
        getPreferenceScreen().findPreference(getString(key)).setSummary(sum);
    }

}
