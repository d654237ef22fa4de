/*
 * Runs one download worker thread for a task. It keeps taking an uncompleted piece, requests the
 * file from that piece's resume position with an open-ended Range header, writes the bytes into
 * the piece and reports newly written counts to the task. The loop ends when the task is finished
 * or pause() is called; each exit bumps the task's finished count, and after restart() the exit
 * that makes it equal generateAsyncWorkerNum() starts the task again. tryDownloadFromSeekPiece
 * cuts the current read short so a piece is picked again, and response cookies are merged back
 * into the request parameters.
 */
package com.selrador.download;

import android.util.Log;

import com.dradenor.rndownloadermp.HttpRequestParams;
import com.selrador.utils.SelraDorUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * 下载线程
 */
public class AsyncWorker extends Thread {
    private final static String TAG = "AsyncWorker";

    private final static int CONNECT_TIME_OUT = 30000;
    private final static int READ_TIME_OUT = 30000;

    private SelraDorDownloadTask mTask;
    /**
     * One 1024-byte read buffer per worker, reused for every read; ByteBuffer.wrap hands record()
     * a view of it, not a copy.
     */
    private byte[] mBuffer = new byte[1024];
    
    // 重试相关属性
    private int mPieceErrorRetry;
    /**
     * With a limit of 1, each selection of a piece gets a single attempt; a failed piece is
     * released and must be selected again to be retried.
     */
    private final static int MAX_RETRY_NUM = 1;
    private final static int RETRY_SLEEP_INTERVAL = 3000;
    private final static int DOWNLOAD_PIECE_SLEEP_INTERVAL = 100;

    private final Object mSeekPieceBlock = new Object();

    /**
     * Written by tryDownloadFromSeekPiece from another thread and cleared each time a new piece is
     * taken; while true, downloadFilePiece returns at once and its read loop stops.
     */
    private volatile boolean mIsExistOfSeekPiece = false;
    private volatile boolean mIsPaused = false;
    private volatile boolean mIsRestart = false;

    private HttpRequestParams mHttpRequestParams;
    
    public AsyncWorker(SelraDorDownloadTask task, HttpRequestParams httpRequestParams) {
        mTask = task;
        mHttpRequestParams = httpRequestParams;
    }
    
    @Override
    public void run() {
        Log.i(TAG, getName() + " " + getId() + " started");

        while (!mTask.isDownloadFinished() && !mIsPaused) {
            SelraDorPiece piece = getUncompletedPieceFromSeekPiece();
            mPieceErrorRetry = 0;

            if (piece != null) {
                // Trace with the limit at 1: success, a short read, an IOException, a bad URL or a
                // seek request all leave the counter at 1, so the 100 ms sleep follows and the
                // loop ends; only the 403/503 removal path returns with it at 0, having paused the
                // worker, so it sleeps 3000 ms before leaving.
                while (mPieceErrorRetry < MAX_RETRY_NUM && !mIsPaused) {

                    downloadFilePiece(piece);

                    if (mPieceErrorRetry == MAX_RETRY_NUM) {
                        threadSleepIgnoreException(DOWNLOAD_PIECE_SLEEP_INTERVAL);
                    } else {
                        threadSleepIgnoreException(RETRY_SLEEP_INTERVAL);
                    }
                }

                // Runs whatever the outcome, so another worker can select the piece.
                piece.unselected();
            } else {
                // Every piece left is held, perhaps by a worker of a run paused just before this
                // one, which lets go of it after its short sleep: look again then.
                threadSleepIgnoreException(DOWNLOAD_PIECE_SLEEP_INTERVAL);
            }
        }

        mTask.incrementFinished();
        // countFinished() includes this worker's own increment, so the restart comes from the exit
        // that completes the count; restart() must be called before this worker leaves its loop.
        if (mIsRestart && mTask.countFinished() == mTask.generateAsyncWorkerNum()) {
            try {
                mTask.start();
            } catch (IOException e) {
                Log.e(TAG, "restart failed");
            }
        }

        Log.i(TAG, getName() + " " + getId() + " finished");
    }

