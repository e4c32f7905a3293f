/*
 * Single no-argument callback for reacting to a confirmed dialog.
 */
package com.kg.kgsolutions.prioritylist.utils;

public interface OnDialogConfirmed {
	
	public void onDialogConfirmed();

}
