/*
 * Positive-button handler of the update dialog that starts a non-silent download of the version in
 * the response.
 */
package com.jx.update;

import android.content.Context;
import android.content.DialogInterface;

import com.jx.update.net.UpdateResponse;

/**
 * 更新对话框的"立即更新": 开始下载, 通知栏显示进度.
 */
final class UpdateDialogListener implements DialogInterface.OnClickListener {

    final Context context;
    final UpdateResponse response;

    UpdateDialogListener(Context context, UpdateResponse response) {
        this.context = context;
        this.response = response;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // false makes the download show notification progress and a toast on failure; which is
        // ignored since this listener serves one button.
        JxUpdateAgent.startDownload(context, response, false);
    }
}
