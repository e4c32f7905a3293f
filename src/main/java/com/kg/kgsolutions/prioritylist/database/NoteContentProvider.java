/*
 * Exposes the app's note data as an Android content provider: lists, notes, archived and deleted
 * notes, reminders, and full-text search over them. A static UriMatcher turns each incoming URI
 * into an integer code, and query, insert, delete and update each switch on that code to pick a
 * table, a view or a search statement. The NoteHelper built in onCreate is the one shared state,
 * and every operation opens its writable database, so onCreate must run before any other call.
 * Query cursors register for change notifications on their URI, and every write notifies that URI
 * and asks the large home-screen widgets to reload their list.
 */
package com.kg.kgsolutions.prioritylist.database;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.kg.kgsolutions.prioritylist.R;
import com.kg.kgsolutions.prioritylist.utils.Loggy;
import com.kg.kgsolutions.prioritylist.widget.WidgetPreferences;
import com.kg.kgsolutions.prioritylist.widget.WidgetProviderLarge;

import java.util.Arrays;
import java.util.HashSet;

public class NoteContentProvider extends ContentProvider {
    /**
     * Every public content URI and every matcher entry is built from this authority, so changing
     * it changes every URI callers hold.
     */
    private static final String AUTHORITY = "com.kg.kgsolutions.prioritylist.database.contentprovider";
    /**
     * Match codes returned by sURIMatcher; each only has to be distinct, since the CRUD methods
     * use them purely as switch labels.
     */
    private static final int NOTE = 10;
    private static final int NOTE_ID = 20;
    private static final int NOTE_LIST = 30;
    private static final int NOTE_LIST_ID = 40;
    private static final int DELETED_NOTE = 50;
    private static final int DELETED_NOTE_ID = 60;
    private static final int ARCHIVED_NOTE = 70;
    private static final int ARCHIVED_NOTE_ID = 80;
    private static final int SEARCH_NOTE = 90;
    private static final int SEARCH_NOTE_ID = 100;
    private static final int SEARCH_SUGGEST_NOTE = 110;
    private static final int SEARCH_REMINDER_NOTE = 120;
    private static final int SEARCH_ARCHIVED_NOTE = 130;
    private static final int SEARCH_DELETED_NOTE = 140;
    private static final int REMINDER = 150;
    private static final int REMINDER_ID = 160;
    private static final int REMINDER_WITH_NOTE_DEETS = 170;
    /**
     * Path segments after the authority; each one selects a table, a view or a search flavour in
     * the switch statements below.
     */
    private static final String PATH_NOTE = "priorityListNotes";
    private static final String PATH_NOTE_LIST = "priorityListNotesList";
    private static final String PATH_REMINDER = "priorityListNotesReminder";
    private static final String PATH_REMINDER_SEARCH = "priorityListNotesReminderSearch";
    private static final String PATH_DELETED_NOTE = "priorityListDeletedNotes";
    private static final String PATH_ARCHIVED_NOTE = "priorityListArchivedNotes";
    private static final String PATH_SEARCH = "priorityListNotesSearch";
    private static final String PATH_ARCHIVED_SEARCH = "priorityListNotesArchivedSearch";
    private static final String PATH_DELETED_SEARCH = "priorityListNotesDeletedSearch";
    public static final Uri CONTENT_URI_NOTE = Uri.parse("content://" + AUTHORITY + "/" + PATH_NOTE);
    public static final Uri CONTENT_URI_NOTE_LIST = Uri.parse("content://" + AUTHORITY + "/" + PATH_NOTE_LIST);
    public static final Uri CONTENT_URI_REMINDER = Uri.parse("content://" + AUTHORITY + "/" + PATH_REMINDER);
    /**
     * Reaches the reminder_view view, which query rebuilds before reading, rather than the plain
     * notereminder table.
     */
    public static final Uri CONTENT_URI_REMINDER_WITH_NOTE_INFO = Uri.parse("content://" + AUTHORITY + "/" + PATH_REMINDER + "/reminder_view");
    public static final Uri CONTENT_URI_DELETED_NOTE = Uri.parse("content://" + AUTHORITY + "/" + PATH_DELETED_NOTE);
    public static final Uri CONTENT_URI_ARCHIVED_NOTE = Uri.parse("content://" + AUTHORITY + "/" + PATH_ARCHIVED_NOTE);
    public static final Uri CONTENT_URI_SEARCH = Uri.parse("content://" + AUTHORITY + "/" + PATH_SEARCH);
    public static final Uri CONTENT_URI_SEARCH_REMINDER = Uri.parse("content://" + AUTHORITY + "/" + PATH_REMINDER_SEARCH);
    public static final Uri CONTENT_URI_SEARCH_ARCHIVED = Uri.parse("content://" + AUTHORITY + "/" + PATH_ARCHIVED_SEARCH);
    public static final Uri CONTENT_URI_SEARCH_DELETED = Uri.parse("content://" + AUTHORITY + "/" + PATH_DELETED_SEARCH);

