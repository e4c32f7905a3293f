/*
 * Asks the user to confirm a backup restore, using a message supplied by the caller. The positive
 * button reports the confirmation to the listener given in showDialog, and cancel only closes the
 * dialog. getMessage returns ITEM_SET because the text is passed through setExtraMessage.
 */
package com.kg.kgsolutions.prioritylist.fragments;

import android.support.v4.app.FragmentManager;

import com.kg.kgsolutions.prioritylist.R;
import com.kg.kgsolutions.prioritylist.utils.OnDialogConfirmed;

public class DialogRestoreBackupFragment extends BaseDialogFragment {
	
	private final static String TAG = "dialogrestorebackupfragment";
	
	//Member variables
	OnDialogConfirmed listener;
	
	public static void showDialog(FragmentManager fm, String message, OnDialogConfirmed listener) {
		DialogRestoreBackupFragment frag = new DialogRestoreBackupFragment();
		frag.setListener(listener);
		// The message comes straight from the caller, so getMessage returns ITEM_SET instead of a
		// resource id.
		frag.setExtraMessage(message);
		frag.show(fm, TAG);
	}
	
	@Override
	public void setListener(OnDialogConfirmed listener) {
		this.listener = listener;
	}

	@Override
	public int getIcon() {
		return R.drawable.ic_action_restore;
	}

	@Override
	public int getTitle() {
		return R.string.dialog_restore_backup_title;
	}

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
		return R.string.dialog_restore_confirm;
	}

	@Override
	public int getNeutralButtonText() {
		return NONE;
	}

	@Override
	public void onConfirmClick() {
		// With no listener, confirming only closes the dialog; nothing is restored here.
		if(listener != null) {
			listener.onDialogConfirmed();
		}
	}

	@Override
	public void onCancelClick() {
		this.getDialog().cancel();
	}

	@Override
	public void onNeutralClick() {
		//Not used
	}

}
