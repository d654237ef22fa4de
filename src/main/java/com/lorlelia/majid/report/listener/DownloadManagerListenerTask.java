/*
 * Forwards every callback, with its arguments unchanged, to the listener given at construction.
 * This lets the manager's parts share one object while the app supplies the real handler.
 */
package com.lorlelia.majid.report.listener;

/**
 * The listener the manager's parts share; it hands every report on to the app's listener.
 */
public class DownloadManagerListenerTask implements DownloadManagerListener {

    /**
     * Never reassigned. A null listener makes every callback throw NullPointerException.
     */
    private final DownloadManagerListener listener;

    public DownloadManagerListenerTask(DownloadManagerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTaskParseCompleted(long taskId, String errorMsg) {
        listener.onTaskParseCompleted(taskId, errorMsg);
    }

    @Override
    public void onDownloadWait(long taskId) {
        listener.onDownloadWait(taskId);
    }

    @Override
    public void onDownloadStarted(long taskId) {
        listener.onDownloadStarted(taskId);
    }

    @Override
    public void onDownloadPaused(long taskId) {
        listener.onDownloadPaused(taskId);
    }

    @Override
    public void onDownloadProcess(long taskId, double percent, long downloadedLength, long totalLength, String cdnDomain) {
        // Progress values are passed on exactly as given; no rounding or clamping of the percent
        // happens here.
        listener.onDownloadProcess(taskId, percent, downloadedLength, totalLength, cdnDomain);
    }

    @Override
    public void onDownloadCompleted(long taskId) {
        listener.onDownloadCompleted(taskId);
    }

    @Override
    public void onConnectionLost(long taskId) {
        listener.onConnectionLost(taskId);
    }

    @Override
    public void onUpdateCookie(long taskId, String newCookie) {
        listener.onUpdateCookie(taskId, newCookie);
    }

    @Override
    public void onExceptionOccurred(long taskId, String errorMsg) {
        listener.onExceptionOccurred(taskId, errorMsg);
    }
}
