package com.kg.kgsolutions.prioritylist.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * Holds every table, view and trigger name and the SQL that builds them. All members are static,
 * and the database is passed in.
 */
public class DatabaseHelper {

	/**
	 * These arrays spell the column names as literals rather than using the constants below.
	 * Renaming a column means changing both, or the view selects a column that does not exist.
	 */
	public static final String[] allNoteColumns = new String[]{
		"_id",
		"noteName",
		"noteDeets",
		"noteRank",
		"noteSubrank",
		"noteCompleted",
		"noteCreationDate",
		"noteModificationDate",
		"noteInList",
	};
	public static final String userNotesTable = "notes";
	public static final String id = "_id";
	public static final String noteName = "noteName";
	public static final String noteExtraDeets = "noteDeets";
	public static final String noteRank = "noteRank";
	public static final String noteSubrank = "noteSubrank";
	public static final String noteCompleted = "noteCompleted";
	public static final String noteCreationDate = "noteCreationDate";
	public static final String noteModificationDate = "noteModificationDate";
	public static final String noteInList = "noteInList";
	
	public static final String[] allNotesInListColumns = new String[]{
		"_id",
		"noteListTitle",
		"noteListPos",
	};
	public static final String userNotesListTable = "notelist";
	public static final String noteListTitle = "noteListTitle";
	public static final String noteListPos = "noteListPos";

	//And now for the reminders
	public static final String[] allReminderColumns = new String[]{
		"_id",
		"noteId",
		"noteDueDate",
		"noteRepeats",
		"noteStarting",
		"noteDoing",
	};
	public static final String userNotesReminderTable = "notereminder";
	public static final String noteId = "noteId";
	public static final String noteDueDate = "noteDueDate";
	public static final String noteRepeats = "noteRepeats";
	public static final String noteStarting = "noteStarting";
	public static final String noteDoing = "noteDoing";

	//FTS3 table - contains the actual FTS3 data to be searched
	public static final String userNotesSearchTable = "notes_fts3";
	//FTS3 table update trigger - updates the FTS3 table when the notes
	//table is updated
	public static final String userNotesSearchTriggerUpdate = "notes_trigger_fts3_update";
	//FTS3 table insert trigger - updates the FTS3 table when entries are
	//inserted into the notes table
	public static final String userNotesSearchTriggerInsert = "notes_trigger_fts3_insert";
	//FTS3 table delete trigger - updates the FTS3 table when entries are
	//deleted from the notes table
	public static final String userNotesSearchTriggerDelete = "notes_trigger_fts3_delete";

	//Reminder view - joins the notereminder, notes and notelist tables
	//into a single view
	public static final String userNotesReminderAndNotesView = "reminder_view";

	//FTS3 reminder table - FTS3 table that stores reminders together with
	//the name, details and rank of their notes
	public static final String userNotesSearchReminderTable = "notes_reminder_fts3";
	/**
	 * These are the trigger names that keep notes_reminder_fts3 in step with notereminder.
	 */
	public static final String userNotesSearchReminderTriggerInsert = "reminder_trigger_fts3_insert";
	public static final String userNotesSearchReminderTriggerUpdate = "reminder_trigger_fts3_update";
	public static final String userNotesSearchReminderTriggerDelete = "reminder_trigger_fts3_delete";
	//FTS3 reminder table note trigger - updates the FTS3 table when the
	//name, details or rank of a note with reminders change
	public static final String userNotesSearchReminderTriggerNoteUpdate = "reminder_trigger_fts3_note_update";
	
	//Archived notes table - copy of Note table, with the date and time
	//of archiving recorded
	public static final String[] allArchivedColumns = new String[]{
		"_id",
		"noteName",
		"noteDeets",
		"noteRank",
		"noteCreationDate",
		"noteModificationDate",
		"noteInList",
		"noteArchiveDate",
	};
	public static final String userNotesArchivedTable = "notearchived";
	public static final String noteArchivedDate = "noteArchiveDate";

