/*
 * Runs the delete request once the user confirms the dialog, and the fragment receives the task
 * result.
 */
package com.cyvilia.baikexing.fragment;

import android.content.DialogInterface;

import com.cyvilia.baikexing.api.ItemStatusTask;

final class MdbDeleteConfirmListener implements DialogInterface.OnClickListener {
	final MdbItemFragment fragment;
	final String itemId;
	MdbDeleteConfirmListener(MdbItemFragment f, String itemId) {
		fragment = f;
		this.itemId = itemId;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		ItemStatusTask deleteTask = new ItemStatusTask();
		deleteTask.setListener(fragment);
		// Sends item id, status 1 and op 3; onResult removes the row when the reply has op 3 and
		// status 1.
		deleteTask.execute(new String[] { itemId, "1", "3" });
	}
}
