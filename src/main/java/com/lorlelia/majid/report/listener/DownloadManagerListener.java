/*
 * Callbacks the download manager makes as a task moves through its life, each keyed by the task
 * id. The progress callback carries the percent, both byte counts and the CDN host that is serving
 * the data.
 */
package com.lorlelia.majid.report.listener;

/**
 * What the download manager reports of its tasks.
 */
public interface DownloadManagerListener {

    void onTaskParseCompleted(long taskId, String errorMsg);

    void onDownloadWait(long taskId);

    void onDownloadStarted(long taskId);

    void onDownloadPaused(long taskId);

    void onDownloadProcess(long taskId, double percent, long downloadedLength, long totalLength, String cdnDomain);

    void onDownloadCompleted(long taskId);

    void onConnectionLost(long taskId);

    void onUpdateCookie(long taskId, String newCookie);

    void onExceptionOccurred(long taskId, String errorMsg);
}
