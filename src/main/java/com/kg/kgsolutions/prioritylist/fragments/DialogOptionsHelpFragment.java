/*
 * Shows a help dialog whose title and message text come from string resources chosen by the
 * caller. showDialog resolves both ids into strings and passes them through setTitle and
 * setExtraMessage before showing. getTitle and getMessage therefore return ITEM_SET instead of a
 * resource id. The dialog has no buttons besides cancel.
 */
package com.kg.kgsolutions.prioritylist.fragments;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.kg.kgsolutions.prioritylist.R;
import com.kg.kgsolutions.prioritylist.utils.OnDialogConfirmed;

public class DialogOptionsHelpFragment extends BaseDialogFragment {
	
	//Constants
	private static final String FRAG_TAG = "dialogoptionshelpfragment";

	public static void showDialog(FragmentManager fm, Context context, int title, int message) {
		DialogOptionsHelpFragment f = new DialogOptionsHelpFragment();
		// Resources are resolved here, so context must be non-null and both ids must be string
		// resources.
		f.setTitle(context.getResources().getString(title));
		f.setExtraMessage(context.getResources().getString(message));
		f.show(fm, FRAG_TAG);
	}
	
	/**
	 * The listener is dropped because no action here confirms anything.
	 */
	@Override
	public void setListener(OnDialogConfirmed listener) {
	}

	@Override
	public int getIcon() {
	    return R.drawable.ic_action_help;
	}

	@Override
	public int getTitle() {
		return ITEM_SET;
	}

	@Override
	public int getMessage() {
		return ITEM_SET; //Dummy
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