    public void restart() {
        mIsRestart = true;
    }

    private SelraDorPiece getUncompletedPieceFromSeekPiece() {
        /*
         * mIsExistOfSeekPiece 由 tryDownloadFromSeekPiece() 置 true,
         * 此处先将其置 false
         */
        synchronized (mSeekPieceBlock) {
            mIsExistOfSeekPiece = false;
        }

        return mTask.getUncompletedPiece();
    }

    private void downloadFilePiece(SelraDorPiece piece) {
        // A seek request that arrived after this piece was taken abandons the attempt before any
        // request; setting the counter to the limit ends the retry loop.
        if (mIsExistOfSeekPiece) {
            mPieceErrorRetry = MAX_RETRY_NUM;
            return;
        }

        HttpURLConnection connection = null;
        InputStream in = null;

        try {
            URL url = new URL(mTask.getTaskInfo().url);
            connection = (HttpURLConnection) url.openConnection();

            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setConnectTimeout(CONNECT_TIME_OUT);
            connection.setReadTimeout(READ_TIME_OUT);
            String debugProperties = "";
            // 设置下载参数
            if (mHttpRequestParams.getParams(HttpRequestParams.Type.DOWNLOAD_PROPERTIES) != null) {
                for (Map.Entry<String, String> entry : mHttpRequestParams.getParams(HttpRequestParams.Type.DOWNLOAD_PROPERTIES).entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                    debugProperties += entry.getKey() + ";\n";
                }
                Log.i(TAG, debugProperties);
            }
            connection.setRequestProperty("Referer", mTask.getTaskInfo().originalUrl);
            // The range is open-ended, so the server may send more than this piece; the read loop
            // stops at piece.length().
            connection.setRequestProperty("Range", "bytes=" + piece.requestStartRange() + "-");
            connection.setRequestProperty("type", "download");
            
            connection.connect();

            int resCode = connection.getResponseCode();
            Log.d(TAG, "bytes=" + piece.requestStartRange());

            Log.d(TAG, "download piece index: " + piece.getPieceInfo().index +
                " response status: " + resCode + " response contentType: " + connection.getContentType());

            // False only for 403 or 503 while more than one worker is left: this worker has then
            // paused itself and left the task, and the counter stays 0.
            if (!handleResponseStatus(resCode)) {
                return;
            }

            // 416: Range Not Satisfiable. Its body is no part of the file, so it fails like any error.
            if (resCode == 416) {
                throw new IOException("response status: 416");
            } else {
                in = connection.getInputStream();
            }

            // 更新cookie
            String[] values = SelraDorUtils.getCookieParams(connection);
            // Response cookies are merged into the Cookie property and stored back, so later
            // requests through these parameters send them; a missing property map is created here.
            Map<String, String> param = mHttpRequestParams.getParams(HttpRequestParams.Type.DOWNLOAD_PROPERTIES);
            if (param == null) {
                param = new HashMap<>();
            }
            String newCookie = SelraDorUtils.updateCookie(param.get("Cookie"), values);
            param.put("Cookie", newCookie);
            mHttpRequestParams.addParams(HttpRequestParams.Type.DOWNLOAD_PROPERTIES, param);


            long offset = piece.offset();
            int len = 0;

            // pause() and seek requests are checked only between reads, so a blocked read can
            // delay them by up to READ_TIME_OUT.
            while (!isInterrupted() && (!mIsPaused && !mIsExistOfSeekPiece)) {
                len = in.read(mBuffer);

                if (len > 0) {
                    long tmp = offset + len;

                    if (tmp <= piece.length()) {
                        ByteBuffer data = ByteBuffer.wrap(mBuffer, 0 , len);
                        // isSeekRecord is asked before record() writes, so process() counts only
                        // bytes at an offset not already recorded; the int cast needs offsets to
                        // fit in an int.
                        boolean isRecorded = piece.isSeekRecord(offset);
                        piece.record(data, (int) offset);
                        offset = tmp;

                        if (!isRecorded) {
                            mTask.process(len);
                        }
                    } else {
                        // Example: piece length 5000, offset 4500 and 1024 bytes read give tmp
                        // 5524, so only the first 500 bytes are written, offset becomes 5000 and
                        // reading stops.
                        len = (int) (piece.length() - offset);

                        if (len > 0) {
                            ByteBuffer data = ByteBuffer.wrap(mBuffer, 0 , len);
                            boolean isRecorded = piece.isSeekRecord(offset);
                            piece.record(data, (int) offset);
                            offset = piece.length();

                            if (!isRecorded) {
                                mTask.process(len);
                            }
                        }

                        break;
                    }
                } else {
                    break;
                }
            }

            // Reaching the piece's length ends the attempt; the piece is finished and marked
            // completed in the task only when isCompleted() also agrees.
            if (offset >= piece.length()) {
                mPieceErrorRetry = MAX_RETRY_NUM;
                piece.resetSeekPos();

                if (piece.isCompleted()) {
                    piece.finish();
                    mTask.markCompleted(piece.getPieceInfo());
                }
            } else if (!mIsPaused && !mIsExistOfSeekPiece) {
                // The stream ended (read returned -1 or 0) before the piece was full while neither
                // paused nor seeking, which counts as a failed attempt.
                mPieceErrorRetry++;

                Log.d(TAG, "retry download piece. mIsPaused: " + mIsPaused +
                        " mIsExistOfSeekPiece: " + mIsExistOfSeekPiece + " readLen: " + len);
            } else {
                // Stopped by pause or a seek request: the attempt ends without counting as a
                // failure and piece.update() is called.
                mPieceErrorRetry = MAX_RETRY_NUM;
                piece.update();
            }
        }catch (MalformedURLException e) {
            // A malformed URL is not counted as a failure; the attempt just ends.
            mPieceErrorRetry = MAX_RETRY_NUM;
        } catch (IOException e) {
            // Includes connect and read timeouts and the 416 response thrown above.
            mPieceErrorRetry++;
            Log.e(TAG, e.getMessage(), e);
        } finally {
            handleFinally(in, connection);
        }
    }

