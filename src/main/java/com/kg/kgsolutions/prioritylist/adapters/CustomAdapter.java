/*
 * Shows notes in a drag-sort list from a cursor ordered by rank and subrank, where separator rows
 * (subrank 0, noteName "Sep") act as headers between ranks. getItemViewType classifies each row
 * and leaves the shared cursor mMCursor on it; getView then fills either a separator or a note row
 * from that cursor, with colours from preferences, strike-through for completed notes and an
 * overlay for selected ones. A drop goes through commitChanges, which reads the dragged note and
 * its new neighbours, rewrites subranks with shuffleFrom, shuffleTo and updateNote through the
 * content provider, and finally calls checkIfLastNote to tidy separators of the source rank. The
 * checkbox listener writes completion times to the provider and reports to the OnCheckBoxChecked
 * callback only for a selected row.
 */
package com.kg.kgsolutions.prioritylist.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.kg.kgsolutions.prioritylist.R;
import com.kg.kgsolutions.prioritylist.database.NoteContentProvider;
import com.kg.kgsolutions.prioritylist.utils.Loggy;
import com.mobeta.android.dslv.SimpleDragSortCursorAdapter;

import java.util.List;

public class CustomAdapter extends SimpleDragSortCursorAdapter {

	/**
	 * STATE_HEADER and STATE_ITEM are the view type ids returned by getItemViewType; getView
	 * chooses the separator layout or the note layout from them.
	 */
	private static final int STATE_HEADER = 0;
	private static final int STATE_ITEM = 1;
	/**
	 * Returned by getViewTypeCount, so the ListView keeps two recycle pools; it has to match the
	 * number of distinct values getItemViewType can return.
	 */
	private static final int STATE_COUNT = 2;
	/**
	 * Stored as noteName on separator rows by insertPriorityLine; commitChanges compares neighbour
	 * names against it to tell a separator from a note.
	 */
	public static final String SEPERATOR = "Sep";

	/**
	 * Written by mapContainsKey whenever it finds a key, and read by the checkbox listener
	 * straight after such a call.
	 */
	private int selectedPos;

	private Context mContext;
	OnCheckBoxChecked mOnCheckboxCheckedListener;

	/**
	 * Static, so every adapter instance shares one selection map until selectedPos replaces it.
	 * Keys are list positions; values are compared with the row's noteInList in getView.
	 */
	private static SparseIntArray mSelected = new SparseIntArray();

	/**
	 * getItemViewType sets this to the cursor returned by getItem for the row, and getView,
	 * commitChanges and the shuffle methods read and move it, so any call that repositions it
	 * changes what the next read sees.
	 */
	private Cursor mMCursor;
	private LayoutInflater inflater;
	private Resources res;

	private int colour_high = 0;
	private int colour_med = 0;
	private int colour_low = 0;
	private int colour_daily = 0;
	private int colour_weekly = 0;
	private int colour_monthly = 0;
	private int colour_yearly = 0;
	private SharedPreferences prefs;
	/**
	 * Completion time of the row getView last bound; 0 or less means not completed, matching what
	 * the checkbox listener writes.
	 */
	private long noteCompletedMillis = -1;

	/**
	 * Colours are read once here from the default SharedPreferences, falling back to the colour
	 * resources, so later preference changes show only in a newly built adapter.
	 */
	public CustomAdapter(Context context, int layout, Cursor c, String[] from,
			int[] to, int flags, OnCheckBoxChecked onCheckBoxListener) {
		super(context, layout, c, from, to, flags);
		mContext = context;
		inflater = LayoutInflater.from(mContext);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		colour_high = prefs.getInt("high_priority_colour", context.getResources().getColor(R.color.note_colour_high));
		colour_med = prefs.getInt("med_priority_colour", context.getResources().getColor(R.color.note_colour_med));
		colour_low = prefs.getInt("low_priority_colour", context.getResources().getColor(R.color.note_colour_low));
		colour_daily = prefs.getInt("daily_priority_colour", context.getResources().getColor(R.color.note_colour_daily));
		colour_weekly = prefs.getInt("weekly_priority_colour", context.getResources().getColor(R.color.note_colour_weekly));
		colour_monthly = prefs.getInt("monthly_priority_colour", context.getResources().getColor(R.color.note_colour_monthly));
		colour_yearly = prefs.getInt("yearly_priority_colour", context.getResources().getColor(R.color.note_colour_yearly));
		mOnCheckboxCheckedListener = onCheckBoxListener;
		res = context.getResources();
	}

	@Override
	public void drop(int from, int to) {
		// super.drop records the new order in the drag-sort mapping first; the database is written
		// only when the position changed, so dropping a row back in place costs no writes.
		super.drop(from, to);
		if (from != to) {
			Loggy.debugLog("mFrom: " + from + " - mTo: " + to + " - get(mFrom): "
					 +getListPosition(from)+" - get(mTo): "+ getListPosition(to));
			commitChanges(from, to);
		}
	}