	/**
	 * This mirrors the notes FTS table and is kept in step with notearchived by the three triggers
	 * below.
	 */
	public static final String userNotesSearchArchivedTable = "notes_archived_fts3";
	//FTS3 table update trigger - updates the FTS3 table when the archive
	//table is updated
	public static final String userNotesSearchArchivedTriggerUpdate = "archived_trigger_fts3_update";
	//FTS3 table insert trigger - updates the FTS3 table when entries are
	//inserted into the archive table
	public static final String userNotesSearchArchivedTriggerInsert = "archived_trigger_fts3_insert";
	//FTS3 table delete trigger - updates the FTS3 table when entries are
	//deleted from the archive table
	public static final String userNotesSearchArchivedTriggerDelete = "archived_trigger_fts3_delete";
	
	//Deleted notes table - copy of Archived Note table, with the date of
	//deletion recorded
	public static final String[] allDeletedColumns = new String[]{
		"_id",
		"noteName",
		"noteDeets",
		"noteRank",
		"noteCreationDate",
		"noteModificationDate",
		"noteInList",
		"noteDeleteDate",
	};
	public static final String userNotesDeletedTable = "notedeleted";
	public static final String noteDeletedDate = "noteDeleteDate";

	/**
	 * This mirrors the notes FTS table and is kept in step with notedeleted by the three triggers
	 * below.
	 */
	public static final String userNotesSearchDeletedTable = "notes_deleted_fts3";
	//FTS3 table update trigger - updates the FTS3 table when the delete
	//table is updated
	public static final String userNotesSearchDeletedTriggerUpdate = "deleted_trigger_fts3_update";
	//FTS3 table insert trigger - updates the FTS3 table when entries are
	//inserted into the delete table
	public static final String userNotesSearchDeletedTriggerInsert = "deleted_trigger_fts3_insert";
	//FTS3 table delete trigger - updates the FTS3 table when entries are
	//deleted from the delete table
	public static final String userNotesSearchDeletedTriggerDelete = "deleted_trigger_fts3_delete";


	//Joins FROM notereminder, notes AS t, notelist AS l
		//WHERE notereminder.noteId = t._id
			//AND t.noteInList = l._id
		//Into a single view
	public static final String CREATE_JOINED_REMINDER_VIEW =
			"CREATE TEMP VIEW IF NOT EXISTS " + userNotesReminderAndNotesView 
			+ " AS " 
			+ "SELECT " 
				+ arrayToCommaString(userNotesReminderTable + ".", allReminderColumns) 
				+ ","
				+ arrayToCommaString("t.", allNoteColumns, " AS t_%1$s") 
				+ ","
				+ arrayToCommaString("l.", allNotesInListColumns, " AS l_%1$s") 
			+ " FROM " 
				+ userNotesReminderTable 
				+ "," 
				+ userNotesTable + " AS t" 
				+ "," 
				+ userNotesListTable + " AS l " 
			+ " WHERE " 
				+ userNotesReminderTable + "." + noteId + " = t." + id 
				+ " AND " 
				+ "t." + noteInList + " = l." + id + ";";

	//FTS3 virtual table for searching notes
	private static final String CREATE_FTS3_TABLE =
			"CREATE VIRTUAL TABLE " + userNotesSearchTable 
			+ " USING FTS3(" 
				+ id + ", "
				+ noteName + ", "
				+ noteExtraDeets
			+ ");";
	//FTS3 table update trigger - updates the FTS3 table when the notes
	//table is updated
	private static final String CREATE_NOTES_FTS3_UPDATE_TRIGGER =
			"CREATE TRIGGER " + userNotesSearchTriggerUpdate
			+ " AFTER UPDATE OF " + noteName + ", " + noteExtraDeets
			+ " ON " + userNotesTable
			+ " BEGIN "
			+ "UPDATE " + userNotesSearchTable
			+ " SET "
			+ noteName + " = new." + noteName + ", "
			+ noteExtraDeets + " = new." + noteExtraDeets
			+ " WHERE " + id + " IS new." + id + "; "
			+ "END;";
	//FTS3 table insert trigger - updates the FTS3 table when a new entry
	//is inserted into the notes table
	private static final String CREATE_NOTES_FTS3_INSERT_TRIGGER =
			"CREATE TRIGGER " + userNotesSearchTriggerInsert
			+ " AFTER INSERT ON " + userNotesTable
			+ " BEGIN "
			+ "INSERT INTO " + userNotesSearchTable
			+ " (" + id + ", "
				+ noteName + ", "
				+ noteExtraDeets
				+ ") VALUES (new." + id + ",  new." 
				+ noteName + ",  new." + noteExtraDeets
			+ "); "
			+ "END;";
	//FTS3 table delete trigger - updates the FTS3 table when a entry is
	//deleted from the notes table
	private static final String CREATE_NOTES_FTS3_DELETE_TRIGGER =
			"CREATE TRIGGER " + userNotesSearchTriggerDelete
			+ " AFTER DELETE ON " + userNotesTable
			+ " BEGIN "
			+ "DELETE FROM " + userNotesSearchTable
			+ " WHERE " + id + " IS old." + id + "; "
			+ "END;";

