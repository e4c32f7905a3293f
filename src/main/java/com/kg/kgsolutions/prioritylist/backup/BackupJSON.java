/*
 * Copies the app's task lists, notes, reminders, archived notes and deleted notes between the
 * content provider and one JSON file on external storage, in both directions. For a backup,
 * getJSONBackup queries every list, then the notes of each list, then the reminders of each note,
 * and nests them; writeBackup turns the result into indented text in the file. For a restore,
 * restoreBackup parses the file, empties the tables, and inserts rows back in parent-before-child
 * order with their saved _id values. The restore methods share one ContentValues buffer, so each
 * one clears it before filling it.
 */
package com.kg.kgsolutions.prioritylist.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Environment;

import com.kg.kgsolutions.prioritylist.database.DatabaseHelper;
import com.kg.kgsolutions.prioritylist.database.NoteContentProvider;
import com.kg.kgsolutions.prioritylist.reminders.OnAlarmReceiver;
import com.kg.kgsolutions.prioritylist.utils.Loggy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is bound to a single file name chosen at construction, and that name is used for
 * both writing and reading.
 */
public class BackupJSON {
    private final Context mContext;
    /**
     * Buffer reused for every insert during a restore; keys left over from a previous table would
     * be sent with the next insert unless the buffer is cleared first.
     */
    private ContentValues mCv;

    public static final String APP_NAME = "PriorityList";
    public static final String DEFAULT_BACKUP_EXTENSION = ".json";
    /**
     * Resolved once, when the class loads, from the external storage root; writeBackup creates
     * this directory if it is missing.
     */
    public static final String DEFAULT_BACKUP_DIR = Environment.getExternalStorageDirectory().toString() + "/" + APP_NAME;
    public static final String DEFAULT_BACKUP_FILE_PATH = DEFAULT_BACKUP_DIR + "/";
    public static final String DEFAULT_BACKUP_NAME = "plistbackup";

    /**
     * Top-level and nested keys of the backup document: lists hold notes, notes hold reminders,
     * and archived and deleted sit beside lists at the top level.
     */
    private static final String JSON_KEY_TASK_LISTS = "lists";
    private static final String JSON_KEY_NOTES = "notes";
    private static final String JSON_KEY_REMINDERS = "reminders";
    private static final String JSON_KEY_ARCHIVED = "archived";
    private static final String JSON_KEY_DELETED = "deleted";

    /**
     * Appended as is to DEFAULT_BACKUP_FILE_PATH, so it must already include any extension.
     */
    private String fileName;

    public BackupJSON(Context context, String fileName) {
        mContext = context;
        mCv = new ContentValues();
        this.fileName = fileName;
    }

    // Queries:

