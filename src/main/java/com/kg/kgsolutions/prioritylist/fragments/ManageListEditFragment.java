/*
 * Edits the title of one note list in a single text field and writes it back through the note
 * content provider. newInstance copies the list id and title from an intent into the arguments,
 * and onCreate reads them; a title saved in the instance state overrides the argument title.
 * onResume fills the field, sets the action bar and refreshes the menu. The delete, cancel and
 * save menu actions all leave through the activity's back handling. onBackPressed hides the
 * keyboard, then either puts an empty placeholder into the second pane (dual pane) or pops the
 * back stack to the ManageListFragment entry.
 */
package com.kg.kgsolutions.prioritylist.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.kg.kgsolutions.prioritylist.R;
import com.kg.kgsolutions.prioritylist.activities.MainActivity;
import com.kg.kgsolutions.prioritylist.database.NoteContentProvider;
import com.kg.kgsolutions.prioritylist.utils.Loggy;
import com.kg.kgsolutions.prioritylist.utils.OnDialogConfirmed;

public class ManageListEditFragment extends BaseFragment {

    /**
     * These keys serve both the arguments and the saved state, so a restored title is read under
     * the same key as the original one.
     */
    private static final String MANAGE_EDIT_LIST_ID = "manage_edit_list_id";
    private static final String MANAGE_EDIT_LIST_TITLE = "manage_edit_list_title";

    /**
     * Id of the list row being edited; it is -1 when the intent had no "_id" extra.
     */
    private long editId;
    /**
     * Text put into the field on resume; it only picks up typed text in onSaveInstanceState.
     */
    private String editTitle;

    private EditText editText;
    private FragmentManager fm;