	//FTS3 virtual table based on reminders.
	private static final String CREATE_FTS3_REMINDER_TABLE =
			"CREATE VIRTUAL TABLE " + userNotesSearchReminderTable 
			+ " USING FTS3(" 
				+ id + ", "
				+ noteId + ", "
				+ "t_" + noteName + ", "
				+ "t_" + noteExtraDeets + ", "
				+ "t_" + noteRank
			+ ");";
	//FTS3 reminder table update trigger - updates the FTS3 table when
	//the reminder table is updated
	private static final String CREATE_REMINDER_FTS3_UPDATE_TRIGGER =
			"CREATE TRIGGER " + userNotesSearchReminderTriggerUpdate
			+ " AFTER UPDATE ON " + userNotesReminderTable
			+ " FOR EACH ROW "
			+ " BEGIN "
			+ "UPDATE " + userNotesSearchReminderTable
			+ " SET "
			+ "t_" + noteName + " = (SELECT " + noteName
					+ " FROM " + userNotesTable
					+ " WHERE " + id + " = new." + noteId + ")"
					+ " WHERE " + noteId + " IS new." + noteId + "; "
			+ "UPDATE " + userNotesSearchReminderTable
			+ " SET "
			+ "t_" + noteExtraDeets + " = (SELECT " + noteExtraDeets
					+ " FROM " + userNotesTable
					+ " WHERE " + id + " = new." + noteId + ")"
					+ " WHERE " + noteId + " IS new." + noteId + "; "
			+ "UPDATE " + userNotesSearchReminderTable
			+ " SET "
			+ "t_" + noteRank + " = (SELECT " + noteRank
					+ " FROM " + userNotesTable
					+ " WHERE " + id + " = new." + noteId + ")"
					+ " WHERE " + noteId + " IS new." + noteId + "; "
			+ "END;";
	//FTS3 reminder table insert trigger - updates the FTS3 table when a
	//new entry is inserted into the reminder table
	private static final String CREATE_REMINDER_FTS3_INSERT_TRIGGER =
			"CREATE TRIGGER " + userNotesSearchReminderTriggerInsert
			+ " AFTER INSERT ON " + userNotesReminderTable
			+ " FOR EACH ROW "
			+ " BEGIN "
			+ " INSERT INTO " + userNotesSearchReminderTable
			+ " (" + id + ", " + noteId +
				") VALUES (new." + id + ", new." + noteId
			+ "); "
			+ "UPDATE " + userNotesSearchReminderTable
			+ " SET "
			+ "t_" + noteName + " = (SELECT " + noteName
					+ " FROM " + userNotesTable
					+ " WHERE " + id + " = new." + noteId + ")"
					+ " WHERE " + noteId + " IS new." + noteId + "; "
			+ "UPDATE " + userNotesSearchReminderTable
			+ " SET "
			+ "t_" + noteExtraDeets + " = (SELECT " + noteExtraDeets
					+ " FROM " + userNotesTable
					+ " WHERE " + id + " = new." + noteId + ")"
					+ " WHERE " + noteId + " IS new." + noteId + "; "
			+ "UPDATE " + userNotesSearchReminderTable
			+ " SET "
			+ "t_" + noteRank + " = (SELECT " + noteRank
					+ " FROM " + userNotesTable
					+ " WHERE " + id + " = new." + noteId + ")"
					+ " WHERE " + noteId + " IS new." + noteId + "; "
			+ "END;";
	//FTS3 reminder table delete trigger - updates the FTS3 table when an
	//entry is deleted from the reminder table
	private static final String CREATE_REMINDER_FTS3_DELETE_TRIGGER =
			"CREATE TRIGGER " + userNotesSearchReminderTriggerDelete
			+ " AFTER DELETE ON " + userNotesReminderTable
			+ " BEGIN "
			+ "DELETE FROM " + userNotesSearchReminderTable
			+ " WHERE " + id + " IS old." + id + "; "
			+ "END;";
	//FTS3 reminder table note trigger - copies a note's new name, details
	//and rank to its reminders in the FTS3 table
	private static final String CREATE_NOTES_REMINDER_FTS3_UPDATE_TRIGGER =
			"CREATE TRIGGER " + userNotesSearchReminderTriggerNoteUpdate
			+ " AFTER UPDATE OF " + noteName + ", " + noteExtraDeets + ", " + noteRank
			+ " ON " + userNotesTable
			+ " BEGIN "
			+ "UPDATE " + userNotesSearchReminderTable
			+ " SET "
			+ "t_" + noteName + " = new." + noteName + ", "
			+ "t_" + noteExtraDeets + " = new." + noteExtraDeets + ", "
			+ "t_" + noteRank + " = new." + noteRank
			+ " WHERE " + noteId + " IS new." + id + "; "
			+ "END;";