    private List<JSONObject> getAllListsAsJSONObject() {
        List<JSONObject> list = new ArrayList<>();
        // Unfiltered query, so every list row is returned; a null cursor yields an empty list
        // rather than an exception.
        Cursor cursor = mContext.getContentResolver().query(NoteContentProvider.CONTENT_URI_NOTE_LIST, DatabaseHelper.allNotesInListColumns, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext())
                list.add(listToJSONFromCursor(cursor));
        }
        if (cursor != null) cursor.close();
        return list;
    }

    private List<JSONObject> getAllNotesAsJSONObject(JSONObject list) throws JSONException {
        List<JSONObject> notesList = new ArrayList<>();
        // If the _id lookup fails, listId stays -1 and the query matches only notes whose
        // noteInList is -1.
        long listId = -1;
        try {
            listId = list.getInt("_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Selects only the notes that belong to this list, binding the list's _id as a string
        // argument.
        Cursor cursor = mContext.getContentResolver().query(NoteContentProvider.CONTENT_URI_NOTE, DatabaseHelper.allNoteColumns, "noteInList = ?", new String[]{Long.toString(listId)}, null);
        if (cursor != null) {
            // dumpCursorToString restores the cursor's position after printing, so the loop below
            // still starts before the first row.
            Loggy.debugLog("notes dump: " + DatabaseUtils.dumpCursorToString(cursor));
            while (cursor.moveToNext())
                notesList.add(noteToJSONFromCursor(cursor));
        }
        if (cursor != null) cursor.close();
        return notesList;
    }

    private List<JSONObject> getAllRemindersAsJSONObject(JSONObject note) {
        List<JSONObject> remindersList = new ArrayList<>();
        long noteId = -1;
        try {
            noteId = note.getInt("_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Same pattern as the notes query, keyed by the note's _id; a failed lookup leaves -1 as
        // the bound argument.
        Cursor cursor = mContext.getContentResolver().query(NoteContentProvider.CONTENT_URI_REMINDER, DatabaseHelper.allReminderColumns, "noteId = ?", new String[]{Long.toString(noteId)}, null);
        if (cursor != null) {
            Loggy.debugLog("notes dump: " + DatabaseUtils.dumpCursorToString(cursor));
            while (cursor.moveToNext())
                remindersList.add(reminderToJSONFromCursor(cursor));
        }
        if (cursor != null) cursor.close();
        return remindersList;
    }

    /**
     * Unfiltered: archived notes are exported as one flat array, not grouped under their lists.
     */
    private List<JSONObject> getAllArchivedNotesAsJSONObject() throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        Cursor cursor = mContext.getContentResolver().query(NoteContentProvider.CONTENT_URI_ARCHIVED_NOTE, DatabaseHelper.allArchivedColumns, null, null, null);
        if (cursor != null) {
            Loggy.debugLog("dump: " + DatabaseUtils.dumpCursorToString(cursor));
            while (cursor.moveToNext())
                list.add(archivedToJSONFromCursor(cursor));
        }
        if (cursor != null) cursor.close();

        return list;
    }

    /**
     * Unfiltered, like the archived query; deleted notes also go into one flat top-level array.
     */
    private List<JSONObject> getAllDeletedNotesAsJSONObject() throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        Cursor cursor = mContext.getContentResolver().query(NoteContentProvider.CONTENT_URI_DELETED_NOTE, DatabaseHelper.allDeletedColumns, null, null, null);
        if (cursor != null) {
            Loggy.debugLog("dump: " + DatabaseUtils.dumpCursorToString(cursor));
            while (cursor.moveToNext())
                list.add(deletedToJSONFromCursor(cursor));
        }
        if (cursor != null) cursor.close();

        return list;
    }

    /**
     * Runs one notes query for the given list and, for each note, one more reminders query; with 3
     * lists holding 10 notes in total, a backup issues 1 + 3 + 10 queries for the nested part.
     */
    private JSONArray getNotesAsJSONArray(JSONObject list) throws JSONException {
        JSONArray taskarray = new JSONArray();
        for (JSONObject note : getAllNotesAsJSONObject(list)) {
            JSONObject jsonNote = new JSONObject();
            jsonNote.put("_id", note.get("_id"));
            jsonNote.put("noteName", note.get("noteName"));
            jsonNote.put("noteDeets", note.get("noteDeets"));
            jsonNote.put("noteRank", note.get("noteRank"));
            jsonNote.put("noteSubrank", note.get("noteSubrank"));
            jsonNote.put("noteCompleted", note.get("noteCompleted"));
            jsonNote.put("noteCreationDate", note.get("noteCreationDate"));
            jsonNote.put("noteModificationDate", note.get("noteModificationDate"));
            jsonNote.put("noteInList", note.get("noteInList"));
            // Reminders are nested inside their note, so restoreTasks can insert each note before
            // its reminders.
            jsonNote.put(JSON_KEY_REMINDERS, getRemindersAsJSONArray(note));
            taskarray.put(jsonNote);
        }
        return taskarray;
    }

    /**
     * Rebuilds each reminder with exactly the six keys that restoreReminders later reads.
     */
    private JSONArray getRemindersAsJSONArray(JSONObject note) throws JSONException {
        JSONArray reminderArray = new JSONArray();
        for (JSONObject reminder : getAllRemindersAsJSONObject(note)) {
            JSONObject jsonReminder = new JSONObject();
            jsonReminder.put("_id", reminder.get("_id"));
            jsonReminder.put("noteId", reminder.get("noteId"));
            jsonReminder.put("noteDueDate", reminder.get("noteDueDate"));
            jsonReminder.put("noteRepeats", reminder.get("noteRepeats"));
            jsonReminder.put("noteStarting", reminder.get("noteStarting"));
            jsonReminder.put("noteDoing", reminder.get("noteDoing"));
            reminderArray.put(jsonReminder);
        }
        return reminderArray;
    }

    /**
     * Archived notes carry noteArchiveDate but no noteSubrank or noteCompleted, matching what
     * restoreArchived reads back.
     */
    private JSONArray getArchivedAsJSONArray() throws JSONException {
        JSONArray archivedArray = new JSONArray();
        for (JSONObject archivedNote : getAllArchivedNotesAsJSONObject()) {
            JSONObject jsonNote = new JSONObject();
            jsonNote.put("_id", archivedNote.get("_id"));
            jsonNote.put("noteName", archivedNote.get("noteName"));
            jsonNote.put("noteDeets", archivedNote.get("noteDeets"));
            jsonNote.put("noteRank", archivedNote.get("noteRank"));
            jsonNote.put("noteCreationDate", archivedNote.get("noteCreationDate"));
            jsonNote.put("noteModificationDate", archivedNote.get("noteModificationDate"));
            jsonNote.put("noteInList", archivedNote.get("noteInList"));
            jsonNote.put("noteArchiveDate", archivedNote.get("noteArchiveDate"));
            archivedArray.put(jsonNote);
        }
        return archivedArray;
    }

    /**
     * Mirror of the archived export, with noteDeleteDate as the extra field.
     */
    private JSONArray getDeletedAsJSONArray() throws JSONException {
        JSONArray deletedArray = new JSONArray();
        for (JSONObject deletedNote : getAllDeletedNotesAsJSONObject()) {
            JSONObject jsonNote = new JSONObject();
            jsonNote.put("_id", deletedNote.get("_id"));
            jsonNote.put("noteName", deletedNote.get("noteName"));
            jsonNote.put("noteDeets", deletedNote.get("noteDeets"));
            jsonNote.put("noteRank", deletedNote.get("noteRank"));
            jsonNote.put("noteCreationDate", deletedNote.get("noteCreationDate"));
            jsonNote.put("noteModificationDate", deletedNote.get("noteModificationDate"));
            jsonNote.put("noteInList", deletedNote.get("noteInList"));
            jsonNote.put("noteDeleteDate", deletedNote.get("noteDeleteDate"));
            deletedArray.put(jsonNote);
        }
        return deletedArray;
    }

    // Marshalling:

    private JSONObject listToJSONFromCursor(Cursor c) {
        JSONObject list = new JSONObject();
        try {
            // noteListPos is read and written as a string here, and restoreList reads it back with
            // getString, so its type stays a string on both sides.
            list.put("_id", c.getInt(c.getColumnIndex("_id")));
            list.put("noteListTitle", c.getString(c.getColumnIndex("noteListTitle")));
            list.put("noteListPos", c.getString(c.getColumnIndex("noteListPos")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Column indices are looked up by name on every row; the key names put here are the ones
     * getNotesAsJSONArray copies out.
     */
    private JSONObject noteToJSONFromCursor(Cursor c) throws JSONException {
        JSONObject note = new JSONObject();
        try {
            note.put("_id", c.getInt(c.getColumnIndex("_id")));
            note.put("noteName", c.getString(c.getColumnIndex("noteName")));
            note.put("noteDeets", c.getString(c.getColumnIndex("noteDeets")));
            note.put("noteRank", c.getInt(c.getColumnIndex("noteRank")));
            note.put("noteSubrank", c.getInt(c.getColumnIndex("noteSubrank")));
            note.put("noteCompleted", c.getLong(c.getColumnIndex("noteCompleted")));
            note.put("noteCreationDate", c.getLong(c.getColumnIndex("noteCreationDate")));
            note.put("noteModificationDate", c.getLong(c.getColumnIndex("noteModificationDate")));
            note.put("noteInList", c.getInt(c.getColumnIndex("noteInList")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return note;
    }

    private JSONObject reminderToJSONFromCursor(Cursor c) {
        JSONObject reminder = new JSONObject();
        try {
            reminder.put("_id", c.getInt(c.getColumnIndex("_id")));
            reminder.put("noteId", c.getInt(c.getColumnIndex("noteId")));
            // noteDueDate is stored as a string, while restoreReminders reads it with getLong,
            // which in org.json converts a numeric string to a number.
            reminder.put("noteDueDate", c.getString(c.getColumnIndex("noteDueDate")));
            reminder.put("noteRepeats", c.getLong(c.getColumnIndex("noteRepeats")));
            reminder.put("noteStarting", c.getLong(c.getColumnIndex("noteStarting")));
            reminder.put("noteDoing", c.getLong(c.getColumnIndex("noteDoing")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return reminder;
    }

    private JSONObject deletedToJSONFromCursor(Cursor c) throws JSONException {
        JSONObject deleted = new JSONObject();
        try {
            deleted.put("_id", c.getInt(c.getColumnIndex("_id")));
            deleted.put("noteName", c.getString(c.getColumnIndex("noteName")));
            deleted.put("noteDeets", c.getString(c.getColumnIndex("noteDeets")));
            deleted.put("noteRank", c.getInt(c.getColumnIndex("noteRank")));
            deleted.put("noteCreationDate", c.getLong(c.getColumnIndex("noteCreationDate")));
            deleted.put("noteModificationDate", c.getLong(c.getColumnIndex("noteModificationDate")));
            deleted.put("noteInList", c.getInt(c.getColumnIndex("noteInList")));
            deleted.put("noteDeleteDate", c.getLong(c.getColumnIndex("noteDeleteDate")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return deleted;
    }

    private JSONObject archivedToJSONFromCursor(Cursor c) throws JSONException {
        JSONObject archived = new JSONObject();
        try {
            archived.put("_id", c.getInt(c.getColumnIndex("_id")));
            archived.put("noteName", c.getString(c.getColumnIndex("noteName")));
            archived.put("noteDeets", c.getString(c.getColumnIndex("noteDeets")));
            archived.put("noteRank", c.getInt(c.getColumnIndex("noteRank")));
            archived.put("noteCreationDate", c.getLong(c.getColumnIndex("noteCreationDate")));
            archived.put("noteModificationDate", c.getLong(c.getColumnIndex("noteModificationDate")));
            archived.put("noteInList", c.getInt(c.getColumnIndex("noteInList")));
            archived.put("noteArchiveDate", c.getLong(c.getColumnIndex("noteArchiveDate")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return archived;
    }

    /**
     * Produces a document shaped like
     * {"lists":[{"_id","noteListTitle","noteListPos","notes":[{...,"reminders":[...]}]}],"archived":[...],"deleted":[...]}.
     */
    private JSONObject getJSONBackup() throws JSONException {
        JSONObject backup;
        JSONArray listsArray = new JSONArray();
        for (JSONObject list : getAllListsAsJSONObject()) {
            JSONObject jsonList = new JSONObject();
            jsonList.put("_id", list.get("_id"));
            jsonList.put("noteListTitle", list.get("noteListTitle"));
            jsonList.put("noteListPos", list.get("noteListPos"));
            jsonList.put(JSON_KEY_NOTES, getNotesAsJSONArray(list));
            listsArray.put(jsonList);
        }
        backup = new JSONObject();
        backup.put(JSON_KEY_TASK_LISTS, listsArray);

        // Archived and deleted arrays are added after the lists, and both are present even when
        // empty.
        backup.put(JSON_KEY_ARCHIVED, getArchivedAsJSONArray());
        backup.put(JSON_KEY_DELETED, getDeletedAsJSONArray());

        return backup;
    }

    // file writing and reading:

    public void writeBackup() throws JSONException, IOException {
        // The whole document is built before the file is touched, so a query or JSON failure
        // leaves any existing backup file in place.
        JSONObject backup = getJSONBackup();
        Loggy.debugLog("write - backup: " + backup.toString(2));
        // For example, with fileName set to DEFAULT_BACKUP_NAME + DEFAULT_BACKUP_EXTENSION the
        // path is the external storage root followed by /PriorityList/plistbackup.json.
        File backupFile = new File(DEFAULT_BACKUP_FILE_PATH + fileName);
        // The old file is removed and the parent directory created before createNewFile, which
        // would otherwise fail when the directory does not exist.
        if (backupFile.exists()) backupFile.delete();
        backupFile.getParentFile().mkdirs();
        backupFile.createNewFile();
        FileWriter out = new FileWriter(backupFile);
        try {
            // Indented with two spaces per level; the finally block closes the writer even if
            // writing throws.
            out.write(backup.toString(2));
            out.flush();
        } finally {
            out.close();
        }
    }

    public void restoreBackup() throws FileNotFoundException, JSONException, IOException {
        // The file is read and parsed before clearDatabase runs. A missing file, malformed JSON or
        // a file without "lists" throws here and leaves the current data untouched. Any exception
        // after the clear leaves only the rows inserted so far.
        JSONObject backup = readBackup();
        Loggy.debugLog("restore - backup: " + backup.toString(2));
        JSONArray listsarray = backup.getJSONArray(JSON_KEY_TASK_LISTS);
        // Runs only after the parse and the lists lookup have succeeded.
        clearDatabase();

        // Restore task lists.
        JSONObject noteList;
        // Each list is inserted before its notes, and restoreTasks inserts each note before its
        // reminders, so saved noteInList and noteId values point at rows that already exist.
        for (int i = 0; i < listsarray.length(); i++) {
            noteList = listsarray.getJSONObject(i);
            restoreList(noteList);
            if (!noteList.isNull(JSON_KEY_NOTES))
                restoreTasks(noteList, noteList.getJSONArray(JSON_KEY_NOTES));
        }

        // Restore archived and deleted items
        if (!backup.isNull(JSON_KEY_ARCHIVED)) restoreArchived(backup.getJSONArray(JSON_KEY_ARCHIVED));
        // isNull is true both for a missing key and for a JSON null, so a backup without the
        // archived or deleted arrays still restores its lists.
        if (!backup.isNull(JSON_KEY_DELETED)) restoreDeleted(backup.getJSONArray(JSON_KEY_DELETED));
        // Called once, after every insert; if any earlier step throws, it is not reached.
        OnAlarmReceiver.schedule(mContext);
    }

    /**
     * Reads the file line by line; a missing file raises FileNotFoundException from the FileReader
     * constructor.
     */
    private JSONObject readBackup() throws JSONException, IOException, FileNotFoundException {
        File backupFile = new File(DEFAULT_BACKUP_FILE_PATH + fileName);

        StringBuilder sb = new StringBuilder();
        String line;
        BufferedReader br = new BufferedReader(new FileReader(backupFile));
        try {
            while ((line = br.readLine()) != null) sb.append(line);
        } finally {
            br.close();
        }

        // Lines are joined with no separator; this keeps the JSON valid because newlines inside
        // JSON strings are escaped, so raw line breaks only fall between tokens.
        return new JSONObject(sb.toString());
    }

    // Restores:

    private void restoreArchived(JSONArray archivedArray) throws JSONException {
        JSONObject archivedNote;
        // One clear per call is enough: every key is set again on each iteration, so each row
        // overwrites all values of the previous row.
        mCv.clear();
        for (int i = 0; i < archivedArray.length(); i++) {
            archivedNote = archivedArray.getJSONObject(i);
            // The saved _id is inserted explicitly, so restored rows keep the identifiers they had
            // when backed up.
            mCv.put("_id", archivedNote.getInt("_id"));
            mCv.put("noteName", archivedNote.getString("noteName"));
            mCv.put("noteDeets", archivedNote.getString("noteDeets"));
            mCv.put("noteRank", archivedNote.getInt("noteRank"));
            mCv.put("noteCreationDate", archivedNote.getLong("noteCreationDate"));
            mCv.put("noteModificationDate", archivedNote.getLong("noteModificationDate"));
            mCv.put("noteInList", archivedNote.getInt("noteInList"));
            mCv.put("noteArchiveDate", archivedNote.getLong("noteArchiveDate"));
            mContext.getContentResolver().insert(NoteContentProvider.CONTENT_URI_ARCHIVED_NOTE, mCv);
        }
    }

    /**
     * Same as restoreArchived, with noteDeleteDate in place of noteArchiveDate and the
     * deleted-notes URI.
     */
    private void restoreDeleted(JSONArray deletedArray) throws JSONException {
        JSONObject deletedNote;
        mCv.clear();
        for (int i = 0; i < deletedArray.length(); i++) {
            deletedNote = deletedArray.getJSONObject(i);
            mCv.put("_id", deletedNote.getInt("_id"));
            mCv.put("noteName", deletedNote.getString("noteName"));
            mCv.put("noteDeets", deletedNote.getString("noteDeets"));
            mCv.put("noteRank", deletedNote.getInt("noteRank"));
            mCv.put("noteCreationDate", deletedNote.getLong("noteCreationDate"));
            mCv.put("noteModificationDate", deletedNote.getLong("noteModificationDate"));
            mCv.put("noteInList", deletedNote.getInt("noteInList"));
            mCv.put("noteDeleteDate", deletedNote.getLong("noteDeleteDate"));
            mContext.getContentResolver().insert(NoteContentProvider.CONTENT_URI_DELETED_NOTE, mCv);
        }
    }

    /**
     * Inserts one list row with its original _id so the notes restored next still match it through
     * noteInList.
     */
    private void restoreList(JSONObject list) throws JSONException {
        mCv.clear();
        mCv.put("_id", list.getInt("_id"));
        mCv.put("noteListTitle", list.getString("noteListTitle"));
        mCv.put("noteListPos", list.getString("noteListPos"));
        mContext.getContentResolver().insert(NoteContentProvider.CONTENT_URI_NOTE_LIST, mCv);
    }

    private void restoreTasks(JSONObject list, JSONArray notesArray) throws JSONException {
        // Clears keys left by restoreList, which would otherwise be sent with the first note
        // insert.
        mCv.clear();
        JSONObject jsonNote;
        for (int i = 0; i < notesArray.length(); i++) {
            jsonNote = notesArray.getJSONObject(i);
            mCv.put("_id", jsonNote.getInt("_id"));
            mCv.put("noteName", jsonNote.getString("noteName"));
            mCv.put("noteDeets", jsonNote.getString("noteDeets"));
            mCv.put("noteRank", jsonNote.getInt("noteRank"));
            mCv.put("noteSubrank", jsonNote.getInt("noteSubrank"));
            mCv.put("noteCompleted", jsonNote.getLong("noteCompleted"));
            mCv.put("noteCreationDate", jsonNote.getLong("noteCreationDate"));
            mCv.put("noteModificationDate", jsonNote.getLong("noteModificationDate"));
            mCv.put("noteInList", jsonNote.getInt("noteInList"));
            mContext.getContentResolver().insert(NoteContentProvider.CONTENT_URI_NOTE, mCv);
            // Reminders are inserted right after their own note, inside the loop, so each
            // reminder's noteId refers to a note already present.
            if (!jsonNote.isNull(JSON_KEY_REMINDERS))
                restoreReminders(jsonNote, jsonNote.getJSONArray(JSON_KEY_REMINDERS));
        }
    }

    private void restoreReminders(JSONObject task, JSONArray jsonArray) throws JSONException {
        // Clearing here drops the note keys still in the shared buffer, so reminder inserts carry
        // only reminder columns.
        mCv.clear();
        JSONObject json;
        for (int i = 0; i < jsonArray.length(); i++) {
            json = jsonArray.getJSONObject(i);
            mCv.put("_id", json.getInt("_id"));
            mCv.put("noteId", json.getInt("noteId"));
            mCv.put("noteDueDate", json.getLong("noteDueDate"));
            mCv.put("noteRepeats", json.getLong("noteRepeats"));
            mCv.put("noteStarting", json.getLong("noteStarting"));
            mCv.put("noteDoing", json.getLong("noteDoing"));
            mContext.getContentResolver().insert(NoteContentProvider.CONTENT_URI_REMINDER, mCv);
        }
        // Cleared again before returning because restoreTasks reuses the buffer for the next note;
        // that loop sets every note key again anyway.
        mCv.clear();
    }

    /**
     * Each delete passes no selection, so each call targets every row of its table; the five
     * tables are emptied one after another.
     */
    private void clearDatabase() {
        mContext.getContentResolver().delete(NoteContentProvider.CONTENT_URI_NOTE, null, null);
        mContext.getContentResolver().delete(NoteContentProvider.CONTENT_URI_NOTE_LIST, null, null);
        mContext.getContentResolver().delete(NoteContentProvider.CONTENT_URI_REMINDER, null, null);
        mContext.getContentResolver().delete(NoteContentProvider.CONTENT_URI_ARCHIVED_NOTE, null, null);
        mContext.getContentResolver().delete(NoteContentProvider.CONTENT_URI_DELETED_NOTE, null, null);
    }

}
