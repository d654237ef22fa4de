/*
 * Base type for one download. It holds the request parameters and a lifecycle state that other
 * threads may read. It declares the operations a concrete download must supply: init, file setup,
 * start, pause, progress, finish and delete. It also passes completion on to registered listeners.
 * State values are small ints that map to and from stored task records through value() and get().
 */
package com.selrador.download;

import com.lorlelia.majid.database.elements.Task;
import com.dradenor.rndownloadermp.HttpRequestParams;
import com.dradenor.rndownloadermp.ParamAnalyzeException;
import com.selrador.storage.SelraDorStorage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class DownloadTask {

    public interface OnCompletedListener {
        void onDownloadCompletedListener(int taskId);
    }

    /**
     * Declaration order matters because isInit compares ordinals, so every constant after IDLE
     * counts as initialised, WAIT included.
     */
    public enum State {
        IDLE(-1),
        INIT(0),
        READY(1),
        DOWNLOADING(2),
        PAUSED(3),
        DOWNLOAD_FINISHED(4),
        END(5),
        WAIT(6)
        ;

        private byte value;

        private State(int value) {
            this.value = (byte) value;
        }

        /**
         * This is an overload taking an int, not an override of Object.equals, so only code
         * calling it with an int, such as get, uses it.
         */
        public boolean equals(int value) {
            return this.value == value;
        }

        public int value() {
            return value;
        }

        /**
         * Scans the constants in order, and an int with no matching constant, e.g. 7, returns
         * null.
         */
        public static State get(int value) {
            for (State e : values()) {
                if (e.equals(value)) {
                    return e;
                }
            }
            return null;
        }
    }

    /**
     * Volatile so that a value written by one thread is seen by others without locking, and the
     * same holds for mCurrentState.
     */
    protected volatile HttpRequestParams mHttpRequestParams;

    public void setHttpRequestParams(HttpRequestParams httpRequestParams) {
        mHttpRequestParams = httpRequestParams;
    }

    public HttpRequestParams getHttpRequestParams() {
        return mHttpRequestParams;
    }

    protected volatile State mCurrentState = State.IDLE;
    public void setCurrentState(State currentState) {
        mCurrentState = currentState;
    }
    public State getCurrentState() {
        return mCurrentState;
    }

    public boolean isInit() {
        return mCurrentState.compareTo(State.IDLE) > 0;
    }
    protected boolean isPaused() {
        return mCurrentState == State.PAUSED;
    }
    public boolean isFinished() {
        return mCurrentState == State.END;
    }

    /**
     * The default rejects piece selection, so only subclasses that override it can be asked for
     * pieces.
     */
    public List<SelraDorPiece> select(long id, long size) {
        throw new UnsupportedOperationException(getClass().getName() + " is unsupported select method");
    }
    public void update() {
    }

    public abstract void init() throws ParamAnalyzeException;
    public abstract void initFile() throws IOException;
    public abstract void start() throws IOException;
    public abstract void restart() throws IOException;
    public abstract void pause();
    public abstract void lostConnection();
    public abstract void finish() throws IOException;
    public abstract void process(long totalProgress) throws IOException;
    public abstract boolean delete(boolean deleteTaskInfo);

    public abstract Task getTaskInfo();
    public abstract SelraDorStorage getFile();

    public abstract boolean isRestart();

    /**
     * Created on the first registration. Duplicates are kept, so a listener added twice fires
     * twice per notification.
     */
    private List<OnCompletedListener> mOnCompletedListeners;
    public void setOnCompletedListener(OnCompletedListener l) {
        if (mOnCompletedListeners == null) {
            mOnCompletedListeners = new ArrayList<>();
        }
        mOnCompletedListeners.add(l);
    }
    /**
     * Listeners run in registration order on the caller's thread, and with none registered nothing
     * happens.
     */
    public void notifyOnCompletedListener(int taskId) {
        if (mOnCompletedListeners != null) {
            for (OnCompletedListener l : mOnCompletedListeners) {
                l.onDownloadCompletedListener(taskId);
            }
        }
    }
}