	//FTS3 virtual table based on Archived ideas.
	private static final String CREATE_FTS3_ARCHIVE_TABLE =
			"CREATE VIRTUAL TABLE " + userNotesSearchArchivedTable 
			+ " USING FTS3(" 
				+ id + ", "
				+ noteName + ", "
				+ noteExtraDeets		
			+ ");";
	//FTS3 table update trigger - updates the FTS3 table when the archive
	//table is updated
	private static final String CREATE_ARCHIVED_FTS3_UPDATE_TRIGGER =
			"CREATE TRIGGER " + userNotesSearchArchivedTriggerUpdate
			+ " AFTER UPDATE OF " + noteName + ", " + noteExtraDeets
			+ " ON " + userNotesArchivedTable
			+ " BEGIN "
			+ "UPDATE " + userNotesSearchArchivedTable
			+ " SET "
			+ noteName + " = new." + noteName + ", "
			+ noteExtraDeets + " = new." + noteExtraDeets
			+ " WHERE " + id + " IS new." + id + "; "
			+ "END;";
	//FTS3 table insert trigger - updates the FTS3 table when a new entry
	//is inserted into the archive table
	private static final String CREATE_ARCHIVED_FTS3_INSERT_TRIGGER =
			"CREATE TRIGGER " + userNotesSearchArchivedTriggerInsert
			+ " AFTER INSERT ON " + userNotesArchivedTable
			+ " BEGIN "
			+ "INSERT INTO " + userNotesSearchArchivedTable
			+ " (" + id + ", "
				+ noteName + ", "
				+ noteExtraDeets
				+ ") VALUES (new." + id + ",  new." 
				+ noteName + ",  new." + noteExtraDeets
			+ "); "
			+ "END;";
	//FTS3 table delete trigger - updates the FTS3 table when a entry is
	//deleted from the archive table
	private static final String CREATE_ARCHIVED_FTS3_DELETE_TRIGGER =
			"CREATE TRIGGER " + userNotesSearchArchivedTriggerDelete
			+ " AFTER DELETE ON " + userNotesArchivedTable
			+ " BEGIN "
			+ "DELETE FROM " + userNotesSearchArchivedTable
			+ " WHERE " + id + " IS old." + id + "; "
			+ "END;";


