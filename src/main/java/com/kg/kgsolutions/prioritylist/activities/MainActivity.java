/*
 * Runs the app's main screen. It places list, detail, reminder, archive, deleted and
 * list-management fragments into two containers, fragment1 and fragment2, based on the action of
 * the current intent. Launch, onNewIntent, drawer clicks, menu items and the FAB callback all go
 * through handleIntents, while list selections and onResume call the build methods directly. Each
 * build method finds existing fragments by tag and decides whether to reuse, pop or replace them.
 * The mDualPane flag is true when fragment2 exists and is visible, and it picks between one-pane
 * and two-pane layouts. The FragmentManager fm and the transaction field ft are shared by all
 * these methods, and back presses are handed to the fragment registered through
 * setSelectedFragment.
 */
package com.kg.kgsolutions.prioritylist.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.kg.kgsolutions.prioritylist.R;
import com.kg.kgsolutions.prioritylist.adapters.MergeAdapters;
import com.kg.kgsolutions.prioritylist.adapters.NavigationDrawerListAdapter;
import com.kg.kgsolutions.prioritylist.database.DatabaseHelper;
import com.kg.kgsolutions.prioritylist.database.NoteContentProvider;
import com.kg.kgsolutions.prioritylist.fragments.ArchivedListFragment;
import com.kg.kgsolutions.prioritylist.fragments.BaseFragment;
import com.kg.kgsolutions.prioritylist.fragments.DeletedListFragment;
import com.kg.kgsolutions.prioritylist.fragments.EmptyFragment;
import com.kg.kgsolutions.prioritylist.fragments.ManageListEditFragment;
import com.kg.kgsolutions.prioritylist.fragments.ManageListFragment;
import com.kg.kgsolutions.prioritylist.fragments.ReminderListFragment;
import com.kg.kgsolutions.prioritylist.fragments.ViewPagerDetailFragment;
import com.kg.kgsolutions.prioritylist.fragments.ViewPagerFragment;
import com.kg.kgsolutions.prioritylist.fragments.ViewPagerListFragment;
import com.kg.kgsolutions.prioritylist.themes.ActivityPrefHandler;
import com.kg.kgsolutions.prioritylist.utils.AppUtils;
import com.kg.kgsolutions.prioritylist.utils.Loggy;
import com.kg.kgsolutions.prioritylist.utils.OnListItemSelectedListener;

import io.fabric.sdk.android.Fabric;

import java.util.List;

/**
 * Main starting point for the entire application. From here, all other
 * navigation branches out.
 */

