/*
 * Shows a delete-backup confirmation whose text comes from the message passed to showDialog. It
 * does no deletion of its own: confirming only relays to the listener, which must do the work.
 */
package com.kg.kgsolutions.prioritylist.fragments;

import android.support.v4.app.FragmentManager;

import com.kg.kgsolutions.prioritylist.R;
import com.kg.kgsolutions.prioritylist.utils.OnDialogConfirmed;

public class DialogDeleteBackupFragment extends BaseDialogFragment {

    private static final String TAG = "dialogdeletebackupfragment";

    public static void showDialog(FragmentManager fm, String message, OnDialogConfirmed listener) {
        DialogDeleteBackupFragment frag = new DialogDeleteBackupFragment();
        frag.setListener(listener);
        frag.setExtraMessage(message);
        frag.show(fm, TAG);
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
        return R.string.dialog_delete_backup_title;
    }

    /**
     * ITEM_SET is a value from the base class, returned in place of a string resource id.
     */
    @Override
    public int getMessage() {
        return ITEM_SET;
    }

    @Override
    public int getDialogView() {
        return NONE;
    }

    @Override
    public int getPositiveButtonText() {
        return R.string.dialog_delete_backup_confirm;
    }

    @Override
    public int getNeutralButtonText() {
        return NONE;
    }

    /**
     * With a null listener, confirming has no effect at all.
     */
    @Override
    public void onConfirmClick() {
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
}