    /**
     * URIs that match no registered pattern yield NO_MATCH, which falls to the default branch and
     * throws IllegalArgumentException.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURIMatcher.addURI(AUTHORITY, PATH_NOTE, NOTE);
        // "#" matches only a numeric segment, so ".../priorityListNotes/7" gives NOTE_ID, while
        // ".../priorityListNotes/abc" matches nothing and throws.
        sURIMatcher.addURI(AUTHORITY, PATH_NOTE + "/#", NOTE_ID);
        sURIMatcher.addURI(AUTHORITY, PATH_NOTE_LIST, NOTE_LIST);
        sURIMatcher.addURI(AUTHORITY, PATH_NOTE_LIST + "/#", NOTE_LIST_ID);
        sURIMatcher.addURI(AUTHORITY, PATH_REMINDER, REMINDER);
        sURIMatcher.addURI(AUTHORITY, PATH_REMINDER + "/#", REMINDER_ID);
        // A literal segment; because "#" requires digits,
        // ".../priorityListNotesReminder/reminder_view" cannot be mistaken for REMINDER_ID.
        sURIMatcher.addURI(AUTHORITY, PATH_REMINDER + "/" + "reminder_view", REMINDER_WITH_NOTE_DEETS);
        sURIMatcher.addURI(AUTHORITY, PATH_DELETED_NOTE, DELETED_NOTE);
        sURIMatcher.addURI(AUTHORITY, PATH_DELETED_NOTE + "/#", DELETED_NOTE_ID);
        sURIMatcher.addURI(AUTHORITY, PATH_ARCHIVED_NOTE, ARCHIVED_NOTE);
        sURIMatcher.addURI(AUTHORITY, PATH_ARCHIVED_NOTE + "/#", ARCHIVED_NOTE_ID);
        // SearchManager.SUGGEST_URI_PATH_QUERY is the path the platform search framework appends
        // when it asks for suggestions, so such requests arrive as SEARCH_SUGGEST_NOTE.
        sURIMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST_NOTE);
        sURIMatcher.addURI(AUTHORITY, PATH_REMINDER_SEARCH, SEARCH_REMINDER_NOTE);
        sURIMatcher.addURI(AUTHORITY, PATH_ARCHIVED_SEARCH, SEARCH_ARCHIVED_NOTE);
        sURIMatcher.addURI(AUTHORITY, PATH_DELETED_SEARCH, SEARCH_DELETED_NOTE);
    }

    /**
     * Assigned once in onCreate; every CRUD method then gets its database from this helper.
     */
    private NoteHelper database;

