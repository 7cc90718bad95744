/*
 * Produces a promotion share link and password through a two-step signing exchange. requestSign
 * first makes sure an _m_h5_tk H5 cookie exists, fetching MTOP_H5_API_URL to obtain it. Once the
 * cookie exists, requestSign posts the token prefix and the item fields to the cloud tkSign
 * endpoint, which answers with sign, appKey and data. It then calls the H5 API as a JSONP request
 * and reads url and password from the reply. Code 5 means the H5 cookies were just refreshed, so
 * process keeps calling requestSign until it gets another code or has retried three times.
 */
package com.cyvilia.baikexing.api;

import android.text.TextUtils;

import com.cyvilia.baikexing.account.Constants;
import com.cyvilia.baikexing.net.CloudHttpClient;
import com.cyvilia.baikexing.net.HttpClient;
import com.cyvilia.baikexing.net.Session;
import com.cyvilia.baikexing.task.ApiTask;
import com.cyvilia.baikexing.task.MessageBus;
import com.cyvilia.baikexing.model.ShareInfo;
import com.cyvilia.baikexing.utils.RegexUtils;

import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TK推广签名。
 */

public final class ShareSignTask extends ApiTask
{
    private String                  aid;
    private String                  pid;
    private String                  iid;
    private String                  title;
    private String                  sellerId;
    private String                  picUrl;
    /**
     * Set only when the H5 reply succeeds and has a data node; process attaches it whenever it is
     * non-null.
     */
    private ShareInfo               shareInfo = null;
    
    /**
     * tk签名是否生成dx标签
     */
    private int                    dxFlag    = 1;

