/*
 * Asks the cloud server for the item ids that changed since a given timestamp, and returns them
 * with the server's new timestamp. runTask posts the session id and the caller's ts, then stores
 * the reply's ts and idList in fields. process copies those fields, plus the ts that was sent (as
 * oldTs), into the buildResult object of type 19.
 */
package com.cyvilia.baikexing.api;

import com.cyvilia.baikexing.net.CloudHttpClient;
import com.cyvilia.baikexing.net.Session;
import com.cyvilia.baikexing.task.ApiTask;
import com.cyvilia.baikexing.task.MessageBus;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取商品Id列表
 */
public final class IdListTask extends ApiTask
{
    /**
     * -1 until a reply with code 200 sets it from info; process emits it only when ret is 0.
     */
    private long            ts      = -1;
    
    /**
     * 此处数据的保留，只是为了回调时能返回最终数据时使用
     */
    private String          lastTs  = null;
    private List<String>    idList;
    
    private int runTask(String... args)
    {
        int ret = 0;
        
        // 1、参数检查
        if (args != null && args.length > 0)
        {
            // The first argument is sent unchanged as ts. With no arguments "0" is sent.
            lastTs = args[0];
        }
        else
        {
            lastTs = "0";
        }
        
        JSONObject postData = new JSONObject();
        
        try
        {
            postData.put("sessionId", Session.getSessionId());
            postData.put("ts", lastTs);
            
            HttpResponse resp = CloudHttpClient.post("https://m.server.example/client/my/idList",
                    postData.toString().getBytes());
            
            // A missing reply or a non-200 HTTP status gives 3 before any body is read.
            if (resp == null || resp.getStatusLine().getStatusCode() != 200)
            {
                ret = 3;
            }
            else
            {
                JSONObject json = new JSONObject(
                        CloudHttpClient.readBody(resp));
                
                int code = json.optInt("code");
                // Every non-200 body code gives 4. The three session codes additionally dispatch
                // 2456 on the MessageBus, carrying the server's msg.
                if (code != 200)
                {
                    // 会话过期
                    if (code == 5000401 || code == 5000403 || code == 5000402)
                    {
                        String msg = json.optString("msg");
                        MessageBus.getInstance().dispatch(2456, 0, 0, msg);
                    }
                    
                    ret = 4;
                }
                else
                {
                    JSONObject info = json.optJSONObject("info");
                    ts = info.optLong("ts");
                    
                    JSONArray idArray = info.optJSONArray("idList");
                    // When info has no idList, idList stays null and process still emits an empty
                    // idList array. Non-string entries come back from optString as their string
                    // form.
                    if (idArray != null)
                    {
                        int length = idArray.length();
                        idList = new ArrayList<String>(length);
                        
                        for (int i = 0; i < length; i++)
                        {
                            idList.add(idArray.optString(i));
                        }
                    }
                }
            }
        }
        catch (JSONException e)
        {
            ret = 4;
        }
        
        return ret;
    }
    
    @Override
    protected final JSONObject process(String... args)
    {
        int ret = runTask(args);
        JSONObject resp = buildResult(ret, 19);
        
        try
        {
            // oldTs is attached on every outcome, including failures. ts and idList are added only
            // when ret is 0.
            resp.put("oldTs", lastTs);
            if (ret == 0)
            {
                resp.put("ts", ts);
                JSONArray arrayNode = new JSONArray();
                
                if (idList != null)
                {
                    for (String id : idList)
                    {
                        arrayNode.put(id);
                    }
                }
                
                resp.put("idList", arrayNode);
            }
        }
        catch (JSONException e)
        {
        }
        
        return resp;
    }
    
}
