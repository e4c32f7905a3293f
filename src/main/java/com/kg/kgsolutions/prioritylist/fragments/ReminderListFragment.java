/*
 * Shows reminders in a list fed by a cursor loader over reminders joined with note info, and
 * switches to a search loader when a non-empty query arrives. newInstance packs the list type and,
 * for a positive type, one reminder id or a serializable id list from the launching intent into
 * the arguments, which onCreate unpacks. A positive type inflates a layout with a dismiss button
 * that deletes that id or the whole list in the background, shows a toast and restarts
 * MainActivity when hosted by it. Both loaders are on the activity's loader manager, so onDestroy
 * removes them by id.
 */
package com.kg.kgsolutions.prioritylist.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.kg.kgsolutions.prioritylist.R;
import com.kg.kgsolutions.prioritylist.activities.MainActivity;
import com.kg.kgsolutions.prioritylist.adapters.ReminderSectionAdapter;
import com.kg.kgsolutions.prioritylist.database.NoteContentProvider;
import com.kg.kgsolutions.prioritylist.reminders.Notification;
import com.kg.kgsolutions.prioritylist.utils.CustomToast;
import com.kg.kgsolutions.prioritylist.utils.Loggy;

import java.util.ArrayList;

public class ReminderListFragment extends BaseSearchFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String REMINDER_LIST_TYPE = "reminderlisttype";
    /**
     * The same keys are read from the launching intent's extras in newInstance and then stored
     * under the same names in the arguments.
     */
    public static final String REMINDER_ID = "reminderid";
    public static final String REMINDER_IDS = "reminderids";
    private static final int REMINDER_LIST_LOADER_ID = 306; //Any number
    private static final int REMINDER_SEARCH_LOADER_ID = 307; //Any number

    /**
     * Stays -1 until onCreate reads the arguments. Positive values choose the dismiss layout and
     * turn off the up button.
     */
    private int reminderListType = -1;
    /**
     * Filled only when the arguments carry REMINDER_IDS. Otherwise it stays null and
     * notificationId is used instead.
     */
    private ArrayList<Long> notificationIds;
    /**
     * Stays -1 only when an id list was passed, and that is how the click handler picks the list
     * branch.
     */
    private long notificationId = -1;

    private ListView list;
    private ReminderSectionAdapter adapter;
    /**
     * Set to this in onCreate. onSearchCommenced checks it for null before it starts a search
     * loader.
     */
    private LoaderManager.LoaderCallbacks<Cursor> mCallBacks = null;
    /**
     * Sent as the only selection argument to the search URI, with a null selection.
     */
    private String mQuery = "";
    private View.OnClickListener dismissOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // -1 means onCreate found an id list, so notificationIds is not null here.
            if (notificationId == -1) {
                dismissAndExit(notificationIds.toArray(new Long[notificationIds.size()]));
            } else {
                dismissAndExit(notificationId);
            }
        }
    };

    public static ReminderListFragment newInstance(final int reminderListType, Intent intent) {
        final ReminderListFragment frag = new ReminderListFragment();
        final Bundle args = new Bundle();
        args.putInt(REMINDER_LIST_TYPE, reminderListType);
        // Only positive types read extras, so the intent must be non-null then. A missing
        // REMINDER_ID extra is stored as 0, because getLong returns 0.
        if (reminderListType > 0) {
            if (intent.getExtras() != null) {
                args.putLong(REMINDER_ID, intent.getExtras().getLong(REMINDER_ID));
                if (intent.getSerializableExtra(REMINDER_IDS) != null) {
                    args.putSerializable(REMINDER_IDS, intent.getSerializableExtra(REMINDER_IDS));
                }
            }
        }
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mCallBacks = this;

        final Bundle args = getArguments();
        if (args != null) {
            reminderListType = args.getInt(REMINDER_LIST_TYPE);
            if (args.getSerializable(REMINDER_IDS) != null) {
                // The raw cast requires the serializable to be an ArrayList, and its elements are
                // copied into a new list.
                notificationIds = new ArrayList<Long>((ArrayList) args.getSerializable(REMINDER_IDS));
            } else {
                // getLong gives 0 when the key is absent, so a fragment created with type -1 ends
                // up with notificationId 0, not -1.
                notificationId = args.getLong(REMINDER_ID);
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView;
        // This uses the same test as setupUI. Both layouts must contain fragment_listview.
        if (reminderListType > 0) {
            rootView = inflater.inflate(R.layout.fragment_reminder_list, container,false);
            Button dismissAllBtn = (Button) rootView.findViewById(R.id.dismiss_all);
            dismissAllBtn.setOnClickListener(dismissOnClickListener);
        } else {
            rootView = inflater.inflate(R.layout.fragment_listview, container,false);
        }

        list = (ListView) rootView.findViewById(R.id.fragment_listview);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // restartLoader, not initLoader, so the list is queried again on every resume.
        getActivity().getSupportLoaderManager().restartLoader(REMINDER_LIST_LOADER_ID, null, mCallBacks);
        // This replaces the adapter with one that has no cursor. Rows appear when onLoadFinished
        // swaps the loaded cursor in.
        setupUI();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The activity's loader manager outlives this fragment, so both loaders are removed
        // explicitly.
        getActivity().getSupportLoaderManager().destroyLoader(REMINDER_LIST_LOADER_ID);
        getActivity().getSupportLoaderManager().destroyLoader(REMINDER_SEARCH_LOADER_ID);
    }

    private void setupUI() {
        setupAdapter();
        // The cast requires the host to be MainActivity.
        final ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.action_bar_reminder_fragment);
            if (reminderListType > 0) {
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }
    }

    private void setupAdapter() {
        adapter = new ReminderSectionAdapter(getActivity(), null);
        list.setAdapter(adapter);
    }

    private void dismissAndExit(final Long... notificationIds) {
        // The delete runs on a background task, and the toast is shown at once whatever its
        // outcome.
        Notification.asyncRemoveNotifications(getActivity(), notificationIds);
        CustomToast.makeText(getActivity(), R.string.reminder_all_notifications_dismissed, Toast.LENGTH_SHORT).show();
        if (getActivity() instanceof MainActivity) {
            startActivity(new Intent().setClass(getActivity(), MainActivity.class).setAction(Intent.ACTION_MAIN));
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // Any id other than the list loader id builds the search loader. The list loader keeps
        // only reminders that have a due date, earliest first.
        return (id == REMINDER_LIST_LOADER_ID
                ? new CursorLoader(getActivity(), NoteContentProvider.CONTENT_URI_REMINDER_WITH_NOTE_INFO, null,
                "noteDueDate IS NOT NULL ",
                null,
                "noteDueDate ASC")
                : new CursorLoader(getActivity(), NoteContentProvider.CONTENT_URI_SEARCH_REMINDER, null, null, new String[] { mQuery }, null));
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        // Both loaders feed this one adapter, so the cursor from whichever loader finishes last is
        // the one shown.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        // Drops the adapter's hold on the cursor before the loader closes it.
        adapter.swapCursor(null);
    }

    @Override
    public void onSearchCommenced(String query) {
        Loggy.debugLog("query: " + query);

        // query must not be null. An empty query brings back the full list and drops the search
        // loader, so a search still loading can't replace it; mQuery keeps the last non-empty search.
        if (query.equals("")) {
            getActivity().getSupportLoaderManager().destroyLoader(REMINDER_SEARCH_LOADER_ID);
            getActivity().getSupportLoaderManager().restartLoader(REMINDER_LIST_LOADER_ID, null, mCallBacks);
        } else {
            mQuery = query;
            // mCallBacks is null until onCreate, so an earlier search only records the query.
            if (mCallBacks != null) {
                getActivity().getSupportLoaderManager().restartLoader(REMINDER_SEARCH_LOADER_ID, null, mCallBacks);
            }
        }
    }
}
