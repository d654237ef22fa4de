/*
 * A plain mutable bean for one listed entry, filled through setters and read through getters with
 * no checks or derived values. The selection flag lets a list remember which entries the user
 * picked.
 */
package com.soldeTec;

/**
 * An entry of an archive or a folder, as the JS side lists it.
 */
public class FileInfo {
    private String fileName;
    private boolean isDir;
    private String path;
    private String extension;
    /**
     * Kept as text in whatever format the caller chose; nothing here parses it.
     */
    private String updateTime;
    /**
     * Stays 0 until set, just as the directory and selection flags stay false.
     */
    private long size;
    private boolean selected;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean getIsDir() {
        return isDir;
    }

    public void setIsDir(boolean isDir) {
        this.isDir = isDir;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
