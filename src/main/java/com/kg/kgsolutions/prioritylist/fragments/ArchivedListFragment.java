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

/**
 * Lists archived notes. A long press opens a contextual bar to restore or delete the note, and
 * searches swap the list loader for a search loader.
 */
public class ArchivedListFragment extends BaseSearchFragment
	implements LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * Tells onCreateLoader which CursorLoader to build.
	 */
	private static final int ARCHIVED_LIST_LOADER_ID = 302;
	private static final int ARCHIVED_SEARCH_LOADER_ID = 303;
	
	private LoaderManager.LoaderCallbacks<Cursor> mCallBacks = null;
	/**
	 * Paired by index with to: noteName goes to R.id.noteName, noteDeets to R.id.noteDetails,
	 * noteRank to R.id.notePriority, so both arrays must keep the same order.
	 */
	private String[] from = { "noteName",
								"noteDeets",
								"noteRank" };
	
	private int[] to = { R.id.noteName, R.id.noteDetails, R.id.notePriority };
	private ListView list;
	private SimpleCustomAdapter adapter;
	
	//for search.
	private String mQuery = "";
	
	//ActionMode
	private int itemPos;
	protected Object mActionMode = null;
	protected ActionMode modet;
	
	//restore or delete archived item
	protected ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
	
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			// False because the menu never changes after creation.
			return false;
		}
	
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.rem_res_contextual, menu);
			
			// Kept so the dialogs and the next long press can finish this mode.
			modet = mode;
			return true;
		}
	
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			boolean state = false;
			
			switch (item.getItemId())
			{
				case R.id.cab_restore_note:
					
					// Get note from listview
					final Bundle args = new Bundle();
	
					// itemPos is the position saved by the long-click listener.
					final Cursor cursor = (Cursor) ArchivedListFragment.this.list.getItemAtPosition(itemPos);
	
					// put the details into the bundle
					args.putInt("noteid", cursor.getInt(cursor.getColumnIndex("_id")));
					args.putString("noteName", cursor.getString(cursor.getColumnIndex("noteName")));
					args.putString("noteDeets", cursor.getString(cursor.getColumnIndex("noteDeets")));
					args.putInt("noteRank", cursor.getInt(cursor.getColumnIndex("noteRank")));
					
					// Id of the note's parent list, used below to add that list's details to the
					// restore bundle.
					int noteInList = cursor.getInt(cursor.getColumnIndex("noteInList"));
					
					//getNoteListItem
					Cursor c = getActivity().getContentResolver().query(NoteContentProvider.CONTENT_URI_NOTE_LIST, DatabaseHelper.allNotesInListColumns, "_id = ?", new String[]
					{ String.valueOf(noteInList) }, null);
	
					// move to first item; a list deleted since leaves these out, so the note goes
					// to the list picked in the dialog.
					if (c.moveToFirst())
					{
						//put items into bundles
						args.putLong("_id", c.getInt(c.getColumnIndex("_id")));
						// put items into bundle
						args.putString("noteListTitle", c.getString(c.getColumnIndex("noteListTitle")));
						args.putInt("noteListPos", c.getInt(c.getColumnIndex("noteListPos")));
					}
					c.close();
					
					final String toastMsg = String.format(getResources().getString(R.string.dialog_restore_confirmed), cursor.getString(cursor.getColumnIndex("noteName")));
					
					// show the dialog
					DialogRestoreNoteFragment.showDialog(ArchivedListFragment.this.getChildFragmentManager(), DialogRestoreNoteFragment.TYPE_ARCHIVED, args, new OnDialogConfirmed()
					{
	
						@Override
						public void onDialogConfirmed()
						{
							CustomToast.makeText(getActivity(), toastMsg, Toast.LENGTH_SHORT).show();
							// Finishing the mode runs onDestroyActionMode, which clears the
							// highlight and itemPos.
							ArchivedListFragment.this.modet.finish();
						}
	
					});
					
					state = true;
					break;
					
				case R.id.cab_remove_note:
					
					// grab the cursor at the correct position.
					Cursor cu = (Cursor) list.getItemAtPosition(itemPos);
					// put id into a bundle
					final Bundle b = new Bundle();
					b.putLong("_id", cu.getInt(cu.getColumnIndex("_id")));
					// The dialog reads one nested bundle per note, keyed "0", "1", ...
					final Bundle notes = new Bundle();
					notes.putBundle("0", b);
					
					String extraMessage = String.format(getResources().getString(R.string.deleted_delete_note_message), cu.getString(cu.getColumnIndex("noteName")));
					
					final String toastMessage = String.format(getResources().getString(R.string.dialog_delete_confirmed), cu.getString(cu.getColumnIndex("noteName")));
					
					DialogDeleteNoteFragment.showDialog(getActivity().getSupportFragmentManager(), DialogDeleteNoteFragment.TYPE_ARCHIVED, notes, extraMessage, new OnDialogConfirmed()
					{
	
						@Override
						public void onDialogConfirmed()
						{
							CustomToast.makeText(getActivity(), toastMessage, Toast.LENGTH_SHORT).show();
							ArchivedListFragment.this.modet.finish();
						}
	
					});
						
					
					state = true;
					break;
					
				default:
					break;
			}
			
			
			
			return state;
		}
	
		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			mActionMode = null;
			setSelected(null);
			
			itemPos = -1;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must be set before onResume restarts the list loader with it.
		mCallBacks = this;

		// Starts with no cursor; rows arrive through swapCursor in onLoadFinished.
		adapter = new SimpleCustomAdapter(
				getActivity(),
				R.layout.note_list_item_no_drag,
				null,
				from,
				to,
				0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_listview, container,
				false);

		list = (ListView) rootView.findViewById(R.id.fragment_listview);

		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		//restart loader defaulting to filling list with data from archived notes
		getActivity().getSupportLoaderManager().restartLoader(ARCHIVED_LIST_LOADER_ID, null, mCallBacks);

		setupUI();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// The loaders belong to the activity's LoaderManager, so they would outlive this fragment
		// unless destroyed here.
		getActivity().getSupportLoaderManager().destroyLoader(
				ARCHIVED_LIST_LOADER_ID);
		getActivity().getSupportLoaderManager().destroyLoader(
				ARCHIVED_SEARCH_LOADER_ID);
	}
	
	
	private void setupUI()
	{
		// add itemlongclick listener for startUpContextActionBar.
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				
				// Finishing an open mode first keeps only one item selected; its
				// onDestroyActionMode resets itemPos to -1, so itemPos must be set after this.
				if (modet != null)
				{
					modet.finish();
				}
				
				itemPos = position;
				setSelected(itemPos);
				
				// Needs the host to be an ActionBarActivity; setupUI also casts it to
				// MainActivity.
				mActionMode = ((ActionBarActivity) getActivity())
						.startSupportActionMode(mActionModeCallback);

				return true;
			}

		});

		// set adapter for the fragment listview
		list.setAdapter(adapter);

		ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();

		if (actionBar != null)
		{
			actionBar.setTitle(R.string.action_bar_archive_fragment);
		}
	}
	
	/**
	 * A null position clears the highlight by passing -1.
	 */
	private void setSelected(Integer position)
	{
		if (adapter != null)
		{
			if (position != null)
			{
				adapter.setSelected(position);
			}
			else
			{
				adapter.setSelected(-1);
			}
		}
		
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// check id so that correct loader is initialised
		Loader<Cursor> returnloader;

		// Any id other than ARCHIVED_LIST_LOADER_ID builds the search loader.
		if (id == ARCHIVED_LIST_LOADER_ID)
		{
			returnloader = new CursorLoader(getActivity(),
					// uri of archived notes
					NoteContentProvider.CONTENT_URI_ARCHIVED_NOTE,
					// all values required for display.
					new String[]
					{
						"_id",
						"noteName",
						"noteDeets",
						"noteRank",
						"noteArchiveDate",
						"noteInList"
					},
					// no selection required to populate listview
					null,
					// nor are any arguments
					null,
					// no sort order
					null);

		}
		else
		{
			// search for content in the archived items table
			returnloader = new CursorLoader(
					getActivity(),
					// uri for the archived search
					NoteContentProvider.CONTENT_URI_SEARCH_ARCHIVED,
					// projection null
					null,
					// selection null
					null,
					// selection arg
					new String[]
					{ mQuery },
					// sort order null,
					null);
		}

		return returnloader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c)
	{

		// The loader owns its cursors, so the old one is swapped out and not closed here.
		adapter.swapCursor(c);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{

		// Drops the adapter's reference before the loader closes the cursor.
		adapter.swapCursor(null);
	}

	@Override
	public void onSearchCommenced(String query)
	{
		Loggy.debugLog("query: " + query);
		// An empty query switches back to the full archived list; mQuery keeps its last value. A
		// null query would throw here.
		if (query.equals(""))
		{
			// query is empty so return to ordinary loader; a search still loading is dropped, so
			// its rows can't replace the full list
			getActivity().getSupportLoaderManager().destroyLoader(ARCHIVED_SEARCH_LOADER_ID);
			getActivity().getSupportLoaderManager().restartLoader(ARCHIVED_LIST_LOADER_ID,
					null, mCallBacks);
		}
		else
		{
			// mQuery must be set before the restart, because onCreateLoader reads it into the
			// search selection arguments.
			mQuery = query;
	
			if (mCallBacks != null)
			{
				// A full list still loading is dropped, so it can't replace the search results.
				getActivity().getSupportLoaderManager().destroyLoader(ARCHIVED_LIST_LOADER_ID);
				getActivity().getSupportLoaderManager().restartLoader(ARCHIVED_SEARCH_LOADER_ID, null, mCallBacks);
			}
	
		}

	}

}
