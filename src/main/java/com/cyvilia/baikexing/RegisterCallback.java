/*
 * Reports a registration reply: retCode 0 toasts success and closes RegisterActivity, and any
 * other code toasts the server msg or, when that is empty, a failure text with the code, for
 * example 注册失败(3) for code 3.
 */
package com.cyvilia.baikexing;

import android.text.TextUtils;
import android.widget.Toast;

import com.cyvilia.baikexing.task.TaskListener;

import org.json.JSONObject;

final class RegisterCallback implements TaskListener {
	final RegisterActivity activity;
	
	RegisterCallback(RegisterActivity register) {
		activity = register;
	}

	@Override
	public final void onResult(JSONObject result) {
		if(result != null) {
			// An absent retCode reads as 0 and is treated as success, while a null result shows
			// nothing.
			int retCode = result.optInt("retCode");
			String message = result.optString("msg", "");
			if(retCode == 0) {
				Toast.makeText(activity,"注册成功", Toast.LENGTH_SHORT).show();
				activity.finish();
			} else if(!TextUtils.isEmpty(message)) {
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			} else {
				String tips = "注册失败(" + retCode + ")";
				Toast.makeText(activity.getApplicationContext(), tips, Toast.LENGTH_LONG).show();
			}
		}
	}

}
