package com.kg.kgsolutions.prioritylist.widget;

import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.kg.kgsolutions.prioritylist.R;
import com.kg.kgsolutions.prioritylist.database.DatabaseHelper;
import com.kg.kgsolutions.prioritylist.database.NoteContentProvider;
import com.kg.kgsolutions.prioritylist.utils.OnDialogConfirmed;

/**
 * Lets the user pick the list and the theme of a widget. Must be shown by WidgetConfigActivity,
 * which stores the choice.
 */
public class WidgetConfigDialogFragment extends BaseConfigDialogFragment {

    private static final String TAG = "widget_config_dialog_fragment";
    /**
     * The stored theme values, which are also the names shown.
     */
    private static final String[] THEMES = {"Material", "Light", "Dark"};

    private Spinner listSpinner;
    private Spinner themeSpinner;
    private Cursor listCursor;

    public static void showDialog(FragmentManager fm) {
        new WidgetConfigDialogFragment().show(fm, TAG);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog view is private to the base class, so the spinners are found once the
        // dialog is showing.
        if (listSpinner == null) {
            listSpinner = (Spinner) getDialog().findViewById(R.id.widget_config_list_spinner);
            themeSpinner = (Spinner) getDialog().findViewById(R.id.widget_config_theme_spinner);

            listCursor = getActivity().getContentResolver().query(NoteContentProvider.CONTENT_URI_NOTE_LIST,
                    DatabaseHelper.allNotesInListColumns, null, null, null);
            SimpleCursorAdapter listAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_spinner_item,
                    listCursor, new String[] {"noteListTitle"}, new int[] {android.R.id.text1}, 0);
            listAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            listSpinner.setAdapter(listAdapter);

            ArrayAdapter<String> themeAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, THEMES);
            themeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            themeSpinner.setAdapter(themeAdapter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (listCursor != null) {
            listCursor.close();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Nothing is saved; the activity ends with its cancelled result.
        getActivity().finish();
    }

    @Override
    public void setListener(OnDialogConfirmed listener) {
        //Not needed
    }

    @Override
    public int getIcon() {
        return NONE;
    }

    @Override
    public int getTitle() {
        return R.string.app_name;
    }

    @Override
    public int getMessage() {
        return NONE;
    }

    @Override
    public int getDialogView() {
        return R.layout.widget_config_dialog;
    }

    @Override
    public int getPositiveButtonText() {
        return R.string.dialog_save_list;
    }

    @Override
    public int getNeutralButtonText() {
        return NONE;
    }

    @Override
    public void onConfirmClick() {
        // The list adapter's item id is the list's _id.
        Cursor list = (Cursor) listSpinner.getSelectedItem();
        ((WidgetConfigActivity) getActivity()).saveAndFinish(listSpinner.getSelectedItemId(),
                list.getString(list.getColumnIndex("noteListTitle")),
                (String) themeSpinner.getSelectedItem());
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
