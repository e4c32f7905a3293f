/*
 * Handles reminder alarms and the actions tapped on reminder notifications, then shows the due
 * reminders and arms one wakeup alarm for the next future reminder. onReceive picks a branch by
 * intent action. For every action except boot-completed it first clears the shown notification,
 * then deletes, reschedules, snoozes or completes the reminder. Every path, boot included, ends in
 * showOldNotifications followed by scheduleNewNotifications, the same pair that schedule runs for
 * outside callers. One due reminder gets a detailed notification with three action buttons, while
 * several share one bundled notification under the same id. The static notificationCount must be
 * set by showOldNotifications before buildBundledNotification reads it.
 */
package com.kg.kgsolutions.prioritylist.reminders;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.kg.kgsolutions.prioritylist.R;
import com.kg.kgsolutions.prioritylist.database.DatabaseHelper;
import com.kg.kgsolutions.prioritylist.database.NoteContentProvider;
import com.kg.kgsolutions.prioritylist.utils.AppUtils;
import com.kg.kgsolutions.prioritylist.utils.CustomToast;
import com.kg.kgsolutions.prioritylist.utils.Loggy;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Listener for alarms.
 *
 */
public class OnAlarmReceiver extends BroadcastReceiver {
    /**
     * Action given to the dismiss intent of a repeating reminder's single notification; onReceive
     * matches it to call Notification.rescheduleNotification instead of deleting.
     */
    private static final String ACTION_RESCHEDULE = "com.kg.kgsolutions.prioritylist.ACTION_RESCHEDULE";

    /**
     * Action of the alarm intent when scheduleNewNotifications runs with update true; onReceive
     * then rewrites reminder rows before showing and scheduling.
     */
    private static final String REFRESH_VIEWS = "com.kg.kgsolutions.prioritylist.REFRESH_VIEWS";

    /**
     * Actions of the three notification buttons built in buildNotification: the first two snooze
     * by their stored offsets and the third marks the note completed.
     */
    private static final String ACTION_STARTING = "com.kg.kgsolutions.prioritylist.NOTIF_STARTING";

    private static final String ACTION_DOING = "com.kg.kgsolutions.prioritylist.NOTIF_DOING";

    private static final String ACTION_DONE = "com.kg.kgsolutions.prioritylist.NOTIF_DONE";

    /**
     * notification id.
     */
    private static final int NOTIFY_ID = 467638;

    /**
     * Request code of the alarm PendingIntent, so each scheduling pass replaces the previous alarm
     * with the same action rather than adding another.
     */
    private static final int FUTURE_NOTIFY_ID = 7366637;

    /**
     * Number of due reminders from the last showOldNotifications call, read by
     * buildBundledNotification as the notification badge; -1 until the first call.
     */
    private static int notificationCount = -1;

    /**
     * Set by the snooze and done branches so the next alarm carries REFRESH_VIEWS instead of
     * ACTION_RUN; starts false for each receiver instance.
     */
    private boolean omitReschedule = false;

