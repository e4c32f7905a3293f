package com.kg.kgsolutions.prioritylist.activities;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.kg.kgsolutions.prioritylist.R;
import com.kg.kgsolutions.prioritylist.themes.ActivityPrefHandler;

import yuku.ambilwarna.widget.AmbilWarnaPreference;

/**
 * Settings screen that stores each change under its own key and keeps the summaries showing
 * current values.
 */
public class PreferencesActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener{
	//colour preference keys
    public static final String COLOUR_HIGH="high_priority_colour";
    public static final String COLOUR_MED="med_priority_colour";
    public static final String COLOUR_LOW="low_priority_colour";
    public static final String COLOUR_DAILY="daily_priority_colour";
    public static final String COLOUR_WEEKLY="weekly_priority_colour";
    public static final String COLOUR_MONTHLY="monthly_priority_colour";
    public static final String COLOUR_YEARLY="yearly_priority_colour";
    //time presets

/**units for snoozing
 */
    public static final long MINUTES=60000;
    public static final long HOURS=3600000;
    public static final long DAYS=86400000;
//preference keys
    public static final String PRIORITY_LINE_COLOUR="priority_line_colour";
    public static final String STARTING_VALUE="starting_value";
    public static final String STARTING_VALUE_UNITS="starting_units";
    public static final String DOING_VALUE="doing_value";
    public static final String DOING_VALUE_UNITS="doing_units";
    public static final String THEME="key_theme";
//default values
    public static final int DEFAULT_STARTING_VALUE=30;
    public static final int DEFAULT_DOING_VALUE=15;

    /**
     * Separate keys hold the int values, because the EditTextPreference keeps its own text under
     * STARTING_VALUE and DOING_VALUE.
     */
    public static final String STARTING_VALUE_PREFS = "starting_value_prefs";
    public static final String DOING_VALUE_PREFS = "doing_value_prefs";

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefs_editor;

    //preferences
    private ListPreference theme_list;
    private EditTextPreference starting_value_edit;
    private ListPreference starting_units_list;
    private EditTextPreference doing_value_edit;
    private ListPreference doing_units_list;
    private AmbilWarnaPreference priority_line_colour;
    private AmbilWarnaPreference colour_high;
    private AmbilWarnaPreference colour_med;
    private AmbilWarnaPreference colour_low;
    private AmbilWarnaPreference colour_daily;
    private AmbilWarnaPreference colour_weekly;
    private AmbilWarnaPreference colour_monthly;
    private AmbilWarnaPreference colour_yearly;

    public static final String DARK="Dark";
    public static final String LIGHT="Light";
    public static final String MATERIAL="Material";

