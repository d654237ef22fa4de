/*
 * Holds one row of the pieces table: a range from begin to end that belongs to a task, its index
 * within that task, and a progress offset. Conversion works in both directions, with
 * convertToContentValues for writes and cursorToPiece for reads. compareTo orders pieces by index.
 */
package com.lorlelia.majid.database.elements;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.lorlelia.majid.database.constants.PIECES;

public class Piece implements Comparable<Piece> {

    public int id;

    public int taskId;

    public int index;

    public long begin;

    public long end;

    /**
     * volatile, so a value one thread writes to offset is seen by reads in other threads without
     * locking.
     */
    public volatile long offset;

    public Piece() {
        this(0);
    }

    public Piece(int taskId) {
        this(taskId, 0, 0, 0);
    }

    public Piece(int taskId, int index, long begin, long end) {
        this(taskId, index, begin, end, 0);
    }

    /**
     * Every other constructor ends up here. id starts at 0, which convertToContentValues treats as
     * unset.
     */
    public Piece(int taskId, int index, long begin, long end, long offset) {
        this.id = 0;
        this.taskId = taskId;
        this.index = index;
        this.begin = begin;
        this.end = end;
        this.offset = offset;
    }

    public ContentValues convertToContentValues() {
        ContentValues values = new ContentValues();
        // A zero id is left out, so an insert does not write an explicit id, while a piece read
        // back from the table keeps its stored id.
        if (this.id != 0)
            values.put(PIECES.COLUMN_ID, this.id);
        values.put(PIECES.COLUMN_TASK_ID, this.taskId);
        values.put(PIECES.COLUMN_PIECE_INDEX, this.index);
        values.put(PIECES.COLUMN_BEGIN, this.begin);
        values.put(PIECES.COLUMN_END, this.end);
        values.put(PIECES.COLUMN_OFFSET, this.offset);

        return values;
    }

    /**
     * Expects a cursor already positioned on a row, and overwrites every field, including id and
     * taskId.
     */
    public void cursorToPiece(Cursor cursor) {
        this.id = cursor.getInt(cursor.getColumnIndex(PIECES.COLUMN_ID));
        this.taskId = cursor.getInt(cursor.getColumnIndex(PIECES.COLUMN_TASK_ID));
        this.index = cursor.getInt(cursor.getColumnIndex(PIECES.COLUMN_PIECE_INDEX));
        this.begin = cursor.getLong(cursor.getColumnIndex(PIECES.COLUMN_BEGIN));
        this.end = cursor.getLong(cursor.getColumnIndex(PIECES.COLUMN_END));
        this.offset = cursor.getLong(cursor.getColumnIndex(PIECES.COLUMN_OFFSET));
    }

    @Override
    public int compareTo(@NonNull Piece piece) {
        // Ascending by index; for indices 2 and 5 this returns -3, so index 2 sorts first.
        return this.index - piece.index;
    }

}
