/*
 * Base for background API calls. AsyncTask runs process off the main thread through the
 * synchronized runTask, and onPostExecute then hands the JSON result to a listener on the main
 * thread. The listener is held weakly, so once it has been collected the result is dropped without
 * notice. Subclasses build results with buildResult and check replies with isOk.
 */
package com.cyvilia.baikexing.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于API请求的AsyncTask, 与TaskListener相关联.
 * 
 */

public abstract class ApiTask extends AsyncTask<String, Integer, JSONObject> {

    protected WeakReference<TaskListener> listener = null;

    public ApiTask() {
        super();
    }

    @Override
    protected JSONObject doInBackground(String... param) {
        return runTask(param);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        deliverResult(result);
    }

    public final synchronized void setListener(TaskListener l) {
        if (l != null) {
            listener = new WeakReference<TaskListener>(l);
        } else {
            listener = null;
        }
    }

    /**
     * Synchronized with setListener, so swapping the listener cannot race with delivery.
     */
    private synchronized void deliverResult(JSONObject result) {
        if (listener != null) {
            TaskListener l = listener.get();
            if (l != null) {
                l.onResult(result);
            }
        }
    }

    protected static JSONObject buildResult(int retCode, int type) {
        JSONObject result = new JSONObject();
        try {
            result.put("retCode", retCode);
            result.put("type", type);
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * 同步方式运行task.
     */
    private synchronized JSONObject runTask(String[] param) {
        return process(param);
    }

    /**
     * 判断JSON中的ok字段是否为true.
     */
    protected static boolean isOk(JSONObject json) {
        return json != null && json.optBoolean("ok", false);
    }
    
    protected abstract JSONObject process(String[] params);

    /**
     * TaskManager gives an empty string for unmapped codes such as 4 or 512, and those become null
     * here.
     */
    public String getErrorMessage(int errCode) {
        String msg = TaskManager.getErrorMessage(errCode);
        return TextUtils.isEmpty(msg) ? null : msg;
    }
}