	//FTS3 virtual table based on Deleted notes.
	private static final String CREATE_FTS3_DELETE_TABLE =
			"CREATE VIRTUAL TABLE " + userNotesSearchDeletedTable 
			+ " USING FTS3(" 
				+ id + ", "
				+ noteName + ", "
				+ noteExtraDeets		
			+ ");";
	//FTS3 table update trigger - updates the FTS3 table when the delete
	//table is updated
	private static final String CREATE_DELETED_FTS3_UPDATE_TRIGGER =
			"CREATE TRIGGER " + userNotesSearchDeletedTriggerUpdate
			+ " AFTER UPDATE OF " + noteName + ", " + noteExtraDeets
			+ " ON " + userNotesDeletedTable
			+ " BEGIN "
			+ "UPDATE " + userNotesSearchDeletedTable
			+ " SET "
			+ noteName + " = new." + noteName + ", "
			+ noteExtraDeets + " = new." + noteExtraDeets
			+ " WHERE " + id + " IS new." + id + "; "
			+ "END;";
	//FTS3 table insert trigger - updates the FTS3 table when a new entry
	//is inserted into the delete table
	private static final String CREATE_DELETED_FTS3_INSERT_TRIGGER =
			"CREATE TRIGGER " + userNotesSearchDeletedTriggerInsert
			+ " AFTER INSERT ON " + userNotesDeletedTable
			+ " BEGIN "
			+ "INSERT INTO " + userNotesSearchDeletedTable
			+ " (" + id + ", "
				+ noteName + ", "
				+ noteExtraDeets
				+ ") VALUES (new." + id + ",  new." 
				+ noteName + ",  new." + noteExtraDeets
			+ "); "
			+ "END;";
	//FTS3 table delete trigger - updates the FTS3 table when a entry is
	//deleted from the delete table
	private static final String CREATE_DELETED_FTS3_DELETE_TRIGGER =
			"CREATE TRIGGER " + userNotesSearchDeletedTriggerDelete
			+ " AFTER DELETE ON " + userNotesDeletedTable
			+ " BEGIN "
			+ "DELETE FROM " + userNotesSearchDeletedTable
			+ " WHERE " + id + " IS old." + id + "; "
			+ "END;";


	
	//Notes table
	private static final String CREATE_USER_NOTES =
			"CREATE TABLE " + userNotesTable + "(" 
				+ id + " integer primary key, "
				+ noteName + " text not null default '', "
				+ noteExtraDeets + " text not null default '', "
				+ noteRank + " integer not null, "
				+ noteSubrank + " integer not null, "
				+ noteCompleted + " integer,"
				+ noteCreationDate + " integer ,"
				+ noteModificationDate + " integer, "
				+ noteInList + " integer not null REFERENCES " + userNotesListTable + "(" + id + ") ON DELETE CASCADE"
			+ ")"
			+ ";";
	
	private static final String CREATE_USER_NOTES_IN_LIST =
			"CREATE TABLE " + userNotesListTable + "("
				+ id + " integer primary key, "
				+ noteListTitle + " text not null, "
				+ noteListPos + " integer not null "
			+ ")"
			+ ";";
	
	/**
	 * noteId may be NULL. A reminder without a note is kept here but never shows in the joined
	 * view.
	 */
	private static final String CREATE_USER_NOTES_REMINDER =
			"CREATE TABLE " + userNotesReminderTable + "("
				+ id + " integer primary key, "
				+ noteId + " integer, "
				+ noteDueDate + " integer not null, "
				+ noteRepeats + " integer, "
				+ noteStarting + " integer, "
				+ noteDoing + " integer, "
				+ "FOREIGN KEY(" + noteId + ") REFERENCES " + userNotesTable + "(" + id + ") ON DELETE CASCADE"
			+ ")" 
			+ ";";

	//Archived notes table
	private static final String CREATE_USER_NOTES_ARCHIVED =
			"CREATE TABLE " + userNotesArchivedTable + "(" 
				+ id + " integer primary key, "
				+ noteName + " text not null, "
				+ noteExtraDeets + " text not null, "
				+ noteRank + " integer not null, "
				+ noteCreationDate + " integer ,"
				+ noteModificationDate + " integer, "
				+ noteInList + " integer not null, "
				+ noteArchivedDate + " integer not null"
			+ ")"
			+ ";";
	
