/*
 * Dialog click handler that calls cancelTask(86) on the shared TaskManager; the dialog and button
 * arguments are ignored.
 */
package com.cyvilia.baikexing.fragment;

import android.content.DialogInterface;

import com.cyvilia.baikexing.task.TaskManager;

/**
 * The user accepts the invalid coupon: the transfer task goes on.
 */
final class CouponInvalidConfirmListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        TaskManager.getInstance().cancelTask(86);
    }
}