	@Override
	public void onCreate(Bundle saved) {
        // Runs before super.onCreate, so whatever it applies is in place before the activity sets
        // itself up.
        ActivityPrefHandler.applyPreferenceActivityPrefs(this);
		super.onCreate(saved);
        addPreferencesFromResource(R.xml.pref_general);

        //get reference to shared preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // One editor is shared by every write; each commit saves synchronously.
        prefs_editor = prefs.edit();

        //get custom preferences
        colour_high=(AmbilWarnaPreference)findPreference(COLOUR_HIGH);
        colour_med=(AmbilWarnaPreference)findPreference(COLOUR_MED);
        colour_low=(AmbilWarnaPreference)findPreference(COLOUR_LOW);
        colour_daily=(AmbilWarnaPreference)findPreference(COLOUR_DAILY);
        colour_weekly=(AmbilWarnaPreference)findPreference(COLOUR_WEEKLY);
        colour_monthly=(AmbilWarnaPreference)findPreference(COLOUR_MONTHLY);
        colour_yearly=(AmbilWarnaPreference)findPreference(COLOUR_YEARLY);
        priority_line_colour=(AmbilWarnaPreference)findPreference(PRIORITY_LINE_COLOUR);
        starting_value_edit=(EditTextPreference)findPreference(STARTING_VALUE);
        starting_units_list=(ListPreference)findPreference(STARTING_VALUE_UNITS);
        doing_value_edit=(EditTextPreference)findPreference(DOING_VALUE);
        doing_units_list=(ListPreference)findPreference(DOING_VALUE_UNITS);
        theme_list=(ListPreference)findPreference(THEME);

        //set listener for the preferences
        colour_high.setOnPreferenceChangeListener(this);
        colour_med.setOnPreferenceChangeListener(this);
        colour_low.setOnPreferenceChangeListener(this);
        colour_daily.setOnPreferenceChangeListener(this);
        colour_weekly.setOnPreferenceChangeListener(this);
        colour_monthly.setOnPreferenceChangeListener(this);
        colour_yearly.setOnPreferenceChangeListener(this);
        priority_line_colour.setOnPreferenceChangeListener(this);
        starting_value_edit.setOnPreferenceChangeListener(this);
        starting_units_list.setOnPreferenceChangeListener(this);
        doing_value_edit.setOnPreferenceChangeListener(this);
        doing_units_list.setOnPreferenceChangeListener(this);
        theme_list.setOnPreferenceChangeListener(this);

        initialiseSnoozePreferences();
        // The platform action bar only exists from Honeycomb on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setupActionBar();
        }
    }
    /**
     * Fills the summaries and writes defaults for missing values; needs the preference fields set
     * in onCreate first.
     */
    public void initialiseSnoozePreferences(){
        //check if the user has set a starting value using the snooze button and display it in the preference summary,
        //if they have not set a default and store it for use later
        int value = prefs.getInt(STARTING_VALUE_PREFS, -1);
        // A stored value of -1 is treated as absent and replaced by the default.
        if (value == -1) {
            prefs_editor.putInt(STARTING_VALUE_PREFS, DEFAULT_STARTING_VALUE);
            prefs_editor.commit();
            starting_value_edit.setSummary(String.valueOf(DEFAULT_STARTING_VALUE));
        } else {
            starting_value_edit.setSummary(String.valueOf(value));
        }

       //do the same process as above for the doing value
        value = prefs.getInt(DOING_VALUE_PREFS, -1);
        if (value == -1) {
            prefs_editor.putInt(DOING_VALUE_PREFS, DEFAULT_DOING_VALUE);
            prefs_editor.commit();
            doing_value_edit.setSummary(String.valueOf(DEFAULT_DOING_VALUE));
        } else {
            doing_value_edit.setSummary(String.valueOf(value));
        }

        //check if the user set a starting units, if they haven't do so and then use this setting as the summary
        //set the summary to the option stored in preferences
        String units = prefs.getString(STARTING_VALUE_UNITS, (String) starting_units_list.getEntries()[0]);
        int entry = starting_units_list.findIndexOfValue(units);//get the index in the values array of this string
        if (entry >= 0) {
            units=(String) starting_units_list.getEntries()[entry];
            starting_units_list.setSummary(units);
        } else {
            // if the entry is invalid set the correct default
            units=(String) starting_units_list.getEntries()[0];
            starting_units_list.setSummary(units);
            prefs_editor.putString(STARTING_VALUE_UNITS, units);
            prefs_editor.commit();
            // setValueIndex also persists entry value 0 under the same key, so it runs after
            // putString and its value is the one left stored.
            starting_units_list.setValueIndex(0);
        }
        //repeat for the doing units
        units = prefs.getString(DOING_VALUE_UNITS, (String) doing_units_list.getEntries()[0]);
        entry = doing_units_list.findIndexOfValue(units);//get the index in the values array of this string
        if (entry >= 0) {
            units=(String) doing_units_list.getEntries()[entry];
            doing_units_list.setSummary(units);
        } else {
            // if the entry is invalid set the correct default
            units=(String) doing_units_list.getEntries()[0];
            doing_units_list.setSummary(units);
            prefs_editor.putString(DOING_VALUE_UNITS, units);
            prefs_editor.commit();
            doing_units_list.setValueIndex(0);
        }
        //repeat for the theme
        //get the current theme
        String theme=prefs.getString(THEME, (String) doing_units_list.getEntries()[0]);
        //get the index of this theme
        entry=theme_list.findIndexOfValue(theme);
        //check if this is a known theme
        if (entry >= 0) {
            theme = (String) theme_list.getEntries()[entry];
            theme_list.setSummary(theme);
        } else {
            // if the entry is invalid or they haven't chosen yet then set the correct default
            theme=(String) theme_list.getEntries()[0];
            theme_list.setSummary(theme);
            theme_list.setValueIndex(0);
        }
    }

    /**
     * Only the back key runs this; the up button calls finish directly and skips it.
     */
    @Override
    public void onBackPressed() {
        //call process to handle activity related preferences
        ActivityPrefHandler.applyPrefs(this);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Asks for a backup on every destroy, including the one caused by restartAndRefresh.
        BackupManager backupManager=new BackupManager(this);
        backupManager.dataChanged();
        super.onDestroy();
    }

    /**
	 * When the up button is pressed on a preference activity return the user
	 * to the list 
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled=false;
		// android.R.id.home is the up arrow in the action bar.
		if(item.getItemId()==android.R.id.home){
			finish();
			handled=true;
		}
		else{
			handled=super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public boolean onPreferenceChange(Preference pref, Object value) {
		// Returning true lets the preference persist the new value; false rejects it, which
		// happens for any key not listed below.
		boolean valid = false;
		String key = pref.getKey();
		//if the preference changed is one of the colour preferences then store the new colour
		if (key.equals(COLOUR_HIGH)
				|| key.equals(PreferencesActivity.COLOUR_MED)
				|| key.equals(PreferencesActivity.COLOUR_LOW)
				|| key.equals(PreferencesActivity.COLOUR_DAILY)
				|| key.equals(PreferencesActivity.COLOUR_WEEKLY)
				|| key.equals(PreferencesActivity.COLOUR_MONTHLY)
				|| key.equals(PreferencesActivity.COLOUR_YEARLY)) {
			valid=true;
			if (key.equals(COLOUR_HIGH)) {
				// The colour picker passes its value as an Integer colour; any other type throws
				// ClassCastException.
				prefs_editor.putInt(PreferencesActivity.COLOUR_HIGH, (Integer) value);
				prefs_editor.commit();

			}
			if (key.equals(PreferencesActivity.COLOUR_MED)) {
				prefs_editor.putInt(PreferencesActivity.COLOUR_MED, (Integer) value);
				prefs_editor.commit();

			}
			if (key.equals(PreferencesActivity.COLOUR_LOW)) {
				prefs_editor.putInt(PreferencesActivity.COLOUR_LOW, (Integer) value);
				prefs_editor.commit();

			}
			if (key.equals(PreferencesActivity.COLOUR_DAILY)) {
				prefs_editor.putInt(PreferencesActivity.COLOUR_DAILY, (Integer) value);
				prefs_editor.commit();

			}
			if (key.equals(PreferencesActivity.COLOUR_WEEKLY)) {
				prefs_editor.putInt(PreferencesActivity.COLOUR_WEEKLY, (Integer) value);
				prefs_editor.commit();

			}
			if (key.equals(PreferencesActivity.COLOUR_MONTHLY)) {
				prefs_editor.putInt(PreferencesActivity.COLOUR_MONTHLY, (Integer) value);
				prefs_editor.commit();

			}
			if (key.equals(PreferencesActivity.COLOUR_YEARLY)) {
				prefs_editor.putInt(PreferencesActivity.COLOUR_YEARLY, (Integer) value);
				prefs_editor.commit();

			}
		}
		//if the preference changed is the one in which the line colour is stored
		else if (key.equals(PRIORITY_LINE_COLOUR)) {
			valid=true;
			prefs_editor.putInt(PRIORITY_LINE_COLOUR, (Integer) value);
			prefs_editor.commit();

		}
		//or if it is the value then set store the new value and set this as the summary for the preference
		else if (key.equals(PreferencesActivity.STARTING_VALUE) && ((String) value).matches("\\d{1,9}")) {
			int val = Integer.valueOf((String) value);
			valid=true;
			prefs_editor.putInt(STARTING_VALUE_PREFS, val);
			prefs_editor.commit();
			starting_value_edit.setSummary((String) value);
		}
		//as above but for the doing value preference
		else if (key.equals(DOING_VALUE) && ((String) value).matches("\\d{1,9}")) {
			int val = Integer.valueOf((String) value);
			valid=true;
			prefs_editor.putInt(PreferencesActivity.DOING_VALUE_PREFS, val);
			prefs_editor.commit();
			doing_value_edit.setSummary((String) value);
		}
		//or the starting units list
		else if (key.equals(STARTING_VALUE_UNITS)) {
			valid=true;
			String units;
			// An unmatched value gives -1: nothing is stored here, yet valid stays true, so the
			// list still accepts and persists it.
			int val = starting_units_list.findIndexOfValue((String) value);
			if (val >= 0) {
				units=(String) starting_units_list.getEntries()[val];
				starting_units_list.setSummary(units);
				// Stores the value (milliseconds), as the list itself does and as the code reads it.
				prefs_editor.putString(STARTING_VALUE_UNITS, (String) value);
				prefs_editor.commit();
			}
		}
		//or the doing units list
		else if (key.equals(DOING_VALUE_UNITS)) {
			valid=true;
			String units;
			int val = doing_units_list.findIndexOfValue((String) value);
			if (val >= 0) {
				units=(String) doing_units_list.getEntries()[val];
				doing_units_list.setSummary(units);
				prefs_editor.putString(DOING_VALUE_UNITS, (String) value);
				prefs_editor.commit();
			}
		}
		//if the thing changed is the theme
		else if (key.equals(THEME)) {
			valid=true;
			String theme_name;
			//find the index of the theme
			int val = theme_list.findIndexOfValue((String) value);
			//set it's name as the summary for the preference
			if (val >= 0) {
				theme_name=(String) theme_list.getEntries()[val];
				theme_list.setSummary(theme_name);
				//store the name of this theme
				prefs_editor.putString(THEME, theme_name);
				prefs_editor.commit();
				// The activity is rebuilt so the new theme is applied in onCreate.
				restartAndRefresh();
			}
		}

		return valid;
	}
	/**
	 * Finishes this instance and starts a fresh one of the same activity.
	 */
	private void restartAndRefresh(){
		//restart activity
		Intent refresh = new Intent();
		refresh.setClass(getApplicationContext(), PreferencesActivity.class);

		finish();
		startActivity(refresh);
	}
	/**
	 * Set up the {@link android.app.ActionBar}, if the API is available.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		ActionBar ab= getActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
		}
	}


}
