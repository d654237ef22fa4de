/*
 * Exposes an already complete local file as read-only storage. The constructor opens the file in
 * read mode, reads go straight to positional channel reads, and every write or download-related
 * call throws. Because the file is already open after construction, it reports itself as always
 * initialised and finished. Size, name and path come from the File itself.
 */
package com.selrador.storage;

import com.selrador.download.DownloadTask;
import com.selrador.download.PositionChangeListener;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class LocalSelraDorStorage implements SelraDorStorage {

    private RandomAccessFile mRaf;
    private FileChannel     mChannel;
    private File mFile;

    public LocalSelraDorStorage(String filePath) throws IOException {
        this(new File(filePath));
    }

    public LocalSelraDorStorage(File file) throws IOException {
        mFile   = file;
        mRaf    = new RandomAccessFile(file, "r");
        mChannel= mRaf.getChannel();
    }

    /**
     * A positional read leaves the channel position untouched, so requests at different offsets do
     * not disturb each other; it returns -1 at or past the end of the file.
     */
    @Override
    public synchronized int read(ByteBuffer buffer, long position) throws IOException {
        return mChannel.read(buffer, position);
    }

    @Override
    public synchronized int write(ByteBuffer buffer, long position) throws IOException {
        throw new IOException("Unable to write data to an existing local media file");
    }

    @Override
    public synchronized void close(int stream) throws IOException {
        if (mRaf != null) {
            mRaf.close();
            mRaf = null;
        }
    }

    @Override
    public synchronized void finish() throws IOException {
        throw new UnsupportedOperationException(getClass().getName() + "is unsupported finish method");
    }

    @Override
    public void initWithDownloadTask(DownloadTask task) throws IOException {
        throw new UnsupportedOperationException(getClass().getName() + " is unsupported initWithDownloadTask method");
    }

    @Override
    public void addPositionChangeListener(PositionChangeListener listener) {
        throw new UnsupportedOperationException(getClass().getName() + " is unsupported addPositionChangeListener method");
    }

    @Override
    public boolean isInit() {
        return true;
    }

    @Override
    public boolean isFinished() {
        return true;
    }

    public long getSize() {
        return mFile == null ? 0 : mFile.length();
    }

    public String getName() {
        return mFile == null ? "" : mFile.getName();
    }

    @Override
    public String getAbsolutePath() {
        return mFile == null ? "" : mFile.getAbsolutePath();
    }
}
