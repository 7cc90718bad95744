/*
 * Sends a member id and nick, together with the current session id, to the cloud bind endpoint as
 * a JSON body and turns the reply into a numeric result code. process runs runTask first, which
 * fills the tid, accountId, nick and message fields as it goes. It then builds a result of type 22
 * that echoes those fields. Three server codes also post message 2456, carrying the server's msg
 * text, through the MessageBus before the task returns 6.
 */
package com.cyvilia.baikexing.api;

import android.text.TextUtils;

import com.cyvilia.baikexing.net.CloudHttpClient;
import com.cyvilia.baikexing.net.Session;
import com.cyvilia.baikexing.task.ApiTask;
import com.cyvilia.baikexing.task.MessageBus;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定账号的任务类, 上传会员信息.
 * 
 */
public final class BindAccountTask extends ApiTask {

    private int tid = -1;
    private String accountId = null;
    private String nick = null;
    private String message = null;

    /**
     * Returns 1 for fewer than three params or an empty account id, and 3 when there is no
     * response or the status is not 200. It returns 0 for server code 200. Any other code, or a
     * JSON failure, falls through the try to the code 4 below.
     */
    private int runTask(String[] params) {
        int errCode = 1;
        if (params != null && params.length >= 3) {
            tid = Integer.valueOf(params[0]);
            accountId = params[1];
            nick = params[2];
            if (!TextUtils.isEmpty(accountId)) {
                JSONObject jsonObj = new JSONObject();
                try {
                    jsonObj.put("mmId", accountId);
                    jsonObj.put("mmNick", nick);
                    Session session = Session.getInstance();
                    jsonObj.put("sessionId", session.getSessionId());
                    byte[] data = jsonObj.toString().getBytes();
                    HttpResponse resp = CloudHttpClient.post("https://m.cloud.example/client/bindTb", data);
                    if (resp == null || resp.getStatusLine().getStatusCode() != 200) {
                        return 3;
                    }
                    String bindJson = CloudHttpClient.readBody(resp);
                    JSONObject bindJs = new JSONObject(bindJson);
                    message = bindJs.optString("msg");
                    int code = bindJs.optInt("code");
                    if (code == 200) {
                        return 0;
                    } else if (code == 5000401
                            || code == 5000403
                            || code == 5000402) {
                        MessageBus.getInstance().dispatch(2456, 0, 0, message);
                        return 6;
                    }
                } catch (JSONException e) {
                }
                errCode = 4;
            }
        }
        return errCode;
    }

    @Override
    protected final JSONObject process(String[] params) {
        int errCode = runTask(params);
        JSONObject result = buildResult(errCode, 22);
        try {
            result.put("tid", tid);
            result.put("id", accountId);
            result.put("nick", nick);
            result.put("msg", message);
        } catch (JSONException e) {
        }
        return result;     
    }

}
