/*
 * Receives the login task's JSON result and reposts its handling, as a LoginResponseTask, onto the
 * login activity's UI thread.
 */
package com.cyvilia.baikexing;

import com.cyvilia.baikexing.task.TaskListener;

import org.json.JSONObject;

final class LoginResultCallback implements TaskListener {
	final LoginActivity activity;
	
    LoginResultCallback(LoginActivity listener) {
		activity = listener;
	}

    @Override
	public final void onResult(JSONObject result) {
		activity.runOnUiThread(new LoginResponseTask(this, result));
	}
}
