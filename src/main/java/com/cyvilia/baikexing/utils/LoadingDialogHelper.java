/*
 * Keeps at most one progress dialog in a static field: showLoading always dismisses the previous
 * dialog before showing a new one, and dismiss clears the field so repeated calls do nothing.
 */
package com.cyvilia.baikexing.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 全局唯一的加载提示框.
 */
public final class LoadingDialogHelper {

    private static ProgressDialog dialog;

    private LoadingDialogHelper() {
    }

    /**
     * 显示加载提示, 先关掉之前的一个; 不能按返回键取消.
     */
    public static void showLoading(Context context, String text) {
        dismiss();
        dialog = ProgressDialog.show(context, null, text);
    }

    public static void dismiss() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // Cleared even when the dialog was no longer showing, so no finished dialog stays
            // referenced.
            dialog = null;
        }
    }
}
