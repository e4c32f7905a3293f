package com.kg.kgsolutions.prioritylist.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app database; the schema and its SQL live in DatabaseHelper.
 */
public class NoteHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "prioritylist.db";
    private static final int DATABASE_VERSION = 1;

    public NoteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // The ON DELETE CASCADE clauses of the schema only work with foreign keys switched on.
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON");
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        DatabaseHelper.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DatabaseHelper.onUpgrade(db, oldVersion, newVersion);
    }
}
