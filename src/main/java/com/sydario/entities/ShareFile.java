/*
 * Record of one share transfer. Name, path, size, mode and start time are fixed at construction,
 * while the id and state can change. toJsonObject flattens the record for the JS side and gives
 * the time as epoch milliseconds.
 */
package com.sydario.entities;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One transfer: mode "get" is a file this device receives, "send" one it sends; state 1 is in
 * transfer, 2 failed, 3 done.
 */
public class ShareFile {
    private int taskId;
    private final String name;
    private final String path;
    private final long size;
    private final String mode;
    /**
     * Built from epoch milliseconds. getTime returns this same Date, so a caller that changes it
     * changes the record.
     */
    private final Date time;
    /**
     * Not final because HttpServer moves it from 1 to 2 or 3 when a transfer ends.
     */
    private int state;

    public ShareFile(int taskId, String name, String path, long size, String mode, long time, int state) {
        this.taskId = taskId;
        this.name = name;
        this.path = path;
        this.size = size;
        this.mode = mode;
        this.time = new Date(time);
        this.state = state;
    }

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public String getMode() {
        return mode;
    }

    public Date getTime() {
        return time;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public JSONObject toJsonObject() throws JSONException {
        // JSONObject.put returns the object, which lets the calls chain. A null name or path
        // leaves that key out.
        return new JSONObject()
                .put("taskId", taskId)
                .put("name", name)
                .put("path", path)
                .put("size", size)
                .put("mode", mode)
                .put("time", time.getTime())
                .put("state", state);
    }
}
