/*
 * Models one reminder row and wraps the content-provider calls that insert, update, delete, snooze
 * and reschedule reminders, re-arming the alarm through OnAlarmReceiver (cancel, then schedule)
 * when asked. Instances are built from cursors over the reminder-with-note-info URI, whose columns
 * FIELDS lists: the reminder columns first, then the note columns prefixed "t_", then the list
 * columns prefixed "l_". Static queries return reminders due at or before now, or after now.
 * rescheduleNotification moves a repeating reminder to the next weekday set in its bit mask, or
 * deletes it. The async helpers write on an AsyncTask.
 */
package com.kg.kgsolutions.prioritylist.reminders;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.kg.kgsolutions.prioritylist.database.DatabaseHelper;
import com.kg.kgsolutions.prioritylist.database.NoteContentProvider;
import com.kg.kgsolutions.prioritylist.utils.Loggy;
import com.kg.kgsolutions.prioritylist.views.WeekDaysView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Notification {

	public static final String LIST_PREFIX = "l_";
	public static final String TASK_PREFIX = "t_";
	/**
	 * Order matters because the cursor constructor reads the first six columns by position.
	 * joinArray skips null arrays, but prefixArray needs non-null input.
	 */
	public static final String[] FIELDS = joinArray(DatabaseHelper.allReminderColumns,
			prefixArray(TASK_PREFIX, DatabaseHelper.allNoteColumns),
			prefixArray(LIST_PREFIX, DatabaseHelper.allNotesInListColumns));
	/**
	 * An id of -1 means the row has no known database id yet. update calls need id set, either
	 * from insert or from a cursor.
	 */
	public long id = -1, noteId = -1, dueDate = 0, repeats = 0, starting = 0, doing = 0, listId = -1;
	public String noteName = "", noteDeets ="", listName = "";

	public Notification(final long noteId) {
		this.noteId = noteId;
	}

	/**
	 * The cursor must already sit on a row, and columns 0 to 5 are read by position in this order.
	 */
	public Notification(final Cursor cursor) {
		id = cursor.getLong(0);
		noteId = cursor.getLong(1);
		dueDate = cursor.getLong(2);
		repeats = cursor.getLong(3);
		starting = cursor.getLong(4);
		doing = cursor.getLong(5);

		// More than seven columns is taken to mean the joined layout, and only then are the
		// prefixed names looked up. getColumnIndex returns -1 for a missing name.
		if (cursor.getColumnCount() > 7) {
			listName = cursor.getString(cursor.getColumnIndex(Notification.LIST_PREFIX + "noteListTitle"));
			listId = cursor.getLong(cursor.getColumnIndex(Notification.LIST_PREFIX + "_id"));
			noteName = cursor.getString(cursor.getColumnIndex(Notification.TASK_PREFIX + "noteName"));
			noteDeets = cursor.getString(cursor.getColumnIndex(Notification.TASK_PREFIX + "noteDeets"));
		}
	}

	/**
	 * Returns 1 if the write matched or created a row and 0 otherwise. When asked, it re-arms the
	 * alarm in both cases.
	 */
	public int saveNotification(final Context context, final ContentValues cv, final boolean update, final boolean needsAlarm) {
		int result = 0;

		if (update) {
			result = updateNotification(context, cv);
		} else {
			result = insertNotification(context, cv);
		}

		if (needsAlarm) {
			OnAlarmReceiver.cancelNotification(context);
			OnAlarmReceiver.schedule(context);
		}
		return result;
	}

	public int insertNotification(final Context context, final ContentValues cv) {
		int result = 0;
		final Uri uri = context.getContentResolver().insert(NoteContentProvider.CONTENT_URI_REMINDER, cv);
		if (uri != null) {
			// The new row id is the URI's last path segment, and parseLong throws if that segment
			// is not numeric.
			id = Long.parseLong(uri.getLastPathSegment());
			result += 1;
		}
		return result;
	}

	public int updateNotification(final Context context, final ContentValues cv) {
		int result = 0;

		// Rows are matched on this.id, so an id of -1 matches nothing and returns 0.
		if (context.getContentResolver()
				.update(NoteContentProvider.CONTENT_URI_REMINDER,
						cv,
						"_id = ?",
						new String[]{String.valueOf(id)}) >= 1) {
			result += 1;
		}
		return result;
	}

	/**
	 * Returns 1 if any row was deleted and 0 otherwise, not a count. For example, ids {4, 9} where
	 * only 4 exists gives a total of 1 and returns 1. An empty values array throws on values[0].
	 */
	public static int deleteNotification(final Context context, final boolean needsAlarm, final Long... values) {
		int result = 0;
		int total = 0;
		if (values.length > 1) {
			for (final Long value : values) {
				total +=  context.getContentResolver()
						.delete(NoteContentProvider.CONTENT_URI_REMINDER,
								"_id = ?",
								new String[]{String.valueOf(value)});
			}
		} else {
			total = context.getContentResolver()
					.delete(NoteContentProvider.CONTENT_URI_REMINDER,
							"_id = ?",
							new String[]{String.valueOf(values[0])});
		}

		// The alarm is re-armed only when something was actually deleted.
		if (total >= 1) {
			result += 1;
			if (needsAlarm) {
				OnAlarmReceiver.cancelNotification(context);
				OnAlarmReceiver.schedule(context);
			}
		}
		return result;
	}

	public void asyncSaveNotification(final Context context, final boolean needsAlarm) {
		// Only repeats and due date are written, and the row is addressed by appending id to the
		// URI rather than by a where clause. onPostExecute runs after the write, so the
		// rescheduled alarm sees the new due date.
		final AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				final ContentValues cv = new ContentValues();
				cv.put("noteRepeats", repeats);
				cv.put("noteDueDate", dueDate);

				context.getContentResolver()
						.update(NoteContentProvider.CONTENT_URI_REMINDER.buildUpon().appendPath(String.valueOf(id)).build(),
								cv,
								null,
								null);

				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				if (needsAlarm) {
					OnAlarmReceiver.cancelNotification(context);
					OnAlarmReceiver.schedule(context);
				}
			}
		};
		asyncTask.execute();
	}

	public static void asyncRemoveNotifications(final Context context, final Long... notificationIds) {
		// Deletes each id in turn and never touches the alarm.
		final AsyncTask<Long, Void, Void> asyncTask = new AsyncTask<Long, Void, Void>() {
			@Override
			protected Void doInBackground(Long... params) {
				for (final Long id : params) {
					Loggy.debugLog("id: " + id);
					context.getContentResolver()
							.delete(NoteContentProvider.CONTENT_URI_REMINDER,
									"_id = ?",
									new String[]{String.valueOf(id)});
				}
				return null;
			}
		};
		asyncTask.execute(notificationIds);
	}

	//From Current Time
	public static List<Notification> getNotificationsRelativeToTime(final Context context, final boolean before) {
		// "before" includes the current millisecond, and "after" is strictly later.
		final String whereClause = "noteDueDate" + (before ? " <= ?" : " > ?");
		final String selectionArgs[] = new String[]{ String.valueOf(System.currentTimeMillis()) };
		return getNotificationsByTask(context, whereClause, selectionArgs);
	}

	public static List<Notification> getNotificationsByTask(final Context context, final String whereClause, final String[] selectionArgs) {
		final List<Notification> notifications = new ArrayList<Notification>();
		// A null projection returns every column of the joined URI, which gives the layout the
		// cursor constructor expects.
		final Cursor cursor = context.getContentResolver()
				.query(NoteContentProvider.CONTENT_URI_REMINDER_WITH_NOTE_INFO,
						null,
						whereClause,
						selectionArgs,
						null);
		if (cursor != null) {
			if (!cursor.isClosed()) {
				// On an empty cursor moveToFirst fails and isAfterLast is already true, so no rows
				// are added.
				cursor.moveToFirst();
				while(!cursor.isAfterLast()){
					notifications.add(new Notification(cursor));
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return notifications;
	}

	public static void setSnoozeTime(final Context context, final long notificationId,
	                                 final long snoozeTimeTillAlarm) {
		// Only the due date changes, and the alarm is not re-armed here.
		final ContentValues cv = new ContentValues();
		cv.put("noteDueDate", snoozeTimeTillAlarm);

		context.getContentResolver()
				.update(NoteContentProvider.CONTENT_URI_REMINDER,
						cv,
						"_id = ?",
						new String[]{String.valueOf(notificationId)});
	}

	//Maps a Calendar day of week to its bit flag in the repeats mask
	private static boolean repeatsOnDay(final int day, final long noteRepeats) {
		// Any day outside SUNDAY to SATURDAY maps to flag 0 and so returns false.
		boolean result = true;

		final int dayFlag;
		switch (day) {
			case Calendar.MONDAY:
				dayFlag = WeekDaysView.mon;
				break;
			case Calendar.TUESDAY:
				dayFlag = WeekDaysView.tue;
				break;
			case Calendar.WEDNESDAY:
				dayFlag = WeekDaysView.wed;
				break;
			case Calendar.THURSDAY:
				dayFlag = WeekDaysView.thu;
				break;
			case Calendar.FRIDAY:
				dayFlag = WeekDaysView.fri;
				break;
			case Calendar.SATURDAY:
				dayFlag = WeekDaysView.sat;
				break;
			case Calendar.SUNDAY:
				dayFlag = WeekDaysView.sun;
				break;
			default:
				dayFlag = 0;
				break;
		}

		Loggy.debugLog("dayFlag: " + Integer.toBinaryString(dayFlag) + " - repeats: " + Long.toBinaryString(noteRepeats) + " - &: " + (dayFlag & noteRepeats) + " - return: " + (0L < (dayFlag & noteRepeats)));

		// A day counts only if its flag shares at least one set bit with the mask.
		if (0L >= (dayFlag & noteRepeats)) {
			result = false;
		}

		return result;
	}

	public static void rescheduleNotification(final Context context, final long noteRepeats, final long dueDate,
	                                          final long notificationId) {
		// Keeps the reminder's hour and minute but takes the date, seconds and milliseconds from
		// now. For example, a 09:30 reminder checked at 10:00 on Tuesday starts from index 1, so
		// Wednesday 09:30 is the first day tested.
		final ContentValues cv = new ContentValues();

		final Calendar calStart = Calendar.getInstance();
		calStart.setTimeInMillis(dueDate);
		final Calendar calcToEval = Calendar.getInstance();
		final long currentTime = calcToEval.getTimeInMillis();
		calcToEval.set(Calendar.HOUR_OF_DAY, calStart.get(Calendar.HOUR_OF_DAY));
		calcToEval.set(Calendar.MINUTE, calStart.get(Calendar.MINUTE));

		boolean repeated = false;
		// Index 0 tests today only while today's copy of the reminder time is still ahead. The
		// loop covers today plus seven days, or just the next seven days.
		int startingIndex = (currentTime < calcToEval.getTimeInMillis()) ? 0 : 1;
		for (int i = startingIndex; i <= 7; i++) {
			// Each pass after index 0 moves one day ahead before testing, so index 0 tests today.
			if (i > 0) {
				// Adds a fixed 86,400,000 ms, which fits in an int.
				calcToEval.setTimeInMillis(calcToEval.getTimeInMillis() + (1000 * 60 * 60 * 24) );
			}
			if (repeatsOnDay(calcToEval.get(Calendar.DAY_OF_WEEK), noteRepeats)) {
				repeated = true;
				cv.put("noteDueDate", calcToEval.getTimeInMillis());
				context.getContentResolver().update(NoteContentProvider.CONTENT_URI_REMINDER,
						cv, "_id = ?", new String[]{String.valueOf(notificationId)});
				break;
			}
		}

		// If no more days left to remind, then delete.
		if (!repeated) {
			context.getContentResolver()
					.delete(NoteContentProvider.CONTENT_URI_REMINDER,
							"_id = ?",
							new String[]{String.valueOf(notificationId)});
		}
	}

	/**
	 * Null arrays are skipped, and the others are concatenated in argument order.
	 */
	private static String[] joinArray(final String[]... args) {
		List<String> list = new ArrayList<String>();
		for (final String [] arg : args) {
			if (arg != null) {
				for (final String value : arg) {
					list.add(value);
				}
			}
		}
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Builds a same-length array of prefixed names. For example, prefix "t_" and "noteName" gives
	 * "t_noteName".
	 */
	public static String[] prefixArray(final String prefix, final String[] array){
		String[] result = new String[array.length];
		for(int i = 0; i < array.length; i++){
			result[i] = prefix + array[i];
		}
		return result;
	}
}
