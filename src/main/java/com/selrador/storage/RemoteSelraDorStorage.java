/*
 * Backs a file that is still being downloaded, so a player can read it while the download task
 * writes into it. initWithDownloadTask must run first: it picks the finished target file if it
 * exists, or else a partial file, sizes it to the task size and opens one channel that both sides
 * share. Reads ask the download task which byte ranges are present, and they notify listeners when
 * the read position jumps. Closing both the read and write sides closes the file, and finish
 * renames the partial file to the target.
 */
package com.selrador.storage;

import android.text.TextUtils;

import com.lorlelia.majid.database.elements.Piece;
import com.lorlelia.majid.database.elements.Task;
import com.lorlelia.majid.utils.helper.FileUtils;
import com.selrador.download.DownloadTask;
import com.selrador.download.PositionChangeListener;
import com.selrador.download.SelraDorPiece;
import com.selrador.preferences.APPGlobals;
import com.selrador.preferences.ConfigKeys;
import com.selrador.utils.SelraDorUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RemoteSelraDorStorage implements SelraDorStorage {

    private static       String DEFAULT_SAVE_ADDRESS;

    private static final String TAG                  = "SelraDorStorage";
    private static final int EOF = -1;

    /**
     * Set once by initWithDownloadTask; until then reads and writes return 0, and close and finish
     * do nothing.
     */
    private boolean mIsInit                 = false;
    /**
     * The read and write flags are set by close; only when both are set is the file closed and the
     * file flag raised, after which reads return EOF.
     */
    private boolean mIsCloseReadStream      = false;
    private boolean mIsCloseWriteStream     = false;
    private boolean mIsCloseFileStream      = false;

    private RandomAccessFile        mRaf;
    private FileChannel             mChannel;
    private File                    mCurrent;
    private File                    mTarget;
    private File                    mPartial;
    private Task                    mTaskInfo;
    private DownloadTask            mDownloadTask;
    /**
     * Starts at 0, so a first read from offset 0 goes straight to the data path instead of being
     * treated as a seek.
     */
    private long                    mLastReadEndPos  = 0;                       // 上次读取结束的位置
    /**
     * A set, so adding the same listener twice still notifies it only once per seek.
     */
    private Set<PositionChangeListener> mListeners   = new HashSet<>();

    @Override
    public void initWithDownloadTask(DownloadTask task) throws IOException {
        // Calls after a successful init are ignored, so the file is opened only once.
        if (mIsInit) {
            return;
        }

        mDownloadTask   = task;
        mTaskInfo       = mDownloadTask.getTaskInfo();

        if (TextUtils.isEmpty(mTaskInfo.saveAddress)) {
            mTaskInfo.saveAddress = getSaveFolder();
        }

        long availableSpace = SelraDorUtils.getAvailableStorageSpace(mTaskInfo.saveAddress);
        // Fails before any file is created when the save location has less free space than the
        // full task size.
        if (availableSpace < mTaskInfo.size) {
            throw new IOException("\u5f53\u524d\u53ef\u7528\u5b58\u50a8\u7a7a\u95f4\u4e0d\u8db3\uff0c\u5148\u6e05\u9664\u4e0d\u5fc5\u8981\u7684\u6587\u4ef6");
        }

        mPartial        = new File(
                mTaskInfo.saveAddress,
                FileUtils.filenameJoinSuffix(mTaskInfo.name, mTaskInfo.extension) + PARTIAL_FILE_NAME_SUFFIX
        );
        mTarget         = new File(
                mTaskInfo.saveAddress,
                FileUtils.filenameJoinSuffix(mTaskInfo.name, mTaskInfo.extension)
        );
        // A target that already exists counts as a finished download, so isFinished is true from
        // the start and finish only flushes.
        mCurrent        = mTarget.exists() ? mTarget : mPartial;
        mRaf            = new RandomAccessFile(mCurrent, "rw");
        // The file is preallocated to the full size so that positional writes anywhere inside it
        // are in range; a failing setLength is ignored and the file keeps its old length.
        if (mCurrent.length() != mTaskInfo.size) {
            try {
                mRaf.setLength(mTaskInfo.size);
            } catch (IOException e) {
            }
        }
        mChannel = mRaf.getChannel();
        mIsInit = true;
    }

    /**
     * 获取默认文件保存位置
     */
    private String getSaveFolder() {
        // Uses the configured directory name under the inner SD card path, creates the directory
        // if it is missing, and caches the result in the static field.
        File storageDir = new File(SelraDorUtils.getInnerSDCardPath(), APPGlobals.getValue(ConfigKeys.LOCAL_STORE_DIR));
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        DEFAULT_SAVE_ADDRESS = storageDir.getAbsolutePath();
        return DEFAULT_SAVE_ADDRESS;
    }

    @Override
    public void addPositionChangeListener(PositionChangeListener listener) {
        mListeners.add(listener);
    }

    @Override
    public int read(ByteBuffer buffer, long position) throws IOException {
        if (!mIsInit) {
            return 0;
        }
        if (mIsCloseFileStream) {
            return EOF;
        }

        //读取位置与上次读取结束的位置不一致时，通知下载模块从该位置开始下载
        if (mLastReadEndPos != position) {
            // Example: after a read that ended at 500, a request at 2000 records 2000, fires
            // onSeekTo(2000) and returns 0; the next request at 2000 then matches and reads data.
            mLastReadEndPos  = position;

            if (position < mTaskInfo.size) {
                firePositionChange(position);
            } else {
                // A jump to or past the end reports EOF without notifying listeners.
                return EOF;
            }

            //返回0表示暂无数据，-1为读取完毕
            return 0;
        }

        //计算需要读取的字节长度
        int length = buffer.remaining();
        // Example: size 1000, position 990 and 64 bytes remaining in the buffer give a length of
        // 10.
        if (position + length > mTaskInfo.size) {
            length = (int) (mTaskInfo.size - position);
            if (length <= 0) {
                return EOF;
            }
        }
        // The download task returns the pieces covering the range; getting none at all is treated
        // as an error rather than as data not yet downloaded.
        List<SelraDorPiece> pieces   = mDownloadTask.select(position, length);
        if (pieces == null || pieces.size() == 0) {
            throw new IOException("read data does not exist");
        }

        int available = 0;

        long lenToRead,lastPos = position,avail;
        SelraDorPiece piece;
        Piece pieceInfo;

        // Sums how many contiguous bytes from position are already downloaded, stopping at a piece
        // that has none or has fewer than needed. Example: position 100, length 50 and a first
        // piece ending at 120 with 20 available add 20, move to 120 and leave 30; a next piece
        // with only 10 available adds 10 and stops, giving 30.
        for (Iterator<SelraDorPiece> iterator = pieces.iterator(); iterator.hasNext();) {
            piece       = iterator.next();
            lenToRead   = piece.getPieceInfo().end - lastPos;
            lenToRead   = Math.min(length, lenToRead);
            if ((avail = piece.available(lastPos)) <= 0) {
                break;
            }
            if (lenToRead != avail) {
                available += Math.min(lenToRead, avail);
                break;
            }
            pieceInfo    = piece.getPieceInfo();
            available   += lenToRead;
            if (lastPos + length >= pieceInfo.end) {
                length       -= lenToRead;
                lastPos      += lenToRead;
            }
        }
        // The limit keeps the channel read to the downloaded bytes counted above; with nothing
        // available the read is skipped, and 0 means no data yet.
        buffer.limit(available);
        if (available > 0) {
            // This is the same monitor that write, close and finish hold, so a read never overlaps
            // a write or finish swapping the channel.
            synchronized (RemoteSelraDorStorage.this) {
                available = mChannel.read(buffer, position);                        //读指定位置的字节（不影响channel的position）
            }
        }
        // Moving the end position forward lets the next sequential read go straight to the data
        // path instead of firing another seek.
        mLastReadEndPos  = position + available;

        return available;
    }

    /**
     * 读取位置跳转时，通知下载模块从该位置开始下载
     */
    private void firePositionChange(long position) throws IOException {
        // Called only from read, when the requested position differs from the last read end and
        // lies inside the file.
        for (PositionChangeListener listener : mListeners) {
            listener.onSeekTo(position);
        }
    }

    /**
     * 写入数据时锁定对象
     */
    @Override
    public synchronized int write(ByteBuffer buffer, long position) throws IOException {
        // Writes before init or after the write side is closed are dropped and report 0 bytes.
        if (!mIsInit || mIsCloseWriteStream) {
            return 0;
        }

        int length = buffer.remaining();
        // Data past the task size is cut off: for example, size 1000, position 990 and 64 bytes
        // leave 10 to write, and a position at or past the end writes nothing.
        if (position + length > mTaskInfo.size) {
            length = (int) (mTaskInfo.size - position);
        }
        if (length <= 0) {
            return 0;
        }

        buffer.limit(length);
        return mChannel.write(buffer, position);
    }

    @Override
    public synchronized void close(int stream) throws IOException {
        if (!mIsInit) {
            return;
        }
        // Any value other than READ_STREAM counts as the write side.
        if (stream == READ_STREAM) {
            mIsCloseReadStream = true;
        } else {
            mIsCloseWriteStream = true;
        }
        // The file closes only after both sides have closed, so the player can keep reading while
        // the download runs, and the download can keep writing after the player stops.
        if (mIsCloseReadStream && mIsCloseWriteStream) {
            mIsCloseFileStream = true;
            if (mChannel.isOpen()) {
                mChannel.force(true);
            }
            mRaf.close();                       //关闭raf会同时关闭通道
        }
    }

    @Override
    public synchronized void finish() throws IOException {
        if (!mIsInit) {
            return;
        }

        // Finishing also ends writing, so any later write returns 0.
        mIsCloseWriteStream = true;
        if (mChannel.isOpen()) {
            mChannel.force(true);
        }
        // When the target is already current, the data has only been flushed and the file stays
        // open.
        if (isFinished()) {
            return;
        }
        mRaf.close();
        // Any stale target file is removed so the rename can take its name.
        mTarget.delete();
        if (mCurrent.renameTo(mTarget)) {
            // The file is reopened under the new name so that later reads continue on the target.
            mRaf = new RandomAccessFile(mTarget, "rw");
            try {
                mRaf.setLength(mTaskInfo.size);
            } catch (IOException e) {
            }
            mChannel    = mRaf.getChannel();
            mCurrent    = mTarget;
            mPartial.delete();
        } else {
            // Reads go on from the partial file.
            mRaf = new RandomAccessFile(mCurrent, "rw");
            mChannel = mRaf.getChannel();
            throw new IOException("rename '" + mPartial + "' to '" + mTarget + "' is failed");
        }
    }

    @Override
    public boolean isInit() {
        return mIsInit;
    }

    @Override
    public boolean isFinished() {
        // True once the current file is the target, either because the target existed at init or
        // because finish renamed the partial file.
        return mCurrent.equals(mTarget);
    }

    @Override
    public long getSize() {
        // Before init these return 0 or an empty string instead of reading the task.
        return mIsInit && mTaskInfo != null ? mTaskInfo.size : 0;
    }

    @Override
    public String getName() {
        return mIsInit && mTaskInfo != null ? FileUtils.filenameJoinSuffix(mTaskInfo.name, mTaskInfo.extension) : "";
    }

    @Override
    public String getAbsolutePath() {
        return mIsInit && mTaskInfo != null ? FileUtils.address(mTaskInfo.saveAddress, FileUtils.filenameJoinSuffix(mTaskInfo.name, mTaskInfo.extension)) : "";
    }
}
