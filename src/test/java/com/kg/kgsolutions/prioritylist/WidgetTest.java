/*
 * Runs the large widget end to end without a launcher. Each test writes WidgetPreferences for a
 * new widget id and sends the update broadcast. It then reads the host view from the shadow
 * manager, builds the list rows through ListWidgetService, and fires the views' PendingIntents
 * into MainActivity or WidgetConfigActivity. NotifyShadow replaces the manager's data-change call
 * so a test can see which widgets a note write refreshes.
 */
package com.kg.kgsolutions.prioritylist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;
import android.widget.Spinner;
import android.widget.TextView;

import com.kg.kgsolutions.prioritylist.activities.MainActivity;
import com.kg.kgsolutions.prioritylist.database.NoteContentProvider;
import com.kg.kgsolutions.prioritylist.widget.ListWidgetService;
import com.kg.kgsolutions.prioritylist.widget.WidgetConfigActivity;
import com.kg.kgsolutions.prioritylist.widget.WidgetPreferences;
import com.kg.kgsolutions.prioritylist.widget.WidgetProviderLarge;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home-screen widget as a host drives it: Robolectric's widget manager stands for the launcher, which
 * applies the provider's views, binds the list's factory and sends the row template with a row's fill-in.
 */
public class WidgetTest extends AppTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager mgr = shadowOf(AppWidgetManager.getInstance(app));

    @Test
    public void declaredWidgetShowsItsListAndATappedNoteOpensInTheEditor() throws Exception {
        // The receiver's meta-data points at the widget_provider XML, which declares it to the
        // system as a widget.
        assertEquals(R.xml.widget_provider, app.getPackageManager().getReceiverInfo(new ComponentName(app,
                WidgetProviderLarge.class), PackageManager.GET_META_DATA).metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        // Light theme: the title text uses font_light and the header uses light_widget_header.
        View widget = mgr.getViewFor(widget(1, "My List", "Light"));
        TextView title = (TextView) widget.findViewById(R.id.titleButton);
        assertEquals("My List", title.getText().toString());
        assertEquals(app.getColor(R.color.font_light), title.getCurrentTextColor());
        assertEquals(app.getColor(R.color.light_widget_header),
                ((ColorDrawable) widget.findViewById(R.id.widgetHeader).getBackground()).getColor());

        // Unlike the app's first page, the widget rows hold only the six note names, with no "-"
        // entries.
        List<View> rows = rows(widget);
        List<String> names = new ArrayList<>();
        for (View row : rows) {
            names.add(((TextView) row).getText().toString());
        }
        assertEquals(Arrays.asList("Buy Milk!!", "Buy Milk 2", "Buy Milk 3", "Buy Milk 4", "Cook a gourmet meal",
                "Conference call with clients"), names);

        // Tapping row 1 opens main in the note editor; the title field fills in later, hence the
        // wait.
        final MainActivity main = startMain(tap(widget, rows.get(1)));
        waitFor(() -> "Buy Milk 2".equals(((EditText) main.findViewById(R.id.note_title)).getText().toString()));
    }

    @Test
    public void onTheLockScreenATappedNoteOpensStraightInTheEditor() throws Exception {
        int id = widget(1, "My List", "Dark");
        Bundle options = new Bundle();
        // Marks the host as the lock screen; after the following update, a tapped row still opens
        // the editor directly.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD);
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, options);
        update(id);
        View widget = mgr.getViewFor(id);

        final MainActivity main = startMain(tap(widget, rows(widget).get(4)));
        waitFor(() -> "Cook a gourmet meal".equals(((EditText) main.findViewById(R.id.note_title)).getText().toString()));
    }

    @Test
    public void aNoteOpenedFromTheWidgetStoresItsCompletedTickAndDoneShowsItsList() throws Exception {
        ContentValues note = new ContentValues();
        note.put("noteName", "Water plants");
        // Inserted into list 2 with rank 0 and subrank 1; the widget for that list shows it as row
        // 0.
        note.put("noteRank", 0);
        note.put("noteSubrank", 1);
        note.put("noteInList", 2);
        app.getContentResolver().insert(NoteContentProvider.CONTENT_URI_NOTE, note);
        View widget = mgr.getViewFor(widget(2, "My Other List", "Light"));
        final MainActivity main = startMain(tap(widget, rows(widget).get(0)));
        waitFor(() -> "Water plants".equals(((EditText) main.findViewById(R.id.note_title)).getText().toString()));
        // Ticks the completed box in the editor; Done then stores noteCompleted and returns to the
        // pager on the note's list, page index 1 of two.
        main.findViewById(R.id.extended_toolbar_cbox).performClick();
        shadowOf(main).clickMenuItem(R.id.done_btn);
        final ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
        waitFor(() -> pager.getAdapter().getCount() == 2 && pager.getCurrentItem() == 1);
        Cursor c = app.getContentResolver().query(NoteContentProvider.CONTENT_URI_NOTE, new String[]{"noteCompleted"},
                "noteName = ?", new String[]{"Water plants"}, null);
        c.moveToFirst();
        assertTrue(c.getLong(0) > 0);
    }

    @Test
    public void configButtonStoresTheChosenListAndThemeAndRedrawsTheWidget() throws Exception {
        // No preferences are written for this widget; its config button's intent starts
        // WidgetConfigActivity.
        int id = mgr.createWidget(WidgetProviderLarge.class, R.layout.widget_layout);
        ActivityController<WidgetConfigActivity> config = Robolectric.buildActivity(WidgetConfigActivity.class,
                saved(mgr.getViewFor(id), R.id.widgetConfigButton)).setup();
        idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) config.get().getSupportFragmentManager()
                .findFragmentByTag("widget_config_dialog_fragment")).getDialog();
        ((Spinner) dialog.findViewById(R.id.widget_config_list_spinner)).setSelection(1);
        ((Spinner) dialog.findViewById(R.id.widget_config_theme_spinner)).setSelection(2);
        // List spinner item 1 and theme item 2 become list 2 and "Dark", as the stored values
        // below show.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // RESULT_OK followed by finishing tells the host the configuration succeeded.
        assertEquals(Activity.RESULT_OK, shadowOf(config.get()).getResultCode());
        assertTrue(config.get().isFinishing());
        WidgetPreferences prefs = new WidgetPreferences(app, id);
        assertEquals(2, prefs.getLong("priority_widget_list_id", -1));
        assertEquals("Dark", prefs.getString("priority_widget_theme", null));
        // The new title on the host view shows the widget was redrawn with the chosen list.
        assertEquals("My Other List", ((TextView) mgr.getViewFor(id).findViewById(R.id.titleButton)).getText().toString());
    }

    @Test
    public void titleOpensTheAppOnTheWidgetsListAndPlusOpensANewNoteInIt() throws Exception {
        View widget = mgr.getViewFor(widget(2, "My Other List", "Material"));
        // The title button opens main on the widget's list, page index 1; createNoteButton opens a
        // new note with that list chosen in its spinner.
        final MainActivity main = startMain(saved(widget, R.id.titleButton));
        final ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
        waitFor(() -> pager.getAdapter().getCount() == 2 && pager.getCurrentItem() == 1);

        final MainActivity create = startMain(saved(widget, R.id.createNoteButton));
        waitFor(() -> "My Other List".equals(((Spinner) create.findViewById(R.id.add_to_list_spinner)).getSelectedItem()));
    }

    @Test
    @Config(shadows = NotifyShadow.class)
    public void noteWritesRefreshOnlyWidgetsWithPreferencesAndRemovingAWidgetDropsThem() {
        // Only this widget gets preferences; the second one is created bare.
        int kept = widget(1, "My List", "Dark");
        mgr.createWidget(WidgetProviderLarge.class, R.layout.widget_layout);
        ContentValues note = new ContentValues();
        note.put("noteName", "From the widget test");
        note.put("noteInList", 1);
        app.getContentResolver().insert(NoteContentProvider.CONTENT_URI_NOTE, note);
        // The insert notifies the notes list of the configured widget only.
        assertEquals(Arrays.asList(kept), NotifyShadow.refreshed);

        // The deleted broadcast for the kept id makes the provider drop that widget's stored
        // preferences.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, WidgetProviderLarge.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, kept));
        idle();
        assertFalse(new WidgetPreferences(app, kept).isPresent());
    }

    /** A widget on the home screen showing the given list: the host's update broadcast reaches the provider. */
    private int widget(long listId, String listTitle, String theme) {
        // Each update then builds a fresh host view from the provider's RemoteViews, so getViewFor
        // shows the latest drawing.
        mgr.setAlwaysRecreateViewsDuringUpdate(true);
        int id = mgr.createWidget(WidgetProviderLarge.class, R.layout.widget_layout);
        WidgetPreferences prefs = new WidgetPreferences(app, id);
        prefs.putLong("priority_widget_list_id", listId);
        prefs.putString("priority_widget_list_title", listTitle);
        prefs.putString("priority_widget_theme", theme);
        // The preferences are written before the update, so the provider finds them when the
        // broadcast arrives.
        update(id);
        return id;
    }

    private void update(int id) {
        // setPackage lets the update broadcast reach this app's provider, EXTRA_APPWIDGET_IDS
        // limits it to this id, and idle delivers it.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        idle();
    }

    /** The rows the widget's list shows, made by the factory the host binds to its adapter's service intent. */
    private List<View> rows(View widget) {
        ListView list = (ListView) widget.findViewById(R.id.notesList);
        // The service intent held by the host's RemoteViewsAdapter selects the factory, as a
        // host's bind would.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(ListWidgetService.class)
                .onGetViewFactory(((RemoteViewsAdapter) list.getAdapter()).getRemoteViewsServiceIntent());
        // onCreate then onDataSetChanged loads the rows before getCount is read.
        factory.onCreate();
        factory.onDataSetChanged();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews row = factory.getViewAt(i);
            // Marks the row as a collection child, so applying it keeps its fill-in intent on the
            // view, where tap reads it.
            row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            rows.add(row.apply(app, list));
        }
        return rows;
    }

    /** Taps a row as the host does, sending the list's template with the row's fill-in; gives the activity started. */
    private Intent tap(View widget, View row) throws Exception {
        ((PendingIntent) widget.findViewById(R.id.notesList).getTag()).send(app, 0, (Intent) ReflectionHelpers.getField(
                row.getTag(com.android.internal.R.id.fillInIntent), "mFillIntent"));
        // The list's tag holds the template PendingIntent, and the row's fillInIntent tag wraps
        // the fill-in in mFillIntent. idle lets the send start its activity before the started
        // intent is read back.
        idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The intent a click on the widget's view starts. */
    private static Intent saved(View widget, int id) {
        // setOnClickPendingIntent leaves the PendingIntent under pending_intent_tag; its saved
        // intent is what a click would start.
        return shadowOf((PendingIntent) widget.findViewById(id).getTag(com.android.internal.R.id.pending_intent_tag))
                .getSavedIntent();
    }

    /** Records which widgets are told to reload their note list. */
    @Implements(AppWidgetManager.class)
    public static class NotifyShadow extends ShadowAppWidgetManager {
        static final List<Integer> refreshed = new ArrayList<>();

        @Implementation
        protected void notifyAppWidgetViewDataChanged(int appWidgetId, int viewId) {
            // Only notesList refreshes are recorded; under this shadow the call has no other
            // effect.
            if (viewId == R.id.notesList) {
                refreshed.add(appWidgetId);
            }
        }
    }
}
