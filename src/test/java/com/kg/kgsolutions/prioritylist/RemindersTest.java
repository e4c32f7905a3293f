/*
 * Robolectric tests of note reminders from three sides: the note detail screen that adds and edits
 * them, OnAlarmReceiver posting due reminders as notifications and acting on their dismiss, snooze
 * and done intents, and the reminder list screen. Rows are written and read straight through
 * NoteContentProvider with the helpers below. Alarms, notifications and toasts are read back from
 * Robolectric's shadows. Intents go to the receiver by a direct call rather than a broadcast,
 * while screen steps go through idle and waitFor. Notes are found by the sample names the provider
 * creates on first use.
 */
package com.kg.kgsolutions.prioritylist;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.kg.kgsolutions.prioritylist.activities.MainActivity;
import com.kg.kgsolutions.prioritylist.database.NoteContentProvider;
import com.kg.kgsolutions.prioritylist.reminders.OnAlarmReceiver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RemindersTest extends AppTest {
    /**
     * One minute in milliseconds; due dates and the starting and doing spans are all stored in
     * milliseconds, as the assertions below compare them with multiples of this.
     */
    private static final long MIN = 60000L;
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = ctx.getContentResolver();

    /**
     * Inserts a reminder row for the note and returns its _id, parsed from the last segment of the
     * URI the provider hands back. due is an epoch time in milliseconds, repeats is the weekday
     * mask traced in the dismiss test, and starting and doing are spans in milliseconds.
     */
    private long reminder(long noteId, long due, long repeats, long starting, long doing) {
        ContentValues cv = new ContentValues();
        cv.put("noteId", noteId);
        cv.put("noteDueDate", due);
        cv.put("noteRepeats", repeats);
        cv.put("noteStarting", starting);
        cv.put("noteDoing", doing);
        return Long.parseLong(cr.insert(NoteContentProvider.CONTENT_URI_REMINDER, cv).getLastPathSegment());
    }

    /** The reminder row's value, or null once the row is gone. */
    private Long column(long reminderId, String column) {
        // Selects only the asked column of the row with this _id; passing "_id" itself makes the
        // call an existence check.
        Cursor c = cr.query(NoteContentProvider.CONTENT_URI_REMINDER, new String[]{column}, "_id = ?",
                new String[]{String.valueOf(reminderId)}, null);
        // moveToFirst is false when no row matches, which is how a deleted reminder reads as null.
        Long v = c.moveToFirst() ? c.getLong(0) : null;
        c.close();
        return v;
    }

    /**
     * Looks up a note's _id by its exact name; the name must exist, since the cursor is read
     * without checking what moveToFirst returned.
     */
    private static long noteId(String name) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(NoteContentProvider.CONTENT_URI_NOTE,
                new String[]{"_id"}, "noteName = ?", new String[]{name}, null);
        c.moveToFirst();
        return c.getLong(0);
    }

    /**
     * Calls onReceive directly on the test thread instead of broadcasting, so the intent reaches
     * OnAlarmReceiver whatever filters the manifest declares.
     */
    private void receive(Intent intent) {
        new OnAlarmReceiver().onReceive(ctx, intent);
    }

    /**
     * Asserts that the shadow notification manager holds exactly one notification and returns it.
     * A call made after an earlier notification therefore also checks that the earlier one was
     * cancelled or replaced.
     */
    private Notification posted() {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        return shadowOf(nm).getAllNotifications().get(0);
    }

    /**
     * The Intent wrapped by a PendingIntent, as Robolectric recorded it; tests hand it to receive
     * or startMain instead of firing the PendingIntent.
     */
    private static Intent sent(PendingIntent pi) {
        return shadowOf(pi).getSavedIntent();
    }

    /**
     * Text of the latest toast, read from the R.id.toast_message view of its custom layout, so any
     * toast asserted here must use that layout.
     */
    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString();
    }

    /**
     * Peeks at the next alarm in the shadow AlarmManager without removing it; triggerAtTime is
     * compared with due dates, and operation is fired by hand through sent.
     */
    private static ShadowAlarmManager.ScheduledAlarm alarm() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm();
    }

    /** Opens the second note of the first list ("Buy Milk 2") and returns its reminder list. */
    private static LinearLayout openSecondNote(MainActivity a) throws Exception {
        // The note list may not be on screen yet when main starts, so wait until shown finds it
        // before clicking position 1.
        final View root = a.getWindow().getDecorView();
        waitFor(() -> shown(root, R.id.note_list) != null);
        ListView page = (ListView) shown(root, R.id.note_list);
        page.performItemClick(page.getAdapter().getView(1, null, page), 1, page.getItemIdAtPosition(1));
        // Lets the detail screen opened by the click settle before R.id.reminder_list is looked
        // up.
        idle();
        return (LinearLayout) a.findViewById(R.id.reminder_list);
    }

    @Test
    public void detailScreenAddsRemindersWithRepeatDaysAndSnoozeTimesAndDoneSetsTheAlarm() throws Exception {
        final MainActivity a = startMain();
        LinearLayout list = openSecondNote(a);
        // Adds two reminder rows and removes the second again, so removal is covered too; each
        // row's view tag holds its reminder _id.
        a.findViewById(R.id.add_reminder).performClick();
        a.findViewById(R.id.add_reminder).performClick();
        list.getChildAt(1).findViewById(R.id.remove_reminder).performClick();
        View first = list.getChildAt(0);
        long firstId = (Long) first.getTag();

        // The date row opens a DatePickerDialog; moving it two days ahead and confirming with the
        // positive button stores that day as the due date.
        first.findViewById(R.id.reminder_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, 2);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        first.findViewById(R.id.reminder_repeat).performClick();
        first.findViewById(R.id.weekday_1).performClick();
        first.findViewById(R.id.weekday_5).performClick();

        // advanced options: starting 2 hours, doing 3 days, then a reminder added under them
        a.findViewById(R.id.show_advanced_options).performClick();
        ((EditText) a.findViewById(R.id.advanced_options_starting)).setText("2");
        ((EditText) a.findViewById(R.id.advanced_options_doing)).setText("3");
        ((Spinner) a.findViewById(R.id.advanced_options_starting_spinner)).setSelection(1);
        ((Spinner) a.findViewById(R.id.advanced_options_doing_spinner)).setSelection(2);
        idle();
        // After the removal the list holds the first reminder and this one, so index 1 is the
        // third reminder added; the fourth lands at index 2.
        a.findViewById(R.id.add_reminder).performClick();
        long thirdId = (Long) list.getChildAt(1).getTag();
        // an emptied field adds the reminder with the last value entered
        ((EditText) a.findViewById(R.id.advanced_options_starting)).setText("");
        a.findViewById(R.id.add_reminder).performClick();
        long fourthId = (Long) list.getChildAt(2).getTag();
        // With the mask layout traced in the dismiss test (one 4-bit slot per day, Monday in slot
        // 0), 0x10001 sets slots 0 and 4, Monday and Friday. Waiting for it makes sure the repeat
        // ticks were written before Done.
        waitFor(() -> Long.valueOf(0x10001).equals(column(firstId, "noteRepeats")));
        shadowOf(a).clickMenuItem(R.id.done_btn);
        idle();

        // Four reminders were added and one removed, so three rows remain for the note, ordered by
        // _id.
        Cursor c = cr.query(NoteContentProvider.CONTENT_URI_REMINDER, new String[]{"_id"}, "noteId = ?",
                new String[]{String.valueOf(noteId("Buy Milk 2"))}, "_id");
        assertEquals(3, c.getCount());
        Calendar due = Calendar.getInstance();
        // Only the day of year is compared, since the picker set only the date.
        due.setTimeInMillis(column(firstId, "noteDueDate"));
        assertEquals(day.get(Calendar.DAY_OF_YEAR), due.get(Calendar.DAY_OF_YEAR));
        // The first reminder, added before the advanced fields were touched, keeps 30 and 15
        // minutes. For the third, 2 with spinner item 1 gives 120 minutes and 3 with item 2 gives
        // 3 × 1440 minutes. The fourth, added with the starting field emptied, still gets 120
        // minutes.
        assertEquals(Arrays.asList(30 * MIN, 15 * MIN, 120 * MIN, 3 * 1440 * MIN, 120 * MIN), Arrays.asList(
                column(firstId, "noteStarting"), column(firstId, "noteDoing"),
                column(thirdId, "noteStarting"), column(thirdId, "noteDoing"), column(fourthId, "noteStarting")));
        // Done schedules the alarm at the first reminder's due time.
        assertEquals(due.getTimeInMillis(), alarm().triggerAtTime);
    }

    @Test
    public void doneSetsTheAlarmOfAnExistingReminderMovedEarlierAndUntickingRepeatStopsItRepeating() throws Exception {
        // Tomorrow at 18:30, with all seven 4-bit day slots set in the mask, so the reminder
        // repeats every day.
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DAY_OF_YEAR, 1);
        due.set(Calendar.HOUR_OF_DAY, 18);
        due.set(Calendar.MINUTE, 30);
        final long r = reminder(noteId("Buy Milk 2"), due.getTimeInMillis(), 0x1111111, MIN, MIN);
        // The boot broadcast makes the receiver schedule an alarm for the stored reminder before
        // the screen opens.
        receive(new Intent(Intent.ACTION_BOOT_COMPLETED));
        MainActivity a = startMain();
        final LinearLayout list = openSecondNote(a);
        waitFor(() -> list.getChildCount() == 1);
        // Changing only the time keeps tomorrow's date, so 8:15 moves the reminder 10 hours 15
        // minutes earlier, which the wait below checks.
        list.getChildAt(0).findViewById(R.id.reminder_time).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(8, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        list.getChildAt(0).findViewById(R.id.reminder_repeat).performClick();
        waitFor(() -> column(r, "noteDueDate") < due.getTimeInMillis());
        shadowOf(a).clickMenuItem(R.id.done_btn);
        idle();
        // Done reschedules the alarm to the new, earlier due time instead of keeping the 18:30
        // one.
        assertEquals(column(r, "noteDueDate").longValue(), alarm().triggerAtTime);
        waitFor(() -> column(r, "noteRepeats") == 0);
    }

    @Test
    public void dueRemindersNotifyAndTheirActionsDismissRepeatCompleteAndBootSetsTheAlarm() throws Exception {
        // A reminder an hour ahead; the boot broadcast sets the alarm for it, and the two due
        // reminders below are then reached by firing that alarm by hand.
        long later = reminder(noteId("Buy Milk 4"), System.currentTimeMillis() + 60 * MIN, 0, MIN, MIN);
        receive(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(column(later, "noteDueDate").longValue(), alarm().triggerAtTime);

        // two due: one bundled notification; dismissing it removes both
        long r1 = reminder(noteId("Buy Milk!!"), System.currentTimeMillis() - MIN, 0, MIN, MIN);
        long r2 = reminder(noteId("Buy Milk 3"), System.currentTimeMillis() - 2 * MIN, 0, MIN, MIN);
        // Firing the scheduled alarm's own intent, not ACTION_RUN, checks that the alarm carries
        // an intent the receiver acts on.
        receive(sent(alarm().operation));
        Notification bundled = posted();
        // Notification.number counts the due reminders bundled into this one notification.
        assertEquals(2, bundled.number);
        // The delete intent is what the system sends when the notification is swiped away.
        receive(sent(bundled.deleteIntent));
        assertNull(column(r1, "_id"));
        assertNull(column(r2, "_id"));
        assertEquals("Reminders dismissed", toast());

        // one due that repeats three days on: dismissing sets it for that weekday
        Calendar in3 = Calendar.getInstance();
        in3.add(Calendar.DAY_OF_YEAR, 3);
        // Mask layout: (DAY_OF_WEEK + 5) % 7 maps Monday to 0 through Sunday to 6, and each day
        // takes 4 bits. Example: if three days from now is a Wednesday, DAY_OF_WEEK is 4, (4 + 5)
        // % 7 = 2, and the mask is 1 << 8, which is 0x100.
        long repeating = reminder(noteId("Cook a gourmet meal"), System.currentTimeMillis() - MIN,
                1L << (((in3.get(Calendar.DAY_OF_WEEK) + 5) % 7) * 4), MIN, MIN);
        receive(new Intent(Intent.ACTION_RUN));
        Notification single = posted();
        // A single reminder's notification carries three actions; the tests below use index 0 to
        // snooze and index 2 to mark the note done.
        assertEquals(3, single.actions.length);
        assertEquals("Cook a gourmet meal", single.extras.getString(Notification.EXTRA_TITLE));
        // Dismissing a repeating reminder moves it to its next set weekday instead of deleting it.
        receive(sent(single.deleteIntent));
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(column(repeating, "noteDueDate"));
        assertEquals(in3.get(Calendar.DAY_OF_YEAR), next.get(Calendar.DAY_OF_YEAR));

        // a daily one dismissed before its time today comes back today
        long daily = reminder(noteId("Cook a gourmet meal"), System.currentTimeMillis() + 5 * MIN - 1440 * MIN,
                0x1111111, MIN, MIN);
        // This daily reminder was due a day ago but five minutes ahead of the clock. Dismissing it
        // must land on today's occurrence, five minutes from now, and not on tomorrow's.
        receive(new Intent(Intent.ACTION_RUN));
        receive(sent(posted().deleteIntent));
        // soon adds the same five minutes, so the expected day stays right when the test runs
        // close to midnight.
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 5);
        next.setTimeInMillis(column(daily, "noteDueDate"));
        assertEquals(soon.get(Calendar.DAY_OF_YEAR), next.get(Calendar.DAY_OF_YEAR));

        // Done completes the note and removes its reminder
        final long done = reminder(noteId("Buy Milk 2"), System.currentTimeMillis() - MIN, 0, MIN, MIN);
        receive(new Intent(Intent.ACTION_RUN));
        receive(sent(posted().actions[2].actionIntent));
        // Action index 2 is Done; the wait gives its row deletion time to finish after onReceive
        // returns.
        waitFor(() -> column(done, "_id") == null);
        Cursor note = cr.query(NoteContentProvider.CONTENT_URI_NOTE, new String[]{"noteCompleted"}, "_id = ?",
                new String[]{String.valueOf(noteId("Buy Milk 2"))}, null);
        note.moveToFirst();
        assertTrue(note.getLong(0) > 0);
        assertEquals("Task marked done", toast());
    }

    @Test
    public void startingSnoozesTheReminderThatFiredNotTheRowNumberedAsItsNote() {
        // a first row, so the fired reminder's _id differs from its note's id
        reminder(noteId("Buy Milk 4"), System.currentTimeMillis() + 600 * MIN, 0, MIN, MIN);
        // Starting span of 10 minutes and doing span of 20, so the new due time shows which span
        // the first action used.
        long fired = reminder(noteId("Buy Milk!!"), System.currentTimeMillis() - MIN, 0, 10 * MIN, 20 * MIN);
        receive(new Intent(Intent.ACTION_RUN));
        long before = System.currentTimeMillis();
        receive(sent(posted().actions[0].actionIntent));
        long due = column(fired, "noteDueDate");
        // Bounded by the clock read before and after the action, the new due time must be 10
        // minutes on.
        assertTrue(due >= before + 10 * MIN && due <= System.currentTimeMillis() + 10 * MIN);
        assertTrue(toast().startsWith("Snoozed until"));
        // The snooze also reschedules the alarm at the new due time.
        assertEquals(due, alarm().triggerAtTime);
    }

    @Test
    public void theRefreshAlarmAfterASnoozeTellsTheReminderListOfTheChangeWithOneReminder() {
        reminder(noteId("Buy Milk 3"), System.currentTimeMillis() - MIN, 0, 10 * MIN, MIN);
        receive(new Intent(Intent.ACTION_RUN));
        receive(sent(posted().actions[0].actionIntent));
        // A one-element array, so the anonymous observer can set a flag the test reads.
        final boolean[] changed = {false};
        // Registered only after the snooze, so the snooze's own write does not set the flag; true
        // also matches descendant URIs such as a single reminder's.
        cr.registerContentObserver(NoteContentProvider.CONTENT_URI_REMINDER, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });
        // Fires the alarm the snooze scheduled.
        receive(sent(alarm().operation));
        assertTrue(changed[0]);
    }

    @Test
    public void theProviderIsExportedUnderTheReadAndWritePermissions() {
        // Resolves the provider by its authority; the expected permission names come from the
        // app's generated Manifest class.
        ProviderInfo info = ctx.getPackageManager().resolveContentProvider(
                NoteContentProvider.CONTENT_URI_NOTE.getAuthority(), 0);
        assertTrue(info.exported);
        assertEquals(Arrays.asList(Manifest.permission.read, Manifest.permission.write),
                Arrays.asList(info.readPermission, info.writePermission));
    }

    @Test
    public void reminderListShowsDueSectionsSnoozesAndSearches() throws Exception {
        // Due a minute ago with a 45-minute starting span, so its row sits in the Due section and
        // the snooze moves it about 45 minutes on.
        long due = reminder(noteId("Buy Milk 3"), System.currentTimeMillis() - MIN, 0, 45 * MIN, MIN);
        long call = noteId("Conference call with clients");
        reminder(call, System.currentTimeMillis() + 120 * MIN, 0, MIN, MIN);
        // Renaming the note after its reminder is written checks that the list shows the current
        // note name.
        ContentValues renamed = new ContentValues();
        renamed.put("noteName", "Conference call with the board");
        cr.update(NoteContentProvider.CONTENT_URI_NOTE.buildUpon().appendPath(String.valueOf(call)).build(), renamed, null, null);
        final MainActivity a = startMain();
        ListView drawer = (ListView) a.findViewById(R.id.nav_drawer_main_list);
        // Drawer row 1 is Reminders.
        drawer.performItemClick(drawer.getAdapter().getView(1, null, drawer), 1, 1);
        final View root = a.getWindow().getDecorView();
        // Four entries: two section headers, which rowNames shows as "-", and one reminder under
        // each.
        waitFor(() -> shown(root, R.id.fragment_listview) != null
                && ((ListView) shown(root, R.id.fragment_listview)).getAdapter().getCount() == 4);
        final ListView list = (ListView) shown(root, R.id.fragment_listview);
        assertEquals(Arrays.asList("-", "Buy Milk 3", "-", "Conference call with the board"), rowNames(list));
        assertEquals("Due", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        View dueRow = list.getAdapter().getView(1, null, list);
        // The started button is hidden on the row that is not due yet.
        assertEquals(View.GONE, list.getAdapter().getView(3, null, list).findViewById(R.id.started_button).getVisibility());
        long before = System.currentTimeMillis();
        dueRow.findViewById(R.id.started_button).performClick();
        assertTrue(column(due, "noteDueDate") >= before + 44 * MIN);
        assertTrue(toast().startsWith("Snoozed until"));

        Toolbar toolbar = (Toolbar) a.findViewById(R.id.my_toolbar);
        MenuItem search = toolbar.getMenu().findItem(R.id.action_search_notes);
        // The search view exists only once the action view is expanded; setQuery with true submits
        // the query.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("board", true);
        // Filtering by "board" keeps only the renamed note and its section header.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("-", "Conference call with the board"), rowNames(list));
    }

    @Test
    public void reminderListIntentWithListTypeZeroShowsTheReminders() throws Exception {
        reminder(noteId("Buy Milk 3"), System.currentTimeMillis() + 120 * MIN, 0, MIN, MIN);
        // With list type 0 in the intent, main opens straight on the reminder list, here one
        // header and the single upcoming reminder.
        MainActivity a = startMain(new Intent(MainActivity.ACTION_VIEW_REMINDER_LIST).putExtra("reminderlisttype", 0));
        final View root = a.getWindow().getDecorView();
        waitFor(() -> shown(root, R.id.fragment_listview) != null);
        assertEquals(Arrays.asList("-", "Buy Milk 3"), rowNames((ListView) shown(root, R.id.fragment_listview)));
    }

    @Test
    public void reminderListOpenedFromANotificationDismissesItsReminders() throws Exception {
        long keep = reminder(noteId("Buy Milk 4"), System.currentTimeMillis() + 60 * MIN, 0, MIN, MIN);
        final long r1 = reminder(noteId("Buy Milk!!"), System.currentTimeMillis() - MIN, 0, MIN, MIN);
        final long r2 = reminder(noteId("Buy Milk 3"), System.currentTimeMillis() - MIN, 0, MIN, MIN);
        // The two due reminders share one notification, whose content intent opens main.
        receive(new Intent(Intent.ACTION_RUN));
        MainActivity a = startMain(sent(posted().contentIntent));
        View dismiss = shown(a.getWindow().getDecorView(), R.id.dismiss_all);
        dismiss.performClick();
        // Dismiss all removes only the due reminders; the one an hour ahead stays.
        waitFor(() -> column(r1, "_id") == null && column(r2, "_id") == null);
        assertEquals(keep, column(keep, "_id").longValue());
        assertEquals("All reminders dismissed", toast());
        // After dismissing, main starts an ACTION_MAIN activity.
        assertEquals(Intent.ACTION_MAIN, shadowOf(a).getNextStartedActivity().getAction());
    }
}
