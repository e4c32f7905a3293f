package com.kg.kgsolutions.prioritylist.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.kg.kgsolutions.prioritylist.R;
import com.kg.kgsolutions.prioritylist.reminders.Notification;
import com.kg.kgsolutions.prioritylist.reminders.OnAlarmReceiver;
import com.kg.kgsolutions.prioritylist.utils.AppUtils;
import com.kg.kgsolutions.prioritylist.utils.CustomToast;

import java.util.Calendar;

/**
 * Groups reminders under time headings and shows snooze buttons on rows whose due time has passed.
 */
public class ReminderSectionAdapter extends SectionedCursorAdapter {

	// Used to read the note colours from the preferences.
	private SharedPreferences prefs;
	// Used to get resources from the string value.
	private Resources res;
	
	private Context mContext;

	// Strings to represent time groups
	private static final String TODAY = "Today";
	private static final String TOMORROW = "Tomorrow";
	private static final String THIS_WEEK = "This Week";
	private static final String NEXT_WEEK = "Next Week";
	private static final String THIS_MONTH = "This Month";
	private static final String NEXT_MONTH = "Next Month";
	private static final String OTHER = "Other";
	private static final String DUE = "Due";

	// Note priority colours
	private int colour_high = 0;
	private int colour_med = 0;
	private int colour_low = 0;
	private int colour_daily = 0;
	private int colour_weekly = 0;
	private int colour_monthly = 0;
	private int colour_yearly = 0;

	// Main constructor.
	public ReminderSectionAdapter(Context context, Cursor c) {
		super(context, c, 0);

		mContext = context;
		
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// User-chosen colours are read once, with resource colours as the fallback. A later
		// preference change needs a new adapter.
		colour_high = prefs.getInt("high_priority_colour", context.getResources().getColor(R.color.note_colour_high));
		colour_med = prefs.getInt("med_priority_colour", context.getResources().getColor(R.color.note_colour_med));
		colour_low = prefs.getInt("low_priority_colour", context.getResources().getColor(R.color.note_colour_low));
		colour_daily = prefs.getInt("daily_priority_colour", context.getResources().getColor(R.color.note_colour_daily));
		colour_weekly = prefs.getInt("weekly_priority_colour", context.getResources().getColor(R.color.note_colour_weekly));
		colour_monthly = prefs.getInt("monthly_priority_colour", context.getResources().getColor(R.color.note_colour_monthly));
		colour_yearly = prefs.getInt("yearly_priority_colour", context.getResources().getColor(R.color.note_colour_yearly));

		res = mContext.getResources();

	}

	//
	// Required methods.
	//

	// Used to create the strings used to categorise reminders into time
	// periods.
	@Override
	protected Object getSectionFromCursor(Cursor cursor) {

		// String to represent the time.
		String headerTitle = "";

		// Get date from the database.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("noteDueDate")));
		long noteDueDate = c.getTimeInMillis();

		// Create if statements to group the due dates by the time period as
		// above.
		if (System.currentTimeMillis() > noteDueDate) {
			
			// The checks run in order and the first match wins, so anything already past due goes
			// under Due before any date range is tried.
			headerTitle = DUE;
			
		} else if (c.get(Calendar.DAY_OF_YEAR) == getCal().get(Calendar.DAY_OF_YEAR)
				&& c.get(Calendar.YEAR) == getCal().get(Calendar.YEAR)) {
			
			headerTitle = TODAY;
			
		} else if ((getTomorrowDate() <= noteDueDate) && (noteDueDate < getDayAfterTomorrowDate())) {
			
			headerTitle = TOMORROW;
			
		} else if ((noteDueDate > getTomorrowDate()) && (noteDueDate < getThisWeekDate())) {
			
			headerTitle = THIS_WEEK;
			
		} else if ((noteDueDate >= getThisWeekDate()) && (noteDueDate < getWeekAfterNextWeekDate())) {
			
			headerTitle = NEXT_WEEK;
			
		} else if (getCal().get(Calendar.MONTH) == c.get(Calendar.MONTH)
				&& getCal().get(Calendar.YEAR) == c.get(Calendar.YEAR)) {
			
			headerTitle = THIS_MONTH;
			
		} else if ((noteDueDate > getCal().get(Calendar.MONTH)) && (noteDueDate < getMonthAfterNextMonthDate())) {
			
			headerTitle = NEXT_MONTH;
			
		} else if (noteDueDate >= getMonthAfterNextMonthDate()) {
			
			headerTitle = OTHER;
			
		}

		// Stays an empty string when no branch matches.
		return (headerTitle);

	}