    @Override
    public boolean onCreate() {
        // The helper is only built here; the database connection is opened lazily by the
        // getWritableDatabase calls in the CRUD methods.
        database = new NoteHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // Runs before the URI is matched, so the projection is validated even for branches that
        // later ignore it and use fixed column lists.
        checkColumns(projection);

        SQLiteDatabase db = database.getWritableDatabase();
        Cursor cursor = null;
        int uriType = sURIMatcher.match(uri);

        switch (uriType) {
            case NOTE:
                Loggy.debugLog("query note");
                queryBuilder.setTables("notes");
                // With no caller order, notes come back by noteRank, then by noteSubrank within
                // equal ranks, both ascending.
                cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, TextUtils.isEmpty(sortOrder) ? "noteRank ASC, noteSubrank ASC" : sortOrder);
                // Ties this cursor to the URI, so the notifyChange calls in insert, delete and
                // update make loaders holding it re-query.
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case NOTE_ID:
                Loggy.debugLog("query note id");
                queryBuilder.setTables("notes");
                String id = uri.getLastPathSegment();
                // For ".../priorityListNotes/7" this adds "_id=7" to the WHERE clause; the
                // caller's selection, if any, is combined with it.
                queryBuilder.appendWhere(BaseColumns._ID + "=" + id);

                cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, TextUtils.isEmpty(sortOrder) ? "noteRank ASC, noteSubrank ASC" : sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);

