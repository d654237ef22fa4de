/*
 * Table names that the data-source code uses to build queries, inserts, updates and deletes.
 */
package com.lorlelia.majid.database.constants;

public final class TABLES {
	public static final String TASKS = "tasks";
	public static final String PIECES = "pieces";

}