	/**
	 * Logs name, rank and subrank of the rows at the four given positions, then branches on drag
	 * direction to shuffleNoteUp or shuffleNoteDown.
	 */
	private void commitChangess(int from, int to, int listFrom, int listTo) {
		Cursor c = (Cursor) getItem(from);
		Loggy.warningLog("FROM: " +c.getString(c.getColumnIndex("noteName"))+" - "+c.getString(c.getColumnIndex("noteRank"))+" - "+c.getString(c.getColumnIndex("noteSubrank")));
		Cursor d = (Cursor) getItem(to);
		Loggy.warningLog("TO: " +d.getString(d.getColumnIndex("noteName"))+" - "+d.getString(d.getColumnIndex("noteRank"))+" - "+d.getString(d.getColumnIndex("noteSubrank")));
		Cursor e = (Cursor) getItem(listFrom);
		Loggy.warningLog("GET LIST FROM: " +e.getString(e.getColumnIndex("noteName"))+" - "+e.getString(e.getColumnIndex("noteRank"))+" - "+e.getString(e.getColumnIndex("noteSubrank")));
		Cursor f = (Cursor) getItem(listTo);
		Loggy.warningLog("GET LIST TO: " +f.getString(f.getColumnIndex("noteName"))+" - "+f.getString(f.getColumnIndex("noteRank"))+" - "+f.getString(f.getColumnIndex("noteSubrank")));
		
		if (from > to) {
			shuffleNoteUp(from, to);
		} else {
			shuffleNoteDown(from, to);
		}
	}

	private void shuffleNoteDown(int from, int to) {
	}

	private void shuffleNoteUp(int from, int to) {
	}

	/**
	 * Returns every row of one rank in one list, the separator row included since subrank is not
	 * filtered; the caller owns the cursor and must close it, as getCursorCount does.
	 */
	public Cursor checkNotesInRankAndList(Context context, int _rank, int _noteList) {
		return context.getContentResolver().query(
				NoteContentProvider.CONTENT_URI_NOTE, new String[] {
						"_id",
						"noteRank",
						"noteSubrank",
						"noteName" },
						"noteInList = ? AND noteRank = ?",
								new String[] { String.valueOf(_noteList), String.valueOf(_rank) }, null);
	}

