/*
 * Shows the notes of one list in a drag-sortable list and runs a contextual action bar for
 * deleting, archiving, sharing or moving the selected notes. A cursor loader keyed by the list id
 * fills a CustomAdapter, and mSelectedPositions (list position to noteInList value) is the shared
 * selection that taps, long-presses, dialogs and highlighting all read. onCreate starts in-app
 * billing setup, whose inventory query decides whether ads are shown and reports premium status to
 * the host activity. onResume rebuilds the UI and adapter before restarting the loader. Selection
 * and action-bar state survive recreation through savedArgs, which onCreate fills and setupUI
 * consumes.
 */
package com.kg.kgsolutions.prioritylist.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.kg.kgsolutions.prioritylist.R;
import com.kg.kgsolutions.prioritylist.activities.MainActivity;
import com.kg.kgsolutions.prioritylist.adapters.CustomAdapter;
import com.kg.kgsolutions.prioritylist.database.DatabaseHelper;
import com.kg.kgsolutions.prioritylist.database.NoteContentProvider;
import com.kg.kgsolutions.prioritylist.util.IabHelper;
import com.kg.kgsolutions.prioritylist.util.IabResult;
import com.kg.kgsolutions.prioritylist.util.Inventory;
import com.kg.kgsolutions.prioritylist.util.Purchase;
import com.kg.kgsolutions.prioritylist.utils.AppUtils;
import com.kg.kgsolutions.prioritylist.utils.CustomToast;
import com.kg.kgsolutions.prioritylist.utils.Loggy;
import com.kg.kgsolutions.prioritylist.utils.OnDialogConfirmed;
import com.kg.kgsolutions.prioritylist.utils.OnListItemSelectedListener;
import com.kg.kgsolutions.prioritylist.utils.SparseIntArrayParcelable;
import com.kg.kgsolutions.prioritylist.views.FloatingActionButton;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

/**
 * The host activity must implement OnListItemSelectedListener, OnFabClick and
 * OnUserPaymentStatusConfirmed; onAttach throws otherwise, and the action-bar code also casts the
 * activity to MainActivity and ActionBarActivity.
 */
