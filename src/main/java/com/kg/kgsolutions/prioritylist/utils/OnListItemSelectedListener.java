/*
 * Callback that hands a selected list item's data over as an Intent.
 */
package com.kg.kgsolutions.prioritylist.utils;

import android.content.Intent;

public interface OnListItemSelectedListener {

	public void onListItemSelected(Intent i);

}
