/*
 * Confirms deleting one list and removes its row from the note-list table by _id. The fragment
 * tagged "managelistfragment" is refreshed afterwards so the removed list disappears from its
 * adapter. The listener is told after every confirm, whether or not a row was removed.
 */
package com.kg.kgsolutions.prioritylist.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.kg.kgsolutions.prioritylist.R;
import com.kg.kgsolutions.prioritylist.database.NoteContentProvider;
import com.kg.kgsolutions.prioritylist.utils.OnDialogConfirmed;

public class DialogDeleteListFragment extends BaseDialogFragment {

    private static final String FRAG_TAG = "dialogdeletelistfragment";
    /**
     * The key name says position, but the value stored under it is the list's _id.
     */
    private static final String LIST_ID = "list_pos";

    /**
     * listId is later matched against the row's _id, not its display position.
     */
    public static void showDialog(FragmentManager fm, long listId, OnDialogConfirmed l) {
        DialogDeleteListFragment d = new DialogDeleteListFragment();
        d.setListener(l);
        Bundle args = new Bundle();
        args.putLong(LIST_ID, listId);
        d.setArguments(args);
        d.show(fm, FRAG_TAG);
    }

    OnDialogConfirmed listener;

    @Override
    public void setListener(OnDialogConfirmed l) {
        listener = l;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_action_delete;
    }

    @Override
    public int getTitle() {
        return R.string.dialog_title_delete_list;
    }

    @Override
    public int getMessage() {
        return R.string.dialog_delete_confirm;
    }

    @Override
    public int getDialogView() {
        return NONE;
    }

    @Override
    public int getPositiveButtonText() {
        return R.string.dialog_delete;
    }

    @Override
    public int getNeutralButtonText() {
        return NONE;
    }

    /**
     * The delete runs only when the list manager fragment is found, so its adapter can be
     * refreshed right after.
     */
    @Override
    public void onConfirmClick() {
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
        // Fires even when the manager fragment was missing and nothing was deleted.
        if (listener != null)
            listener.onDialogConfirmed();
    }

    @Override
    public void onCancelClick() {
        getDialog().cancel();
    }

    @Override
    public void onNeutralClick() {
    }

    /**
     * Deletes by _id only, using a bound argument; notes that point at this list are not touched
     * here.
     */
    private void removeListTitle(long id) {
        getActivity().getContentResolver().delete(NoteContentProvider.CONTENT_URI_NOTE_LIST, "_id = ?", new String[]{String.valueOf(id)});
    }
}
