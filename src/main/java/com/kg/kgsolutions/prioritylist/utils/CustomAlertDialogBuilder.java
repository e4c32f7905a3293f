package com.kg.kgsolutions.prioritylist.utils;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The app's dialog builder. The callers hand it a ContextThemeWrapper holding the dialog style of
 * the chosen theme.
 */
public class CustomAlertDialogBuilder extends AlertDialog.Builder {

    public CustomAlertDialogBuilder(Context context) {
        super(context);
    }
}