    public static ManageListEditFragment newInstance(Intent intent) {
        ManageListEditFragment frag = new ManageListEditFragment();
        Bundle args = new Bundle();
        // The "_id" and "noteListTitle" extras are the keys ManageListFragment puts in its
        // VIEW_MANAGE_EDIT_LIST intent and that getAllData writes back.
        args.putLong(MANAGE_EDIT_LIST_ID, intent.getLongExtra("_id", -1));
        args.putString(MANAGE_EDIT_LIST_TITLE, intent.getStringExtra("noteListTitle"));
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        setHasOptionsMenu(true);

        if(args != null) {
            editId = args.getLong(MANAGE_EDIT_LIST_ID);
            editTitle = args.getString(MANAGE_EDIT_LIST_TITLE);
        }

        // This runs after the argument read, so text typed before a recreation wins over the title
        // the fragment was opened with.
        if (savedInstanceState != null) {
            editTitle = savedInstanceState.getString(MANAGE_EDIT_LIST_TITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_manage_edit_list, container, false);
        editText = (EditText) rootView.findViewById(R.id.edit_list_name);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores what the field holds rather than editTitle, so unsaved typing survives
        // recreation. Updating editTitle as well makes setupUI refill the same text when the
        // fragment resumes.
        outState.putString(MANAGE_EDIT_LIST_TITLE, editText.getText().toString());
        editTitle = editText.getText().toString();
    }

    @Override
    public void onResume() {
        super.onResume();
        setupUI();
        // Makes onPrepareOptionsMenu run again so the edit actions replace the list actions.
        getActivity().supportInvalidateOptionsMenu();
    }

    public String getListTitle() {
        return editTitle;
    }

    public long getListId() {
        return editId;
    }

    /**
     * Uses the same extra keys newInstance reads, so the returned intent can rebuild this
     * fragment.
     */
    public Intent getAllData() {
        Intent edit_intent = new Intent();
        edit_intent.putExtra("_id", editId);
        edit_intent.putExtra("noteListTitle", editTitle);
        return edit_intent;
    }

    private void setupUI() {
        
        editText.setText(editTitle);
        
        fm = getActivity().getSupportFragmentManager();

        @SuppressWarnings("ConstantConditions")
        ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        if(actionBar!= null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The title is only reset when another screen has changed it; the subtitle marks this
            // as the edit view.
            if(!actionBar.getTitle().equals(getResources().getString(R.string.action_bar_manage_list_fragment)))
                actionBar.setTitle(R.string.action_bar_manage_list_fragment);
            actionBar.setSubtitle(R.string.action_bar_manage_edit_list_fragment);
        }

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // Only the Done action is consumed. Any other IME action returns false and gets
                // its default handling.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    cleanupFocusAndKeyboard();
                    handled = true;
                }

                return handled;
            }
        });
    }

    /**
     * Shared by the Done key and onBackPressed. The keyboard is hidden only when the field holds
     * focus.
     */
    private void cleanupFocusAndKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        if(editText.hasFocus()) {
            editText.clearFocus();
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_search_notes).setVisible(false);
        menu.findItem(R.id.action_manage_lists).setVisible(false);

        // The manage_list items may be absent from the menu. When they are present, create is
        // hidden and delete, cancel and save are shown.
        if (menu.findItem(R.id.action_manage_list_delete_list) != null) {
            menu.findItem(R.id.action_manage_list_create_list).setVisible(false);
            menu.findItem(R.id.action_manage_list_delete_list).setVisible(true);
            menu.findItem(R.id.action_manage_list_cancel_list).setVisible(true);
            menu.findItem(R.id.action_manage_list_save_list).setVisible(true);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Prevent this menu from displaying on the larger devices
        if(!((MainActivity) getActivity()).getDualPane()) {
            inflater.inflate(R.menu.manage_list, menu);
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        FragmentManager fm;

        switch(item.getItemId()) {
            case R.id.action_manage_list_delete_list:
                fm = getActivity().getSupportFragmentManager();
                // The dialog is given editId and performs the deletion. Once it is confirmed, this
                // screen closes through the activity's back handling.
                DialogDeleteListFragment.showDialog(fm, editId, new OnDialogConfirmed() {

                    @Override
                    public void onDialogConfirmed() {
                        getActivity().onBackPressed();
                    }
                });
                break;
            case R.id.action_manage_list_cancel_list:
                getActivity().onBackPressed();
                break;
            case R.id.action_manage_list_save_list:
                ContentValues cv = new ContentValues();
                cv.put("noteListTitle", editText.getText().toString());

                // An id of 0 or less (-1 when the intent lacked "_id") has no row to update, so
                // save then only closes the screen. The update matches the single row whose _id
                // equals editId, which is bound as a selection argument.
                if(editId > 0) {
                    getActivity().getContentResolver().update(
                            NoteContentProvider.CONTENT_URI_NOTE_LIST,
                            cv,
                            "_id = ?",
                            new String[]{String.valueOf(editId)}
                    );
                }

                getActivity().onBackPressed();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onBackPressed() {
        boolean retVal = false;
        // Marks the activity's intent as the manage-list view before the list screen is restored.
        setIntent(getActivity(), "com.kg.kgsolutions.prioritylist.VIEW_MANAGE_LIST");
        @SuppressWarnings("ConstantConditions")
        ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setSubtitle(null);
        }

        // Hides the keyboard before the edit fragment leaves, so it is not left open over the
        // list.
        cleanupFocusAndKeyboard();
        
        fm = getActivity().getSupportFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();
        
        if(fm != null) {
            // In dual pane, the second pane gets an empty placeholder unless one is already there.
            if(((MainActivity) getActivity()).getDualPane()) {
                String empty_text = getResources().getString(R.string.empty_no_list_selected);
                if (fm.findFragmentByTag("manageeditlistfragment") != null) {
                    ((ManageListFragment) fm.findFragmentByTag("managelistfragment")).clearSelection();
                    retVal = true;
                }

                if (fm.findFragmentByTag("emptyeditfragment") == null) {
                    Fragment f = EmptyFragment.newInstance(empty_text, EmptyFragment.NORMAL_EMPTY);
                    ft.replace(R.id.fragment2, f, "emptyeditfragment");
                    ft.commit();
                }
            } else if(fm.findFragmentByTag("managelistfragment") != null) {
                if(fm.findFragmentByTag("manageeditlistfragment") != null) {
                    Loggy.debugLog("manage list and manage edit list != null");
                    fm.popBackStackImmediate(ManageListFragment.class.getName(), 0);
                    ((ManageListFragment) fm.findFragmentByTag("managelistfragment")).selectListPosition(null);
                    retVal = true;
                }
            }
        }
        Loggy.debugLog("onBackPressed - manageListEdit - after!");
        // Returns true only when a matching edit fragment was found and handled here.
        return retVal;
    }
}