                break;
            case NOTE_LIST:
                Loggy.debugLog("query note list");
                queryBuilder.setTables("notelist");
                cursor = queryBuilder.query(db, projection, selection,
                        selectionArgs, null, null, TextUtils.isEmpty(sortOrder) ? "noteListPos ASC" : sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            // Branches that only log leave cursor null, so a query on these URIs returns null
            // instead of a cursor.
            case NOTE_LIST_ID:
                Loggy.debugLog("note list id");
                break;
            case DELETED_NOTE:
                Loggy.debugLog("deleted note");
                queryBuilder.setTables("notedeleted");
                cursor = queryBuilder.query(db, projection, selection,
                        selectionArgs, null, null, TextUtils.isEmpty(sortOrder) ? "noteDeleteDate ASC" : sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case DELETED_NOTE_ID:
                Loggy.debugLog("deleted note id");
                break;
            case ARCHIVED_NOTE:
                Loggy.debugLog("archived note");
                queryBuilder.setTables("notearchived");
                cursor = queryBuilder.query(db, projection, selection,
                        selectionArgs, null, null, TextUtils.isEmpty(sortOrder) ? "noteArchiveDate ASC" : sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case ARCHIVED_NOTE_ID:
                Loggy.debugLog("archived note id");
                break;
            case SEARCH_NOTE:
                Loggy.debugLog("search note!");
                break;
            case SEARCH_NOTE_ID:
                Loggy.debugLog("search note id!");
                break;
            case SEARCH_SUGGEST_NOTE:
                Loggy.debugLog("search suggest note!");
                // The "limit" query parameter goes straight to db.query; when it is absent the
                // value is null and no LIMIT clause is added.
                String limit = uri.getQueryParameter("limit");

                // Columns are aliased to the SearchManager suggestion names, so the search UI
                // shows noteName as the first line and noteDeets as the second, and the note _id
                // travels as the intent data id.
                cursor = db.query("notes_fts3", new String[] {BaseColumns._ID, BaseColumns._ID + " AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
                                "noteName" + " AS " + SearchManager.SUGGEST_COLUMN_TEXT_1,
                                "noteDeets" + " AS " + SearchManager.SUGGEST_COLUMN_TEXT_2},
                                "notes_fts3" + " MATCH ?", attachStar(selectionArgs), null, null,
                                SearchManager.SUGGEST_COLUMN_TEXT_1, limit);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);

                break;
            case SEARCH_REMINDER_NOTE:
                Loggy.debugLog("search reminder note!");
                // Runs the DatabaseHelper statement for the joined reminder view before each
                // search, the same step REMINDER_WITH_NOTE_DEETS takes before reading
                // reminder_view.
                db.execSQL(DatabaseHelper.CREATE_JOINED_REMINDER_VIEW);

                // Matches against the reminder full-text table, then joins on _id so each hit
                // carries its full notereminder row; the single "?" receives the one string built
                // by attachStar.
                String searchSql = "SELECT * FROM " + "notes_reminder_fts3" + " JOIN "
                        + "notereminder" + " ON " + "notereminder" + "."
                        + BaseColumns._ID + " = " + "notes_reminder_fts3" + "."
                        + BaseColumns._ID + " WHERE " + "notes_reminder_fts3"
                        + " MATCH ?";

                cursor = db.rawQuery(searchSql, attachStar(selectionArgs));

                // dumpCursorToString reads every row, so this debug log costs a full pass over the
                // search result on each query.
                Loggy.debugLog("dump: " + DatabaseUtils.dumpCursorToString(cursor));

                cursor.setNotificationUri(getContext().getContentResolver(), uri);

                break;
            case SEARCH_ARCHIVED_NOTE:
                Loggy.debugLog("search archived note!");

                String[] querys = attachStar(selectionArgs);
                // The subquery collects _id values of full-text hits, and the outer query returns
                // the matching notearchived rows with the fixed allArchivedColumns list rather
                // than the caller's projection.
                cursor = db.query("notearchived", DatabaseHelper.allArchivedColumns,
                        BaseColumns._ID + " IN (SELECT " + BaseColumns._ID + " FROM " + "notes_archived_fts3"
                                + " WHERE " + "notes_archived_fts3" + " MATCH ?)", querys, null, null, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);

                break;
            case SEARCH_DELETED_NOTE:
                Loggy.debugLog("search deleted note!");

                querys = attachStar(selectionArgs);
                // Same pattern as the archived search, over notedeleted and its full-text table,
                // returning the allDeletedColumns list.
                cursor = db.query("notedeleted", DatabaseHelper.allDeletedColumns,
                        BaseColumns._ID + " IN (SELECT " + BaseColumns._ID + " FROM " + "notes_deleted_fts3"
                                + " WHERE " + "notes_deleted_fts3" + " MATCH ?)", querys, null, null, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);

                break;
            case REMINDER:
                Loggy.debugLog("query reminders");
                queryBuilder.setTables("notereminder");
                cursor = queryBuilder.query(db, projection, selection,
                        selectionArgs, null, null, TextUtils.isEmpty(sortOrder) ? "noteDueDate ASC" : sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case REMINDER_ID:
                break;
            case REMINDER_WITH_NOTE_DEETS:
                Loggy.debugLog("query reminders with tasks");
                // The view is created before it is queried, so reminder_view can be read here
                // without any earlier setup step.
                db.execSQL(DatabaseHelper.CREATE_JOINED_REMINDER_VIEW);

                queryBuilder.setTables("reminder_view");
                cursor = queryBuilder.query(db, projection, selection,
                        selectionArgs, null, null, TextUtils.isEmpty(sortOrder) ? "noteDueDate ASC" : sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            default:
                // Only URIs matched by sURIMatcher reach the cases above; anything else ends here.
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Insert works only on collection URIs; the new row's id is appended to the collection URI
        // to form the returned URI.
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        long id = 0;
        Uri uriReturn = null;

        switch (uriType) {
            case NOTE:
                Loggy.debugLog("insert note");
                // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, and
                // that value becomes the last segment of the returned URI.
                id = sqlDB.insert("notes", null, values);
                // For a new row with id 12 this yields ".../priorityListNotes/12", which matches
                // NOTE_ID on later calls.
                uriReturn = Uri.parse(CONTENT_URI_NOTE + "/" + id);
                break;
            // Item and search codes do nothing on insert, so uriReturn stays null, yet the change
            // notification and widget refresh below still run.
            case NOTE_ID:
                break;
            case NOTE_LIST:
                Loggy.debugLog("insert note list");
                id = sqlDB.insert("notelist", null, values);
                uriReturn = Uri.parse(CONTENT_URI_NOTE_LIST + "/" + id);
                break;
            case NOTE_LIST_ID:
                break;
            case DELETED_NOTE:
                Loggy.debugLog("insert deleted table");
                id = sqlDB.insert("notedeleted", null, values);
                uriReturn = Uri.parse(CONTENT_URI_DELETED_NOTE + "/" + id);
                break;
            case DELETED_NOTE_ID:
                break;
            case ARCHIVED_NOTE:
                Loggy.debugLog("insert archived table");
                id = sqlDB.insert("notearchived", null, values);
                uriReturn = Uri.parse(CONTENT_URI_ARCHIVED_NOTE + "/" + id);
                break;
            case ARCHIVED_NOTE_ID:
                break;
            case SEARCH_NOTE:
                break;
            case SEARCH_NOTE_ID:
                break;
            case REMINDER:
                Loggy.debugLog("insert reminder");
                id = sqlDB.insert("notereminder", null, values);
                uriReturn = Uri.parse(CONTENT_URI_REMINDER + "/" + id);
                break;
            case REMINDER_ID:
                break;
            case REMINDER_WITH_NOTE_DEETS:
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Notification goes out for the URI as passed, even when no row was written, and the
        // widgets are refreshed after every insert.
        getContext().getContentResolver().notifyChange(uri, null);
        updateWidgets(getContext());

        return uriReturn;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        int rowsDeleted = 0;
        switch (uriType) {
            case NOTE:
                Loggy.debugLog("delete note");
                // For collection URIs the caller's selection is passed straight through; with a
                // null selection SQLiteDatabase.delete removes every row of the table.
                rowsDeleted = sqlDB.delete("notes", selection, selectionArgs);

                break;
            case NOTE_ID:
                Loggy.debugLog("delete note id");
                // For ".../priorityListNotes/7" the id is "7", so with no selection the WHERE
                // clause is "_id=7".
                String id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete("notes", BaseColumns._ID + "=" + id, null);
                } else {
                    // The id from the path is always required. The caller's selection can only
                    // narrow the match further, e.g. "_id=7 and (noteRank>2)".
                    rowsDeleted = sqlDB.delete("notes", BaseColumns._ID + "=" + id + " and (" + selection + ")", selectionArgs);
                }
                break;
            case NOTE_LIST:
                Loggy.debugLog("delete note list");
                rowsDeleted = sqlDB.delete("notelist", selection, selectionArgs);

                break;
            case NOTE_LIST_ID:
                break;
            case DELETED_NOTE:
                Loggy.debugLog("delete from deleted table");
                rowsDeleted = sqlDB.delete("notedeleted", selection, selectionArgs);
                break;
            case DELETED_NOTE_ID:
                break;
            case ARCHIVED_NOTE:
                Loggy.debugLog("delete from archived table");
                rowsDeleted = sqlDB.delete("notearchived", selection, selectionArgs);
                break;
            case ARCHIVED_NOTE_ID:
                break;
            case SEARCH_NOTE:
                break;
            case SEARCH_NOTE_ID:
                break;
            case REMINDER:
                Loggy.debugLog("delete notification");
                rowsDeleted = sqlDB.delete("notereminder", selection, selectionArgs);
                break;
            case REMINDER_ID:
                break;
            case REMINDER_WITH_NOTE_DEETS:
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Same notify and widget refresh as insert, done even when rowsDeleted is zero.
        getContext().getContentResolver().notifyChange(uri, null);
        updateWidgets(getContext());

        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        int rowsUpdated = 0;
        switch (uriType) {
            case NOTE:
                Loggy.debugLog("update note");
                // As with delete, a null selection on the collection URI updates every row in
                // notes.
                rowsUpdated = sqlDB.update("notes", values, selection, selectionArgs);

                break;
            case NOTE_ID:
                Loggy.debugLog("update note id");
                String id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    // Same id rule as delete on NOTE_ID: the path id is always applied, and a
                    // caller selection is wrapped in parentheses and combined with AND.
                    rowsUpdated = sqlDB.update("notes", values, BaseColumns._ID + "=" + id, null);
                } else {
                    rowsUpdated = sqlDB.update("notes", values, BaseColumns._ID + "=" + id + " and (" + selection + ")", selectionArgs);
                }
                break;
            case NOTE_LIST:
                Loggy.debugLog("update note list");
                rowsUpdated = sqlDB.update("notelist", values, selection, selectionArgs);

                break;
            case NOTE_LIST_ID:
                break;
            case SEARCH_NOTE:
                break;
            case SEARCH_NOTE_ID:
                break;
            case REMINDER:
                Loggy.debugLog("update notification");
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(id)) {
                    rowsUpdated = sqlDB.update("notereminder", values, BaseColumns._ID + "=" + id, selectionArgs);
                } else {
                    // A collection URI ends with the PATH_REMINDER segment itself, so then the
                    // caller's selection is used on its own.
                    if (uri.getLastPathSegment().equals(PATH_REMINDER)) {
                        rowsUpdated = sqlDB.update("notereminder", values, selection, selectionArgs);
                    } else {
                        rowsUpdated = sqlDB.update("notereminder", values, BaseColumns._ID + "=" + id + " and " + selection, selectionArgs);
                    }
                }
                break;
            case REMINDER_ID:
                Loggy.debugLog("update notification id");
                id = uri.getLastPathSegment();
                // The id from the path is always required; a caller's selection only narrows it.
                if (TextUtils.isEmpty(id)) {
                    rowsUpdated = sqlDB.update("notereminder", values, BaseColumns._ID + "=" + id, selectionArgs);
                } else {
                    rowsUpdated = sqlDB.update("notereminder", values, BaseColumns._ID + "=" + id
                            + (TextUtils.isEmpty(selection) ? "" : " and (" + selection + ")"), selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        updateWidgets(getContext());

        return rowsUpdated;
    }

    /**
     * Guards query projections against a fixed union of column names across the note, list,
     * reminder, archive and delete tables; the check does not depend on which table the URI
     * selects.
     */
    private void checkColumns(String[] projection) {
        String[] available = {BaseColumns._ID, "noteName",
                "noteDeets", "noteRank", "noteSubrank",
                "noteInList", "noteId",
                "noteDueDate", "noteRepeats",
                "noteStarting", "noteDoing",
                "noteCompleted", "noteCreationDate",
                "noteModificationDate", "noteListTitle",
                "noteListPos", "noteArchiveDate",
                "noteDeleteDate"};
        if (projection != null) {
            // Sets drop duplicates and ordering, so {"noteName", "noteName"} passes just as
            // {"noteName"} does.
            HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
            HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(available));
            // One unknown name rejects the whole projection; for example {"noteName", "foo"}
            // throws, while a null projection skips the check and means all columns.
            if (!availableColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException("Unknown columns in projection");
            }
        }
    }

    // Attach string and star char for a MATCH SQLite clause
    private String[] attachStar(String[] strings) {
        String[] newStrings;
        // An empty argument array still yields one bound value, because each MATCH statement has
        // exactly one "?" placeholder.
        if (strings.length == 0) {
            newStrings = new String[]{""};
        } else {
            // Arguments are folded into a single expression rather than bound separately, since
            // the SQL carries only one placeholder.
            StringBuilder star = new StringBuilder();
            for (String string : strings) {
                if (star.length() > 0) {
                    star.append(" AND ");
                }
                // Each word of an argument becomes a quoted term, the last one a prefix, so quotes
                // and operator characters in the text are read as text, and all terms are joined
                // into one MATCH expression. For example {"buy", "skim milk"} becomes
                // "\"buy*\" AND \"skim\" \"milk*\"", bound as a single argument.
                star.append("\"" + string.replace("\"", " ").trim().replaceAll("\\s+", "\" \"") + "*\"");
            }
            // The result always has exactly one element, matching the single "?" in every MATCH
            // statement that uses it.
            newStrings = new String[]{star.toString()};
        }

        return newStrings;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void updateWidgets(Context context) {
        // Only WidgetProviderLarge instances are looked up; each id in the result is one placed
        // widget.
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        int[] ids = mgr.getAppWidgetIds(
                new ComponentName(context, WidgetProviderLarge.class));

        if (ids.length > 0) {
            for (int id : ids) {
                // Widgets whose preferences are not present are skipped, so only configured
                // widgets are asked to reload.
                WidgetPreferences prefs = new WidgetPreferences(context, id);

                if (prefs.isPresent()) {
                    // Tells the widget's collection view R.id.notesList that its data changed, so
                    // its list is fetched again after the write; this call needs at least
                    // HONEYCOMB, hence the TargetApi annotation.
                    mgr.notifyAppWidgetViewDataChanged(id, R.id.notesList);
                }
            }
        }
    }
}
