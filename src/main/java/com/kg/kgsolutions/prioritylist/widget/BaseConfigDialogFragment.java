/*
 * Builds a themed alert dialog whose parts come from the subclass's getters: each getter returns a
 * resource id, and only a positive id adds that part. The theme name picks a dialog style wrapped
 * around the activity, and button clicks are forwarded to onConfirmClick, onNeutralClick and
 * onCancelClick.
 */
package com.kg.kgsolutions.prioritylist.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import com.kg.kgsolutions.prioritylist.R;
import com.kg.kgsolutions.prioritylist.fragments.BaseDialogFragment;
import com.kg.kgsolutions.prioritylist.themes.ActivityPrefHandler;
import com.kg.kgsolutions.prioritylist.utils.CustomAlertDialogBuilder;

abstract public class BaseConfigDialogFragment extends BaseDialogFragment {

    public static final int NONE = -1;
    public static final int ITEM_SET = 1;

    /**
     * Set by onCreateDialog only when getDialogView() is positive; otherwise null.
     */
    private View dialogView;

    public String extraTitle = "";
    public String extraMessage = "";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // For a theme name other than the three matched, context stays null when passed to the
        // builder.
        ContextThemeWrapper context = null;

        String theme = ActivityPrefHandler.getTheme(getActivity());

        if (theme.equals("Material")) {
            context = new ContextThemeWrapper(getActivity(), R.style.ThemeMainWidgetDialog);
        } else if (theme.equals("Light")) {
            context = new ContextThemeWrapper(getActivity(), R.style.ThemeLightWidgetDialog);
        } else if (theme.equals("Dark")) {
            context = new ContextThemeWrapper(getActivity(), R.style.ThemeDarkWidgetDialog);
        }

        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(context);

        if (getIcon() > 0) {
            builder.setIcon(getIcon());
        }

        // A non-empty extra title replaces the title resource, but only when getTitle() is
        // positive; the message follows the same rule.
        if (getTitle() > 0) {
            if (getExtraTitle().equals("")) {
                builder.setTitle(getTitle());
            } else {
                builder.setTitle(getExtraTitle());
            }
        }

        if (getMessage() > 0) {
            if (getExtraMessage().equals("")) {
                builder.setMessage(getMessage());
            } else {
                builder.setMessage(getExtraMessage());
            }
        }

        if (getDialogView() > 0) {
            // Inflated with a null parent, so layout attributes on the root of that layout are not
            // applied.
            LayoutInflater inflater = getActivity().getLayoutInflater();

            dialogView = inflater.inflate(getDialogView(), null);
            builder.setView(dialogView);
        }

        // The positive and neutral buttons appear only when their text id is positive.
        if (getPositiveButtonText() > 0) {
            builder.setPositiveButton(getPositiveButtonText(), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    onConfirmClick();
                }
            });
        }

        if (getNeutralButtonText() > 0) {
            builder.setNeutralButton(getNeutralButtonText(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    onNeutralClick();
                }
            });
        }

        // The cancel button is added every time, whatever the getters return.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                onCancelClick();
            }
        });

        return builder.create();
    }
}
