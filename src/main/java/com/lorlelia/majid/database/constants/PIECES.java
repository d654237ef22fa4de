/*
 * Column names of the pieces table, shared by Piece for rows and PiecesDataSource for where
 * clauses; the end field is stored in the length column.
 */
package com.lorlelia.majid.database.constants;

public class PIECES {
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_TASK_ID = "taskId";
	public static final String COLUMN_PIECE_INDEX = "pieceIndex";
	public static final String COLUMN_BEGIN = "begin";
	public static final String COLUMN_END = "length";
	public static final String COLUMN_OFFSET = "offset";
}
