/*
 * Shows the other note lists and moves one or more notes into the list the user taps. The
 * arguments hold one nested bundle per note. On each resume, onResume copies those bundles into
 * four parallel lists, where index i of each list describes the same note. It then restarts a
 * loader that fills the adapter with every list except the first note's. A tap runs, per note,
 * shuffleFrom on the source rows, shuffleTo on the target rows, the row update and two
 * fixupPriorityLines calls. After that it notifies the listener and cancels the dialog. onCreate
 * must run before onResume, because it creates the lists and the adapter.
 */
package com.kg.kgsolutions.prioritylist.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.kg.kgsolutions.prioritylist.R;
import com.kg.kgsolutions.prioritylist.database.DatabaseHelper;
import com.kg.kgsolutions.prioritylist.database.NoteContentProvider;
import com.kg.kgsolutions.prioritylist.utils.OnDialogConfirmed;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists every note list except the one the first note passed is in. Tapping a list
 * moves each note passed in the arguments into that list.
 */
public class DialogMoveNoteFragment extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	
	//Constants
	private final static int DIALOG_MOVE_NOTE_LOADER_ID = 9098;
	/**
	 * Tag under which show adds this dialog to the FragmentManager.
	 */
	private static final String FRAG_TAG = "dialogmovenotefragment";
	
	//Member variables
	OnDialogConfirmed listener;
	/**
	 * Parallel to noteRank, noteSubrank and noteInList. All four are filled in the key order of
	 * the arguments bundle.
	 */
	private List<Long> noteId;
	private List<Integer> noteRank;
	private List<Integer> noteSubrank;
	private List<Integer> noteInList;
	/**
	 * Shows each row's noteListTitle in text1 and gets its cursor from the loader.
	 */
	private SimpleCursorAdapter adapter;
	private LoaderManager.LoaderCallbacks<Cursor> mCallBacks;
	
	/**
	 * Use this method to show DialogMoveNoteFragment
	 */
	public static void showDialog(FragmentManager fm, Context context, Bundle b, OnDialogConfirmed listener) {
		// A null b gives an empty argument bundle. Otherwise each entry of b must be a nested note
		// bundle with the keys read in onResume.
		DialogMoveNoteFragment d = new DialogMoveNoteFragment();
		d.setListener(listener);
		Bundle args = new Bundle();
		if(b != null) {
			args.putAll(b);
		}
		d.setArguments(args);
		
		d.show(fm, FRAG_TAG);
	}

	@Override
	public void setListener(OnDialogConfirmed listener) {
		this.listener = listener;
	}

	@Override
	public int getIcon() {
	    return R.drawable.ic_action_move_list;
	}

	@Override
	public int getTitle() {
		return R.string.dialog_move_note;
	}

	@Override
	public int getMessage() {
		return NONE;
	}

	@Override
	public int getDialogView() {
		return R.layout.fragment_listview;
	}

	@Override
	public int getPositiveButtonText() {
		return NONE;
	}

	@Override
	public int getNeutralButtonText() {
		return NONE;
	}

	@Override
	public void onConfirmClick() {
		//Not needed
	}

	@Override
	public void onCancelClick() {
		this.getDialog().cancel();
	}

	@Override
	public void onNeutralClick() {
		//Not needed
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // Built with no cursor, so the list stays empty until onLoadFinished swaps one in.
	    adapter = new SimpleCursorAdapter(this.getActivity(), android.R.layout.simple_list_item_1, null, new String[] {"noteListTitle"}, new int[] {android.R.id.text1}, 0);
	    noteId = new ArrayList<Long>();
	    noteRank = new ArrayList<Integer>();
	    noteSubrank = new ArrayList<Integer>();
	    noteInList = new ArrayList<Integer>();
	}
	
	@Override
	public void onResume() {
	    super.onResume();

	    // restartLoader below passes this as its callbacks, so this must be set first.
	    mCallBacks = this;
	    setListViewAdapter(adapter);
	    Bundle args = this.getArguments();
	    if(args != null) {
	    	// Every argument key must map to a nested Bundle. If a key holds anything else,
	    	// getBundle returns null here. The lists are refilled on every resume.
	    	noteId.clear();
	    	noteRank.clear();
	    	noteSubrank.clear();
	    	noteInList.clear();
	    	for(String key : args.keySet()) {
	    		noteId.add(args.getBundle(key).getLong("_id"));
	    		noteRank.add(args.getBundle(key).getInt("noteRank"));
    			noteSubrank.add(args.getBundle(key).getInt("noteSubrank"));
    			noteInList.add(args.getBundle(key).getInt("noteInList"));
	    	}
		    // onCreateLoader leaves out the list of the first note read above.
		    this.getActivity().getSupportLoaderManager().restartLoader(DIALOG_MOVE_NOTE_LOADER_ID, args, mCallBacks);
	    }
	    // When getListView returns null, no click listener is attached and taps move nothing.
	    ListView list = getListView();
	    if(list != null) {
	    	list.setOnItemClickListener(onNoteListClickListener);
	    }
	}

	private AdapterView.OnItemClickListener onNoteListClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The adapter returns its cursor moved to the tapped row, so the _id read next is the
			// target list's id.
			Cursor c = (Cursor) adapter.getItem(position);
			int listId = c.getInt(c.getColumnIndex("_id"));
			// One entry per note, each holding the target list id. The second fixupPriorityLines
			// call then sees the target list at every index i.
			List<Integer> selectedNoteInList = new ArrayList<Integer>();
			for(int i = 0; i < noteInList.size(); i++) {
				selectedNoteInList.add(listId);
			}
			
			// Example: a note with rank 2 going to list 8. Rows in list 8 with rank 2 and a
			// nonzero subrank gain 1, and then the note becomes subrank 1 there. The target query
			// repeats for every note, so earlier moves are seen by later ones.
			for(int i = 0; i < noteId.size(); i++){
				//Shuffle first
				shuffleFrom(getActivity(),
							getNotesFromListWithRank(noteInList, noteRank, i),
							noteRank.get(i),
							noteSubrank.get(i));
				//Then shuffle the target list
				shuffleTo(getActivity(),
						  getNotesFromListWithRank(
								  c.getLong(c.getColumnIndex("_id")), noteRank, i),
						  noteRank.get(i),
						  noteSubrank);
				//Move the note
				moveNoteToList(listId, noteId.get(i), i);
				//Finally, fix up the lines
				fixupPriorityLines(getActivity(), noteRank, noteInList, true, i);
				// false here and true above are the only difference between the source-side and
				// target-side calls.
				fixupPriorityLines(getActivity(), noteRank, selectedNoteInList, false, i);
			}
			
			// The dialog closes with or without a listener; the cursor belongs to the loader.
			if(listener != null){
				listener.onDialogConfirmed();
			}
			getDialog().cancel();
		}
	};
	
	/**
	 * Only the list and the subrank change; noteRank keeps its value. Subrank 1 matches the slot
	 * that shuffleTo freed.
	 */
	private void moveNoteToList(int listId, long noteId, int pos){
		ContentValues cv = new ContentValues();
		cv.put("noteSubrank", 1);
		cv.put("noteInList", listId);
		this.getActivity().getContentResolver().update(NoteContentProvider.CONTENT_URI_NOTE, cv, "_id = ?", new String[] {String.valueOf(noteId)});
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    // Drops the loader together with the dialog, so a later instance starts with a new one
	    // under the same id.
	    this.getActivity().getSupportLoaderManager().destroyLoader(DIALOG_MOVE_NOTE_LOADER_ID);
	}

	/**
	 * Rows in listId whose rank equals rank.get(pos), leaving out subrank 0. The caller closes the
	 * cursor.
	 */
	private Cursor getNotesFromListWithRank(long listId, List<Integer> rank, int pos){
		return this.getActivity().getContentResolver().query(NoteContentProvider.CONTENT_URI_NOTE, DatabaseHelper.allNoteColumns, "noteSubrank != ? AND " +
				   "noteInList = ? AND noteRank = ?", new String[] {String.valueOf(0),
																					   String.valueOf(listId),
																					   String.valueOf(rank.get(pos))}, null);
	}
	
	/**
	 * Adds one to the subrank of each row with a nonzero subrank whose rank equals _rank. For
	 * example, subrank 1 becomes 2. Closes the cursor.
	 */
	public void shuffleTo(final Context context, Cursor cursor, int _rank, List<Integer> _subrank){
    	// A null cursor is skipped. Each remaining row is checked for the _id column before its
    	// rank is read.
    	int pos = 0;
    	ContentValues cv = new ContentValues();
    	if(cursor != null){
    		cursor.moveToFirst();
    		while(!cursor.isAfterLast()){
    			if(cursor.getColumnIndex("_id") != -1){
    				if(cursor.getInt(cursor.getColumnIndex("noteRank")) == _rank){
    					if(cursor.getInt(cursor.getColumnIndex("noteSubrank")) != 0){
    						// cv is reused for every row. Its only key, noteSubrank, is
    						// overwritten each time. The update targets the row by its id appended
    						// to the URI, with no selection.
    						cv.put("noteSubrank", (cursor.getInt(cursor.getColumnIndex("noteSubrank")) + 1));
    						context.getContentResolver().update(NoteContentProvider.CONTENT_URI_NOTE.buildUpon().appendPath(
																String.valueOf(cursor.getLong(cursor.getColumnIndex("_id")))).build(),
																cv,
																null,
																null);
    					}
    				}
    			}
    			cursor.moveToNext();
    			pos++;
    		}
    		cursor.close();
    	}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Leaves out the list of the first note only, so noteInList must hold at least one entry
		// when the loader starts.
		return new CursorLoader(this.getActivity(), NoteContentProvider.CONTENT_URI_NOTE_LIST, DatabaseHelper.allNotesInListColumns, "_id != ?", new String[] {String.valueOf(noteInList.get(0))}, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		// swapCursor does not close the old cursor, because the loader owns its cursors and closes
		// them.
		adapter.swapCursor(c);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

}
