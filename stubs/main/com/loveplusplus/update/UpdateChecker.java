// Stand-in for the update-checker library the app was built with, which no registry serves. It
// reads the JSON at checkUrl ({"versionCode", "versionName", "url", "updateMessage"}) off the main
// thread and, when its versionCode is newer than the installed one, offers the download in a
// dialog or a notification.
package com.loveplusplus.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class UpdateChecker {
    private static final String TAG = "UpdateChecker";
    private static final String CHANNEL_ID = "update";
    private static final int NOTIFICATION_ID = 1;

    public static void checkForDialog(Activity activity, String checkUrl, boolean showToast) throws UpdateCheckException {
        check(activity, checkUrl, showToast, true);
    }

    public static void checkForNotification(Activity activity, String checkUrl, boolean showToast) throws UpdateCheckException {
        check(activity, checkUrl, showToast, false);
    }

    private static void check(final Activity activity, String checkUrl, final boolean showToast, final boolean dialog)
            throws UpdateCheckException {
        if (activity == null) {
            throw new UpdateCheckException("no activity to show the update in");
        }
        if (checkUrl == null || checkUrl.isEmpty()) {
            throw new UpdateCheckException("no update url");
        }
        final URL url;
        try {
            url = new URL(checkUrl);
        } catch (MalformedURLException e) {
            throw new UpdateCheckException("bad update url: " + checkUrl);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = url.openStream()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
                    final JSONObject update = new JSONObject(body.toString(StandardCharsets.UTF_8.name()));
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            show(activity, update, showToast, dialog);
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "update check failed", e);
                }
            }
        }).start();
    }

    private static void show(Activity activity, JSONObject update, boolean showToast, boolean dialog) {
        if (update.optLong("versionCode") <= AppUtils.getVersionCode(activity)) {
            if (showToast) {
                Toast.makeText(activity, "当前已是最新版本", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        String title = "发现新版本 " + update.optString("versionName");
        String message = update.optString("updateMessage");
        final Intent download = new Intent(Intent.ACTION_VIEW, Uri.parse(update.optString("url")));
        if (dialog) {
            final Context context = activity;
            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("下载", (d, which) -> context.startActivity(download))
                    .setNegativeButton("取消", null)
                    .show();
            return;
        }
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "更新", NotificationManager.IMPORTANCE_DEFAULT));
        Notification notification = new Notification.Builder(activity, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(PendingIntent.getActivity(activity, 0, download, PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build();
        manager.notify(NOTIFICATION_ID, notification);
    }
}
