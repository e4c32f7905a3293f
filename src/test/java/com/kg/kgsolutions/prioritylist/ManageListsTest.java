package com.kg.kgsolutions.prioritylist;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.kg.kgsolutions.prioritylist.activities.MainActivity;
import com.kg.kgsolutions.prioritylist.database.NoteContentProvider;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class ManageListsTest extends AppTest {

    private MainActivity openManage() throws Exception {
        final MainActivity a = startMain();
        shadowOf(a).clickMenuItem(R.id.action_manage_lists);
        waitFor(() -> manageList(a) != null && manageList(a).getAdapter().getCount() > 0);
        return a;
    }

    private static DragSortListView manageList(MainActivity a) {
        View f = a.getSupportFragmentManager().findFragmentByTag("managelistfragment").getView();
        return f == null ? null : (DragSortListView) f.findViewById(R.id.note_list);
    }

    private static List<String> titles(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertNotNull(row.findViewById(R.id.move_list_item));
            names.add(((TextView) row.findViewById(R.id.manage_list_name)).getText().toString());
        }
        return names;
    }

    private static List<String> pages(MainActivity a) {
        ViewPager pager = (ViewPager) a.findViewById(R.id.viewPager);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            names.add(pager.getAdapter().getPageTitle(i).toString());
        }
        return names;
    }

    private static void confirm(MainActivity a, String tag) {
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) d.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void openEditor(MainActivity a, int pos) {
        ListView list = manageList(a);
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        idle();
    }

    private static Cursor query(android.net.Uri uri, String col, String where, String arg) {
        ContentResolver r = RuntimeEnvironment.getApplication().getContentResolver();
        return r.query(uri, new String[]{col}, where, arg == null ? null : new String[]{arg}, null);
    }

    @Test
    public void manageScreenListsTheListsInOrderWithDragHandles() throws Exception {
        MainActivity a = openManage();
        assertEquals(Arrays.asList("My List", "My Other List"), titles(manageList(a)));
    }

    @Test
    public void createDialogAddsTheTypedListHereAndAsAPage() throws Exception {
        final MainActivity a = openManage();
        shadowOf(a).clickMenuItem(R.id.action_manage_list_create_list);
        idle();
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialogcreatelistfragment");
        ((EditText) d.getDialog().findViewById(R.id.alert_edit_list_name)).setText("Groceries");
        confirm(a, "dialogcreatelistfragment");
        waitFor(() -> manageList(a).getAdapter().getCount() == 3);
        assertEquals(Arrays.asList("My List", "My Other List", "Groceries"), titles(manageList(a)));
        a.onBackPressed();
        waitFor(() -> a.findViewById(R.id.viewPager) != null && pages(a).size() == 3);
        assertEquals("Groceries", pages(a).get(2));
    }

    @Test
    public void editorSavesTheTypedTitle() throws Exception {
        final MainActivity a = openManage();
        openEditor(a, 1);
        EditText title = (EditText) a.findViewById(R.id.edit_list_name);
        assertEquals("My Other List", title.getText().toString());
        title.setText("Work");
        shadowOf(a).clickMenuItem(R.id.action_manage_list_save_list);
        waitFor(() -> titles(manageList(a)).contains("Work"));
    }

    @Test
    public void deleteTakesTheListItsNotesAndRemindersAndItsPage() throws Exception {
        ContentValues reminder = new ContentValues();
        reminder.put("noteId", 1);
        reminder.put("noteDueDate", 1L);
        RuntimeEnvironment.getApplication().getContentResolver().insert(NoteContentProvider.CONTENT_URI_REMINDER, reminder);
        final MainActivity a = openManage();
        openEditor(a, 0);
        shadowOf(a).clickMenuItem(R.id.action_manage_list_delete_list);
        idle();
        confirm(a, "dialogdeletelistfragment");
        waitFor(() -> manageList(a) != null && manageList(a).getAdapter().getCount() == 1);
        assertEquals(0, query(NoteContentProvider.CONTENT_URI_NOTE, "_id", "noteInList = ?", "1").getCount());
        assertEquals(0, query(NoteContentProvider.CONTENT_URI_REMINDER, "_id", null, null).getCount());
        a.onBackPressed();
        waitFor(() -> a.findViewById(R.id.viewPager) != null && pages(a).size() == 1);
        assertEquals("My Other List", pages(a).get(0));
    }

    @Test
    public void draggingAListReordersThePages() throws Exception {
        final MainActivity a = openManage();
        manageList(a).moveItem(1, 0);
        waitFor(() -> titles(manageList(a)).equals(Arrays.asList("My Other List", "My List")));
        a.onBackPressed();
        waitFor(() -> a.findViewById(R.id.viewPager) != null
                && pages(a).equals(Arrays.asList("My Other List", "My List")));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void dualPaneEditIntentOpensTheEditorBesideTheManageList() throws Exception {
        final MainActivity a = startMain();
        controller.newIntent(new Intent(MainActivity.ACTION_VIEW_MANAGE_EDIT_LIST)
                .putExtra("_id", 2L).putExtra("noteListTitle", "My Other List"));
        idle();
        ((EditText) a.findViewById(R.id.edit_list_name)).setText("Work");
        shadowOf(a).clickMenuItem(R.id.action_manage_list_save_list);
        waitFor(() -> manageList(a) != null && titles(manageList(a)).equals(Arrays.asList("My List", "Work")));
    }
}
