/*
 * Dialog click handler that calls removeTaskAndNotify(86, false) on the shared TaskManager; the
 * dialog and button arguments are ignored.
 */
package com.cyvilia.baikexing.fragment;

import android.content.DialogInterface;

import com.cyvilia.baikexing.task.TaskManager;

/**
 * The user declines: the transfer task is removed and 516 re-enables the button.
 */
final class CouponInvalidCancelListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        TaskManager.getInstance().removeTaskAndNotify(86, false);
    }
}