    @Override
    public void onReceive(Context context, Intent intent) {
            // A boot broadcast skips all per-action handling and only falls through to showing due
            // reminders and arming the next alarm.
            if (!intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                    // Clears the current notification first so showOldNotifications below can
                    // rebuild it from the reminders that remain.
                    cancelNotification(context);
                    Loggy.debugLog("intent action: " + intent.getAction());
                    if (intent.getAction().equals(ACTION_RESCHEDULE)) {
                            // Reached when a repeating reminder's notification is dismissed; the
                            // repeat interval, due date and reminder id come from extras set in
                            // buildNotification.
                            Notification.rescheduleNotification(context,
                                    intent.getExtras().getLong("noteRepeats"),
                                    intent.getExtras().getLong("noteDueDate"),
                                    intent.getExtras().getLong("_id"));
                    } else if (intent.getAction().equals(Intent.ACTION_DELETE)) {
                            // notification was dismissed, so delete its reminders.
                            if (intent.getExtras() != null) {
                                    // Only the bundled notification puts a "reminderids" list on
                                    // its dismiss intent; a single notification carries one "_id"
                                    // instead.
                                    if (intent.getExtras().getSerializable("reminderids") != null) {
                                            // multiple reminders
                                            ArrayList<Long> reminderids = (ArrayList<Long>) (intent
                                                    .getExtras().getSerializable("reminderids"));
                                            // The list is turned into a Long array to match the
                                            // varargs form used for one id below.
                                            Notification.deleteNotification(context, false,
                                                    reminderids.toArray(
                                                            new Long[reminderids.size()]));
                                            // Toast text for several dismissed reminders; a single
                                            // dismissal shows reminder_dismissed_toast instead.
                                            CustomToast.makeText(context.getApplicationContext(),
                                                    AppUtils.buildNotificationToastText(context,
                                                            R.string
                                                            .reminder_multiple_dismissed_toast),
                                                    Toast.LENGTH_LONG
                                            ).show();
                                    } else {
                                            Notification
                                                    .deleteNotification(context, false,
                                                            intent.getExtras().getLong("_id"));
                                            CustomToast.makeText(context,
                                                    AppUtils.buildNotificationToastText(context,
                                                            R.string.reminder_dismissed_toast),
                                                    Toast.LENGTH_LONG
                                            ).show();
                                    }
                            }
                    } else if (intent.getAction().equals(ACTION_STARTING)) {
                            if (intent.getExtras() != null) {
                                    // getLong yields 0 when the extra is absent, so only a
                                    // positive stored offset snoozes. For example, 900000 ms sets
                                    // the snooze time fifteen minutes from now.
                                    long starting = intent.getExtras().getLong("noteStarting");
                                    Loggy.debugLog("starting: " + starting);
                                    if (starting > 0) {
                                            omitReschedule = true;
                                            Calendar cal = Calendar.getInstance();
                                            // The offset is in milliseconds and is added to the
                                            // current wall-clock time, not to the reminder's due
                                            // date.
                                            cal.setTimeInMillis(cal.getTimeInMillis() + starting);
                                            Notification.setSnoozeTime(context,
                                                    intent.getExtras().getLong("_id"),
                                                    cal.getTimeInMillis()
                                            );
                                            CustomToast.makeText(context,
                                                    AppUtils.buildNotificationSnoozeText(context,
                                                            cal, R.string.reminder_starting_toast),
                                                    Toast.LENGTH_LONG
                                            ).show();
                                    }
                            }
                    } else if (intent.getAction().equals(ACTION_DOING)) {
                            if (intent.getExtras() != null) {
                                    // Same as the starting branch but with the noteDoing offset;
                                    // zero or missing means nothing is snoozed.
                                    long doing = intent.getExtras().getLong("noteDoing");
                                    Loggy.debugLog("doing: " + doing);
                                    if (doing > 0) {
                                            omitReschedule = true;
                                            Calendar cal = Calendar.getInstance();
                                            cal.setTimeInMillis(cal.getTimeInMillis() + doing);
                                            Notification.setSnoozeTime(context,
                                                    intent.getExtras().getLong("_id"),
                                                    cal.getTimeInMillis()
                                            );
                                            // The toast shows the computed snooze time from cal.
                                            CustomToast.makeText(context,
                                                    AppUtils.buildNotificationSnoozeText(context,
                                                            cal, R.string.reminder_starting_toast),
                                                    Toast.LENGTH_LONG
                                            ).show();
                                    }
                            }
                    } else if (intent.getAction().equals(ACTION_DONE)) {
                            if (intent.getExtras() != null) {
                                    // Marks the note done and flags the next alarm to use
                                    // REFRESH_VIEWS.
                                    omitReschedule = true;
                                    ContentValues values = new ContentValues();
                                    // Completion is recorded as the current time in milliseconds
                                    // on the note row, chosen by "noteId", which is the note's id
                                    // and not the reminder's "_id".
                                    values.put("noteCompleted", System.currentTimeMillis());
                                    context.getContentResolver().update(
                                            NoteContentProvider.CONTENT_URI_NOTE,
                                            values,
                                            "_id = ?",
                                            new String[]{String.valueOf(
                                                    intent.getExtras().getLong("noteId"))});
                                    // The reminder's own id is passed so its notifications are
                                    // removed by Notification.asyncRemoveNotifications.
                                    Notification.asyncRemoveNotifications(context,
                                            intent.getExtras().getLong("_id"));
                                    CustomToast.makeText(context,
                                            R.string.reminder_done_toast,
                                            Toast.LENGTH_LONG
                                    ).show();
                            }
                    } else if (intent.getAction().equals(REFRESH_VIEWS)) {
                            // Reads every reminder row with all columns; a null cursor skips the
                            // block.
                            Cursor remCursor = context.getContentResolver().query(
                                    NoteContentProvider.CONTENT_URI_REMINDER, DatabaseHelper
                                            .allReminderColumns,
                                    null, null, null
                            );
                            if (remCursor != null) {
                                    if (remCursor.moveToFirst()) {
                                            ContentValues values = new ContentValues();
                                            // Holds the rows-affected count from the last update;
                                            // the loop ends once it reaches 1.
                                            int rows = 0;
                                            // starts at the first row and stops at the first successful update
                                            do {
                                                    // Each pass writes the row's own noteDueDate back to
                                                    // the same row, so the stored value does not change.
                                                    long id = remCursor.getLong(
                                                            remCursor.getColumnIndex("_id"));
                                                    values.put("noteDueDate",
                                                            remCursor.getLong(
                                                                    remCursor.getColumnIndex("noteDueDate")
                                                            ));
                                                    // An update reporting zero rows moves on to the next
                                                    // reminder; if no row reports a change the loop
                                                    // stops at the end of the cursor.
                                                    rows = context.getContentResolver().update(
                                                            NoteContentProvider
                                                                    .CONTENT_URI_REMINDER,
                                                            values, "_id = ?",
                                                            new String[]{String.valueOf(id)}
                                                    );
                                            } while (rows < 1 && remCursor.moveToNext());
                                            if (rows >= 1) {
                                                    remCursor.moveToLast();
                                            }
                                    }
                                    // Closed on every non-null path, including an empty result.
                                    remCursor.close();
                            }
                    }
            }
            // Runs for every action, boot included, so the shown notification always reflects
            // reminders due now.
            showOldNotifications(context);
            // a snooze or completion schedules the next alarm with the refresh action.
            if (omitReschedule) {
                    scheduleNewNotifications(context, true);
            } else {
                    scheduleNewNotifications(context);
            }
    }

