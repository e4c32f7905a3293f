/*
 * Confirms deletion of notes of one of three kinds, chosen by a type code stored beside the note
 * bundles in the arguments. Normal notes are copied into the deleted-notes table with a timestamp
 * and removed from the live table. The ranks of the notes around them are then reshuffled and
 * their reminders cancelled, using parallel lists of id, rank, subrank and list. Archived or
 * already deleted notes are simply removed from their own table by _id. The listener is told after
 * any confirm.
 */
package com.kg.kgsolutions.prioritylist.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.crashlytics.android.Crashlytics;
import com.kg.kgsolutions.prioritylist.R;
import com.kg.kgsolutions.prioritylist.database.NoteContentProvider;
import com.kg.kgsolutions.prioritylist.reminders.Notification;
import com.kg.kgsolutions.prioritylist.utils.AppUtils;
import com.kg.kgsolutions.prioritylist.utils.OnDialogConfirmed;

import java.util.ArrayList;
import java.util.List;

public class DialogDeleteNoteFragment extends BaseDialogFragment {

    private static final String FRAG_TAG = "dialogdeletenotefragment";

    private static final String TYPE_OF_NOTE = "type_of_note_to_delete";
    /**
     * Type codes start at 1, so the 0 that getInt returns for a missing key matches none of them.
     */
    public static final int TYPE_NORMAL = 1;
    public static final int TYPE_ARCHIVED = 2;
    public static final int TYPE_DELETED = 3;

    public static void showDialog(FragmentManager fm, int typeOfNote, Bundle noteArgs, String extraMessage, OnDialogConfirmed listener) {
        DialogDeleteNoteFragment d = new DialogDeleteNoteFragment();
        d.setListener(listener);
        Bundle args = new Bundle();
        if (noteArgs != null) {
            args.putAll(noteArgs);
            // The type is stored only when note bundles were given; with none, confirming matches
            // no branch but still notifies the listener.
            args.putInt(TYPE_OF_NOTE, typeOfNote);
        }
        d.setArguments(args);
        d.setExtraMessage(extraMessage);
        d.show(fm, FRAG_TAG);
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
        return R.string.dialog_delete_note;
    }

    @Override
    public int getMessage() {
        return R.string.dialog_delete_note_confirm;
    }

    @Override
    public int getDialogView() {
        return NONE;
    }

    @Override
    public int getPositiveButtonText() {
        return R.string.delete;
    }

    @Override
    public int getNeutralButtonText() {
        return NONE;
    }

    /**
     * Parallel lists kept as fields because fixupPriorityLines is handed the whole rank and list
     * lists with an index into them.
     */
    private List<Long> noteId = new ArrayList<>();
    private List<Integer> noteRank = new ArrayList<>();
    private List<Integer> noteSubrank = new ArrayList<>();
    private List<Integer> noteInList = new ArrayList<>();

    @Override
    public void onConfirmClick() {
        Bundle args = getArguments();
        if (args != null) {
            // Crashlytics breadcrumbs record the arguments and each bundle, so a crash report
            // shows the input that led to it.
            Crashlytics.log("args: " + args);
            int typeOfNote = args.getInt(TYPE_OF_NOTE);
            // The type key is removed so that every key left in the arguments names a note bundle
            // for the loops below.
            args.remove(TYPE_OF_NOTE);
            if (typeOfNote == TYPE_NORMAL) {
                ArrayList<Bundle> b = new ArrayList<>();
                // All notes are read first and changed afterwards, so no note is rewritten while
                // the arguments are still being read.
                for (String key : args.keySet()) {
                    Bundle bundle = args.getBundle(key);
                    Crashlytics.log("bundle: " + bundle);
                    // Null bundles are skipped, so index i in b lines up with index i in the
                    // parallel lists.
                    if (bundle != null) {
                        b.add(bundle);
                        try {
                            noteId.add(bundle.getLong("_id"));
                            noteRank.add(bundle.getInt("noteRank"));
                            noteSubrank.add(bundle.getInt("noteSubrank"));
                            noteInList.add(bundle.getInt("noteInList"));
                        } catch (NullPointerException e) {
                            Crashlytics.log("NPE: " + e);
                        }
                    }
                }
                for (int i = 0; i < noteId.size(); i++) {
                    // The copy into the deleted table comes before the live row is removed,
                    // keeping the note's values available for the insert.
                    moveNoteToDeleted(getActivity(), b.get(i));
                    deleteNote(getActivity(), noteId.get(i));
                    // The notes in the removed note's list at its rank are shuffled from its rank
                    // and subrank to close the gap.
                    shuffleFrom(getActivity(), getNotesFromListWithRank(noteInList.get(i), noteRank.get(i)), noteRank.get(i), noteSubrank.get(i));
                    fixupPriorityLines(getActivity(), noteRank, noteInList, true, i);
                    Notification.asyncRemoveNotifications(getActivity(), noteId.get(i));
                }
            } else if (typeOfNote == TYPE_ARCHIVED) {
                int pos = 0;
                for (String key : args.keySet()) {
                    noteId.add(args.getBundle(key).getLong("_id"));
                    getActivity().getContentResolver().delete(NoteContentProvider.CONTENT_URI_ARCHIVED_NOTE,
                            "_id = ?", new String[]{String.valueOf(noteId.get(pos++))});
                }
            } else if (typeOfNote == TYPE_DELETED) {
                int pos = 0;
                for (String key : args.keySet()) {
                    noteId.add(args.getBundle(key).getLong("_id"));
                    getActivity().getContentResolver().delete(NoteContentProvider.CONTENT_URI_DELETED_NOTE,
                            "_id = ?", new String[]{String.valueOf(noteId.get(pos++))});
                }
            }
        }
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

    /**
     * Drops noteSubrank and stamps the deletion time in milliseconds before inserting into the
     * deleted-notes table.
     */
    private void moveNoteToDeleted(Context context, Bundle args) {
        ContentValues cv = AppUtils.addAllToContentValues(args);
        cv.remove("noteSubrank");
        cv.put("noteDeleteDate", System.currentTimeMillis());
        context.getContentResolver().insert(NoteContentProvider.CONTENT_URI_DELETED_NOTE, cv);
    }
}
