package com.kg.kgsolutions.prioritylist.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kg.kgsolutions.prioritylist.R;
import com.kg.kgsolutions.prioritylist.database.NoteContentProvider;
import com.mobeta.android.dslv.SimpleDragSortCursorAdapter;

@SuppressWarnings("deprecation")
public class ManageListsAdapter extends SimpleDragSortCursorAdapter {

	private LayoutInflater mInflater;
	private int mLayout;
	private Context mContext;
	private int selected = -1;
	
	public ManageListsAdapter(Context context, int layout, String[] from, int[] to) {
		
		// The cursor starts as null, so no rows show until one is swapped in. Flag 0 registers no
		// content observer, so the owner must supply fresh cursors.
		super(context, layout, null, from, to, 0);
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mLayout = layout;
		
	}
	
	public void selectedPos(int pos) {
		
		// Cursor positions start at 0, so -1 means that no row is highlighted.
		selected = pos;        
        // This only refreshes when there is a live cursor, because binding rows against a missing
        // or closed cursor would fail.
        if (getCursor() != null && !getCursor().isClosed()) {
        	notifyDataSetChanged();
        }      
		
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		// Create a holder view    
		View row = mInflater.inflate(mLayout, parent, false);
		ViewHolder holder = new ViewHolder();
		
		// Retrieve and store views
		holder.listName = (TextView) row.findViewById(R.id.manage_list_name);
		// The column index is looked up once per inflated row and kept in the holder. It throws if
		// the cursor has no noteListTitle column.
		holder.nameColumn = cursor.getColumnIndexOrThrow("noteListTitle");
		holder.selectOverlay = row.findViewById(R.id.selected_note_overlay);
		row.setTag(holder);
		
		return row;

	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		ViewHolder holder = (ViewHolder) view.getTag();
		
		// Populate the note list name
		if (cursor.getCount() > 0) {
			holder.listName.setText((cursor.getString(holder.nameColumn)));
		}
		
		// Hides and shows the selected note overlay
 		if (selected == cursor.getPosition()) {
			holder.selectOverlay.setVisibility(View.VISIBLE);
		} else if (holder.selectOverlay != null) {
			holder.selectOverlay.setVisibility(View.GONE);
		}
		
	}
	
	static class ViewHolder {

		public TextView listName;
		public View selectOverlay;
		int nameColumn;

	}
	
    @Override
    public void drop(int from, int to) {
    	
        // super.drop must run first, because it updates the position mapping that
        // persistListChanges reads through getListPosition.
        super.drop(from, to);
        persistListChanges();
        
    }

    /**
     * Sets the new order of the Note Lists after they've been dragged.
     */
    protected void persistListChanges() {
    	
    	Cursor c = getCursor();
    	ContentValues cv = new ContentValues(); 
    	// Rewinding to before the first row lets moveToNext visit row 0.
    	c.moveToPosition(-1);
    	
    	while (c.moveToNext()) {
    		
    		// This maps a cursor row to its displayed position, and only rows whose stored position
    		// differs are written, which also closes gaps left by deleted lists.
    		// Example: dragging row 0 to 2 gives cursor rows 0,1,2 the list positions 2,0,1, so
    		// all three are updated.
    		int listPos = getListPosition(c.getPosition());
    		
    		if (listPos != c.getInt(c.getColumnIndex("noteListPos"))) {

    			// The same ContentValues is reused; its only key is overwritten on each pass.
    			cv.put("noteListPos", listPos);
    			mContext.getContentResolver().update(NoteContentProvider.CONTENT_URI_NOTE_LIST, cv, "_id = ?",
    					new String[] { String.valueOf(c.getInt(c.getColumnIndex("_id")))});
    			
    		}
    		
    	}
    	
    }
    
}
