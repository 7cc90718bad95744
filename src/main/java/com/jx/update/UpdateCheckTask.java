/*
 * AsyncTask that sends an UpdateRequest in the background and hands the response, or null on any
 * error, to JxUpdateAgent.onUpdateReturned on the main thread, together with the mode it was
 * started with.
 */
package com.jx.update;

import android.content.Context;
import android.os.AsyncTask;

import com.jx.update.net.UpdateRequest;
import com.jx.update.net.UpdateResponse;
import com.jx.util.Logger;

/**
 * 后台发送更新请求, 结果交回JxUpdateAgent.
 */
final class UpdateCheckTask extends AsyncTask<Void, Void, UpdateResponse> {
    static final String TAG = UpdateCheckTask.class.getName();

    final Context context;
    final int mode;

    UpdateCheckTask(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    @Override
    protected UpdateResponse doInBackground(Void... params) {
        try {
            // The delta flag is read at each check, and any exception, runtime ones included,
            // becomes null, which is reported as STATUS_TIMEOUT.
            return new UpdateRequest(context, UpdateConfig.isDeltaUpdate()).send();
        } catch (Exception e) {
            Logger.error(TAG, "update check failed: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(UpdateResponse response) {
        // Runs on the main thread, where JxUpdateAgent shows its dialog or starts the download.
        JxUpdateAgent.onUpdateReturned(context, mode, response);
    }
}
