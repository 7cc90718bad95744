/*
 * Runnable that streams params.url into update/<cpName>.apk under the app's external files
 * directory, feeding each chunk to an MD5 digest as it writes. Progress percentages go back to the
 * client Messenger, and also to an ongoing notification unless silent. The result is OK only when
 * the finished hex digest matches params.md5; otherwise the file is deleted. It always sends
 * MSG_END with the file path, then stops the service.
 */
package com.jx.update.net;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import com.jx.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * 在后台线程下载params.url到外部私有目录update/下, 边下载边计算md5, 与params.md5比较.
 * 非静默下载时在通知栏显示进度.
 */
final class DownloadTask implements Runnable {
    static final String TAG = DownloadTask.class.getName();

    private static final String CHANNEL_ID = "jx_update";
    /**
     * One fixed ID so every progress update and the final cancel act on the same notification.
     */
    private static final int NOTIFICATION_ID = 0x6a78;
    /**
     * Used for both connect and read, in milliseconds, so a connection that stalls for 15 s fails.
     */
    private static final int TIMEOUT = 15000;

    final DownloadingService service;
    final DownloadParams params;
    final Messenger replyTo;

    DownloadTask(DownloadingService service, DownloadParams params, Messenger replyTo) {
        this.service = service;
        this.params = params;
        this.replyTo = replyTo;
    }

    @Override
    public void run() {
        // Named by cpName, so a later download of the same package overwrites the earlier file.
        File file = new File(service.getExternalFilesDir("update"), params.cpName + ".apk");
        // Stays FAIL unless the md5 comparison succeeds, so every exception path ends as a
        // failure.
        int result = DownloadCallback.RESULT_FAIL;

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = null;
        if (!params.silent) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Channels exist only from Android O; creating one with an existing ID does not
                // add a duplicate.
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "应用更新", NotificationManager.IMPORTANCE_LOW));
            }
            builder = new NotificationCompat.Builder(service, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle(params.title)
                    .setContentText("正在下载")
                    .setOngoing(true)
                    .setProgress(100, 0, false);
            manager.notify(NOTIFICATION_ID, builder.build());
        }

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(params.url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // -1 when the server sends no length, which turns off all progress reports below.
            int total = conn.getContentLength();

            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                int last = -1;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    digest.update(buffer, 0, n);
                    done += n;
                    if (total > 0) {
                        // done is a long so done * 100 cannot overflow for large files, e.g.
                        // 1,000,000 of 2,000,000 bytes gives 50.
                        int progress = (int) (done * 100 / total);
                        // Reporting only on change caps this at 101 messages and notification
                        // updates.
                        if (progress != last) {
                            last = progress;
                            send(Message.obtain(null, DownloadingService.MSG_PROGRESS, progress, 0));
                            if (builder != null) {
                                builder.setProgress(100, progress, false).setContentText("正在下载 " + progress + "%");
                                manager.notify(NOTIFICATION_ID, builder.build());
                            }
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            // The digest is lowercase hex compared ignoring case, and a null params.md5 never
            // matches.
            if (toHex(digest.digest()).equalsIgnoreCase(params.md5)) {
                result = DownloadCallback.RESULT_OK;
            } else {
                Logger.error(TAG, "md5 mismatch: " + params.url);
            }
        } catch (Exception e) {
            Logger.error(TAG, "download failed: " + params.url + " " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        if (result != DownloadCallback.RESULT_OK) {
            // Deletes a partial or mismatched file, as the DownloadCallback contract says.
            file.delete();
        }
        if (builder != null) {
            // The progress notification is removed whatever the outcome.
            manager.cancel(NOTIFICATION_ID);
        }

        // arg1 carries the result, and the file path is sent even on failure.
        Message msg = Message.obtain(null, DownloadingService.MSG_END, result, 0);
        Bundle data = new Bundle();
        data.putString(DownloadingService.KEY_FILE, file.getAbsolutePath());
        msg.setData(data);
        send(msg);

        // The service stops after every download, whatever the result.
        service.stopSelf();
    }

    private void send(Message msg) {
        try {
            replyTo.send(msg);
        } catch (RemoteException e) {
            // A client that has gone away is only logged; the download goes on.
            Logger.error(TAG, "client gone: " + e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff stops sign extension, so byte -1 becomes "ff" and not "ffffffff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
