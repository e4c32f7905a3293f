/*
 * Asks for a name and adds a new list row through the content provider. The new row takes the next
 * position after the lists already shown by the fragment tagged "managelistfragment". That
 * fragment's adapter is then refreshed so the list appears at once. This dialog takes no listener.
 */
package com.kg.kgsolutions.prioritylist.fragments;

import android.content.ContentValues;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;

import com.kg.kgsolutions.prioritylist.R;
import com.kg.kgsolutions.prioritylist.database.NoteContentProvider;
import com.kg.kgsolutions.prioritylist.utils.OnDialogConfirmed;

public class DialogCreateListFragment extends BaseDialogFragment {

    private static final String FRAG_TAG = "dialogcreatelistfragment";

    public static void showDialog(FragmentManager fm) {
        DialogCreateListFragment d = new DialogCreateListFragment();
        d.show(fm, FRAG_TAG);
    }

    /**
     * Left empty because showDialog never passes a listener and nothing here reports back.
     */
    @Override
    public void setListener(OnDialogConfirmed l) {
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_action_new_label;
    }

    @Override
    public int getTitle() {
        return R.string.dialog_create_list;
    }

    @Override
    public int getMessage() {
        return NONE;
    }

    @Override
    public int getDialogView() {
        return R.layout.manage_list_create_list_edittext;
    }

    @Override
    public int getPositiveButtonText() {
        return R.string.dialog_create_list_confirm;
    }

    @Override
    public int getNeutralButtonText() {
        return NONE;
    }

    /**
     * Nothing is inserted unless the list manager fragment is present and reports a real count;
     * otherwise the dialog stays open.
     */
    @Override
    public void onConfirmClick() {
        EditText editText = (EditText) getDialog().findViewById(R.id.alert_edit_list_name);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        ManageListFragment f = null;
        if (fm.findFragmentByTag("managelistfragment") != null)
            f = (ManageListFragment) fm.findFragmentByTag("managelistfragment");
        if (f != null && f.getAdapterCount() != -1) {
            // The adapter count becomes the new list's position: with three lists shown, the new
            // one gets noteListPos 3, placing it last. An empty name is still inserted as typed.
            createListTitle(editText.getText().toString(), f.getAdapterCount());
            f.refreshAdapter();
            getDialog().cancel();
        }
    }

    @Override
    public void onCancelClick() {
        getDialog().cancel();
    }

    @Override
    public void onNeutralClick() {
    }

    /**
     * Writes only title and position; the provider is left to assign the row's _id.
     */
    private void createListTitle(String text, int count) {
        ContentValues cv = new ContentValues();
        cv.put("noteListTitle", text);
        cv.put("noteListPos", count);
        getActivity().getContentResolver().insert(NoteContentProvider.CONTENT_URI_NOTE_LIST, cv);
    }
}
