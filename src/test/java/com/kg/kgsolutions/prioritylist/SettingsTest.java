/*
 * Robolectric tests of the settings paths reached from the main drawer: the preferences screen and
 * how its values are stored, the theme change that restarts open screens, the purchase, rate,
 * about, feedback and backup rows, and the pager rebuild flag. The system does not launch these
 * screens. Instead, each click's started intent is captured with drawer or row and handed to
 * start, which checks the intent's target and builds that activity. Stored values are read back
 * from the default SharedPreferences.
 */
package com.kg.kgsolutions.prioritylist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.kg.kgsolutions.prioritylist.activities.AboutActivity;
import com.kg.kgsolutions.prioritylist.activities.BackupActivity;
import com.kg.kgsolutions.prioritylist.activities.MainActivity;
import com.kg.kgsolutions.prioritylist.activities.PreferencesActivity;
import com.kg.kgsolutions.prioritylist.activities.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Clicks the drawer row of main and returns the intent it started. */
    static Intent drawer(MainActivity main, int pos) {
        ListView drawer = (ListView) main.findViewById(R.id.nav_drawer_main_list);
        // The position doubles as the item id; Settings sits at 4, About at 5 and Send feedback at
        // 6.
        drawer.performItemClick(drawer.getAdapter().getView(pos, null, drawer), pos, pos);
        return shadowOf(main).getNextStartedActivity();
    }

    /** Clicks the settings row and returns the intent it started. */
    static Intent row(Activity settings, int pos) {
        ListView list = (ListView) settings.findViewById(R.id.settings_list);
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        // Runs the work the click posted before the started intent is read.
        idle();
        return shadowOf(settings).getNextStartedActivity();
    }

    static <T extends Activity> ActivityController<T> start(Class<T> c, Intent in) {
        // Fails when the captured intent targets another class, because buildActivity would
        // otherwise build c from it anyway.
        assertEquals(c.getName(), in.getComponent().getClassName());
        // setup drives the activity through create, start, resume and visible before it is
        // returned.
        ActivityController<T> ctl = Robolectric.buildActivity(c, in).setup();
        idle();
        return ctl;
    }

    /** Clicks the preference's row and returns the dialog it opens. */
    static AlertDialog open(PreferenceActivity a, String key) {
        ListView list = a.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by identity with the Preference object, and the click passes only
            // the position.
            if (list.getAdapter().getItem(i) == a.findPreference(key)) {
                list.performItemClick(null, i, i);
            }
        }
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks the list preference's item; the list posts its dismissal to the dialog's window, done here. */
    static void pick(PreferenceActivity a, String key, int item) {
        AlertDialog d = open(a, key);
        d.getListView().performItemClick(null, item, item);
        d.dismiss();
        idle();
    }

    static boolean light(Context c) {
        TypedValue v = new TypedValue();
        // False both when the theme lacks the attribute and when the attribute is set to false.
        return c.getTheme().resolveAttribute(R.attr.isLightTheme, v, true) && v.data != 0;
    }

    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString();
    }

    @Test
    public void preferencesStoreEachChangeAsTheAppReadsItAndRowsUseTheColour() {
        MainActivity main = startMain();
        SettingsActivity settings = start(SettingsActivity.class, drawer(main, 4)).get();
        assertEquals(5, ((ListView) settings.findViewById(R.id.settings_list)).getAdapter().getCount());
        PreferencesActivity p = start(PreferencesActivity.class, row(settings, 0)).get();

        Preference high = p.findPreference(PreferencesActivity.COLOUR_HIGH);
        // Calls the colour preference's change listener directly; true means it accepted the
        // colour, which the fresh main below then shows.
        assertTrue(high.getOnPreferenceChangeListener().onPreferenceChange(high, 0xff123456));
        EditTextPreference starting = (EditTextPreference) p.findPreference(PreferencesActivity.STARTING_VALUE);
        AlertDialog d = open(p, PreferencesActivity.STARTING_VALUE);
        // Typed into the preference's EditText while its dialog is open; the positive button
        // commits it.
        starting.getEditText().setText("45");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Starting unit item 1 is stored as "3600000", an hour in milliseconds, and doing unit
        // item 0 as "60000", a minute.
        pick(p, PreferencesActivity.STARTING_VALUE_UNITS, 1);
        pick(p, PreferencesActivity.DOING_VALUE_UNITS, 0);

        // Besides the preference's own text, the number is stored as an int under a separate key.
        assertEquals(45, prefs().getInt(PreferencesActivity.STARTING_VALUE_PREFS, 0));
        assertEquals("3600000", prefs().getString("starting_units", null));
        assertEquals("60000", prefs().getString("doing_units", null));

        // A fresh main reads the stored colour: the first note row's colour strip shows it.
        MainActivity again = startMain();
        ListView page = (ListView) shown(again.getWindow().getDecorView(), R.id.note_list);
        assertEquals(0xff123456, ((ColorDrawable) page.getAdapter().getView(0, null, page)
                .findViewById(R.id.note_colour).getBackground()).getColor());
    }

    @Test
    public void emptySnoozeValueIsRejectedAndTheOldOneKept() {
        PreferencesActivity p = start(PreferencesActivity.class, row(start(SettingsActivity.class, drawer(startMain(), 4)).get(), 0)).get();
        EditTextPreference doing = (EditTextPreference) p.findPreference(PreferencesActivity.DOING_VALUE);
        AlertDialog d = open(p, PreferencesActivity.DOING_VALUE);
        doing.getEditText().setText("");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The empty value is refused: the field keeps 15 and the stored int stays 15.
        assertEquals("15", doing.getText());
        assertEquals(15, prefs().getInt(PreferencesActivity.DOING_VALUE_PREFS, 0));
    }

    @Test
    public void darkThemeRestartsMainAndSettingsAndDialogsInIt() {
        MainActivity main = startMain();
        // Kept so main can be paused and resumed after the theme changes.
        ActivityController<MainActivity> mainCtl = controller;
        assertTrue(light(main));
        ActivityController<SettingsActivity> settingsCtl = start(SettingsActivity.class, drawer(main, 4));
        PreferencesActivity p = start(PreferencesActivity.class, row(settingsCtl.get(), 0)).get();
        // Theme item 2 stores "Dark"; the preferences screen finishes and starts itself again to
        // apply it.
        pick(p, PreferencesActivity.THEME, 2);
        assertEquals("Dark", prefs().getString("key_theme", null));
        assertTrue(p.isFinishing());
        assertEquals(PreferencesActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());

        // Settings and main notice the change only on resume. Each then finishes and starts a copy
        // of itself, which, built from the recorded intent, no longer resolves isLightTheme as
        // true.
        settingsCtl.pause().resume();
        assertTrue(settingsCtl.get().isFinishing());
        assertFalse(light(start(SettingsActivity.class, shadowOf(settingsCtl.get()).getNextStartedActivity()).get()));
        mainCtl.pause().resume();
        assertTrue(main.isFinishing());
        MainActivity dark = start(MainActivity.class, shadowOf(main).getNextStartedActivity()).get();
        assertFalse(light(dark));

        // A dialog opened in the restarted main, create list under manage lists, also uses the
        // dark theme.
        shadowOf(dark).clickMenuItem(R.id.action_manage_lists);
        idle();
        shadowOf(dark).clickMenuItem(R.id.action_manage_list_create_list);
        idle();
        assertFalse(light(ShadowDialog.getLatestDialog().getContext()));
    }

    @Test
    public void goProAndDonateFailUnpaidAndUnlockNothing() {
        MainActivity main = startMain();
        // The ad view shows while nothing has been paid for.
        assertNotNull(shown(main.getWindow().getDecorView(), R.id.adView));
        SettingsActivity settings = start(SettingsActivity.class, drawer(main, 4)).get();
        // Settings rows 2 and 3 both end with the same purchase error toast here, and
        // RESTART_MAIN_FRAG stays false.
        row(settings, 2);
        assertEquals("Purchase error (104)", toast());
        row(settings, 3);
        assertEquals("Purchase error (104)", toast());
        assertFalse(prefs().getBoolean(MainActivity.RESTART_MAIN_FRAG, false));
    }

    @Test
    public void rateOpensTheStoreOrFallsBackToTheWebAddress() {
        SettingsActivity settings = start(SettingsActivity.class, drawer(startMain(), 4)).get();
        // Robolectric records the market intent as started without checking that any activity
        // resolves it.
        assertEquals(Uri.parse("market://details?id=com.kg.kgsolutions.prioritylist"), row(settings, 4).getData());

        Uri web = Uri.parse("https://play.google.com/store/apps/details?id=com.kg.kgsolutions.prioritylist");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // The browser entry resolves only the web address. With checkActivities(true), starting an
        // intent that no activity resolves fails, so the market intent fails and the web one is
        // what row 4 leaves.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals(web, row(settings, 4).getData());
    }

    @Test
    public void aboutShowsLicencesAndFeedbackOpensTheEmailChooser() {
        MainActivity main = startMain();
        AboutActivity about = start(AboutActivity.class, drawer(main, 5)).get();
        // The open-source button shows a dialog whose message is the licences string.
        about.findViewById(R.id.about_open_source).performClick();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(about.getString(R.string.open_source_licenses),
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());

        // Send feedback starts a chooser that wraps a mailto ACTION_SENDTO intent, with the
        // chooser's title in EXTRA_TITLE.
        Intent chooser = drawer(main, 6);
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals(main.getString(R.string.about_email_chooser_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void aboutAndBackupShowTheirTitlesAndAboutGoesUp() {
        MainActivity main = startMain();
        AboutActivity about = start(AboutActivity.class, drawer(main, 5)).get();
        Toolbar bar = (Toolbar) about.findViewById(R.id.my_toolbar);
        assertEquals("About", bar.getTitle());
        // The toolbar's up control is its ImageButton child; clicking it finishes About.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
        assertTrue(about.isFinishing());
        // Backup is settings row 1.
        BackupActivity backup = start(BackupActivity.class, row(start(SettingsActivity.class, drawer(main, 4)).get(), 1)).get();
        assertEquals("Backups", ((Toolbar) backup.findViewById(R.id.my_toolbar)).getTitle());
    }

    @Test
    public void mainPagerIsRebuiltOnceAfterAPurchaseNotOnEveryResume() {
        // The flag is set before main starts; a pause and resume must keep the same pager fragment
        // rather than rebuilding it on every resume.
        prefs().edit().putBoolean(MainActivity.RESTART_MAIN_FRAG, true).commit();
        MainActivity main = startMain();
        Fragment pager = main.getSupportFragmentManager().findFragmentByTag(MainActivity.VIEW_PAGER_TAG);
        controller.pause().resume();
        assertSame(pager, main.getSupportFragmentManager().findFragmentByTag(MainActivity.VIEW_PAGER_TAG));
    }
}
