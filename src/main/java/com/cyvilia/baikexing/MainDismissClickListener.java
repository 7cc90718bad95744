/*
 * On click, removes the stored task id from the TaskManager singleton with the false flag; the
 * handler acts only on the id, not on the activity it keeps.
 */
package com.cyvilia.baikexing;

import android.content.DialogInterface;

import com.cyvilia.baikexing.task.TaskManager;

final class MainDismissClickListener implements DialogInterface.OnClickListener {
	final MainActivity activity;
	final int taskId;

	MainDismissClickListener(MainActivity mainActivity, int dismissTaskId) {
		activity = mainActivity;
		taskId = dismissTaskId;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		TaskManager.getInstance().removeTaskAndNotify(taskId, false);
	}
}
