package com.kg.kgsolutions.prioritylist.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.kg.kgsolutions.prioritylist.R;

/**
 * Configures one widget: shows WidgetConfigDialogFragment, stores the choice in the widget's
 * preferences and redraws the widget.
 */
public class WidgetConfigActivity extends FragmentActivity {

    private int mAppWidgetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        // Stays cancelled unless the user saves.
        setResult(RESULT_CANCELED);

        // After a restart the fragment manager shows the restored dialog.
        if (savedInstanceState == null) {
            WidgetConfigDialogFragment.showDialog(getSupportFragmentManager());
        }
    }

    public void saveAndFinish(long listId, String listTitle, String theme) {
        WidgetPreferences widgetPrefs = new WidgetPreferences(this, mAppWidgetId);
        widgetPrefs.putLong("priority_widget_list_id", listId);
        widgetPrefs.putString("priority_widget_list_title", listTitle);
        widgetPrefs.putString("priority_widget_theme", theme);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        appWidgetManager.updateAppWidget(mAppWidgetId,
                BaseWidgetProvider.buildRemoteViews(this, appWidgetManager, mAppWidgetId, widgetPrefs));
        // The service intent is unchanged, so the rows of a newly chosen list must be asked for.
        appWidgetManager.notifyAppWidgetViewDataChanged(mAppWidgetId, R.id.notesList);

        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId));
        finish();
    }
}
