/*
 * Common contract for file-like storage that a player reads from and a download writes into at
 * absolute offsets, with close called per side and finish marking the download complete.
 */
package com.selrador.storage;

import com.selrador.download.DownloadTask;
import com.selrador.download.PositionChangeListener;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 我们无法直接用RandomAccessFile进行读写。
 * 对于远程模块来说，当文件数据还没有下载时，它需要知道哪里的数据还没有下载，以便下载模块去指定位置下载。
 */
public interface SelraDorStorage {
    /**
     * Appended to the target name for the file that holds data while the download is incomplete.
     */
    public static final String PARTIAL_FILE_NAME_SUFFIX    = ".part";
    /**
     * Values passed to close to say which side is done; the remote storage treats any value other
     * than READ_STREAM as the write side.
     */
    public static final int READ_STREAM                     = 1;
    public static final int WRITE_STREAM                    = 0;

    void initWithDownloadTask(DownloadTask task) throws IOException;

    void addPositionChangeListener(PositionChangeListener listener);

    public int read(ByteBuffer buffer, long position) throws IOException;
    public int write(ByteBuffer buffer, long position) throws IOException;
    public void close(int stream) throws IOException;
    public void finish() throws IOException;
    public boolean isInit();
    public boolean isFinished();
    public long getSize();
    public String getName();
    public String getAbsolutePath();
}
