/*
 * Fetches the alliance home page with no cookies and saves every cookie the reply sets into the
 * Session, so later alliance requests can send them. The code is reported through buildResult with
 * type 8.
 */
package com.cyvilia.baikexing.api;

import com.cyvilia.baikexing.account.Constants;
import com.cyvilia.baikexing.net.Session;
import com.cyvilia.baikexing.task.ApiTask;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * 同步Token
 */
public final class CookieSyncTask extends ApiTask
{
    
    @Override
    protected final JSONObject process(String... args)
    {
        // 768 remains the result when the reply has a non-200 status or sets no cookies. Only a
        // 200 reply carrying at least one cookie yields 0; a missing reply yields 3.
        int ret = 768;
        
        // 1、请求联盟
        HttpResponse resp = com.cyvilia.baikexing.net.HttpClient.get(Constants.ALIMAMA_WWW_BASEURL,
                null, true);
        
        if (resp == null)
        {
            ret = 3;
        }
        else if (resp.getStatusLine().getStatusCode() == 200)
        {
            // 2、保存必要的Cookies
            Map<String, String> tmp = com.cyvilia.baikexing.net.HttpClient.readCookies(resp);
            if (tmp.size() > 0)
            {
                Session.saveAlimamaCookies(tmp);
                ret = 0;
            }
        }
        
        return buildResult(ret, 8);
    }
    
}
