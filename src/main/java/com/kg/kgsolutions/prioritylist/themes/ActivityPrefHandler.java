/*
 * Reads the "key_theme" string from the default shared preferences and turns it into a theme
 * resource for an activity, with one set of styles for ordinary activities and another for
 * preference screens. applyPrefs also registers the activity as a preference listener when it
 * implements that interface, so it hears later theme changes. Both apply methods must run before
 * the activity inflates its views for the theme to take effect.
 */
package com.kg.kgsolutions.prioritylist.themes;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.kg.kgsolutions.prioritylist.R;

public class ActivityPrefHandler {

	public static void applyPrefs(Activity act) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
		// An absent key falls back to "Material"; a stored value other than the three known names
		// leaves the activity's current theme untouched.
		String activity_theme = prefs.getString("key_theme", "Material");
		
		if(activity_theme.equals("Material")) {
			act.setTheme(R.style.ThemeMain);
		} else if(activity_theme.equals("Light")) {
			act.setTheme(R.style.ThemeLight);
		} else if(activity_theme.equals("Dark")) {
			act.setTheme(R.style.ThemeDark);
		}
		
		if(act instanceof SharedPreferences.OnSharedPreferenceChangeListener) {
			prefs.registerOnSharedPreferenceChangeListener((SharedPreferences.OnSharedPreferenceChangeListener) act);
		}
	}
	
	public static void applyPreferenceActivityPrefs(Activity act) {

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
			String activity_theme = prefs.getString("key_theme", "Material");
			
			if(activity_theme.equals("Material")) {
				act.setTheme(R.style.ThemeMainPreferenceActivity);
			} else if(activity_theme.equals("Light")) {
				act.setTheme(R.style.ThemeLightPreferenceActivity);
			} else if(activity_theme.equals("Dark")) {
				act.setTheme(R.style.ThemeDarkPreferenceActivity);
			}
	}

	public static String getTheme(Context c) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return prefs.getString("key_theme", "Material");
	}
}
