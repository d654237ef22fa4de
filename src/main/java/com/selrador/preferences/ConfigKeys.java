/*
 * Names the string keys under which settings are stored in and read from APPGlobals. Each constant
 * is only the key text, so a setting's type and default are decided by whichever code reads it, as
 * with the typed getters of APPGlobals.
 */
package com.selrador.preferences;

/**
 * Keys for APPGlobals.
 */
public class ConfigKeys {

	public static final String LAST_DOWN_TIME = "lastDownTime";
	public static final String LICENCE = "licence";
	public static final String REFERER = "referer";
	/**
	 * MainHostWithScheme:http(s)://www.host.example
	 */
	public static final String MAIN_HOST_WITH_SCHEME = "mainHostWithScheme";
	public static final String IS_VIP = "isVip";
	public static final String LOCAL_STORE_DIR = "localStoreDir";
	public static final String IS_MEMBER_PAUSE_ENABLE = "isMemberPauseEnable";
	public static final String WAITINBACKGROUND_ENABLE = "waitInBackgroundEnable";
	public static final String DOWNLOAD_TASK_PER_TIME = "maxDownloadTaskPerTime";
	public static final String DOWNLOAD_RATE_THRESHOLD = "downloadRateThreshold";
	public static final String DOWNLOAD_ASYNC_WORKER_NUM = "downloadAsyncWorkerNum";
	public static final String DOWNLOAD_MAX_ASYNC_WORKER_NUM = "downloadMaxAsyncWorkerNum";
	public static final String DOWNLOAD_PIECE_LEN = "downloadPieceLen";
	/**
	 * SelraDorPiece reads this as an int byte count for its block buffer, falling back to 128KB
	 * when unset.
	 */
	public static final String DOWNLOAD_BLOCK_BUFFER = "downloadBlockBuffer";
	public static final String SOCKET_HOST = "socketHost";
	public static final String SOCKET_PORT = "socketPort";
	public static final String TEST_CDN_HOST = "testCdnHost";

}
