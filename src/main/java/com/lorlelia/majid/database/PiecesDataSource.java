/*
 * Wraps a writable SQLite handle for insert, update, delete and lookup on the pieces table,
 * turning Piece objects into rows and back. openDatabase must run first, because it sets the
 * handle that every other method uses, and close releases that handle. Writes go through
 * Piece.convertToContentValues and reads through Piece.cursorToPiece. update and the two delete
 * methods report whether at least one row changed.
 */
package com.lorlelia.majid.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lorlelia.majid.database.constants.PIECES;
import com.lorlelia.majid.database.constants.TABLES;
import com.lorlelia.majid.database.elements.Piece;
import com.lorlelia.majid.utils.helper.SqlString;

import java.util.ArrayList;
import java.util.List;

public class PiecesDataSource {

    private static final String TAG = "PieceDataSource";

    private SQLiteDatabase database;

    public void openDatabase(DatabaseHelper dbHelper) {
        database = dbHelper.getWritableDatabase();
    }

    public long insert(Piece p) {
        return database.insert(TABLES.PIECES, null, p.convertToContentValues());
    }

    /**
     * Matches the row by p.id only, so it returns false when no stored row has that id.
     */
    public boolean update(Piece p) {
        String where = PIECES.COLUMN_ID + "=" + p.id;

        return database.update(TABLES.PIECES,
                p.convertToContentValues(), where, null) != 0;
    }

    public boolean delete(int id) {
        String whereClause = PIECES.COLUMN_ID + "=" + SqlString.Int(id);

        return database.delete(TABLES.PIECES, whereClause, null) != 0;
    }

    /**
     * Removes every piece whose taskId equals the given id, and returns true if at least one row
     * was deleted.
     */
    public boolean deleteAllPiecesRelatedToTask(int id) {

        String whereClause = PIECES.COLUMN_TASK_ID + "=" + SqlString.Int(id);

        return database.delete(TABLES.PIECES, whereClause, null) != 0;
    }

    public Piece getById(int id) {
        final String query = "SELECT * FROM " + TABLES.PIECES
                + " WHERE " + PIECES.COLUMN_ID + "=" + SqlString.Int(id);

        Cursor cursor = database.rawQuery(query, null);
        Log.d(TAG , "raw query");
        // When no row matches, this freshly built Piece is returned unchanged, so callers get a
        // Piece with id 0 rather than null.
        Piece e = new Piece();
        if (cursor.moveToFirst()) {
            e.cursorToPiece(cursor);
        }

        cursor.close();
        Log.d(TAG , "cr close");
        return e;
    }

    /**
     * Builds one Piece per matching row and returns an empty list, not null, when the task has no
     * pieces. The query has no ORDER BY, so the list is not sorted by index; Piece.compareTo can
     * sort it.
     */
    public List<Piece> getPiecesByTaskId(int id) {
        List<Piece> pieces = new ArrayList<Piece>();
        final String query = "SELECT * FROM " + TABLES.PIECES
                + " WHERE " + PIECES.COLUMN_TASK_ID + " == " + id;
        Cursor cursor = database.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                Piece p = new Piece(id);
                p.cursorToPiece(cursor);
                pieces.add(p);

            } while (cursor.moveToNext());
        }
        cursor.close();

        return pieces;
    }

    public void close() {
        database.close();
    }
}
