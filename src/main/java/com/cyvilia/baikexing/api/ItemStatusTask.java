/*
 * Sends a set of item ids with a status and an operation to the cloud item-status endpoint and
 * reports the outcome as a result of type 18. runTask stores the three params in fields and maps
 * the reply to a code. process then echoes the stored fields, which keep null and -1 when params
 * are missing.
 */
package com.cyvilia.baikexing.api;

import com.cyvilia.baikexing.net.CloudHttpClient;
import com.cyvilia.baikexing.net.Session;
import com.cyvilia.baikexing.task.ApiTask;
import com.cyvilia.baikexing.task.MessageBus;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置商品使用状态.
 * 
 */
public final class ItemStatusTask extends ApiTask {

    private String itemIds = null;
    private int status = -1;
    private int operation = -1;

    /**
     * Returns 1 for fewer than three params, and 3 for no response or a non-200 status. Server
     * code 200 becomes 0. Any other code, or a body that cannot be parsed, becomes 533.
     */
    private int runTask(String[] params) {
        int errCode = 0;
        if (params == null || params.length < 3) {
            errCode = 1;
        } else {
            itemIds = params[0];
            status = Integer.parseInt(params[1]);
            operation = Integer.parseInt(params[2]);
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("mIds", itemIds);
                jsonObj.put("status", status);
                jsonObj.put("op", operation);
                jsonObj.put("sessionId", Session.getSessionId());
            } catch (JSONException e) {
            }
            byte[] data = jsonObj.toString().getBytes();
            HttpResponse resp = CloudHttpClient.post("https://m.cloud.example/client/my/itemStatus", data);
            if (resp != null && resp.getStatusLine().getStatusCode() == 200) {
                String downloadJson = CloudHttpClient.readBody(resp);
                try {
                    JSONObject jobj = new JSONObject(downloadJson);
                    errCode = jobj.optInt("code");
                    if (errCode == 200) {
                        errCode = 0;
                    } else {
                        // These three codes also post message 2456 with the server's msg through
                        // the MessageBus before being folded into 533.
                        if (errCode == 5000401
                                || errCode == 5000403
                                || errCode == 5000402) {
                            String errMsg = jobj.optString("msg");
                            MessageBus.getInstance().dispatch(2456, 0, 0, errMsg);
                        }
                        errCode = 533;
                    }
                } catch (JSONException e) {
                    errCode = 533;
                }
            } else {
                errCode = 3;
            }
        }
        return errCode;
    }

    @Override
    protected final JSONObject process(String[] params) {
        int errCode = runTask(params);
        JSONObject result = buildResult(errCode, 18);
        try {
            result.put("mIds", itemIds);
            result.put("status", status);
            result.put("op", operation);

        } catch (JSONException e) {
        }
        return result;
    }

}
