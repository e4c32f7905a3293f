/*
 * Drives the manage lists screen of MainActivity under Robolectric and checks what each action
 * leaves in the manage list, in the main screen's pages and in the content provider. Each test
 * opens the screen from the options menu and waits for the expected row count; helpers press
 * dialog buttons, click menu items, open a row's editor and read columns straight from the
 * provider. The tests expect two starting lists, "My List" and "My Other List"; some seed or
 * remove rows first, and some use the sw600dp-land qualifier for the two pane layout.
 */
package com.kg.kgsolutions.prioritylist;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.kg.kgsolutions.prioritylist.activities.MainActivity;
import com.kg.kgsolutions.prioritylist.database.NoteContentProvider;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Manage lists, opened from the main screen's options menu item. */
public class ManageListsTest extends AppTest {
    /**
     * Polls rather than checking once, because the manage fragment's rows arrive from a loader;
     * rows is the count to wait for, and waitFor fails if it is never reached.
     */
    private MainActivity openManage(int rows) throws Exception {
        MainActivity a = startMain();
        shadowOf(a).clickMenuItem(R.id.action_manage_lists);
        waitFor(() -> manageList(a) != null && manageList(a).getAdapter().getCount() == rows);
        return a;
    }

    private static DragSortListView manageList(MainActivity a) {
        // Returns null while the fragment has no view yet, which openManage's condition treats as
        // not ready.
        View f = a.getSupportFragmentManager().findFragmentByTag("managelistfragment").getView();
        return f == null ? null : (DragSortListView) f.findViewById(R.id.note_list);
    }