    private int requestSign()
    {
        // One timestamp is used in both the cloud post and the H5 query, so the t the server
        // signed matches the t sent to the H5 API.
        long t = System.currentTimeMillis();

        // 1、mtk/mtk_h5
        String mtk_h5 = Session.getH5Cookie("_m_h5_tk");
        // With no H5 token, the API is fetched only to collect its cookies. Success returns 5, so
        // process calls again with the cookie now stored; a failed fetch returns 3.
        if (TextUtils.isEmpty(mtk_h5))
        {
            HttpResponse resp = HttpClient.get(Constants.MTOP_H5_API_URL,
                    null, true);

            if (resp != null && resp.getStatusLine().getStatusCode() == 200)
            {
                Session.saveH5Cookies(HttpClient.readCookies(resp));
            }
            else
            {
                return 3;
            }

            return 5;
        }
        else
        {
            JSONObject postData = new JSONObject();
            
            try
            {
                postData.put("sessionId", Session.getSessionId());
                // Only the part of the cookie before its first underscore is sent as mtk; for
                // example, a value abc_123 sends abc.
                postData.put("mtk", mtk_h5.subSequence(0,
                        mtk_h5.indexOf("_")));
                postData.put("t", t);
                postData.put("aid", aid);
                postData.put("pid", pid);
                postData.put("iid", iid);
                postData.put("title", title);
                postData.put("dx", dxFlag);
                postData.put("sellerId", sellerId);
                postData.put("picUrl", picUrl);
            }
            catch (JSONException e)
            {
            }
            
            HttpResponse resp = CloudHttpClient.post("https://m.server.example/client/tkSign",
                    postData.toString().getBytes());
            
            // A missing reply or a non-200 HTTP status from the cloud server gives 3.
            if (resp == null || resp.getStatusLine().getStatusCode() != 200)
            {
                return 3;
            }
            else
            {
                try
                {
                    JSONObject json = new JSONObject(
                            CloudHttpClient.readBody(resp));
                    
                    int code = json.optInt("code");
                    // Non-200 body codes fail with 4. The three session codes first dispatch 2456
                    // with the server's msg on the MessageBus.
                    if (code != 200)
                    {
                        // 会话过期
                        if (code == 5000401
                                    || code == 5000403
                                    || code == 5000402)
                        {
                            String msg = json.optString("msg");
                            MessageBus.getInstance().dispatch(2456, 0, 0, msg);
                        }
                        
                        return 4;
                    }
                    else
                    {
                        JSONObject info = json.optJSONObject("info");
                        // A 200 body without info is treated as a parse failure (4).
                        if (info == null)
                        {
                            return 4;
                        }
                        else
                        {
                            String sign = info.optString("sign");
                            String appKey = info.optString("appKey");
                            String ds = info.optString("data");
                            
                            // The tail starts with &, so it extends the query of MTOP_H5_API_URL.
                            // With t=1234 it reads
                            // &appKey=…&t=1234&callback=mtopjsonp1&type=jsonp&sign=…&data=…, and
                            // data is inserted exactly as the cloud server returned it. The H5
                            // cookies are sent alongside.
                            StringBuilder sbParams = new StringBuilder("&appKey=");
                            sbParams.append(appKey).append("&t=").append(t)
                                    .append("&callback=mtopjsonp1&type=jsonp&sign=").append(sign).append("&data=")
                                    .append(ds);
                            
                            resp = HttpClient.get(Constants.MTOP_H5_API_URL
                                    + sbParams.toString(), Session.getH5Cookies(), true);
                            
                            if (resp == null || resp.getStatusLine().getStatusCode() != 200)
                            {
                                return 3;
                            }
                            else
                            {
                                try
                                {
                                    String strResp = HttpClient.readBody(resp);
                                    // The JSONP wrapper is removed by taking the first
                                    // JSONP_PATTERN match as the JSON body.
                                    List<String> list = RegexUtils.findAll(Constants.JSONP_PATTERN, strResp);
                                    if (list != null)
                                        strResp = list.get(0);
                                    
                                    json = new JSONObject(strResp);
                                    JSONArray retArray = json.optJSONArray("ret");
                                    if (retArray == null || retArray.length() <= 0)
                                    {
                                        return 4;
                                    }
                                    else
                                    {
                                        // Only the first ret entry decides the outcome. The
                                        // token-expiry prefix saves the fresh H5 cookies from this
                                        // reply and returns 5 so process retries. A SUCCESS::
                                        // prefix reads data, and anything else gives 261.
                                        String retStr = retArray.optString(0);
                                        
                                        // session过期
                                        if (RegexUtils.findFirst("^FAIL_SYS_TOKEN_EXOIRED::",
                                                retStr) != null)
                                        {
                                            Session.saveH5Cookies(HttpClient.readCookies(resp));
                                            
                                            return 5;
                                        }
                                        else if (RegexUtils.findFirst("^SUCCESS::",
                                                retStr) != null)
                                        {
                                            JSONObject subNode = json.optJSONObject("data");
                                            if (subNode != null)
                                            {
                                                shareInfo = new ShareInfo();
                                                shareInfo.url = subNode.optString("url");
                                                shareInfo.password = subNode.optString("password");
                                            }
                                            else
                                            {
                                                // SUCCESS without a data node is reported like any
                                                // other rejection, as 261.
                                                return 261;
                                            }
        
                                            return 0;
                                        }
                                        else
                                        {
                                            return 261;
                                        }
                                    }
                                }
                                catch (JSONException e)
                                {
                                    return 4;
                                }
                            }
                        }
                    }
                }
                catch (JSONException e)
                {
                    return 4;
                }
            }
            
        }
    }
    
    @Override
    protected final JSONObject process(String... args)
    {
        int retCode = 0;
        
        // 1、检查参数
        if (args == null || args.length < 7)
        {
            retCode = 1;
        }
        else
        {
            this.aid = args[0];
            this.pid = args[1];
            this.iid = args[2];
            this.title = args[3];
            
            // Parsed with Integer.parseInt, so a non-numeric fifth argument throws
            // NumberFormatException out of process.
            this.dxFlag = Integer.parseInt(args[4]);
            
            this.sellerId = args[5];
            this.picUrl = args[6];
        }

        if (retCode == 0)
        {
            // count permits the first call plus three retries after a 5. The first three 5 results
            // move count to 1, 2 and 3, and the fourth 5 sees count 3 and ends with 272; any other
            // code ends the loop at once.
            int count = 0;
            while (true)
            {
                retCode = requestSign();
                
                if (retCode == 5)
                {
                    if (count++ >= 3)
                    {
                        retCode = 272;
                        break;
                    }
                }
                else
                {
                    break;
                }
            }
        }

        // 2、构建返回结果
        JSONObject resp = buildResult(retCode, 7);
        
        try
        {
            // shareInfo is built only on the path that returns 0, so it appears only in successful
            // results.
            if (this.shareInfo != null)
            {
                resp.put("shareInfo", shareInfo.toJsonObject());
            }
        }
        catch (JSONException e)
        {
        }
        
        return resp;
    }
    
}
