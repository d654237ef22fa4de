/*
 * Creates and versions the SQLite store that holds the downloader's tasks and their pieces.
 * Android's SQLiteOpenHelper calls onCreate the first time the database file is opened, and
 * onUpgrade when DATABASE_VERSION is higher than the stored version. TasksDataSource reads and
 * writes the tasks table through the handle this helper opens.
 */
package com.lorlelia.majid.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorlelia.majid.database.constants.PIECES;
import com.lorlelia.majid.database.constants.TABLES;

/**
 * The downloader's database: one row per task in tasks, one per stored piece in pieces.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "downloadManager.db";
    /**
     * Raising this number makes the next open run onUpgrade, which drops both tables, so every
     * stored task and piece is lost.
     */
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLES.TASKS + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, extension TEXT, size INTEGER, state INTEGER, "
                + "downloadLen INTEGER, originalUrl TEXT, url TEXT, urlType INTEGER, notify INTEGER, resumable INTEGER, "
                + "priority INTEGER, saveAddress TEXT, endTime INTEGER, pieces INTEGER, pieceLen INTEGER, "
                + "piecesBitSet TEXT, splitPieceLen INTEGER, splitPieceNum INTEGER)");
        // Piece rows point to a task only through the task id column. No foreign key is declared,
        // so nothing in the schema removes a task's pieces when that task is deleted.
        db.execSQL("CREATE TABLE " + TABLES.PIECES + " ("
                + PIECES.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + PIECES.COLUMN_TASK_ID + " INTEGER, "
                + PIECES.COLUMN_PIECE_INDEX + " INTEGER, "
                + PIECES.COLUMN_BEGIN + " INTEGER, "
                + PIECES.COLUMN_END + " INTEGER, "
                + PIECES.COLUMN_OFFSET + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLES.TASKS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLES.PIECES);
        // Recreating the tables through onCreate gives the current schema, but none of the old
        // rows is carried over.
        onCreate(db);
    }
}
