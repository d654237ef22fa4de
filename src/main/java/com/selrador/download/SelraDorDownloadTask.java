/*
 * Downloads one task's file as byte-range pieces on a private thread pool of AsyncWorker threads.
 * getUncompletedPiece hands out pieces that are neither selected nor finished, and process counts
 * the bytes reported back, reports speed to the listener and calls finish once the count reaches
 * the file size. init must run before start: it lays out the pieces and restores finished ones
 * from stored piece rows and the task's saved bit set, which pause and finish write back through
 * update. When the isVip flag is set, a one-minute rate check may add workers, and a 20-second
 * timer that fast progress keeps pushing back runs retryCdn, which can move the task to another
 * CDN address and restart it. init also registers the task with the storage for onSeekTo calls,
 * which steer piece selection toward the piece holding the sought position.
 */
package com.selrador.download;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.lorlelia.majid.database.PiecesDataSource;
import com.lorlelia.majid.database.TasksDataSource;
import com.lorlelia.majid.database.elements.Piece;
import com.lorlelia.majid.database.elements.Task;
import com.lorlelia.majid.report.listener.DownloadManagerListenerTask;
import com.lorlelia.majid.utils.helper.FileUtils;
import com.dradenor.rndownloadermp.HttpRequestParams;
import com.dradenor.rndownloadermp.ParamAnalyzeException;
import com.selrador.preferences.APPGlobals;
import com.selrador.preferences.ConfigKeys;
import com.selrador.storage.SelraDorStorage;
import com.selrador.utils.DownUtils;
import com.selrador.utils.SelraDorUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Two locks are in use: the object monitor guards state changes, progress counting and the
 * completed-bit set, while mSeekPieceBlock guards piece selection and the seek index, so the two
 * can be held independently.
 */
public class SelraDorDownloadTask extends DownloadTask implements PositionChangeListener {
    private static final String TAG = "SelraDorDownloadTask";

    //阈值
    private static final int DOWNLOAD_RATE_THRESHOLD = 1024 * 200;
    /**
     * Defaults used when the config keys are absent: 5 workers to start, capped by the piece
     * count, and at most 10 for the rate check; DOWNLOAD_RATE_THRESHOLD above, 204800, is the
     * default floor below which the rate check adds a worker.
     */
    private static final int DEFAULT_ASYNC_WORKER_NUM = 5;
    private static final int MAX_ASYNC_WORKER_NUM = 10;

    // 下载速度统计
    private long mDownloadLen = 0;
    /**
     * mDownloadLen counts bytes restored at init plus every byte reported since; the last-process
     * pair marks the previous speed sample, so each reported speed is the byte difference divided
     * by the elapsed seconds.
     */
    private long mLastProcessTime = 0;
    private long mLastProcessLen  = 0;

    // 任务状态
    private boolean mIsRestart = false;
    private boolean mIsManualPause = true;

    /**
     * Both exist only for VIP tasks; every stop shuts the executor down and the next start builds
     * a new one.
     */
    private ScheduledExecutorService mRateMeasurementExecutor;
    private RateMeasurementTask mRateMeasurementTask;
    /**
     * Workers of the current run; a concurrent queue because workers are added from the caller of
     * start and from the rate scheduler thread, and removed from elsewhere, while
     * stopAllWorkingThreads empties it on each stop.
     */
    private ConcurrentLinkedQueue<AsyncWorker> mAsyncWorkerQueue;

    // 分块
    private final Object mSeekPieceBlock = new Object();
    /**
     * Index of the piece holding the last seek target; it stays 0 until a seek moves it, and while
     * it is 0 getUncompletedPiece prefers the first and last pieces.
     */
    private volatile int mLastSeekPieceIndex = 0;

    /**
     * mPieces[i] covers the byte range [begin, end) in ascending order of i; bit i of
     * mCompletedPieces is set once piece i is complete, and only that bit records it after its row
     * is deleted.
     */
    private SelraDorPiece[] mPieces;
    private BitSet mCompletedPieces;
    private final ExecutorService mThreadPoolExecutor;
    private static final int CORE_POOL_SIZE = 10;
    private static final int MAXIMUM_POOL_SIZE = CORE_POOL_SIZE + 12;
    private static final int KEEP_ALIVE_SECONDS = 30;


    /**
     * Set only by retryCdn after a CDN accepted a cache request, and cleared once a later run
     * switches to it.
     */
    private String mCachingCdnUrl;
    private TasksDataSource mTasksDataSource;
    private PiecesDataSource mPiecesDataSource;
    /**
     * Changed through incrementFinished without locking; as a short it wraps from 32767 to -32768.
     */
    private short mFinishedWork=0;

    //执行定时器
    private TimerTask mRetryCdnTask;
    /**
     * One-shot timer for retryCdn; pause, finish and delete cancel it, and start and process
     * replace it with a new Timer because a cancelled Timer rejects further schedule calls.
     */
    private Timer mRetryCdnTimer;

    private DownloadManagerListenerTask mDownloadManagerListener;

