/*
 * Bridges a download manager to React Native: JavaScript calls the annotated methods to configure,
 * add, start, pause, delete and query download tasks, and the manager's listener turns each task
 * change into a device event for JavaScript. One manager instance is built in the constructor and
 * handed to DownloadService once the bind made in initialize connects, so the module and the
 * service drive the same tasks. Start and restart requests go through service intents, while
 * pause, delete and queries call the manager directly. A single wait countdown is shared across
 * tasks; mWaitTimeCdt and mWaitingTaskId always change together through startWaitTimeCountDown and
 * stopWaitTimeCountDown.
 */
package com.dradenor.rndownloadermp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.lorlelia.majid.database.elements.Task;
import com.lorlelia.majid.report.ReportStructure;
import com.lorlelia.majid.report.listener.DownloadManagerListener;
import com.galsaTec.SocketTest;
import com.selrador.download.DownloadManagerPro;
import com.selrador.download.DownloadTask;
import com.selrador.download.WaitTime;
import com.selrador.preferences.APPGlobals;
import com.selrador.preferences.ConfigKeys;
import com.selrador.storage.SelraDorStorage;
import com.selrador.utils.AppUtils;
import com.selrador.utils.DownUtils;
import com.selrador.utils.MD5;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class RNDownloader extends ReactContextBaseJavaModule {
    private static final String TAG = "RNDownloader";
    /**
     * Only one wait timer exists at a time; it is null whenever no countdown is running.
     */
    private CountDownTimer mWaitTimeCdt;
    /**
     * Created once per module; every bridge method and the bound service share this instance.
     */
    private DownloadManagerPro mDm;
    private int mWaitingTaskId = -1; // 正在等待的taskId， -1表示无等待任务
    private boolean mIsInitGlobalConfig = false; // 是否已经初始化了全局配置文件

    /**
     * On connection the service receives the same manager the module uses, so intents sent by
     * start and restartDownloadingTasks act on the tasks this module created.
     */
    private ServiceConnection serviceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DownloadService.DownloaderBinder downloaderBinder = (DownloadService.DownloaderBinder) service;
            downloaderBinder.getService().setDownloadManager(mDm);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    public RNDownloader(ReactApplicationContext reactContext) {
        super(reactContext);
        mDm = new DownloadManagerPro(getReactApplicationContext());
        mDm.init(new DownloadManagerListener() {
            @Override
            public void onTaskParseCompleted(long taskId, String errorMsg) {
                WritableMap map = Arguments.createMap();
                map.putInt("taskId", (int)taskId);
                // A positive value means the parse result asked the task to wait that many seconds
                // before downloading.
                short seconds = WaitTime.parseWaitTimeSeconds(errorMsg);
                if (seconds > 0) {
                    // With background waiting off, JavaScript gets one countdown event carrying
                    // the full wait and handles it itself, and OnTaskParseCompleted is not sent
                    // for this task.
                    if (!APPGlobals.getBooleanValue("waitInBackgroundEnable", false)) {
                        map.putInt("taskId", (int)taskId);
                        map.putInt("waitSeconds", seconds);
                        sendEvent(getReactApplicationContext(), "OnWaitTimeCountDown", map);
                        return;
                    } else {
                        // With background waiting on, the native timer runs and the normal
                        // parse-completed event below is still sent.
                        startWaitTimeCountDown(taskId, seconds);
                    }
                }
                // A non-empty message wins; only a clean parse sends the task's status report
                // serialized as JSON.
                if (!TextUtils.isEmpty(errorMsg)) {
                    map.putString("errorMsg", errorMsg);
                } else {
                    ReportStructure rs = mDm.singleDownloadStatus((int)taskId);
                    try {
                        map.putString("taskJSON", rs.toJsonObject().toString());
                    } catch (JSONException e) {
                        map.putString("errorMsg", getReactApplicationContext().getResources().getString(R.string.down_convert_report_structure_error));
                    }
                }
                sendEvent(getReactApplicationContext(), "OnTaskParseCompleted", map);
            }

            @Override
            public void onDownloadWait(long taskId) {
                WritableMap map = Arguments.createMap();
                map.putInt("taskId", (int)taskId);
                sendEvent(getReactApplicationContext(), "OnDownloadWait", map);
            }

            @Override
            public void onDownloadStarted(long taskId) {
                WritableMap map = Arguments.createMap();
                // The status report is read before the event is sent so JavaScript receives the
                // task's state at the moment it started.
                ReportStructure rs = mDm.singleDownloadStatus((int)taskId);
                map.putInt("taskId", (int)taskId);
                try {
                    map.putString("taskJSON", rs.toJsonObject().toString());
                } catch (JSONException e) {
                    map.putString("errorMsg", e.getMessage());
                }
                sendEvent(getReactApplicationContext(), "OnDownloadStarted", map);
            }

            @Override
            public void onDownloadPaused(long taskId) {
                WritableMap map = Arguments.createMap();
                map.putInt("taskId", (int)taskId);
                sendEvent(getReactApplicationContext(), "OnDownloadPaused", map);
            }

            @Override
            public void onDownloadProcess(long taskId, double percent, long downloadedLength, long totalLength, String cdnDomain) {
                WritableMap map = Arguments.createMap();
                map.putInt("taskId", (int)taskId);
                // Numbers are sent as strings; the total length goes out under the key
                // processLength, so JavaScript must read that key for the size.
                map.putString("percent", String.valueOf(percent));
                map.putString("downloadLength", String.valueOf(downloadedLength));
                map.putString("processLength", String.valueOf(totalLength));
                map.putString("cdn", cdnDomain);
                sendEvent(getReactApplicationContext(), "OnDownloadProcess", map);
            }

            @Override
            public void onDownloadCompleted(long taskId) {
                WritableMap map = Arguments.createMap();
                map.putInt("taskId", (int)taskId);
                // The task is removed from the manager before JavaScript hears of completion, so a
                // status query made in response to this event may no longer find it as an active
                // task.
                mDm.removeDownloadTask((int)taskId);
                sendEvent(getReactApplicationContext(), "OnDownloadCompleted", map);
            }

            @Override
            public void onConnectionLost(long taskId) {
                WritableMap map = Arguments.createMap();
                map.putInt("taskId", (int)taskId);
                sendEvent(getReactApplicationContext(), "OnConnectionLost", map);
            }

            @Override
            public void onUpdateCookie(long taskId, String newCookie) {
                WritableMap map = Arguments.createMap();
                map.putInt("taskId", (int)taskId);
                map.putString("cookie", newCookie);
                sendEvent(getReactApplicationContext(), "OnUpdateCookie", map);
            }

            @Override
            public void onExceptionOccurred(long taskId, String errorMsg) {
                WritableMap map = Arguments.createMap();
                map.putInt("taskId", (int)taskId);
                map.putString("errorMsg", errorMsg);
                sendEvent(getReactApplicationContext(), "OnExceptionOccurred", map);
            }
        }, new WaitTime(getReactApplicationContext()));
    }

    // 开始倒计时
    private void startWaitTimeCountDown(long taskId, short seconds) {
        // A new wait replaces the one counting down.
        stopWaitTimeCountDown();
        // The timer runs one second and 50 ms longer than the wait, ticking every second; for
        // example a 30 second wait builds a 31050 ms timer.
        mWaitTimeCdt = new CountDownTimer(seconds * 1000 + 50 + 1000, 1000) {
            // Counted separately from millisUntilFinished: the first tick reports seconds minus
            // one and each later tick one less, so a 30 second wait reports 29, 28 and so on.
            short innerWaitSeconds = (short) (seconds - 1);
            @Override
            public void onTick(long millisUntilFinished) {
                // The wait counts down in the background too; only the event waits for the front.
                short waitSeconds = innerWaitSeconds --;
                // Users flagged isVip get no countdown or wait-over events.
                if (!APPGlobals.getBooleanValue("isVip", false)) {
                    // The event is skipped while the app is in the background; the value still
                    // decreases, so a return to the front resumes at the correct remaining time.
                    if (!AppUtils.isApplicationInBackground(getReactApplicationContext())) {
                        Log.d(TAG, "倒计时：" + waitSeconds);
                        WritableMap map = Arguments.createMap();
                        map.putInt("taskId", (int)taskId);
                        map.putInt("waitSeconds", waitSeconds);
                        sendEvent(getReactApplicationContext(), "OnWaitTimeCountDown", map);
                    }
                }
            }

            @Override
            public void onFinish() {
                // Fires once when the timer ends, unless cancelled earlier by
                // stopWaitTimeCountDown.
                if (!APPGlobals.getBooleanValue("isVip", false)) {
                    WritableMap map = Arguments.createMap();
                    map.putInt("taskId", (int)taskId);
                    sendEvent(getReactApplicationContext(), "OnWaitTimeOver", map);
                }
            }
        };
        mWaitTimeCdt.start();
        // Recorded after the timer starts so pause and restartDownloadingTasks can tell which task
        // is waiting.
        mWaitingTaskId = (int) taskId;
    }

    // 停止倒计时
    private void stopWaitTimeCountDown() {
        if (mWaitTimeCdt != null) {
            mWaitTimeCdt.cancel();
            mWaitTimeCdt = null;
        }
        // Reset even if no timer existed, so callers can use this as an unconditional clear.
        mWaitingTaskId = -1;
    }

    /**
     * All listener events and countdown ticks pass through here; with no context the event is
     * logged and dropped instead of throwing.
     */
    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           @Nullable WritableMap params) {
        if (reactContext == null) {
            Log.d(TAG, "reactContext == null");
            return;
        }
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    @Override
    public void initialize() {
        // Runs before the service bind so the connection setting is in place before any download
        // request.
        disableConnectionReuseIfNecessary();
        String appName = AppUtils.getAppName(getReactApplicationContext());
        if (!TextUtils.isEmpty(appName)) {
            // The default store directory is the lower-cased app name plus a download folder, for
            // example an app named MyApp gives myapp/download/; updateLocalStoreDir can replace it
            // later.
            String localStoreDir = appName.toLowerCase() + "/download/";
            APPGlobals.setValue(ConfigKeys.LOCAL_STORE_DIR, localStoreDir);
        }

        Intent intent = DownloadService.newIntent(getReactApplicationContext());
        // BIND_AUTO_CREATE starts the service if needed; the manager is handed over asynchronously
        // in onServiceConnected.
        getReactApplicationContext().bindService(intent, serviceConn, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // Matches the bind made in initialize.
        getReactApplicationContext().unbindService(serviceConn);
    }

    private void disableConnectionReuseIfNecessary() {
        // The keepAlive property is set process-wide, so it affects every HttpURLConnection in the
        // app on those old releases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * 初始化全局配置文件
     */
    @ReactMethod
    public void initGlobalConfig(ReadableMap readableMap) {
        // The flag is set before the loop, so only the first call is applied even if some keys
        // failed; later maps are ignored for the life of this module.
        if (mIsInitGlobalConfig) {
            return;
        }
        mIsInitGlobalConfig = true;
        // Every public field of ConfigKeys is treated as a config key name, and the value stored
        // under that name in the JavaScript map is copied into APPGlobals.
        for (Field field : ConfigKeys.class.getFields()) {
            try {
                // The argument is ignored for static fields; a field that is not a String, or a
                // map value that is not a string, throws and is logged by the catch below, and the
                // loop moves on to the next key.
                String key = (String) field.get(String.class);
                if (readableMap.hasKey(key) && !readableMap.isNull(key)) {
                    String value = readableMap.getString(key);
                    APPGlobals.setValue(key, value);
                } else {
                    // Missing or null keys are skipped silently except referer, which shows a
                    // toast to the user.
                    if (key.equals("referer")) {
                        Toast.makeText(getReactApplicationContext(), "获取配置文件referer失败，请联系客服", Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "parse global config is error", e);
            }
        }
    }

    /**
     * 更新本地存储目录
     */
    @ReactMethod
    public void updateLocalStoreDir(String newPath) {
        // A null path keeps the current directory.
        if (newPath != null) {
            APPGlobals.setValue(ConfigKeys.LOCAL_STORE_DIR, newPath);
        }
    }


    @ReactMethod
    public void initHttpRequestParams(ReadableMap readableMap) {
        // A fresh parameter set is built on each call and passed to the manager, so the JavaScript
        // map must hold every wanted parameter, not just changes.
        HttpRequestParams httpRequestParams = new HttpRequestParams();
        parseHttpRequestParameters(readableMap, httpRequestParams);
        mDm.updateHttpRequestParams(httpRequestParams);
    }

    // 解析参数
    private void parseHttpRequestParameters(ReadableMap readableMap, HttpRequestParams httpRequestParams) {
        // For each enum constant, the nested map stored under the constant's name holds that
        // type's key and value pairs; each value is read as a string.
        HttpRequestParams.Type[] reqTypes = HttpRequestParams.Type.values();
        for (HttpRequestParams.Type type : reqTypes) {
            ReadableMap tempMp= readableMap.getMap(type.name());
            if (tempMp != null) {
                ReadableMapKeySetIterator iterator = tempMp.keySetIterator();
                Map<String, String> map = new HashMap<>();
                while (iterator.hasNextKey()) {
                    String key = iterator.nextKey();
                    String value = tempMp.getString(key);
                    map.put(key, value);
                }
                httpRequestParams.addParams(type, map);
            }
        }
    }

    @ReactMethod
    public void addTask(String links, int type, String fileName, String cookie, boolean isParallel, Promise promise) {
        Task task = new Task();
        task.originalUrl = links;
        task.urlType = type;
        task.name = fileName;
        // The cookie argument is stored in the task's extension field; the manager is called with
        // false as its second flag and the caller's parallel flag.
        task.extension = cookie;
        try {
            ReportStructure rs = mDm.addTask(task, false, isParallel);
            // Resolves with the new task's status report serialized as JSON; a serialization
            // failure rejects with code -1.
            promise.resolve(rs.toJsonObject().toString());
        } catch (JSONException e) {
            promise.reject("-1", e.getMessage());
        }

    }


    // 开始下载
    @ReactMethod
    public void start(int taskId, boolean waitEnable) {
        // The download is started by the bound DownloadService through an intent rather than by
        // calling the manager here; waitEnable travels as isWaitLimitAvailable.
        Intent intent = DownloadService.newIntent(getReactApplicationContext());
        intent.putExtra(DownloadService.TASK_COMMAND_TYPE, DownloadService.START_COMMAND);
        intent.putExtra("taskId", taskId);
        intent.putExtra("isWaitLimitAvailable", waitEnable);
        getReactApplicationContext().startService(intent);
    }

    // 开始下载一组任务
    @ReactMethod
    public void startQueue(int begin, int length, Promise promise) {
        // Any exception from the manager rejects with a fixed resource message, not the exception
        // text.
        try {
            mDm.startQueueDownload(begin, length);
            promise.resolve(getReactApplicationContext().getResources().getString(R.string.down_start_queue_success));
        } catch (Exception e) {
            promise.reject("-1", getReactApplicationContext().getResources().getString(R.string.down_start_queue_error));
        }
    }

    @ReactMethod
    public void restartDownloadingTasks(ReadableMap readableMap) {
        // 更新参数
        HttpRequestParams httpRequestParams = new HttpRequestParams();
        parseHttpRequestParameters(readableMap, httpRequestParams);
        mDm.updateHttpRequestParams(httpRequestParams);
        // For isVip users a pending wait is cancelled and its task started at once with waiting
        // disabled.
        if (APPGlobals.getBooleanValue("isVip", false)) {
            // Saved first because stopWaitTimeCountDown resets mWaitingTaskId to -1; only positive
            // ids are restarted.
            int tempTaskId = mWaitingTaskId;
            stopWaitTimeCountDown();
            if (tempTaskId > 0) {
                start(tempTaskId, false);
            }
        }
        // Sent after the parameters are updated, so the service restarts downloading tasks with
        // the new request parameters.
        Intent intent = DownloadService.newIntent(getReactApplicationContext());
        intent.putExtra(DownloadService.TASK_COMMAND_TYPE, DownloadService.RESTART_DOWNLOADING_COMMAND);
        getReactApplicationContext().startService(intent);
    }

    // 暂停下载
    @ReactMethod
    public void pause(int taskId) {
        // Only the waiting task's pause cancels the countdown; pausing another task leaves it
        // running.
        if (taskId == mWaitingTaskId) {
            stopWaitTimeCountDown();
        }
        mDm.pauseTask(taskId);
    }

    // 全部暂停下载
    @ReactMethod
    public void pauseAllTasks() {
        // Pausing everything always clears the shared countdown.
        stopWaitTimeCountDown();
        mDm.pauseAllTasks();
    }

    // 暂停下载一组任务
    @ReactMethod
    public void pauseQueue(Promise promise) {
        // The countdown is cleared before the queue pause, so it stays cancelled even when the
        // pause throws.
        stopWaitTimeCountDown();
        try {
            mDm.pauseQueueDownload();
            promise.resolve(getReactApplicationContext().getResources().getString(R.string.down_pause_queue_success));
        } catch (Exception e) {
            promise.reject("-1", e.getMessage());
        }
    }

    // 重新开始下载
    @ReactMethod
    public void resume(int taskId, boolean isWaitLimitAvailable) {
        // Resuming goes through the same service intent as start.
        start(taskId, isWaitLimitAvailable);
    }

    @ReactMethod
    public void delete(int taskId, boolean isDeleteFile, Promise promise) {
        // The countdown is cleared whichever task is deleted; the promise resolves with the
        // manager's delete result.
        stopWaitTimeCountDown();
        promise.resolve(mDm.deleteTask(taskId, isDeleteFile));
    }

    // 获取单个任务状态
    @ReactMethod
    public void singleDownloadStatus(int taskId, Promise promise) {
        // A missing report and a JSON failure both reject with -1 but with different resource
        // messages.
        ReportStructure rs = mDm.singleDownloadStatus(taskId);
        if (rs != null) {
            try {
                promise.resolve(rs.toJsonObject().toString());
            } catch (JSONException e) {
                promise.reject("-1", getReactApplicationContext().getResources().getString(R.string.down_convert_report_structure_error));
            }
        } else {
            promise.reject("-1", getReactApplicationContext().getResources().getString(R.string.down_report_structure_null));
        }
    }

    @ReactMethod
    public void getCompletedTasks(int page, Promise promise) {
        List<ReportStructure> reportStructures = mDm.getCompletedTasks(page);
        JSONArray jsonArray = new JSONArray();
        // Reports that fail to serialize are skipped without notice.
        for (ReportStructure rs : reportStructures) {
            try {
                jsonArray.put(rs.toJsonObject());
            } catch (JSONException e) {
            }
        }
        // Emptiness is judged on the manager's list, not the JSON array, so an empty page rejects
        // while a page whose reports all fail to serialize resolves with an empty array.
        if (reportStructures.size() > 0) {
            promise.resolve(jsonArray.toString());
        } else {
            promise.reject("-1", getReactApplicationContext().getResources().getString(R.string.down_none_completed_task));
        }
    }

    @ReactMethod
    public void getUncompletedTasks(int page, Promise promise) {
        // Same flow as getCompletedTasks, reading the uncompleted page instead.
        List<ReportStructure> reportStructures = mDm.getUncompletedTasks(page);
        JSONArray jsonArray = new JSONArray();
        for (ReportStructure rs : reportStructures) {
            try {
                jsonArray.put(rs.toJsonObject());
            } catch (JSONException e) {
            }
        }
        if (reportStructures.size() > 0) {
            promise.resolve(jsonArray.toString());
        } else {
            promise.reject("-1", getReactApplicationContext().getString(R.string.down_none_uncompleted_task));
        }
    }

    // 释放下载管理器
    @ReactMethod
    public void dispose() {
        mDm.dispose();
    }


    @ReactMethod
    public void getUseridFileidFromTask(int taskId, Promise promise) {
        // An active task is checked first; otherwise the stored task info is read from the
        // manager.
        DownloadTask downloadTask = mDm.getDownloadTaskByTaskId(taskId);
        String[] useridFileid = null;
        if (downloadTask == null) {
            Task task = mDm.getTaskInfoByTaskId(taskId);
            // The stored task's URL is parsed on every call; nothing is cached for tasks that are
            // not active.
            if (!TextUtils.isEmpty(task.originalUrl)) {
                try {
                    useridFileid = DownUtils.getUseridFileid(task.originalUrl);
                } catch (MalformedURLException e) {
                }
            }
        } else {
            useridFileid = downloadTask.getTaskInfo().useridFileid;
            // For an active task the parsed pair is stored back on its task info, so later calls
            // skip parsing.
            if (useridFileid == null) {
                try {
                    useridFileid = DownUtils.getUseridFileid(downloadTask.getTaskInfo().originalUrl);
                    downloadTask.getTaskInfo().useridFileid = useridFileid;
                } catch (MalformedURLException e) {
                }
            }
        }

        // A malformed URL or an empty stored URL leaves this null, and the promise rejects.
        if (useridFileid == null) {
            promise.reject("-1", "getUseridFileid is failed");
            return;
        }
        WritableMap map = Arguments.createMap();
        // Index 0 of the pair is the user id and index 1 the file id.
        map.putString("userid", useridFileid[0]);
        map.putString("fileid", useridFileid[1]);
        promise.resolve(map);
    }

    @ReactMethod
    public void socket() {
        try {
            // The host comes from config when set, otherwise a fixed default; the port defaults to
            // 9090.
            String ip = APPGlobals.getValue(ConfigKeys.SOCKET_HOST) == null ? "192.168.10.109" : APPGlobals.getStringValue(ConfigKeys.SOCKET_HOST);
            int port = APPGlobals.getIntValue(ConfigKeys.SOCKET_PORT, 9090);
            SocketTest socketTest = new SocketTest(ip, port);
            // IO failures are printed, not reported to JavaScript, and this method returns nothing
            // to the caller.
            socketTest.receiveFiles();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void getUseridFileidFromDownurl(String downurl, Promise promise) {
        String[] useridFileid = null;
        try {
            // A malformed URL is swallowed and leads to the rejection below.
            useridFileid = DownUtils.getUseridFileid(downurl);
        } catch (MalformedURLException e) {
        }

        if (useridFileid != null) {
            WritableMap map = Arguments.createMap();
            map.putString("userid", useridFileid[0]);
            map.putString("fileid", useridFileid[1]);
            promise.resolve(map);
        } else {
            promise.reject("-1", "getUseridFileid is failed");
        }
    }

    /**
     * Not exposed to JavaScript; it only finds tasks the manager holds as active and returns null
     * for any other id.
     */
    public SelraDorStorage getFileByTaskId(int taskId) {
        DownloadTask downloadTask = mDm.getDownloadTaskByTaskId(taskId);
        if (downloadTask != null) {
            return downloadTask.getFile();
        } else {
            return null;
        }
    }

    // 用户登录的时候
    @ReactMethod
    public void userLogin(String username, String licence, ReadableMap map) {
        // An empty licence is replaced by an MD5 of the lower-cased username plus a fixed suffix;
        // a non-empty licence is stored unchanged, and a null one is stored as null.
        String temp = "".equals(licence) ? MD5.crypt(username.toLowerCase() + "yundownapp") : licence;
        APPGlobals.setValue("licence", temp);
        // Request parameters are rebuilt only after the licence is stored.
        initHttpRequestParams(map);
    }

    @ReactMethod
    public void getNewCdnTest() {
        // The CDN host comes from config when set, otherwise a fixed default.
        String testCdnUrl = APPGlobals.getValue(ConfigKeys.TEST_CDN_HOST) == null ? "203.0.113.25" : APPGlobals.getStringValue(ConfigKeys.TEST_CDN_HOST);
        String testHost = "cje7s2d127bb0d1";
        // The cache check, cache file and speed test run in this order on the calling thread with
        // the same host values.
        DownUtils.cacheCheck(testCdnUrl, testHost);
        DownUtils.cdnCacheFile(testCdnUrl, testHost);
        DownUtils.speedTest(testCdnUrl);
    }

    @ReactMethod
    public void crypt(String tmStr, String salt, String userid, String postfix, Callback callback) {
        // The salt is hashed first, and that hash is appended between tmStr and userid before the
        // second hash; the callback receives the final hash and then the salt hash.
        String pwd = MD5.crypt(salt);
        String res = MD5.crypt(tmStr + pwd + userid + postfix);
        callback.invoke(res, pwd);
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under the TAG value.
        return TAG;
    }


}
