/*
 * Dialog button handler for MainActivity that, on click, removes the task with the stored id from
 * the TaskManager singleton, passing false, whatever button index is reported.
 */
package com.cyvilia.baikexing;

import android.content.DialogInterface;

import com.cyvilia.baikexing.task.TaskManager;

final class MainCancelClickListener implements DialogInterface.OnClickListener {
	final MainActivity activity;
	final int taskId;

	MainCancelClickListener(MainActivity mainActivity, int id) {
		activity = mainActivity;
		taskId = id;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		TaskManager.getInstance().removeTaskAndNotify(taskId, false);
	}
}
