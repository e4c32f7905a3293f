package com.kg.kgsolutions.prioritylist.fragments;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.kg.kgsolutions.prioritylist.R;
import com.kg.kgsolutions.prioritylist.database.DatabaseHelper;
import com.kg.kgsolutions.prioritylist.database.NoteContentProvider;
import com.kg.kgsolutions.prioritylist.themes.ActivityPrefHandler;
import com.kg.kgsolutions.prioritylist.utils.CustomAlertDialogBuilder;
import com.kg.kgsolutions.prioritylist.utils.Loggy;
import com.kg.kgsolutions.prioritylist.utils.OnDialogConfirmed;

import java.util.List;

/**
 * Base dialog fragment. Builds a themed dialog from the resources supplied by
 * the derived class and offers helpers for keeping the priority separator
 * lines of a list in order.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * ITEM_SET doubles as the "rank holds at least one row" threshold in fixupPriorityLines, so a
     * count of exactly ITEM_SET means a single row.
     */
    public static final int NONE = -1;
    public static final int ITEM_SET = 1;
    /**
     * Ranks run from MINIMUM_PRIORITY to TOTAL_PRIORITY_COUNT inclusive, so each rank scan below
     * visits at most seven ranks (0 to 6). A subrank of MINIMUM_PRIORITY (0) marks a rank's
     * separator line, not a note.
     */
    private static final int TOTAL_PRIORITY_COUNT = 6;
    private static final int MINIMUM_PRIORITY = 0;
    private static final String EXTRA_MESSAGE = "extra_message";

    /**
     * An empty string means "no override". A non-empty value replaces the resource title or
     * message only when the matching resource getter is also positive.
     */
    public String extraTitle = "";
    public String extraMessage = "";

    private View dialogView;
    private ListView list;

    @Override
    public void onDestroyView() {
        // A title set through setTitle lasts only until the view is destroyed. A recreated dialog
        // falls back to getTitle(). extraMessage is not cleared here, so it survives.
        extraTitle = "";
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept for a dialog rebuilt after a rotation, whose getMessage() may stand only for it.
        outState.putString(EXTRA_MESSAGE, extraMessage);
    }


    /**
     * Initialises the dialog with the theme, icon, title, message, view and
     * buttons provided by the derived class.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            extraMessage = savedInstanceState.getString(EXTRA_MESSAGE, extraMessage);
        }
        // Use the Builder class for convenient dialog construction
        ContextThemeWrapper context = null;
        // Only these three theme names map to a dialog style.
        String mCustomTheme = ActivityPrefHandler.getTheme(getActivity());
        if (mCustomTheme.equals("Material")) {
            context = new ContextThemeWrapper(getActivity(), R.style.ThemeMainDialog);
        } else if (mCustomTheme.equals("Light")) {
            context = new ContextThemeWrapper(getActivity(), R.style.ThemeLightDialog);
        } else if (mCustomTheme.equals("Dark")) {
            context = new ContextThemeWrapper(getActivity(), R.style.ThemeDarkDialog);
        }

        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(context);

        // Resource ids are positive, so a derived class returns 0 from a getter to leave that part
        // out of the dialog.
        if (getIcon() > 0) {
            builder.setIcon(getIcon());
        }
        if (getTitle() > 0) {
            // setTitle only takes effect when getTitle() also returns a positive id.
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

        // dialogView is kept so setListViewAdapter can find the list inside it. It stays null
        // unless a positive layout id was given.
        if (getDialogView() > 0) {
            // Get the layout inflater
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog
            // layout
            dialogView = inflater.inflate(getDialogView(), null);

            builder.setView(dialogView);
        }

        if (getPositiveButtonText() > 0) {
            builder.setPositiveButton(getPositiveButtonText(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    onConfirmClick();
                }
            });
        }

        if (getNeutralButtonText() > 0) {
            builder.setNeutralButton(getNeutralButtonText(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    onNeutralClick();
                }
            });
        }

        // The cancel button is added whatever the getters return.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                onCancelClick();
            }
        });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    public abstract int getNeutralButtonText();

    public abstract int getPositiveButtonText();

    public abstract void onConfirmClick();

    public abstract void onCancelClick();

    public abstract void onNeutralClick();

    public abstract int getTitle();

    public abstract int getMessage();

    public abstract int getDialogView();

    public abstract int getIcon();

    public abstract void setListener(OnDialogConfirmed listener);

    public void setTitle(String title) {
        extraTitle = title;
    }

    public String getExtraTitle() {
        if (!extraTitle.equals("")) {
            return extraTitle;
        } else {
            return "";
        }
    }

    public void setExtraMessage(String message) {
        extraMessage = message;
    }

    public String getExtraMessage() {
        if (!extraMessage.equals("")) {
            return extraMessage;
        } else {
            return "";
        }
    }


    /**
     * Does nothing until onCreateDialog has inflated a layout containing R.id.fragment_listview. A
     * null adapter still records the list but leaves its adapter unchanged.
     */
    public void setListViewAdapter(SimpleCursorAdapter adapter) {
        if (dialogView != null) {
            if (dialogView.findViewById(R.id.fragment_listview) != null) {
                list = (ListView) dialogView.findViewById(R.id.fragment_listview);
                if (adapter != null) {
                    list.setAdapter(adapter);
                }
            }
        }
    }

    /**
     * Null until setListViewAdapter has found the list view.
     */
    public ListView getListView() {
        return list;
    }

    /**
     * Moves the notes of the given rank whose subrank is at least _subrank
     * up by one position.
     */
    public void shuffleFrom(Context context, Cursor cursor, int _rank, int _subrank) {
        /* This function will subtract 1 from the subrank of all notes in the
         * cursor with a rank equal to _rank that have a subrank greater than
         * or equal to _subrank.
         * This will effectively remove a gap left when deleting a note
         */
        Crashlytics.log(DatabaseUtils.dumpCursorToString(cursor));
        // The cursor contents and arguments are logged before any row is changed.
        Crashlytics.log("rank: " + _rank + " - subrank: " + _subrank);
        Loggy.warningLog(DatabaseUtils.dumpCursorToString(cursor));
        Loggy.warningLog("rank: " + _rank + " - subrank: " + _subrank);

        cursor.moveToFirst();

        ContentValues mUpdateValues = new ContentValues();

        while (!cursor.isAfterLast()) {
            // If the cursor has no _id column, no row is updated.
            if (cursor.getColumnIndex("_id") != -1) {
                Loggy.warningLog("name: " + cursor.getString(cursor.getColumnIndex("noteName")));
                if (cursor.getInt(cursor.getColumnIndex("noteRank")) == _rank) {
                    if (cursor.getInt(cursor.getColumnIndex("noteSubrank")) >= _subrank) {
                        // The same ContentValues is reused. put overwrites noteSubrank, so each
                        // update carries only this row's value. Example: in a rank with subranks
                        // 1, 3, 4 and _subrank 2, row 3 becomes 2 and row 4 becomes 3, giving 1,
                        // 2, 3.
                        mUpdateValues.put("noteSubrank", cursor.getInt(cursor.getColumnIndex("noteSubrank")) - 1);

                        context.getContentResolver().update(NoteContentProvider.CONTENT_URI_NOTE.buildUpon().appendPath(String.valueOf(cursor.getLong(cursor.getColumnIndex("_id")))).build(), mUpdateValues, null, null);
                    }
                }
            }
            cursor.moveToNext();
        }
        // Closes the caller's cursor, so the caller must not use it afterwards.
        cursor.close();
    }


    /**
     * Method called to check whether any items exist in the given list and rank
     */
    public Cursor checkNotesInRankAndList(Context context, int rankNumber, int listId) {
        // The result includes the subrank-0 separator row, so a rank holding only its separator
        // still counts as one.
        return context.getContentResolver().query(NoteContentProvider.CONTENT_URI_NOTE, new String[]{"_id", "noteRank", "noteSubrank", "noteName"}, "noteInList = ? AND noteRank = ?", new String[]{String.valueOf(listId), String.valueOf(rankNumber)}, null);
    }


    /**
     * pos indexes both lists, so each must hold at least pos + 1 entries. The separator row
     * (subrank 0) is excluded.
     */
    public Cursor getNotesFromListWithRank(List<Integer> listId, List<Integer> rank, int pos) {
        return getActivity().getContentResolver().query(NoteContentProvider.CONTENT_URI_NOTE, DatabaseHelper.allNoteColumns,
                "noteSubrank != ? AND noteInList = ? AND noteRank = ?",
                new String[]{String.valueOf(MINIMUM_PRIORITY), String.valueOf(listId.get(pos)), String.valueOf(rank.get(pos))}, null);
    }

    public Cursor getNotesFromListWithRank(int listId, int rank) {
        return getActivity().getContentResolver().query(NoteContentProvider.CONTENT_URI_NOTE, DatabaseHelper.allNoteColumns,
                "noteSubrank != ? AND noteInList = ? AND noteRank = ?",
                new String[]{String.valueOf(MINIMUM_PRIORITY), String.valueOf(listId), String.valueOf(rank)}, null);
    }

    // Closes the cursor once counted, as fixupPriorityLines only needs its count.
    public int getCursorCount(Cursor cursor) {
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Inserts the separator line of the given rank and list unless one
     * already exists.
     */
    public void insertPriorityLine(Context context, long _rank, int _noteInList) {
        // Check whether a priority line already exists
        Cursor crsExists = getActivity().getContentResolver().query(
                NoteContentProvider.CONTENT_URI_NOTE, null,
                "noteInList = ? AND noteRank = ? AND noteSubrank = ?",
                new String[] {String.valueOf(_noteInList), String.valueOf(_rank), String.valueOf(0)}, null);

        // The subrank-0 row is looked up first, so repeated calls never add a second separator for
        // the same rank and list.
        if (crsExists.getCount() == 0) {
            ContentValues values = new ContentValues();
            values.put("noteName", "Sep");
            values.put("noteRank", _rank);
            values.put("noteSubrank", 0);
            values.put("noteInList", _noteInList);
            // Insert the separator through the content provider
            context.getContentResolver().insert(NoteContentProvider.CONTENT_URI_NOTE, values);
        }
        crsExists.close();
    }

    /**
     * Removes the separator line of the given rank and list.
     */
    public void deletePriorityLine(Context context, long _rank, int _noteInList) {
        // Removes every subrank-0 row for this rank and list.
        context.getContentResolver().delete(NoteContentProvider.CONTENT_URI_NOTE,
                "noteInList = ? AND noteRank = ? AND noteSubrank = ?",
                new String[]{String.valueOf(_noteInList), String.valueOf(_rank), String.valueOf(0)});
    }


    public void deleteNote(Context context, long _id) {
        context.getContentResolver().delete(NoteContentProvider.CONTENT_URI_NOTE, "_id = ?", new String[]{String.valueOf(_id)});
    }


    /**
     * Inserts or removes the priority separator lines around the rank of the
     * note at pos, depending on how many notes are left in that rank.
     */
    public void fixupPriorityLines(Context context, List<Integer> _rank, List<Integer> _noteList, boolean delete, int pos) {
        // First count the entries in the rank
        Cursor checkCursor = checkNotesInRankAndList(context, _rank.get(pos), _noteList.get(pos));
        // The count includes the separator row of this rank.
        int count = getCursorCount(checkCursor);

        if (count == 0) {
            // The rank is empty: remove the separator of the next filled rank
            int rank = _rank.get(pos) + 1;
            // Scans upward from the next rank and removes the separator of the first rank that has
            // rows, but only when delete is true. Otherwise it runs to TOTAL_PRIORITY_COUNT
            // without changes. Example: at rank 2, with ranks 3 and 4 empty and rank 5 filled,
            // rank 5's separator is removed.
            boolean test = true;
            while (test) {
                checkCursor = checkNotesInRankAndList(context, rank, _noteList.get(pos));
                int rankCount = getCursorCount(checkCursor);
                if (rankCount >= ITEM_SET) {
                    if (delete) {
                        deletePriorityLine(context, rank, _noteList.get(pos));
                        break;
                    }
                }
                if (rank >= TOTAL_PRIORITY_COUNT) {
                    break;
                }
                rank++;

            }
        } else if (count == ITEM_SET) {
            // The rank holds exactly one row. Neighbouring ranks decide whether its separator is
            // kept.
            boolean previous = true;
            boolean next = true;
            int rank = _rank.get(pos) - 1;
            int newRank = _rank.get(pos) + 1;

            // When deleting, this rank's separator is removed before the neighbouring ranks are
            // checked. A note that arrives alone in a rank other than 0 gets its separator, as
            // Create gives it.
            if (delete) {
                deletePriorityLine(context, _rank.get(pos), _noteList.get(pos));
            } else if (_rank.get(pos) != MINIMUM_PRIORITY) {
                insertPriorityLine(context, _rank.get(pos), _noteList.get(pos));
            }

            // Scans downward to rank 0. The first filled rank found ends the scan.
            if (rank >= MINIMUM_PRIORITY) {
                while (previous) {
                    checkCursor = checkNotesInRankAndList(context, rank, _noteList.get(pos));
                    count = getCursorCount(checkCursor);
                    if (count >= ITEM_SET) {
                        // A lower rank holds notes
                        if (delete) {
                            deletePriorityLine(context, _rank.get(pos), _noteList.get(pos));
                        } else {
                            insertPriorityLine(context, _rank.get(pos), _noteList.get(pos));
                        }
                        break;
                    }
                    if (rank == MINIMUM_PRIORITY) {
                        break;
                    }
                    rank = rank - 1;
                }
            }
            // Scans upward to TOTAL_PRIORITY_COUNT. When inserting, the separator goes on the
            // first filled higher rank, not on this one.
            if (newRank <= TOTAL_PRIORITY_COUNT) {
                while (next) {
                    checkCursor = checkNotesInRankAndList(context, newRank, _noteList.get(pos));
                    count = getCursorCount(checkCursor);
                    if (count >= ITEM_SET) {
                        // A higher rank holds notes
                        if (delete) {
                            deletePriorityLine(context, _rank.get(pos), _noteList.get(pos));
                        } else {
                            insertPriorityLine(context, newRank, _noteList.get(pos));
                        }
                        break;
                    }
                    if (newRank == TOTAL_PRIORITY_COUNT) {
                        break;
                    }
                    newRank = newRank + 1;
                }
            }
        }
    }
}