public class MainActivity extends ActionBarActivity implements
        OnListItemSelectedListener,
        ViewPagerDetailFragment.OnDualPaneDeselect,
        BaseFragment.OnBackPressedHandler,
        SharedPreferences.OnSharedPreferenceChangeListener,
        ViewPagerListFragment.OnFabClick,
        ViewPagerListFragment.OnUserPaymentStatusConfirmed {
    /**
     * Root drawer layout. It opens, closes and locks the panel held in mDrawerList, and it reports
     * whether that panel is open.
     */
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Drawer content panel. It holds the navigation ListView and the pro icon, and it is the view
     * passed to closeDrawer and isDrawerOpen.
     */
    private RelativeLayout mDrawerList;
    private Toolbar mToolbar;
    /**
     * Last title given to setTitle. The manage-lists menu action also writes it when the drawer is
     * open.
     */
    private CharSequence mTitle;
    /**
     * Drawer labels from R.array.drawer_list_array_items. drawerItemSelected indexes them by
     * drawer position (0 to 3), and onDeselectNote uses index 0.
     */
    private String[] mListTitles;

    /**
     * Recomputed by checkIfDualLayout before routing. It is true only if the fragment2 view exists
     * and is VISIBLE.
     */
    private boolean mDualPane = false;
    private Fragment left = null; //main fragment, usually fragment1
    private Fragment right = null; //detail fragment, usually fragment2
    /**
     * Adapter set on the drawer ListView. It is built from two NavigationDrawerListAdapter
     * instances that share the same title array.
     */
    private MergeAdapters mergeAdapter = null;
    /**
     * First voice-recognition result. onCreateOptionsMenu copies it into the SearchView when
     * mVoiceSearchDone is true.
     */
    private String mVoiceSearchQuery;
    private boolean mVoiceSearchDone = false;
    /**
     * Assigned in onCreate before the first onNewIntent call, because handleIntents and every
     * build method use it.
     */
    private FragmentManager fm;
    /**
     * Shared by all the build methods. A committed FragmentTransaction cannot be committed again,
     * so each path calls beginTransaction again before its next set of operations.
     */
    private FragmentTransaction ft;
    /**
     * Fragment registered through setSelectedFragment. onBackPressed asks it first whether it
     * handled the back press.
     */
    private BaseFragment baseFrag;

    //restart activity flag, when theme preferences change
    public static boolean restartActivityForChanges = false;
    //tells the viewpager to reset
    public static boolean refreshViewPagerFrag = false;

    /**
     * Tags given to fragments in replace calls. Every build method and onBackPressed checks these
     * with findFragmentByTag to learn which screens are present.
     */
    public final static String VIEW_PAGER_TAG = "viewpagerfragment";
    public final static String VIEW_PAGER_DETAIL_TAG = "viewpagerdetailfragment";
    public final static String VIEW_MANAGE_LIST_TAG = "managelistfragment";
    public final static String VIEW_MANAGE_EDIT_LIST_TAG = "manageeditlistfragment";
    public final static String EMPTY_FRAG_TAG = "emptyeditfragment";
    public final static String REMINDER_LIST_TAG = "reminderlistfragment";
    public final static String DELETED_LIST_TAG = "deletedlistfragment";
    public final static String ARCHIVED_LIST_TAG = "archivedlistfragment";

    /**
     * Boolean key in the default shared preferences. onResume reads it and clears it.
     */
    public static final String RESTART_MAIN_FRAG = "restart_main_frag";

    /**
     * Custom actions matched in handleIntents. For EDIT_TASK, the last path segment of the
     * intent's data URI is used as the note's _id in a provider query.
     */
    public final static String ACTION_EDIT_NOTE =
            "com.kg.kgsolutions.prioritylist.EDIT_TASK";
    public final static String ACTION_CREATE_NOTE =
            "com.kg.kgsolutions.prioritylist.CREATE_TASK";

    /**
     * The four VIEW_* actions pick the manage-list, list-editor, reminder, deleted and archived
     * screens in handleIntents. onNewIntent receives them from drawer clicks and menu items.
     */
    public final static String ACTION_VIEW_MANAGE_LIST =
            "com.kg.kgsolutions.prioritylist.VIEW_MANAGE_LIST";

    public final static String ACTION_VIEW_MANAGE_EDIT_LIST =
            "com.kg.kgsolutions.prioritylist.VIEW_MANAGE_EDIT_LIST";

    public final static String ACTION_VIEW_REMINDER_LIST =
            "com.kg.kgsolutions.prioritylist.VIEW_REMINDER_LIST";

    public final static String ACTION_VIEW_DELETED_LIST =
            "com.kg.kgsolutions.prioritylist.VIEW_DELETED_LIST";

    public final static String ACTION_VIEW_ARCHIVED_LIST =
            "com.kg.kgsolutions.prioritylist.VIEW_ARCHIVED_LIST";

    /**
     * Logs how many fragments fm holds and what each one is. getFragments can return null when
     * nothing has been added, so the loop is guarded. onBackPressed calls this.
     */
    public void checkFrags() {
        List<Fragment> list = fm.getFragments();
        if (list != null) {
            Loggy.warningLog("size: " + list.size());
            for (int x = 0; x < list.size(); x++) {
                Loggy.warningLog("item: " + list.get(x));
            }
        }
    }

    /**
     * Logs the result of findFragmentByTag for every tag. A logged null means that screen is not
     * currently attached.
     */
    public void checkActiveFrags() {
        Loggy.warningLog("init - Tag(viewPager) - " + getSupportFragmentManager().findFragmentByTag(VIEW_PAGER_TAG));
        Loggy.warningLog("init - Tag(viewPager Detail) - " + getSupportFragmentManager().findFragmentByTag(VIEW_PAGER_DETAIL_TAG));
        Loggy.warningLog("init - Tag(manage list) - " + getSupportFragmentManager().findFragmentByTag(VIEW_MANAGE_LIST_TAG));
        Loggy.warningLog("init - Tag(manage edit list) - " + getSupportFragmentManager().findFragmentByTag(VIEW_MANAGE_EDIT_LIST_TAG));
        Loggy.warningLog("init - Tag(empty frag) - " + getSupportFragmentManager().findFragmentByTag(EMPTY_FRAG_TAG));
        Loggy.warningLog("init - Tag(reminder list) - " + getSupportFragmentManager().findFragmentByTag(REMINDER_LIST_TAG));
        Loggy.warningLog("init - Tag(deleted list) - " + getSupportFragmentManager().findFragmentByTag(DELETED_LIST_TAG));
        Loggy.warningLog("init - Tag(archived list) - " + getSupportFragmentManager().findFragmentByTag(ARCHIVED_LIST_TAG));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and setContentView, so whatever it applies to the activity
        // is in place before the layout is inflated.
        ActivityPrefHandler.applyPrefs(this);
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        // The toolbar becomes the support action bar before initDrawer runs. setTitle and the
        // drawer toggle both depend on getSupportActionBar.
        setContentView(R.layout.activity_main);
        mToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(mToolbar);
        // initDrawer creates mDrawerToggle, which must exist before any build method calls
        // setDrawerIndicator.
        initDrawer(savedInstanceState);

        fm = getSupportFragmentManager();

        // The launch intent goes through the same routing as later intents, so a cold start and a
        // re-delivered intent build the same screens.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The intent is stored with setIntent before routing, because handleIntents and several
        // build methods read it back through getIntent.
        Loggy.debugLog("intent data: " + intent);
        setIntent(intent);
        handleIntents();

    }

    private void checkIfDualLayout() {
        // A layout without fragment2 gives null, so the result is false. A fragment2 that is GONE
        // also gives false. Collapsing fragment2 to weight 0 in showLeftFragmentOnly leaves it
        // VISIBLE, so the flag stays true.
        View detailsFrame = findViewById(R.id.fragment2);
        mDualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;
    }

    public boolean getDualPane() {
        // The flag is recomputed on every call, so callers such as onDeselectNote see the current
        // layout rather than the value from the last routing.
        checkIfDualLayout();
        return mDualPane;
    }

    /**
     * Picks a screen from the stored intent's action. Search, share and main are checked with the
     * constant first. Every later branch compares the intent's own action against the custom
     * actions.
     */
    private void handleIntents() {
        Intent i = getIntent();
        String type = i.getType();

        // Every build method below branches on mDualPane, so it has to match the current layout
        // before any of them runs.
        checkIfDualLayout();

        if (Intent.ACTION_SEARCH.equals(i.getAction())) {
            if (i.getExtras() != null) {
                // Only voice searches carry recognizer results. A typed search has none, so this
                // branch changes nothing for it.
                if (i.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) != null) {
                    List<String> arr = i.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                    if (!arr.isEmpty()) {
                        mVoiceSearchDone = true;
                        // Only the first result is used. The stored intent is then swapped for a
                        // plain ACTION_MAIN intent, so later getIntent calls no longer see the
                        // search.
                        mVoiceSearchQuery = arr.get(0);
                        setIntent(new Intent().setAction(Intent.ACTION_MAIN));
                        // The menu is built again so the search view shows the query.
                        supportInvalidateOptionsMenu();
                    }
                }
            }
        } else if (Intent.ACTION_SEND.equals(i.getAction()) && type != null) {
            // The reminder branch also invokes the activity's onResumeFragments directly, before
            // any fragment work.
            onResumeFragments();

            if (i.getExtras() != null) {
                // The shared subject becomes "noteName" and the shared text becomes "noteDeets".
                // These are the extra names the detail fragment is given, the same names
                // appendExtrasFromSearch uses. For example, subject "Milk" with text "Milk" keeps
                // only noteName. Text "abc" with no subject keeps only noteDeets.
                if (i.getExtras().getString(Intent.EXTRA_SUBJECT) != null) {
                    i.putExtra("noteName",
                            i.getExtras().getString(Intent.EXTRA_SUBJECT));
                }

                if (i.getExtras().getString(Intent.EXTRA_TEXT) != null) {
                    i.putExtra("noteDeets",
                            i.getExtras().getString(Intent.EXTRA_TEXT));
                }

                //drop the details when they only repeat the name
                if (i.getStringExtra("noteName") != null
                        && i.getStringExtra("noteName").equals(i.getStringExtra("noteDeets"))) {
                    i.removeExtra("noteDeets");
                }

                // The original share keys are dropped so only the note extras travel on to the
                // detail fragment.
                i.removeExtra(Intent.EXTRA_SUBJECT);
                i.removeExtra(Intent.EXTRA_TEXT);

                // popBackStackImmediate returns false once the stack is empty, so this loop pops
                // every entry and then stops.
                while (fm.popBackStackImmediate()) {/*nothing*/}

                if (fm.findFragmentById(R.id.fragment1) != null) {
                    Fragment f = fm.findFragmentById(R.id.fragment1);
                    ft = fm.beginTransaction();
                    ft.remove(f);
                }

                // Shared content always opens a new note in the detail screen.
                buildDetailFragment(ACTION_CREATE_NOTE, i);
            }
        } else if (Intent.ACTION_MAIN.equals(i.getAction())) {
            // Plain launches, drawer position 0 and reset intents all end up in the list pager.
            buildMainFragments();
        } else if (i.getAction().equals(ACTION_VIEW_MANAGE_LIST)) {
            // Intents with the manage-list and list-editor actions go to the list-management
            // screens.
            buildManageListFragment(i);
        } else if (i.getAction().equals(ACTION_VIEW_MANAGE_EDIT_LIST)) {
            buildManageEditListFragment(i);
        } else if (i.getAction().equals(ACTION_VIEW_REMINDER_LIST)) {
            // Reminder routing reads its list type from the stored intent inside
            // buildReminderFragment.
            onResumeFragments();
            buildReminderFragment();
        } else if (i.getAction().equals(ACTION_VIEW_DELETED_LIST)) {
            buildDeletedFragment();
        } else if (i.getAction().equals(ACTION_VIEW_ARCHIVED_LIST)) {
            buildArchiveFragment();
        } else if (i.getAction().equals(ACTION_CREATE_NOTE)) {
            buildDetailFragment(ACTION_CREATE_NOTE, i);
        } else if (i.getAction().equals(ACTION_EDIT_NOTE)) {
            if (i.getData() != null) {
                // For a data URI ending in /42, id is "42". That value is bound as the single
                // selection argument for _id.
                String id = i.getData().getLastPathSegment();
                if (id != null) {
                    Cursor c = getContentResolver().query(
                            NoteContentProvider.CONTENT_URI_NOTE,
                            DatabaseHelper.allNoteColumns,
                            "_id = ?",
                            new String[]{id},
                            null
                    );

                    // The row's columns are copied into this intent's extras before it becomes the
                    // detail fragment's input. Without the row (the note is gone) the lists are shown.
                    if (c != null && c.moveToFirst()) {
                        appendExtrasFromSearch(c, i);

                        buildDetailFragment(ACTION_EDIT_NOTE, i);
                    } else {
                        buildMainFragments();
                    }
                    // The cursor is closed on both the found and not-found paths.
                    if (c != null) {
                        c.close();
                    }
                }
            } else {
                // Without a data URI, the note fields are expected to already be in the intent's
                // extras.
                buildDetailFragment(ACTION_EDIT_NOTE, i);
            }
        }
    }

    private void buildMainFragments() {
        // The list screen shows the drawer icon. It is turned off again below if a detail fragment
        // is found.
        setDrawerIndicator(true);

        Intent intent = getIntent();
        // The launcher category is removed from the stored intent, so later getIntent calls see it
        // without that category.
        intent.removeCategory(Intent.CATEGORY_LAUNCHER);
        setIntent(intent);

        ft = fm.beginTransaction();

        if (!mDualPane) {
            // The pager is created only when missing, so returning to the lists keeps an existing
            // pager. The back stack is emptied first so the replace happens on the base layer.
            if (fm.findFragmentByTag(VIEW_PAGER_TAG) == null) {

                //pop backstack in a loop until all is true!
                while (fm.popBackStackImmediate()) { /*nothing*/
                }
                // getViewPagerListToShow returns the list id carried by a widget intent, or -1
                // when there are no extras.
                left = ViewPagerFragment.newInstance(getViewPagerListToShow(intent));
                ft.replace(R.id.fragment1, left, VIEW_PAGER_TAG);
                ft.commit();
            }

            // A detail fragment is present. Its data is read with getAllData before the pop
            // destroys it, and a new instance built from that data is pushed back under the same
            // name.
            if (fm.findFragmentByTag(VIEW_PAGER_DETAIL_TAG) != null) {
                setDrawerIndicator(false);
                //store all data from left fragment
                ViewPagerDetailFragment detailFrag =
                        (ViewPagerDetailFragment) fm.findFragmentByTag(
                                VIEW_PAGER_DETAIL_TAG);
                Intent i = detailFrag.getAllData();

                //pop the backstack, then replace with intent1
                fm.popBackStackImmediate(ViewPagerDetailFragment.class.getName(),
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);

                if (fm.findFragmentByTag(VIEW_PAGER_DETAIL_TAG) == null) {
                    left = ViewPagerDetailFragment.newInstance(i);
                    ft.replace(R.id.fragment1, left, VIEW_PAGER_DETAIL_TAG);
                    ft.addToBackStack(ViewPagerDetailFragment.class.getName());
                }

                ft.commit();
                // Runs the commit now, so the lookups that follow see the rebuilt detail rather
                // than a pending one.
                fm.executePendingTransactions();
            }

            // In one-pane mode fragment2 is not used, so a leftover empty placeholder is removed
            // in its own transaction.
            ft = fm.beginTransaction();
            if (fm.findFragmentByTag(EMPTY_FRAG_TAG) != null) {
                Fragment f = fm.findFragmentByTag(EMPTY_FRAG_TAG);
                ft.remove(f);
                ft.commit();
            }
        } else {
            // The pager and the "no note selected" placeholder are set up in a single transaction,
            // committed below, and only the missing pieces are added.
            if (fm.findFragmentByTag(VIEW_PAGER_TAG) == null) {
                //maybe pass in the id of which list to show in a bundle or something?
                left = ViewPagerFragment.newInstance(getViewPagerListToShow(intent));
                ft.replace(R.id.fragment1, left, VIEW_PAGER_TAG);
            }

            if (fm.findFragmentByTag(EMPTY_FRAG_TAG) == null) {
                right = EmptyFragment.newInstance(
                        getResources().getString(R.string.empty_no_note_selected), EmptyFragment.VIEWPAGER_TYPE);
                ft.replace(R.id.fragment2, right, EMPTY_FRAG_TAG);
            }

            ft.commit();

            // The commit above has not run yet, so fragment1 can still hold the detail, for
            // example after switching from one pane to two while editing. buildDetailFragment's
            // dual-pane edit branch then moves it into fragment2.
            if (fm.findFragmentById(R.id.fragment1) != null) {
                if (fm.findFragmentById(R.id.fragment1).getTag().equals(VIEW_PAGER_DETAIL_TAG)) {
                    buildDetailFragment(ACTION_EDIT_NOTE, intent);
                }
            }
        }
    }

    //stores state of current note if it exists, builds up fragment if it doesn't
    //then replaces the current fragment
    private void buildDetailFragment(String whichAction, Intent intent) {
        // With the indicator off, the toggle no longer handles the home button.
        // onOptionsItemSelected then sends home presses to onBackPressed.
        setDrawerIndicator(false);

        ft = fm.beginTransaction();

        if (!mDualPane) {
            // The entry is named after the class so the named pops elsewhere remove exactly this
            // detail and anything above it.
            if (fm.findFragmentByTag(VIEW_PAGER_DETAIL_TAG) == null) {
                left = ViewPagerDetailFragment.newInstance(intent);
                ft.replace(R.id.fragment1, left, VIEW_PAGER_DETAIL_TAG);
                ft.addToBackStack(ViewPagerDetailFragment.class.getName());
                ft.commit();
            } else {
                // The existing instance is kept and re-attached after its entry is popped, so the
                // user's unsaved state is not rebuilt from the intent. The null check confirms the
                // pop really removed it before it is added again.
                left = fm.findFragmentByTag(VIEW_PAGER_DETAIL_TAG);
                fm.popBackStackImmediate(ViewPagerDetailFragment.class.getName(),
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);

                if (fm.findFragmentByTag(VIEW_PAGER_DETAIL_TAG) == null) {
                    ft.replace(R.id.fragment1, left, VIEW_PAGER_DETAIL_TAG);
                    ft.addToBackStack(ViewPagerDetailFragment.class.getName());
                    ft.commit();
                }
            }
        } else {
            // A new note in two-pane mode fills fragment1, and showLeftFragmentOnly collapses
            // fragment2. The back stack entry has no name, so the class-name pops do not match it.
            if (whichAction.equals(ACTION_CREATE_NOTE)) {
                if (fm.findFragmentByTag(VIEW_PAGER_DETAIL_TAG) == null) {
                    right = ViewPagerDetailFragment.newInstance(intent);
                    ft.replace(R.id.fragment1, right, VIEW_PAGER_DETAIL_TAG);
                    ft.addToBackStack(null);
                    ft.commit();

                    showLeftFragmentOnly();
                }
            } else {
                //this if is if we're already in detail view, and we're selecting ANOTHER note OR existing note
                if (fm.findFragmentById(R.id.fragment1).getTag().equals(VIEW_PAGER_DETAIL_TAG)) {

                    ft.replace(R.id.fragment1,
                            fm.findFragmentByTag(VIEW_PAGER_TAG),
                            VIEW_PAGER_TAG);

                    //store all data from left fragment
                    ViewPagerDetailFragment detailFrag =
                            (ViewPagerDetailFragment) fm.findFragmentByTag(
                                    VIEW_PAGER_DETAIL_TAG);
                    Intent i = detailFrag.getAllData();

                    //pop the backstack, then replace with intent1
                    fm.popBackStackImmediate(ViewPagerDetailFragment.class.getName(),
                            FragmentManager.POP_BACK_STACK_INCLUSIVE);

                    if (fm.findFragmentByTag(VIEW_PAGER_DETAIL_TAG) == null) {
                        right = ViewPagerDetailFragment.newInstance(i);
                        ft.replace(R.id.fragment2, right, VIEW_PAGER_DETAIL_TAG);
                        ft.addToBackStack(ViewPagerDetailFragment.class.getName());
                    }

                    ft.commit();

                    // Runs the queued transaction now, so the layout and lookups that follow see
                    // fragment2 filled.
                    fm.executePendingTransactions();
                } else {
                    // The placeholder is removed and the removal executed first, so fragment2 is
                    // free before the detail replaces it.
                    if (fm.findFragmentByTag(EMPTY_FRAG_TAG) != null) {
                        Fragment f = fm.findFragmentByTag(EMPTY_FRAG_TAG);
                        ft.remove(f);
                        ft.commit();

                        fm.executePendingTransactions();
                    }

                    // If no pager exists, one is created with list id 0L in the same transaction
                    // as the new detail.
                    ft = fm.beginTransaction();
                    if (fm.findFragmentByTag(VIEW_PAGER_TAG) == null) {
                        left = ViewPagerFragment.newInstance(0L);
                        ft.replace(R.id.fragment1, left, VIEW_PAGER_TAG);
                    }

                    // This pop is only queued. Queued operations run in order when
                    // executePendingTransactions runs below, so the previous detail entry is
                    // removed before the new detail's replace.
                    fm.popBackStack(ViewPagerDetailFragment.class.getName(),
                            FragmentManager.POP_BACK_STACK_INCLUSIVE);

                    right = ViewPagerDetailFragment.newInstance(intent);
                    ft.replace(R.id.fragment2, right, VIEW_PAGER_DETAIL_TAG);
                    ft.addToBackStack(ViewPagerDetailFragment.class.getName());
                    ft.commit();

                    fm.executePendingTransactions();
                }

                // Gives fragment2 a top margin of 32.5dp. applyDimension turns that into pixels,
                // and the cast truncates it: density 2.0 gives 65px, and density 1.5 gives 48.75,
                // stored as 48. The cast needs fragment2's parent to be a LinearLayout.
                FrameLayout f = (FrameLayout) findViewById(R.id.fragment2);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) f.getLayoutParams();
                lp.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP
                        , 32.5f, getResources().getDisplayMetrics());
                f.setLayoutParams(lp);
            }
        }
    }

    private void buildManageListFragment(Intent intent) {
        // The drawer indicator is hidden, so home behaves as back while list management is shown.
        setDrawerIndicator(false);

        ft = fm.beginTransaction();

        if (!mDualPane) {
            // In one pane, the list of lists is pushed under its class name if absent, so a later
            // pop by that name removes it.
            if (fm.findFragmentByTag(VIEW_MANAGE_LIST_TAG) == null) {
                left = new ManageListFragment();
                ft.replace(R.id.fragment1, left, VIEW_MANAGE_LIST_TAG);
                ft.addToBackStack(ManageListFragment.class.getName());
                ft.commit();
            }

            if (fm.findFragmentByTag(VIEW_MANAGE_EDIT_LIST_TAG) != null) {

                // Only the list id and title survive the rebuild. They are read before the pop
                // destroys the editor and are passed back as "_id" and "noteListTitle".
                long id = ((ManageListEditFragment)
                        fm.findFragmentByTag(VIEW_MANAGE_EDIT_LIST_TAG)).getListId();
                String title = ((ManageListEditFragment)
                        fm.findFragmentByTag(VIEW_MANAGE_EDIT_LIST_TAG)).getListTitle();

                fm.popBackStackImmediate(ManageListEditFragment.class.getName(),
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);

                left = ManageListEditFragment.newInstance(new Intent()
                        .putExtra("_id", id)
                        .putExtra("noteListTitle", title));

                ft.replace(R.id.fragment1, left, VIEW_MANAGE_EDIT_LIST_TAG);
                ft.addToBackStack(ManageListEditFragment.class.getName());
                ft.commit();

                fm.executePendingTransactions();
            }

        } else {
            // In two panes, the list of lists goes into fragment1 with a back stack entry.
            // fragment2 always ends up with a fresh "no list selected" placeholder.
            if (fm.findFragmentByTag(VIEW_MANAGE_LIST_TAG) == null) {
                left = new ManageListFragment();
                ft.replace(R.id.fragment1, left, VIEW_MANAGE_LIST_TAG);
                ft.addToBackStack(ManageListFragment.class.getName());
            }

            if (fm.findFragmentByTag(EMPTY_FRAG_TAG) == null) {
                right = EmptyFragment.newInstance(
                        getResources().getString(R.string.empty_no_list_selected), EmptyFragment.NORMAL_EMPTY);
                ft.replace(R.id.fragment2, right, EMPTY_FRAG_TAG);
            } else {
                // An existing placeholder is removed and a new one replaces it in the same
                // transaction, so both branches leave the same state.
                Fragment f = fm.findFragmentByTag(EMPTY_FRAG_TAG);
                ft.remove(f);

                right = EmptyFragment.newInstance(getResources()
                        .getString(R.string.empty_no_list_selected), EmptyFragment.NORMAL_EMPTY);
                ft.replace(R.id.fragment2, right, EMPTY_FRAG_TAG);
            }

            ft.commit();

            // The commit above is still pending, so fragment1 may still show the editor. In that
            // case it is moved into fragment2.
            if (fm.findFragmentById(R.id.fragment1) != null) {
                if (fm.findFragmentById(R.id.fragment1).getTag().equals(VIEW_MANAGE_EDIT_LIST_TAG)) {
                    buildManageEditListFragment(intent);
                }
            }
        }
    }

    /**
     * Does for the list editor what buildDetailFragment does for notes. In one pane it pushes or
     * re-attaches the editor in fragment1. In two panes it moves an editor found in fragment1 into
     * fragment2, or shows a new one there.
     */
    private void buildManageEditListFragment(Intent intent) {
        setDrawerIndicator(false);

        ft = fm.beginTransaction();
        if (!mDualPane) {
            if (fm.findFragmentByTag(VIEW_MANAGE_EDIT_LIST_TAG) == null) {
                left = ManageListEditFragment.newInstance(intent);
                ft.replace(R.id.fragment1, left, VIEW_MANAGE_EDIT_LIST_TAG);
                ft.addToBackStack(ManageListEditFragment.class.getName());
                ft.commit();
            } else {
                // The existing editor instance is popped and re-attached so its current state is
                // kept.
                left = fm.findFragmentByTag(VIEW_MANAGE_EDIT_LIST_TAG);
                fm.popBackStackImmediate(ManageListEditFragment.class.getName(),
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);

                if (fm.findFragmentByTag(VIEW_MANAGE_EDIT_LIST_TAG) == null) {
                    ft.replace(R.id.fragment1, left, VIEW_MANAGE_EDIT_LIST_TAG);
                    ft.addToBackStack(ManageListEditFragment.class.getName());
                    ft.commit();
                }
            }
        } else {
            // The editor is in fragment1 in a two-pane layout. The list goes back into fragment1,
            // and the editor is rebuilt in fragment2 from the data it returns.
            if (fm.findFragmentById(R.id.fragment1).getTag().equals(VIEW_MANAGE_EDIT_LIST_TAG)) {

                ft.replace(R.id.fragment1, fm.findFragmentByTag(VIEW_MANAGE_LIST_TAG), VIEW_MANAGE_LIST_TAG);

                ManageListEditFragment detailFrag =
                        (ManageListEditFragment) fm.findFragmentByTag(
                                VIEW_MANAGE_EDIT_LIST_TAG);
                Intent i = detailFrag.getAllData();

                fm.popBackStackImmediate(ManageListEditFragment.class.getName(),
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);

                if (fm.findFragmentByTag(VIEW_MANAGE_EDIT_LIST_TAG) == null) {
                    right = ManageListEditFragment.newInstance(i);
                    ft.replace(R.id.fragment2, right, VIEW_MANAGE_EDIT_LIST_TAG);
                    ft.addToBackStack(ManageListEditFragment.class.getName());
                }

                ft.commit();

                fm.executePendingTransactions();
            } else {
                // The placeholder removal is executed at once, so fragment2 is free for the
                // editor.
                if (fm.findFragmentByTag(EMPTY_FRAG_TAG) != null) {
                    Fragment f = fm.findFragmentByTag(EMPTY_FRAG_TAG);
                    ft.remove(f);
                    ft.commit();

                    fm.executePendingTransactions();
                }

                ft = fm.beginTransaction();
                if (fm.findFragmentByTag(VIEW_MANAGE_LIST_TAG) == null) {
                    left = new ManageListFragment();
                    ft.replace(R.id.fragment1, left, VIEW_MANAGE_LIST_TAG);
                    // Its own back stack entry, so popping the editor leaves the list in place.
                    ft.addToBackStack(ManageListFragment.class.getName());
                    ft.commit();
                    // The transaction above was committed, so a new one is needed for the editor.
                    ft = fm.beginTransaction();
                }

                // The pop is queued ahead of the commit below, so an older editor entry goes
                // before the new one is added.
                fm.popBackStack(ManageListEditFragment.class.getName(),
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);

                //show fragment2
                right = ManageListEditFragment.newInstance(intent);
                ft.replace(R.id.fragment2, right, VIEW_MANAGE_EDIT_LIST_TAG);
                ft.addToBackStack(ManageListEditFragment.class.getName());
                ft.commit();

                fm.executePendingTransactions();
            }
        }
    }

    private void buildReminderFragment() {
        // The indicator is shown by default and is hidden again below when a specific reminder
        // type is requested.
        setDrawerIndicator(true);
        Intent intent = getIntent();

        ft = fm.beginTransaction();
        if (!mDualPane) {
            if (intent.getExtras() != null) {
                // getInt returns 0 when "reminderlisttype" is missing. For example, a type of 2
                // builds list type 2 and hides the indicator, while a missing key or 0 builds type
                // 0 and keeps the indicator.
                if (intent.getExtras().getInt("reminderlisttype") > 0) {
                    setDrawerIndicator(false);
                    left = ReminderListFragment.newInstance(
                            intent.getExtras().getInt("reminderlisttype")
                            , intent);
                } else {
                    left = ReminderListFragment.newInstance(0, intent);
                }
            } else {
                left = ReminderListFragment.newInstance(0, intent);
            }

            // In one pane, the whole back stack is cleared and the pager is removed in its own
            // committed transaction before the reminder list is placed in a new one.
            while (fm.popBackStackImmediate()) { /*nothing*/
            }

            if (fm.findFragmentByTag(VIEW_PAGER_TAG) != null) {
                Fragment f = fm.findFragmentByTag(VIEW_PAGER_TAG);
                ft.remove(f);
                ft.commit();
            }

            ft = fm.beginTransaction();
            ft.replace(R.id.fragment1, left, REMINDER_LIST_TAG);
            // The entry has no name. onBackPressed recognizes this screen by REMINDER_LIST_TAG
            // when no pager exists, and finishes the activity.
            ft.addToBackStack(null);
            ft.commit();

        } else {
            // In two panes, the list is added only if absent. Any non-null extras bundle passes
            // its type, even 0, and hides the indicator. fragment2 is then collapsed.
            if (fm.findFragmentByTag(REMINDER_LIST_TAG) == null) {
                if (intent.getExtras() != null) {
                    setDrawerIndicator(false);
                    left = ReminderListFragment.newInstance(
                            intent.getExtras().getInt("reminderlisttype")
                            , intent);
                } else {
                    left = ReminderListFragment.newInstance(0, intent);
                }
                ft.replace(R.id.fragment1, left, REMINDER_LIST_TAG);
                ft.commit();
            }

            showLeftFragmentOnly();
        }
    }

    private void buildArchiveFragment() {
        // Follows the same pattern as the reminder screen. The list is created only when
        // ARCHIVED_LIST_TAG is absent, so choosing it again from the drawer leaves the current one
        // in place.
        setDrawerIndicator(true);
        ft = fm.beginTransaction();
        if (!mDualPane) {
            if (fm.findFragmentByTag(ARCHIVED_LIST_TAG) == null) {
                left = new ArchivedListFragment();

                // In one pane, the back stack is emptied and the pager removed before the archived
                // list is placed.
                while (fm.popBackStackImmediate()) { /*nothing*/
                }

                if (fm.findFragmentByTag(VIEW_PAGER_TAG) != null) {
                    Fragment f = fm.findFragmentByTag(VIEW_PAGER_TAG);
                    ft.remove(f);
                    ft.commit();
                }

                ft = fm.beginTransaction();
                ft.replace(R.id.fragment1, left, ARCHIVED_LIST_TAG);
                ft.addToBackStack(null);
                ft.commit();
            }
        } else {
            if (fm.findFragmentByTag(ARCHIVED_LIST_TAG) == null) {
                left = new ArchivedListFragment();
                ft.replace(R.id.fragment1, left, ARCHIVED_LIST_TAG);
                ft.commit();
            }
            // In two panes there is no detail for this list, so fragment2 is collapsed to weight
            // 0.
            showLeftFragmentOnly();
        }
    }

    private void buildDeletedFragment() {
        // Works like buildArchiveFragment, with DeletedListFragment and DELETED_LIST_TAG.
        setDrawerIndicator(true);
        ft = fm.beginTransaction();
        if (!mDualPane) {
            if (fm.findFragmentByTag(DELETED_LIST_TAG) == null) {
                left = new DeletedListFragment();

                while (fm.popBackStackImmediate()) { /*nothing*/
                }

                if (fm.findFragmentByTag(VIEW_PAGER_TAG) != null) {
                    Fragment f = fm.findFragmentByTag(VIEW_PAGER_TAG);
                    ft.remove(f);
                    ft.commit();
                }

                ft = fm.beginTransaction();

                ft.replace(R.id.fragment1, left, DELETED_LIST_TAG);
                ft.addToBackStack(null);
                ft.commit();
            }
        } else {
            if (fm.findFragmentByTag(DELETED_LIST_TAG) == null) {
                left = new DeletedListFragment();
                ft.replace(R.id.fragment1, left, DELETED_LIST_TAG);
                ft.commit();
            }
            // fragment2 is collapsed, so the deleted list fills the width.
            showLeftFragmentOnly();
        }
    }

    /**
     * Returns the widget list id extra when it is not -1. For example, an extra of 7 returns 7. If
     * extras exist but the key is missing, getLong returns 0, which is not -1, so 0 is returned.
     * Only a null extras bundle leaves the result at -1.
     */
    private long getViewPagerListToShow(Intent intent) {
        long val = -1;

        if (intent.getExtras() != null) {
            if (intent.getExtras().getLong(
                    "com.kg.kgsolutions.prioritylist.widget.list_id") != -1) {
                val = intent.getExtras().getLong(
                        "com.kg.kgsolutions.prioritylist.widget.list_id");
            }
        }

        return val;
    }

    public void setDrawerIndicator(boolean showIndicator) {
        // true shows the drawer icon, which opens the drawer. false lets the home button reach
        // onOptionsItemSelected, which treats it as back.
        mDrawerToggle.setDrawerIndicatorEnabled(showIndicator);
    }

    private void showLeftFragmentOnly() {
        // Setting weight 0 inside the LinearLayout gives fragment2 no share of the width, so
        // fragment1 takes the whole row. The view stays VISIBLE.
        FrameLayout f = (FrameLayout) findViewById(R.id.fragment2);
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) f.getLayoutParams();
        p.weight = 0;
        f.setLayoutParams(p);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only a change to "key_theme" matters. It sets the static flag, and onResume acts on it
        // by restarting the activity.
        if (key.equals("key_theme")) {
            restartActivityForChanges = true;
        }
    }

    @Override
    public void onListItemSelected(Intent intent) {
        // Items from the list-management screen open the list editor. Every other action, such as
        // edit or create note, goes to buildDetailFragment with that action.
        if (intent.getAction().equals(ACTION_VIEW_MANAGE_EDIT_LIST)) {
            buildManageEditListFragment(intent);
        } else {
            buildDetailFragment(intent.getAction(), intent);
        }
    }

    //clears the selected note; in dual pane mode shows the empty fragment
    @Override
    public void onDeselectNote(int listId) {
        // Nothing happens unless the pager is attached. The title is reset to the first drawer
        // label, and the list with listId clears its selected row.
        if (fm.findFragmentByTag(VIEW_PAGER_TAG) != null) {
            setTitle(mListTitles[0]);
            ViewPagerListFragment ff = (ViewPagerListFragment) ((ViewPagerFragment)
                    fm.findFragmentByTag(VIEW_PAGER_TAG)).getSpecificViewPagerListFragment(listId);
            if (ff != null) {
                // Passing null clears the selected row in the list with listId.
                ff.selectListPosition(null);
            }

            // In two panes, fragment2 shows the "no note selected" placeholder if none is found by
            // tag. The transaction runs at once.
            if (getDualPane()) { // show empty frag or else select empty frag!
                if (fm.findFragmentByTag(EMPTY_FRAG_TAG) == null) {
                    EmptyFragment emptyFrag = EmptyFragment.newInstance(getResources()
                            .getString(R.string.empty_no_note_selected), EmptyFragment.VIEWPAGER_TYPE);
                    ft = fm.beginTransaction();
                    ft.replace(R.id.fragment2, emptyFrag);
                    ft.commit();

                    fm.executePendingTransactions();
                }
            }
        }
    }

    @Override
    public void onFabClicked(long listId) {
        // The current stored intent is reused, so its existing extras travel with the create
        // action. The list id is added under "viewpager_detail_list_id" before routing through
        // onNewIntent.
        Intent i = getIntent();
        i.setAction(MainActivity.ACTION_CREATE_NOTE);
        i.putExtra("viewpager_detail_list_id", listId);
        onNewIntent(i);
    }

    @Override
    public void onUserStatusConfirmed(boolean isPremium) {
        Loggy.debugLog("updateNavDrawerUi");
        // The pro icon inside the drawer panel is shown for premium users and hidden otherwise.
        // The drawer panel is checked for null first.
        if (mDrawerList != null) {
            if (isPremium) {
                ((ImageView) mDrawerList.findViewById(R.id.pro_icon)).setVisibility(View.VISIBLE);
            } else {
                ((ImageView) mDrawerList.findViewById(R.id.pro_icon)).setVisibility(View.GONE);
            }
        }
    }

    private void initDrawer(Bundle savedInstanceState) {
        //array of strings for two lists
        mTitle = getTitle();
        // Loads the drawer labels used by the adapters, the title updates and onDeselectNote.
        mListTitles = getResources().getStringArray(R.array.drawer_list_array_items);

        //drawer layout
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        //individual ui items in navigation drawer
        mDrawerList = (RelativeLayout) findViewById(R.id.left_drawer);

        mergeAdapter = new MergeAdapters();

        // Both adapters get the same title array. One is built as LIST_TYPE_MAIN and one as
        // LIST_TYPE_FOOTER, and both go into the single merged adapter shown in the drawer list.
        mergeAdapter.addAdapter(new NavigationDrawerListAdapter(getApplicationContext(), mListTitles, NavigationDrawerListAdapter.LIST_TYPE_MAIN));
        mergeAdapter.addAdapter(new NavigationDrawerListAdapter(getApplicationContext(), mListTitles, NavigationDrawerListAdapter.LIST_TYPE_FOOTER));

        final ListView firstList = (ListView) mDrawerList.findViewById(R.id.nav_drawer_main_list);

        firstList.setAdapter(mergeAdapter);

        mDrawerLayout.setStatusBarBackgroundColor(getResources()
                .getColor(android.R.color.transparent));

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // The drawer list's click listener treats positions 0 to 3 as screens and 4 to 6 as other
        // actions.
        firstList.setOnItemClickListener(new DrawerItemClickListener());

        //capture and handle click listeners
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                supportInvalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                supportInvalidateOptionsMenu();
            }
        };
        // The toggle receives the drawer's open and close events, which keeps its icon state and
        // menu updates in step.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    //linkup for drawer items
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions 0 to 3 route an action through onNewIntent and then set the title from
            // mListTitles[position], after the screen is built. Positions 4 and 5 start other
            // activities, and 6 opens a chooser for the email intent from AppUtils. The drawer
            // closes after every click, including unmatched positions.
            switch (position) {
                case 0: //landing page
                    onNewIntent(
                            new Intent().setAction(Intent.ACTION_MAIN));
                    drawerItemSelected(position);
                    break;
                case 1: //reminder list
                    onNewIntent(
                            new Intent().setAction(ACTION_VIEW_REMINDER_LIST));
                    drawerItemSelected(position);
                    break;
                case 2: //archive list
                    onNewIntent(
                            new Intent().setAction(ACTION_VIEW_ARCHIVED_LIST));
                    drawerItemSelected(position);
                    break;
                case 3: //deleted list
                    onNewIntent(
                            new Intent().setAction(ACTION_VIEW_DELETED_LIST));
                    drawerItemSelected(position);
                    break;
                case 4:
                    startActivity(new Intent().setClass(getApplicationContext(), SettingsActivity.class));
                    break;
                case 5:
                    startActivity(new Intent().setClass(getApplicationContext(), AboutActivity.class));
                    break;
                case 6:
                    startActivity(Intent.createChooser(AppUtils.setupEmailIntent(getApplicationContext()),
                            getResources().getString(R.string.about_email_chooser_title)));
                    break;
                default:
                    break;
            }

            closeDrawer();
        }
    }

    private void closeDrawer() {
        // Closes the drawer panel held in mDrawerList.
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    /**
     * position indexes mListTitles directly. It is only called for drawer positions 0 to 3.
     */
    private void drawerItemSelected(int position) {
        //update title for the selected item
        setTitle(mListTitles[position]);
    }

    public void toggleNavigationDrawerLock(boolean toggleOn) {
        // The drawer is closed first. true then locks it closed so swipes cannot open it, and
        // false unlocks it.
        if (mDrawerLayout.isShown()) {
            mDrawerLayout.closeDrawer(mDrawerList);
        }

        if (toggleOn) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // The title is stored and pushed to the support action bar, which setSupportActionBar in
        // onCreate must have set up.
        mTitle = title;
        getSupportActionBar().setTitle(mTitle);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards the new configuration so the drawer toggle updates with it.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * When the RESTART_MAIN_FRAG preference is true, the back stack is emptied and the pager
     * removed and rebuilt. Nothing is rebuilt if no pager exists. The preference is reset, so this
     * happens once.
     */
    @Override
    protected void onResume() {
        //rebuild the main fragment when the restart preference is set

        boolean restartOrNot = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean(RESTART_MAIN_FRAG, false);
        if (restartOrNot) {
            // commit writes the cleared flag synchronously, so a quick second onResume does not
            // rebuild again.
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean(RESTART_MAIN_FRAG, false).commit();
            ft = fm.beginTransaction();

            // The whole back stack is popped before the pager is removed, so buildMainFragments
            // starts from an empty fragment1.
            while (fm.popBackStackImmediate()) { /*nothing*/
            }

            if (fm.findFragmentByTag(VIEW_PAGER_TAG) != null) {
                ft.remove(fm.findFragmentByTag(VIEW_PAGER_TAG));
                ft.commit();

                // The removal runs now, so buildMainFragments finds no pager tag and creates a new
                // pager.
                fm.executePendingTransactions();

                buildMainFragments();
            }
        }

        // The flag is static and outlives this instance. It is cleared here, or the relaunched
        // activity would see it in its own onResume and restart again.
        if (restartActivityForChanges) {
            restartActivity();

            restartActivityForChanges = false;
        }
        super.onResume();
    }

    @Override
    public void setSelectedFragment(BaseFragment baseFrag) {
        // Fragments call this to register as the back handler. onBackPressed may also switch it to
        // the manage-list fragment.
        this.baseFrag = baseFrag;
    }

    @Override
    public BaseFragment getSelectedFragment() {
        return this.baseFrag;
    }

    @Override
    public void onBackPressed() {
        Loggy.debugLog("main activity - on back pressed!");
        // An open drawer takes the back press, and only the drawer closes.
        if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
            mDrawerLayout.closeDrawer(mDrawerList);
        } else {
            supportInvalidateOptionsMenu();

            checkActiveFrags();
            checkFrags();

            // A selected fragment with no tag triggers these fallbacks. If the manage list is
            // present without its editor, it becomes the handler. If the reminder, archived or
            // deleted list is present with no pager, the activity finishes, since those screens
            // replace the pager.
            if (baseFrag != null) {

                if (baseFrag.getTag() == null) {
                    if (fm.findFragmentByTag(VIEW_MANAGE_EDIT_LIST_TAG) == null
                            && fm.findFragmentByTag(VIEW_MANAGE_LIST_TAG) != null) {
                        this.setSelectedFragment((BaseFragment)
                                fm.findFragmentByTag(VIEW_MANAGE_LIST_TAG));
                    } else if (fm.findFragmentByTag(REMINDER_LIST_TAG) != null
                            && fm.findFragmentByTag(VIEW_PAGER_TAG) == null) {
                        finish();
                        return;
                    } else if (fm.findFragmentByTag(ARCHIVED_LIST_TAG) != null
                            && fm.findFragmentByTag(VIEW_PAGER_TAG) == null) {
                        finish();
                        return;
                    } else if (fm.findFragmentByTag(DELETED_LIST_TAG) != null
                            && fm.findFragmentByTag(VIEW_PAGER_TAG) == null) {
                        finish();
                        return;
                    }
                }

                // The handler is read from the field, which setSelectedFragment may have just
                // changed. If it does not consume the press, default back handling pops the stack
                // or finishes.
                if (!baseFrag.onBackPressed()) {
                    super.onBackPressed();
                }
            } else {
                // With no registered handler, a reminder screen relaunches this activity with
                // ACTION_MAIN. The pager without a detail finishes the activity. In every other
                // case the press is ignored.
                if (fm.findFragmentByTag(REMINDER_LIST_TAG) != null) {
                    startActivity(new Intent().setClass(getApplicationContext(), MainActivity.class).setAction(Intent.ACTION_MAIN));
                } else if (fm.findFragmentByTag(VIEW_PAGER_TAG) != null && fm.findFragmentByTag(VIEW_PAGER_DETAIL_TAG) == null) {
                    finish();
                }
            }
        }
    }

    private void restartActivity() {
        // finish is called before the relaunch. The same stored intent is restarted with
        // FLAG_ACTIVITY_CLEAR_TOP, so the new instance runs onCreate, reapplies preferences and
        // routes that intent again.
        finish();
        Intent i = getIntent();
        i.setClass(getApplicationContext(), MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        //if the drawer is open, hide action items related to the content view
        boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
        // Each menu item is looked up before use, because the menu may not contain it.
        if (menu.findItem(R.id.action_search_notes) != null) {
            menu.findItem(R.id.action_search_notes).setVisible(!drawerOpen);
        }
        if (menu.findItem(R.id.action_manage_lists) != null) {
            menu.findItem(R.id.action_manage_lists).setVisible(!drawerOpen);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final Menu mainMenu = menu;
        MenuInflater inflater = getMenuInflater();
        // The search menu is inflated before the main menu, so its items come first.
        inflater.inflate(R.menu.search, mainMenu);
        inflater.inflate(R.menu.main, mainMenu);

        //depending on api version, set up search.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // getting the search manager
            SearchManager searchManager =
                    (SearchManager) getSystemService(Context.SEARCH_SERVICE);

            final MenuItem searchItem = menu.findItem(R.id.action_search_notes);

            // getting SearchView defined in the menu
            SearchView searchView =
                    (SearchView) MenuItemCompat.getActionView(searchItem);
            if (searchView != null) {
                // The SearchView is given the searchable configuration registered for this
                // activity and stays expanded instead of collapsing to an icon.
                searchView.setSearchableInfo(
                        searchManager.getSearchableInfo(getComponentName()));

                searchView.setQueryRefinementEnabled(true);
                searchView.setSubmitButtonEnabled(true);
                searchView.setIconifiedByDefault(false);

                // After a voice search, the search item is expanded, the manage-lists item is
                // hidden, and the spoken text is filled in. The false argument means the query is
                // not submitted.
                if (mVoiceSearchDone) {
                    if (menu.findItem(R.id.action_manage_lists) != null) {
                        menu.findItem(R.id.action_manage_lists).setVisible(false);
                    }

                    MenuItemCompat.expandActionView(searchItem);
                    searchView.setQuery(mVoiceSearchQuery, false);
                }

                MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem menuItem) {
                        // While search is expanded the manage-lists item stays hidden. Collapsing
                        // shows it again and resets the stored intent to ACTION_MAIN, so the
                        // search intent is not reused.
                        if (mainMenu != null) {
                            if (mainMenu.findItem(R.id.action_manage_lists) != null) {
                                mainMenu.findItem(R.id.action_manage_lists).setVisible(false);
                            }
                        }
                        return true;  // Return true to expand action view
                    }

                    // Called when the action view is collapsing
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                        if (mainMenu != null) {
                            if (mainMenu.findItem(R.id.action_manage_lists) != null) {
                                mainMenu.findItem(R.id.action_manage_lists).setVisible(true);
                            }

                            setIntent(new Intent().setAction(Intent.ACTION_MAIN));
                        }
                        return true;  // Return true to collapse action view
                    }
                });
            }
        } else {
            // On API levels below Honeycomb there is no action-view SearchView, so tapping the
            // item opens the system search dialog instead.
            final MenuItem searchItem = menu.findItem(R.id.action_search_notes);
            searchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    onSearchRequested();
                    return true;
                }
            });
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While the drawer indicator is on, the toggle consumes home presses to open or close the
        // drawer. Once it is off, home falls through to the switch and acts as back.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        } else {
            switch (item.getItemId()) {
                case android.R.id.home:
                    onBackPressed();
                    return true;
                case R.id.action_manage_lists:
                    //saves title to be eventually put into actionbar, so that drawer toggle
                    //doesn't forget title when drawer is open
                    boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
                    // The manage-lists action closes an open drawer and records the title. It then
                    // routes ACTION_VIEW_MANAGE_LIST through onNewIntent.
                    if (drawerOpen) {
                        mDrawerLayout.closeDrawer(mDrawerList);
                        mTitle = getResources().getString(R.string.action_bar_manage_list_fragment);
                    }
                    onNewIntent(
                            new Intent().setAction(MainActivity.ACTION_VIEW_MANAGE_LIST));
                    return true;
            }
        }
        // Items not handled here return false without calling the superclass.
        return false;
    }

    /**
     * Moves the cursor to its first row and copies seven columns into extras under the column
     * names. For example, a row with _id 42 and noteRank 3 gives "_id" = 42L and "noteRank" = 3.
     * The cursor must have a row and those columns.
     */
    public void appendExtrasFromSearch(Cursor c, Intent i) {
        c.moveToFirst();

        i
                .putExtra("_id", c.getLong(c.getColumnIndex("_id")))
                .putExtra("noteName", c.getString(c.getColumnIndex("noteName")))
                .putExtra("noteDeets", c.getString(c.getColumnIndex("noteDeets")))
                .putExtra("noteRank", c.getInt(c.getColumnIndex("noteRank")))
                .putExtra("noteSubrank", c.getInt(c.getColumnIndex("noteSubrank")))
                .putExtra("noteCreationDate", c.getLong(c.getColumnIndex("noteCreationDate")))
                .putExtra("noteInList", c.getInt(c.getColumnIndex("noteInList")));
    }
}
