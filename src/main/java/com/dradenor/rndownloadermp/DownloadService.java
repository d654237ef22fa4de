package com.dradenor.rndownloadermp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.selrador.download.DownloadManagerPro;

/**
 * Service to download file even in background executing;
 */
public class DownloadService extends Service{
    private static final String TAG = "DownloadService";

    public static final String TASK_COMMAND_TYPE = "TaskCommandType";
    public static final int IDLE_COMMAND = 0;
    public static final int START_COMMAND = 1;
    public static final int RESTART_DOWNLOADING_COMMAND = 2;

    private DownloadManagerPro dmp;
    // An intent that came before any client set the manager; it is acted on once one does.
    private Intent mPendingIntent;

    public static final String EXCEPTION_OCCURRED = "com.dradenor.rndownloadermp.ExceptionOccurred";

    public static Intent newIntent(Context context) {
        return new Intent(context, DownloadService.class);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new DownloaderBinder();
    }

    /**
     * Without a network the intent is not acted on now and the service still asks for redelivery.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /**
         * START_REDELIVER_INTENT: if the process of this service is killed by the system, it is restarted with the last intent;
         */
        if(!isNetworkAvailableAndConnected()){
            return Service.START_REDELIVER_INTENT;
        }
        if (dmp == null) {
            mPendingIntent = intent;
            return Service.START_REDELIVER_INTENT;
        }
        // Unknown commands, including IDLE_COMMAND, fall through and do nothing; a missing taskId
        // becomes -1.
        int command = intent.getIntExtra(TASK_COMMAND_TYPE, IDLE_COMMAND);
        int taskId = intent.getIntExtra("taskId", -1);
        Log.e(TAG, "start "+command + "taskId:"+taskId);
        switch (command){
            case START_COMMAND:
                // Both commands call dmp; one that arrives before setDownloadManager waits for it.
                toStartTask(intent);
                break;
            case RESTART_DOWNLOADING_COMMAND:
                toRestartDownloadingTasks();
                break;
        }
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Bind DownloadManagerPro to Service, to execute tasks.
     * @param dmp DownloadManagerPro instance.
     */
    public void setDownloadManager(DownloadManagerPro dmp){
        this.dmp = dmp;
        if (dmp != null && mPendingIntent != null) {
            Intent intent = mPendingIntent;
            mPendingIntent = null;
            onStartCommand(intent, 0, 0);
        }
    }

    //判断是否有网络连接
    private boolean isNetworkAvailableAndConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null active network means no network at all, so it is tested before isConnected().
        boolean isNetworkAvailable = cm.getActiveNetworkInfo() != null;

        boolean isNetworkConnected = isNetworkAvailable && cm.getActiveNetworkInfo().isConnected();

        return isNetworkConnected;
    }

    private void toStartTask(Intent intent){
        int taskId = intent.getIntExtra("taskId", -1);
        boolean isWaitLimitAvailable = intent.getBooleanExtra("isWaitLimitAvailable", true);
        dmp.startTask(taskId, isWaitLimitAvailable);
    }

    private void toRestartDownloadingTasks(){
        dmp.restartDownloadingTasks();
    }

    /**
     * Lets a bound client reach this service instance, for example to call setDownloadManager.
     */
    public class DownloaderBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

}