    /**
     * Cancels displayed notification.
     * @param context app/receiver context
     */
    public static void cancelNotification(Context context) {
            // Both single and bundled notifications are posted under NOTIFY_ID, so this one call
            // clears whichever is shown.
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTIFY_ID);
    }

    /**
     * Displays any notifications that are older than the current time.
     * @param context app/receiver context
     */
    private static void showOldNotifications(Context context) {
            Loggy.debugLog("show old!");
            // With true this fetches reminders whose time has already passed, per this method's
            // doc; an empty list posts nothing.
            List<Notification> notificationList = Notification
                    .getNotificationsRelativeToTime(context, true);
            NotificationManager nm = (NotificationManager) context.getSystemService(Context
                    .NOTIFICATION_SERVICE);
            // Stored in the static field before building, because buildBundledNotification reads
            // it for the badge number.
            notificationCount = notificationList.size();
            ArrayList<Long> allNotifIds = new ArrayList<>();
            Loggy.debugLog("notif count: " + notificationCount);
            if (!notificationList.isEmpty()) {
                    // Lights and vibration only; no default sound is requested.
                    int defaults = android.app.Notification.DEFAULT_LIGHTS;
                    defaults |= android.app.Notification.DEFAULT_VIBRATE;
                    NotificationCompat.Builder nBuilder = getNotificationBuilder(context,
                            NotificationCompat.PRIORITY_DEFAULT, defaults);
                    // Exactly one due reminder gets the detailed notification with action buttons;
                    // two or more get the bundled one carrying only their ids.
                    if (notificationCount == 1) {
                            Loggy.debugLog("only a single notification!");
                            buildNotification(context, nm, nBuilder, notificationList.get(0));
                    } else {
                            Loggy.debugLog("> 1 notification");
                            for (Notification notification : notificationList) {
                                    allNotifIds.add(notification.id);
                            }
                            buildBundledNotification(context, nm, nBuilder, allNotifIds);
                    }
            }
    }

    /**
     * Schedules a new notification for the earliest due date.
     * @param context app context
     * @param update whether or not to use a special action for updating views instead
     */
    private static void scheduleNewNotifications(Context context, boolean update) {
            // With false this fetches reminders not yet due; the first element's dueDate is taken
            // as the next alarm time, per the doc above.
            List<Notification> notificationList = Notification
                    .getNotificationsRelativeToTime(context, false);
            if (!notificationList.isEmpty()) {
                    Intent intent;
                    if (update) {
                            intent = new Intent(REFRESH_VIEWS);
                    } else {
                            intent = new Intent(Intent.ACTION_RUN);
                    }
                    // FLAG_UPDATE_CURRENT keeps the same PendingIntent for a given action and
                    // request code and just refreshes its intent.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                            FUTURE_NOTIFY_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // Cancelling before setting leaves at most one pending alarm for this intent.
                    am.cancel(pendingIntent);
                    // RTC_WAKEUP takes wall-clock milliseconds and wakes the device when the alarm
                    // fires.
                    am.set(AlarmManager.RTC_WAKEUP,
                            notificationList.get(0).dueDate,
                            pendingIntent);
            }
    }

    /**
     * Schedules a new notification for the earliest due date.
     * @param context app context
     */
    private static void scheduleNewNotifications(Context context) {
            // Default scheduling uses the ACTION_RUN alarm intent.
            scheduleNewNotifications(context, false);
    }

    /**
     * Create a new notification builder with common fields.
     *
     * @param context app context
     * @param priority notification priority
     * @param defaults notification defaults (lights, vibration)
     * @return the builder
     */
    private static NotificationCompat.Builder getNotificationBuilder(Context context, int priority,
                                                                     int defaults) {
            // setWhen(0) fixes the shown timestamp at zero rather than the posting time.
            return new NotificationCompat.Builder(context)
                    .setWhen(0)
                    .setSmallIcon(R.drawable.ic_notification_small)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.ic_launcher))
                    .setPriority(priority)
                    .setDefaults(defaults)
                    .setAutoCancel(true); // removes notification after it is tapped.
    }

    /**
     * Builds a single notification.
     *
     * @param context context
     * @param nm NotificationManager
     * @param builder NotificationCompat.Builder
     * @param n Notification to display
     */
    private static void buildNotification(Context context, NotificationManager nm,
                                          NotificationCompat.Builder builder, Notification n) {
            // Dismissing normally deletes the reminder through the ACTION_DELETE branch in
            // onReceive.
            Intent deleteIntent = new Intent(Intent.ACTION_DELETE);
            Intent openIntent = new Intent(
                    "com.kg.kgsolutions.prioritylist.VIEW_REMINDER_LIST"
            );
            Intent starting = new Intent(ACTION_STARTING);
            Intent doing = new Intent(ACTION_DOING);
            Intent done = new Intent(ACTION_DONE);
            // A nonzero repeat interval turns the dismiss action into ACTION_RESCHEDULE, so a
            // repeating reminder is moved forward instead of deleted.
            if (n.repeats != 0) {
                    deleteIntent.setAction(ACTION_RESCHEDULE);
                    deleteIntent.putExtra("noteRepeats", n.repeats);
                    deleteIntent.putExtra("noteDueDate", n.dueDate);
            }
            // Set whatever the action, since both the delete and reschedule branches read "_id".
            deleteIntent.putExtra("_id", n.id);
            openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            openIntent.putExtra("reminderid", n.id);
            // The list view receives the single reminder id and list type 1; the bundled
            // notification sends the same type with an id list.
            openIntent.putExtra("reminderlisttype", 1);
            starting.putExtra("_id", n.id);
            starting.putExtra("noteStarting", n.starting);
            doing.putExtra("_id", n.id);
            doing.putExtra("noteDoing", n.doing);
            // The done intent needs both ids: "noteId" to stamp completion on the note and "_id"
            // to remove the reminder's notifications.
            done.putExtra("noteId", n.noteId);
            done.putExtra("_id", n.id);

            // All PendingIntents share request code NOTIFY_ID; their actions differ, so each stays
            // separate, and FLAG_UPDATE_CURRENT refreshes its extras for the reminder being shown.
            PendingIntent openPendingIntent = PendingIntent.getActivity(context, NOTIFY_ID,
                    openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, NOTIFY_ID,
                    deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent startingPendingIntent = PendingIntent.getBroadcast(context, NOTIFY_ID,
                    starting, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent doingPendingIntent = PendingIntent.getBroadcast(context, NOTIFY_ID,
                    doing, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent donePendingIntent = PendingIntent.getBroadcast(context, NOTIFY_ID,
                    done, PendingIntent.FLAG_UPDATE_CURRENT);

            // Collapsed and expanded text share the form "list: note - details". For example, list
            // "Work", note "Call", details "at noon" gives "Work: Call - at noon".
            builder.setContentTitle(n.noteName)
                    .setContentText(n.listName + ": " + n.noteName + " - " + n.noteDeets)
                    .setStyle(
                            new NotificationCompat.BigTextStyle().bigText(
                                    n.listName + ": " + n.noteName + " - " + n.noteDeets)
                    )
                    .setTicker(context.getResources().getString(R.string.notification_ticker_text)
                            + " " + n.noteName)
                    .setContentIntent(openPendingIntent)
                    .setDeleteIntent(deletePendingIntent);
            /**
             * Add actions to notification
             */
            builder.addAction(
                    R.drawable.ic_stat_ic_notification_starting,
                    context.getResources().getString(R.string.notification_starting),
                    startingPendingIntent
            );
            // Button order in the notification is starting, doing, then done.
            builder.addAction(
                    R.drawable.ic_stat_ic_notification_doing,
                    context.getResources().getString(R.string.notification_doing),
                    doingPendingIntent
            );
            builder.addAction(
                    R.drawable.ic_action_accept,
                    context.getResources().getString(R.string.notification_done),
                    donePendingIntent);
            // Posting under NOTIFY_ID replaces any notification already shown by this receiver.
            nm.notify(NOTIFY_ID, builder.build());
    }

    /**
     * Builds a bundled notification from all reminders.
     *
     * @param context context
     * @param nm NotificationManager
     * @param builder NotificationCompat.Builder
     * @param allNotifIds ArrayList of reminder ids due
     */
    private static void buildBundledNotification(Context context, NotificationManager nm,
                                                 NotificationCompat.Builder builder,
                                                 ArrayList<Long> allNotifIds) {
            Intent deleteIntent = new Intent(Intent.ACTION_DELETE);
            Intent openIntent = new Intent(
                    "com.kg.kgsolutions.prioritylist.VIEW_REMINDER_LIST"
            );
            // The id list travels as a Serializable, which onReceive reads back with
            // getSerializable("reminderids") when the notification is dismissed.
            deleteIntent.putExtra("reminderids", allNotifIds);
            openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            openIntent.putExtra("reminderids", allNotifIds);
            openIntent.putExtra("reminderlisttype", 1);
            PendingIntent openPendingIntent = PendingIntent.getActivity(context, NOTIFY_ID,
                    openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, NOTIFY_ID,
                    deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The bundled notification has no action buttons, only open and dismiss intents that
            // carry every due reminder id.
            builder.setContentTitle(
                    context.getResources().getString(R.string.notification_tasks_due)
            )
                    .setContentText(
                            context.getResources().getString(R.string.notification_tasks_due)
                    )
                    .setTicker(
                            context.getResources().getString(
                                    R.string.notification_multiple_tasks_due
                            )
                    )
                    .setContentIntent(openPendingIntent)
                    .setDeleteIntent(deletePendingIntent)
                    .setNumber(notificationCount);
            // Same id as the single notification, so a bundle replaces a single one and the
            // reverse.
            nm.notify(NOTIFY_ID, builder.build());
    }

    /**
     * Public method for old/new schedules.
     * @param context calling context
     */
    public static void schedule(Context context) {
            // Defaults to the ACTION_RUN alarm action.
            schedule(context, false);
    }

    /**
     * Public method for old/new schedules.
     * @param context calling context
     * @param update set to true to use different action
     */
    public static void schedule(Context context, boolean update) {
            // Same show-then-schedule order as the end of onReceive, but nothing is cancelled
            // first, so a shown notification is only replaced when reminders are due.
            showOldNotifications(context);
            scheduleNewNotifications(context, update);
    }
}
