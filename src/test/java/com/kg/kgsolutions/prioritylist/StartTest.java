/*
 * Checks the app's first start against the sample data the provider creates when first opened. It
 * covers the seven drawer labels, the first pager page with its notes in rank order and its title,
 * and, read straight from the provider, the two lists and the eight rows of list 1.
 */
package com.kg.kgsolutions.prioritylist;

import android.content.ContentResolver;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.kg.kgsolutions.prioritylist.activities.MainActivity;
import com.kg.kgsolutions.prioritylist.database.NoteContentProvider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class StartTest extends AppTest {

    @Test
    public void launcherStartShowsDrawerAndFirstListWithItsNotesInRankOrder() throws Exception {
        final MainActivity activity = startMain();

        ListView drawer = (ListView) activity.findViewById(R.id.nav_drawer_main_list);
        List<String> rows = new ArrayList<>();
        // Labels come from each drawer row's text view, in adapter order.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            rows.add(((TextView) drawer.getAdapter().getView(i, null, drawer)
                    .findViewById(R.id.drawer_list_item_text)).getText().toString());
        }
        assertEquals(Arrays.asList("Lists", "Reminders", "Archived", "Deleted", "Settings", "About",
                "Send feedback"), rows);

        // The page fills in after start, so wait until its adapter holds all eight entries.
        waitFor(() -> shown(activity.getWindow().getDecorView(), R.id.note_list) != null
                && ((ListView) shown(activity.getWindow().getDecorView(), R.id.note_list)).getAdapter().getCount() == 8);
        ListView page = (ListView) shown(activity.getWindow().getDecorView(), R.id.note_list);
        // Two entries show as "-", splitting the notes into groups.
        assertEquals(Arrays.asList("Buy Milk!!", "Buy Milk 2", "Buy Milk 3", "Buy Milk 4", "-",
                "Cook a gourmet meal", "-", "Conference call with clients"), rowNames(page));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        assertEquals("My List", pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString());
    }

    @Test
    public void firstOpenOfTheProviderMakesTheSampleListsAndRows() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Cursor lists = resolver.query(NoteContentProvider.CONTENT_URI_NOTE_LIST,
                new String[]{"_id", "noteListTitle"}, null, null, null);
        // With no selection the query returns both sample lists, in the order asserted.
        assertEquals(2, lists.getCount());
        lists.moveToFirst();
        assertEquals("My List", lists.getString(1));
        lists.moveToNext();
        assertEquals("My Other List", lists.getString(1));

        Cursor notes = resolver.query(NoteContentProvider.CONTENT_URI_NOTE,
                new String[]{"_id"}, "noteInList = ?", new String[]{"1"}, null);
        // Eight rows have noteInList 1, as many as the first page shows entries.
        assertEquals(8, notes.getCount());
    }
}
