/*
 * Restores an archived or deleted note either to the list it was saved from or to another list
 * picked in a spinner. onCreate reads the note's fields from the arguments. onResume restarts a
 * loader for every other list and wires the two checkboxes and the spinner. onLoadFinished fills
 * the spinner and a title-to-id map. On confirm, subranks in the target list are shifted and the
 * note is inserted at subrank 1. Its row is then deleted from the archived or deleted table, and
 * the listener hears only of a successful insert.
 */
package com.kg.kgsolutions.prioritylist.fragments;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.kg.kgsolutions.prioritylist.R;
import com.kg.kgsolutions.prioritylist.database.DatabaseHelper;
import com.kg.kgsolutions.prioritylist.database.NoteContentProvider;
import com.kg.kgsolutions.prioritylist.utils.OnDialogConfirmed;

import java.util.Arrays;
import java.util.HashMap;

public class DialogRestoreNoteFragment extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<Cursor>, android.widget.AdapterView.OnItemSelectedListener {
	
	//Constants
	private static final String TAG = "dialogrestorenotefragment";
	/**
	 * Argument key holding the id of the note's row in its archive or deleted table.
	 */
	public final static String NOTE_ID = "noteid";
	private final static int LIST_TITLE_ID = 683;
	/**
	 * Key under which showDialog stores the type, read back in onCreate.
	 */
	private final static String TYPE_OF_NOTE = "type_of_note_to_restore";
	//Constants which define what type of note we are restoring
	public final static int TYPE_ARCHIVED = 1;
	public final static int TYPE_DELETED = 2;
	
	//Member variables
	OnDialogConfirmed listener;
	private LoaderManager.LoaderCallbacks<Cursor> mCallBack = null;
	private ArrayAdapter<String> spinnerAdapter;
	/**
	 * Maps list title to list id, filled by onLoadFinished. It is never cleared, so a repeated
	 * title keeps the last id loaded.
	 */
	private HashMap<String, Integer> listTitleIds;
	private TextView savedList;
	private CheckBox first;
	private CheckBox second;
	/**
	 * true means the spinner's list is used, and false means the saved list in listId.
	 */
	private boolean listSelected = false;
	/**
	 * Spinner position from onItemSelected; stays 0 until a selection arrives.
	 */
	private int selectedPos;
	/**
	 * Saved list from the _id argument. The loader leaves it out of the spinner.
	 */
	private long listId;
	private String listTitle;
	private int noteId;
    private String noteName;
    private String noteDeets;
    private int noteRank;
    private int typeOfNote;
	
	//Methods
	public static void showDialog(FragmentManager fm, int typeOfNote, Bundle args, OnDialogConfirmed listener) {
		// The type is written into the caller's own args bundle. A null args sets no arguments, so
		// every field in onCreate keeps its default.
		DialogRestoreNoteFragment frag = new DialogRestoreNoteFragment();
		frag.setListener(listener);
		if(args != null){
			args.putInt(TYPE_OF_NOTE, typeOfNote);
			frag.setArguments(args);
		}
		frag.show(fm, TAG);
	}
	
	@Override
	public void setListener(OnDialogConfirmed listener) {
		this.listener = listener;
	}

	@Override
	public int getIcon() {
		return R.drawable.ic_action_restore;
	}

	@Override
	public int getTitle() {
		return R.string.dialog_restore_note_title;
	}

	@Override
	public int getMessage() {
		return NONE;
	}

	@Override
	public int getDialogView() {
		return R.layout.dialog_restore_note;
	}

	@Override
	public int getPositiveButtonText() {
		return R.string.dialog_restore_note_confirm;
	}

	@Override
	public int getNeutralButtonText() {
		return NONE;
	}

	@Override
	public void onConfirmClick() {
		boolean restored;
		if(listSelected){
			// If the title is missing from listTitleIds, or the spinner holds no other list, the
			// note goes to list 0, which fails and leaves the note in place. Two lists with the
			// same title map to whichever id was loaded last.
			String title = selectedPos < spinnerAdapter.getCount() ? spinnerAdapter.getItem(selectedPos) : null;
			int noteInList = 0;
			if(listTitleIds.get(title) != null) {
				noteInList = listTitleIds.get(title);
			}
			restored = completeRestoration(buildContentValues(noteInList));
		} else {
			// The long id is narrowed to int to match buildContentValues.
			restored = completeRestoration(buildContentValues((int)listId));
		}
		
		if(restored && listener != null) {
			listener.onDialogConfirmed();
		}
	}
	
	/**
	 * Subrank 1 places the note first within its rank; shuffleTo has already moved the others
	 * down.
	 */
	private ContentValues buildContentValues(int listId){
		ContentValues cv = new ContentValues();
		cv.put("noteName", noteName);
		cv.put("noteDeets", noteDeets);
		cv.put("noteRank", noteRank);
		cv.put("noteSubrank", 1);
		cv.put("noteInList", listId);
		return cv;
	}
	
