/*
 * Holds one download task and converts it to and from ContentValues, Cursor rows and JSON. The
 * no-arg constructor gives defaults for a fresh task. The long constructor fills fields from
 * caller data and takes its two URLs from a map. cursorToTask reloads every stored column. The
 * three conversions do not carry the same fields: useridFileid is never stored, and the JSON form
 * leaves out the piece and split fields and names download progress downloadLength.
 */
package com.lorlelia.majid.database.elements;

import android.content.ContentValues;
import android.database.Cursor;

import com.lorlelia.majid.core.enums.DownUrlType;
import com.lorlelia.majid.core.enums.ResourceFileUrlType;
import com.selrador.download.DownloadTask;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Task {

    public int id;

    public String name;

    public String extension;

    public long size;

    /**
     * Defaults to the int value of DownloadTask.State.IDLE, and is stored and read back as a plain
     * int.
     */
    public int state;

    // 原始链接
    public String originalUrl;

    // 最终要下载的链接
    public String url;

    /**
     * One of the ResourceFileUrlType codes; the no-arg constructor sets INVALID_RESOURCE_URL (3).
     */
    public int urlType;

    public long downloadLen;

    public boolean notify;

    public boolean resumable;

    public boolean priority;

    public String saveAddress;

    public long endTime;

    public int pieces;

    public long pieceLen;

    public String piecesBitSet;

    /**
     * Neither constructor takes the split fields as arguments: they start at length 0 and count 1,
     * and only direct assignment or cursorToTask changes them.
     */
    public int splitPieceLen;
    public int splitPieceNum;
    /**
     * Neither convertToContentValues nor cursorToTask touches this field, so its value does not
     * survive a database round trip; it is null after construction.
     */
    public String[] useridFileid;

    public Task() {
        this.id = 0;
        this.name = null;
        this.extension = null;
        this.size = 0;
        this.state = DownloadTask.State.IDLE.value();
        this.originalUrl = null;
        this.url = null;
        this.urlType = ResourceFileUrlType.INVALID_RESOURCE_URL;
        this.downloadLen = 0;
        this.notify = true;
        this.resumable = true;
        this.priority = false;
        this.saveAddress = null;
        this.endTime = 0;
        this.pieces = 0;
        this.pieceLen = 0;
        this.piecesBitSet = null;
        this.splitPieceLen = 0;
        this.splitPieceNum = 1;
        this.useridFileid = null;
    }

    /**
     * downloadLen starts at 0 whatever state is passed, notify and resumable start true, and
     * savePath is stored as saveAddress.
     */
    public Task(String name, String extension, long size, int state, Map<String, String> urlMap,int urlType, boolean priority,
                String savePath, long endTime, int pieces, long pieceLen, String piecesBitSet) {
        this.id = 0;
        this.name = name;
        this.extension = extension;
        this.size = size;
        this.state = state;
        // A null map leaves both URLs null, and a map missing a key yields null for that URL; for
        // example, a map holding only the originalDownurl key sets originalUrl and leaves url
        // null.
        this.originalUrl = urlMap == null ? null : urlMap.get(DownUrlType.ORIGINAL_DOWN_URL);
        this.url = urlMap == null ? null : urlMap.get(DownUrlType.FINAL_DOWN_URL);
        this.urlType = urlType;
        this.downloadLen = 0;
        this.notify = true;
        this.resumable = true;
        this.priority = priority;
        this.saveAddress = savePath;
        this.endTime = endTime;
        this.pieces = pieces;
        this.pieceLen = pieceLen;
        this.piecesBitSet = piecesBitSet;
        this.splitPieceLen = 0;
        this.splitPieceNum = 1;
        this.useridFileid = null;
    }

    public ContentValues convertToContentValues() {
        ContentValues values = new ContentValues();

        // An id of 0 counts as not yet stored and is left out, so an insert does not supply one.
        if (this.id != 0)
            values.put("id", this.id);

        values.put("name", this.name);
        values.put("extension", this.extension);
        values.put("size", this.size);
        values.put("state", this.state);
        values.put("downloadLen", this.downloadLen);
        values.put("originalUrl", this.originalUrl);
        values.put("url", this.url);
        values.put("urlType",this.urlType);
        // Booleans go in as Boolean values, which SQLite keeps as 1 or 0; cursorToTask maps them
        // back with a greater-than-zero test.
        values.put("notify", this.notify);
        values.put("resumable", this.resumable);
        values.put("priority", this.priority);
        values.put("saveAddress", this.saveAddress);
        values.put("endTime", this.endTime);
        values.put("pieces", this.pieces);
        values.put("pieceLen", this.pieceLen);
        values.put("piecesBitSet", this.piecesBitSet);
        values.put("splitPieceLen", this.splitPieceLen);
        values.put("splitPieceNum", this.splitPieceNum);

        return values;
    }

    /**
     * Builds a JSON view of a subset of fields. org.json removes a key whose value is null, so a
     * null name or url is missing from the output rather than stored.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject j = new JSONObject();
        j.put("id", this.id)
                .put("name", this.name)
                .put("extension", this.extension)
                .put("size", this.size)
                .put("state", this.state)
                .put("originalUrl", this.originalUrl)
                .put("url", this.url)
                .put("urlType", this.urlType)
                .put("downloadLength", this.downloadLen)
                .put("notify", this.notify)
                .put("resumable", this.resumable)
                .put("priority", this.priority)
                .put("saveAddress", this.saveAddress)
                .put("endTime", this.endTime);

        return j;
    }

    /**
     * Expects a cursor positioned on a tasks row that has every column read here; useridFileid
     * keeps whatever value it already held.
     */
    public void cursorToTask(Cursor cursor) {
        this.id = cursor.getInt(cursor.getColumnIndex("id"));
        this.name = cursor.getString(cursor.getColumnIndex("name"));
        this.extension = cursor.getString(cursor.getColumnIndex("extension"));
        this.size = cursor.getLong(cursor.getColumnIndex("size"));
        this.state = cursor.getInt(cursor.getColumnIndex("state"));
        this.originalUrl = cursor.getString(cursor.getColumnIndex("originalUrl"));
        this.url = cursor.getString(cursor.getColumnIndex("url"));
        this.urlType = cursor.getInt(cursor.getColumnIndex("urlType"));
        this.downloadLen = cursor.getLong(cursor.getColumnIndex("downloadLen"));
        // Stored flags are read as ints, so any positive value gives true and 0 gives false.
        this.notify = cursor.getInt(cursor.getColumnIndex("notify")) > 0;
        this.resumable = cursor.getInt(cursor.getColumnIndex("resumable")) > 0;
        this.priority = cursor.getInt(cursor.getColumnIndex("priority")) > 0;
        this.saveAddress = cursor.getString(cursor.getColumnIndex("saveAddress"));
        this.endTime = cursor.getLong(cursor.getColumnIndex("endTime"));
        this.pieces = cursor.getInt(cursor.getColumnIndex("pieces"));
        this.pieceLen = cursor.getLong(cursor.getColumnIndex("pieceLen"));
        this.piecesBitSet = cursor.getString(cursor.getColumnIndex("piecesBitSet"));
        this.splitPieceLen = cursor.getInt(cursor.getColumnIndex("splitPieceLen"));
        this.splitPieceNum = cursor.getInt(cursor.getColumnIndex("splitPieceNum"));
    }

}
