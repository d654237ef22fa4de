/*
 * Carries the task, its flags, a failure exception and request parameters together as one object;
 * all fields are public and set directly, with no logic of its own.
 */
package com.selrador.download.dto;

import com.lorlelia.majid.database.elements.Task;
import com.dradenor.rndownloadermp.HttpRequestParams;
import com.selrador.download.DownloadTask;
import com.selrador.exceptions.DownloadTaskException;

public class DownloadTaskInitDTO {
	public DownloadTask downloadTask;
	public boolean isWaitLimitAvailable;	// 是否等待开始下载
	public boolean isStartTask;
	public boolean isRetry;
	public boolean isOverwrite;
	public Task task;
	public DownloadTaskException reason;
	public boolean isUpdateCdnUrl;
	public HttpRequestParams httpRequestParams;	// 真实请求url的参数
}
