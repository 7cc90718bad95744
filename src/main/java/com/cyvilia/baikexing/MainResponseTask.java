/*
 * Handles a task result from MainResultCallback on the UI thread, and ignores replies without a
 * tid. A retCode of 0 stores the returned id and nick in Constants and cancels the task, and code
 * 6 is dropped silently. Any other code shows a ConfirmDialog: its retry button rebinds through
 * RetryClickListener and its cancel button removes the task through CancelClickListener.
 */
package com.cyvilia.baikexing;

import android.text.TextUtils;

import com.cyvilia.baikexing.account.Constants;
import com.cyvilia.baikexing.task.TaskManager;
import com.cyvilia.baikexing.model.UserInfo;
import com.cyvilia.baikexing.utils.LoadingDialogHelper;
import com.cyvilia.baikexing.view.ConfirmDialog;

import org.json.JSONObject;

final class MainResponseTask implements Runnable {
	final MainResultCallback outer;
	final JSONObject response;
	
	MainResponseTask(MainResultCallback callback, JSONObject json) {
		outer = callback;
		response = json;
	}

	@SuppressWarnings("ConstantConditions")
	@Override
    public final void run() {
		// Dismisses first, so the loading dialog closes even for a null reply or one without a
		// tid.
		LoadingDialogHelper.dismiss();
		if(response != null) {
            int taskId = response.optInt("tid", -1);
            if (taskId != -1) {
                // An absent retCode reads as 0 and therefore counts as success.
                int statusCode = response.optInt("retCode");
                if (statusCode == 0) {
                    Constants.AUTHORIZED_MEMBER_ID = response.optString("id");
                    Constants.bindTbUser = response.optString("nick");
                    TaskManager.getInstance().cancelTask(taskId);
                } else if(statusCode != 6) {
                    // 返回码为6时不提示
                    String errorMessage = response.optString("msg");
                    // The text falls back from the server msg to TaskManager's message for the
                    // code, then to a generic text; for example, code 9 with neither gives a
                    // message ending in (9).
                    if (TextUtils.isEmpty(errorMessage)) {
                        errorMessage = TaskManager.getErrorMessage(statusCode);
                    }

                    if (TextUtils.isEmpty(errorMessage)) {
                        errorMessage = "发生未知错误(" + statusCode + "),请稍后重试";
                    }

                    // The retry keeps the reply's id and nick so that it rebinds the same user.
                    UserInfo userInfo = new UserInfo();
                    userInfo.userId = response.optString("id");
                    userInfo.nick = response.optString("nick");

                    ConfirmDialog errorDialog = new ConfirmDialog(outer.activity);
                    errorDialog.setMessage(errorMessage);
                    errorDialog.setPositiveButton(R.string.btn_txt_retry, true, new RetryClickListener(this, taskId, userInfo));
                    errorDialog.setNegativeButton(R.string.btn_txt_cancel, new CancelClickListener(this, taskId));
                    errorDialog.show();
                }
            }
        }
	}
}