	// Closes the cursor once counted, as fixupPriorityLines only needs its count.
	public int getCursorCount(Cursor cursor) {
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * The lookup first means this method adds at most one separator per rank and list: a second
	 * call for the same rank finds the existing subrank-0 row and inserts nothing.
	 */
	public void insertPriorityLine(Context context, long _rank, int _noteInList) {
		final Cursor c = mContext.getContentResolver().query(
				NoteContentProvider.CONTENT_URI_NOTE,
				null,
				"noteInList = ? AND noteRank = ? AND noteSubrank = ?",
				new String[] { String.valueOf(_noteInList), String.valueOf(_rank),
						String.valueOf(0) }, null);
		if (c.getCount() == 0) {
			ContentValues cv = new ContentValues();
			cv.put("noteName", SEPERATOR);
			cv.put("noteRank", _rank);
			cv.put("noteSubrank", 0);
			cv.put("noteInList", _noteInList);
			context.getContentResolver().insert(NoteContentProvider.CONTENT_URI_NOTE, cv);
		}
		c.close();
	}

	/**
	 * Removes only the separator row of that rank in that list; note rows have subranks above 0
	 * and are not matched.
	 */
	public void deletePriorityLine(Context context, long _rank, int _noteInList) {
		context.getContentResolver().delete(
				NoteContentProvider.CONTENT_URI_NOTE,
				"noteInList = ? AND noteRank = ? AND noteSubrank = ?",
				new String[] { String.valueOf(_noteInList),String.valueOf(_rank), String.valueOf(0) });
	}

	/**
	 * Repairs separators around the rank at index pos of the two lists, depending on how many rows
	 * (separator included) that rank holds in that list. A count of 0 or 1 triggers a walk over
	 * neighbouring ranks, bounded by 0 and 6; counts above 1 leave everything as it is. With
	 * delete set, separators are removed; otherwise they are inserted.
	 */
	public void fixupPriorityLines(Context context, List<Integer> _rank, List<Integer> _noteList, boolean delete, int pos) {
		int currentRankCount = getCursorCount(checkNotesInRankAndList(
				context, _rank.get(pos), _noteList.get(pos))); // check if
														// there are any other
														// notes in this
														// rank and this list
														// note is displayed
														// on or not
		if (currentRankCount == 0) {
			// no other notes in rank so get next rank's number
			int nextRank = _rank.get(pos) + 1;
			// Walks upward from rank+1. With delete set, the first rank holding any row loses its
			// separator, e.g. rank 2 emptied, rank 3 empty, rank 4 populated removes rank 4's
			// separator. Without delete nothing is written and the walk ends once nextRank reaches
			// 6.
			boolean test = true;
			while (test) {
				int nextRankCount = getCursorCount(checkNotesInRankAndList(
						context, nextRank, _noteList.get(pos))); // get the next pririty line
																			// rank and check if there are
																			// any notes
				if (nextRankCount >= 1 && delete) { // at least one note in next rank
												// so delete priority line
					deletePriorityLine(context, nextRank, _noteList.get(pos));
					return;
				} else if (nextRank >= 6) {
					return;
				}
				nextRank++;
			}
		} else if (currentRankCount == 1) {
			// A count of 1 means this rank holds one row. With delete set, its separator is
			// removed up front, before either walk.
			boolean stepBackward = true;
			boolean stepForward = true;
			int prevRank = _rank.get(pos) - 1;
			int nextRank = _rank.get(pos) + 1;
			// there is only one note in current priority line so delete this
			// priority line
			if(delete){
				deletePriorityLine(context, _rank.get(pos), _noteList.get(pos));
			}
			// Looks downward for the nearest lower rank with rows, stopping after rank 0; when one
			// is found, this rank's separator is deleted or inserted so that it divides the two
			// ranks.
			if (prevRank >= 0) {
				while (stepBackward) {
					int prevRankCount = getCursorCount(checkNotesInRankAndList(
							context, prevRank, _noteList.get(pos)));
					if (prevRankCount >= 1) {
						// we found one so place insert seperator line above
						if(delete){
							deletePriorityLine(context, _rank.get(pos), _noteList.get(pos));
						} else{
						insertPriorityLine(context, _rank.get(pos), _noteList.get(pos));
						}
						// end while loop
						break;
					}

					if (prevRank != 0) {

						prevRank--;
					} else {
						// end while loop
						break;
					}
				}
			}

			// Looks upward, up to rank 6, for the nearest higher rank with rows; without delete
			// the separator goes in above that rank, e.g. rank 3 with rank 5 next populated
			// inserts a separator for rank 5.
			if (nextRank <= 6) {
				while (stepForward) {
					int nextRankCount = getCursorCount(checkNotesInRankAndList(
							context, nextRank, _noteList.get(pos)));
					if (nextRankCount >= 1) {
						// we found one so place insert seperator line above
						if(delete){
							deletePriorityLine(context, _rank.get(pos), _noteList.get(pos));
						} else{
						insertPriorityLine(context, nextRank, _noteList.get(pos));
						}
						// end while loop
						return;
					}

					if (nextRank != 6) {
						nextRank++;
					} else {
						// end while loop
						return;
					}
				}
			}
			return;
		}

	}

	/*
	 * getItemViewType(int) returns the type id for a given position in the list
	 * Each row should have one type id, and views of the same type should be
	 * similar enough that they can be recycled via the
	 * ListAdapter.getView(int, android.view.View, android.view.ViewGroup)
	 * methods.
	 */
	@Override
	public int getItemViewType(int position) {
		// getItem moves the adapter's cursor to this row; keeping it in mMCursor lets getView read
		// the same row without a second lookup, so getView has to call this first.
		mMCursor = (Cursor) getItem(position);

		int state = STATE_HEADER;

		// Without a noteName column the row stays a header. Otherwise subrank 0 with a rank above
		// 0 is a separator: rank 2 subrank 0 is a header, while rank 0 subrank 0 is drawn as an
		// item.
		if (mMCursor.getColumnIndex("noteName") != -1) {
			int rank = mMCursor.getInt(mMCursor.getColumnIndex("noteRank"));
			int subrank = mMCursor.getInt(mMCursor.getColumnIndex("noteSubrank"));

			if (subrank == 0 && rank != 0) {
				state = STATE_HEADER;
			} else {
				state = STATE_ITEM;
			}
		}

		return state;
	}

	/**
	 * Cached child views of a note row. Header rows get a holder whose fields are all null, which
	 * is why getView null-checks selectOverlay.
	 */
	static class ViewHolder {
		public CheckBox note_completed;
		public TextView note_name;
		public TextView note_deets;
		public TextView note_priority;
		public View selectOverlay;
		public View note_colour;
	}

	@Override
	public int getViewTypeCount() {
		return STATE_COUNT;
	}

	// areAllItemsEnabled() returns whether all items in the list are
	// selectable
	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the ListView ask isEnabled for each row, which is what disables
		// the separator rows.
		return false;
	}

