/*
 * Shows every note list from the content provider in a drag-sortable, single-choice list and opens
 * the edit screen for a tapped row. A CursorLoader is restarted on each resume, and its cursor is
 * swapped into a ManageListsAdapter that is also rebuilt in setupUI. A tap builds a
 * VIEW_MANAGE_EDIT_LIST intent carrying the id, title and position. That intent goes to the host
 * activity, which must implement OnListItemSelectedListener. The selected row is kept in a static
 * field shared by all instances and, across recreation, in savedArgs; the adapter draws the
 * highlight through selectListPosition. onBackPressed returns to the notes view pager.
 */
package com.kg.kgsolutions.prioritylist.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.kg.kgsolutions.prioritylist.R;
import com.kg.kgsolutions.prioritylist.activities.MainActivity;
import com.kg.kgsolutions.prioritylist.adapters.ManageListsAdapter;
import com.kg.kgsolutions.prioritylist.database.NoteContentProvider;
import com.kg.kgsolutions.prioritylist.utils.Loggy;
import com.kg.kgsolutions.prioritylist.utils.OnListItemSelectedListener;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

public class ManageListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Key under which the selected row survives recreation, both in outState and in savedArgs.
     */
    private static final String LIST_ITEM_SELECTED = "save_list_item_selected";
    
    protected ManageListsAdapter manageListAdapter;

    private DragSortListView grid;
    private DragSortController mController;
    private FragmentManager fm;
    private FragmentTransaction ft;
    /**
     * This fragment itself, stored in onCreate and handed to restartLoader.
     */
    private LoaderManager.LoaderCallbacks<Cursor> mCallBacks;

    /**
     * Host activity, cast in onAttach and set to null in onDetach.
     */
    private OnListItemSelectedListener mCallback;

    /**
     * The adapter maps the noteListTitle column onto the manage_list_name view.
     */
    private String[] columns = { "noteListTitle" };
    private int[] ids = { R.id.manage_list_name };
    /**
     * Id of the last tapped row; -1 until a row is tapped.
     */
    private long listId = -1;

    private static final String LIST_ITEM_SELECTED_POS = "listItemSelectedPos";

    /**
     * Holds a selection restored from saved state until setupUI applies it. It is cleared when a
     * row is tapped in dual pane, or when onResume finds no edit fragment.
     */
    private Bundle savedArgs;
    /**
     * Being static, this value outlives a single instance and is shared by all of them; -1 means
     * no selection.
     */
    private static int listItemSelectedPos = -1;
    /**
     * The same id is used to restart and to destroy the loader.
     */
    private static final int DIALOG_LISTVIEW_LOADER_ID = 200;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        mCallBacks = this;

        if(savedInstanceState != null) {
            savedArgs = new Bundle();
            // getInt falls back to -1 when no position was stored, so savedArgs can carry "no
            // selection".
            savedArgs.putInt(LIST_ITEM_SELECTED, savedInstanceState.getInt(LIST_ITEM_SELECTED, -1));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_manage_list, container, false);

        grid = (DragSortListView) rootView.findViewById(R.id.note_list);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Fails at attach time if the host cannot receive row selections.
            mCallback  = (OnListItemSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + OnListItemSelectedListener.class.getName());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a real position is stored. savedArgs is written afterwards, so a restored position
        // under the same key replaces it; a row picked since the restore has dropped savedArgs.
        if(listItemSelectedPos > -1) {
            outState.putInt(LIST_ITEM_SELECTED, listItemSelectedPos);
        }

        if(savedArgs != null) {
            outState.putAll(savedArgs);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setupUI();

        // Restarting rather than initialising re-queries the provider on every resume, so changes
        // made on the edit screen are shown.
        getActivity().getSupportLoaderManager().restartLoader(DIALOG_LISTVIEW_LOADER_ID, null, mCallBacks);

        // setupUI has just applied savedArgs. If no edit fragment is showing, that restored
        // highlight is dropped and savedArgs is cleared, so it is not applied again.
        if(getActivity().getSupportFragmentManager().findFragmentByTag("manageeditlistfragment") == null) {
            if (savedArgs != null) {
                savedArgs = null;
                selectListPosition(null);
            }
        }
    }

    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().getSupportLoaderManager().destroyLoader(DIALOG_LISTVIEW_LOADER_ID);

        // Resets the shared static, so the next instance starts with no selection, and clears the
        // adapter highlight through the -1 branch.
        listItemSelectedPos = -1;
        selectListPosition(listItemSelectedPos);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        final MenuItem searchItem = menu.findItem(R.id.action_search_notes);

        // An expanded search view is collapsed before it is hidden, so it cannot stay open out of
        // sight.
        if(searchItem != null) {
            if(MenuItemCompat.isActionViewExpanded(searchItem))
                MenuItemCompat.collapseActionView(searchItem);
        }

        menu.findItem(R.id.action_search_notes).setVisible(false);
        menu.findItem(R.id.action_manage_lists).setVisible(false);

        // In list mode only create stays available; the three edit actions are hidden.
        if (menu.findItem(R.id.action_manage_list_delete_list) != null) {
            menu.findItem(R.id.action_manage_list_delete_list).setVisible(false);
            menu.findItem(R.id.action_manage_list_cancel_list).setVisible(false);
            menu.findItem(R.id.action_manage_list_save_list).setVisible(false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.manage_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        FragmentManager fm;

        switch(item.getItemId()) {
            case R.id.action_manage_list_create_list:
                fm = getActivity().getSupportFragmentManager();
                DialogCreateListFragment.showDialog(fm);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupUI() {

        @SuppressWarnings("ConstantConditions") ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.action_bar_manage_list_fragment);
        }
        
        fm = getActivity().getSupportFragmentManager();

        // A new controller is built on each resume and bound to the grid both as float view
        // manager and as touch listener. Drags start on touch-down on the move_list_item handle.
        mController = new DragSortController(grid);
        mController.setDragHandleId(R.id.move_list_item);
        mController.setSortEnabled(true);
        mController.setDragInitMode(DragSortController.ON_DOWN);
        grid.setFloatViewManager(mController);
        grid.setOnTouchListener(mController);
        grid.setDragEnabled(true);

        grid.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The adapter item at position is the cursor moved to that row, so the column
                // reads below apply to the tapped list.
                Cursor c = (Cursor) manageListAdapter.getItem(position);

                if(((MainActivity) getActivity()).getDualPane()) {
                    listId = c.getLong(c.getColumnIndex("_id"));
                    Intent intent = new Intent().setAction(
                            "com.kg.kgsolutions.prioritylist.VIEW_MANAGE_EDIT_LIST")
                            .putExtra("_id", listId)
                            .putExtra("noteListTitle", c.getString(c.getColumnIndex("noteListTitle")))
                            .putExtra("listItemSelectedPos", position);
                    FragmentTransaction ft = fm.beginTransaction();

                    // The placeholder removal is executed at once, so it has completed before the
                    // activity callback runs.
                    if (fm.findFragmentByTag("emptyeditfragment") != null) {
                        Fragment f = fm.findFragmentByTag("emptyeditfragment");
                        ft.remove(f);
                        ft.commit();
                        fm.executePendingTransactions();
                    }

                    mCallback.onListItemSelected(intent);
                    selectListPosition(position);
                    listItemSelectedPos = position;
                    // A fresh tap supersedes any restored selection, so onSaveInstanceState stores
                    // only listItemSelectedPos.
                    savedArgs = null;
                    // Re-prepares the menu for the newly selected list.
                    getActivity().supportInvalidateOptionsMenu();
                } else {
                    listId = c.getLong(c.getColumnIndex("_id"));
                    Intent intent = new Intent().setAction(
                            "com.kg.kgsolutions.prioritylist.VIEW_MANAGE_EDIT_LIST")
                            .putExtra("_id", listId)
                            .putExtra("noteListTitle", c.getString(c.getColumnIndex("noteListTitle")))
                            .putExtra("listItemSelectedPos", position);
                    // Single pane: the highlight and the static position are set before the
                    // activity is told to open the edit screen.
                    selectListPosition(position);
                    listItemSelectedPos = position;
                    mCallback.onListItemSelected(intent);
                }
            }
        });

        // The adapter starts without a cursor. The loader restarted in onResume supplies one
        // through onLoadFinished.
        manageListAdapter = new ManageListsAdapter(getActivity(), R.layout.manage_list_item, columns, ids);
        grid.setAdapter(manageListAdapter);

        // Applies a restored selection to the new adapter. A missing value reads as 0 here, but
        // onCreate always stores one.
        if(savedArgs != null) {
            selectListPosition(savedArgs.getInt(LIST_ITEM_SELECTED));
        }
    }

    /**
     * Clears the highlight and the static position, refreshes the menu and pops the top back stack
     * entry. In dual pane it then refreshes the placeholder.
     */
    public void clearSelection() {
        selectListPosition(null);
        listItemSelectedPos = -1;
        getActivity().supportInvalidateOptionsMenu();

        fm = getActivity().getSupportFragmentManager();
        fm.popBackStackImmediate();

        if(((MainActivity) getActivity()).getDualPane()) {
            showEmptyFrag();
        }
    }
    
    /**
     * Only an existing placeholder is replaced with a fresh one; if none is present, nothing is
     * added.
     */
    private void showEmptyFrag() {
        FragmentTransaction ft = fm.beginTransaction();

        if(fm.findFragmentByTag("emptyeditfragment") != null) {
            EmptyFragment e = EmptyFragment.newInstance(getResources().getString(R.string.empty_no_list_selected), EmptyFragment.NORMAL_EMPTY);
            ft.replace(R.id.fragment2, e, "emptyeditfragment");
            ft.commit();
            fm.executePendingTransactions();
        }
    }

    /**
     * null or -1 clears both the static position and the adapter highlight. Any other value only
     * sets the highlight, and callers update listItemSelectedPos themselves. Nothing happens
     * before setupUI has created the adapter.
     */
    public void selectListPosition(Integer position) {
        if (manageListAdapter != null) {
            if (position == null || position == -1) {
                listItemSelectedPos = -1;
                manageListAdapter.selectedPos(-1);
            } else {
                manageListAdapter.selectedPos(position);
            }
        }
    }

    /**
     * Requires position to lie within the loaded cursor.
     */
    public long getListId(int position) {
        Cursor c = (Cursor) manageListAdapter.getItem(position);
        return c.getLong(c.getColumnIndex("_id"));
    }

    public void refreshAdapter() {
        if(manageListAdapter != null) {
            manageListAdapter.notifyDataSetChanged();
        }
    }

    public int getAdapterCount() {
        int count = 0;
        
        if(manageListAdapter != null) {
            count = manageListAdapter.getCount();
        }

        // Returns -1 when there is no adapter or no loaded cursor yet, so callers can test for a
        // negative count. A loaded list with no rows counts 0.
        if(manageListAdapter == null || manageListAdapter.getCursor() == null) {
            count = -1;
        }

        return count;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Loads the id, title and position columns of every list, with no selection and no sort
        // order, so rows come in the provider's default order.
        return new CursorLoader(getActivity(), NoteContentProvider.CONTENT_URI_NOTE_LIST, new String[] {
                "_id", "noteListTitle", "noteListPos"
        }, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The support CursorAdapter's swapCursor does not close the old cursor; the loader owns
        // and closes it.
        manageListAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        manageListAdapter.swapCursor(null);
    }

    @Override
    public boolean onBackPressed() {
        boolean retVal = false;
        Fragment f;
        ((MainActivity) getActivity()).setDrawerIndicator(true);
        ((MainActivity) getActivity()).setSelectedFragment(null);
        // Hands the drawer indicator back and sets the activity's intent to the main action.
        setIntent(getActivity(), Intent.ACTION_MAIN);
        @SuppressWarnings("ConstantConditions")
        ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        if(actionBar != null)
            actionBar.setTitle(getResources().getStringArray(R.array.drawer_list_array_items)[0]);

        fm = getActivity().getSupportFragmentManager();
        ft = fm.beginTransaction();

        // Dual pane: the second pane gets a view-pager-type placeholder, and false is returned so
        // the back press is not treated as handled here.
        if(((MainActivity) getActivity()).getDualPane()) {
            EmptyFragment e = EmptyFragment.newInstance(getResources().getString(R.string.empty_no_note_selected), EmptyFragment.VIEWPAGER_TYPE);
            ft.replace(R.id.fragment2, e, "emptyeditfragment");
            ft.commit();
            fm.executePendingTransactions();
        } else {
            // Single pane: if no view pager exists, a new one (id -1) fills the first pane.
            // Otherwise the back stack is popped through the ManageListFragment entry, which
            // removes this screen, and any placeholder is removed.
            if (fm.findFragmentByTag("viewpagerfragment") == null) {
                f = ViewPagerFragment.newInstance(-1L);
                ft.replace(R.id.fragment1, f, "viewpagerfragment");
                ft.commit();
            } else {
                if(fm.findFragmentByTag("managelistfragment") != null) {
                    fm.popBackStackImmediate(ManageListFragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }

                if (fm.findFragmentByTag("emptyeditfragment") != null) {
                    f = fm.findFragmentByTag("emptyeditfragment");
                    ft.remove(f);
                    ft.commit();
                }
            }

            // True is returned only in single pane.
            retVal = true;
        }

        Loggy.debugLog("onBackPressed - manageList - after!");

        return retVal;
    }
}