	//Deleted notes table
	private static final String CREATE_USER_NOTES_DELETED =
			"CREATE TABLE " + userNotesDeletedTable + "(" 
				+ id + " integer primary key, "
				+ noteName + " text not null, "
				+ noteExtraDeets + " text not null, "
				+ noteRank + " integer not null, "
				+ noteCreationDate + " integer ,"
				+ noteModificationDate + " integer, "
				+ noteInList + " integer not null, "
				+ noteDeletedDate + " integer not null"
			+  ")"
			+ ";";


	/**
	 * A single String argument here is a one-element array, not a prefix.
	 */
	public static String arrayToCommaString(String ... inputArray) {
        return arrayToCommaString("", inputArray);
    }

    public static String arrayToCommaString(String prefix, String [] inputArray) {
    	return arrayToCommaString(prefix, inputArray, "");
    }
    /**
     * pfx and sfx are used as format strings, with txt as %1$s and the other affix as %2$s. A lone
     * '%' in either must be written as %%, or String.format throws. An empty array gives "".
     */
    protected static String arrayToCommaString(String pfx, String [] inputArray, String sfx) {
        StringBuilder result = new StringBuilder();
        for (String txt : inputArray) {
            if (result.length() > 0) {
                result.append(",");
            }
            // A prefix with no format specifiers comes out unchanged. "t." gives "t." whatever txt
            // is.
            String fmt = String.format(pfx, txt, sfx);
            result.append(fmt);
            // The bare name always sits between the formatted prefix and suffix, so both wrap it
            // and neither replaces it.
            result.append(txt);
            // A suffix like " AS t_%1$s" repeats the column name. ("t.", {"_id","noteName"}, " AS
            // t_%1$s") gives "t._id AS t__id,t.noteName AS t_noteName", so _id gets a double
            // underscore.
            fmt = String.format(sfx, txt, pfx);
            result.append(fmt);
        }
        return result.toString();
    }


