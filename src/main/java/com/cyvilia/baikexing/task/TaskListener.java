/*
 * Callback that receives an ApiTask's result JSON on the main thread.
 */
package com.cyvilia.baikexing.task;

import org.json.JSONObject;

public interface TaskListener {

    /**
     * 处理结果.
     * 
     * @param data
     */
    void onResult(JSONObject data);
}
