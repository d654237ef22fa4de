/*
 * Front end for download tasks: task and piece rows are kept through two data sources sharing one
 * DatabaseHelper, and tasks are initialised asynchronously by DownloadTaskAsyncHandler. Each init
 * result returns to mInitTaskCallback, which on success puts the DownloadTask into
 * DownloadTaskQueue, tells the listener and starts it if asked. The constructor opens the database
 * and init() builds the listener wrapper, handler and queue, so init() must run before the task
 * methods; dispose() closes the database. Pause and delete calls also cancel any pending
 * initialisation for the task.
 */
package com.selrador.download;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.lorlelia.majid.database.DatabaseHelper;
import com.lorlelia.majid.database.PiecesDataSource;
import com.lorlelia.majid.database.TasksDataSource;
import com.lorlelia.majid.database.elements.Task;
import com.lorlelia.majid.report.ReportStructure;
import com.lorlelia.majid.report.exceptions.QueueDownloadInProgressException;
import com.lorlelia.majid.report.exceptions.QueueDownloadNotStartedException;
import com.lorlelia.majid.report.listener.DownloadManagerListener;
import com.lorlelia.majid.report.listener.DownloadManagerListenerTask;
import com.lorlelia.majid.utils.helper.FileUtils;
import com.dradenor.rndownloadermp.HttpRequestParams;
import com.dradenor.rndownloadermp.ParamAnalyzeException;
import com.selrador.download.dto.DownloadTaskInitDTO;
import com.selrador.exceptions.DownloadTaskException;
import com.selrador.preferences.APPGlobals;
import com.selrador.utils.DownUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadManagerPro {
    
    /**
     * Copied into every init request; null until updateHttpRequestParams is first called.
     */
    private volatile HttpRequestParams mHttpRequestParams;
    
    private DownloadTaskAsyncHandler mDownloadTaskAsyncHandler;
    
    private PiecesDataSource mPiecesDataSource;
    private TasksDataSource mTasksDataSource;
    
    private DownloadTaskQueue mDownloadTaskQueue;
    
    private DownloadManagerListenerTask mDownloadManagerListener;
    
    private DatabaseHelper mDbHelper;
    
    private static final String TAG = "DownloadManagerPro";
    
    /**
     * Receives initialisation results: success, failure or cancellation.
     */
    private DownloadTaskAsyncHandler.InitTaskCallback mInitTaskCallback = new DownloadTaskAsyncHandler.InitTaskCallback() {
        
        /** 初始化下载任务回调函数 */
        @Override
        public boolean handleMessage(Message msg) {
            // msg.obj is the request object for all three outcomes; on failure its reason holds
            // the DownloadTaskException.
            DownloadTaskInitDTO result = (DownloadTaskInitDTO) msg.obj;
            
            switch (msg.what) {
                // 初始化下载任务成功
                case DownloadTaskAsyncHandler.WHAT_INIT_TASK_SUCCEED:
                    onSucceed(result);
                    break;
                
                // 初始化下载任务失败
                case DownloadTaskAsyncHandler.WHAT_INIT_TASK_FAILED:
                    onFailed(result.reason);
                    break;
                    
                // 初始化下载任务取消
                case DownloadTaskAsyncHandler.WHAT_CANCEL_HANDLE_TASK:
                    result.downloadTask = null;  // 删除持有的对象
                    break;

                default:
                    break;
            }

            return true;
        }
        
        private void onSucceed(DownloadTaskInitDTO r) {
            // 先把downloadTask放到队列中, 然后再删除已存在的同名任务
            mDownloadTaskQueue.put(r.task.id, r.downloadTask);
            
            // Only addTask can ask to overwrite; startTask always sets isOverwrite false.
            if (r.isOverwrite) {
                deleteSameDownloadNameTask(r.task.name, null);
            }

            // A null message tells the listener parsing succeeded; onFailed passes the exception's
            // message instead.
            mDownloadManagerListener.onTaskParseCompleted(r.task.id, null);
            // Only requests built by startTask set isStartTask, so tasks added by addTask are
            // parsed but not started.
            if (r.isStartTask) {
                mDownloadTaskQueue.startTask(r.task.id);
            }
        }

        private void onFailed(DownloadTaskException e) {
            mDownloadManagerListener.onTaskParseCompleted(e.getTaskId(), e.getMessage());
        }
    };

    public DownloadManagerPro(Context context) {
        // Both data sources open through the same helper, which dispose() closes.
        mDbHelper = new DatabaseHelper(context);
        mTasksDataSource = new TasksDataSource();
        mTasksDataSource.openDatabase(mDbHelper);

        mPiecesDataSource = new PiecesDataSource();
        mPiecesDataSource.openDatabase(mDbHelper);
    }

    public void init(DownloadManagerListener listener, WaitTime time) {
        // The listener wrapper is built first because the handler and queue both take it, and the
        // queue needs the handler.
        mDownloadManagerListener = new DownloadManagerListenerTask(listener);
        mDownloadTaskAsyncHandler = new DownloadTaskAsyncHandler(mTasksDataSource, mPiecesDataSource, mDownloadManagerListener, time);
        mDownloadTaskQueue = new DownloadTaskQueue(mDownloadManagerListener, mDownloadTaskAsyncHandler);
    }
    
    public void updateHttpRequestParams(HttpRequestParams httpRequestParams) {
        mHttpRequestParams = httpRequestParams;
        // The VIP flag is stored as the string true or false; addTask and startTask read it back
        // as isRetry. The queue exists only after init().
        APPGlobals.setValue("isVip", String.valueOf(DownUtils.isVip(httpRequestParams)));
        mDownloadTaskQueue.updateHttpRequestParams(httpRequestParams);
    }

    private void deleteSameDownloadNameTask(String taskName, String filePath) {
        /* 过滤同名文件 */
        if (mTasksDataSource.containsTask(taskName, filePath)) {
            // Removes the stored row found by name and the finished file, name joined with
            // extension, under its save address.
            Task deleteTask = mTasksDataSource.getTaskInfoWithName(taskName);
            mTasksDataSource.delete(deleteTask.id);

            FileUtils.delete(deleteTask.saveAddress,
                FileUtils.filenameJoinSuffix(deleteTask.name, deleteTask.extension));
        }
    }
    
    
    public ReportStructure addTask(Task task, boolean isOverwrite, boolean isShowUncompletedTasks) {
        // An id of 0 means the task has no row yet, so the inserted row id becomes its id. The
        // report is returned at once; the parse outcome arrives later through
        // onTaskParseCompleted.
        if (task.id == 0) {
            task.id = (int) mTasksDataSource.insertTask(task);
        }

        DownloadTaskInitDTO v = new DownloadTaskInitDTO();
        v.task = task;
        v.isOverwrite = isOverwrite;
        v.isStartTask = false;    
        v.isUpdateCdnUrl = false;
        v.isRetry = APPGlobals.getBooleanValue("isVip", false);
        v.isWaitLimitAvailable = isShowUncompletedTasks;
        v.httpRequestParams = mHttpRequestParams;
        mDownloadTaskAsyncHandler.startInitTask(v, mInitTaskCallback);

        return new ReportStructure(task);
    }
    
    
    /**
     * Tasks already loaded and initialised start directly. Any other task not stored as completed
     * is initialised again with start enabled and its CDN URL refreshed.
     */
    public void startTask(int taskId, boolean isWaitLimitAvailable) {
        DownloadTask downloadTask = mDownloadTaskQueue.get(taskId);

        // 已进行了任务初始化, 直接启动
        if (downloadTask != null && downloadTask.isInit()) {
            mDownloadTaskQueue.startTask(taskId);
        } else {
            // 如果任务已经进行了装载，就不需要在数据库里面项目任务信息了
            Task task = null;
            if (downloadTask != null) {
                task = downloadTask.getTaskInfo();
            } else {
                task = mTasksDataSource.getTaskInfo(taskId);// from database
                // A completed task has left the queue; as in its start(), starting it does nothing.
                if (task.state == DownloadTask.State.END.value()) {
                    return;
                }
            }

            DownloadTaskInitDTO v = new DownloadTaskInitDTO();
            v.task = task;
            v.isOverwrite = false;
            v.isStartTask = true;
            // Unlike addTask, this request asks for a fresh CDN URL and has onSucceed start the
            // task once initialised.
            v.isUpdateCdnUrl = true;
            v.isRetry = APPGlobals.getBooleanValue("isVip", false);
            v.isWaitLimitAvailable = isWaitLimitAvailable;
            v.httpRequestParams = mHttpRequestParams;
            mDownloadTaskAsyncHandler.startInitTask(v, mInitTaskCallback);
        }
    }
    
    public void restartDownloadingTasks() {
        try {
            // Any exception is logged and swallowed.
            mDownloadTaskQueue.restartDownloadingTasks();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public void startAllTasks() {
    }

    public void pauseTask(int taskId) {
        // Pausing the queue alone would miss a task whose initialisation is still pending, so that
        // request is cancelled too.
        mDownloadTaskQueue.pause(taskId);

        // 取消可能存在的初始化任务
        mDownloadTaskAsyncHandler.cancelHandleTask(taskId);
    }

    public void pauseQueueDownload() throws QueueDownloadNotStartedException {

        pauseAllTasks();
    }

    public void pauseAllTasks() {
        mDownloadTaskQueue.pauseAll();

        // 取消可能存在的初始化任务
        mDownloadTaskAsyncHandler.cancelAllHandleTasks();

        // At most 5 stored uncompleted tasks are checked; each one not already PAUSED or IDLE is
        // rewritten as PAUSED.
        List<Task> taskList = mTasksDataSource.getUnCompletedTasks(5);

        for (Task task : taskList) {
            if (task.state != DownloadTask.State.PAUSED.value() && task.state != DownloadTask.State.IDLE.value()) {
                task.state = DownloadTask.State.PAUSED.value();
                mTasksDataSource.update(task);
            }
        }
    }

    public boolean deleteTask(int taskId, boolean isDeleteFile) {
        Task task = mTasksDataSource.getTaskInfo(taskId);
        return deleteTask(task, isDeleteFile);
    }

    private boolean deleteTask(Task task, boolean isDeleteFile) {
        // 取消可能存在的初始化任务
        mDownloadTaskAsyncHandler.cancelHandleTask(task.id);

        // 如果队列里面有任务
        if (mDownloadTaskQueue.get(task.id) != null) {
            // A queued task is removed by the queue, with isDeleteFile passed on.
            mDownloadTaskQueue.remove(task.id, false, isDeleteFile);
        } else {          
            // Not queued: its task row and all its piece rows are deleted here.
            mTasksDataSource.delete(task.id);
            mPiecesDataSource.deleteAllPiecesRelatedToTask(task.id);

            // 任务未初始化完毕不需要删除文件
            if (TextUtils.isEmpty(task.name))
                return true;

            // The finished file is deleted only when asked, while the .part file below is deleted
            // either way.
            if (isDeleteFile) {
                new File(task.saveAddress, FileUtils.filenameJoinSuffix(task.name, task.extension)).delete();
            }

            new File(task.saveAddress, FileUtils.filenameJoinSuffix(task.name, task.extension) + ".part").delete();
        }

        // Every path returns true, including when the queue handled the removal.
        return true;
    }

    // 输入校验
    private void validateArgs(Object... objs) throws ParamAnalyzeException {
        for (Object obj : objs) {
            if (obj == null) {
                throw new ParamAnalyzeException("params is null");
            }
        }
    }

    public void removeDownloadTask(int taskId) {
        // Unlike deleteTask, this passes true as the second flag, never deletes the file and does
        // not cancel a pending initialisation.
        mDownloadTaskQueue.remove(taskId, true, false);
    }

    public ReportStructure singleDownloadStatus(int taskId) {
        Task task = mTasksDataSource.getTaskInfo(taskId);
        // A task id of 0 is taken to mean no stored row exists, giving null.
        return task.id == 0 ? null : new ReportStructure(task);
    }

    /**
     * 还未完成的任务
     */
    public List<ReportStructure> getUncompletedTasks(int limit) {
        List<Task> taskList = mTasksDataSource.getUnCompletedTasks(limit);
        List<ReportStructure> uncompletedTaskList = new ArrayList<>();

        for (Task task : taskList) {
            ReportStructure report = new ReportStructure(task);
            uncompletedTaskList.add(report);
        }

        return uncompletedTaskList;
    }

    /**
     * 已完成的任务
     */
    public List<ReportStructure> getCompletedTasks(int limit) {
        List<Task> taskList = mTasksDataSource
            .getTasksInState(DownloadTask.State.END.value(), limit);
        List<ReportStructure> completedTaskList = new ArrayList<>();

        for (Task task : taskList) {
            ReportStructure report = new ReportStructure(task);

            // 文件已不存在时删除数据库中任务记录
            if (!new File(report.absoluteSaveAddress()).exists()) {
                deleteTask(task, true);
            } else {
                completedTaskList.add(report);
            }
        }

        return completedTaskList;
    }

    public void dispose() {
        mDbHelper.close();
    }

    /**
     * Starts the stored uncompleted tasks from begin, length of them, each as startTask starts one.
     */
    public void startQueueDownload(int begin, int length) throws QueueDownloadInProgressException {
        // Example: begin 2 and length 3 fetch 5 rows and start indices 2, 3 and 4; with only 3
        // rows stored, only index 2 starts.
        List<Task> taskList = mTasksDataSource.getUnCompletedTasks(begin + length);
        for (int i = begin; i < taskList.size(); i++) {
            startTask(taskList.get(i).id, true);
        }
    }

    public DownloadTask getDownloadTaskByTaskId(int taskId) {
        // Only tasks in the queue are returned; getTaskInfoByTaskId reads the database instead.
        return mDownloadTaskQueue.get(taskId);
    }
    public Task getTaskInfoByTaskId(int taskId) {
        return mTasksDataSource.getTaskInfo(taskId);
    }
}
