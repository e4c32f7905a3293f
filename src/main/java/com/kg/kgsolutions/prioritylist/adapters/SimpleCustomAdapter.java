package com.kg.kgsolutions.prioritylist.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kg.kgsolutions.prioritylist.R;

public class SimpleCustomAdapter extends SimpleCursorAdapter {
	private LayoutInflater mInflater;
	
	private SharedPreferences prefs;
	/**
	 * Static, so every instance of this adapter shares one selection. -1 matches no row, because
	 * cursor positions start at 0.
	 */
	private static int selected = -1;
	private int colour_high = 0;
	private int colour_med = 0;
	private int colour_low = 0;
	private int colour_daily = 0;
	private int colour_weekly = 0;
	private int colour_monthly = 0;
	private int colour_yearly = 0;
	private Resources res;
	
	public SimpleCustomAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		
		mInflater = LayoutInflater.from(context);
		
		//The SharedPreferences object to retrieve the users preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		//get all the colours
		colour_high = prefs.getInt("high_priority_colour", context.getResources().getColor(R.color.note_colour_high));
		colour_med = prefs.getInt("med_priority_colour", context.getResources().getColor(R.color.note_colour_med));
		colour_low = prefs.getInt("low_priority_colour", context.getResources().getColor(R.color.note_colour_low));
		colour_daily = prefs.getInt("daily_priority_colour", context.getResources().getColor(R.color.note_colour_daily));
		colour_weekly = prefs.getInt("weekly_priority_colour", context.getResources().getColor(R.color.note_colour_weekly));
		colour_monthly = prefs.getInt("monthly_priority_colour", context.getResources().getColor(R.color.note_colour_monthly));
		colour_yearly = prefs.getInt("yearly_priority_colour", context.getResources().getColor(R.color.note_colour_yearly));
		
		//The resources to get strings
		res = context.getResources();
	}
	
	public void setSelected (int position) {
		selected = position;

		// Redraws only while an open cursor is attached, since binding rows reads from the cursor.
		if (getCursor() != null && !getCursor().isClosed())
			notifyDataSetChanged();
	}

	/**Makes a new view to hold the data pointed to by the cursor.
	 * @param context Interface to global information about an application environment of the current 
	 * context.
	 * @param cursor The cursor from which we get the data to bind to the view.
	 * @param parent The parent to which the new view will eventually be attached.
	 * @return The newly created view.
	 * @see ViewHolder
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		// Always inflates note_list_item_no_drag, whatever layout id was given to the constructor.
		View row = mInflater.inflate(R.layout.note_list_item_no_drag, parent, false);

		ViewHolder holder = new ViewHolder(row);

		// bindView reads the holder back from this tag instead of looking up the child views
		// again.
		row.setTag(holder);

		return row;
	}

	/**Binds all of the field in the passed in view to the values in the cursor.
	 * @param view the current view to set the values of the cursor on.
	 * @param context Interface to global information about an application environment of the current 
	 * context.
	 * @param cursor The cursor from which we get the data to bind to the view.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		//Get the view holder as we will need to set some data to the views we have created.
		ViewHolder holder = (ViewHolder) view.getTag();

		holder.note_name.setText(cursor.getString(cursor.getColumnIndex("noteName")));

		holder.note_deets.setText(cursor.getString(cursor.getColumnIndex("noteDeets")));

		int note_rank = cursor.getInt(cursor.getColumnIndex("noteRank"));

		// Ranks 0 to 6 map to high, med, low, daily, weekly, monthly and yearly. Any other rank
		// leaves the text and colour this recycled view showed for its previous row.
		if (note_rank == 0){
			holder.note_priority.setText(res.getString(R.string.priority_high));
			holder.note_colour.setBackgroundColor(colour_high);
		}
		else if (note_rank == 1){
			holder.note_priority.setText(res.getString(R.string.priority_med));
			holder.note_colour.setBackgroundColor(colour_med);
		}
		else if (note_rank == 2){
			holder.note_priority.setText(res.getString(R.string.priority_low));
			holder.note_colour.setBackgroundColor(colour_low);
		}
		else if (note_rank == 3){
			holder.note_priority.setText(res.getString(R.string.priority_daily));
			holder.note_colour.setBackgroundColor(colour_daily);
		}
		else if (note_rank == 4){
			holder.note_priority.setText(res.getString(R.string.priority_weekly));
			holder.note_colour.setBackgroundColor(colour_weekly);
		}
		else if (note_rank == 5){
			holder.note_priority.setText(res.getString(R.string.priority_monthly));
			holder.note_colour.setBackgroundColor(colour_monthly);
		}
		else if (note_rank == 6){
			holder.note_priority.setText(res.getString(R.string.priority_yearly));
			holder.note_colour.setBackgroundColor(colour_yearly);
		}

		// Both branches are needed because a recycled view may still show the overlay from another
		// row. bindView is called with the cursor already moved to this row.
		if (selected == cursor.getPosition()) {
			holder.selectedOverlay.setVisibility(View.VISIBLE);
		} else {
			holder.selectedOverlay.setVisibility(View.GONE);
		}
	}

	/**A view holder to hold the fields of the note_list_item_no_drag file and their information.
	 * This allows us to quickly update/access any of the fields.
	 */
	private static class ViewHolder {
		TextView note_name;
		TextView note_deets;
		TextView note_priority;
		View note_colour;
		View selectedOverlay;

		private ViewHolder (View v){
			note_name = (TextView) v.findViewById(R.id.noteName);
			note_deets = (TextView) v.findViewById(R.id.noteDetails);
			note_priority = (TextView) v.findViewById(R.id.notePriority);
			note_colour = v.findViewById(R.id.note_colour);

			selectedOverlay = v.findViewById(R.id.selected_note_overlay);
		}
	}
}
