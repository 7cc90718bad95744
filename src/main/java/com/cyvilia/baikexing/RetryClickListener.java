/*
 * Retry button for the error dialog built by MainResponseTask: it reaches MainActivity through the
 * task's callback and calls bindTaobaoUser again with the failed task id and the saved id and
 * nick.
 */
package com.cyvilia.baikexing;

import android.content.DialogInterface;

import com.cyvilia.baikexing.model.UserInfo;

final class RetryClickListener implements DialogInterface.OnClickListener {
    final MainResponseTask task;
    final int taskId;
    final UserInfo retryRequest;

    RetryClickListener(MainResponseTask requestTask, int id, UserInfo request) {
        task = requestTask;
        taskId = id;
        retryRequest = request;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // 重新绑定
        task.outer.activity.bindTaobaoUser(taskId, retryRequest);
    }
}