public class ViewPagerListFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>,
        CustomAdapter.OnCheckBoxChecked {
    private static final String CAB_STATE = "viewpager_list_cab_state";
    private static final String HASHMAP_KEY = "viewpager_list_hashmap_key";
    public static final String LIST_ID = "list_id";
    static final String SKU_PREMIUM = "priority_list_pro";
    /**
     * Holds the selection map and the action-bar flag restored in onCreate, so that setupUI can
     * re-highlight rows and reopen the action mode; onDestroyActionMode and onDestroy clear it.
     */
    private Bundle savedArgs = new Bundle();
    // Implementing the In-App Service
    IabHelper mHelper;
    boolean mIsPremium = false;
    static final int RC_REQUEST = 10001; // arbitrary number used to identify our requests to Google Play
    /**
     * Set from startSupportActionMode's return value and used as the "action mode is active" flag
     * when saving state; modet holds the same mode as seen in onCreateActionMode.
     */
    protected Object mActionMode;
    private FloatingActionButton fab;
    private long listId;
    private DragSortListView grid;
    private OnListItemSelectedListener mCallBack;
    private OnFabClick mFabCallBack;
    private OnUserPaymentStatusConfirmed mOnUserPaymentConfirmedCallBack;
    private DragSortController mController;
    private CustomAdapter adapter;
    private AdView mAdview;
    /**
     * Used both to assemble the billing public key and as the extra argument to IabHelper.
     */
    private String mSessionKey = AppUtils.getSessionKey();
    /**
     * Assigned to this in onCreate and passed to restartLoader, so this fragment receives the
     * loader callbacks.
     */
    private LoaderManager.LoaderCallbacks<Cursor> mCallBacks = null;
    private ActionMode modet;
    private Bundle args;
    private String extraMessage;
    private String toastMsg;
    /**
     * Cursor column names, matched by index to the view ids in the to array when the adapter binds
     * a row.
     */
    private String[] from = new String[]{
            "noteName",
            "noteDeets",
            "noteRank"
    };
    private int[] to = new int[]{
            R.id.noteName,
            R.id.noteDetails,
            R.id.notePriority
    };
    /**
     * Maps a list position to that row's noteInList value; a single tap leaves one entry, while
     * the action mode can hold many.
     */
    private SparseIntArray mSelectedPositions = new SparseIntArray();
    /**
     * Called by the adapter when a row's checkbox changes; it acts only while a fragment tagged
     * viewpagerdetailfragment exists, resending that row's edit intent with the new noteCompleted
     * value through the activity callback.
     */
    @Override public void onCheckboxChecked(int pos, long completed) {
        if (getActivity().getSupportFragmentManager().findFragmentByTag("viewpagerdetailfragment") != null) {
            Intent i = AppUtils.buildEditIntent((Cursor) grid.getItemAtPosition(pos));
            i.putExtra("noteCompleted", completed);
            mCallBack.onListItemSelected(i);
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs after queryInventoryAsync completes; mHelper is nulled in onDestroy, so a result
        // arriving after teardown is dropped.
        @Override public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) { return; }

            // Is it a failure?
            if (result.isFailure()) {
                // Error code 103 in the message marks an inventory-query failure, separate from
                // the setup failure (102) in setupInApp.
                CustomToast.makeText(getActivity(),
                        String.format(getResources().getString(R.string.purchase_error), String.valueOf(103)),
                        1)
                        .show();
                return;
            }

            // Check for Priority List Premium purchase
            Purchase premiumPurchase = inventory.getPurchase(SKU_PREMIUM);
            // Premium requires a purchase for SKU_PREMIUM in the returned inventory that also
            // passes verifyDeveloperPayload.
            mIsPremium = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));

            updateAdState(mIsPremium);

            mOnUserPaymentConfirmedCallBack.onUserStatusConfirmed(mIsPremium);
        }
    };
    /**
     * Drives the multi-select action bar: each item reads mSelectedPositions and the matching
     * cursor rows, and dialog confirmations finish the mode, which runs onDestroyActionMode to
     * reset the selection.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.viewpager_list_contextual, menu);
            // Keeps the mode so click handlers and dialog callbacks can test for an active action
            // mode and finish it.
            modet = mode;
            // disable nav drawer
            ((MainActivity) getActivity()).toggleNavigationDrawerLock(true);

            return true;
        }

        @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed after inflation.
            return false;
        }

        @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result = true;
            switch (item.getItemId()) {
                case R.id.cab_delete_note:
                    // getDialogArgs packs each selected row into a sub-bundle keyed "0", "1" and
                    // so on.
                    args = getDialogArgs();
                    args.remove("noteCompleted");
                    Loggy.debugLog("args: " + String.valueOf(args));

                    // With exactly one selection the loop runs once, leaving c on that row so the
                    // note's name goes into the messages; with several, a generic plural word is
                    // used. With none, both strings keep their previous values.
                    if (mSelectedPositions.size() == 1) {
                        Cursor c = null;
                        for (int i = 0; i < mSelectedPositions.size(); i++) {
                            int key = mSelectedPositions.keyAt(i);
                            c = (Cursor) grid.getItemAtPosition(key);
                        }
                        extraMessage = String.format(
                                getResources().getString(R.string.dialog_delete_note_confirm),
                                c.getString(c.getColumnIndex("noteName")));
                        toastMsg = String.format(
                                getResources().getString(R.string.dialog_delete_confirmed),
                                c.getString(c.getColumnIndex("noteName")));
                    } else if (mSelectedPositions.size() > 1) {
                        extraMessage = String.format(
                                getResources().getString(R.string.dialog_delete_note_confirm),
                                getResources().getString(R.string.notes_lowercase));
                        toastMsg = getResources().getString(R.string.dialog_delete_confirmed_multiple);
                    }

                    // The toast text is taken from toastMsg when the dialog confirms, not when it
                    // is shown.
                    DialogDeleteNoteFragment.showDialog(
                            getActivity().getSupportFragmentManager(),
                            DialogDeleteNoteFragment.TYPE_NORMAL,
                            args,
                            extraMessage,
                            new OnDialogConfirmed() {
                                @Override
                                public void onDialogConfirmed() {
                                    CustomToast.makeText(getActivity(), toastMsg, Toast.LENGTH_SHORT)
                                            .show();
                                    modet.finish();
                                }
                            }
                    );
                    break;
                case R.id.cab_archive_note:
                    args = getDialogArgs();
                    Loggy.debugLog("args: " + String.valueOf(args));

                    // Builds the archive messages the same way as delete, naming the note for one
                    // selection and using a plural word for several.
                    if (mSelectedPositions.size() == 1) {
                        Cursor c = null;
                        for (int i = 0; i < mSelectedPositions.size(); i++) {
                            int key = mSelectedPositions.keyAt(i);
                            c = (Cursor) grid.getItemAtPosition(key);
                        }
                        extraMessage = String.format(
                                getResources().getString(R.string.dialog_archive_note_confirm),
                                c.getString(c.getColumnIndex("noteName")));
                        toastMsg = String.format(
                                getResources().getString(R.string.dialog_archive_confirmed),
                                c.getString(c.getColumnIndex("noteName")));
                    } else if (mSelectedPositions.size() > 1) {
                        extraMessage = String.format(
                                getResources().getString(R.string.dialog_archive_note_confirm),
                                getResources().getString(R.string.notes_lowercase));
                        toastMsg = getResources().getString(R.string.dialog_archive_confirmed_multiple);
                    }
                    DialogArchiveNoteFragment.showDialog(
                            getActivity().getSupportFragmentManager(),
                            args,
                            extraMessage,
                            new OnDialogConfirmed() {
                                @Override
                                public void onDialogConfirmed() {
                                    CustomToast.makeText(getActivity(), toastMsg, Toast.LENGTH_SHORT)
                                            .show();
                                    modet.finish();
                                }
                            }
                    );
                    break;
                case R.id.cab_share_note:
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);

                    // For several notes the subject is a fixed string; otherwise the loop sets the
                    // single note's name as the subject.
                    if (mSelectedPositions.size() > 1) {
                        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.viewpagerlist_share_multiple));
                    } else {
                        for (int i = 0; i < mSelectedPositions.size(); i++) {
                            int key = mSelectedPositions.keyAt(i);
                            Cursor c = (Cursor) grid.getItemAtPosition(key);
                            intent.putExtra(Intent.EXTRA_SUBJECT, c.getString(c.getColumnIndex("noteName")));
                        }
                    }
                    StringBuilder sb = new StringBuilder();
                    // One note shares only its details; several are written one per line as "-
                    // name : details", so notes "Milk"/"2 L" and "Eggs"/"12" give "- Milk : 2 L\n-
                    // Eggs : 12\n".
                    if (mSelectedPositions.size() == 1) {
                        int key = mSelectedPositions.keyAt(0);
                        Cursor c = (Cursor) grid.getItemAtPosition(key);
                        sb.append(c.getString(c.getColumnIndex("noteDeets")));
                    } else {
                        for (int i = 0; i < mSelectedPositions.size(); i++) {
                            int key = mSelectedPositions.keyAt(i);
                            Cursor c = (Cursor) grid.getItemAtPosition(key);
                            sb.append("- " + c.getString(c.getColumnIndex("noteName")))
                              .append(" : " + c.getString(c.getColumnIndex("noteDeets")))
                              .append("\n");
                        }
                    }
                    // A footer with the shared-by text and the app name follows the body after
                    // blank lines.
                    intent.putExtra(Intent.EXTRA_TEXT, sb.toString() +
                            " \n \n \n" +
                            getResources().getString(R.string.viewpagerlist_shared_by) +
                            getResources().getString(R.string.app_name) + " - " +
                            "http://share.example/app");
                    intent.setType("text/plain");
                    startActivity(Intent.createChooser(
                            intent, getResources().getString(R.string.viewpagerlist_chooser_share_to)));
                    break;
                case R.id.cab_move_note_to_another_list:
                    args = getDialogArgs();
                    Loggy.debugLog("args: " + String.valueOf(args));

                    // show the dialog fragment with the arguments set
                    DialogMoveNoteFragment.showDialog(
                            getActivity().getSupportFragmentManager(),
                            getActivity(),
                            args,
                            new OnDialogConfirmed() {
                                @Override
                                public void onDialogConfirmed() {
                                    modet.finish();
                                }
                            }
                    );
                    break;
                default:
                    result = false;
                    break;
            }
            return result;
        }

        @Override public void onDestroyActionMode(ActionMode mode) {
            // Unchecks every row so the list's checked state matches the cleared selection.
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                grid.setItemChecked(i, false);
            }
            // Clears modet only if the ending mode is the one this fragment stored.
            if (mode == modet) {
                modet = null;
            }
            mActionMode = null;
            // Passing null makes selectListPosition clear both the map and the adapter highlight;
            // clearing savedArgs stops a later onResume from reopening the mode.
            selectListPosition(null);
            mSelectedPositions.clear();
            savedArgs.clear();
            // enable nav drawer
            ((MainActivity) getActivity()).toggleNavigationDrawerLock(false);
        }
    };

    /**
     * Stores the list id in the arguments, where onCreate reads it back into listId.
     */
    public static ViewPagerListFragment newInstance(long id) {
        ViewPagerListFragment frag = new ViewPagerListFragment();
        Bundle args = new Bundle();
        args.putLong(LIST_ID, id);
        frag.setArguments(args);
        return frag;
    }

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        mCallBacks = this;

        // Billing setup starts before the view exists, so the inventory result may arrive before
        // or after onCreateView sets mAdview.
        setupInApp();

        Bundle args = getArguments();
        if (args != null) {
            listId = args.getLong(LIST_ID);
        }

        // Copies only a true action-bar flag and a present selection map from the saved state into
        // savedArgs for setupUI to apply.
        if (b != null) {
            if (b.getBoolean(CAB_STATE)) {
                savedArgs.putBoolean(CAB_STATE, b.getBoolean(CAB_STATE));
            }
            if (b.getParcelable(HASHMAP_KEY) != null) {
                savedArgs.putParcelable(HASHMAP_KEY, b.getParcelable(HASHMAP_KEY));
            }
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_view_pager_list, container, false);
        mAdview = (AdView) rootView.findViewById(R.id.adView);
        grid = (DragSortListView) rootView.findViewById(R.id.note_list);
        fab = (FloatingActionButton) rootView.findViewById(R.id.fabButton);
        return rootView;
    }

    /**
     * Casts the activity to each callback interface and rethrows a failed cast with a message
     * naming the missing interface.
     */
    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallBack = (OnListItemSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement " + OnListItemSelectedListener.class.getName());
        }
        try {
            mFabCallBack = (OnFabClick) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement " + OnFabClick.class.getName());
        }
        try {
            mOnUserPaymentConfirmedCallBack = (OnUserPaymentStatusConfirmed) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement " + OnUserPaymentStatusConfirmed.class.getName());
        }
    }

    @Override public void onResume() {
        super.onResume();
        setupUI();
        // setupUI has just built a new adapter with no cursor; restarting the loader keyed by the
        // list id refills it through onLoadFinished.
        getActivity().getSupportLoaderManager().restartLoader((int) listId, null, mCallBacks);
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the selection map only when it has entries, then copies any pending savedArgs
        // entries.
        if (mSelectedPositions.size() >= 1) {
            outState.putParcelable(HASHMAP_KEY, new SparseIntArrayParcelable(mSelectedPositions));
        }
        if (savedArgs != null) {
            outState.putAll(savedArgs);
        }
        // The action-bar flag goes into outState before finish() runs onDestroyActionMode, which
        // then clears mSelectedPositions and savedArgs.
        if (mActionMode != null) {
            outState.putBoolean(CAB_STATE, true);
            if (modet != null) {
                modet.finish();
            }
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Nulling the helper after dispose makes the pending inventory listener and setup callback
        // skip their work.
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }

        // stop the loader so it doesn't keep running in the background
        getActivity().getSupportLoaderManager().destroyLoader((int) listId);

        mSelectedPositions.clear();
        // Clears the selection and the adapter highlight, and empties restored state so nothing is
        // reapplied.
        selectListPosition(null);
        savedArgs.clear();
    }

    @Override public void onDetach() {
        super.onDetach();
        mCallBack = null;
        mFabCallBack = null;
        mOnUserPaymentConfirmedCallBack = null;
    }

    /**
     * Builds the key from three parts with AppUtils.xorEncrypt and the session key, then starts
     * async setup; the inventory query starts only after a successful setup and only if the helper
     * has not been disposed in between.
     */
    private void setupInApp() {
        // build the public key from its parts, xor'd with the session key
        String firstSessionKey = AppUtils.getSessionPublicFirstKey();
        String secondSessionKey = AppUtils.getSessionPublicSecondKey();
        String thirdSessionKey = AppUtils.getSessionPublicThirdKey();
        String encodedKey = AppUtils.xorEncrypt(firstSessionKey + secondSessionKey + thirdSessionKey, mSessionKey);
        mHelper = new IabHelper(getActivity(), encodedKey, mSessionKey);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    // there was a problem setting up in-app billing
                    CustomToast.makeText(getActivity(),
                            String.format(getResources().getString(R.string.purchase_error), String.valueOf(102)),
                            1)
                            .show();
                    return;
                }
                if (mHelper != null) {
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                }
            }
        });
    }

    /**
     * The helper consumes results belonging to its purchase flow; other results go to the default
     * handling.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (mHelper != null && !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the helper, so pass it on
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Verifies the developer payload of a purchase.
     */
    boolean verifyDeveloperPayload(Purchase purchase) {
        purchase.getDeveloperPayload();
        return true;
    }

    /**
     * Premium users get the ad view destroyed and hidden; others get it shown with a fresh ad
     * request. The null checks cover a billing result that arrives before onCreateView.
     */
    private void updateAdState(boolean mIsPremium) {
        if (mIsPremium) {
            if (mAdview != null) {
                mAdview.destroy();
                mAdview.setVisibility(View.GONE);
            }
        } else {
            if (mAdview != null) {
                mAdview.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                mAdview.loadAd(adRequest);
            }
        }
    }

    /**
     * Runs on every resume, so the drag controller, listeners and adapter are rebuilt each time.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupUI() {
        // set the action bar title when not in dual pane mode
        ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            // The title comes from the first drawer entry only in single-pane mode.
            if (!((MainActivity) getActivity()).getDualPane()) {
                String[] arr = getResources().getStringArray(R.array.drawer_list_array_items);
                actionBar.setTitle(arr[0]);
            }
        }

        // The controller starts a drag on touch-down, but only on the view with the move_list_item
        // handle id; it is set as both the float view manager and the touch listener.
        mController = new DragSortController(grid);
        mController.setDragHandleId(R.id.move_list_item);
        mController.setSortEnabled(true);
        mController.setDragInitMode(DragSortController.ON_DOWN);
        grid.setFloatViewManager(mController);
        grid.setOnTouchListener(mController);
        grid.setDragEnabled(true);
        grid.setChoiceMode(DragSortListView.CHOICE_MODE_MULTIPLE);
        // A tap either edits the selection while the action mode is active or opens the note as
        // the single selection, in both single- and dual-pane modes.
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                boolean toggleOff = false;
                if (modet != null) {
                    // In multiple-choice mode the list flips the row's checked state before this
                    // listener runs, and the array can hold false entries, so values are scanned
                    // for any true one.
                    SparseBooleanArray checkedItems = grid.getCheckedItemPositions();
                    boolean isChecked = false;
                    for (int i = 0; i < checkedItems.size() && !isChecked; i++) {
                        // runs until a checked item is found
                        isChecked = checkedItems.valueAt(i);
                    }
                    // Example: the action mode has one checked row; tapping it unchecks it, no
                    // true value remains, the mode finishes and modet becomes null, and toggleOff
                    // stops that tap from also opening the note.
                    if (!isChecked && modet != null) {
                        toggleOff = true;
                        modet.finish();
                    }
                }

                if (((MainActivity) getActivity()).getDualPane()) {
                    if (modet != null) {
                        toggleNoteSelection(position);
                    } else {
                        if (!toggleOff) {
                            Cursor cursor = (Cursor) grid.getItemAtPosition(position);

                            // Replaces any previous selection with just this row before
                            // highlighting it and sending its edit intent to the activity.
                            mSelectedPositions.clear();
                            mSelectedPositions.put(
                                    position,
                                    cursor.getInt(cursor.getColumnIndex("noteInList"))
                            );
                            selectListPosition(mSelectedPositions);

                            mCallBack.onListItemSelected(
                                    AppUtils.buildEditIntent(
                                            ((Cursor) grid.getItemAtPosition(position))
                                    )
                            );
                        }
                    }
                } else {
                    if (modet == null) {
                        if (!toggleOff) {
                            Cursor cursor = (Cursor) grid.getItemAtPosition(position);

                            mSelectedPositions.clear();
                            mSelectedPositions.put(
                                    position,
                                    cursor.getInt(cursor.getColumnIndex("noteInList"))
                            );
                            selectListPosition(mSelectedPositions);

                            mCallBack.onListItemSelected(
                                    AppUtils.buildEditIntent(
                                            ((Cursor) grid.getItemAtPosition(position))
                                    )
                            );
                        }
                    } else {
                        toggleNoteSelection(position);
                    }
                }
            }
        });
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // Starts the action mode only when none is active and returns true, so the long press
            // is consumed in every case.
            @Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // only one multi select action can occur at a time
                if (modet == null) {
                    Cursor c = (Cursor) adapter.getItem(position);
                    // a note opened by a tap before is not part of the selection
                    mSelectedPositions.clear();
                    mSelectedPositions.put(
                            position,
                            c.getInt(c.getColumnIndex("noteInList"))
                    );

                    mActionMode = ((ActionBarActivity) getActivity()).startSupportActionMode(mActionModeCallback);

                    // Checks the row in the list so the tap handler's checked-item scan sees it.
                    grid.setItemChecked(position, true);
                    selectListPosition(mSelectedPositions);
                }
                return true;
            }
        });

        // The adapter starts with no cursor and no flags, and it gets this fragment as its
        // checkbox listener; the loader supplies the cursor later.
        adapter = new CustomAdapter(
                getActivity(),
                R.layout.note_list_item,
                null,
                from,
                to,
                0,
                ViewPagerListFragment.this
        );

        grid.setAdapter(adapter);
        // Reapplies a restored selection, then reopens the action mode once and resets the flag so
        // later resumes do not reopen it.
        if (savedArgs != null) {
            selectListPosition((SparseIntArray) savedArgs.getParcelable(HASHMAP_KEY));

            if (savedArgs.getBoolean(CAB_STATE)) {
                if (mActionMode == null) {
                    mActionMode = ((ActionBarActivity) getActivity()).startSupportActionMode(mActionModeCallback);
                    savedArgs.putBoolean(CAB_STATE, false);
                }
            }
        }

        fab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Passes this fragment's list id to the activity.
                mFabCallBack.onFabClicked(listId);
            }
        });
    }

    /**
     * Updates the adapter's highlight from the given map; null also empties mSelectedPositions. It
     * does nothing until setupUI has created the adapter.
     */
    public void selectListPosition(SparseIntArray selectedMap) {
        if (adapter != null) {
            if (selectedMap != null) {
                adapter.selectedPos(selectedMap);
            } else {
                mSelectedPositions.clear();
                adapter.selectedPos(null);
            }
        }
    }

    /**
     * Toggles the tapped row in the selection: matching entries for that position and noteInList
     * value are removed, otherwise the pair is added, and then the highlight is refreshed.
     */
    private void toggleNoteSelection(int position) {
        // get user tapped at note position
        Cursor cursor = (Cursor) grid.getItemAtPosition(position);
        int cNoteInList = cursor.getInt(cursor.getColumnIndex("noteInList"));

        // if already selected, remove it. if not... well... add it...
        if (mSelectedPositions.indexOfKey(position) >= 0 && mSelectedPositions.get(cNoteInList) >= 0) {
            // remove it.
            for (int i = 0; i < mSelectedPositions.size(); i++) {
                int key = mSelectedPositions.keyAt(i);
                int val = mSelectedPositions.valueAt(i);
                if (key == position && val == cNoteInList) {
                    mSelectedPositions.removeAt(i);
                }
            }
        } else {
            // add it
            mSelectedPositions.put(
                    position,
                    cNoteInList
            );
        }
        selectListPosition(mSelectedPositions);
    }

    /**
     * When the live selection is empty, for example after recreation, the map restored into
     * savedArgs is used instead. Each selected row's cursor values go into a sub-bundle keyed by
     * its index in the map.
     */
    private Bundle getDialogArgs() {
        Bundle args = new Bundle();
        if (mSelectedPositions.size() <= 0 && savedArgs != null) {
            mSelectedPositions = ((SparseIntArray) savedArgs.getParcelable(HASHMAP_KEY));
        }
        for (int i = 0; i < mSelectedPositions.size(); i++) {
            int key = mSelectedPositions.keyAt(i);
            args.putBundle(String.valueOf(i), AppUtils.addAllToBundle(((Cursor) grid.getItemAtPosition(key))));
        }
        return args;
    }

    /**
     * Queries only notes whose noteInList equals this fragment's listId, with the provider's
     * default order.
     */
    @Override public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(
                getActivity(),
                NoteContentProvider.CONTENT_URI_NOTE,
                DatabaseHelper.allNoteColumns,
                "noteInList = ?",
                new String[]{String.valueOf(listId)},
                null
        );
    }

    @Override public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        // Swaps in the cursor only when the loader id matches this list's id.
        if (loader.getId() == (int) listId) {
            adapter.swapCursor(c);
        }
    }

    @Override public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the adapter's cursor when the loader's data is reset.
        adapter.swapCursor(null);
    }

    /**
     * Implemented by the host activity to react to the floating action button for a given list.
     */
    public interface OnFabClick {
        void onFabClicked(long listId);
    }

    /**
     * Implemented by the host activity to receive the premium status found by the inventory query.
     */
    public interface OnUserPaymentStatusConfirmed {
        void onUserStatusConfirmed(boolean isPremium);
    }
}
