/*
 * Requests an alliance share link, a short URL plus token text, for one product. process copies
 * six positional arguments into fields and reads the _tb_token_ cookie from the Session.
 * requestShareLink then builds a UTF-8 encoded query on SHARE_LINK_URL, sends it with the session
 * cookies, and stores shortLinkUrl and taoToken in a ShareInfo. The code goes through buildResult
 * type 5, with shareInfo attached whenever one was built.
 */
package com.cyvilia.baikexing.api;

import android.text.TextUtils;

import com.cyvilia.baikexing.account.Constants;
import com.cyvilia.baikexing.net.Session;
import com.cyvilia.baikexing.task.ApiTask;
import com.cyvilia.baikexing.model.ShareInfo;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取联盟分享链接。
 */
public final class ShareLinkTask extends ApiTask
{
    
    private String                  auctionId;
    private String                  pvid;
    private String                  adzoneId;
    private String                  siteId;
    private String                  scenes;
    private String                  channel;
    private String                  token;
    private ShareInfo               shareInfo;
    
    private int requestShareLink()
    {
        int ret = 0;
        // Taken once per request and sent as the t parameter.
        long t = System.currentTimeMillis();
        
        // 1、参数过程
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        
        // URLEncodedUtils.format later joins these pairs with & in insertion order and
        // percent-encodes each name and value as UTF-8.
        params.add(new BasicNameValuePair("auctionid", auctionId));
        params.add(new BasicNameValuePair("adzoneid", adzoneId));
        params.add(new BasicNameValuePair("siteid", this.siteId));
        params.add(new BasicNameValuePair("scenes", scenes));
        
        // 渠道为非必须参数
        if (!TextUtils.isEmpty(channel))
            params.add(new BasicNameValuePair("channel", channel));
        
        params.add(new BasicNameValuePair("t", "" + t));
        params.add(new BasicNameValuePair("_tb_token_", token));
        params.add(new BasicNameValuePair("pvid", pvid));
        
        // SHARE_LINK_URL is concatenated directly with the encoded pairs, so it must already end
        // where the query string begins.
        String url = Constants.SHARE_LINK_URL
                + URLEncodedUtils.format(params, "utf-8");
        
        HttpResponse resp = com.cyvilia.baikexing.net.HttpClient.get(url,
                Session.getCookies(), true);
        
        if (resp == null)
        {
            ret = 3;
        }
        else if (resp.getStatusLine().getStatusCode() == 200)
        {
            String strResp = com.cyvilia.baikexing.net.HttpClient.readBody(resp);
            
            try
            {
                JSONObject jsonNode = new JSONObject(strResp);
                
                JSONObject subNode = jsonNode.optJSONObject("info");
                // The root and info must both pass isOk. An OK reply without a data node still
                // returns 0 but leaves shareInfo null.
                if (isOk(jsonNode) && isOk(subNode))
                {
                    subNode = jsonNode.optJSONObject("data");
                    if (subNode != null)
                    {
                        this.shareInfo = new ShareInfo();
                        this.shareInfo.url = subNode.optString("shortLinkUrl");
                        this.shareInfo.password = subNode.optString("taoToken");
                    }
                }
                else
                {
                    ret = 4;
                }
                
            }
            catch (JSONException e)
            {
                ret = 4;
            }
        }
        else
        {
            ret = 4;
        }
        
        return ret;
    }
    
    @Override
    protected final JSONObject process(String... args)
    {
        int ret = 0;
        
        // 1、参数检查预处理
        if (args == null || args.length < 6)
        {
            ret = 1;
        }
        else
        {
            // auctionId
            this.auctionId = args[0];
            
            // pvid
            this.pvid = args[1];
            
            // adzoneId
            this.adzoneId = args[2];
            
            // siteId
            this.siteId = args[3];
            
            // scenes
            this.scenes = args[4];
            
            // channel
            this.channel = args[5];
    
            // _tb_token_
            token = Session.getCookie("_tb_token_");
        }
        
        if (ret == 0)
        {
            ret = requestShareLink();
        }
        
        // 2、构建返回结果
        JSONObject resp = buildResult(ret, 5);
        
        try
        {
            if (this.shareInfo != null)
            {
                resp.put("shareInfo", this.shareInfo.toJsonObject());
            }
            
        }
        catch (JSONException e)
        {
        }
        
        return resp;
    }
    
}
