package com.sydario.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.sydario.entities.ShareFile;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite store for transfer tasks in table fileTransfer. insert, the deletes and getTransferList
 * close the database in finally.
 */
public class ShareFileSQLiteOpenHelper extends SQLiteOpenHelper {
    /**
     * The Database Name
     */
    private static final String DATABASE_NAME = "com.dradenor.yundown";
    /**
     * The Database Version
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * With IF NOT EXISTS, onCreate does nothing when the table is already there.
     */
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS";


    /**
     * ==============================文件传输===========================
     **/
    public static final String TABLE_NAME = "fileTransfer";
    private final String ID = "id";
    private final String NAME = "name";
    private final String PATH = "path";
    private final String SIZE = "size";
    private final String TIME = "time";
    private final String MODE = "mode";
    private final String STATE = "state";

    /**
     * Shared instance, created lazily. The second check inside the lock stops two threads from
     * both creating one.
     */
    private static ShareFileSQLiteOpenHelper instance;
    /**
     * 获取操作数据库实例
     */
    public static ShareFileSQLiteOpenHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (ShareFileSQLiteOpenHelper.class) {
                if (instance == null) {
                    instance = new ShareFileSQLiteOpenHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * Provides the ability to create, upgrade and work with a local SQLite
     * database.
     *
     * @param context The application context
     */
    public ShareFileSQLiteOpenHelper(Context context) {
        // The database file and table are only made on the first getWritableDatabase or
        // getReadableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Implement the abstract method onCreate and use the execSQL method of the
     * SQLITE database object to create our database.
     *
     * @param sqLiteDatabase The instance of the sqlite database
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // SQLITE SQL for fileTransfer table
        String sql = CREATE_TABLE + " " + TABLE_NAME + "(" + ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                NAME + " VARCHAR(255)," +
                PATH + " VARCHAR(255)," +
                SIZE + " BIGINT(11)," +
                TIME + " DATE," +
                MODE + " VARCHAR(4)," +
                STATE + " INT(1)" + ");";
        // execute the sql
        sqLiteDatabase.execSQL(sql);


    }

    /**
     * Implement the abstract method onUpgrade to handle any changes to the
     * database.
     *
     * @param sqLiteDatabase The instance of the SQLITE database.
     * @param oldVersion     The old version of the SQLITE database.
     * @param newVersion     The new version of the SQLITE database.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion,
                          int newVersion) {

    }

    /**
     * 将任务插入到数据库中
     *
     * @param task 传输任务
     */

    public void insert(ShareFile task) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues initialValues = new ContentValues();
            initialValues.put(NAME, task.getName());
            initialValues.put(PATH, task.getPath());
            initialValues.put(SIZE, task.getSize());
            // TIME holds epoch milliseconds although the column is declared DATE. deleteByPath and
            // updateStateByPathAndTime match on this value.
            initialValues.put(TIME, task.getTime().getTime());
            initialValues.put(MODE, task.getMode());
            initialValues.put(STATE, task.getState());
            // Insert errors are logged and not rethrown, so callers cannot tell whether a row was
            // written.
            db.insert(TABLE_NAME, null, initialValues);
        } catch (Exception e) {
            Log.e("HttpServer", "insert: ", e);
        } finally {
            db.close();
        }
    }

    /**
     * 删除任务
     *
     * @param id 任务id
     */
    public void delete(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // Deletes by the row's autoincrement id.
            db.delete(TABLE_NAME, ID + " = ?",
                    new String[]{String.valueOf(id)});
        } catch (Exception e) {
            Log.e("HttpServer", "delete: ", e);
        } finally {
            db.close();
        }
    }

    /**
     * 删除任务
     *
     * @param path 文件路径
     * @param time 任务时间
     */
    public void deleteByPath(String path,long time) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // Matches the path plus the time in milliseconds as a string. Every row with that pair
            // is removed.
            db.delete(TABLE_NAME, PATH + " = ? and "+TIME+" = ?",
                    new String[]{path,String.valueOf(time)});
        } catch (Exception e) {
            Log.e("HttpServer", "deleteByPath: ", e);
        } finally {
            db.close();
        }
    }

    /**
     * findById
     */
    public ShareFile queryById(int id) {

        return null;
    }

    /**
     * 获取所有传输的任务
     *
     */
    public List<ShareFile> getTransferList() {
        List<ShareFile> list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            // There is no ORDER BY, so rows come in the order SQLite returns them.
            Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Columns are found by name, so their order in the table does not matter here.
                    ShareFile task = new ShareFile(cursor.getInt(cursor.getColumnIndex(ID)),cursor.getString(cursor.getColumnIndex(NAME)), cursor.getString(cursor.getColumnIndex(PATH)
                            ), cursor.getLong(cursor.getColumnIndex(SIZE)), cursor.getString(cursor.getColumnIndex(MODE)), cursor.getLong(cursor.getColumnIndex(TIME)), cursor.getInt(cursor.getColumnIndex(STATE)));
                    list.add(task);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            // On error the rows read so far are still returned.
            Log.e("HttpServer", "queryData: ", e);
        } finally {
            db.close();
        }
        return list;
    }
    public void updateStateByPathAndTime(String path,long time,int state) {
        SQLiteDatabase db = this.getReadableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(STATE,state);
        // Every row with this path and time gets the new state.
        db.update(TABLE_NAME, cv, PATH+"=? AND "+TIME+"=?", new String[]{path,String.valueOf(time)});
    }
}
