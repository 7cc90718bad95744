/*
 * Reports the result of the verification-code request to RegisterActivity: retCode 0 toasts that
 * the code was sent, and any other code re-enables sending and toasts the server msg or a default
 * failure text.
 */
package com.cyvilia.baikexing;

import android.text.TextUtils;
import android.widget.Toast;

import com.cyvilia.baikexing.task.TaskListener;

import org.json.JSONObject;

final class SendCodeCallback implements TaskListener {
	final RegisterActivity activity;
	
	SendCodeCallback(RegisterActivity register) {
		activity = register;
	}

	@Override
	public final void onResult(JSONObject result) {
		if(result != null) {
			// An absent retCode reads as 0, so it counts as sent, while a null result changes
			// nothing.
			int retCode = result.optInt("retCode");
			String message = result.optString("msg", "");
			if(retCode == 0)
			{
				Toast.makeText(activity, "验证码已发送,请耐心等待", Toast.LENGTH_SHORT).show();
			} else {
				// 重置
				activity.enableSendCode();
				if(!TextUtils.isEmpty(message)) {
					Toast.makeText(activity,message, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(activity,"验证码发送失败，请稍后重试", Toast.LENGTH_SHORT).show();	
				}
			}
		}
	}
}
