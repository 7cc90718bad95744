/*
 * Starts update checks, optionally only on Wi-Fi, through UpdateCheckTask, which calls
 * onUpdateReturned back on the main thread. That method tells the shared listener first, then,
 * only when there is an update, shows a dialog or starts the download directly depending on mode.
 * Downloads go through DownloadServiceClient with the expected md5, and InstallCallback opens the
 * installer when they end.
 */
package com.jx.update;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jx.update.net.DownloadServiceClient;
import com.jx.update.net.UpdateResponse;

import java.util.Locale;

/**
 * 检查更新的入口. 检查在后台进行, 结果在主线程先交给监听器, 有新版本时:
 * update() 弹出更新对话框(context须为Activity), silentUpdate() 静默下载,
 * forceUpdate() 直接下载(通知栏显示进度); 下载完成且md5一致后打开安装界面.
 */
public final class JxUpdateAgent {
    /**
     * Chosen by the three public entry points and carried through UpdateCheckTask back to
     * onUpdateReturned.
     */
    static final int MODE_MANUAL = 0;
    static final int MODE_SILENT = 1;
    static final int MODE_FORCE = 2;

    private static boolean updateOnlyWifi = true;
    /**
     * One static listener shared by every check; setting it again replaces the previous one.
     */
    private static JxUpdateListener updateListener;

    private JxUpdateAgent() {
    }

    /**
     * 为true(默认)时只在Wi-Fi下检查更新, 否则不检查.
     */
    public static void setUpdateOnlyWifi(boolean onlyWifi) {
        updateOnlyWifi = onlyWifi;
    }

    public static void setUpdateListener(JxUpdateListener listener) {
        updateListener = listener;
    }

    public static void update(Context context) {
        check(context, MODE_MANUAL);
    }

    public static void silentUpdate(Context context) {
        check(context, MODE_SILENT);
    }

    public static void forceUpdate(Context context) {
        check(context, MODE_FORCE);
    }

    private static void check(Context context, int mode) {
        // When the Wi-Fi check fails this returns without starting a task, so the listener is not
        // called at all.
        if (updateOnlyWifi && !isWifi(context)) {
            return;
        }
        // Runs the request off the main thread; the result comes back through onPostExecute.
        new UpdateCheckTask(context, mode).execute();
    }

    /**
     * 检查结束(主线程). response为null表示检查失败.
     */
    static void onUpdateReturned(Context context, int mode, UpdateResponse response) {
        int status;
        if (response == null) {
            status = JxUpdateListener.STATUS_TIMEOUT;
            // The listener contract promises a non-null response with hasUpdate false for a failed
            // check, so the flow below ends after the listener call.
            response = new UpdateResponse(null);
        } else {
            status = response.hasUpdate ? JxUpdateListener.STATUS_YES : JxUpdateListener.STATUS_NO;
        }

        // Reads the static field once, so the null check and the call use the same listener.
        JxUpdateListener listener = updateListener;
        if (listener != null) {
            listener.onUpdateReturned(status, response);
        }

        // The listener is told first, even when a dialog or download follows.
        if (!response.hasUpdate) {
            return;
        }
        if (mode == MODE_MANUAL) {
            showUpdateDialog(context, response);
        } else {
            // FORCE is not silent, so it shows the notification progress and any failure toast,
            // while SILENT hides both.
            startDownload(context, response, mode == MODE_SILENT);
        }
    }

    private static void showUpdateDialog(Context context, UpdateResponse response) {
        // Bytes to MiB, e.g. 5242880 bytes gives "5.00M".
        String size = String.format(Locale.getDefault(), "%.2fM", response.size / 1048576f);
        String message = "最新版本：" + response.version + "\n新版本大小：" + size + "\n\n更新内容\n" + response.updateLog;
        new AlertDialog.Builder(context)
                .setTitle("发现新版本")
                .setMessage(message)
                .setPositiveButton("立即更新", new UpdateDialogListener(context, response))
                .setNegativeButton("以后再说", null)
                .show();
    }

    static void startDownload(Context context, UpdateResponse response, boolean silent) {
        // Title is the app label followed by the new version, and it goes to the download client.
        String title = context.getApplicationInfo().loadLabel(context.getPackageManager()) + " " + response.version;
        DownloadServiceClient client = new DownloadServiceClient(context, context.getPackageName(), title,
                response.path, new InstallCallback(context.getApplicationContext(), silent));
        // The expected md5 is checked after the download, and a mismatch counts as failure.
        client.setMd5(response.md5);
        client.setSilent(silent);
        client.startDownload();
    }

    private static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or a connection that is not Wi-Fi, both give false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
