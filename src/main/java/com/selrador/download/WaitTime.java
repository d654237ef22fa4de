/*
 * Decides how many seconds to wait before a download, using the last download time kept in
 * SharedPreferences and a clock taken from a remote server's Date header when reachable.
 * getSeconds also sets an end time that isOverdue later checks, and updateLastDownloadTime stores
 * a new start point. parseWaitTimeSeconds reads a wait value from a response body beginning with
 * "waitseconds:".
 */
package com.selrador.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WaitTime {
	public static final String WAIT_TIME_TAG = "waitseconds:";
	private static final String TAG = "WaitTime";
	//等待结束时间
	private long mEndTime = 0;
	//等待的秒数
	private static final short WAIT_SECONDS = 30;
	/**
	 * Used twice: added on top of the wait when setting the end time, and again as the threshold
	 * past that end time in isOverdue.
	 */
	private static final short OVER_WAITTIME = 60;//秒
	private static final short DOWNLOAD_INTERVAL = 60;
	
	private static final String WAIT_TIME_PREFS = "waitTimePrefs"; //等待时间
	
	private Context mContext;
	private long mLastDownloadTime = 0;
	private long mlastOperation = 0;
	
	public WaitTime(Context context){
		mContext = context;
		mLastDownloadTime = getLastdownloadtime();
	}
	
	/**
	 * Examples: no stored time gives 30; last download 20 s ago gives 60-20=40; 50 s ago gives
	 * max(30, 10)=30; 60 s or more gives 30 and clears the stored start; a clock behind the stored
	 * time gives 60.
	 */
	public int getSeconds(){
		int seconds = WAIT_SECONDS;
		
		if (mLastDownloadTime > 0){
			long currentTime = currentTimeMillis();
			long intervalSecond = (currentTime - mLastDownloadTime) / 1000;
			if (intervalSecond < 0){
				seconds = DOWNLOAD_INTERVAL;//当前时间比上次下载时间还小时使用整个下载间隔
				Log.d(TAG, "currentTime < lastDownloadTime");
			}else if (intervalSecond < DOWNLOAD_INTERVAL){
				seconds = (int)(DOWNLOAD_INTERVAL - intervalSecond);
				seconds = Math.max(WAIT_SECONDS, seconds);
			}else{
				mLastDownloadTime = 0;
			}
		}
		
		// Every call also moves the end time, so a call with 30 seconds makes isOverdue true from
		// about 150 seconds later (30 plus 60, plus the 60 threshold).
		updateLastEndTime((short)seconds);
		
		return seconds;
	}
	
	public void updateLastDownloadTime(){
		mLastDownloadTime = currentTimeMillis();
		recordLastDownloadTime();
	}
	
	public long getLastdownloadtime() {
		return mContext.getSharedPreferences(WAIT_TIME_PREFS, Context.MODE_PRIVATE).getLong("lastDownloadTime", 0);
	}
	
	private void recordLastDownloadTime(){
		SharedPreferences.Editor editor = mContext.getSharedPreferences(WAIT_TIME_PREFS,
				Context.MODE_PRIVATE).edit();
		editor.putLong("lastDownloadTime", mLastDownloadTime);
		editor.commit();
	}
	
	/**
	 * Performs a blocking HTTPS request on each call and uses the server's Date header; any
	 * exception or a missing Date falls back to the device clock.
	 */
	private static long currentTimeMillis(){
		HttpURLConnection conn = null;
		long currentTime = System.currentTimeMillis();
		try {
			URL url = new URL("https://www.baidu.com");
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; rv:36.0) Gecko/20100101 Firefox/36.04");			
			conn.setRequestProperty("Referer", "https://www.baidu.com/");	
			conn.setUseCaches(false);
			conn.connect();				
			if (conn.getDate() > 0){
				currentTime = conn.getDate();
				Log.d(TAG, "use network time : "+currentTime);
			}
		} catch (Exception e) {
			Log.d(TAG, "use local time");
		} finally{
			if (conn != null){
				conn.disconnect();
			}
		}
		
		return currentTime;
	}
	
	
	public static short parseWaitTimeSeconds(String html){
		
		if (!TextUtils.isEmpty(html)){
			int index = html.indexOf(WAIT_TIME_TAG);
			// Only a body that starts with the tag is read; for example "waitseconds: 45 rest"
			// gives 45, and anything else gives 0. A number above 32767 makes Short.valueOf throw
			// NumberFormatException.
			if (index == 0){
				// The number may be followed by white space or more text.
				Matcher number = Pattern.compile("^\\s*(\\d+)").matcher(html.substring(WAIT_TIME_TAG.length()));
				return number.find() ? Short.valueOf(number.group(1)) : 0;
			}
		}
		
		return 0;
	}
	
	public void updateLastEndTime(short waitSecondTime){
		mEndTime = WaitTime.currentTimeMillis() + (waitSecondTime + OVER_WAITTIME) * 1000;
	}
	
	public boolean isOverdue(){
		// Integer division drops partial seconds, so the result turns true only once at least 60
		// whole seconds have passed since mEndTime.
		long time = (WaitTime.currentTimeMillis() - mEndTime) / 1000;
		return time >= OVER_WAITTIME;
	}
}