	// Create the header views.
	@Override
	protected View newSectionView(Context context, Object item,
			ViewGroup parent) {

		// The header layout's root must be a TextView, because bindSectionView casts it to one.
		return (getLayoutInflater().inflate(R.layout.reminder_note_list_item_header, parent, false));

	}

	// Bind the header views.
	@Override
	protected void bindSectionView(View convertView, Context context,
			int position, Object item) {

		((TextView) convertView).setText(String.valueOf(item));

	}

	// Used to create new item views and set the view holder pattern.
	@Override
	protected View newItemView(Context context, Cursor cursor, ViewGroup parent) {

		// Inflate the list item layout.
		View row = getLayoutInflater().inflate(R.layout.reminder_note_list_item, parent, false);

		ViewHolder holder;
		
		// Both branches build the same holder. Button visibility is set in bindItemView, because
		// recycled rows can change between due and not due.
		if (isTaskDue(cursor)) {
			holder = new ViewHolder(row, true);
		} else {
			holder = new ViewHolder(row, false);
		}

		// Sets the tag ID to access the views via the view holder pattern.
		row.setTag(holder);

		return (row);
	}

	// Used to bind the correct values to the correct views
	@Override
	protected void bindItemView(View convertView, Context context, int position, Cursor cursor) {

		ViewHolder holder = (ViewHolder) convertView.getTag();
		
		// Add the note name to the view items.

		holder.note_name.setText(cursor.getString(cursor.getColumnIndex("t_noteName")));
		holder.note_deets.setText(cursor.getString(cursor.getColumnIndex("t_noteDeets")));
		// The tag keeps the row position, so the click listener can fetch this row's cursor with
		// getItem.
		holder.startingButton.setTag(position);
		holder.doingButton.setTag(position);
		
		if (isTaskDue(cursor)) {
			
			holder.startingButton.setVisibility(View.VISIBLE);
			holder.doingButton.setVisibility(View.VISIBLE);
			holder.startingButton.setOnClickListener(snoozeButtonListener);
			holder.doingButton.setOnClickListener(snoozeButtonListener);
			
		} else {
			
			// Hiding the buttons is needed because a recycled row may have shown them.
			holder.startingButton.setVisibility(View.GONE);
			holder.doingButton.setVisibility(View.GONE);
			
		}
		
		// Ranks 0 to 6 are mapped. Any other value leaves the text and colour from the recycled
		// row.
		int note_rank = cursor.getInt(cursor.getColumnIndex("t_noteRank"));
		// Check the priority ID and set the colour based on the matching
		// priority colour.
		if (note_rank == 0) {
			holder.note_priority.setText(res.getString(R.string.priority_high));
			holder.note_colour.setBackgroundColor(colour_high);
		} else if (note_rank == 1) {
			holder.note_priority.setText(res.getString(R.string.priority_med));
			holder.note_colour.setBackgroundColor(colour_med);
		} else if (note_rank == 2) {
			holder.note_priority.setText(res.getString(R.string.priority_low));
			holder.note_colour.setBackgroundColor(colour_low);
		} else if (note_rank == 3) {
			holder.note_priority.setText(res.getString(R.string.priority_daily));
			holder.note_colour.setBackgroundColor(colour_daily);
		} else if (note_rank == 4) {
			holder.note_priority.setText(res.getString(R.string.priority_weekly));
			holder.note_colour.setBackgroundColor(colour_weekly);
		} else if (note_rank == 5) {
			holder.note_priority.setText(res.getString(R.string.priority_monthly));
			holder.note_colour.setBackgroundColor(colour_monthly);
		} else if (note_rank == 6) {
			holder.note_priority.setText(res.getString(R.string.priority_yearly));
			holder.note_colour.setBackgroundColor(colour_yearly);
		}

		// Formats and adds the date to the list item.
		String dateTime = DateUtils
				.formatDateTime(context, cursor.getLong(cursor
						.getColumnIndex("noteDueDate")), DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE);
		holder.note_due_date.setText(dateTime);

	}

	//
	// View holder pattern.
	//
	
	// View holder pattern used to hold references to the views. This avoids
	// expensive findViewByIds.
	private class ViewHolder {
		
		TextView note_name;
		TextView note_deets;
		TextView note_priority;
		View note_colour;
		TextView note_due_date;
		ImageButton startingButton;
		ImageButton doingButton;

		private ViewHolder(View v, boolean isDue) {
			
			note_name = (TextView) v.findViewById(R.id.noteName);
			note_deets = (TextView) v.findViewById(R.id.noteDetails);
			note_priority = (TextView) v.findViewById(R.id.notePriority);
			note_colour = v.findViewById(R.id.note_colour);
			note_due_date = (TextView) v.findViewById(R.id.noteDueDate);
			startingButton = (ImageButton) v.findViewById(R.id.started_button);
			doingButton = (ImageButton) v.findViewById(R.id.doing_button);
			
		}

	}

	
	//
	// Other methods.
	//