	// isEnabled(int) returns whether the item is selectable
	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != STATE_HEADER;
	}

	
	/**
	 * Swaps in the selection map and redraws only while a cursor is present and open.
	 */
	public void selectedPos(SparseIntArray selected) {
		mSelected = selected;
		if (getCursor() != null && !getCursor().isClosed()) {
			notifyDataSetChanged();
		}
	}

	// getView(int, View, ViewGroup) creates the row views
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		// This must run before mMCursor is read below, because it places the shared cursor on this
		// row.
		int type = getItemViewType(position);
		ViewHolder holder;

		if (row == null || row.getTag() instanceof ViewHolder) {
			holder = new ViewHolder();
			if (type == STATE_HEADER) {
				row = inflater.inflate(R.layout.note_list_item_seperator, parent, false);
			} else {
				row = inflater.inflate(R.layout.note_list_item, parent, false);
				holder.note_colour = row.findViewById(R.id.note_colour);
				holder.note_completed = (CheckBox) row.findViewById(R.id.noteCompletedCheckBox);
				holder.note_name = (TextView) row.findViewById(R.id.noteName);
				holder.note_deets = (TextView) row.findViewById(R.id.noteDetails);
				holder.note_priority = (TextView) row.findViewById(R.id.notePriority);
				holder.selectOverlay = row.findViewById(R.id.selected_note_overlay);
				// The row's list position is stored on the checkbox so that the single shared
				// click listener can find the row's cursor through getItem.
				holder.note_completed.setOnClickListener(onCheckBoxListener);
				holder.note_completed.setTag(position);

			}
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}
		// Stays -1 for header rows, so a header never matches a selection value.
		int noteList = -1;
		if (type == STATE_ITEM) {

			if (mMCursor.getColumnIndex("noteName") != -1) {
				String note_name = mMCursor.getString(mMCursor.getColumnIndex("noteName"));
				String note_deets = mMCursor.getString(mMCursor.getColumnIndex("noteDeets"));
				int note_rank = mMCursor.getInt(mMCursor.getColumnIndex("noteRank"));
				noteCompletedMillis = mMCursor.getLong(mMCursor
						.getColumnIndex("noteCompleted"));
				noteList = mMCursor.getInt(mMCursor.getColumnIndex("noteInList"));

				holder.note_name.setText(note_name);
				holder.note_deets.setText(note_deets);

				// Ranks 0 to 6 map to the seven priority labels and the colours loaded in the
				// constructor; any other rank leaves label and colour untouched by this code.
				if (note_rank == 0) {
					holder.note_priority.setText(res
							.getString(R.string.priority_high));
					holder.note_colour.setBackgroundColor(colour_high);
				} else if (note_rank == 1) {
					holder.note_priority.setText(res
							.getString(R.string.priority_med));
					holder.note_colour.setBackgroundColor(colour_med);
				} else if (note_rank == 2) {
					holder.note_priority.setText(res
							.getString(R.string.priority_low));
					holder.note_colour.setBackgroundColor(colour_low);
				} else if (note_rank == 3) {
					holder.note_priority.setText(res
							.getString(R.string.priority_daily));
					holder.note_colour.setBackgroundColor(colour_daily);
				} else if (note_rank == 4) {
					holder.note_priority.setText(res
							.getString(R.string.priority_weekly));
					holder.note_colour.setBackgroundColor(colour_weekly);
				} else if (note_rank == 5) {
					holder.note_priority.setText(res
							.getString(R.string.priority_monthly));
					holder.note_colour.setBackgroundColor(colour_monthly);
				} else if (note_rank == 6) {
					holder.note_priority.setText(res
							.getString(R.string.priority_yearly));
					holder.note_colour.setBackgroundColor(colour_yearly);
				}
			}

			// This path only adds the checked state and strike-through, so a box that is already
			// checked skips the lookup; clearing happens only in the click listener.
			if (!holder.note_completed.isChecked()) {
				checkCompletedNote(row, holder, noteCompletedMillis);
			}
		}

		Loggy.debugLog("name: " +mMCursor.getString(mMCursor.getColumnIndex("noteName"))+" - rank: "+mMCursor.getString(mMCursor.getColumnIndex("noteRank"))+" - subrank: "+mMCursor.getInt(mMCursor.getColumnIndex("noteSubrank")));

		// The overlay is shown only when the position is selected and its stored value equals this
		// row's list; mapContainsKey also records the position in selectedPos as a side effect.
		if (mapContainsKey(position)) {
			if (mSelected.get(position) == noteList) {
				holder.selectOverlay.setVisibility(View.VISIBLE);
			}
		} else {
			// Header holders have no overlay view.
			if (holder.selectOverlay != null) {
				holder.selectOverlay.setVisibility(View.GONE);
			}
		}

		return row;
	}

	/**
	 * Returns false when the map is null or lacks the key; a hit also overwrites selectedPos.
	 */
	private boolean mapContainsKey(int position) {
		boolean retVal = false;
		if (mSelected != null) {
			if (mSelected.indexOfKey(position) >= 0) {
				selectedPos = position;
				retVal = true;
			} else {
				retVal = false;
			}
		}
		return retVal;
	}

	/**
	 * A positive completion time marks the note done: overlay shown, all three texts struck
	 * through and the box checked.
	 */
	private void checkCompletedNote(View v, ViewHolder holder, long completedMillis) {
		View overlay = v.findViewById(R.id.completed_note_overlay);

		if (completedMillis > 0) {
			overlay.setVisibility(View.VISIBLE);
			holder.note_name.setPaintFlags(holder.note_name.getPaintFlags()
					| Paint.STRIKE_THRU_TEXT_FLAG);
			holder.note_deets.setPaintFlags(holder.note_deets.getPaintFlags()
					| Paint.STRIKE_THRU_TEXT_FLAG);
			holder.note_priority.setPaintFlags(holder.note_priority
					.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

			holder.note_completed.setChecked(true);
		}
	}

	/**
	 * Checking stores the current time in noteCompleted and unchecking stores 0, for the row found
	 * through the position tag; overlay and strike-through are changed on the clicked row directly
	 * instead of waiting for a rebind.
	 */
	private View.OnClickListener onCheckBoxListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The overlay and text views are searched for in the checkbox's parent, so the
			// checkbox has to sit directly in the row layout that holds them.
			View view = (View) v.getParent();
			View overlay = view.findViewById(R.id.completed_note_overlay);

			TextView noteName = (TextView) view.findViewById(R.id.noteName);
			TextView noteDeets = (TextView) view.findViewById(R.id.noteDetails);
			TextView notePriority = (TextView) view
					.findViewById(R.id.notePriority);
			long time = 0;

			if (((CheckBox) v).isChecked()) {
				Cursor c = (Cursor) getItem((Integer) v.getTag());
				time = System.currentTimeMillis();
				ContentValues cv = new ContentValues();
				cv.put("noteCompleted", System.currentTimeMillis());
				mContext.getContentResolver().update(NoteContentProvider.CONTENT_URI_NOTE, cv, "_id = ?", new String[]{String.valueOf(c.getLong(c.getColumnIndex("_id")))});
				overlay.setVisibility(View.VISIBLE);
				noteName.setPaintFlags(noteName.getPaintFlags()
						| Paint.STRIKE_THRU_TEXT_FLAG);
				noteDeets.setPaintFlags(noteDeets.getPaintFlags()
						| Paint.STRIKE_THRU_TEXT_FLAG);
				notePriority.setPaintFlags(notePriority.getPaintFlags()
						| Paint.STRIKE_THRU_TEXT_FLAG);
			} else {
				Cursor c = (Cursor) getItem((Integer) v.getTag());
				ContentValues cv = new ContentValues();
				cv.put("noteCompleted", 0);
				mContext.getContentResolver().update(NoteContentProvider.CONTENT_URI_NOTE, cv, "_id = ?", new String[]{String.valueOf(c.getLong(c.getColumnIndex("_id")))});
				overlay.setVisibility(View.GONE);
				noteName.setPaintFlags(noteName.getPaintFlags()
						& ~Paint.STRIKE_THRU_TEXT_FLAG);
				noteDeets.setPaintFlags(noteDeets.getPaintFlags()
						& ~Paint.STRIKE_THRU_TEXT_FLAG);
				notePriority.setPaintFlags(notePriority.getPaintFlags()
						& ~Paint.STRIKE_THRU_TEXT_FLAG);
			}
			// time stays 0 when the box was unchecked. Only the selected (open) note's box is
			// passed on, so ticking another row leaves the open note alone.
			if (mapContainsKey((Integer) v.getTag())) {
				mOnCheckboxCheckedListener.onCheckboxChecked(selectedPos, time);
			}
		}
	};

	/**
	 * Walks forward from shuffleFrom, lowering each matching note's subrank by one (updateNote
	 * mode 1) to close the gap a dragged note leaves. The walk ends at a subrank-0 row, at stopPos
	 * when stopAtSpecificPos is set, or at the end of the cursor.
	 */
	private void shuffleFrom(int shuffleFrom, boolean stopAtSpecificPos,
			int stopPos, boolean isRankNeeded, int rank, boolean moveFirst,
			boolean moveLast) {
		mMCursor.moveToPosition(shuffleFrom);

		boolean stillSameRank = true;
		while (stillSameRank) {
			// moveFirst steps before processing, so the start row, normally the dragged note, is
			// skipped; moveLast steps afterwards, so the start row is included.
			if (moveFirst) {
				if (!mMCursor.moveToNext())
					break;
			}
			Loggy.debugLog("note: " +mMCursor.getString(mMCursor.getColumnIndex("noteName")));	Loggy.debugLog("cursor pos: "+mMCursor.getPosition()+" - get(cursorPos): "+getListPosition(mMCursor.getPosition()));
					
			// With a rank, rows of other ranks are passed over without ending the walk, and only
			// this rank's subrank-0 row stops it; without a rank, any subrank-0 row stops it.
			if (isRankNeeded) {
				if (rank == mMCursor.getInt(mMCursor
						.getColumnIndex("noteRank"))) {
					if (mMCursor.getInt(mMCursor
							.getColumnIndex("noteSubrank")) != 0) {
						if (stopAtSpecificPos) {
							if (mMCursor.getPosition() != stopPos) { 
								Loggy.debugLog("within if: " + mMCursor.getString(mMCursor.getColumnIndex("noteName")));
								
								updateNote(
										mMCursor.getLong(mMCursor
												.getColumnIndex("_id")),
										mMCursor.getInt(mMCursor
												.getColumnIndex("noteRank")),
										mMCursor.getInt(mMCursor
												.getColumnIndex("noteSubrank")), 1);
							} else {
								stillSameRank = false;
							}
						} else {
							Loggy.debugLog("within if: " + mMCursor.getString(mMCursor.getColumnIndex("noteName")));
							updateNote(mMCursor.getLong(mMCursor
											.getColumnIndex("_id")),
									mMCursor.getInt(mMCursor
											.getColumnIndex("noteRank")),
									mMCursor.getInt(mMCursor.getColumnIndex("noteSubrank")),1);
						}
					} else {
						stillSameRank = false;
					}
				}
			} else {
				if (mMCursor.getInt(mMCursor
						.getColumnIndex("noteSubrank")) != 0) {
					if (stopAtSpecificPos) {
						if (mMCursor.getPosition() != stopPos) {
							Loggy.debugLog("within if: " + mMCursor.getString(mMCursor.getColumnIndex("noteName")));
							updateNote(
									mMCursor.getLong(mMCursor
											.getColumnIndex("_id")),
									mMCursor.getInt(mMCursor
											.getColumnIndex("noteRank")),
									mMCursor.getInt(mMCursor.getColumnIndex("noteSubrank")),1);
						} else {
							stillSameRank = false;
						}
					} else {
						Loggy.debugLog("within if: " + mMCursor.getString(mMCursor.getColumnIndex("noteName")));
						updateNote(mMCursor.getLong(mMCursor
										.getColumnIndex("_id")),
								mMCursor.getInt(mMCursor
										.getColumnIndex("noteRank")),
										mMCursor.getInt(mMCursor.getColumnIndex("noteSubrank")),1);
					}
				} else {
					stillSameRank = false;
				}
			}

			if (moveLast) {
				if (!mMCursor.moveToNext())
					break;
			}
		}
	}

	/**
	 * Walks forward from shuffleTo, raising each note of the given rank by one subrank (updateNote
	 * mode 0) to open a slot. It ends at the first row of another rank, at stopPos or at the
	 * cursor's end; subrank-0 rows of the rank are passed over.
	 */
	private void shuffleTo(int shuffleTo, boolean stopAtSpecificPos,
			int stopPos, int rank, boolean moveFirst, boolean moveLast) {

		mMCursor.moveToPosition(shuffleTo);

		boolean stillSameRank = true;

		while (stillSameRank) {
			if (moveFirst) {
				if (!mMCursor.moveToNext())
					break;
			}
			Loggy.debugLog("note: " + mMCursor.getString(mMCursor.getColumnIndex("noteName")));
			if (rank == mMCursor.getInt(mMCursor
					.getColumnIndex("noteRank"))) {
				if (mMCursor.getInt(mMCursor.getColumnIndex("noteSubrank")) != 0) {
					if (stopAtSpecificPos) {
						if (mMCursor.getPosition() != stopPos) {
							Loggy.debugLog("within if: " + mMCursor.getString(mMCursor.getColumnIndex("noteName")));
							updateNote(mMCursor.getLong(mMCursor
											.getColumnIndex("_id")),
									mMCursor.getInt(mMCursor
											.getColumnIndex("noteRank")),
									mMCursor.getInt(mMCursor.getColumnIndex("noteSubrank")), 0);
						} else {
							stillSameRank = false;
						}
					} else {
						Loggy.debugLog("within if: " + mMCursor.getString(mMCursor.getColumnIndex("noteName")));
						updateNote(mMCursor.getLong(mMCursor
										.getColumnIndex("_id")),
								mMCursor.getInt(mMCursor
										.getColumnIndex("noteRank")),
								mMCursor.getInt(mMCursor.getColumnIndex("noteSubrank")), 0);
					}
				}
			} else {
				stillSameRank = false;

			}

			if (moveLast) {
				if (!mMCursor.moveToNext())
					break;
			}
		}
	}

	// changeSubrank: 0 = increment the subrank, 1 = decrement it, 2 = store it as given
	private void updateNote(long _id, int _rank, int _subrank, int changeSubrank) {
		ContentValues cv = new ContentValues();
		cv.put("noteRank", _rank);
		if (changeSubrank == 0) {
			cv.put("noteSubrank", _subrank + 1);
		} else if (changeSubrank == 1) {
			cv.put("noteSubrank", _subrank - 1);
		} else if (changeSubrank == 2) {
			cv.put("noteSubrank", _subrank);
	
		}

		// Rank is written in every mode; the row is addressed by appending its id to the content
		// URI, so no selection is needed.
		mContext.getContentResolver().update(
				NoteContentProvider.CONTENT_URI_NOTE.buildUpon().appendPath(String.valueOf(_id)).build(), cv, null, null);
	}

	/**
	 * Works out the dragged note's new rank and subrank from its new neighbours and renumbers the
	 * rows affected. Cursor positions are read directly, so the dragged note is still found at
	 * mFrom.
	 */
	private void commitChanges(int mFrom, int mTo) {
		boolean movingUp = false;
		boolean movingDown = false;
		int aboveTo = 0;
		int belowTo = 0;
		mMCursor.moveToPosition(mFrom);
		// Moving up, the row now at mTo is pushed below the note, so the upper neighbour is mTo-1;
		// moving down, the row at mTo ends up above it. For example 5→2 gives above 1, below 2,
		// and 2→5 gives above 5, below 6.
		if (mFrom > mTo) {
			aboveTo = mTo - 1;
			belowTo = mTo;
			movingUp = true;
		} else {
			aboveTo = mTo;
			belowTo = mTo + 1;
			movingDown = true;
		}
		
		Loggy.debugLog("aboveTo: " + aboveTo + " - belowTo: "+ belowTo);

		Loggy.debugLog("moved note: " + mMCursor.getString(mMCursor.getColumnIndex("noteName")) +" - moved rank: "+mMCursor.getString(mMCursor.getColumnIndex("noteRank")) +" - moved subrank: " + mMCursor.getString(mMCursor.getColumnIndex("noteSubrank")));
		
		// Id, rank and list of the dragged note are read here, before the cursor moves away to the
		// neighbours.
		long id = mMCursor.getLong(mMCursor
				.getColumnIndex("_id"));

		int aboveRank = 0;
		int aboveSubrank = 0;
		int belowRank = 0;

		int movedNoteRank = mMCursor.getInt(mMCursor
				.getColumnIndex("noteRank"));
		int movedNoteList = mMCursor.getInt(mMCursor.getColumnIndex("noteInList"));

		int aboveIsNote = 0;
		int belowIsNote = 0;

		// A failed move (position -1 or past the end) leaves that side marked as not a note;
		// separators are recognised by name.
		if (mMCursor.moveToPosition(aboveTo)) {
			String name = mMCursor.getString(mMCursor.getColumnIndex("noteName"));
			
			if (name.equals(SEPERATOR)) {
				Loggy.debugLog("above is header");
			} else {
				Loggy.debugLog("above note: " + mMCursor.getString(mMCursor.getColumnIndex("noteName")));
				aboveRank = mMCursor.getInt(mMCursor
						.getColumnIndex("noteRank"));
				aboveSubrank = mMCursor.getInt(mMCursor
						.getColumnIndex("noteSubrank"));
				aboveIsNote = 1;
			}
		} else {
			Loggy.debugLog("nothing above!");
		}

		if (mMCursor.moveToPosition(belowTo)) {
			String name = mMCursor.getString(mMCursor.getColumnIndex("noteName"));
			
			if (name.equals(SEPERATOR)) {
				Loggy.debugLog("below is header");
			} else {
				Loggy.debugLog("below note: " + mMCursor.getString(mMCursor.getColumnIndex("noteName")));

				belowRank = mMCursor.getInt(mMCursor
						.getColumnIndex("noteRank"));
				belowIsNote = 1;
			}
		} else {
			Loggy.debugLog( "nothing below!");
		}
		if (aboveIsNote != 0 && belowIsNote != 0) {
			// both sides are notes
			Loggy.debugLog("above and below are notes");

			// Moving up inside one rank, e.g. A1, B2, C3, D4 at positions 1 to 4 with D dragged to
			// 2: the above note is A, so newSubrank is 2; shuffleTo raises B to 3 and C to 4,
			// stopping at position 4, then D gets 2.
			if (movedNoteRank == aboveRank) {
				Loggy.debugLog("note is within same rank");

				if (movingUp) {
					Loggy.debugLog("note moved up!");
					int newSubrank = aboveSubrank + 1;
					shuffleTo(belowTo, true, mFrom, aboveRank, false, true);
					updateNote(id, aboveRank, newSubrank, 2);

				} else if (movingDown) {
					// Moving down inside one rank, e.g. B at position 2 dragged below C at 3:
					// newSubrank is C's 3; shuffleFrom skips B, lowers C to 2 and stops at belowTo
					// 4, then B gets 3.
					Loggy.debugLog("note moved down!");
					int newSubrank = aboveSubrank;
					belowRank = aboveRank;
					boolean isRankNeeded = true;
					shuffleFrom(mFrom, true, belowTo, isRankNeeded, belowRank, true, false);
					updateNote(id, aboveRank, newSubrank, 2);
				}
			} else {
				// Across ranks, shuffleFrom without a rank closes the gap in the source rank up to
				// its next separator. The note then takes aboveSubrank+1 in the above note's rank,
				// and shuffleTo raises that rank's following rows, stopping at mFrom when moving
				// up.
				Loggy.debugLog("note is in another rank");
				if (movingUp) {
					Loggy.debugLog("note moved up!");
					int newSubrank = aboveSubrank + 1;
					int ignoredRank = 0;
					boolean isRankNeeded = false;
					shuffleFrom(mFrom, false, 0, isRankNeeded, ignoredRank, true,false);
					updateNote(id, aboveRank, newSubrank, 2);
					shuffleTo(belowTo, true, mFrom, aboveRank, false, true);
				} else if (movingDown) {
					Loggy.debugLog("note moved down!");
					int newSubrank = aboveSubrank + 1;
					int ignoredRank = 0;
					boolean isRankNeeded = false;
					shuffleFrom(mFrom, false, 0, isRankNeeded, ignoredRank, true,false);
					updateNote(id, aboveRank, newSubrank, 2);
					shuffleTo(belowTo, false, 0, aboveRank, false, true);
				}
			}
		} else if (aboveIsNote != 0 && belowIsNote == 0) {
			// above is a note and below is null or a header
			Loggy.debugLog("above is a note and below is a header");

			// Within one rank, rows from mFrom+1 onward are lowered and the note takes the above
			// note's old subrank: A1, B2, C3 with A dragged below C gives B1, C2, A3.
			if (movedNoteRank == aboveRank) {
				Loggy.debugLog("note is within same rank");

				if (movingDown) {
					Loggy.debugLog("note moved down!");
					int newSubrank = aboveSubrank;
					boolean isRankNeeded = true;
					shuffleFrom(mFrom + 1, false, 0, isRankNeeded, aboveRank,
							false, true);
					updateNote(id, aboveRank, newSubrank, 2);
				} 

			} else {
				Loggy.debugLog("note is in another rank");
				// Below is a separator or nothing, so the note becomes the last of the above
				// note's rank at aboveSubrank+1 after the source gap is closed; no rows of that
				// rank follow, so shuffleTo is not needed.
				if (movingUp) {
					Loggy.debugLog("note moved up!");
					int newSubrank = aboveSubrank + 1;
					boolean isRankNeeded = false;
					shuffleFrom(mFrom, false, 0, isRankNeeded, 0, true, false);
					updateNote(id, aboveRank, newSubrank, 2);
				}  else if (movingDown) {
					Loggy.debugLog("note moved down!");
					int newSubrank = aboveSubrank + 1;
					boolean isRankNeeded = false;
					shuffleFrom(mFrom, false, 0, isRankNeeded, 0, true, false);
					updateNote(id, aboveRank, newSubrank, 2);
				}
			}

		} else if (aboveIsNote == 0 && belowIsNote != 0) {
			// note is below header
			Loggy.debugLog("above is a header and below is a note");
			
			// Above is a separator, so the note becomes subrank 1 of the rank below it; rows from
			// belowTo onward are raised by one, stopping at mFrom when moving up.
			if (movedNoteRank == belowRank) {
				Loggy.debugLog("note is within same rank");
				if (movingUp) {
					Loggy.debugLog("note moved up!");
					int newSubrank = 1;
					shuffleTo(belowTo, true, mFrom, belowRank, false, true);
					updateNote(id, belowRank, newSubrank, 2);
				}

			} else {
				Loggy.debugLog("note is in another rank");
				if (movingUp) {
					Loggy.debugLog("note moved up!");
					int newSubrank = 1;
					shuffleFrom(mFrom, false, 0, false, 0, true, false);
					updateNote(id, belowRank, newSubrank, 2);
					shuffleTo(belowTo, true, mFrom, belowRank, false, true);
				} else if (movingDown) {
					Loggy.debugLog("note moved down!");
					int newSubrank = 1;
					shuffleFrom(mFrom, false, 0, false, 0, true, false);
					updateNote(id, belowRank, newSubrank, 2);
					shuffleTo(belowTo, false, 0, belowRank, false, true);
				}
			}
		}
		
		// the rank the note was dragged from
		checkIfLastNote(movedNoteRank, movedNoteList);
	}

	/**
	 * Counts rows of this rank in the given list, separator rows included. If none are left, the
	 * separator of the first higher rank, up to 6, that has one is deleted. If exactly one row is
	 * left, this rank's own separator is deleted.
	 */
	public void checkIfLastNote(int _rank, int _noteInList) {

Loggy.warningLog("check if last note - rank: " +_rank);
		Cursor cursor = mContext.getContentResolver().query(
				NoteContentProvider.CONTENT_URI_NOTE,
				new String[] { "_id",
						"noteRank",
						"noteSubrank" },
				"noteRank = ? AND noteInList = ?",
				new String[] { String.valueOf(_rank), String.valueOf(_noteInList) }, null);
		int count = cursor.getCount();
		cursor.close();
		Loggy.warningLog("count: " +count);
		if (count == 0) {
			// Example: rank 2 emptied in list 1, rank 3 has no separator and rank 4 has one; rank
			// 4's separator is deleted and the return leaves ranks 5 and 6 untouched.
			for (int i = _rank + 1; i <= 6; i++) {

				Cursor c = mContext.getContentResolver().query(
						NoteContentProvider.CONTENT_URI_NOTE,
						new String[] { "noteName",
								"noteRank",
								"noteSubrank" },
						"noteRank = ? AND noteSubrank = ? AND noteInList = ?",
						new String[] { String.valueOf(i), String.valueOf(0), String.valueOf(_noteInList) },
						null);
				// moveToFirst places the cursor on the first row so getInt can read it; with no
				// rows the count test fails first and getInt is not reached.
				c.moveToFirst();
				Loggy.warningLog("c: " +c.getCount());
				Loggy.warningLog(DatabaseUtils.dumpCursorToString(c));
				if (c.getCount() >= 1 && c.getInt(c
								.getColumnIndex("noteSubrank")) == 0) {
					c.close();
					mContext.getContentResolver().delete(
							NoteContentProvider.CONTENT_URI_NOTE,
							"noteRank = ? AND noteSubrank = ? AND noteInList = ?",
							new String[] { String.valueOf(i), String.valueOf(0), String.valueOf(_noteInList) });

					return;
				}
				c.close();
			}

		} else if (count == 1) {
			mContext.getContentResolver().delete(
					NoteContentProvider.CONTENT_URI_NOTE,
					"noteRank = ? AND noteSubrank = ? AND noteInList = ?",
					new String[] { String.valueOf(_rank), String.valueOf(0), String.valueOf(_noteInList) });
		}

	}

	/**
	 * Called by the checkbox listener with selectedPos and the completion time, which is 0 when
	 * the box was unchecked.
	 */
	public interface OnCheckBoxChecked {
		public void onCheckboxChecked(int pos, long time);
	}
}