	/**
	 * Insert runs before delete. A typeOfNote other than TYPE_ARCHIVED or TYPE_DELETED inserts the
	 * note but leaves the source row in place. Returns false when nothing was inserted.
	 */
	private boolean completeRestoration(ContentValues cv){
		// Make room at subrank 1 of the note's rank in the target list.
		Cursor rank = getNotesFromListWithRank(cv.getAsInteger("noteInList"), noteRank);
		// Example: rows of this rank with subranks 1, 2, 3 become 2, 3, 4, which frees subrank 1.
		// This runs before the insert, so the shift stays even when the insert fails.
		shuffleTo(getActivity(), rank, noteRank, 1);
		rank.close();
		//Restore to the saved list; the insert fails (id -1) when that list no longer exists.
		if(ContentUris.parseId(this.getActivity().getContentResolver().insert(NoteContentProvider.CONTENT_URI_NOTE, cv)) == -1){
			return false;
		}
		// Single-element lists with index 0 pass this one note's rank and list, using the same
		// form the move dialog uses per note.
		fixupPriorityLines(getActivity(), Arrays.asList(noteRank), Arrays.asList(cv.getAsInteger("noteInList")), false, 0);
		if(typeOfNote == TYPE_ARCHIVED){
			//Delete from the archived table
			this.getActivity().getContentResolver().delete(NoteContentProvider.CONTENT_URI_ARCHIVED_NOTE,
												     "_id = ?",
												     new String[] {String.valueOf(noteId)});
		} else if(typeOfNote == TYPE_DELETED){
			//Delete from the deleted table
			this.getActivity().getContentResolver().delete(NoteContentProvider.CONTENT_URI_DELETED_NOTE,
												   "_id = ?",
												   new String[] {String.valueOf(noteId)});
		}
		return true;
	}
	
	/**
	 * Adds 1 to the subrank of every row with rank _rank and a subrank of at least _subrank. The
	 * caller moves nothing else and closes the cursor.
	 */
	public void shuffleTo(final Context context, Cursor cursor, int _rank, int _subrank){
		cursor.moveToFirst();
    	ContentValues cv = new ContentValues();
    	while(!cursor.isAfterLast()){
    		if(cursor.getColumnIndex("_id") != -1){
    			if(cursor.getInt(cursor.getColumnIndex("noteRank")) == _rank){
    				if(cursor.getInt(cursor.getColumnIndex("noteSubrank")) >= _subrank){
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
    	}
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
	    // restartLoader in onResume passes this field as its callbacks.
	    mCallBack = this;
	    listTitleIds = new HashMap<String, Integer>();
	    Bundle args = this.getArguments();
	    if(args != null){
	    	// Keys that are absent read as 0 or null. A null listTitle makes setupUI choose the
	    	// spinner.
	    	listId = args.getLong("_id");
	    	listTitle = args.getString("noteListTitle");
	    	noteId = args.getInt(NOTE_ID);
	    	noteName = args.getString("noteName");
	    	noteDeets = args.getString("noteDeets");
	    	noteRank = args.getInt("noteRank");
	    	typeOfNote = args.getInt(TYPE_OF_NOTE);
	    }
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // Restarted on every resume. The loaded titles go into spinnerAdapter, which setupUI
	    // creates again on each resume.
	    this.getActivity().getSupportLoaderManager().restartLoader(LIST_TITLE_ID, null, mCallBack);
	    setupUI();
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    this.getActivity().getSupportLoaderManager().destroyLoader(LIST_TITLE_ID);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Only the spinner with this id updates selectedPos.
		switch(parent.getId()){
			//If there is only one layout, there can be only one spinner in this fragment
			case R.id.restore_note_to_new:
				selectedPos = position;
				
			break;
		}
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		//Not needed
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Checking one box unchecks the other. Unchecking a box leaves both clear, but
			// listSelected still follows the last box tapped.
			switch(v.getId()){
				case R.id.select_current_list_cbox:
					if(first.isChecked()){
						second.setChecked(false);
					}
					listSelected = false;
				break;
				case R.id.select_new_list_cbox:
					if(second.isChecked()){
						first.setChecked(false);
					}
					listSelected = true;
				break;
			}
		}
	};
	
	private void setupUI(){
		// Looks views up in the dialog, so this can only run once the dialog exists, as it does by
		// onResume.
		savedList = (TextView) this.getDialog().findViewById(R.id.restore_note_to_saved);
		savedList.setText(listTitle);
		first = (CheckBox) this.getDialog().findViewById(R.id.select_current_list_cbox);
		second = (CheckBox) this.getDialog().findViewById(R.id.select_new_list_cbox);
		first.setOnClickListener(onClickListener);
		second.setOnClickListener(onClickListener);
		// The saved list is picked first, unless it is gone.
		listSelected = listTitle == null;
		first.setChecked(!listSelected); //Select the first
		second.setChecked(listSelected);
		setupSpinners();
	}
	
	private void setupSpinners() {
		// Starts empty; onLoadFinished appends the titles.
		spinnerAdapter = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_dropdown_item_1line);
		Spinner listSpinner = (Spinner) this.getDialog().findViewById(R.id.restore_note_to_new);
		listSpinner.setAdapter(spinnerAdapter);
		listSpinner.setOnItemSelectedListener(this);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Every list except the saved one, so the spinner offers only other targets.
		return new CursorLoader(this.getActivity(), NoteContentProvider.CONTENT_URI_NOTE_LIST, DatabaseHelper.allNotesInListColumns, "_id != ?", new String[] {String.valueOf(this.listId)}, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		if(c != null){
			// The loader's cursor starts before its first row, so moveToNext visits every row in
			// turn.
			while(c.moveToNext()){
				spinnerAdapter.add(c.getString(c.getColumnIndex("noteListTitle")));
				listTitleIds.put(c.getString(c.getColumnIndex("noteListTitle")),c.getInt(c.getColumnIndex("_id")));
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		//Not needed
	}
}
