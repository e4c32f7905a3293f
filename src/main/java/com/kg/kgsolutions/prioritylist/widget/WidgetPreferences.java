package com.kg.kgsolutions.prioritylist.widget;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of one widget, kept in a preferences file of its own.
 */
public class WidgetPreferences {

    private static final String PREFS_NAME = "widget_prefs_";

    private SharedPreferences prefs;

    public WidgetPreferences(Context context, int appWidgetId) {
        prefs = context.getSharedPreferences(PREFS_NAME + appWidgetId, Context.MODE_PRIVATE);
    }

    /**
     * True once the widget has been configured, i.e. a list was chosen for it.
     */
    public boolean isPresent() {
        return prefs.contains("priority_widget_list_id");
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).commit();
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    public static void delete(Context context, int appWidgetId) {
        context.getSharedPreferences(PREFS_NAME + appWidgetId, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
