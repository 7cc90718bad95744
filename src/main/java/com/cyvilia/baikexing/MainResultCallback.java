/*
 * Bridges task results for MainActivity: each JSON result, null included, is wrapped in a
 * MainResponseTask and run on the activity's UI thread.
 */
package com.cyvilia.baikexing;

import com.cyvilia.baikexing.task.TaskListener;

import org.json.JSONObject;

final class MainResultCallback implements TaskListener {
    final MainActivity activity;
	
	MainResultCallback(MainActivity mainActivity) {
		activity = mainActivity;
	}

	/**
	 * 在UI线程中处理返回的结果
	 */
	@Override
	public final void onResult(JSONObject result) {
		activity.runOnUiThread(new MainResponseTask(this, result));
	}
}
