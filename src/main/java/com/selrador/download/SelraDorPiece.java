/*
 * Buffers the bytes downloaded for one piece, the range from begin to end of a storage file, and
 * writes them in blocks. Bytes arriving in order extend a written prefix whose length,
 * mPiece.offset, is saved through PiecesDataSource; bytes arriving at another offset fill a
 * separate seek section written at its own position. available and requestStartRange read both
 * regions, and finish flushes what remains and deletes the saved record.
 */
package com.selrador.download;

import android.util.Log;

import com.lorlelia.majid.database.PiecesDataSource;
import com.lorlelia.majid.database.elements.Piece;
import com.selrador.preferences.APPGlobals;
import com.selrador.preferences.ConfigKeys;
import com.selrador.storage.SelraDorStorage;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class SelraDorPiece {

	private static final String TAG = "SelraDorPiece";
	private static final int DEFAULT_BLOCK_BUFFER_SIZE = 128 * 1024;	// 128KB

	private enum SelectState {
		UNSELECTED, SELECTED
	}

	private PiecesDataSource mPiecesDataSource;
	private SelraDorStorage mFile;
	private Piece mPiece;
	/**
	 * Bytes received in order from the piece start, counting buffered bytes not yet written; it
	 * starts at the saved written length so a resumed piece continues from there.
	 */
	private long mDownloadLen;
	private boolean mLastIsSeekRecord = false;

	private ByteBuffer mBlockData;

	/**
	 * Absolute file position set by markSeekPos; resetSeekPos sets it to 0, which
	 * requestStartRange treats as no seek.
	 */
	private long mSeekPos = 0L;
	private SeekDownloadSection mSeekDownloadSection;
	private volatile SelectState mState = SelectState.UNSELECTED;

	/**
	 * Tracks one out-of-order region: begin is absolute, downloadLen counts bytes received and
	 * writeLen bytes written since begin.
	 */
	private class SeekDownloadSection {
		private long begin;
		private long downloadLen;
		private long writeLen;

		SeekDownloadSection() {
			begin = mPiece.begin;
			downloadLen = 0;
			writeLen = 0;
		}

		/**
		 * Updates the single instance held in mSeekDownloadSection; the argument is relative, so
		 * piece begin 1000 and argument 300 start the section at 1300.
		 */
		private void reset(long expectedBeginOfPiece) {
			mSeekDownloadSection.begin = mPiece.begin + expectedBeginOfPiece;
			mSeekDownloadSection.downloadLen = 0;
			mSeekDownloadSection.writeLen = 0;
		}

		/**
		 * True when the relative seekPos continues the section's received bytes: begin 1300,
		 * downloadLen 200 and piece begin 1000 match seekPos 500.
		 */
		private boolean isSame(long seekPos) {
			long expectedDownloadBegin = mPiece.begin + seekPos;
			return expectedDownloadBegin == offsetOfDownload();
		}

		private long offsetOfWrite() {
			return begin + writeLen;
		}

		private long offsetOfDownload() {
			return begin + downloadLen;
		}
	}

	public SelraDorPiece(PiecesDataSource piecesDataSource, SelraDorStorage file, Piece pieceInfo) {
		mPiecesDataSource = piecesDataSource;
		mFile = file;
		mPiece = pieceInfo;
		mDownloadLen = pieceInfo.offset;
		mSeekDownloadSection = new SeekDownloadSection();
	}

	public Piece getPieceInfo() {
		return mPiece;
	}

	public long length() {
		return mPiece.end - mPiece.begin;
	}

	public long offset() {
		return requestStartRange() - mPiece.begin;
	}

	/**
	 * Counts written bytes readable from an absolute offset: piece begin 1000 with 400 written
	 * gives 300 at offset 1100; inside the seek section only its written bytes count, anywhere
	 * else 0.
	 */
	public synchronized long available(final long offset) {
		if (offset < (mPiece.begin + mPiece.offset)) {
			return mPiece.offset - (offset - mPiece.begin);
		} else if (offset >= mSeekDownloadSection.begin && offset < mSeekDownloadSection.offsetOfWrite()) {
			return mSeekDownloadSection.writeLen - (offset - mSeekDownloadSection.begin);
		} else {
			return 0;
		}
	}

	/**
	 * A seek at or before the end of in-order received bytes resumes there: begin 1000, 400
	 * received, seek 1200 gives 1400. A seek inside the section's received range resumes at its
	 * end; otherwise at the seek itself.
	 */
	public synchronized long requestStartRange() {
		if (mSeekPos <= (mPiece.begin + mDownloadLen)) {
			return (mPiece.begin + mDownloadLen);
		} else {
			if (mSeekPos >= mSeekDownloadSection.begin && mSeekPos <= mSeekDownloadSection.offsetOfDownload()) {
				return mSeekDownloadSection.offsetOfDownload();	// continue from the end of the current seek section
			} else {
				return mSeekPos;
			}
		}
	}

	public synchronized void markSeekPos(long pos) {
		mSeekPos = pos;
	}

	public synchronized void resetSeekPos() {
		mSeekPos = 0L;
	}

	public synchronized void unselected() {
		mState = SelectState.UNSELECTED;
	}

	public synchronized void selected() {
		mState = SelectState.SELECTED;
	}

	public synchronized boolean isSelected() {
		return mState == SelectState.SELECTED;
	}

	/** Is the current piece completed(downloaded) */
	public synchronized boolean isCompleted() {
		return mDownloadLen >= length();
	}

	/** Is the current piece written to disk */
	public synchronized boolean isFinished() {
		return mPiece.offset >= length();
	}

	/**
	 * offset is relative to the piece start; calls after the piece is fully written do nothing.
	 */
	public void record(ByteBuffer buffer, int offset) throws IOException {
		if (isFinished()) {
			return;
		}
		// Offset 0 discards any buffered bytes and starts a fresh block sized by
		// DOWNLOAD_BLOCK_BUFFER.
		if (mBlockData == null || offset == 0) {
			mBlockData = ByteBuffer.allocate(APPGlobals
					.getIntValue(ConfigKeys.DOWNLOAD_BLOCK_BUFFER, DEFAULT_BLOCK_BUFFER_SIZE));
		}

		if (isSeekRecord(offset)) {
			seekRecord(buffer, offset);
			mLastIsSeekRecord = true;
			Log.d(TAG, "record.write discontinuity");
		} else {
			sequentialRecord(buffer);
			mLastIsSeekRecord = false;
		}
	}

	public boolean isSeekRecord(long offset) {
		return offset != mDownloadLen;
	}

	private void seekRecord(ByteBuffer buffer, int offset) throws IOException {
		// flush these data on buffer to disk when handling seek record
		if (mBlockData.position() > 0 && !mLastIsSeekRecord) {
			((Buffer) mBlockData).limit(mBlockData.position());
			((Buffer) mBlockData).rewind();
			// The shared buffer still holds in-order bytes, so they go to the end of the written
			// prefix before seek data reuses it.
			mFile.write(mBlockData, mPiece.begin + mPiece.offset);
			mPiece.offset += mBlockData.limit();
			((Buffer) mBlockData).clear();
		}
		// A jump to a new position restarts the section there and drops its buffered, unwritten
		// bytes.
		if (!mSeekDownloadSection.isSame(offset)) {
			mSeekDownloadSection.reset(offset);
			((Buffer) mBlockData).clear();
		}
		int blockDataRemaining = mBlockData.remaining();
		int bufferRemaining = buffer.remaining();
		if (blockDataRemaining >= bufferRemaining) {
			mBlockData.put(buffer);
		} else {
			((Buffer) buffer).limit(blockDataRemaining);
			mBlockData.put(buffer);
			((Buffer) buffer).limit(bufferRemaining);
		}
		// The whole input is counted even when only part fits, because that case fills the block
		// and the rest is written just below.
		mSeekDownloadSection.downloadLen += bufferRemaining;

		// Writes buffered bytes plus any leftover input at the section's write position: with 72
		// bytes free and 500 arriving, 72 are buffered and the full block plus 428 bytes go out.
		if (mBlockData.position() == mBlockData.capacity() || mSeekDownloadSection.offsetOfDownload() >= mPiece.end) {
			ByteBuffer data = ByteBuffer.allocate(mBlockData.position() + buffer.remaining());
			((Buffer) mBlockData).limit(mBlockData.position());
			((Buffer) mBlockData).rewind();
			data.put(mBlockData);
			data.put(buffer);
			((Buffer) data).rewind();
			mFile.write(data, mSeekDownloadSection.offsetOfWrite());
			mSeekDownloadSection.writeLen += data.capacity();
			((Buffer) mBlockData).clear();
		}
	}

	private void sequentialRecord(ByteBuffer buffer) throws IOException {
		// Seek-section bytes still in the buffer are dropped, not written, and no longer counted,
		// so a resumed seek section fetches and writes them again.
		if (mLastIsSeekRecord) {
			mSeekDownloadSection.downloadLen -= mBlockData.position();
			((Buffer) mBlockData).clear();
		}
		int blockDataRemaining = mBlockData.remaining();
		int bufferRemaining = buffer.remaining();
		if (blockDataRemaining >= bufferRemaining) {
			mBlockData.put(buffer);
		} else {
			((Buffer) buffer).limit(blockDataRemaining);
			mBlockData.put(buffer);
			((Buffer) buffer).limit(bufferRemaining);	// restore the original limit
		}
		mDownloadLen += bufferRemaining;

		// Same block-plus-leftover write as the seek path, but at the prefix end, followed by
		// saving the new written length.
		if (mBlockData.position() == mBlockData.capacity() || mDownloadLen >= length()) {
			ByteBuffer data = ByteBuffer.allocate(mBlockData.position() + buffer.remaining());
			((Buffer) mBlockData).limit(mBlockData.position());
			((Buffer) mBlockData).rewind();
			data.put(mBlockData);
			data.put(buffer);
			((Buffer) data).rewind();
			mFile.write(data, mPiece.begin + mPiece.offset);
			mPiece.offset += data.capacity();
			update();
			((Buffer) mBlockData).clear();
		}
	}

	/**
	 * The last few bytes remained in the buffer may not have been
	 * written to the file yet, so force those bytes to be stored
	 * after the piece downloaded.
	 */
	public synchronized void finish() throws IOException {
		// When buffered bytes remain they go to the prefix end and the written length becomes the
		// full piece length, so later record calls return early.
		if (mBlockData != null && mBlockData.position() > 0) {
			if (mPiece.offset < length()) {
				((Buffer) mBlockData).limit(mBlockData.position());
				((Buffer) mBlockData).rewind();
				mFile.write(mBlockData, mPiece.begin + mPiece.offset);
				mPiece.offset = length();
			}
		}
		Log.d(TAG, "piece index: " + mPiece.index + " of \"" + mFile.getName() + "\" is finished. pieceLen = " + length());
		mBlockData = null;
		mPiecesDataSource.delete(mPiece.id);
	}

	/**
	 * An id of 0 marks a piece with no stored row; the id returned by insert is kept so later
	 * calls update that row.
	 */
	public void update() {
		if (mPiece.id == 0) {
			mPiece.id = (int) mPiecesDataSource.insert(mPiece);
		} else {
			mPiecesDataSource.update(mPiece);
		}
	}

}
