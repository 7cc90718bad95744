/*
 * DownloadCallback that reports a failed download with a toast unless silent, and on success opens
 * the system installer for the downloaded file.
 */
package com.jx.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.jx.update.net.DownloadCallback;

import java.io.File;

/**
 * 下载完成后以文件Uri打开安装界面.
 */
final class InstallCallback implements DownloadCallback {

    /**
     * JxUpdateAgent passes the application context here.
     */
    final Context context;
    /**
     * Only hides the failure toast; success always opens the installer.
     */
    final boolean silent;

    InstallCallback(Context context, boolean silent) {
        this.context = context;
        this.silent = silent;
    }

    @Override
    public void onProgressUpdate(int progress) {
        // 进度由DownloadingService显示在通知栏
    }

    @Override
    public void onEnd(int result, String file) {
        if (result != RESULT_OK) {
            if (!silent) {
                Toast.makeText(context, "新版本下载失败", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Uses a file Uri and the package-archive MIME type for the installer.
        intent.setDataAndType(Uri.fromFile(new File(file)), "application/vnd.android.package-archive");
        // NEW_TASK is needed to start an activity from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
