/*
 * Callback contract for a ShareFile transfer: new task, percent progress, stop and end events,
 * plus a setter for a stop flag.
 */
package com.sydario.listener;

import com.sydario.entities.ShareFile;

public interface TransferListener {
 
    public void onNewTask(final ShareFile file);
    public void onEnd(final ShareFile file);
    public void onProcess(final ShareFile file,double percent);
    public void onStop(final ShareFile file);
    public void setIsStop(boolean b);
}
