/*
 * Checks that ReminderSectionAdapter.getSectionFromCursor files each due time under "Tomorrow",
 * "This Week", "Next Week", "Next Month" or "Other", using times just inside and just outside each
 * boundary. Each time becomes one row of a MatrixCursor, and the label for row i is compared with
 * sections[i].
 */
package com.kg.kgsolutions.prioritylist.adapters;

import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ReminderSectionsTest {

    @Test
    public void dueDatesFallUnderTheirSectionWhateverTheYearAndItsTurn() {
        long hour = 3600000L;
        Calendar now = Calendar.getInstance();
        int y = now.get(Calendar.YEAR), m = now.get(Calendar.MONTH), d = now.get(Calendar.DAY_OF_MONTH);
        // the week starts today, so its bounds fall on known days whatever day today is
        String[] days = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
        // Calendar numbers Sunday as 1, so DAY_OF_WEEK minus one indexes the day names, and the
        // u-fw extension of the language tag makes that day the first day of the week.
        Locale.setDefault(Locale.forLanguageTag("en-US-u-fw-" + days[now.get(Calendar.DAY_OF_WEEK) - 1]));
        Calendar nextMonth = Calendar.getInstance();
        nextMonth.add(Calendar.MONTH, 1);
        Calendar nextYear = Calendar.getInstance();
        nextYear.add(Calendar.YEAR, 1);
        // The arrays run in parallel: at(d+6, 23:50) is the last stretch of this week, so "This
        // Week"; at(d+7, 0:00) is the first instant of the next, so "Next Week"; at(m+2, day 0,
        // 23:50) is the last day of next month, so "Next Month"; at(m+2, day 1, 0:00) is "Other".
        long[] due = {System.currentTimeMillis() + 7 * 24 * hour, nextMonth.getTimeInMillis(),
                nextYear.getTimeInMillis(), at(y, m, d + 1, 23, 50), at(y, m, d + 6, 23, 50), at(y, m, d + 7, 0, 0),
                at(y, m, d + 13, 23, 50), at(y, m + 2, 0, 23, 50), at(y, m + 2, 1, 0, 0)};
        String[] sections = {"Next Week", "Next Month", "Other",
                "Tomorrow", "This Week", "Next Week", "Next Week", "Next Month", "Other"};

        MatrixCursor cursor = new MatrixCursor(new String[]{"noteDueDate"});
        for (long t : due) {
            cursor.addRow(new Object[]{t});
        }
        ReminderSectionAdapter adapter = new ReminderSectionAdapter(RuntimeEnvironment.getApplication(), cursor);
        for (int i = 0; i < due.length; i++) {
            // The adapter is asked about the row the cursor is on, so the cursor is moved to row i
            // before each call.
            cursor.moveToPosition(i);
            assertEquals("row " + i, sections[i], adapter.getSectionFromCursor(cursor));
        }
    }

    /** Day overflows into the next month, and day 0 is the last day of the month before. */
    private static long at(int year, int month, int day, int hour, int minute) {
        // Uses the default time zone, as Calendar.getInstance does above, so both sides of every
        // boundary are in local time.
        return new GregorianCalendar(year, month, day, hour, minute).getTimeInMillis();
    }
}
