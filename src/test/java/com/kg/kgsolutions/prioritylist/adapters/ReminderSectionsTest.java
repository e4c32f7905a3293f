package com.kg.kgsolutions.prioritylist.adapters;

import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ReminderSectionsTest {

    @Test
    public void dueDatesFallUnderTheirSectionWhateverTheYearAndItsTurn() {
        long hour = 3600000L;
        Calendar nextMonth = Calendar.getInstance();
        nextMonth.add(Calendar.MONTH, 1);
        Calendar nextYear = Calendar.getInstance();
        nextYear.add(Calendar.YEAR, 1);
        long[] due = {System.currentTimeMillis() + 7 * 24 * hour - hour, nextMonth.getTimeInMillis(),
                nextYear.getTimeInMillis()};
        String[] sections = {"Next Week", "Next Month", "Other"};

        MatrixCursor cursor = new MatrixCursor(new String[]{"noteDueDate"});
        for (long d : due) {
            cursor.addRow(new Object[]{d});
        }
        ReminderSectionAdapter adapter = new ReminderSectionAdapter(RuntimeEnvironment.getApplication(), cursor);
        for (int i = 0; i < due.length; i++) {
            cursor.moveToPosition(i);
            assertEquals(sections[i], adapter.getSectionFromCursor(cursor));
        }
    }
}
