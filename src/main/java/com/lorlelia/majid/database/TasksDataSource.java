/*
 * Reads and writes download tasks in the tasks table. Each row becomes a Task through
 * Task.cursorToTask, and each Task becomes column values through convertToContentValues.
 * openDatabase must run first to set the shared handle. Every lookup then goes through query,
 * which orders rows by id and caps how many are returned.
 */
package com.lorlelia.majid.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorlelia.majid.database.constants.TABLES;
import com.lorlelia.majid.database.elements.Task;
import com.selrador.download.DownloadTask;

import java.util.ArrayList;
import java.util.List;

public class TasksDataSource {

    private SQLiteDatabase database;

    /**
     * Must run before any other method, since every method uses database.
     */
    public void openDatabase(DatabaseHelper dbHelper) {
        database = dbHelper.getWritableDatabase();
    }

    public long insertTask(Task task) {
        // Returns the new row id, or -1 when SQLite rejects the insert.
        return database.insert(TABLES.TASKS, null, task.convertToContentValues());
    }

    public boolean update(Task task) {
        // Rows are matched on task.id, so a Task that was never inserted (id 0) updates nothing
        // and the method returns false.
        return database.update(TABLES.TASKS, task.convertToContentValues(), "id=?",
                new String[]{String.valueOf(task.id)}) != 0;
    }

    public boolean delete(int id) {
        // False when no row has that id.
        return database.delete(TABLES.TASKS, "id=?", new String[]{String.valueOf(id)}) != 0;
    }

    /**
     * When no row matches, returns an empty Task with id 0 rather than null.
     */
    public Task getTaskInfo(int id) {
        List<Task> tasks = query("id=?", new String[]{String.valueOf(id)}, 1);
        return tasks.isEmpty() ? new Task() : tasks.get(0);
    }

    public Task getTaskInfoWithName(String name) {
        // Names need not be unique; when several rows share a name, the one with the lowest id is
        // returned.
        List<Task> tasks = query("name=?", new String[]{name}, 1);
        return tasks.isEmpty() ? new Task() : tasks.get(0);
    }

    /**
     * A null path matches the name in any folder.
     */
    public boolean containsTask(String name, String path) {
        if (path == null) {
            return !query("name=?", new String[]{name}, 1).isEmpty();
        }
        return !query("name=? AND saveAddress=?", new String[]{name, path}, 1).isEmpty();
    }

    public List<Task> getUnCompletedTasks(int limit) {
        // Matches tasks in any state except END, oldest id first.
        return query("state<>?", new String[]{String.valueOf(DownloadTask.State.END.value())}, limit);
    }

    public List<Task> getTasksInState(int state, int limit) {
        return query("state=?", new String[]{String.valueOf(state)}, limit);
    }

    private List<Task> query(String selection, String[] selectionArgs, int limit) {
        List<Task> tasks = new ArrayList<>();
        // The limit is sent as SQL LIMIT text. With limit 1, a lookup returns only the first row
        // by id.
        Cursor cursor = database.query(TABLES.TASKS, null, selection, selectionArgs, null, null, "id", String.valueOf(limit));
        while (cursor.moveToNext()) {
            Task task = new Task();
            task.cursorToTask(cursor);
            tasks.add(task);
        }
        // Closed once every row has been copied into a Task, since the returned list no longer
        // depends on the cursor.
        cursor.close();
        return tasks;
    }
}