	private boolean isTaskDue(Cursor c) {

		// A null cursor counts as not due.
		boolean due = false;
		Calendar cal = Calendar.getInstance();

		if (c != null) {

			cal.setTimeInMillis(c.getLong(c.getColumnIndex("noteDueDate")));

			if (System.currentTimeMillis() > cal.getTimeInMillis()) {
				due = true;
			} else {
				due = false;
			}

		}

		return (due);

	}

	private Calendar getCal() {

		return Calendar.getInstance();

	}

	private long getTomorrowDate() {

		Calendar c;
		c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		c.add(Calendar.DAY_OF_YEAR, 1);

		return startOfDay(c);

	}

	private long getDayAfterTomorrowDate() {

		Calendar c;
		c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		c.add(Calendar.DAY_OF_YEAR, 2);

		return startOfDay(c);

	}

	private long getThisWeekDate() {

		Calendar c;
		c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());

		Calendar c2;
		c2 = Calendar.getInstance();
		c2.setTimeInMillis(System.currentTimeMillis());
		c2.add(Calendar.WEEK_OF_YEAR, 1);

		while (c.get(Calendar.WEEK_OF_YEAR) != c2.get(Calendar.WEEK_OF_YEAR)) {

			// Increment the day.
			c.add(Calendar.DAY_OF_YEAR, 1);

		}

		// Walks forward a day at a time from now until the week number reaches next week. This
		// gives the turn from the current week to the next.
		return startOfDay(c);

	}

	private long getWeekAfterNextWeekDate() {

		Calendar c;
		c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());

		Calendar c2;
		c2 = Calendar.getInstance();
		c2.setTimeInMillis(System.currentTimeMillis());
		c2.add(Calendar.WEEK_OF_YEAR, 2);

		while (c.get(Calendar.WEEK_OF_YEAR) != c2.get(Calendar.WEEK_OF_YEAR)) {

			// Increment the day.
			c.add(Calendar.DAY_OF_YEAR, 1);

		}

		// Same walk as getThisWeekDate, but two weeks ahead, giving the turn after next week.
		return startOfDay(c);

	}

	private long getMonthAfterNextMonthDate() {

		Calendar c;
		c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());

		Calendar c2;
		c2 = Calendar.getInstance();
		c2.setTimeInMillis(System.currentTimeMillis());
		c2.add(Calendar.MONTH, 2);

		while (c.get(Calendar.MONTH) != c2.get(Calendar.MONTH)) {

			// Increment the day.
			c.add(Calendar.DAY_OF_YEAR, 1);

		}

		// Stops on the first day of the month after next, giving the turn after next month.
		return startOfDay(c);

	}

	// Midnight at the start of the day that c falls on.
	private static long startOfDay(Calendar c) {

		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);

		return c.getTimeInMillis();

	}

	private void snoozeTask(long id, long snoozeMillis) {

		Calendar cal = Calendar.getInstance();
		// The snooze runs from now, not from the old due time. Zeroing the seconds makes the alarm
		// fall on a whole minute.
		cal.setTimeInMillis(cal.getTimeInMillis() + snoozeMillis);
		
		cal.set(Calendar.SECOND, 0);
		
		CustomToast.makeText(mContext, AppUtils.buildNotificationSnoozeText(mContext, cal, R.string.reminder_starting_toast), Toast.LENGTH_LONG).show();
		
		Notification.setSnoozeTime(mContext, id, cal.getTimeInMillis());
		
		// Alarms are rescheduled after the new snooze time is stored, so that it takes effect.
		OnAlarmReceiver.schedule(mContext, true);
		
	}
	
	private View.OnClickListener snoozeButtonListener = new View.OnClickListener() {
	
		@Override
		public void onClick(View v) {
			
			switch (v.getId()) {
			
				case R.id.started_button:
					
					// getItem returns the cursor moved to the tapped row. The started button
					// snoozes by noteStarting and the doing button by noteDoing.
					Cursor c = (Cursor)getItem((Integer) v.getTag());
					snoozeTask(c.getLong(c.getColumnIndex("_id")),
							c.getLong(c.getColumnIndex("noteStarting")));
					// Makes the list redraw, so the row shows its new state.
					notifyDataSetInvalidated();
					
					break;
					
				case R.id.doing_button:
					
					Cursor c2 = (Cursor)getItem((Integer) v.getTag());
					snoozeTask(c2.getLong(c2.getColumnIndex("_id")),
							c2.getLong(c2.getColumnIndex("noteDoing")));
					notifyDataSetInvalidated();
					
					break;	
					
			}
			
		}
		
	};

}
