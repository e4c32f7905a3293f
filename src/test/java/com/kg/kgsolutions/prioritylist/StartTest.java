package com.kg.kgsolutions.prioritylist;

import android.content.ContentResolver;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.kg.kgsolutions.prioritylist.activities.MainActivity;
import com.kg.kgsolutions.prioritylist.database.NoteContentProvider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class StartTest extends AppTest {

    @Test
    public void launcherStartShowsDrawerAndFirstListWithItsNotesInRankOrder() throws Exception {
        final MainActivity activity = startMain();

        ListView drawer = (ListView) activity.findViewById(R.id.nav_drawer_main_list);
        assertEquals(7, drawer.getAdapter().getCount());

        waitFor(() -> shown(activity.getWindow().getDecorView(), R.id.note_list) != null
                && ((ListView) shown(activity.getWindow().getDecorView(), R.id.note_list)).getAdapter().getCount() == 8);
        ListView page = (ListView) shown(activity.getWindow().getDecorView(), R.id.note_list);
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
        assertEquals(2, lists.getCount());
        lists.moveToFirst();
        assertEquals("My List", lists.getString(1));
        lists.moveToNext();
        assertEquals("My Other List", lists.getString(1));

        Cursor notes = resolver.query(NoteContentProvider.CONTENT_URI_NOTE,
                new String[]{"_id"}, "noteInList = ?", new String[]{"1"}, null);
        assertEquals(8, notes.getCount());
    }
}
