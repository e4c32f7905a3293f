/*
 * Drives the home and lock screen list widgets: onUpdate builds each widget's views from its
 * stored preferences, onDeleted removes those preferences, and onReceive turns a row click
 * broadcast into an edit-task launch. buildRemoteViews reads list id, title and theme, binds the
 * list to ListWidgetService, colours the header and background, and wires intents for rows, title,
 * config and create buttons. Row clicks on the home screen come back as broadcasts to onReceive;
 * on the lock screen they open the editor directly.
 */
package com.kg.kgsolutions.prioritylist.widget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.widget.RemoteViews;

import com.kg.kgsolutions.prioritylist.R;
import com.kg.kgsolutions.prioritylist.activities.MainActivity;
import com.kg.kgsolutions.prioritylist.themes.ActivityPrefHandler;
import com.kg.kgsolutions.prioritylist.utils.Loggy;

public abstract class BaseWidgetProvider extends AppWidgetProvider {

	/**
	 * Extra keys for the list and note ids carried on the click intents built here and read back
	 * in onReceive, both as longs.
	 */
	public static final String EXTRA_LIST_ID = "com.kg.kgsolutions.prioritylist.widget.list_id";
	public static final String EXTRA_NOTE_ID = "com.kg.kgsolutions.prioritylist.widget.note_id";

	@Override
	public void onEnabled(Context context) {}

	@Override
	public void onDisabled(Context context) {}

	public static final String ACTION_COMPLETE_TASK = "com.kg.kgsolutions.prioritylist.widget.COMPLETE_TASK";
	public static final String ACTION_LAUNCH_APP = "com.kg.kgsolutions.prioritylist.widget.LAUNCH_APP";
	public static final String ACTION_CLICK = "com.kg.kgsolutions.prioritylist.widget.CLICK";
	public static final String ACTION_CREATE = "com.kg.kgsolutions.prioritylist.widget.CREATE";
	public static final String ACTION_CONFIG = "com.kg.kgsolutions.prioritylist.widget.CONFIG";

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onReceive(Context context, Intent intent) {
		Loggy.debugLog("onReceive");
		Loggy.debugLog("intent: " + intent);

		String action = intent.getAction();

		// NEW_TASK is needed because the activity is started from a receiver context, not an
		// activity; CLEAR_TASK clears any existing task first. No class is set, so the system
		// picks the activity by its action.
		Intent appIntent = new Intent();
		appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		if (action.equals(ACTION_CLICK)) {
			Loggy.debugLog("CLICK ACTION RECEIVED");

			for (String key : intent.getExtras().keySet()) {
				Object value = intent.getExtras().get(key);
				Loggy.debugLog(String.format("%s %s", key, value.toString()));
			}

			// user clicked on the row item
			long noteID = intent.getLongExtra(EXTRA_NOTE_ID, -1);
			// A note id of 0 or more opens the editor for that note, passing the list id along (-1
			// if absent); a missing note id, read as -1, starts nothing.
			if (noteID > -1) {
				Loggy.debugLog("EXTRA_LIST_ID: "
						+ intent.getLongExtra(EXTRA_LIST_ID, -1));
				appIntent = appIntent.setAction("com.kg.kgsolutions.prioritylist.EDIT_TASK")
						.putExtra(EXTRA_LIST_ID, intent.getLongExtra(EXTRA_LIST_ID, -1))
						.putExtra(BaseColumns._ID, noteID);
				context.startActivity(appIntent);
			}
		}

		// Passing the intent on lets AppWidgetProvider dispatch the standard widget broadcasts to
		// onUpdate, onDeleted and the other callbacks.
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		Loggy.debugLog("onUpdate");

		for (int i = 0; i < appWidgetIds.length; i++) {
			int widgetId = appWidgetIds[i];
			WidgetPreferences widgetPrefs = new WidgetPreferences(context, widgetId);
			RemoteViews views = buildRemoteViews(context, appWidgetManager,
					widgetId, widgetPrefs);

			appWidgetManager.updateAppWidget(widgetId, views);
		}

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		Loggy.debugLog("onDeleted - appWidgetIds.length = " + String.valueOf(appWidgetIds.length));

		// for each deleted widget, remove the preferences
		for (int appWidgetId : appWidgetIds) {
			Loggy.debugLog("widgetId: " + appWidgetId);
			WidgetPreferences.delete(context, appWidgetId);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static RemoteViews buildRemoteViews(Context context,
			AppWidgetManager appWidgetManager, int widgetId,
			WidgetPreferences widgetPrefs) {
		Loggy.debugLog("buildRemoteViews");

		boolean isKeyguard = false;

		// The list id is -1 when none is stored; the title falls back to the app name and the
		// theme to the app-wide theme.
		long listId = widgetPrefs.getLong("priority_widget_list_id", -1);
		String listTitle = widgetPrefs.getString("priority_widget_list_title",
				context.getString(R.string.app_name));
		String theme = widgetPrefs.getString("priority_widget_theme", ActivityPrefHandler.getTheme(context));

		// These hold colour resource ids, not colours; they are resolved with getColor when set on
		// the views. For a theme name other than the three matched they stay 0.
		int widgetHeaderColour = 0;
		int widgetBackgroundColor = 0;
		int textColour = 0;

		Loggy.debugLog("listId: " + listId);
		Loggy.debugLog("widgetId: " + widgetId);
		Loggy.debugLog("theme: " + theme);

		if (theme.equals("Material")) {
			widgetHeaderColour = R.color.main_widget_header;
			widgetBackgroundColor = R.color.main_widget_background;
			textColour = R.color.font;
		} else if (theme.equals("Light")) {
			widgetHeaderColour = R.color.light_widget_header;
			widgetBackgroundColor = R.color.light_widget_background;
			textColour = R.color.font_light;
		} else if (theme.equals("Dark")) {
			widgetHeaderColour = R.color.dark_widget_header;
			widgetBackgroundColor = R.color.dark_widget_background;
			textColour = R.color.font;
		}

		// check isKeyguard
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// On API 17 and up the host category tells lock screen hosts from home screen ones; on
			// older versions isKeyguard stays false.
			Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);
			int category = options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);
			isKeyguard = (category == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD);
		}

