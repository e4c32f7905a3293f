/*
 * Hosts a ViewPager whose pages follow a cursor of note lists (id and title, by stored position),
 * which is loaded into a SimpleCursorAdapter that the ViewPagerAdapter wraps. A starting list id
 * from newInstance is kept until a load can find its page. The pager then jumps to that page and
 * the id is reset to -1, so later reloads leave the page alone. onResume restarts the loader,
 * refreshes the menu and sets the title. onDestroy destroys the adapter and the loader.
 */
package com.kg.kgsolutions.prioritylist.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kg.kgsolutions.prioritylist.R;
import com.kg.kgsolutions.prioritylist.activities.MainActivity;
import com.kg.kgsolutions.prioritylist.adapters.ViewPagerAdapter;
import com.kg.kgsolutions.prioritylist.database.NoteContentProvider;

/**
 * The loader runs on this fragment's own loader manager, so it stops while the fragment sits on
 * the back stack and its detached pager is left alone.
 */
public class ViewPagerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final int VIEWPAGER_LOADER_ID = 187; //Any number
    private static final String STARTING_LIST_ID = "starting_list_id";

    private ViewPager pager;
    private ViewPagerAdapter adapter;
    /**
     * -1 means no jump to a starting page is pending.
     */
    private long listId = -1;
    private LoaderManager.LoaderCallbacks<Cursor> mCallBacks;
    /**
     * ViewPagerAdapter is built over this adapter, so swapping its cursor is how page data
     * changes.
     */
    SimpleCursorAdapter mTaskListsAdapter;

    public static ViewPagerFragment newInstance(final long listId) {

        final Bundle args = new Bundle();
        args.putLong(STARTING_LIST_ID, listId);

        final ViewPagerFragment frag = new ViewPagerFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCallBacks = this;

        // getArguments must be non-null, so the fragment has to be built through newInstance.
        listId = getArguments().getLong(STARTING_LIST_ID);

        mTaskListsAdapter = new SimpleCursorAdapter(
                getActivity(), android.R.layout.simple_dropdown_item_1line, null,
                new String[]{ "noteListTitle"},
                new int[]{android.R.id.text1}, 0);

        // Pages are nested fragments, so they use the child fragment manager.
        adapter = new ViewPagerAdapter(getChildFragmentManager(), mTaskListsAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_view_pager, container, false);

        pager = (ViewPager) rootView.findViewById(R.id.viewPager);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            listId = savedInstanceState.getLong(STARTING_LIST_ID);
            // The same saved long serves as both the pending list id and, cast to int, the pager
            // index.
            pager.setCurrentItem((int)savedInstanceState.getLong(STARTING_LIST_ID));
        }
        // The adapter is attached after any restore. Pages appear once the cursor arrives.
        pager.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The loader is restarted on each resume so that renamed or reordered lists show up.
        getLoaderManager().restartLoader(VIEWPAGER_LOADER_ID, null, mCallBacks);
        getActivity().supportInvalidateOptionsMenu();
        final MainActivity activity = (MainActivity) getActivity();
        // The title is the first drawer entry, and the cast requires the host to be MainActivity.
        activity.setTitle(getResources().getStringArray(R.array.drawer_list_array_items)[0]);
}

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.destroy();
        }
        getLoaderManager().destroyLoader(VIEWPAGER_LOADER_ID);
    }

    /**
     * The int id is widened to match getItemPosition. For example, a list at position 2 yields
     * getSpecificFrag(3).
     */
    public Fragment getSpecificViewPagerListFragment(int listId) {
        // getSpecificFrag counts pages from 1
        return adapter.getSpecificFrag(adapter.getItemPosition((long) listId) + 1);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only _id and the title are projected, sorted by noteListPos so that page order follows
        // the stored list order.
        return new CursorLoader(
                getActivity(),
                NoteContentProvider.CONTENT_URI_NOTE_LIST,
                new String[]{
                        "_id",
                        "noteListTitle"
                },
                null,
                null,
                "noteListPos ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mTaskListsAdapter.swapCursor(cursor);
        int listPos = -1;
        if (listId != -1) {
            listPos = adapter.getItemPosition(listId);
        }
        // A negative position keeps listId, so the next load tries again. For example, listId 12
        // found at position 3 moves the pager to page 3 and clears listId.
        if (listPos >= 0) {
            pager.setCurrentItem(listPos);
            listId = -1;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mTaskListsAdapter.swapCursor(null);
    }
}
