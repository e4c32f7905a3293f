/*
 * Robolectric tests that drive MainActivity through the contextual action bar, the note detail
 * menu and the confirm and move dialogs, then check both the visible list and the provider's note,
 * deleted and archived tables. The page helper finds the note list once it has rows. select then
 * uses that list to start a multi-selection and fire a bar item through clickMenu. confirm and
 * moveTargets finish the dialog the item opens, and names reads the resulting table rows. Later
 * tests cover sharing, incoming send intents, search suggestions and voice search results.
 */
package com.kg.kgsolutions.prioritylist;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.kg.kgsolutions.prioritylist.activities.MainActivity;
import com.kg.kgsolutions.prioritylist.database.NoteContentProvider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NoteActionsTest extends AppTest {

    /**
     * Returns the note list under the window's decor view once shown finds it and its adapter has
     * at least one row; the && stops the cast from running while shown still returns null.
     */
    private ListView page(final MainActivity a) throws Exception {
        waitFor(() -> shown(a.getWindow().getDecorView(), R.id.note_list) != null
                && ((ListView) shown(a.getWindow().getDecorView(), R.id.note_list)).getAdapter().getCount() > 0);
        return (ListView) shown(a.getWindow().getDecorView(), R.id.note_list);
    }

    /** Long-presses the first row, taps the others, then picks the contextual bar's item. */
    private void select(MainActivity a, int item, int... rows) throws Exception {
        // rows must hold at least one index, since rows[0] is read without a check.
        ListView list = page(a);
        // The first row goes through the long-click listener with a null view, which is what
        // starts selection; each further row is then clicked with a fresh view from the adapter so
        // it joins that selection.
        list.getOnItemLongClickListener().onItemLongClick(list, null, rows[0], 0);
        for (int i = 1; i < rows.length; i++) {
            list.performItemClick(list.getAdapter().getView(rows[i], null, list), rows[i], 0);
        }
        idle();
        // The result of clickMenu is ignored, so an item id that no ActionMenuView holds does
        // nothing rather than failing here.
        clickMenu(a.getWindow().getDecorView(), item);
        idle();
    }

    /**
     * Depth-first search from v: the first ActionMenuView whose menu contains id ends the search
     * with whatever performIdentifierAction reports, otherwise each child is tried in order and
     * false means no match anywhere.
     */
    private static boolean clickMenu(View v, int id) {
        if (v instanceof ActionMenuView && ((ActionMenuView) v).getMenu().findItem(id) != null) {
            return ((ActionMenuView) v).getMenu().performIdentifierAction(id, 0);
        }
        // The instanceof test sits in the loop condition, so a leaf view skips the loop and
        // returns false.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (clickMenu(((ViewGroup) v).getChildAt(i), id)) {
                return true;
            }
        }
        return false;
    }

    private static void confirm(MainActivity a, String tag) {
        // The dialog must already be showing under this tag, and its dialog must be an
        // android.app.AlertDialog, or the lookup or casts below fail.
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) d.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The move dialog's list of target lists, once it has loaded. */
    private static ListView moveTargets(MainActivity a) throws Exception {
        // The move dialog fills its list asynchronously, so the helper waits for at least one
        // target before returning it.
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialogmovenotefragment");
        final ListView lists = (ListView) d.getDialog().findViewById(R.id.fragment_listview);
        waitFor(() -> lists.getAdapter().getCount() > 0);
        return lists;
    }

    /**
     * A null where returns every row; with no sort order the names come back in the provider's
     * default order.
     */
    private static List<String> names(Uri uri, String where) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
                new String[]{"noteName"}, where, null, null);
        List<String> names = new ArrayList<>();
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        return names;
    }

    @Test
    public void deleteFromContextualBarAndDetailMenuMovesNotesToDeletedAndClosesRanks() throws Exception {
        final MainActivity a = startMain();
        // Rows 0 and 5 are Buy Milk!! (rank 0) and Cook a gourmet meal, the only note of its rank.
        select(a, R.id.cab_delete_note, 0, 5);
        confirm(a, "dialogdeletenotefragment");
        // 8 rows minus 2 notes minus the "-" separator of the now empty rank leaves 5.
        waitFor(() -> rowNames(page(a)).size() == 5);
        assertEquals(Arrays.asList("Buy Milk 2", "Buy Milk 3", "Buy Milk 4", "-", "Conference call with clients"),
                rowNames(page(a)));
        // Removing subrank 1 renumbers the remaining rank-0 notes so they run 1 to 3 with no gap.
        assertEquals(Arrays.asList("Buy Milk 2", "Buy Milk 3", "Buy Milk 4"),
                names(NoteContentProvider.CONTENT_URI_NOTE, "noteRank = 0 AND noteSubrank BETWEEN 1 AND 3"));

        ListView list = page(a);
        // Row 4 is now Conference call with clients; deleting it also drops its separator, so 3
        // rows remain.
        list.performItemClick(list.getAdapter().getView(4, null, list), 4, 0);
        idle();
        shadowOf(a).clickMenuItem(R.id.delete_btn);
        idle();
        confirm(a, "dialogdeletenotefragment");
        waitFor(() -> rowNames(page(a)).size() == 3);
        // The deleted table holds the two notes deleted through the bar and the one deleted
        // through the detail menu.
        assertEquals(Arrays.asList("Buy Milk!!", "Cook a gourmet meal", "Conference call with clients"),
                names(NoteContentProvider.CONTENT_URI_DELETED_NOTE, null));
    }

    @Test
    public void archiveFromContextualBarMovesNotesToArchived() throws Exception {
        final MainActivity a = startMain();
        // Rows 1 and 2 leave Buy Milk!! and Buy Milk 4 in rank 0, so its rows keep their places
        // and no separator goes away.
        select(a, R.id.cab_archive_note, 1, 2);
        confirm(a, "dialogarchivenotefragment");
        waitFor(() -> rowNames(page(a)).size() == 6);
        assertEquals(Arrays.asList("Buy Milk!!", "Buy Milk 4", "-", "Cook a gourmet meal", "-",
                "Conference call with clients"), rowNames(page(a)));
        assertEquals(Arrays.asList("Buy Milk 2", "Buy Milk 3"), names(NoteContentProvider.CONTENT_URI_ARCHIVED_NOTE, null));
    }

    @Test
    public void moveFromContextualBarOffersOtherListsAndKeepsTargetRanksInOrder() throws Exception {
        // Seeds list 2 with X at 0.1 and Y at 0.2 so the move must shift existing subranks.
        ContentValues cv = new ContentValues();
        for (String name : new String[]{"X", "Y"}) {
            cv.put("noteName", name);
            cv.put("noteRank", 0);
            cv.put("noteSubrank", name.equals("X") ? 1 : 2);
            cv.put("noteInList", 2);
            RuntimeEnvironment.getApplication().getContentResolver().insert(NoteContentProvider.CONTENT_URI_NOTE, cv);
        }
        final MainActivity a = startMain();
        select(a, R.id.cab_move_note_to_another_list, 0, 5);
        ListView lists = moveTargets(a);
        // Only one target is offered because the list the notes come from is left out.
        assertEquals(1, lists.getAdapter().getCount());
        controller.pause().resume(); // a dialog resumed twice must still move each note once
        lists.performItemClick(lists.getAdapter().getView(0, null, lists), 0, 0);
        waitFor(() -> rowNames(page(a)).size() == 5);
        assertEquals(Arrays.asList("Buy Milk 2", "Buy Milk 3", "Buy Milk 4", "-", "Conference call with clients"),
                rowNames(page(a)));
        // Buy Milk!! lands first in rank 0 and pushes X and Y down, while the moved rank-1 note
        // brings a "Sep" separator row, stored under that name and shown as "-".
        assertEquals(Arrays.asList("Buy Milk!!", "X", "Y", "Sep", "Cook a gourmet meal"),
                names(NoteContentProvider.CONTENT_URI_NOTE, "noteInList = 2"));
        // Y going from subrank 2 to 3 shows each existing note was shifted exactly once.
        assertEquals(Arrays.asList("Y"), names(NoteContentProvider.CONTENT_URI_NOTE, "noteInList = 2 AND noteSubrank = 3"));
    }

    @Test
    public void movingANoteIntoAListWhereItsRankIsEmptyGivesItTheSeparatorCreateGives() throws Exception {
        final MainActivity a = startMain();
        // Row 5 is Cook a gourmet meal, moved alone into a list with no rank-1 notes.
        select(a, R.id.cab_move_note_to_another_list, 5);
        ListView lists = moveTargets(a);
        lists.performItemClick(lists.getAdapter().getView(0, null, lists), 0, 0);
        idle();
        assertEquals(Arrays.asList("Sep", "Cook a gourmet meal"), names(NoteContentProvider.CONTENT_URI_NOTE, "noteInList = 2"));
    }

    @Test
    public void shareFromDetailMenuAndContextualBarStartsSendChooser() throws Exception {
        final MainActivity a = startMain();
        ListView list = page(a);
        list.performItemClick(list.getAdapter().getView(5, null, list), 5, 0);
        idle();
        shadowOf(a).clickMenuItem(R.id.menu_item_share);
        // The detail menu starts a chooser whose EXTRA_INTENT holds the send intent with the
        // note's name as subject and its details as text.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Cook a gourmet meal", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Instead of pizza"));

        a.onBackPressed();
        idle();
        // Sharing several notes uses the fixed subject "Notes" and one "- name : details" line per
        // note, in row order.
        select(a, R.id.cab_share_note, 0, 5);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Notes", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(
                "- Buy Milk!! : Only the best\n- Cook a gourmet meal : Instead of pizza\n"));
    }

    @Test
    public void receivedTextOpensNewNoteWithSubjectAndText() throws Exception {
        // Launching with a text/plain send intent opens a new note editor instead of the list.
        final MainActivity a = startMain(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Call Bob").putExtra(Intent.EXTRA_TEXT, "About the party"));
        waitFor(() -> shown(a.getWindow().getDecorView(), R.id.note_title) != null);
        View root = a.getWindow().getDecorView();
        assertEquals("Call Bob", ((EditText) shown(root, R.id.note_title)).getText().toString());
        assertEquals("About the party", ((EditText) shown(root, R.id.note_extra_notes)).getText().toString());
    }

    @Test
    public void searchSuggestsFromFullTextTableAndPickedSuggestionOpensNote() throws Exception {
        final MainActivity a = startMain();
        Uri suggest = Uri.parse("content://com.kg.kgsolutions.prioritylist.database.contentprovider/"
                + SearchManager.SUGGEST_URI_PATH_QUERY + "?limit=50");
        // A leading quote or minus gives the same 4 matches as plain "milk", so these characters
        // do not change the search.
        for (String typed : new String[]{"\"milk", "-milk"}) {
            assertEquals(4, a.getContentResolver().query(suggest, null, " ?", new String[]{typed}, null).getCount());
        }
        Cursor c = a.getContentResolver().query(suggest, null, " ?", new String[]{"milk"}, null);
        assertEquals(4, c.getCount());
        c.moveToPosition(1);
        assertEquals("Buy Milk 3", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        // The suggestion's intent data id is appended to the note URI to build the same edit
        // intent a picked suggestion would send.
        String id = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
        controller.newIntent(new Intent("com.kg.kgsolutions.prioritylist.EDIT_TASK",
                Uri.parse("content://com.kg.kgsolutions.prioritylist.database.contentprovider/priorityListNotes/" + id)));
        waitFor(() -> shown(a.getWindow().getDecorView(), R.id.note_title) != null);
        assertEquals("Buy Milk 3", ((EditText) shown(a.getWindow().getDecorView(), R.id.note_title)).getText().toString());
    }

    @Test
    public void voiceResultFillsSearchBox() throws Exception {
        final MainActivity a = startMain();
        // Waits for the list first so the toolbar and its search item exist before the search
        // intent arrives.
        page(a);
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("milk", "silk"))));
        idle();
        Toolbar bar = (Toolbar) a.findViewById(R.id.my_toolbar);
        SearchView box = (SearchView) MenuItemCompat.getActionView(bar.getMenu().findItem(R.id.action_search_notes));
        assertEquals("milk", box.getQuery().toString());
    }
}