		if (isKeyguard) {
			Loggy.debugLog("isKeyguard setting to true");
			widgetPrefs.putBoolean("priority_widget_keyguard", true);
		}

		Intent serviceIntent = new Intent(context, ListWidgetService.class);

		// Extras are ignored when intents are compared, so the intent's own URI, which includes
		// the widget id, is put in the data to make each widget's service intent distinct;
		// otherwise widgets would share one RemoteViewsFactory.
		serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
				.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));

		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget_layout);

		views.setRemoteAdapter(R.id.notesList, serviceIntent);

		views.setEmptyView(R.id.notesList, R.id.empty_view);

		views.setTextViewText(R.id.titleButton, listTitle);

		views.setInt(R.id.titleButton, "setTextColor", context.getResources().getColor(textColour));

		views.setInt(R.id.widgetHeader, "setBackgroundColor", context.getResources().getColor(widgetHeaderColour));
		views.setInt(R.id.widget_list_container, "setBackgroundColor", context.getResources().getColor(widgetBackgroundColor));

		// The row template has no action, so a row's fill-in supplies ACTION_CLICK, the only action
		// onReceive acts on. The keyguard template opens the editor itself with the fill-in's ids.
		if (isKeyguard) {
			Intent onClickIntent = new Intent(context, MainActivity.class)
					.setAction("com.kg.kgsolutions.prioritylist.EDIT_TASK")
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			// Request code 0 and an intent with no extras mean every lock screen widget shares
			// this one pending intent.
			PendingIntent onClickPendingIntent = PendingIntent.getActivity(context, 0,
					onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setPendingIntentTemplate(R.id.notesList, onClickPendingIntent);
		} else {
			// Broadcast template for home screen rows, sent to WidgetProviderLarge with this
			// widget's id and list id; the note id that onReceive reads is not set here.
			Intent onClickIntent = new Intent(context, WidgetProviderLarge.class)
					.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
					.putExtra(EXTRA_LIST_ID, listId);

			Loggy.debugLog("EXTRA_LIST_ID - onClickIntent: " + listId);

			// Using the widget id as the request code keeps one pending intent per widget;
			// FLAG_UPDATE_CURRENT replaces its extras, so a changed list id takes effect.
			PendingIntent onClickPendingIntent = PendingIntent.getBroadcast(
					context, widgetId, onClickIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			views.setPendingIntentTemplate(R.id.notesList, onClickPendingIntent);
		}

		Intent appIntent = new Intent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
				.setClass(context, MainActivity.class).setAction(Intent.ACTION_MAIN).putExtra(EXTRA_LIST_ID, listId);

		Loggy.debugLog("EXTRA_LIST_ID - appIntent: " + listId);

		// The title, config and create intents all use the widget id as the request code; they
		// stay separate pending intents because their class or action differs.
		PendingIntent openAppPendingIntent = PendingIntent.getActivity(context, widgetId,
				appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.titleButton, openAppPendingIntent);

		Intent configIntent = new Intent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
				.setClass(context, WidgetConfigActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

		PendingIntent openConfigPendingIntent = PendingIntent.getActivity(context,
				widgetId, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.widgetConfigButton, openConfigPendingIntent);

		// Create opens MainActivity on the CREATE_TASK action, passing the list id under a
		// different extra key from the title intent.
		Intent createIntent = new Intent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
				.setClass(context, MainActivity.class).setAction("com.kg.kgsolutions.prioritylist.CREATE_TASK")
				.putExtra("viewpager_detail_list_id", listId);
		PendingIntent createPendingIntent = PendingIntent.getActivity(context, widgetId,
				createIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.createNoteButton, createPendingIntent);

		return views;
	}
}