    /** The row titles; every row must have its drag handle. */
    private static List<String> titles(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built fresh from the adapter with no convert view, so the check
            // does not depend on which rows the list has laid out.
            View row = list.getAdapter().getView(i, null, list);
            assertNotNull(row.findViewById(R.id.move_list_item));
            names.add(((TextView) row.findViewById(R.id.manage_list_name)).getText().toString());
        }
        return names;
    }

    /** Goes back to the main screen and waits for its pages to carry these titles. */
    private static void backToPages(MainActivity a, String... titles) throws Exception {
        a.onBackPressed();
        // Keeps waiting until the view pager exists and its page titles equal the given titles in
        // order, so a missing page and an extra page both count as not done.
        waitFor(() -> {
            if (a.findViewById(R.id.viewPager) == null) return false;
            PagerAdapter p = ((android.support.v4.view.ViewPager) a.findViewById(R.id.viewPager)).getAdapter();
            List<String> names = new ArrayList<>();
            for (int i = 0; i < p.getCount(); i++) names.add(p.getPageTitle(i).toString());
            return names.equals(Arrays.asList(titles));
        });
    }

    private static void press(MainActivity a, String dialogTag, String text) {
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(dialogTag);
        // A null text leaves the field alone, as for the delete dialog, which is confirmed without
        // typing.
        if (text != null) ((EditText) d.getDialog().findViewById(R.id.alert_edit_list_name)).setText(text);
        ((AlertDialog) d.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void menu(MainActivity a, int id) {
        shadowOf(a).clickMenuItem(id);
        idle();
    }

    private static void openEditor(MainActivity a, int pos) {
        ListView list = manageList(a);
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        idle();
    }

    private static ContentResolver db() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Updates the list with this title, or adds it. */
    private static void listAt(String title, int pos) {
        ContentValues cv = new ContentValues();
        cv.put("noteListTitle", title);
        cv.put("noteListPos", pos);
        // update returns the number of rows changed; zero means no list has this title yet, so the
        // same values are inserted as a new list.
        if (db().update(NoteContentProvider.CONTENT_URI_NOTE_LIST, cv, "noteListTitle = ?", new String[]{title}) == 0)
            db().insert(NoteContentProvider.CONTENT_URI_NOTE_LIST, cv);
    }

    private static List<String> column(Uri uri, String col) {
        // No selection and no sort order are passed, so the rows come in the provider's default
        // order, which the drag test relies on.
        Cursor c = db().query(uri, new String[]{col}, null, null, null);
        List<String> values = new ArrayList<>();
        while (c.moveToNext()) values.add(c.getString(0));
        return values;
    }

    @Test
    public void manageScreenListsTheListsInOrderWithDragHandles() throws Exception {
        MainActivity a = openManage(2);
        assertEquals(Arrays.asList("My List", "My Other List"), titles(manageList(a)));
    }

    @Test
    public void createDialogAddsTheTypedListHereAndAsAPage() throws Exception {
        MainActivity a = openManage(2);
        menu(a, R.id.action_manage_list_create_list);
        press(a, "dialogcreatelistfragment", "Groceries");
        waitFor(() -> titles(manageList(a)).equals(Arrays.asList("My List", "My Other List", "Groceries")));
        backToPages(a, "My List", "My Other List", "Groceries");
    }

    @Test
    public void editorSavesTheTypedTitle() throws Exception {
        MainActivity a = openManage(2);
        openEditor(a, 1);
        EditText title = (EditText) a.findViewById(R.id.edit_list_name);
        assertEquals("My Other List", title.getText().toString());
        title.setText("Work");
        menu(a, R.id.action_manage_list_save_list);
        waitFor(() -> titles(manageList(a)).equals(Arrays.asList("My List", "Work")));
    }

    @Test
    public void deleteTakesTheListItsNotesAndRemindersAndItsPage() throws Exception {
        // Adds a reminder for note 1; the final check expects no reminders left, so note 1 has to
        // belong to the list deleted below.
        ContentValues reminder = new ContentValues();
        reminder.put("noteId", 1);
        reminder.put("noteDueDate", 1L);
        db().insert(NoteContentProvider.CONTENT_URI_REMINDER, reminder);
        MainActivity a = openManage(2);
        openEditor(a, 0);
        menu(a, R.id.action_manage_list_delete_list);
        press(a, "dialogdeletelistfragment", null);
        waitFor(() -> manageList(a) != null && titles(manageList(a)).equals(Arrays.asList("My Other List")));
        assertFalse(column(NoteContentProvider.CONTENT_URI_NOTE, "noteInList").contains("1"));
        assertEquals(0, column(NoteContentProvider.CONTENT_URI_REMINDER, "_id").size());
        backToPages(a, "My Other List");
    }

    @Test
    public void draggingAListReordersThePages() throws Exception {
        MainActivity a = openManage(2);
        // moveItem(1, 0) drops the second row at the top, as a finished user drag would.
        manageList(a).moveItem(1, 0);
        idle();
        backToPages(a, "My Other List", "My List");
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void afterAReorderLeavingANoteClearsTheRowInItsOwnList() throws Exception {
        MainActivity a = openManage(2);
        manageList(a).moveItem(1, 0);
        idle();
        backToPages(a, "My Other List", "My List");
        ListView page = null;
        // The page is found by its list_id argument rather than by position, because the reorder
        // moved list 1 to the second page.
        for (Fragment f : a.getSupportFragmentManager().findFragmentByTag("viewpagerfragment").getChildFragmentManager().getFragments())
            if (f != null && f.getArguments().getLong("list_id") == 1) page = (ListView) f.getView().findViewById(R.id.note_list);
        // Clicking the first note selects it; after cancel_btn the overlay on that row must be
        // hidden even though its page moved.
        page.performItemClick(page.getChildAt(0), 0, 0);
        idle();
        menu(a, R.id.cancel_btn);
        assertEquals(View.GONE, page.getChildAt(0).findViewById(R.id.selected_note_overlay).getVisibility());
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void dualPaneEditIntentPutsTheManageListBesideTheEditor() throws Exception {
        MainActivity a = startMain();
        // The new intent goes to the running activity, which should show the editor for list 2
        // with the manage list in the other pane.
        controller.newIntent(new Intent(MainActivity.ACTION_VIEW_MANAGE_EDIT_LIST)
                .putExtra("_id", 2L).putExtra("noteListTitle", "My Other List"));
        idle();
        ((EditText) a.findViewById(R.id.edit_list_name)).setText("Work");
        menu(a, R.id.action_manage_list_save_list);
        waitFor(() -> manageList(a) != null && titles(manageList(a)).equals(Arrays.asList("My List", "Work")));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void dualPaneKeepsTheRowPickedLastThroughEachRecreate() throws Exception {
        // Picks row 0, recreates, then picks row 1 and recreates again; the overlay on row 1 shows
        // that the last pick, not the first, survived both recreates.
        openEditor(openManage(2), 0);
        controller.recreate();
        waitFor(() -> manageList(controller.get()).getAdapter().getCount() == 2);
        openEditor(controller.get(), 1);
        controller.recreate();
        waitFor(() -> manageList(controller.get()).getAdapter().getCount() == 2);
        ListView list = manageList(controller.get());
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.selected_note_overlay).getVisibility());
    }

    @Test
    public void dragAfterEarlierListsWereDeletedStoresTheShownOrder() throws Exception {
        // Positions 2, 3, 4, as left once the lists at 0 and 1 were deleted.
        listAt("My List", 2);
        listAt("My Other List", 3);
        listAt("Third", 4);
        MainActivity a = openManage(3);
        // Moves "Third" from row 2 to row 1; the provider's order must then match the shown order
        // even though the stored positions started at 2 rather than 0.
        manageList(a).moveItem(2, 1);
        idle();
        assertEquals(Arrays.asList("My List", "Third", "My Other List"),
                column(NoteContentProvider.CONTENT_URI_NOTE_LIST, "noteListTitle"));
    }

    @Test
    public void createWorksAfterEveryListWasDeleted() throws Exception {
        // Every list is removed before the screen opens, so it starts with no rows and the create
        // dialog adds the first list.
        db().delete(NoteContentProvider.CONTENT_URI_NOTE_LIST, null, null);
        MainActivity a = openManage(0);
        menu(a, R.id.action_manage_list_create_list);
        press(a, "dialogcreatelistfragment", "Fresh");
        waitFor(() -> titles(manageList(a)).equals(Arrays.asList("Fresh")));
    }
}
