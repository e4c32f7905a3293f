/*
 * Drives the archived and deleted note screens, reached as rows 2 and 3 of MainActivity's
 * navigation drawer, through listing, priority text, search, restore and permanent deletion. open
 * seeds two notes into the chosen table and waits until the list shows both. longPress starts the
 * fragment's action mode and fires one of its menu items, and restoreDialog then fetches the
 * restore dialog. Outcomes are read from the shown row names, the latest toast and the notes table
 * queried by list id. The shared helpers startMain, waitFor, idle, shown and rowNames come from
 * AppTest, and the seeded lists come from its starting data.
 */
package com.kg.kgsolutions.prioritylist.fragments;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.kg.kgsolutions.prioritylist.AppTest;
import com.kg.kgsolutions.prioritylist.R;
import com.kg.kgsolutions.prioritylist.activities.MainActivity;
import com.kg.kgsolutions.prioritylist.database.NoteContentProvider;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class ArchiveTrashTest extends AppTest {
    /**
     * Also chooses which date column open fills: archive date for this table, delete date for the
     * other.
     */
    private static final Uri ARCHIVED = NoteContentProvider.CONTENT_URI_ARCHIVED_NOTE;
    private static final Uri DELETED = NoteContentProvider.CONTENT_URI_DELETED_NOTE;
    /**
     * Set by open, which every test calls first, so the helpers below can use it.
     */
    private MainActivity activity;

    @Test
    public void archivedShowsNotesWithPriorityAndSearchFiltersThem() throws Exception {
        ListView list = open(ARCHIVED, 2);
        assertEquals(Arrays.asList("Pay rent", "Walk dog"), rowNames(list));
        // Row 1 is "Walk dog", seeded with rank 2, which is expected to show as the low priority
        // text.
        TextView priority = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.notePriority);
        assertEquals(activity.getString(R.string.priority_low), priority.getText().toString());
        search(list, "wal", Arrays.asList("Walk dog"));
        // An empty query brings both seeded notes back.
        search(list, "", Arrays.asList("Pay rent", "Walk dog"));
    }

    @Test
    public void deletedShowsNotesAndSearchFiltersThem() throws Exception {
        ListView list = open(DELETED, 3);
        search(list, "rent", Arrays.asList("Pay rent"));
        search(list, "", Arrays.asList("Pay rent", "Walk dog"));
    }

    @Test
    public void archivedRestorePutsTheNoteFirstInItsRankOfItsOwnList() throws Exception {
        ListView list = open(ARCHIVED, 2);
        // Row 0 is "Pay rent", seeded with rank 0 in list 1.
        restoreDialog(list, 0, R.id.cab_restore_note).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The restore finishes asynchronously, so the test waits for the archive list to drop to
        // one row.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Pay rent restored", toast());
        // With rank 0, "Pay rent" is expected at the very top of list 1, above the notes already
        // there.
        assertEquals(Arrays.asList("Pay rent", "Buy Milk!!", "Buy Milk 2", "Buy Milk 3", "Buy Milk 4", "Sep",
                "Cook a gourmet meal", "Sep", "Conference call with clients"), notesOf(1));
    }

    @Test
    public void deletedRestoreGoesToTheListPickedWhenItsOwnListIsGone() throws Exception {
        ListView list = open(DELETED, 3);
        // Row 1 is "Walk dog", whose list 9 does not exist, so the dialog offers a spinner of
        // other lists.
        AlertDialog dialog = restoreDialog(list, 1, R.id.cab_restore_note);
        Spinner lists = (Spinner) dialog.findViewById(R.id.restore_note_to_new);
        // The spinner fills asynchronously; two entries are the two starting lists.
        waitFor(() -> lists.getAdapter().getCount() == 2);
        lists.setSelection(0);
        // Lets the spinner's selection be handled before the dialog is confirmed.
        idle();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Walk dog restored", toast());
        // Picking spinner entry 0 sends the note to list 1, where its rank 2 places it among the
        // existing notes rather than at the top.
        assertEquals(Arrays.asList("Buy Milk!!", "Buy Milk 2", "Buy Milk 3", "Buy Milk 4", "Sep", "Cook a gourmet meal",
                "Sep", "Walk dog", "Sep", "Conference call with clients"), notesOf(1));
    }

    @Test
    public void noteWhoseListIsGoneStartsOnAnotherListAndRestoringToTheGoneListKeepsItWithoutAToast() throws Exception {
        ListView list = open(DELETED, 3);
        AlertDialog dialog = restoreDialog(list, 1, R.id.cab_restore_note);
        // The note's own list is gone, so "current list" starts unchecked.
        assertFalse(((CheckBox) dialog.findViewById(R.id.select_current_list_cbox)).isChecked());
        dialog.findViewById(R.id.select_current_list_cbox).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Restoring to the missing list leaves both notes in the trash, and no toast appears.
        assertEquals(Arrays.asList("Pay rent", "Walk dog"), rowNames(list));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void restoreToAnotherListWithNoOtherListKeepsTheNote() throws Exception {
        ListView list = open(ARCHIVED, 2);
        // Leaves only list 1, which is "Pay rent"'s own list, so there is no other list to move it
        // to.
        activity.getContentResolver().delete(NoteContentProvider.CONTENT_URI_NOTE_LIST, "_id != 1", null);
        AlertDialog dialog = restoreDialog(list, 0, R.id.cab_restore_note);
        dialog.findViewById(R.id.select_new_list_cbox).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Asking for a new list when none exists keeps the note where it is and shows no toast.
        assertEquals(Arrays.asList("Pay rent", "Walk dog"), rowNames(list));
        assertNull(ShadowToast.getLatestToast());
    }

    private static String toast() {
        // Called only after a restore that shows a toast; the toast uses a custom view with its
        // text in toast_message.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString();
    }

    @Test
    public void archivedDeleteForGoodRemovesTheRow() throws Exception {
        ListView list = open(ARCHIVED, 2);
        deleteForGood(list);
    }

    @Test
    public void deletedDeleteForGoodRemovesTheRow() throws Exception {
        ListView list = open(DELETED, 3);
        deleteForGood(list);
    }

    private void deleteForGood(ListView list) throws Exception {
        // Row 0 is "Pay rent", so "Walk dog" is the row expected to remain.
        longPress(list, 0, R.id.cab_remove_note);
        // Unlike the restore dialog, the delete dialog is found by tag in the activity's fragment
        // manager.
        Fragment frag = activity.getSupportFragmentManager().findFragmentByTag("dialogdeletenotefragment");
        ((AlertDialog) ((DialogDeleteNoteFragment) frag).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("Walk dog"), rowNames(list));
    }

    /** Puts two notes in the table (the second in a list since deleted), then opens the drawer row. */
    private ListView open(Uri table, int row) throws Exception {
        // The date column must match the table, or the insert would not describe an archived or
        // deleted note.
        String date = table == ARCHIVED ? "noteArchiveDate" : "noteDeleteDate";
        activity = startMain();
        // Each entry is name, rank, list id and date; list 9 is the list that no longer exists.
        for (Object[] n : new Object[][]{{"Pay rent", 0, 1, 1L}, {"Walk dog", 2, 9, 2L}}) {
            ContentValues cv = new ContentValues();
            cv.put("noteName", (String) n[0]);
            cv.put("noteDeets", "");
            cv.put("noteRank", (Integer) n[1]);
            cv.put("noteInList", (Integer) n[2]);
            cv.put(date, (Long) n[3]);
            activity.getContentResolver().insert(table, cv);
        }
        ListView drawer = (ListView) activity.findViewById(R.id.nav_drawer_main_list);
        // Row 2 opens the archived screen and row 3 the deleted one, as the callers pass.
        drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, row);
        // shown can return null until the fragment is attached, so it is checked before the
        // adapter is read.
        waitFor(() -> shown(activity.getWindow().getDecorView(), R.id.fragment_listview) != null
                && ((ListView) shown(activity.getWindow().getDecorView(), R.id.fragment_listview)).getAdapter().getCount() == 2);
        return (ListView) shown(activity.getWindow().getDecorView(), R.id.fragment_listview);
    }

    private void search(ListView list, String text, List<String> rows) throws Exception {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu().findItem(R.id.action_search_notes);
        // The action view is expanded first so the SearchView is set up before its query changes;
        // submit is false, so only the text changes and the test waits for the rows to match.
        MenuItemCompat.expandActionView(item);
        ((SearchView) MenuItemCompat.getActionView(item)).setQuery(text, false);
        waitFor(() -> rowNames(list).equals(rows));
    }

    private void longPress(ListView list, int pos, int action) {
        // The listener is called directly with a null view, which is enough to start the action
        // mode.
        list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
        Fragment frag = activity.getSupportFragmentManager().findFragmentById(R.id.fragment1);
        (frag instanceof ArchivedListFragment ? ((ArchivedListFragment) frag).modet : ((DeletedListFragment) frag).modet)
                .getMenu().performIdentifierAction(action, 0);
        // Lets the dialog that the action opens be shown before callers look for it.
        idle();
    }

    private AlertDialog restoreDialog(ListView list, int pos, int action) {
        longPress(list, pos, action);
        Fragment frag = activity.getSupportFragmentManager().findFragmentById(R.id.fragment1);
        // The restore dialog lives in the list fragment's child fragment manager under this tag.
        return (AlertDialog) ((DialogRestoreNoteFragment) frag.getChildFragmentManager()
                .findFragmentByTag("dialogrestorenotefragment")).getDialog();
    }

    private List<String> notesOf(int listId) {
        // No sort order is passed, so names come back in the provider's default order, which the
        // expected lists assume.
        Cursor c = activity.getContentResolver().query(NoteContentProvider.CONTENT_URI_NOTE, new String[]{"noteName"},
                "noteInList = ?", new String[]{String.valueOf(listId)}, null);
        List<String> names = new ArrayList<>();
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        return names;
    }
}
