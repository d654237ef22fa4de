/*
 * Runs the two background steps that come before a download, each as an AsyncTask stored by task
 * id so it can be cancelled. startParseCdnUrl resolves the final URL for an existing download
 * task. startInitTask applies a wait-time gate; for an IDLE task it then resolves the URL, probes
 * the server for size and name, saves the record and builds a SelraDorDownloadTask. Each worker
 * passes its callback a Message whose what is a WHAT_ code and whose obj is the DTO, with failure
 * text in dto.reason. Cookies captured by the probe are kept in mHttpRequestParams and copied to
 * later tasks during URL parsing.
 */
package com.selrador.download;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.lorlelia.majid.core.enums.ResourceFileUrlType;
import com.lorlelia.majid.database.PiecesDataSource;
import com.lorlelia.majid.database.TasksDataSource;
import com.lorlelia.majid.database.elements.Task;
import com.lorlelia.majid.report.listener.DownloadManagerListenerTask;
import com.dradenor.rndownloadermp.HttpRequestParams;
import com.dradenor.rndownloadermp.ParamAnalyzeException;
import com.selrador.download.common.DownloadTaskComparator;
import com.selrador.download.common.TaskOrder;
import com.selrador.download.dto.DownloadTaskInitDTO;
import com.selrador.exceptions.DownloadTaskException;
import com.selrador.preferences.APPGlobals;
import com.selrador.preferences.ConfigKeys;
import com.selrador.storage.RemoteSelraDorStorage;
import com.selrador.utils.DownUtils;
import com.selrador.utils.SelraDorUtils;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class DownloadTaskAsyncHandler {

    private static final String TAG = "TaskAsyncHandler";

    /**
     * Outcome codes placed in Message.what. A worker cancelled before its work starts reports
     * WHAT_CANCEL_HANDLE_TASK instead of success or failure.
     */
    public static final int WHAT_PARSE_CDN_URL_SUCCEED = 2;
    public static final int WHAT_PARSE_CDN_URL_FAILED = 3;
    public static final int WHAT_INIT_TASK_SUCCEED = 4;
    public static final int WHAT_INIT_TASK_FAILED = 5;
    public static final int WHAT_CANCEL_HANDLE_TASK = 6;

    private static final String DEFAULTHOST = "page1.download.example;page2.download.example";
    private static final int MAX_CONNECTION_TIME_OUT = 1000 * 10;//超时10s
    //连接重试时每次增加等待的间隔时间
    private static final int TRY_CONNECTION_INTERVAL_UNIT = 150;
    /**
     * Attempt caps for getFileInfo and for the CDN-switching loop around it; without a retry
     * request each loop runs only its last attempt.
     */
    private static final int MAX_TRY_CONNECTION_NUM = 5;
    private static final int MAX_CHANGE_CDN_NUM = 3;

    private final TasksDataSource mTasksDataSource;
    private final PiecesDataSource mPiecesDataSource;
    private final DownloadManagerListenerTask mDownloadManagerListener;
    /**
     * Keeps one worker per task id, ordered by DownloadTaskComparator. Entries leave the map only
     * through the cancel methods, not when a worker finishes.
     */
    private final TreeMap<Integer, AsyncTask> mWorkerQueue;

    private final WaitTime mWaitTime;
    //waittime是否被调用过
    private boolean mIsStart = false;

    /**
     * Last request parameters with cookies merged by a probe. They are written on worker threads,
     * hence volatile, and read by startParseCdnUrl workers.
     */
    protected volatile HttpRequestParams mHttpRequestParams;

    public DownloadTaskAsyncHandler(TasksDataSource tasksDataSource, PiecesDataSource piecesDataSource,
                                    DownloadManagerListenerTask downloadManagerListener, WaitTime waitTime) {
        mWorkerQueue = new TreeMap<>(new DownloadTaskComparator(TaskOrder.ASCENDING_SORT_BY_ID));
        mTasksDataSource = tasksDataSource;
        mPiecesDataSource = piecesDataSource;
        mDownloadManagerListener = downloadManagerListener;
        mWaitTime = waitTime;
    }

    /**
     * The message starts as FAILED and becomes SUCCEED only after the URL resolves, so an
     * exception leaves FAILED with dto.reason set; the callback runs after doInBackground returns.
     */
    public void startParseCdnUrl(final DownloadTaskInitDTO dto, ParseCdnUrlCallback callback) {
        final ParseCdnUrlWorker worker = new ParseCdnUrlWorker() {
            @Override
            protected Message doInBackground(Void... params) {
                Message msg = Message.obtain();
                msg.what = WHAT_PARSE_CDN_URL_FAILED;
                msg.obj = dto;
                try {
                    if (!isCancelled()) {
                        // Overwrites the task's stored URL in place with the freshly resolved one.
                        dto.downloadTask.getTaskInfo().url = getFinalDownloadUrl(dto.downloadTask.getTaskInfo(), dto.downloadTask.getHttpRequestParams());
                        // Copies in cookies from an earlier getFileInfo probe, but only once some
                        // probe has stored parameters.
                        if (mHttpRequestParams != null) {
                            dto.downloadTask.setHttpRequestParams(mHttpRequestParams);
                        }
                        msg.what = WHAT_PARSE_CDN_URL_SUCCEED;
                    } else {
                        msg.what = WHAT_CANCEL_HANDLE_TASK;
                    }
                } catch (Exception e) {
                    dto.reason = new DownloadTaskException(dto.downloadTask.getTaskInfo().id, e.getMessage());
                }
                return msg;
            }

            @Override
            protected void onPostExecute(Message message) {
                callback.handleMessage(message);
            }
        };
        // Registered before execute, so a cancel issued right after this call still finds the
        // worker.
        mWorkerQueue.put(dto.downloadTask.getTaskInfo().id, worker);
        worker.execute();
    }

    /**
     * Either returns FAILED early with a waitseconds reason, or runs initTask and builds the
     * download task, reporting SUCCEED, FAILED or cancelled.
     */
    public void startInitTask(final DownloadTaskInitDTO dto, InitTaskCallback callback) {
        final InitTaskWorker worker = new InitTaskWorker() {
            @Override
            protected Message doInBackground(Void... params) {
                Message msg = Message.obtain();
                msg.what = WHAT_INIT_TASK_FAILED;
                msg.obj = dto;

                // Set when the wait window ran out while a wait was in progress, and it disables
                // the recent-download shortcut in the gate below.
                boolean isOverdue = false;
                //计算是否超时一直没有点击下载获取连接，是的话，不考虑wait时间，把已得到的结果在前台显示，等待下次点击下载
                if (mWaitTime.isOverdue()) {
                    //还在等待过程中却已超时，提示重新等待
                    if (mIsStart && dto.isWaitLimitAvailable && !dto.isRetry) {
                        isOverdue = true;
                        mDownloadManagerListener.onExceptionOccurred(0L, "超过时间没有点击下载，请重新等待");
                    }
                    //说明因为时间重新刷新
                    mIsStart = false;
                }

                //现在时间减去最后下载时间，如果小于10分钟，就不waittime线程
                long lastDownloadTime = mWaitTime.getLastdownloadtime();
                // Example: a last download 5 minutes ago counts as recent, so the gate below lets
                // the task through without a wait.
                boolean lessThanhalfAhour = System.currentTimeMillis() - lastDownloadTime < 10 * 60 * 1000;

                // The gate fires when the last download is not recent or the wait was overdue, a
                // wait limit applies, this is not a retry, and no wait is already running.
                // Example: last download 20 minutes ago, limit on, first attempt, mIsStart false
                // gives a waitseconds reason and sets mIsStart. A second call now sees mIsStart
                // true, skips the gate and does the work.
                if (!(isOverdue ? false : lessThanhalfAhour) && dto.isWaitLimitAvailable && !dto.isRetry && !mIsStart) {
                    // The reason text carries the wait length for the caller, and msg.what stays
                    // FAILED.
                    dto.reason = new DownloadTaskException(dto.task.id, "waitseconds:" + mWaitTime.getSeconds());
                    mIsStart = true;
                } else {
                    try {
                        // May throw from URL resolution or the network probe, and the catch below
                        // then looks for wait seconds in the message.
                        initTask(this, dto);
                        if (!isCancelled()) {
                            // Built only after initTask has filled in the name, size and state it
                            // needs.
                            dto.downloadTask = new SelraDorDownloadTask(mTasksDataSource, mPiecesDataSource, mDownloadManagerListener, new RemoteSelraDorStorage(), dto.task, dto.httpRequestParams);
                            dto.downloadTask.init();
                            msg.what = WHAT_INIT_TASK_SUCCEED;
                        } else {
                            msg.what = WHAT_CANCEL_HANDLE_TASK;
                        }
                        // Success and failure both refresh the last-download time, which starts a
                        // new ten-minute window.
                        mWaitTime.updateLastDownloadTime();
                        mIsStart = false;
                    } catch (Exception e) {
                        mWaitTime.updateLastDownloadTime();
                        // Only a positive number of seconds moves the wait end time; zero or less
                        // leaves it unchanged.
                        short result = WaitTime.parseWaitTimeSeconds(e.getMessage());
                        if (result > 0) {
                            mWaitTime.updateLastEndTime(result);
                        }
                        dto.reason = new DownloadTaskException(dto.task.id, e.getMessage());
                    }
                }

                return msg;
            }

            @Override
            protected void onPostExecute(Message message) {
                callback.handleMessage(message);
            }
        };
        mWorkerQueue.put(dto.task.id, worker);
        worker.execute();
    }

    /**
     * Also clears mIsStart, so the next startInitTask may raise the wait gate again. An unknown id
     * only clears the flag.
     */
    public void cancelHandleTask(int id) {
        AsyncTask task = mWorkerQueue.remove(id);
        mIsStart = false;
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Cancels with interruption, so a retry loop that is sleeping wakes and then stops on its
     * isCancelled check. mIsStart is left unchanged.
     */
    public void cancelAllHandleTasks() {
        for (AsyncTask task : mWorkerQueue.values()) {
            task.cancel(true);
        }
        mWorkerQueue.clear();
    }

    /**
     * Only IDLE tasks are probed. A task past IDLE keeps its size and name and at most gets a
     * fresh URL when isUpdateCdnUrl is set. Resolution errors on that path are dropped, so the old
     * URL stays.
     */
    private void initTask(AsyncTask task, DownloadTaskInitDTO dto) throws Exception {
        if (dto.task.state != DownloadTask.State.IDLE.value()) {
            if (dto.isUpdateCdnUrl) {
                try {
                    dto.task.url = getFinalDownloadUrl(dto.task, dto.httpRequestParams);
                } catch (Exception e) {
                }
            }
            return;
        }
        dto.task.url = getFinalDownloadUrl(dto.task, dto.httpRequestParams);
        FileInfo info = null;
        // Cloud-disk links go through CDN switching, which wraps getFileInfo; other types probe
        // directly.
        if (dto.task.urlType == ResourceFileUrlType.YF_DISK_FILE) {
            info = getFileInfoWithChangeCDN(task, dto.task, dto.httpRequestParams, dto.isRetry);
        } else {
            info = getFileInfo(task, dto.task, dto.httpRequestParams, dto.isRetry);
        }
        // The name is made unique against stored tasks, while the extension and size come straight
        // from the probe.
        dto.task.name = SelraDorUtils.getUniqueNameIgnoreSuffix(info.name, mTasksDataSource);
        dto.task.extension = info.ext;
        dto.task.size = info.size;
        // Moving to INIT before saving means that a later initTask on this record takes the
        // early-return branch.
        dto.task.state = DownloadTask.State.INIT.value();
        updateTask(dto.task);
    }

    private void updateTask(Task task) {
        // Id 0 marks an unsaved task, and the long id from the insert is narrowed to int.
        if (task.id == 0) {
            //insert
            long id = mTasksDataSource.insertTask(task);
            task.id = (int) id;
        } else {
            //update
            mTasksDataSource.update(task);
        }
    }


    /**
     * For a cloud-disk link the page is fetched. A result starting with "downUrl" yields the URL in
     * result[1]. Any other pair becomes the error text "key:value". Other types use the original
     * URL unchanged.
     */
    private String getFinalDownloadUrl(Task task, HttpRequestParams httpRequestParams) throws Exception {
        if (task.urlType == ResourceFileUrlType.YF_DISK_FILE) {
            String originalUrl = DownUtils.parseMidUrl(task.originalUrl, httpRequestParams.getParams(HttpRequestParams.Type.PAGE_RESULT_PARAMETERS).get("pageHostWithNotScheme"));
            // A copy, so any entries buildRequestParam adds stay out of the shared parameter map.
            Map<String, String> properties = new HashMap<>(httpRequestParams.getParams(HttpRequestParams.Type.PAGE_RESULT_PARAMETERS));
            DownUtils.buildRequestParam(originalUrl, properties);
            String[] result = DownUtils.getPageContent(originalUrl, properties, httpRequestParams.getParams(HttpRequestParams.Type.PAGE_RESULT_PROPERTIES));
            if ("downUrl".equals(result[0])) {
                return result[1];
            } else {
                throw new ParamAnalyzeException(result[0] + ":" + result[1]);
            }
        } else {
            return task.originalUrl;
        }
    }

    /**
     * With resetHost, up to five attempts run, sleeping index * 150 ms after each failure (0, 150,
     * 300, 450, 600). Otherwise index starts at the last one, so there is a single attempt. Only
     * the exception from the last index is rethrown. If cancelled first, the returned info may be
     * unfilled.
     */
    private FileInfo getFileInfo(AsyncTask task, Task taskInfo, HttpRequestParams httpRequestParams, boolean resetHost) throws Exception {
        // Starts from the stored values, so a size already known is not replaced, and a name
        // already known skips header parsing.
        FileInfo fileInfo = new FileInfo(taskInfo.name, taskInfo.extension, taskInfo.size);
        URL url = new URL(taskInfo.url);
        int index = resetHost ? 0 : MAX_TRY_CONNECTION_NUM - 1;
        int time = 0;
        Exception exception = null;
        // Referer hosts come from the referer preference, split on semicolons. The defaults are
        // used when it is unset.
        String cdnHost = APPGlobals.getStringValue(ConfigKeys.REFERER);
        String[] cdns;
        if (cdnHost != null) {
            cdns = cdnHost.split(";");
        } else {
            cdns = DEFAULTHOST.split(";");
        }
        String oUrl = taskInfo.originalUrl;
        // Host of the original URL; each referer host is substituted for this text.
        String host = new URL(oUrl).getHost();
        int i = 0;
        while (index < MAX_TRY_CONNECTION_NUM && !task.isCancelled()) {
            time++;//试了多少次
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setUseCaches(false);
                // Headers are re-read on each attempt, so a cookie merged by an earlier attempt is
                // sent on the next one.
                Map<String, String> header = httpRequestParams.getParams(HttpRequestParams.Type.DOWNLOAD_PROPERTIES);
                if (header != null) {
                    for (Map.Entry<String, String> entry : header.entrySet()) {
                        connection.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }
                //添加来源
                if (taskInfo.urlType == ResourceFileUrlType.YF_DISK_FILE) {
                    // Rotates through the referer hosts, one per attempt. With two hosts, five
                    // attempts use hosts 0, 1, 0, 1, 0.
                    if (i >= cdns.length) {
                        i = 0;
                    }
                    if (cdns.length > 0) {
                        oUrl = taskInfo.originalUrl.replace(host, cdns[i]);
                        i++;
                    }
                }
                // For link types other than cloud-disk, oUrl stays the original URL.
                connection.setRequestProperty("Referer", oUrl);
                connection.setRequestProperty("type", "getFileInfo");
                connection.setConnectTimeout(MAX_CONNECTION_TIME_OUT);
                int connectStateCode = connection.getResponseCode();
                // An error status's Content-Length is its page's, so it is retried like a
                // connection error.
                if (connectStateCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    throw new ParamAnalyzeException("can't get the file size");
                }
                // Only a 200 response merges its cookies into the stored Cookie header, saves the
                // parameters for later workers and reports the merged cookie to the listener.
                if (connectStateCode == HttpURLConnection.HTTP_OK) {
                    //cookies updated
                    String[] cookies = SelraDorUtils.getCookieParams(connection);
                    //拿到了cookie
                    Map<String, String> header2 = httpRequestParams.getParams(HttpRequestParams.Type.DOWNLOAD_PROPERTIES);
                    if (header2 == null) {
                        header2 = new HashMap<>();
                    }
                    String newCookie = SelraDorUtils.updateCookie(header2.get("Cookie"), cookies);
                    //update
                    header2.put("Cookie", newCookie);
                    // Writes the map back, which also supplies one when the parameters had none.
                    httpRequestParams.addParams(HttpRequestParams.Type.DOWNLOAD_PROPERTIES, header2);
                    updateHttpParams(httpRequestParams);
                    mDownloadManagerListener.onUpdateCookie(taskInfo.id, newCookie);
                }

                Log.i(TAG, "the response status in \"getFileInfo\" method is : " + connection.getResponseCode() + " contentType: " + connection.getContentType());
                if (fileInfo.size <= 0L) {
                    // A missing or non-numeric Content-Length makes parseLong throw, which counts
                    // as a failed attempt.
                    fileInfo.size = Long.parseLong(connection.getHeaderField("Content-Length"));
                }
                if (fileInfo.size > 0L) {
                    if (TextUtils.isEmpty(fileInfo.name)) {
                        final String fileName;
                        // Straight-chain links take the name from the URL; other types take it
                        // from the response headers.
                        if (taskInfo.urlType != ResourceFileUrlType.STRAIGHT_CHAIN_FILE) {
                            fileName = DownUtils.getFileNameFromHttpHeader(connection);
                        } else {
                            fileName = DownUtils.getFileNameFromUrl(taskInfo.url);
                        }
                        // Splits at the last dot: "a.b.zip" gives name "a.b" and ext "zip", and no
                        // dot gives an empty ext.
                        int pos = fileName.lastIndexOf('.');
                        if (pos >= 0) {
                            fileInfo.name = fileName.substring(0, pos);
                            fileInfo.ext = fileName.substring(pos + 1);
                        } else {
                            fileInfo.name = fileName;
                            fileInfo.ext = "";
                        }

                        // Only when the name was filled here is the referer URL of this attempt
                        // saved as the task's original URL.
                        taskInfo.originalUrl = oUrl;
                    }
                    break;
                } else {
                    throw new ParamAnalyzeException("can't get the file size");
                }
            } catch (Exception e) {
                try {
                    // The wait grows with index and is 0 ms after the first attempt.
                    Thread.sleep(index * TRY_CONNECTION_INTERVAL_UNIT);
                } catch (InterruptedException ie) {
                    // Do nothing.
                }
                if (index == MAX_TRY_CONNECTION_NUM - 1) {//只保留最后一次尝试的exception
                    exception = e;
                }
                index++;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        // Counts the attempts made, including a successful one.
        Log.i(TAG, "try connection num : " + time);
        if (exception != null) {
            throw exception;
        }
        return fileInfo;
    }

    @Nullable
    private String changeFinalDownloadUrl(String originalUrl, String cdnHost) {
        String name = null;
        String[] urls = originalUrl.split("/");
        for (int i = 1; i <= urls.length; i++) {
            if (!"".equals(urls[urls.length - i])) {
                name = urls[urls.length - i];
                break;
            }
        }
        String[] urlResult = DownUtils.getNewCdn(name, cdnHost, APPGlobals.getStringValue("licence"));
        if (urlResult != null && urlResult.length > 0) {
            for (int i = 0; i < urlResult.length; i++) {
                try {
                    String host = new URL(urlResult[i]).getHost();
                    DownUtils.cacheCheck(host, name);
                    return urlResult[i];
                } catch (MalformedURLException e) {
                    continue;
                }
            }
            return urlResult[0];
        }
        return null;
    }

    /**
     * Wraps getFileInfo in up to three rounds when resetHost is set, otherwise one. Each round
     * after the first adds the current URL's host to a list and switches to a URL from
     * changeFinalDownloadUrl. Only ParamAnalyzeException leads to another round; any other
     * exception from getFileInfo propagates at once.
     */
    private FileInfo getFileInfoWithChangeCDN(AsyncTask task, Task taskInfo, HttpRequestParams httpRequestParams, boolean resetHost) throws Exception {
        FileInfo fileInfo = new FileInfo();
        int index = resetHost ? 0 : MAX_CHANGE_CDN_NUM - 1;
        int time = 0;
        String cdnHost = "";
        ParamAnalyzeException exception = null;
        while (index < MAX_CHANGE_CDN_NUM && !task.isCancelled()) {
            time++;//试了多少次
            try {
                if (resetHost && index != 0) {
                    cdnHost += "http://" + new URL(taskInfo.url).getHost() + "/;";
                    String downUrl = changeFinalDownloadUrl(taskInfo.originalUrl, cdnHost);
                    if (downUrl != null) {
                        taskInfo.url = downUrl;
                    }
                }
                // resetHost is passed on, so each round may itself make five attempts, up to
                // fifteen probes in all.
                fileInfo = getFileInfo(task, taskInfo, httpRequestParams, resetHost);
                break;
            } catch (ParamAnalyzeException e) {
                try {
                    Thread.sleep(index * TRY_CONNECTION_INTERVAL_UNIT);
                } catch (InterruptedException ie) {
                    // Do nothing.
                }
                if (index == MAX_CHANGE_CDN_NUM - 1) {//只保留最后一次尝试的exception
                    exception = e;
                }
                index++;
            }
        }
        Log.i(TAG, "change cdn num : " + time);
        if (exception != null) {
            throw exception;
        }
        // Unlike getFileInfo, an empty name or non-positive size is an error here, including after
        // cancellation.
        if (TextUtils.isEmpty(fileInfo.name) || fileInfo.size <= 0L) {
            throw new ParamAnalyzeException("can't get file info");
        }
        return fileInfo;
    }

    /**
     * Extends Handler.Callback, so a Handler's callback can be passed in. The boolean that
     * handleMessage returns is ignored here, and the same holds for InitTaskCallback.
     */
    interface ParseCdnUrlCallback extends Handler.Callback {
    }

    /**
     * Named base for the URL-parsing worker, whose Message result goes to the callback in
     * onPostExecute; InitTaskWorker plays the same role for initialisation.
     */
    private static abstract class ParseCdnUrlWorker extends AsyncTask<Void, Void, Message> {
    }

    interface InitTaskCallback extends Handler.Callback {
    }

    private static abstract class InitTaskWorker extends AsyncTask<Void, Void, Message> {
    }

    /**
     * Mutable holder filled during probing, where a size of 0 or less means unknown.
     */
    private static class FileInfo {
        public long size;
        public String name;
        public String ext;

        public FileInfo() {
            this(null, null, 0L);
        }

        public FileInfo(String name, String ext, long size) {
            this.name = name;
            this.ext = ext;
            this.size = size;
        }
    }

    /**
     * Keeps this parameters object, not a copy, for later startParseCdnUrl workers.
     */
    private void updateHttpParams(HttpRequestParams httpRequestParams) {
        mHttpRequestParams = httpRequestParams;
    }
}
