/*
 * Shows a fixed dialog with the open-source licence text as its message. It has no custom view, no
 * positive button and no neutral button. The only action is cancel, which closes it.
 */
package com.kg.kgsolutions.prioritylist.fragments;

import android.support.v4.app.FragmentManager;

import com.kg.kgsolutions.prioritylist.R;
import com.kg.kgsolutions.prioritylist.utils.OnDialogConfirmed;

public class DialogOpenSourceFragment extends BaseDialogFragment {

	private static final String TAG = "dialog_open_source_fragment";

	/**
	 * Takes no arguments and no listener, so nothing else is needed.
	 */
	public static void showDialog(FragmentManager fm) {
		DialogOpenSourceFragment d = new DialogOpenSourceFragment();
		d.show(fm, TAG);
	}

	/**
	 * Ignored, because no action here reports a confirmation.
	 */
	@Override
	public void setListener(OnDialogConfirmed listener) {
		//Not needed
	}

	@Override
	public int getIcon() {
		return R.drawable.ic_action_opensource_dark;
	}

	@Override
	public int getTitle() {
		return R.string.open_source_license_dialog_title;
	}

	@Override
	public int getMessage() {
		return R.string.open_source_licenses;
	}

	@Override
	public int getDialogView() {
		return NONE;
	}

	@Override
	public int getPositiveButtonText() {
		return NONE;
	}

	@Override
	public int getNeutralButtonText() {
		return NONE;
	}

	@Override
	public void onConfirmClick() {
		//Not needed
	}

	@Override
	public void onCancelClick() {
		this.getDialog().cancel();
	}

	@Override
	public void onNeutralClick() {
		//Not needed
	}
}
