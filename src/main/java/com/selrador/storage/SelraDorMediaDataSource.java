/*
 * Adapts a SelraDorStorage to the ijk player's media data source, so the player pulls bytes by
 * offset from local or still-downloading storage; it holds no state beyond that storage.
 */
package com.selrador.storage;

import java.io.IOException;
import java.nio.ByteBuffer;

import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

public class SelraDorMediaDataSource implements IMediaDataSource {

    private static final String TAG = "SelraDorMediaDataSource";
    private SelraDorStorage mFile;

    public SelraDorMediaDataSource(SelraDorStorage file) {
        mFile   = file;
    }

    /**
     * 从指定位置读取数据，读取完毕时返回 -1
     */
    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws
            IOException {
        // A zero-size request returns at once without touching the storage.
        if (size == 0) {
            return 0;
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, offset, size);
        // The storage result is passed through unchanged: 0 can mean no data yet after a seek, and
        // -1 the end.
        return mFile.read(byteBuffer, position);
    }

    @Override
    public long getSize() throws IOException {
        return mFile.getSize();
    }

    @Override
    public void close() throws IOException {
        // The player closes only the read side.
        mFile.close(SelraDorStorage.READ_STREAM);
    }
}
