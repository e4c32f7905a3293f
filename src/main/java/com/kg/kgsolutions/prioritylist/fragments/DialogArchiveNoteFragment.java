/*
 * Confirms and then archives one or more notes, passed in as nested bundles under the fragment
 * arguments. On confirmation each note is handled in turn: it is copied into the archived-notes
 * table with an archive timestamp, then removed from the live notes, the ranks around it are
 * reshuffled and its reminders are cancelled. Its id, rank, subrank and list are kept in parallel
 * lists indexed by position, because the inherited priority-line fixup reads those lists. The
 * optional listener is told once the whole batch is done.
 */
package com.kg.kgsolutions.prioritylist.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.kg.kgsolutions.prioritylist.R;
import com.kg.kgsolutions.prioritylist.database.NoteContentProvider;
import com.kg.kgsolutions.prioritylist.reminders.Notification;
import com.kg.kgsolutions.prioritylist.utils.AppUtils;
import com.kg.kgsolutions.prioritylist.utils.OnDialogConfirmed;

import java.util.ArrayList;
import java.util.List;

public class DialogArchiveNoteFragment extends BaseDialogFragment {

    private static final String FRAG_TAG = "dialogarchivenotefragment";

    /**
     * Each entry of noteArgs must itself be a Bundle holding one note's columns, since
     * onConfirmClick reads every key back with getBundle.
     */
    public static void showDialog(FragmentManager fm, Bundle noteArgs, String extraMessage, OnDialogConfirmed listener) {
        DialogArchiveNoteFragment d = new DialogArchiveNoteFragment();
        d.setListener(listener);
        Bundle args = new Bundle();
        // With null noteArgs the arguments stay empty, so confirming archives nothing but still
        // notifies the listener.
        if (noteArgs != null)
            args.putAll(noteArgs);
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
        return R.drawable.ic_action_archive;
    }

    @Override
    public int getTitle() {
        return R.string.dialog_archive_note_title;
    }

    @Override
    public int getMessage() {
        return R.string.dialog_archive_note_confirm;
    }

    @Override
    public int getDialogView() {
        return NONE;
    }

    @Override
    public int getPositiveButtonText() {
        return R.string.dialog_archive_note_positive_btn_text;
    }

    @Override
    public int getNeutralButtonText() {
        return NONE;
    }

    /**
     * Parallel lists rebuilt on every confirm; index pos refers to the same note in all four.
     */
    private List<Long> noteId;
    private List<Integer> noteRank, noteSubrank, noteInList;

    @Override
    public void onConfirmClick() {
        Bundle args = getArguments();
        if (args != null) {
            noteId = new ArrayList<>();
            noteRank = new ArrayList<>();
            noteSubrank = new ArrayList<>();
            noteInList = new ArrayList<>();
            // pos is the index of the current note in the parallel lists, advanced once per key.
            int pos = 0;
            for (String key : args.keySet()) {
                noteId.add(args.getBundle(key).getLong("_id"));
                noteRank.add(args.getBundle(key).getInt("noteRank"));
                noteSubrank.add(args.getBundle(key).getInt("noteSubrank"));
                noteInList.add(args.getBundle(key).getInt("noteInList"));
                // The archive copy is inserted before the live row is deleted, so the note's
                // values are still in the bundle when it is written to the archive.
                moveNoteToArchived(getActivity(), args.getBundle(key));
                deleteNote(getActivity(), noteId.get(pos));
                // The rank and subrank passed here are the removed note's own, so the notes after
                // it in its list close the gap it leaves.
                shuffleFrom(getActivity(), getNotesFromListWithRank(noteInList, noteRank, pos), noteRank.get(pos), noteSubrank.get(pos));
                // fixupPriorityLines gets the full rank and list lists plus pos, so it can see
                // every note processed so far, not only the current one.
                fixupPriorityLines(getActivity(), noteRank, noteInList, true, pos);
                Notification.asyncRemoveNotifications(getActivity(), noteId.get(pos));
                pos++;
            }
        }
        // Called even when there were no arguments, so the caller refreshes after every confirm.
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

    private void moveNoteToArchived(Context context, Bundle args) {
        ContentValues cv = AppUtils.addAllToContentValues(args);
        // noteSubrank is dropped before insert, so the archived row carries rank and list but no
        // subrank.
        cv.remove("noteSubrank");
        // The archive date is wall-clock time in milliseconds since the epoch.
        cv.put("noteArchiveDate", System.currentTimeMillis());
        context.getContentResolver().insert(NoteContentProvider.CONTENT_URI_ARCHIVED_NOTE, cv);
    }
}
