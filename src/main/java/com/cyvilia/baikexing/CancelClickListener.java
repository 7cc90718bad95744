/*
 * Dialog button handler created by MainResponseTask: on click it removes the failed task from the
 * TaskManager singleton, passing false, whichever button index arrives.
 */
package com.cyvilia.baikexing;

import android.content.DialogInterface;

import com.cyvilia.baikexing.task.TaskManager;

final class CancelClickListener implements DialogInterface.OnClickListener {
    final MainResponseTask task;
    final int taskId;

    CancelClickListener(MainResponseTask requestTask, int id) {
        task = requestTask;
        taskId = id;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        TaskManager.getInstance().removeTaskAndNotify(taskId, false);
    }
}
