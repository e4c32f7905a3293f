/*
 * Robolectric tests for creating, editing, completing, reordering and moving notes through the
 * pager's list pages and the detail fragment, checked against the provider's rows. Each test
 * starts MainActivity into the field a, which page, detail, fab, tap and menu all use. A typical
 * flow is page to wait for a list, then fab or tap to open the detail fragment, then fill and menu
 * to save or cancel. rows reads each stored row of a list as "name rank.subrank". Separator rows
 * are stored as "Sep" with subrank 0 and shown as "-", and notes in a rank are numbered from
 * subrank 1.
 */
package com.kg.kgsolutions.prioritylist;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.kg.kgsolutions.prioritylist.activities.MainActivity;
import com.kg.kgsolutions.prioritylist.adapters.CustomAdapter;
import com.kg.kgsolutions.prioritylist.adapters.ViewPagerAdapter;
import com.kg.kgsolutions.prioritylist.database.NoteContentProvider;
import com.kg.kgsolutions.prioritylist.utils.AppUtils;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NoteEditTest extends AppTest {
    /**
     * The rows of the first list as shown at start; its two "-" rows are the stored "Sep 1.0" and
     * "Sep 4.0".
     */
    private static final List<String> START = Arrays.asList("Buy Milk!!", "Buy Milk 2", "Buy Milk 3",
            "Buy Milk 4", "-", "Cook a gourmet meal", "-", "Conference call with clients");

    private MainActivity a;

    /** The list of page pos once it shows the given number of rows. */
    private ListView page(final int pos, final int rows) throws Exception {
        // Inside the wait it keeps selecting page pos and looks up the fragment at pos + 1 in the
        // adapter. It returns only when the list shows exactly rows rows, so page(0, 0) waits for
        // an empty list. The one-element array carries the list out of the lambda, which cannot
        // assign a local.
        final ViewPager pager = (ViewPager) a.findViewById(R.id.viewPager);
        final ListView[] list = new ListView[1];
        waitFor(() -> {
            pager.setCurrentItem(pos);
            Fragment f = ((ViewPagerAdapter) pager.getAdapter()).getSpecificFrag(pos + 1);
            list[0] = f == null || f.getView() == null ? null : (ListView) f.getView().findViewById(R.id.note_list);
            return list[0] != null && list[0].getAdapter().getCount() == rows;
        });
        return list[0];
    }

    private View detail() {
        idle();
        // Throws if no detail fragment is attached under this tag, so it must follow an action
        // that opens a note.
        return a.getSupportFragmentManager().findFragmentByTag("viewpagerdetailfragment").getView();
    }

    private View fab(int pos, int rows) throws Exception {
        ((View) page(pos, rows).getParent()).findViewById(R.id.fabButton).performClick();
        return detail();
    }

    private View tap(ListView page, int pos) {
        // Passes the adapter's item id so the click reaches the listener as a real tap would.
        page.performItemClick(page.getAdapter().getView(pos, null, page), pos, page.getItemIdAtPosition(pos));
        return detail();
    }

    /**
     * The priority spinner position is used as the rank: fill(d, "Walk dog", 2) saves the note in
     * rank 2.
     */
    private void fill(View d, String title, int rank) {
        ((EditText) d.findViewById(R.id.note_title)).setText(title);
        ((Spinner) d.findViewById(R.id.priority_spinner)).setSelection(rank);
        idle();
    }

    private void menu(int id) {
        shadowOf(a).clickMenuItem(id);
        idle();
    }

    private static ContentResolver db() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** "name rank.subrank" of each row of the list, in page order. */
    private static List<String> rows(long listId) {
        // No sort order is given, so the result follows the provider's default order.
        Cursor c = db().query(NoteContentProvider.CONTENT_URI_NOTE,
                new String[]{"noteName", "noteRank", "noteSubrank"}, "noteInList = ?",
                new String[]{String.valueOf(listId)}, null);
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) {
            rows.add(c.getString(0) + " " + c.getInt(1) + "." + c.getInt(2));
        }
        return rows;
    }

    @Test
    public void fabCreatesNoteAtItsRankWithSeparatorAndEmptyTitleSavesNothing() throws Exception {
        a = startMain();
        // 8 rows shown; saving with an empty title only shows the toast and the table still holds
        // 8 rows.
        View d = fab(0, 8);
        menu(R.id.done_btn);
        assertEquals("Please add a title first", ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.toast_message)).getText().toString());
        assertEquals(8, rows(1).size());

        fill(d, "Walk dog", 2);
        ((EditText) d.findViewById(R.id.note_extra_notes)).setText("Park");
        menu(R.id.done_btn);
        // Rank 2 had no notes, so Walk dog brings a new separator: 8 + 1 note + 1 "-" = 10 rows.
        assertEquals(Arrays.asList("Buy Milk!!", "Buy Milk 2", "Buy Milk 3", "Buy Milk 4", "-", "Cook a gourmet meal",
                "-", "Walk dog", "-", "Conference call with clients"), rowNames(page(0, 10)));

        d = fab(0, 10);
        fill(d, "Feed cat", 1);
        // Bottom placement in rank 1 puts Feed cat after Cook a gourmet meal (1.1) as 1.2, row 6,
        // with no new separator.
        d.findViewById(R.id.radio_note_append_bottom).performClick();
        menu(R.id.done_btn);
        assertEquals("Feed cat", rowNames(page(0, 11)).get(6));
        assertEquals("Feed cat 1.2", rows(1).get(6));
    }

    @Test
    public void tappedNoteOpensFilledCancelKeepsItDoneSavesAndNewRankMovesIt() throws Exception {
        a = startMain();
        // Row 1 is Buy Milk 2, whose details and last-modified line are loaded into the editor.
        View d = tap(page(0, 8), 1);
        assertEquals("Only the best 2", ((EditText) d.findViewById(R.id.note_extra_notes)).getText().toString());
        assertTrue(((TextView) d.findViewById(R.id.modified_time_text)).getText().toString().startsWith("Last modified"));
        ((EditText) d.findViewById(R.id.note_title)).setText("Changed");
        // Cancel throws away the changed title, so the list still matches START.
        menu(R.id.cancel_btn);
        assertEquals(START, rowNames(page(0, 8)));

        d = tap(page(0, 8), 1);
        fill(d, "Buy oat milk", 2);
        controller.pause().resume(); // a pause keeps what was typed and picked
        menu(R.id.done_btn);
        // Leaving rank 0 renumbers it 1 to 3, and the empty rank 2 gets "Sep 2.0" with the note at
        // 2.1, which shows as row 6 of 9.
        assertEquals(Arrays.asList("Buy Milk!! 0.1", "Buy Milk 3 0.2", "Buy Milk 4 0.3", "Sep 1.0",
                "Cook a gourmet meal 1.1", "Sep 2.0", "Buy oat milk 2.1", "Sep 4.0", "Conference call with clients 4.1"),
                rows(1));
        assertEquals("Buy oat milk", rowNames(page(0, 9)).get(6));

        d = tap(page(0, 9), 6);
        assertTrue(((TextView) d.findViewById(R.id.modified_time_text)).getText().toString()
                .contains(AppUtils.formatDate(a, System.currentTimeMillis())));
        ((Spinner) d.findViewById(R.id.add_to_list_spinner)).setSelection(1);
        idle();
        menu(R.id.done_btn);
        assertEquals(Arrays.asList("Sep 2.0", "Buy oat milk 2.1"), rows(2));
        waitFor(() -> ((ViewPager) a.findViewById(R.id.viewPager)).getCurrentItem() == 1);
        // The first list loses both the note and its rank-2 separator, going from 9 rows to 7.
        assertEquals(Arrays.asList("Buy Milk!!", "Buy Milk 3", "Buy Milk 4", "-", "Cook a gourmet meal", "-",
                "Conference call with clients"), rowNames(page(0, 7)));
    }

    @Test
    public void savedEditAndNewNoteWithReminderGoToTheChosenEndOfTheirRankAndLeaveTheOthers() throws Exception {
        a = startMain();
        View d = tap(page(0, 8), 1);
        // Keeps the title and moves Buy Milk 2 from rank 0 to the bottom of rank 1, so it becomes
        // 1.2 after Cook a gourmet meal.
        fill(d, "Buy Milk 2", 1);
        d.findViewById(R.id.radio_note_append_bottom).performClick();
        menu(R.id.done_btn);
        List<String> high = Arrays.asList("Buy Milk!! 0.1", "Buy Milk 3 0.2", "Buy Milk 4 0.3", "Sep 1.0");
        assertEquals(high, rows(1).subList(0, 4));
        assertEquals(Arrays.asList("Cook a gourmet meal 1.1", "Buy Milk 2 1.2"), rows(1).subList(4, 6));

        d = fab(0, 8);
        fill(d, "Call vet", 1);
        // Bottom placement is not picked here, so Call vet takes 1.1 and the other rank-1 notes
        // shift down by one.
        d.findViewById(R.id.add_reminder).performClick();
        menu(R.id.done_btn);
        assertEquals(high, rows(1).subList(0, 4));
        assertEquals(Arrays.asList("Call vet 1.1", "Cook a gourmet meal 1.2", "Buy Milk 2 1.3"), rows(1).subList(4, 7));
    }

    @Test
    public void rowCheckboxCompletesNoteShowsOverlayAndStoresTime() throws Exception {
        a = startMain();
        ListView page = page(0, 8);
        // Row 2 is Buy Milk 3; the checkbox is clicked on this detached row view, which must show
        // the overlay itself.
        View row = page.getAdapter().getView(2, null, page);
        // Taken before the click so the stored completion time can be checked as no earlier than
        // this.
        long before = System.currentTimeMillis();
        ((CheckBox) row.findViewById(R.id.noteCompletedCheckBox)).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.completed_note_overlay).getVisibility());
        assertTrue(completed("Buy Milk 3") >= before);
    }

    /**
     * Reads noteCompleted of the first row with that name.
     */
    private static long completed(String name) {
        Cursor c = db().query(NoteContentProvider.CONTENT_URI_NOTE, new String[]{"noteCompleted"}, "noteName = ?",
                new String[]{name}, null);
        c.moveToFirst();
        return c.getLong(0);
    }

    /**
     * Writes a row straight to the provider at the given place; tests add "Sep" rows themselves
     * where a rank needs one.
     */
    private static void note(String name, int rank, int subrank, int list) {
        ContentValues cv = new ContentValues();
        cv.put("noteName", name);
        cv.put("noteRank", rank);
        cv.put("noteSubrank", subrank);
        cv.put("noteInList", list);
        db().insert(NoteContentProvider.CONTENT_URI_NOTE, cv);
    }

    @Test
    public void noteUriWithAnOrSelectionUpdatesAndDeletesThatNoteAlone() {
        Uri milk = Uri.withAppendedPath(NoteContentProvider.CONTENT_URI_NOTE, "1"); // Buy Milk!!, the first note
        ContentValues cv = new ContentValues();
        cv.put("noteDeets", "Skimmed");
        String[] ranks = {"0", "4"};
        // The selection alone would match rows in ranks 0 and 4, yet with the id URI exactly one
        // row is updated and then deleted.
        assertEquals(1, db().update(milk, cv, "noteRank = ? OR noteRank = ?", ranks));
        assertEquals(1, db().delete(milk, "noteRank = ? OR noteRank = ?", ranks));
        assertEquals(START.size() - 1, rows(1).size());
    }

    @Test
    public void droppingRowOnOtherRankMovesItAndSeparatorsFollowInItsListOnly() throws Exception {
        // Gives list 2 its own rank 4, to show that list 1's changes to rank 4 leave it alone.
        note("Sep", 4, 0, 2);
        note("Call mum", 4, 1, 2);
        a = startMain();
        DragSortListView page = (DragSortListView) page(0, 8);
        rowNames(page); // the rows are drawn before a drag, as on screen
        ((CustomAdapter) page.getInputAdapter()).drop(7, 5);
        assertEquals(Arrays.asList("Buy Milk!!", "Buy Milk 2", "Buy Milk 3", "Buy Milk 4", "-",
                "Conference call with clients", "Cook a gourmet meal"), rowNames(page(0, 7)));
        ((CustomAdapter) page.getInputAdapter()).drop(0, 2);
        assertEquals(Arrays.asList("Buy Milk 2 0.1", "Buy Milk 3 0.2", "Buy Milk!! 0.3", "Buy Milk 4 0.4", "Sep 1.0",
                "Conference call with clients 1.1", "Cook a gourmet meal 1.2"), rows(1));
        assertEquals(Arrays.asList("Sep 4.0", "Call mum 4.1"), rows(2));
    }

    @Test
    public void droppingRowAtEitherEndOfItsOwnRankGivesEachNoteItsOwnSubrankAndKeepsTheSeparator() throws Exception {
        // Gives list 1 a second rank-1 note at 1.2, making 9 rows, and list 2 a rank 1 of Sep,
        // Pack 1.1, Post 1.2.
        note("Cook again", 1, 2, 1);
        note("Sep", 1, 0, 2);
        note("Pack", 1, 1, 2);
        note("Post", 1, 2, 2);
        a = startMain();
        DragSortListView page = (DragSortListView) page(0, 9);
        rowNames(page);
        ((CustomAdapter) page.getInputAdapter()).drop(5, 6);
        assertEquals(Arrays.asList("Sep 1.0", "Cook again 1.1", "Cook a gourmet meal 1.2"), rows(1).subList(4, 7));

        page = (DragSortListView) page(1, 3);
        rowNames(page);
        ((CustomAdapter) page.getInputAdapter()).drop(2, 1);
        assertEquals(Arrays.asList("Sep 1.0", "Post 1.1", "Pack 1.2"), rows(2));
    }

    @Test
    public void onePagePerListInListOrderWithAdsAndNoProIconForUnpaidUser() throws Exception {
        ContentValues cv = new ContentValues();
        // Putting My List at position 5 moves it after My Other List, so page 0 is the other list
        // and shows no rows.
        cv.put("noteListPos", 5);
        db().update(NoteContentProvider.CONTENT_URI_NOTE_LIST, cv,
                "noteListTitle = ?", new String[]{"My List"});
        a = startMain();
        ListView page = page(0, 0);
        ViewPager pager = (ViewPager) a.findViewById(R.id.viewPager);
        // One page per list row, two lists here, with titles in position order.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("My Other List", pager.getAdapter().getPageTitle(0));
        assertEquals("My List", pager.getAdapter().getPageTitle(1));
        assertEquals(View.VISIBLE, ((View) page.getParent()).findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pro_icon).getVisibility());
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void largeScreenShowsListAndOpenNoteSideBySide() throws Exception {
        a = startMain();
        // Row 5 is Cook a gourmet meal; on a large landscape screen its editor sits in fragment2
        // while the list stays visible.
        View d = tap(page(0, 8), 5);
        assertEquals("Cook a gourmet meal", ((EditText) d.findViewById(R.id.note_title)).getText().toString());
        assertEquals(R.id.fragment2, ((View) d.getParent()).getId());
        assertTrue(d.isShown());
        ListView page = page(0, 8);
        assertTrue(page.isShown());

        page.getAdapter().getView(5, null, page);
        ((CheckBox) page.getAdapter().getView(2, null, page).findViewById(R.id.noteCompletedCheckBox)).performClick();
        idle();
        assertEquals(0, completed("Cook a gourmet meal"));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void largeScreenKeepsItsPaneSharesAndThePlusButtonAtTheBottomAfterANewNote() throws Exception {
        a = startMain();
        // The right pane's weight is read before adding a note and must be unchanged afterwards.
        LinearLayout.LayoutParams right = (LinearLayout.LayoutParams) a.findViewById(R.id.fragment2).getLayoutParams();
        float weight = right.weight;
        fill(fab(0, 8), "Walk dog", 0);
        menu(R.id.done_btn);
        View fab = ((View) page(0, 9).getParent()).findViewById(R.id.fabButton);
        assertEquals(weight, right.weight, 0);
        // The plus button's bottom edge must lie in the lower half of its parent.
        assertTrue(fab.getBottom() > ((View) fab.getParent()).getHeight() / 2);
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void afterListsChangeNewNoteGoesToPickedListAndEditedNoteShowsItsOwn() throws Exception {
        // Adds Third at position 2 and deletes My Other List, so the pages become My List then
        // Third.
        ContentValues cv = new ContentValues();
        cv.put("noteListTitle", "Third");
        cv.put("noteListPos", 2);
        db().insert(NoteContentProvider.CONTENT_URI_NOTE_LIST, cv);
        db().delete(NoteContentProvider.CONTENT_URI_NOTE_LIST, "noteListTitle = ?", new String[]{"My Other List"});
        a = startMain();
        // Page 1 is Third and still empty, and the new note's list spinner starts on it.
        View d = fab(1, 0);
        Spinner lists = (Spinner) d.findViewById(R.id.add_to_list_spinner);
        assertEquals("Third", lists.getSelectedItem());
        fill(d, "Plant tree", 0);
        menu(R.id.done_btn);
        // Third's list id is 3; the first rank-0 note gets subrank 1 and no separator.
        assertEquals(Arrays.asList("Plant tree 0.1"), rows(3));

        ListView page = page(1, 1);
        d = tap(page, 0);
        // An existing note's own list is shown with the "(current)  " prefix, two spaces included.
        assertEquals("(current)  Third", ((Spinner) d.findViewById(R.id.add_to_list_spinner)).getSelectedItem());
        menu(R.id.cancel_btn);
        // After cancelling, the row that was opened no longer shows its selection overlay.
        assertEquals(View.GONE, page.getAdapter().getView(0, null, page).findViewById(R.id.selected_note_overlay)
                .getVisibility());
    }

    @Test
    public void editLinkToANoteThatIsGoneShowsTheLists() throws Exception {
        // Note 999 does not exist, so the edit intent ends on the first list, unchanged.
        a = startMain(new Intent(MainActivity.ACTION_EDIT_NOTE, Uri.withAppendedPath(NoteContentProvider.CONTENT_URI_NOTE, "999")));
        assertEquals(START, rowNames(page(0, 8)));
    }
}
