/*
 * Edits one list's name, with the row picked by the _id passed to showDialog. Save writes the new
 * title, and the neutral button deletes the row. The text field is pre-filled with the current
 * title each time the dialog resumes. Deleting refreshes the fragment tagged "managelistfragment",
 * but saving does not. This dialog takes no listener.
 */
package com.kg.kgsolutions.prioritylist.fragments;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;

import com.kg.kgsolutions.prioritylist.R;
import com.kg.kgsolutions.prioritylist.database.NoteContentProvider;
import com.kg.kgsolutions.prioritylist.utils.OnDialogConfirmed;

public class DialogEditListFragment extends BaseDialogFragment {

    private static final String FRAG_TAG = "dialogeditlistfragment";
    /**
     * The key name says position, but the value stored under it is the list's _id.
     */
    private static final String LIST_ID = "list_pos";
    private static final String LIST_TITLE = "list_title";

    /**
     * listId is used as the list row's _id for both the update and the delete.
     */
    public static void showDialog(FragmentManager fm, long listId, String listTitle) {
        DialogEditListFragment d = new DialogEditListFragment();
        Bundle args = new Bundle();
        args.putLong(LIST_ID, listId);
        args.putString(LIST_TITLE, listTitle);
        d.setArguments(args);
        d.show(fm, FRAG_TAG);
    }

    @Override
    public void setListener(OnDialogConfirmed l) {
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_action_labels;
    }

    @Override
    public int getTitle() {
        return R.string.dialog_title_edit_list;
    }

    @Override
    public int getMessage() {
        return NONE;
    }

    @Override
    public int getDialogView() {
        return R.layout.alert_edit_list_name;
    }

    @Override
    public int getPositiveButtonText() {
        return R.string.dialog_save_list;
    }

    @Override
    public int getNeutralButtonText() {
        // The neutral slot serves as the delete button for this list.
        return R.string.delete;
    }

    /**
     * Saving needs only the arguments; unlike delete it does not look for the manager fragment or
     * refresh it.
     */
    @Override
    public void onConfirmClick() {
        EditText editText = (EditText) getDialog().findViewById(R.id.alert_edit_list_name);
        Bundle args = getArguments();
        if (args != null)
            persistListTitle(editText.getText().toString(), args.getLong(LIST_ID));
    }

    @Override
    public void onCancelClick() {
        getDialog().cancel();
    }

    /**
     * Deletion goes ahead only when the manager fragment is present, so its adapter can be
     * refreshed right after.
     */
    @Override
    public void onNeutralClick() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        ManageListFragment f = null;
        if (fm.findFragmentByTag("managelistfragment") != null)
            f = (ManageListFragment) fm.findFragmentByTag("managelistfragment");
        if (f != null) {
            Bundle args = getArguments();
            if (args != null) {
                removeListTitle(args.getLong(LIST_ID));
                f.refreshAdapter();
            }
        }
    }

    /**
     * The title is filled in at resume because the dialog's views exist by then, so findViewById
     * on the dialog can reach the EditText.
     */
    @Override
    public void onResume() {
        super.onResume();
        setupEditText();
    }

    /**
     * Returns without touching the field when there are no arguments or the stored title is empty,
     * leaving the layout's default text.
     */
    private void setupEditText() {
        Bundle args = getArguments();
        if (args == null || args.getString(LIST_TITLE).equals(""))
            return;
        EditText editText = (EditText) getDialog().findViewById(R.id.alert_edit_list_name);
        editText.setText(args.getString(LIST_TITLE));
    }

    /**
     * Updates only the title column of the row whose _id matches; the list's position stays as it
     * was.
     */
    private void persistListTitle(String text, long id) {
        ContentValues cv = new ContentValues();
        cv.put("noteListTitle", text);
        getActivity().getContentResolver().update(NoteContentProvider.CONTENT_URI_NOTE_LIST, cv,
                "_id = ?", new String[]{String.valueOf(id)});
    }

    private void removeListTitle(long id) {
        getActivity().getContentResolver().delete(NoteContentProvider.CONTENT_URI_NOTE_LIST, "_id = ?", new String[]{String.valueOf(id)});
    }
}
