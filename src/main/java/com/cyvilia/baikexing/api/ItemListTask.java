/*
 * Fetches one page of the user's managed items from the cloud server. runTask turns up to six
 * positional string arguments into a JSON query and posts it. On a 200 body code it stores the
 * paging totals and the parsed ManagedItem list in fields, and process reports them under
 * buildResult type 17. Every server-side failure, expired sessions included, collapses into 1024,
 * while a transport failure gives 3.
 */
package com.cyvilia.baikexing.api;

import android.text.TextUtils;

import com.cyvilia.baikexing.account.Constants;
import com.cyvilia.baikexing.net.CloudHttpClient;
import com.cyvilia.baikexing.net.Session;
import com.cyvilia.baikexing.task.ApiTask;
import com.cyvilia.baikexing.task.MessageBus;
import com.cyvilia.baikexing.model.ManagedItem;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取商品列表
 */
public final class ItemListTask extends ApiTask
{
    
    /**
     * curPage echoes the page that was requested and is not read from the reply. totalCount and
     * totalPage come from the reply's info node.
     */
    private int     curPage     = 0;
    private int     totalCount  = 0;
    private int     totalPage   = 0;
    
    private List<ManagedItem> items;
    
    private int runTask(String... args)
    {
        int ret = 0;
        int page = 1;
        // Falls back to 30 when the configured page size is zero or negative; a second argument
        // overrides either value.
        int pageSize = Constants.ITEM_PAGE_SIZE > 0 ? Constants.ITEM_PAGE_SIZE : 30;
        int order = 0;
        int categoryId = 0;
        int status = 0;
        String keyword = null;
        
        // 1、参数检查
        if (args != null)
        {
            int argsLen = args.length;
            if (argsLen > 0)
            {
                page = Integer.parseInt(args[0]);
            }
            if (argsLen > 1)
            {
                pageSize = Integer.parseInt(args[1]);
            }
            if (argsLen > 2)
            {
                order = Integer.parseInt(args[2]);
            }
            if (argsLen > 3)
            {
                categoryId = Integer.parseInt(args[3]);
            }
            if (argsLen > 4)
            {
                status = Integer.parseInt(args[4]);
            }
            if (argsLen > 5)
            {
                keyword = args[5];
            }
        }
        
        byte[] postData = null;
        JSONObject jsonNode = new JSONObject();
        
        try
        {
            jsonNode.put("sessionId", Session.getSessionId());
            jsonNode.put("page", page);
            jsonNode.put("pageSize", pageSize);
            jsonNode.put("order", order);
            jsonNode.put("categoryId", categoryId);
            jsonNode.put("status", status);
            // An empty keyword leaves the key out of the query entirely rather than sending an
            // empty string.
            if (!TextUtils.isEmpty(keyword))
            {
                jsonNode.put("keyword", keyword);
            }
            
            // Recorded before the request is sent, so it holds the requested page even when the
            // request fails; process only reports it when ret is 0.
            this.curPage = page; 
            // UTF-8 is named explicitly so that non-ASCII keywords are encoded the same way on
            // every device.
            postData = jsonNode.toString().getBytes("utf-8");
        }
        catch (JSONException e)
        {
            // do nothing.
        }
        catch (UnsupportedEncodingException e)
        {
            // do nothing.
        }
        
        HttpResponse resp = CloudHttpClient.post("https://m.server.example/client/my/list", postData);
        
        if (resp == null || resp.getStatusLine().getStatusCode() != 200)
        {
            ret = 3;
        }
        else
        {
            try
            {
                JSONObject json = new JSONObject(
                        CloudHttpClient.readBody(resp));

                int code = json.optInt("code");
                
                // 会话过期
                if (code == 5000401 || code == 5000403 || code == 5000402)
                {
                    String msg = json.optString("msg");
                    MessageBus.getInstance().dispatch(2456, 0, 0, msg);
                    
                    ret = 1024;
                }
                else if (code != 200)
                {
                    ret = 1024;
                }
                else
                {
                    JSONObject info = json.optJSONObject("info");
                    this.totalCount = info.optInt("totalCount");
                    this.totalPage = info.optInt("totalPage");
                    
                    JSONArray listArray = info.optJSONArray("itemList");
                    // With no itemList array, items stays null. The success result then carries
                    // the totals but no itemList key.
                    if (listArray != null)
                    {
                        int length = listArray.length();
                        // Sized to the reply and filled in order, so items keeps the server's
                        // ordering.
                        items = new ArrayList<ManagedItem>(length);
                        
                        ManagedItem item = null;
                        for (int i = 0; i < length; i++)
                        {
                            item = new ManagedItem();
                            item.fromJson(listArray.optJSONObject(i));
                            
                            items.add(item);
                        }
                    }
                }
            }
            catch (JSONException e)
            {
                ret = 1024;
            }
        }
        
        return ret;
    }
    
    @Override
    protected final JSONObject process(String... args)
    {
        int ret = runTask(args);
        JSONObject resp = buildResult(ret, 17);
        
        try
        {
            if (ret == 0)
            {
                resp.put("curPage", curPage);
                resp.put("totalCount", totalCount);
                resp.put("totalPage", totalPage);
                
                if (items != null)
                {
                    JSONArray listArray = new JSONArray();
                    
                    for (ManagedItem item : items)
                    {
                        listArray.put(item.toJsonObject());
                    }
                    
                    resp.put("itemList", listArray);
                }
            }
        }
        catch (JSONException e)
        {
            // do nothing.
        }
        
        return resp;
    }
    
}
