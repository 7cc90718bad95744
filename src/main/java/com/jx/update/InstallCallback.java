package com.jx.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.jx.update.net.DownloadCallback;

import java.io.File;

/**
 * 下载完成后打开安装界面. Android 7.0起经FileProvider(authority为包名+".fileprovider")给出content Uri.
 */
final class InstallCallback implements DownloadCallback {

    final Context context;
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
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(file));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(new File(file));
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
