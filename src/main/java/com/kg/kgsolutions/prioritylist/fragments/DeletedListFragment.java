package com.kg.kgsolutions.prioritylist.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.kg.kgsolutions.prioritylist.R;
import com.kg.kgsolutions.prioritylist.activities.MainActivity;
import com.kg.kgsolutions.prioritylist.adapters.SimpleCustomAdapter;
import com.kg.kgsolutions.prioritylist.database.DatabaseHelper;
import com.kg.kgsolutions.prioritylist.database.NoteContentProvider;
import com.kg.kgsolutions.prioritylist.utils.CustomToast;
import com.kg.kgsolutions.prioritylist.utils.Loggy;
import com.kg.kgsolutions.prioritylist.utils.OnDialogConfirmed;

public class DeletedListFragment extends BaseSearchFragment implements LoaderManager.LoaderCallbacks<Cursor>{

    /**
     * These ids share the activity's support LoaderManager, so they must differ from the ids used
     * by other fragments in that activity.
     */
    private static final int DELETED_LIST_LOADER_ID = 304;
    private static final int DELETED_SEARCH_LOADER_ID = 305;

    private LoaderManager.LoaderCallbacks<Cursor> mCallBacks = null;

	private SimpleCustomAdapter adapter;
    private ListView list;
    protected Object mActionMode;
    protected ActionMode modet;

    private int itemPos;
    private String mQuery;
    private String[] from = new String[] { "noteName", "noteDeets", "noteRank" };
    private int[] to = new int[] { R.id.noteName, R.id.noteDetails, R.id.notePriority };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stored so restartLoader calls have callbacks; the search path checks it for null.
        mCallBacks = this;

        // The adapter starts without a cursor and is filled through swapCursor by the loader.
        adapter = new SimpleCustomAdapter(getActivity(), R.layout.note_list_item_no_drag, null, from, to, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_listview, container, false);