    private boolean handleResponseStatus(int resCode) {
        // With one worker left, 403 and 503 fall through and the body is read like any other
        // status.
        if (resCode == HttpURLConnection.HTTP_FORBIDDEN || resCode == HttpURLConnection.HTTP_UNAVAILABLE) {
            if (mTask.currentAsyncWorkerNum() > 1) {
                pause();
                mTask.removeAsyncWorker(this);
                Log.d(TAG, "response status: " + resCode + " when download task \""
                    + mTask.getFile().getName() + "\", decrease a worker thread");
                return false;
            }
        }

        Log.d(TAG, "response status: " + resCode + " when download task \""
            + mTask.getFile().getName() + "\", decrease a worker thread");

        return true;
    }

    private void handleFinally(InputStream in, HttpURLConnection connection) {
        try {
            if (in != null) {
                in.close();
            }

            if (connection != null) {
                connection.disconnect();
            }
        } catch (IOException ignored) {}
    }

    /**
     * Catching InterruptedException clears the thread's interrupt flag, so the read loop's
     * isInterrupted() check will not see an interrupt that arrived during the sleep.
     */
    private void threadSleepIgnoreException(long time) {
        try {
            if (time > 0)
                Thread.sleep(time);
        } catch (InterruptedException ignored) {}
    }

    /**
     * Called from another thread; the lock pairs with the clearing in
     * getUncompletedPieceFromSeekPiece.
     */
    public void tryDownloadFromSeekPiece() {
        synchronized (mSeekPieceBlock) {
            mIsExistOfSeekPiece = true;
        }

        Log.d(TAG, "async worker try download from seek piece index");
    }

    /**
     * The run loop then exits after the current attempt and counts this worker as finished.
     */
    public void pause() {
        mIsPaused = true;
    }
}
