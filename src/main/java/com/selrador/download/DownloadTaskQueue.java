/*
 * Holds download tasks in a TreeMap keyed by task id, ordered by a DownloadTaskComparator built
 * from the given TaskOrder, and limits how many run at once. Tasks enter in WAIT through put or
 * putAll. startTask either starts a task or leaves it waiting when a slot or its host is busy.
 * Each completion removes the task and lets startWaitTask fill the free slots. Two locks share the
 * state: mQueueMutex guards only the map, while mMutex is this object, so synchronized methods and
 * synchronized(mMutex) blocks both serialize the changes to mCurrentDownloadingTaskNum.
 */
package com.selrador.download;

import android.os.Message;
import android.util.Log;

import com.lorlelia.majid.report.listener.DownloadManagerListenerTask;
import com.dradenor.rndownloadermp.HttpRequestParams;
import com.selrador.download.common.DownloadTaskComparator;
import com.selrador.download.common.TaskOrder;
import com.selrador.download.dto.DownloadTaskInitDTO;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DownloadTaskQueue implements DownloadTask.OnCompletedListener {
	private static final String TAG = "DownloadTaskQueue";
	
	private static final int MIN_DOWNLOAD_TASK_PER_TIME = 1;
	private static final int DEFAULT_DOWNLOAD_TASK_PER_TIME = 5;
	private final TreeMap<Integer, DownloadTask> mDownloadTaskQueue;
	private final DownloadManagerListenerTask mDownloadManagerListener;
	private final DownloadTaskAsyncHandler mDownloadTaskAsyncHandler;
	private final Object mMutex; // 互斥锁，用于序列化对状态变量的访问
	private final Object mQueueMutex = new Object(); // 互斥锁，只锁定任务队列
	/**
	 * Written without a lock by updateHttpRequestParams; each task gets whatever value is current
	 * when it is started or handed over for CDN parsing.
	 */
	private volatile HttpRequestParams mHttpRequestParams;
	private boolean mIsPaused = false;
	private int mCurrentDownloadingTaskNum = 0; // 当前下载任务数
	/**
	 * Runs when the async handler finishes parsing a task's CDN URL for restartDownloadingTasks:
	 * success restarts the task, cancellation does nothing, and any other result is only logged.
	 */
	private DownloadTaskAsyncHandler.ParseCdnUrlCallback mParseCdnUrlAndRestart = new DownloadTaskAsyncHandler.ParseCdnUrlCallback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			
			DownloadTaskInitDTO dto = (DownloadTaskInitDTO) msg.obj;
			
			switch(msg.what) {
			case DownloadTaskAsyncHandler.WHAT_PARSE_CDN_URL_SUCCEED:
				onSucceed(dto.downloadTask);
				break;
			case DownloadTaskAsyncHandler.WHAT_CANCEL_HANDLE_TASK:
				break;
			default:
				onFailed(dto.reason);
				break;
			}
			
			return true;
		}
		
		private void onSucceed(DownloadTask downloadTask) {
			try {
				// A task paused while the parse ran has already been uncounted by pause, so
				// restarting it here would run a task the queue no longer counts.
				if (!downloadTask.isPaused()) {
					downloadTask.restart();
				}
			} catch (IOException e) {
				// Because mMutex is this object, this block also excludes the synchronized
				// methods, so the decrement cannot interleave with startTask's cap check.
				synchronized(mMutex) {
					downloadTask.pause();
					mCurrentDownloadingTaskNum--;
					Log.i(TAG, "parse cdn url and restart a task occurred exception. decrease mCurrentDownloadingTaskNum before = "+(mCurrentDownloadingTaskNum+1) + ", after = " +mCurrentDownloadingTaskNum);
				}
				mDownloadManagerListener.onExceptionOccurred(downloadTask.getTaskInfo().id, e.getMessage());
			}
		}

		private void onFailed(Throwable reason) {
			Log.e(TAG, "parse cdn url and restart is failed", reason);
		}
	};
	
	public DownloadTaskQueue(TaskOrder order,
			DownloadManagerListenerTask downloadManagerListener, 
			DownloadTaskAsyncHandler downloadTaskAsyncHandler) {
		// The comparator decides both iteration order and which WAIT task startWaitTask picks
		// first and which tasks restartDownloadingTasks keeps.
		mDownloadTaskQueue = new TreeMap<Integer, DownloadTask>(new DownloadTaskComparator(order));
		mDownloadManagerListener = downloadManagerListener;
		mDownloadTaskAsyncHandler = downloadTaskAsyncHandler;
		mMutex = this;
	}
	
	public DownloadTaskQueue(DownloadManagerListenerTask downloadManagerListener, 
			DownloadTaskAsyncHandler downloadTaskAsyncHandler) {
		this(TaskOrder.ASCENDING_SORT_BY_ID, downloadManagerListener, downloadTaskAsyncHandler);
	}
	
	public void updateHttpRequestParams(HttpRequestParams httpRequestParams) {
		mHttpRequestParams = httpRequestParams;
		Log.d(TAG, "update http request params");
	}
	
	/**
	 * Only a WAIT or PAUSED task is started, when no other task on the same host is DOWNLOADING
	 * and a slot is free. Otherwise it is put into WAIT. The count rises only after start()
	 * returns without throwing.
	 */
	public synchronized void startTask(int taskId) {
		
		// 如果有相同下载主机并且正在下载的任务，则该任务等待
		DownloadTask downloadTask = null;
		List<DownloadTask> tasks;
		// Copying the values under the map lock lets the host scan below run without holding
		// mQueueMutex, so put and remove on other threads are not blocked by it.
		synchronized(mQueueMutex) {
			downloadTask = mDownloadTaskQueue.get(taskId);
			tasks = new LinkedList<DownloadTask>(mDownloadTaskQueue.values());
		}
		// mIsPaused is true only while pauseAll runs, which blocks starts during a pause-all. A
		// task that is not WAIT or PAUSED (already downloading, or done) is left as it is.
		if (mIsPaused || !isWaitOrPausedTask(downloadTask)) {
			return;
		}
		try {
			URL url = new URL(downloadTask.getTaskInfo().url);
			// Only tasks in DOWNLOADING state on the same host block this one; e.g. two tasks on
			// the same host with a free slot still leave the second one in WAIT until the first
			// finishes.
			for (DownloadTask tmp : tasks) {
				URL tmpUrl = new URL(tmp.getTaskInfo().url);
				if (url.getHost().equals(tmpUrl.getHost()) && tmp.getCurrentState() == DownloadTask.State.DOWNLOADING && tmp.getTaskInfo().id != downloadTask.getTaskInfo().id) {
					downloadTask.setCurrentState(DownloadTask.State.WAIT);
					mDownloadManagerListener.onDownloadWait(taskId);
					return;
				}
			}
		} catch (MalformedURLException e1) {
			// A malformed URL in this task or in any queued task ends the scan, so this task is
			// marked PAUSED instead of being started.
			downloadTask.setCurrentState(DownloadTask.State.PAUSED);
			mDownloadManagerListener.onDownloadPaused(taskId);
			return;
		}

		// With the default cap of 5, a sixth start request while five are counted goes to WAIT and
		// is picked up later by startWaitTask.
		if (mCurrentDownloadingTaskNum >= getMaxDownloadTaskPerTime()) {
			downloadTask.setCurrentState(DownloadTask.State.WAIT);
			mDownloadManagerListener.onDownloadWait(taskId);
		} else {
			try {
				downloadTask.setHttpRequestParams(mHttpRequestParams);
				downloadTask.start();
				mCurrentDownloadingTaskNum++;
				Log.i(TAG, "start a task. increase mCurrentDownloadingTaskNum before = "+(mCurrentDownloadingTaskNum-1) + ", after = " +mCurrentDownloadingTaskNum);
			} catch (Exception e) {
				// The counter was never raised because start() threw first, so only the task
				// itself needs pausing here.
				downloadTask.pause();
				mDownloadManagerListener.onExceptionOccurred(taskId, e.getMessage());
			}
		}
	}
	
	/**
	 * Repeatedly takes the first WAIT task in map order and starts it until the cap is reached, no
	 * WAIT task remains or pauseAll is running; unlike startTask it makes no same-host check.
	 */
	private synchronized void startWaitTask() {
		
		while (!mIsPaused && getMaxDownloadTaskPerTime() > mCurrentDownloadingTaskNum) {
			
			DownloadTask downloadTask = getWaitDownloadTask();
			
			if (downloadTask == null) {
				break;
			}
			
			// 队列中有无效的下载地址时跳过本轮
			try {
				URL url = new URL(downloadTask.getTaskInfo().url);
				for (Map.Entry<Integer, DownloadTask> entry : mDownloadTaskQueue.entrySet()) {
					DownloadTask tmp = entry.getValue();
					URL tmpUrl = new URL(tmp.getTaskInfo().url);
				}
			} catch (MalformedURLException e1) {
				continue;
			}

			downloadTask.setHttpRequestParams(mHttpRequestParams);
			try {
				downloadTask.start();
				// Counting only after start() returns keeps a failed start from holding a slot.
				mCurrentDownloadingTaskNum++;
				Log.i(TAG, "start wait task. increase mCurrentDownloadingTaskNum before = "+(mCurrentDownloadingTaskNum-1) + ", after = " +mCurrentDownloadingTaskNum);
			} catch (IOException e) {
				downloadTask.pause();
				mDownloadManagerListener.onExceptionOccurred(downloadTask.getTaskInfo().id, e.getMessage());
			}
		}
	}
	
	public synchronized void restartDownloadingTasks() {
		
		// 重新解析正在下载任务的cdn url；超出并发上限时，只重启前面的任务，其余任务和等待任务暂停
		if (getMaxDownloadTaskPerTime() >= mCurrentDownloadingTaskNum) {
			
			for (DownloadTask downloadTask : listDownloadingTasks()) {
				downloadTask.setHttpRequestParams(mHttpRequestParams);
				DownloadTaskInitDTO dto = new DownloadTaskInitDTO();
				dto.downloadTask = downloadTask;
				mDownloadTaskAsyncHandler.startParseCdnUrl(dto, mParseCdnUrlAndRestart);
			}

		} else if (getMaxDownloadTaskPerTime() < mCurrentDownloadingTaskNum) {
			
			List<DownloadTask> downloadingTasks = listDownloadingTasks();
			// Example: cap 5 and 7 counted tasks gives restartTasks as the first 5 in map order
			// and pausedTasks as the other 2, leaving the count at 5; min() covers a list shorter
			// than the count.
			int minSize = Math.min(getMaxDownloadTaskPerTime(), downloadingTasks.size());
			List<DownloadTask> restartTasks = downloadingTasks.subList(0, minSize);
			List<DownloadTask> pausedTasks = downloadingTasks.subList(minSize, downloadingTasks.size());
			
			for (DownloadTask downloadTask : restartTasks) {
				downloadTask.setHttpRequestParams(mHttpRequestParams);
				DownloadTaskInitDTO dto = new DownloadTaskInitDTO();
				dto.downloadTask = downloadTask;
				mDownloadTaskAsyncHandler.startParseCdnUrl(dto, mParseCdnUrlAndRestart);
			}
			
			for (DownloadTask downloadTask : pausedTasks) {
				downloadTask.pause();
				synchronized(mMutex) {
					mCurrentDownloadingTaskNum--;
					Log.i(TAG, "pause task when restart downloading task. decrease mCurrentDownloadingTaskNum before = "+(mCurrentDownloadingTaskNum+1) + ", after = " +mCurrentDownloadingTaskNum);
				}
			}
			
			// Waiting tasks are paused as well in the over-cap case, so none of them is picked up
			// later by startWaitTask.
			List<DownloadTask> waitTasks = listWaitTasks();
			for (DownloadTask downloadTask : waitTasks) {
				downloadTask.pause();
			}
		}
	}

	private boolean isWaitOrPausedTask(DownloadTask downloadTask) {
		return downloadTask != null && (downloadTask.getCurrentState() == DownloadTask.State.WAIT || downloadTask.getCurrentState() == DownloadTask.State.PAUSED);
	}
	
	private boolean isWaitTask(DownloadTask downloadTask) {
		return downloadTask != null && downloadTask.getCurrentState() == DownloadTask.State.WAIT;
	}
	
	private boolean isDownloadingTask(DownloadTask downloadTask) {
		// Any task that is neither paused nor WAIT counts as downloading, so states other than
		// DOWNLOADING also occupy a slot.
		return downloadTask != null && (!downloadTask.isPaused() && downloadTask.getCurrentState() != DownloadTask.State.WAIT);
	}
	
	private DownloadTask getWaitDownloadTask() {
		// Returns the first WAIT task in comparator order, or null when none is waiting.
		synchronized (mQueueMutex) {
			for (DownloadTask task : mDownloadTaskQueue.values()) {
				if (task.getCurrentState() == DownloadTask.State.WAIT) {
					return task;
				}
			}
			return null;
		}
	}
	
	private List<DownloadTask> listDownloadingTasks() {
		
		List<DownloadTask> tasks = new LinkedList<DownloadTask>();
		synchronized (mQueueMutex) {
			for (DownloadTask task : mDownloadTaskQueue.values()) {
				if (isDownloadingTask(task)) {
					tasks.add(task);
				}
			}
		}
		return tasks;
	}
	
	private List<DownloadTask> listWaitTasks() {
		
		List<DownloadTask> tasks = new LinkedList<DownloadTask>();
		synchronized (mQueueMutex) {
			for (DownloadTask task : mDownloadTaskQueue.values()) {
				if (isWaitTask(task)) {
					tasks.add(task);
				}
			}
		}
		return tasks;
	}
	
	public void pause(int taskId) {

		DownloadTask downloadTask = null;
		synchronized (mQueueMutex) {
			downloadTask = mDownloadTaskQueue.get(taskId);
		}
		// A task reporting isRestart() is paused even if isPaused() is true, so that restart state
		// is covered too.
		if (downloadTask != null && (!downloadTask.isPaused() || downloadTask.isRestart())) {
			
			// Captured before pause() so the decrement follows the state the task had while it was
			// counted.
			boolean isDownloadingTask = isDownloadingTask(downloadTask);
			downloadTask.pause();
			if (isDownloadingTask) {
				synchronized(mMutex) {					
					mCurrentDownloadingTaskNum--;
					Log.i(TAG, "pause a downloading task. decrease mCurrentDownloadingTaskNum before = "+(mCurrentDownloadingTaskNum+1) + ", after = " +mCurrentDownloadingTaskNum);
				}
			}
		}
	}
	
	/**
	 * Pauses every queued task, waiting ones included, and sets the count straight to zero instead
	 * of decrementing per task; mIsPaused keeps startTask and startWaitTask from starting anything
	 * while this runs.
	 */
	public void pauseAll() {

		mIsPaused = true;
		List<DownloadTask> tasks;
		synchronized (mQueueMutex) {
			tasks = new LinkedList<DownloadTask>(mDownloadTaskQueue.values());
		}
		for (DownloadTask downloadTask : tasks) {
			downloadTask.pause();
		}
		synchronized(mMutex) {
			mCurrentDownloadingTaskNum = 0;
			Log.i(TAG, "pause all downloading tasks. decrease mCurrentDownloadingTaskNum before = "+mCurrentDownloadingTaskNum + ", after = 0");
		}
		mIsPaused = false;
	}
	
	/**
	 * Marks the task WAIT, hears its completion and notifies before adding it. Unlike Map.put,
	 * this returns the given task, not the entry it replaced.
	 */
	public DownloadTask put(int taskId, DownloadTask downloadTask) {
		downloadTask.setCurrentState(DownloadTask.State.WAIT);
		downloadTask.setOnCompletedListener(this);
		mDownloadManagerListener.onDownloadWait(taskId);
		synchronized (mQueueMutex) {
			// A task with an id already in the map replaces the old entry, and the replaced task
			// is dropped without being paused or uncounted.
			mDownloadTaskQueue.put(taskId, downloadTask);
			return downloadTask;
		}
	}
	
	/**
	 * Unlike put, this does not register the queue as each task's completion listener, and it keys
	 * entries by each task's own id.
	 */
	public void putAll(Collection<DownloadTask> downloadTasks) {
		for (DownloadTask downloadTask : downloadTasks) {
			downloadTask.setCurrentState(DownloadTask.State.WAIT);
			mDownloadManagerListener.onDownloadWait(downloadTask.getTaskInfo().id);
			synchronized (mQueueMutex) {
				mDownloadTaskQueue.put(downloadTask.getTaskInfo().id, downloadTask);
			}
		}
	}
	
	public DownloadTask get(int taskId) {
		synchronized (mQueueMutex) {
			return mDownloadTaskQueue.get(taskId);
		}
	}
	
	/**
	 * isRemoveDirectly true drops the task from the map without calling delete; otherwise
	 * onlyRemoveFile is passed to delete. Returns the removed task, or null when the id is
	 * unknown.
	 */
	public DownloadTask remove(int taskId, boolean isRemoveDirectly, boolean onlyRemoveFile) {
		
		DownloadTask downloadTask = null;
		synchronized (mQueueMutex) {
			downloadTask = mDownloadTaskQueue.remove(taskId);
		}
		
		if (downloadTask != null) {
			// Checked before delete so the slot is freed according to the state the task had while
			// queued.
			boolean isDownloadingTask = isDownloadingTask(downloadTask);
			
			if (!isRemoveDirectly) {
				downloadTask.delete(onlyRemoveFile);
			}
			
			if (isDownloadingTask) {
				synchronized(mMutex) {					
					mCurrentDownloadingTaskNum--;
					Log.i(TAG, "remove a downloading task. decrease mCurrentDownloadingTaskNum before = "+(mCurrentDownloadingTaskNum+1) + ", after = " +mCurrentDownloadingTaskNum);
				}
			}
		}
		
		return downloadTask;
	}

	/**
	 * Removes without deleting files, freeing the task's slot if it was still counted, and starts
	 * the waiting tasks that the free slots allow.
	 */
	@Override
	public void onDownloadCompletedListener(int taskId) {
		this.remove(taskId, true, false);
		// The removal runs first so the freed slot is already subtracted when startWaitTask checks
		// the cap.
		startWaitTask();
	}
	
	private int getMaxDownloadTaskPerTime() {
		int maxDownloadTaskPerTime = DEFAULT_DOWNLOAD_TASK_PER_TIME;
		
		// The value is always DEFAULT_DOWNLOAD_TASK_PER_TIME, i.e. 5; max() keeps any replacement
		// value from falling below 1.
		return Math.max(MIN_DOWNLOAD_TASK_PER_TIME, maxDownloadTaskPerTime);
	}
}
