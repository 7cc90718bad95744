/*
 * Dialog retry handler for MainActivity: on click it calls bindTaobaoUser again with the task id
 * and UserInfo captured at construction, whatever button index arrives.
 */
package com.cyvilia.baikexing;

import android.content.DialogInterface;

import com.cyvilia.baikexing.model.UserInfo;

final class MainRetryClickListener implements DialogInterface.OnClickListener {
	final MainActivity activity;
	final int taskId;
    final UserInfo retryRequest;

    MainRetryClickListener(MainActivity mainActivity, int id, UserInfo request) {
		activity = mainActivity;
		taskId = id;
        retryRequest = request;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// 重新绑定
        activity.bindTaobaoUser(taskId, retryRequest);
	}
}