        list = (ListView) rootView.findViewById(R.id.fragment_listview);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads the full deleted list, replacing any search results shown before.
        getActivity().getSupportLoaderManager().restartLoader(DELETED_LIST_LOADER_ID, null, mCallBacks);
        setupUI();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loaders belong to the activity's LoaderManager, so they are destroyed explicitly
        // when this fragment goes.
        getActivity().getSupportLoaderManager().destroyLoader(DELETED_LIST_LOADER_ID);
        getActivity().getSupportLoaderManager().destroyLoader(DELETED_SEARCH_LOADER_ID);
    }

    private void setupUI() {
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long l) {

                // Finish any running action mode before starting a new one
                if (modet != null) {
                    // Finishing the old mode runs onDestroyActionMode, which resets itemPos to -1
                    // and clears the selection. For that reason itemPos is assigned only after
                    // this call.
                    modet.finish();
                }

                itemPos = pos;

                setSelected(itemPos);
                // Start the CAB using the ActionMode.Callback defined below
                mActionMode = ((ActionBarActivity) getActivity()).startSupportActionMode(mActionModeCallback);

                return true;
            }
        });
        list.setAdapter(adapter);

        ActionBar aBar = ((MainActivity) getActivity()).getSupportActionBar();

        if (aBar != null) {
            aBar.setTitle(R.string.action_bar_deleted_fragment);
        }
    }

    /**
     * Set the state of the item in the adapter at 'position' to 'selected',
     * or clear the selection when position is null.
     */
    private void setSelected(Integer position) {
        // A null position clears the selection by passing -1.
        if (adapter != null) {
            if (position != null) {
                adapter.setSelected(position);
            } else {
                adapter.setSelected(-1);
            }
        }
    }


    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // Any id other than the list loader's loads search results for mQuery.
        if (loaderId == DELETED_LIST_LOADER_ID) {
            return new CursorLoader(getActivity(), NoteContentProvider.CONTENT_URI_DELETED_NOTE, new String[] {
                    "_id", "noteName", "noteDeets", "noteRank", "noteDeleteDate",
                    "noteInList"
            }, null, null, null);
        } else {
            // mQuery is passed as the only selection argument with a null selection. It must be
            // set before this loader is restarted.
            return new CursorLoader(getActivity(), NoteContentProvider.CONTENT_URI_SEARCH_DELETED, null, null, new String[] { mQuery}, null);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Both loaders feed this one adapter; a search drops the other loader, so only the one
        // for the current query delivers.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public void onSearchCommenced(String searchTerm) {
        Loggy.debugLog("query: " + searchTerm);
        // An empty term returns to the full deleted list instead of searching.
        if (searchTerm.equals("")) {
            // Empty query: go back to the full deleted list; a search still loading is dropped, so
            // its rows can't replace the full list
            getActivity().getSupportLoaderManager().destroyLoader(DELETED_SEARCH_LOADER_ID);
            getActivity().getSupportLoaderManager().restartLoader(DELETED_LIST_LOADER_ID, null, mCallBacks);
        } else {
            // Search within the deleted notes
            mQuery = searchTerm;
            if (mCallBacks != null) {
                // A full list still loading is dropped, so it can't replace the search results.
                getActivity().getSupportLoaderManager().destroyLoader(DELETED_LIST_LOADER_ID);
                getActivity().getSupportLoaderManager().restartLoader(DELETED_SEARCH_LOADER_ID, null, mCallBacks);
            }
        }
    }

    protected ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.rem_res_contextual, menu);

            // Set the ActionMode instance so it can be finished later if
            // necessary
            modet = mode;

            return true;
        }

        // Called each time the action mode is shown. Always called after
        // onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // Returning false tells the action mode the menu was left unchanged.
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.cab_restore_note:
                    // itemPos is the row that was long-clicked, read from the adapter's current
                    // cursor.
                    final Cursor recordCursor = (Cursor) list.getItemAtPosition(itemPos);
                    // Creating arguments to pass into the restore dialog
                    Bundle args = new Bundle();
                    args.putInt("noteid", recordCursor.getInt(recordCursor.getColumnIndex("_id")));
                    args.putString("noteName", recordCursor.getString(recordCursor.getColumnIndex("noteName")));
                    args.putString("noteDeets", recordCursor.getString(recordCursor.getColumnIndex("noteDeets")));
                    args.putInt("noteRank", recordCursor.getInt(recordCursor.getColumnIndex("noteRank")));

                    // Getting the list the note belongs to
                    int listNumber = recordCursor.getInt(recordCursor.getColumnIndex("noteInList"));
                    // Looks up the note's list, so the restore dialog receives its title and
                    // position.
                    Cursor crsListCheck = getActivity().getContentResolver().query(NoteContentProvider.CONTENT_URI_NOTE_LIST, DatabaseHelper.allNotesInListColumns, "_id = ?", new String[] { String.valueOf(listNumber) }, null);
                    // A list deleted since leaves these out, so the note goes to the list picked.
                    if (crsListCheck.moveToFirst()) {
                        // In these args "_id" is the list's id, while "noteid" holds the note's id.
                        args.putLong("_id", crsListCheck.getInt(crsListCheck.getColumnIndex("_id")));
                        args.putString("noteListTitle", crsListCheck.getString(crsListCheck.getColumnIndex("noteListTitle")));
                        args.putInt("noteListPos", crsListCheck.getInt(crsListCheck.getColumnIndex("noteListPos")));
                    }
                    crsListCheck.close();

                    final String toastMsg = String.format(getResources().getString(R.string.dialog_restore_confirmed), recordCursor.getString(recordCursor.getColumnIndex("noteName")));

                    // The restore dialog goes through the child fragment manager, but the delete
                    // dialog goes through the activity's manager.
                    DialogRestoreNoteFragment.showDialog(getChildFragmentManager(), DialogRestoreNoteFragment.TYPE_DELETED, args, new OnDialogConfirmed() {
                        @Override
                        public void onDialogConfirmed() {
                            CustomToast.makeText(getActivity(), toastMsg, Toast.LENGTH_SHORT).show();
                            // Finishing the mode runs onDestroyActionMode, which clears the
                            // selection and itemPos.
                            modet.finish(); // Action picked, so
                            // close the CAB

                        }
                    });
                    break;
                case R.id.cab_remove_note:
                    final Cursor recordCursor2 = (Cursor) list.getItemAtPosition(itemPos);

                    // Creating arguments to pass into the fragment. This will be used in delete operations
                    Bundle args2 = new Bundle();
                    // Here "_id" is the note's own id, unlike the restore args.
                    args2.putLong("_id", recordCursor2.getInt(recordCursor2.getColumnIndex("_id")));
                    // The dialog reads one nested bundle per note, keyed "0", "1", ...
                    Bundle notes = new Bundle();
                    notes.putBundle("0", args2);

                    String message = String.format(getResources().getString(R.string.deleted_delete_note_message), recordCursor2.getString(recordCursor2.getColumnIndex("noteName")));
                    final String toastMsg2 = String.format(getResources().getString(R.string.dialog_delete_confirmed), recordCursor2.getString(recordCursor2.getColumnIndex("noteName")));

                    DialogDeleteNoteFragment.showDialog(getActivity().getSupportFragmentManager(), DialogDeleteNoteFragment.TYPE_DELETED, notes, message, new OnDialogConfirmed() {
                        @Override
                        public void onDialogConfirmed() {
                            CustomToast.makeText(getActivity(), toastMsg2, Toast.LENGTH_SHORT).show();
                            modet.finish(); // Action picked, so
                            // close the CAB

                        }
                    });
                    break;
                default:
                    return false;
            }

            // Return true for handled events
            return true;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Resets the selection state. An itemPos of -1 means no row is chosen.
            mActionMode = null;
            setSelected(null);
            itemPos = -1;
        }
    };
}
