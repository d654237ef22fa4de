/*
 * A checked exception that carries the id of the download task it concerns alongside its message.
 */
package com.selrador.exceptions;

public class DownloadTaskException extends Exception {
	private int mTaskId;

	public DownloadTaskException(int taskId, String detailMessage) {
		super(detailMessage);
		mTaskId = taskId;
	}
	
	public int getTaskId() {
		return mTaskId;
	}
}