	/**
	 * The CREATE statements have no IF NOT EXISTS, apart from the view. This must run once, on an
	 * empty database, or the second CREATE fails.
	 */
	public static void onCreate(SQLiteDatabase db){
		//create all tables and default note lists
		db.execSQL(CREATE_USER_NOTES); //Creation of notes table
		db.execSQL(CREATE_USER_NOTES_IN_LIST);
		db.execSQL(CREATE_USER_NOTES_REMINDER);
		db.execSQL(CREATE_USER_NOTES_ARCHIVED);
		db.execSQL(CREATE_USER_NOTES_DELETED);
		//Create view
		db.execSQL(CREATE_JOINED_REMINDER_VIEW);
			//Creation of FTS3 tables to be searched
		db.execSQL(CREATE_FTS3_TABLE);
		db.execSQL(CREATE_FTS3_REMINDER_TABLE);
		db.execSQL(CREATE_FTS3_ARCHIVE_TABLE);
		db.execSQL(CREATE_FTS3_DELETE_TABLE);
			//Creation of triggers to keep the FTS3 tables up to date with
			//manipulations made to their source tables
		db.execSQL(CREATE_NOTES_FTS3_INSERT_TRIGGER);
		db.execSQL(CREATE_NOTES_FTS3_UPDATE_TRIGGER);
		db.execSQL(CREATE_NOTES_FTS3_DELETE_TRIGGER);
		db.execSQL(CREATE_REMINDER_FTS3_INSERT_TRIGGER);
		db.execSQL(CREATE_REMINDER_FTS3_UPDATE_TRIGGER);
		db.execSQL(CREATE_REMINDER_FTS3_DELETE_TRIGGER);
		db.execSQL(CREATE_NOTES_REMINDER_FTS3_UPDATE_TRIGGER);

		db.execSQL(CREATE_ARCHIVED_FTS3_INSERT_TRIGGER);
		db.execSQL(CREATE_ARCHIVED_FTS3_UPDATE_TRIGGER);
		db.execSQL(CREATE_ARCHIVED_FTS3_DELETE_TRIGGER);
		db.execSQL(CREATE_DELETED_FTS3_INSERT_TRIGGER);
		db.execSQL(CREATE_DELETED_FTS3_UPDATE_TRIGGER);
		db.execSQL(CREATE_DELETED_FTS3_DELETE_TRIGGER);
		
		//Initial lists
		ContentValues cv1 = new ContentValues();
		cv1.put(noteListTitle, "My List");
		cv1.put(noteListPos, 0);
		db.insert(userNotesListTable, null, cv1);

		// cv1 is reused; both keys are overwritten, so the second insert carries no value from the
		// first.
		cv1.put(noteListTitle, "My Other List");
		cv1.put(noteListPos, 1);
		db.insert(userNotesListTable, null, cv1);
		
		
		// This relies on "My List" being the first row of the new notelist table, so that its
		// integer primary key is 1.
		int list_id = 1;

		//Sample notes
		ContentValues cv = new ContentValues();
		// cv is reused for every sample note. A key not put again keeps its previous value.
		cv.put(noteName, "Buy Milk!!");
		cv.put(noteExtraDeets, "Only the best");
		cv.put(noteRank, 0);
		cv.put(noteSubrank, 1);
		cv.put(noteCreationDate, 1415193840000L);
		cv.put(noteModificationDate, 1416489840000L);
		cv.put(noteInList, list_id);
		db.insert(userNotesTable, null, cv);

		cv.put(noteName, "Buy Milk 2");
		cv.put(noteExtraDeets, "Only the best 2");
		cv.put(noteRank, 0);
		cv.put(noteSubrank, 2);
		cv.put(noteCreationDate, 1415193840000L);
		cv.put(noteModificationDate, 1416489840000L);
		cv.put(noteInList, list_id);
		db.insert(userNotesTable, null, cv);

		cv.put(noteName, "Buy Milk 3");
		cv.put(noteExtraDeets, "Only the best 3");
		cv.put(noteRank, 0);
		cv.put(noteSubrank, 3);
		cv.put(noteCreationDate, 1415193840000L);
		cv.put(noteModificationDate, 1416489840000L);
		cv.put(noteInList, list_id);
		db.insert(userNotesTable, null, cv);

		cv.put(noteName, "Buy Milk 4");
		cv.put(noteExtraDeets, "Only the best 4");
		cv.put(noteRank, 0);
		cv.put(noteSubrank, 4);
		cv.put(noteCreationDate, 1415193840000L);
		cv.put(noteModificationDate, 1416489840000L);
		cv.put(noteInList, list_id);
		db.insert(userNotesTable, null, cv);

		//Separator; keeps the dates of the previous note
		cv.put(noteName, "Sep");
		// A separator row has subrank 0 and the rank of the notes that follow it, which use
		// subranks 1 and up.
		cv.put(noteExtraDeets, "");
		cv.put(noteRank, 1);
		cv.put(noteSubrank, 0);
		cv.put(noteInList, list_id);
		db.insert(userNotesTable, null, cv);

		cv.put(noteName, "Cook a gourmet meal");
		cv.put(noteExtraDeets, "Instead of pizza");
		cv.put(noteRank, 1);
		cv.put(noteSubrank, 1);
		cv.put(noteCreationDate, 1415193840000L);
		cv.put(noteModificationDate, 1416489840000L);
		cv.put(noteInList, list_id);
		db.insert(userNotesTable, null, cv);

		cv.put(noteName, "Sep");
		cv.put(noteExtraDeets, "");
		cv.put(noteRank, 4);
		cv.put(noteSubrank, 0);
		cv.put(noteInList, list_id);
		db.insert(userNotesTable, null, cv);

		cv.put(noteName, "Conference call with clients");
		cv.put(noteExtraDeets, "Prepare and have THE folder with you.");
		cv.put(noteRank, 4);
		cv.put(noteSubrank, 1);
		cv.put(noteCreationDate, 1415193840000L);
		cv.put(noteModificationDate, 1416489840000L);
		cv.put(noteInList, list_id);
		db.insert(userNotesTable, null, cv);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldV, int newV){
	}

}