    private SelraDorStorage mFile;
    private Task mTask;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SelraDorDownloadTask(TasksDataSource tasksDataSource,
                               PiecesDataSource piecesDataSource,
                               DownloadManagerListenerTask downloadManagerListener,
                               SelraDorStorage file,
                               Task task,
                               @NonNull HttpRequestParams httpRequestParams) {

        // With an unbounded LinkedBlockingQueue, ThreadPoolExecutor starts threads beyond the core
        // size only when the queue is full, so at most CORE_POOL_SIZE workers of this task run at
        // once and any further ones wait in the queue.
        mThreadPoolExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE,
                MAXIMUM_POOL_SIZE,
                KEEP_ALIVE_SECONDS,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        // Idle threads end after KEEP_ALIVE_SECONDS, so a finished or deleted task keeps none.
        ((ThreadPoolExecutor) mThreadPoolExecutor).allowCoreThreadTimeOut(true);
        mTasksDataSource = tasksDataSource;
        mPiecesDataSource = piecesDataSource;
        mAsyncWorkerQueue = new ConcurrentLinkedQueue<>();
        mDownloadManagerListener = downloadManagerListener;
        mFile = file;
        mTask = task;
        mHttpRequestParams = httpRequestParams;
    }

    @Override
    public void init() throws ParamAnalyzeException {
        // A second init returns here, so the restored byte counts are added to mDownloadLen only
        // once.
        if (isInit()) {
            return;
        }

        // The isVip flag picks the split layout; without it, initOnePieces still uses the split
        // layout when isMemberPauseEnable is set.
        if(APPGlobals.getBooleanValue("isVip", false)){
            initPieces();       // 初始化分块
        }else{
            initOnePieces();
        }
        // Starting the last sample at the restored length keeps bytes from earlier sessions out of
        // the first speed figure.
        mLastProcessLen = mDownloadLen;
        mTask.downloadLen = mDownloadLen;
        // Registering here lets the storage call onSeekTo for this task.
        mFile.addPositionChangeListener(this);
        mCurrentState = State.INIT;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void initPieces() throws ParamAnalyzeException {
        // A size of 0 or less can't be cut into byte ranges, so init fails with
        // ParamAnalyzeException and the task is marked non-resumable.
        if (mTask.size <= 0) {
            mTask.resumable = false;         // 如果文件大小非法，不可恢复
            throw new ParamAnalyzeException("task size is " + mTask.size + ", can't convert the task to pieces.");
        }
        mTask.resumable = true;

        /*
         * 尚未分块时按文件大小计算分块；分块数大于1时，末尾再追加两个小分块（共3个拆分块）
         */
        if (mTask.pieces == 0) {
            // Example: for a size of 10,000,000, if generateFilePieceLen returned 3,000,000,
            // integer division gives 3 pieces, then 5 after adding two; the layout loop below
            // re-cuts the last 3, and the first of those absorbs the division's remainder.
            mTask.pieceLen = SelraDorUtils.generateFilePieceLen(mTask.size, mTask.extension);
            mTask.pieces = (int)(mTask.size / mTask.pieceLen);

            if(mTask.pieces>1){
                mTask.pieces+=2;
                mTask.splitPieceNum=3;
                mTask.splitPieceLen=1024*40;
            }
            // update also inserts a task that has never been stored, giving it the id that
            // fillAllUncompletedPieces needs to look up rows.
            update();   // 将分块结果存入数据库，持久化
            mPieces = new SelraDorPiece[mTask.pieces];
            mCompletedPieces = new BitSet(mTask.pieces);
        }
        else {
            // Pieces were laid out in an earlier session; the stored count and lengths are reused
            // so the ranges match the saved rows.
            mPieces = new SelraDorPiece[mTask.pieces];
            mCompletedPieces = new BitSet(mTask.pieces);

            // 恢复上次已完成分块的bit集
            if (!TextUtils.isEmpty(mTask.piecesBitSet)) {
                // The hex string holds the BitSet.toByteArray bytes that pause or finish stored;
                // they are read back as bits and OR'ed into the empty set.
                byte[] bytes = SelraDorUtils.hexToBytes(mTask.piecesBitSet);
                mCompletedPieces.or(BitSet.valueOf(bytes));
            }
        }

        Log.d(TAG, "fileName: " + mTask.name + "." + mTask.extension +
                "\nfileSize: " + mTask.size +
                "\npieces num: " + mTask.pieces +
                "\npiece len: " + mTask.pieceLen);

        // 初始化分块（每个分块对应一个 PieceInfo 信息）
        fillAllUncompletedPieces();

        // Stored rows have already filled their slots; this loop builds only the remaining slots,
        // computing each range from the layout values.
        int taskPieces = mTask.pieces;
        // Continuing the example: splitStartIndex is 5 - 3 = 2, so piece 0 is [0, 3,000,000),
        // piece 1 is [3,000,000, 6,000,000), piece 2 is [6,000,000, 10,000,000 - 2*40,960 =
        // 9,918,080), piece 3 is [9,918,080, 9,959,040) and piece 4 is [9,959,040, 10,000,000).
        int splitStartIndex = taskPieces-mTask.splitPieceNum;
        for (int i = 0; i < taskPieces; i++) {
            if (mPieces[i] == null) {
                Piece pieceInfo = new Piece(mTask.id);
                pieceInfo.index = i;

                if(i<splitStartIndex){
                    pieceInfo.begin = mTask.pieceLen * i;
                    pieceInfo.end = mTask.pieceLen * (i + 1);
                }else if(i==splitStartIndex){
                    pieceInfo.begin=mTask.pieceLen*splitStartIndex;
                    pieceInfo.end = mTask.size-(mTask.splitPieceNum-1)*mTask.splitPieceLen;
                }else{
                    // Each tail piece starts where the previous slot ends, so slots must be built
                    // in ascending order; the previous slot comes either from a stored row or from
                    // an earlier pass of this loop.
                    pieceInfo.begin = mPieces[i-1].getPieceInfo().end;
                    pieceInfo.end = pieceInfo.begin + mTask.splitPieceLen;
                }

                // A completed piece has no row left, so its bit alone marks it full, and its whole
                // length is counted as downloaded.
                if (mCompletedPieces.get(i)) {
                    pieceInfo.offset = pieceInfo.end - pieceInfo.begin;
                }
                else {
                    pieceInfo.offset = 0;
                }

                mPieces[i] = new SelraDorPiece(mPiecesDataSource, mFile, pieceInfo);
                mDownloadLen += pieceInfo.offset;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void initOnePieces() throws ParamAnalyzeException{
        // Setting isMemberPauseEnable gives non-VIP tasks the same resumable split layout as VIP
        // tasks.
        if(APPGlobals.getBooleanValue("isMemberPauseEnable", false)){
            initPieces();
        }else{
            // Every run stores the task again as one piece spanning the whole file, with resumable
            // set to false.
            mTask.resumable = false;
            mTask.pieceLen = mTask.size;
            mTask.pieces = 1;

            update();   // 将分块结果存入数据库，持久化
            mPieces = new SelraDorPiece[mTask.pieces];
            mCompletedPieces = new BitSet(mTask.pieces);

            // Not resumable: the rows stored for the task (perhaps of an earlier split) are
            // dropped, and the one piece starts over.
            mPiecesDataSource.deleteAllPiecesRelatedToTask(mTask.id);
            // With the rows just deleted and a new empty bit set, this normally finds nothing, so
            // the piece starts at offset 0; bit 0 is set only if a completed row is still
            // returned.
            fillAllUncompletedPieces();

            // 整个文件作为唯一的分块
            Piece pieceInfo = new Piece(mTask.id);
            pieceInfo.index = 0;
            pieceInfo.begin = 0;
            pieceInfo.end = mTask.size;

            if (mCompletedPieces.get(0)) {
                pieceInfo.offset = pieceInfo.end - pieceInfo.begin;
            }
            else {
                pieceInfo.offset = 0;
            }

            mPieces[0] = new SelraDorPiece(mPiecesDataSource, mFile, pieceInfo);
            mDownloadLen += pieceInfo.offset;
        }

    }

    /**
     * Loads each stored piece row into the slot at its index and adds its saved offset to
     * mDownloadLen; a task whose id is still 0 has never been inserted, so it has no rows to load.
     */
    private void fillAllUncompletedPieces() {
        if (mTask.id == 0) {
            return;
        }

        for (Piece piece : mPiecesDataSource.getPiecesByTaskId(mTask.id)) {
            mPieces[piece.index] = new SelraDorPiece(mPiecesDataSource, mFile, piece);
            mDownloadLen += piece.offset;

            // 分块已完成，删除记录，并标记完成
            if (piece.offset == piece.end - piece.begin) {
                // Deleting full rows leaves only partial pieces in the table; from then on the
                // completed bit, which pause saves as hex, carries the piece.
                mPiecesDataSource.delete(piece.id);
                markCompleted(piece);
            }
        }
    }

    @Override
    public void initFile() throws IOException {
        // If the storage can't be set up, the task's stored state becomes PAUSED before the
        // exception reaches the caller.
        try {
            mFile.initWithDownloadTask(this);
        }
        catch (IOException e) {
            mTask.state = State.PAUSED.value();
            update();
            throw e;
        }
    }

    /**
     * 启动文件分块下载
     */
    @Override
    public synchronized void start() throws IOException {
        // Calls made while the task is not initialised, finished, or already READY or DOWNLOADING
        // return at once, so repeated start calls don't add workers.
        if (!isInit() || isFinished() || mCurrentState == State.READY || mCurrentState == State.DOWNLOADING) {
            return;
        }

        mTask.state = State.READY.value();
        mCurrentState = State.READY;

        mIsManualPause = true;

        // 文件未初始化，先进行初始化
        if (!mFile.isInit()) {
            initFile();
        }

        // 文件已全部下载完毕，调用 finish 完成后续必要操作
        if (mDownloadLen >= mTask.size) {
            // A task whose restored pieces already cover the size finishes here without starting
            // any workers or a timer.
            finish();
            return;
        }

        // This is a VIP-only watchdog. retryCdn runs on the Timer thread after 20 seconds unless
        // process keeps rescheduling it through one-second windows above 20 KB/s.
        if(APPGlobals.getBooleanValue("isVip", false)){
            // 定时器：20秒内未被重置则执行CDN重试
            mRetryCdnTask = new TimerTask() {
                @Override
                public void run() {
                            retryCdn();
                        }
                };

                // A new Timer is needed on each start, because pause cancels the previous one and
                // a cancelled Timer can't schedule again.
                mRetryCdnTimer = new Timer();
                mRetryCdnTimer.schedule(mRetryCdnTask, 20 * 1000);
                Log.i(TAG, "\u6267\u884c\u5f00\u59cb");
        }

        mTask.state = State.READY.value();
        mCurrentState = State.READY;

        // Both branches end in startFilePieceDownload.
        if (SelraDorUtils.isSupportedMedia(mTask.extension)) {
            startLoopbackDownload();
        }
        else {
            startFilePieceDownload();
        }
        mTask.state = State.DOWNLOADING.value();
        mCurrentState = State.DOWNLOADING;
        update();


        // mIsRestart is true only inside restart, where listeners are not told about the internal
        // pause and start.
        if (!mIsRestart) {
            mDownloadManagerListener.onDownloadStarted(mTask.id);
        }
    }

    //媒体文件同样走分块下载
    private void startLoopbackDownload() {
        startFilePieceDownload();
    }

    private void startFilePieceDownload() {
        int currentPiecesNum  = generateAsyncWorkerNum();

        Log.d(TAG, "currentPiecesNum:" + currentPiecesNum);

        // The post-decrement runs the body exactly currentPiecesNum times; for example, 3 adds
        // three workers.
        while (currentPiecesNum-- > 0) {
            incrementAsyncWorker();
        }

        startDownloadRateMeasure();
        Log.d(TAG, "start download file \"" + mFile.getName() + "\" with " + mAsyncWorkerQueue.size() + " async workers");
    }

    /**
     * 计算初始的异步下载执行器数量
     * @return 非vip为1，否则不超过分块数
     */
    public int generateAsyncWorkerNum() {
        if(!APPGlobals.getBooleanValue("isVip", false)){
            //非vip
            return 1;
        }
        // Example: with 3 pieces and the config key absent, min(3, 5) gives 3 workers; with 8
        // pieces it gives 5.
        return Math.min(mTask.pieces, APPGlobals.getIntValue(ConfigKeys.DOWNLOAD_ASYNC_WORKER_NUM, DEFAULT_ASYNC_WORKER_NUM));
    }

    @Override
    public synchronized void restart() throws IOException {
        // Only a running task, neither finished nor paused, is restarted; mIsRestart silences the
        // paused and started callbacks of the internal pause and start.
        if (!isFinished() && !isPaused()) {
            Log.i(TAG, "restart");
            mIsRestart = true;
            // Workers get their restart call before pause empties the queue; once it is empty,
            // restartAllAsyncWorker would find none.
            restartAllAsyncWorker();
            pause();
            // The paused workers release their pieces only after their short sleep; wait for that
            // (the monitor is freed meanwhile), unless an old worker's own restart started the task.
            for (SelraDorPiece piece : mPieces) {
                while (piece.isSelected() && mCurrentState == State.PAUSED) {
                    try {
                        wait(50);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
            // start sees the PAUSED state and builds fresh workers and, for VIP tasks, a fresh
            // timer and rate check; if the task finished in the meantime, start returns without
            // effect.
            start();

            mIsRestart = false;
        }
    }

    public void incrementFinished(){
        // Not synchronized, unlike the state changes, so concurrent increments can be lost.
        mFinishedWork++;
    }
    public short countFinished(){
        return mFinishedWork;
    }

    public int allAsyncWorkerCount(){
        return mAsyncWorkerQueue.size();
    }

    public void restartAllAsyncWorker(){
        // Uses the queue's weakly consistent iterator, so a worker added or removed during the
        // loop may or may not be visited.
        for(AsyncWorker one:mAsyncWorkerQueue)
        {
            one.restart();
        }
    }

    /**
     * 暂停分块下载
     */
    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public synchronized void pause() {
        Log.d(TAG,"\u6267\u884c\u6682\u505c");

        // Returns early when the task is already paused or finished, so a pause after finish
        // doesn't overwrite the END state.
        if (!isInit() || isPaused() || isFinished()) {
            return;
        }

        mTask.state = State.PAUSED.value();
        mCurrentState = State.PAUSED;

        stopAllWorkingThreads();

        // initPieces parses this hex on the next init to restore finished pieces that no longer
        // have rows.
        mTask.piecesBitSet = SelraDorUtils.bytesToHex(mCompletedPieces.toByteArray());

        update();

        if (!mIsRestart) {
            mDownloadManagerListener.onDownloadPaused(mTask.id);
        }

        //任务暂停清空定时器
        if(mRetryCdnTimer!=null)
        {
            // Timer.cancel discards the pending retryCdn; if retryCdn itself called restart from
            // this timer's thread, the running task still completes.
            mRetryCdnTimer.cancel();//取消一切执行任务
            mRetryCdnTimer.purge();
        }

    }

    @Override
    public synchronized void process(long len) throws IOException {
        // The counters, the completion check, the report and the timer share this lock, so finish
        // runs at most once and the rate report below is skipped once finish has been called.
        // Bytes that a worker reports after finish are not counted.
        if (mCurrentState == State.DOWNLOAD_FINISHED || isFinished()) {
            return;
        }
        mDownloadLen += len;

        // The first call only starts the clock, so the first report comes at least one second
        // after the first bytes arrive.
        if (mLastProcessTime == 0) {
            mLastProcessTime = System.currentTimeMillis();
        }

        // Non-VIP tasks have no rate task, so their bytes feed only the progress counters.
        if (mRateMeasurementTask != null) {
            mRateMeasurementTask.addBytes(len);
        }

        // 已下载完成
        if (mDownloadLen >= mTask.size) {
            // finish runs inside this lock and moves the state to END, so every later call returns
            // at the check above.
            finish();
            return;
        }

        long deltaMill = System.currentTimeMillis() - mLastProcessTime;

        if (deltaMill >= 1000) {
            mLastProcessTime = System.currentTimeMillis();
            // Example: 600,000 new bytes over 2,000 ms give floor(600000 / 2.0) = 300,000 bytes
            // per second; the percentage passed next is mDownloadLen * 100.0 / size.
            long speed = (long) Math.floor((mDownloadLen - mLastProcessLen) / (deltaMill / 1000.0));
            mDownloadManagerListener.onDownloadProcess(mTask.id, mDownloadLen * 100.0 / mTask.size, mDownloadLen, speed, mTask.url);
            mLastProcessLen = mDownloadLen;
            mTask.downloadLen = mDownloadLen;
            // The task row gets the new downloadLen at most about once a second, not on every
            // reported chunk.
            update();
            //速度高于20KB/s时重置定时器
            if(APPGlobals.getBooleanValue("isVip", false)){
                // Integer division: 21,504 B/s gives 21 and resets the timer, while 21,503 B/s
                // gives 20 and does not; a one-second window at 21 KiB/s or more must occur within
                // every 20 seconds to keep retryCdn from running.
                if ((speed / 1024)>20){
                    if(mRetryCdnTimer!=null){
                        mRetryCdnTimer.cancel();//取消一切执行任务
                        mRetryCdnTimer.purge();
                        mRetryCdnTask.cancel();
                    }
                    // A fresh Timer and TimerTask are made because both the cancelled timer and
                    // the cancelled task reject schedule.
                    mRetryCdnTimer=new Timer();
                    mRetryCdnTask=new TimerTask() {
                        @Override
                        public void run() {
                            retryCdn();
                        }
                    };
                    mRetryCdnTimer.schedule(mRetryCdnTask,20 * 1000);
                    Log.d(TAG,"\u91cd\u7f6e\u5b9a\u65f6\u5668");
                } else {
                    Log.d(TAG,"\u4f4e\u4e8e20KB\uff0c\u4e0d\u91cd\u5236\u5b9a\u65f6\u5668");
                }
            }
        }
    }

    @Override
    public void lostConnection() {
        // pause saves progress and stops the workers before listeners hear of the lost connection;
        // during a restart the paused callback is skipped, but this one is not.
        pause();
        mDownloadManagerListener.onConnectionLost(mTask.id);
    }

    /**
     * Not synchronized itself; its callers here, process and start, hold the object lock when they
     * call it.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void finish() throws IOException {
        stopAllWorkingThreads();

        // Setting DOWNLOAD_FINISHED first makes isDownloadFinished true, so getUncompletedPiece
        // hands out no new pieces while the rest of finish runs.
        mTask.state = State.DOWNLOAD_FINISHED.value();
        mCurrentState = State.DOWNLOAD_FINISHED;

        // 结束各个分块
        for (SelraDorPiece piece : mPieces) {
            piece.finish();
        }

        mFile.finish();
        // 删除数据库中的分块记录
        mPiecesDataSource.deleteAllPiecesRelatedToTask(mTask.id);
        // A completed task keeps no piece rows; the END state, the full downloadLen and the final
        // bit set are written in one update.
        mTask.state = State.END.value();
        mTask.piecesBitSet = SelraDorUtils.bytesToHex(mCompletedPieces.toByteArray());
        mTask.downloadLen = mTask.size;

        update();

        mCurrentState = State.END;

        mDownloadManagerListener.onDownloadCompleted(mTask.id);
        notifyOnCompletedListener(mTask.id);

        //任务结束清空定时器
        if(mRetryCdnTimer!=null)
        {
            mRetryCdnTimer.cancel();//取消一切执行任务
            mRetryCdnTimer.purge();
        }

    }

    private void stopAllWorkingThreads() {
        // The rate scheduler is shut down first, so no new periodic run adds a worker while the
        // queue is being paused and cleared.
        stopDownloadRateMeasure();

        for (AsyncWorker asyncWorker : mAsyncWorkerQueue) {
            asyncWorker.pause();
        }

        // Clearing the queue makes later removeAsyncWorker calls no-ops and gives
        // restartAllAsyncWorker nothing left to iterate.
        mAsyncWorkerQueue.clear();
    }

    /*
     * 检查是否全部任务分块下载完成
     */
    public synchronized boolean isDownloadFinished() {
        // Example: 5 pieces with bits 0 to 4 all set count as finished even before finish has run.
        return mTask.state == State.DOWNLOAD_FINISHED.value()
                || mTask.state == State.END.value()
                || mCompletedPieces.cardinality() == mPieces.length;
    }

    @Override
    public boolean delete(boolean isDeleteFile) {
        // pause first persists progress and stops the workers; the state is then set to END before
        // the storage and the rows are removed.
        pause();
        mCurrentState = State.END;

        try {
            mFile.close(SelraDorStorage.WRITE_STREAM);
            mFile.close(SelraDorStorage.READ_STREAM);
            // The task row and its piece rows are deleted whether or not the finished file is
            // kept, and the .part file is removed in both cases.
            mTasksDataSource.delete(mTask.id);
            mPiecesDataSource.deleteAllPiecesRelatedToTask(mTask.id);

            if (isDeleteFile) {
                File file = new File(mTask.saveAddress, FileUtils.filenameJoinSuffix(mTask.name, mTask.extension));
                file.delete();
            }

            File partFile = new File(mTask.saveAddress
                    , FileUtils.filenameJoinSuffix(mTask.name, mTask.extension) + ".part");
            partFile.delete();
        }
        catch (IOException e) {
            Log.i(TAG, e.getMessage(), e);
            // An IOException from closing the streams skips the rest of the cleanup and returns
            // false.
            return false;
        }

        //任务结束清空定时器
        if(mRetryCdnTimer!=null)
        {
            mRetryCdnTimer.cancel();//取消一切执行任务
            mRetryCdnTimer.purge();
        }

        return true;
    }

    @Override
    public void update() {
        // An id of 0 means the task was never stored: insertTask's returned row id, cast to int,
        // becomes the task id used by every later update and piece lookup.
        if (mTask.id == 0) {
            mTask.id = (int)mTasksDataSource.insertTask(mTask);
        }
        else{
            mTasksDataSource.update(mTask);
        }
    }

    public synchronized void markCompleted(Piece piece){
        // Uses the object lock, the same one process, pause and isDownloadFinished take, because
        // BitSet itself is not thread-safe.
        mCompletedPieces.set(piece.index);
    }

    /**
     * 分块选择器：返回下一个未被选中且未完成的分块
     *
     * @return 选中的分块，全部完成或没有可选分块时为 null
     */
    public SelraDorPiece getUncompletedPiece() {
        // Checked before mSeekPieceBlock is taken, so a finished task returns null without
        // scanning.
        if (isDownloadFinished()) {
            return null;
        }

        synchronized (mSeekPieceBlock) {
            SelraDorPiece uncompletedPiece = null;

            /*
                尚未定位过（mLastSeekPieceIndex == 0）时，优先选择第一个分块，其次选择最后一个分块
            */
            if (mLastSeekPieceIndex == 0) {
                // Example: with no seek yet, if piece 0 is already selected and the last piece is
                // free, the last piece is returned; a seek into piece 0 also leaves the index at 0
                // and keeps this preference.
                if (!mPieces[0].isSelected() && !mPieces[0].isFinished()) {
                    mPieces[0].selected();
                    return mPieces[0];
                }

                if (!mPieces[mPieces.length - 1].isSelected() && !mPieces[mPieces.length - 1].isFinished()) {
                    mPieces[mPieces.length - 1].selected();
                    return mPieces[mPieces.length - 1];
                }
            }

            // 从上次定位的分块开始向后查找
            for (int i = mLastSeekPieceIndex; i < mPieces.length; i++) {
                // 该piece正在下载或者已经下载完毕，则换下一个piece
                if (mPieces[i].isSelected() || mPieces[i].isFinished()) {
                    continue;
                }

                // Checking and marking happen inside the same locked section, so two callers can't
                // both take the same free piece here.
                mPieces[i].selected();
                uncompletedPiece = mPieces[i];
                break;
            }

            // 再从头查找到上次定位的分块
            if (uncompletedPiece == null) {
                // Wrap-around example: 5 pieces, seek index 2, pieces 2 and 3 selected and piece 4
                // finished; the first loop finds nothing, and this one returns piece 0 if it is
                // free, otherwise piece 1; null means every piece is busy or done.
                for (int i = 0; i < mLastSeekPieceIndex; i++) {
                    if (mPieces[i].isSelected() || mPieces[i].isFinished()) {
                        continue;
                    }

                    mPieces[i].selected();
                    uncompletedPiece = mPieces[i];
                    break;
                }
            }

            return uncompletedPiece;
        }

    }

    @Override
    public void onSeekTo(long pos) throws IOException {
        // The lookup runs before the lock is taken; a position at or beyond the size, or a
        // negative one, matches no piece and raises IOException.
        SelraDorPiece seekPiece = getPieceByPos(pos);

        if (seekPiece == null) {
            throw new IOException("Invalid file position " + pos + ", file  \"" + mFile.getName() + "\" size is "
                    + mTask.size);
        }

        synchronized (mSeekPieceBlock) {
            int pieceIndex = seekPiece.getPieceInfo().index;

            Log.d(TAG, "seek to piece index: " + pieceIndex + " form \"" + mFile.getName() + "\" seekPos: " + pos);

            // Holding mSeekPieceBlock here keeps getUncompletedPiece from scanning with a
            // half-updated seek index.
            downloadSeekPieceWithAllWorkers(pieceIndex, pos);
        }
    }

    /*
       获取指定偏移量所属的分块（begin <= pos < end）
     */
    private SelraDorPiece getPieceByPos(long pos) {
        for (SelraDorPiece piece : mPieces) {
            // Ranges are half-open: in the layout example, 9,918,080 belongs to piece 3, not to
            // piece 2 whose end it equals.
            if (piece.getPieceInfo().begin <= pos && piece.getPieceInfo().end > pos) {
                return piece;
            }
        }
        return null;
    }

    /*
       分块未完成时，清除上次分块的定位，标记新的定位分块，
       并通知所有执行器从该分块开始下载
     */
    private void downloadSeekPieceWithAllWorkers(int pieceIndex, long seekPos) {
        // Seeking into a finished piece leaves the previous seek mark and the index unchanged.
        if (mPieces[pieceIndex].isFinished()) {
            return;
        }

        // Only one piece carries a seek mark at a time: the old mark is cleared before the new one
        // is set.
        mPieces[mLastSeekPieceIndex].resetSeekPos();
        mPieces[pieceIndex].markSeekPos(seekPos);    // 指针偏移

        mLastSeekPieceIndex = pieceIndex;
        for(AsyncWorker asyncWorker:mAsyncWorkerQueue){
            asyncWorker.tryDownloadFromSeekPiece();
        }

    }

    /**
     * 计算给定读取区间所覆盖的分块
     * @param pos 起始位置
     * @param requestLen 读取长度
     * @return 覆盖的分块列表，区间超出文件大小时为 null
     */
    @Override
    public List<SelraDorPiece> select(long pos, long requestLen) {
        // 指定参数超过文件限定域
        if (pos + requestLen > mTask.size) {
            // A request ending exactly at the size is accepted; one byte further returns null
            // instead of a list.
            Log.d(TAG, "Read buffer overrun(pos:" + pos + "requestLen:" + requestLen + " > taskSize:" + mTask.size + ")");
            return null;
        }

        List<SelraDorPiece> availablePieceList = new LinkedList<>();

        // Pieces are in ascending begin order, so the scan stops at the first piece that starts at
        // or after the request's end. Example: pos 5,900,000 and length 200,000 give an end of
        // 6,100,000; piece 0 ends before pos and is skipped, pieces 1 and 2 are taken, and piece
        // 3, starting at 9,918,080, ends the loop.
        long offset = pos + requestLen;
        for (SelraDorPiece piece : mPieces) {
            if (piece.getPieceInfo().begin >= offset) {
                break;
            }
            if (piece.getPieceInfo().end > pos) {
                availablePieceList.add(piece);
            }
        }

        return availablePieceList;
    }

    @Override
    public SelraDorStorage getFile() {
        return mFile;
    }

    @Override
    public Task getTaskInfo() {
        return mTask;
    }

    private void incrementAsyncWorker() {
        // Called under the object lock from start and without it from the rate scheduler thread;
        // the worker joins the queue before it is executed, so a stop right afterwards still finds
        // it.
        AsyncWorker asyncWorker = new AsyncWorker(this, mHttpRequestParams);     // 使用该任务的请求参数进行下载
        asyncWorker.setName("Task " + mTask.id + "-AsyncWorker");
        mAsyncWorkerQueue.add(asyncWorker);
        mThreadPoolExecutor.execute(asyncWorker);
    }

    /**
     * Removing a worker that is no longer queued, for example after stopAllWorkingThreads emptied
     * the queue, changes nothing.
     */
    public void removeAsyncWorker(AsyncWorker asyncWorker) {
        mAsyncWorkerQueue.remove(asyncWorker);
    }

    public int currentAsyncWorkerNum() {
        return mAsyncWorkerQueue.size();
    }

    private void startDownloadRateMeasure() {
        if(!APPGlobals.getBooleanValue("isVip", false)){
            //非vip 不更改线程数量
            return;
        }
        Log.i(TAG, "start download rate measure");

        // pause and finish shut the executor down, so each start after them gets a new
        // single-thread scheduler.
        if (mRateMeasurementExecutor == null || mRateMeasurementExecutor.isShutdown()) {
            mRateMeasurementExecutor = Executors.newSingleThreadScheduledExecutor();
        }

        // The scheduler runs the task without ever starting it as a thread, so isAlive() is false
        // and each call makes a new task with an empty Rate.
        if (mRateMeasurementTask == null || !mRateMeasurementTask.isAlive()) {
            mRateMeasurementTask = new RateMeasurementTask();
        }

        // The first check comes one minute after start and then every minute, and each run adds at
        // most one worker.
        mRateMeasurementExecutor.scheduleAtFixedRate(mRateMeasurementTask, 1, 1, TimeUnit.MINUTES);
    }

    private void stopDownloadRateMeasure() {
        if (mRateMeasurementExecutor != null) {
            // Under the default policy, a shut-down scheduled executor runs no further periodic
            // executions, so the rate check stops here.
            mRateMeasurementExecutor.shutdown();
        }
    }

    @Override
    public boolean isRestart() {
        return mIsRestart;
    }

    public void retryCdn(){
        try{
            // All network and URL work below runs on the Timer thread; any exception, including a
            // malformed address, ends the method in the catch at the bottom.
            String host = new URL(mTask.url).getHost();
            //测试速率
            float kbps = DownUtils.speedTest(host);
            Log.d(TAG, this.mTask.id+"\u5f53\u524dCDN\uff1a"+host);
            Log.d(TAG, this.mTask.id+"\u5f53\u524d\u4efb\u52a1\u6d4b\u901f\u7ed3\u679c\uff1a"+kbps);

            // 取原始地址中最后一个非空的路径段作为文件名
            String fileName=null;
            String originalUrl = mTask.originalUrl;
            String[] originalList = originalUrl.split("/");
            int i = 1;
            while(true) {
                if (i > originalList.length) {
                    break;
                }
                if (!("".equals(originalList[originalList.length - i]))) {
                    fileName = originalList[originalList.length - i];
                    break;
                }
                i++;
            }

            // mCachingCdnUrl holds a CDN address that was asked to cache the file on an earlier
            // run. It is used once it reports the file as cached, and otherwise the task is
            // restarted.
            if(mCachingCdnUrl!=null) {
                String nowCacheHost = new URL(mCachingCdnUrl).getHost();
                if(DownUtils.cacheCheck(nowCacheHost,fileName)) {
                    changeCdn(mCachingCdnUrl);
                    // mCachingCdnUrl is cleared even when changeCdn declines because the task is
                    // not DOWNLOADING.
                    mCachingCdnUrl=null;
                } else {
                    if(this.mCurrentState == State.DOWNLOADING) {
                        restart();
                    }
                }
            }
            else {
                String[] cdnList = null;
                Log.d(TAG, this.mTask.id+"\u4e4b\u524d\u672a\u8fdb\u884cCDN\u91cd\u8bd5\uff0c\u83b7\u53d6\u65b0\u7684CDN\u5217\u8868");
                // getNewCdn receives the file name, the current host as an http URL and the stored
                // licence value; a null result leads only to a restart.
                cdnList = DownUtils.getNewCdn(fileName,"http://"+host+"/",APPGlobals.getStringValue("licence"));

                if(cdnList==null){
                    //返回为null时重启任务
                    if(this.mCurrentState == State.DOWNLOADING) {
                        // Restarting is also what schedules the next 20-second timer, so a task
                        // that is not DOWNLOADING gets no further retryCdn runs until it is
                        // started again.
                        restart();
                    }
                }else{
                    Log.d(TAG, this.mTask.id+"\u5217\u8868:"+cdnList.toString());
                    List<String> cdnListCached = new ArrayList<>();
                    for(int j=0;j<cdnList.length;j++) {
                        if (cdnList[j].startsWith("http://")) {
                            URL onceHost = new URL(cdnList[j]);
                            Log.d(TAG, this.mTask.id+"\u5bf9"+onceHost.getHost()+"\u67e5\u770b\u662f\u5426\u7f13\u5b58");
                            if (DownUtils.cacheCheck(onceHost.getHost(), fileName)) {
                                cdnListCached.add(cdnList[j]);
                                Log.d(TAG, this.mTask.id+"\u6709\u7f13\u5b58");
                            }else{
                                Log.d(TAG, this.mTask.id+"\u672a\u7f13\u5b58");
                            }
                        }
                    }
                    if(cdnListCached.size()>0) {
                        // Cached candidates are tried in list order and the first faster one wins;
                        // changeCdn's restart then schedules the next timer for VIP tasks.
                        for(int j=0;j<cdnListCached.size();j++) {
                            URL onceHost = new URL(cdnListCached.get(j));
                            //对已经缓存的CDN进行测试速率
                            float oncekbps = DownUtils.speedTest(onceHost.getHost());
                            Log.d(TAG, this.mTask.id+"\u5bf9"+onceHost.getHost()+"\u8fdb\u884c\u6d4b\u901f\uff0c\u4e0b\u8f7d\u65f6\u95f4\u4e3a\uff1a"+oncekbps);
                            if(oncekbps<kbps) {
                                Log.d(TAG, this.mTask.id+"\u8fdb\u884cCDN\u5207\u6362");
                                changeCdn(cdnListCached.get(j));
                                return;
                            }
                        }
                        //下载中才进行restart
                        if(this.mCurrentState == State.DOWNLOADING) {
                            restart();
                        }
                    }else{
                        Log.d(TAG, this.mTask.id+"\u5168\u90e8\u6ca1\u6709\u7f13\u5b58\uff0c\u6d4b\u901f\u8ba9\u5176\u7f13\u5b58......");
                        for(int j=0;j<cdnList.length;j++) {
                            URL onceHost = new URL(cdnList[j]);
                            //对CDN进行测试速率
                            float oncekbps = DownUtils.speedTest(onceHost.getHost());
                            Log.d(TAG, this.mTask.id+"\u5bf9"+onceHost.getHost()+"\u8fdb\u884c\u6d4b\u901f\uff0c\u4e0b\u8f7d\u65f6\u95f4\u4e3a\uff1a"+oncekbps);
                            // When a cdnCacheFile request fails, the loop moves on to the next
                            // entry that tests faster than the current host.
                            if(oncekbps<kbps) {
                                Log.d(TAG, this.mTask.id+"\u901a\u77e5CDN\u8fdb\u884c\u7f13\u5b58\uff1a"+onceHost.getHost());
                                // The switch is deferred: the address is kept in mCachingCdnUrl and
                                // checked on the next timer run.
                                if (DownUtils.cdnCacheFile(onceHost.getHost(), fileName)) {
                                    mCachingCdnUrl=cdnList[j];
                                    //下载中才进行restart
                                    if(this.mCurrentState == State.DOWNLOADING) {
                                        restart();
                                    }
                                    return;
                                }
                            }
                        }
                        //下载中才进行restart
                        if(this.mCurrentState == State.DOWNLOADING) {
                            restart();
                        }
                    }
                }
            }

        }catch (Exception e){
            Log.e("changeFail", e.getMessage());
        }
    }

    /**
     * 切换源
     * @param cdnUrl 新的下载地址
     * @return 是否切换成功
     */
    private boolean changeCdn(String cdnUrl){
        if(cdnUrl == null){
            return false;
        }
        //下载中才进行restart
        if(this.mCurrentState == State.DOWNLOADING) {
            // The new address is stored only for a DOWNLOADING task, just before restart;
            // otherwise the url stays as it was and false is returned.
            mTask.url = cdnUrl;
            try {
                this.restart();
                Log.i(TAG, "\u5207\u6362\u6210\u529f\uff1a\u5207\u6362\u4e3a:"+cdnUrl);
                return true;
            } catch (IOException e) {
                Log.i(TAG, "changeFail" + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Extends Thread but is scheduled as a Runnable; mRate collects the bytes that process reports
     * between runs, and each run decides whether to add one worker.
     */
    private class RateMeasurementTask extends Thread {
        private final Rate         mRate;
        private final SelraDorDownloadTask mDownloadTask;

        private RateMeasurementTask() {
            mRate = new Rate();
            mDownloadTask = SelraDorDownloadTask.this;
        }

        @Override
        public void run() {
            // 检测当前下载速度是否在阈值内
            if (mRate.get() < APPGlobals.getIntValue(ConfigKeys.DOWNLOAD_RATE_THRESHOLD, DOWNLOAD_RATE_THRESHOLD)
                    && mDownloadTask.currentAsyncWorkerNum() < mPieces.length - mCompletedPieces.cardinality()
                    && mDownloadTask.currentAsyncWorkerNum() < APPGlobals.getIntValue(ConfigKeys.DOWNLOAD_MAX_ASYNC_WORKER_NUM, MAX_ASYNC_WORKER_NUM)) {

                // Example: 10 pieces with 4 complete leave 6; with 5 workers and a low rate, a
                // sixth is added, and a minute later 6 is no longer below 6, so none is added; the
                // max-worker key, 10 by default, also caps the count.
                mDownloadTask.incrementAsyncWorker();
                Log.d(TAG, "task file \"" + mDownloadTask.getFile().getName() + "\" increment async worker");
            }
            // Resetting on every run makes each rate cover one period only, whether or not a
            // worker was added.
            mRate.reset();
        }

        /**
         * Fed from process, under the object lock, for each reported chunk, while run reads the
         * total on the scheduler thread.
         */
        public void addBytes(long bytes) {
            mRate.add(bytes);
        }
    }
}
