package com.kg.kgsolutions.prioritylist;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.ActionMenuView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.kg.kgsolutions.prioritylist.activities.MainActivity;
import com.kg.kgsolutions.prioritylist.database.NoteContentProvider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class NoteActionsTest extends AppTest {

    private ListView page(final MainActivity a) throws Exception {
        waitFor(() -> shown(a.getWindow().getDecorView(), R.id.note_list) != null
                && ((ListView) shown(a.getWindow().getDecorView(), R.id.note_list)).getAdapter().getCount() > 0);
        return (ListView) shown(a.getWindow().getDecorView(), R.id.note_list);
    }

    /** Long-presses the first row, taps the others, then picks the contextual bar's item. */
    private void select(MainActivity a, int item, int... rows) throws Exception {
        ListView list = page(a);
        list.getOnItemLongClickListener().onItemLongClick(list, null, rows[0], 0);
        for (int i = 1; i < rows.length; i++) {
            list.performItemClick(list.getAdapter().getView(rows[i], null, list), rows[i], 0);
        }
        idle();
        clickMenu(a.getWindow().getDecorView(), item);
        idle();
    }

    private static boolean clickMenu(View v, int id) {
        if (v instanceof ActionMenuView && ((ActionMenuView) v).getMenu().findItem(id) != null) {
            return ((ActionMenuView) v).getMenu().performIdentifierAction(id, 0);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (clickMenu(((ViewGroup) v).getChildAt(i), id)) {
                return true;
            }
        }
        return false;
    }

    private static void confirm(MainActivity a, String tag) {
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) d.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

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
        select(a, R.id.cab_delete_note, 0, 5);
        confirm(a, "dialogdeletenotefragment");
        waitFor(() -> rowNames(page(a)).size() == 5);
        assertEquals(Arrays.asList("Buy Milk 2", "Buy Milk 3", "Buy Milk 4", "-", "Conference call with clients"),
                rowNames(page(a)));
        assertEquals(Arrays.asList("Buy Milk 2", "Buy Milk 3", "Buy Milk 4"),
                names(NoteContentProvider.CONTENT_URI_NOTE, "noteRank = 0 AND noteSubrank BETWEEN 1 AND 3"));

        ListView list = page(a);
        list.performItemClick(list.getAdapter().getView(4, null, list), 4, 0);
        idle();
        shadowOf(a).clickMenuItem(R.id.delete_btn);
        idle();
        confirm(a, "dialogdeletenotefragment");
        waitFor(() -> rowNames(page(a)).size() == 3);
        assertEquals(Arrays.asList("Buy Milk!!", "Cook a gourmet meal", "Conference call with clients"),
                names(NoteContentProvider.CONTENT_URI_DELETED_NOTE, null));
    }
}
