/*
 * Turns a product id, or a text containing a shared link, into the product's alliance promotion
 * data. runTask accepts a bare numeric id directly. Otherwise it extracts the first http(s) URL
 * and follows hops by hand (Location headers, refresh markup, redirect links in page bodies) until
 * the item-id pattern matches. process then passes the id to fetchItemInfo, which queries the item
 * search endpoint with the session cookies and fills an ItemInfo. The code from whichever step
 * stopped is reported with buildResult type 2.
 */
package com.cyvilia.baikexing.api;

import android.text.TextUtils;

import com.cyvilia.baikexing.account.Constants;
import com.cyvilia.baikexing.net.Session;
import com.cyvilia.baikexing.task.ApiTask;
import com.cyvilia.baikexing.model.ItemInfo;
import com.cyvilia.baikexing.utils.RegexUtils;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通过商品链、商品id，获取商品的联盟推广信息
 */
public final class ItemLookupTask extends ApiTask
{
    
    /** 查找商品id时最多跟随的跳转次数 */
    private static final int    MAX_REDIRECTS = 20;

    /**
     * Set by runTask and read by process. It stays unset when runTask fails, and fetchItemInfo is
     * then not called.
     */
    private String              itemId;
    /**
     * Created only after the root and info nodes both pass isOk. After that, later missing nodes
     * can leave it only partly filled.
     */
    private ItemInfo            itemInfo;

    /**
     * 根据商品id解析获得该商品的联盟推广信息
     * 
     * @param itemId 淘宝/天猫商品id
     * @return 异常错误代码
     */
    private int fetchItemInfo(String itemId)
    {
        int ret = 0;
        
        // The id is appended directly to the configured search URL, so it must already be the bare
        // id that runTask found.
        String url = Constants.ITEM_SEARCH_URL + itemId;
        
        HttpResponse resp = com.cyvilia.baikexing.net.HttpClient.get(url,
                Session.getCookies(), true);
        
        if (resp == null || resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
        {
            ret = 3;
        }
        else
        {
            String strResp = com.cyvilia.baikexing.net.HttpClient.readBody(resp);
            // An empty body is treated like a failed request (3), not like a parse error.
            if (TextUtils.isEmpty(strResp))
            {
                ret = 3;
            }
            else
            {
                try
                {
                    JSONObject jsonNode = new JSONObject(strResp);
                    
                    JSONObject subNode = jsonNode.optJSONObject("info");
                    JSONObject headNode;
                    
                    // isOk is applied to the root and to its info child. If either fails, the
                    // result is 4 and no ItemInfo is created.
                    if (isOk(jsonNode) && isOk(subNode))
                    {
                        itemInfo = new ItemInfo();
                        itemInfo.itemId = itemId;
                        
                        // With null as the default, a missing pvid leaves the ItemInfo's pvid
                        // untouched instead of setting an empty string.
                        String pvid = subNode.optString("pvid", null);
                        if (!TextUtils.isEmpty(pvid))
                        {
                            itemInfo.pvid = pvid;
                        }
                        
                        if ((subNode = jsonNode.optJSONObject("data")) == null)
                        {
                            ret = 4;
                        }
                        else if ((headNode = subNode.optJSONObject("head")) == null)
                        {
                            ret = 4;
                        }
                        else
                        {
                            String status = headNode.optString("status", "");

                            // NORESULT marks the item as not in the alliance and returns 102,
                            // which getErrorMessage maps to its own text. Any other status that is
                            // not OK gives 256.
                            if ("NORESULT".equalsIgnoreCase(status))
                            {
                                itemInfo.notInAlimama = true;
                                ret = 102;
                            }
                            else if (!"OK".equalsIgnoreCase(status))
                            {
                                ret = 256;
                            }
                            else
                            {
                                JSONArray itemArray = subNode.optJSONArray("pageList");
                                // An OK status with an empty or missing pageList still returns 0,
                                // leaving the ItemInfo holding only itemId and possibly pvid.
                                if (itemArray != null && itemArray.length() > 0)
                                {
                                    JSONObject pageObject = itemArray.optJSONObject(0);
                                    if (pageObject != null)
                                    {
                                        // 检查是否有会场信息
                                        JSONObject subpageObject = pageObject.optJSONObject("tkSpecialCampaignIdRateMap");
                                        if (subpageObject != null)
                                        {
                                            // Each campaign rate in the map is scaled by 100 and
                                            // rounded; for example, 5.5 becomes 550. The array
                                            // follows the map's key iteration order, so a position
                                            // is not tied to a particular campaign id, and a
                                            // non-numeric value becomes 0.
                                            Iterator<String> keys = subpageObject.keys();
                                            itemInfo.crateCount = subpageObject.length();
                                            itemInfo.crates = new int[itemInfo.crateCount];
                                            int counter = 0;
                                            
                                            while (keys.hasNext())
                                            {
                                                itemInfo.crates[counter++] = (int) Math.round(subpageObject.optDouble(keys.next(), 0d) * 100);
                                            }
                                            
                                            // hasCampaign is true only when the map had at least
                                            // one entry.
                                            itemInfo.hasCampaign = itemInfo.crateCount > 0;
                                        }
                                        
                                        // 该商品的佣金比率(即普通商品佣金)
                                        double rate = pageObject.optDouble("tkRate");
                                        if (!Double.isNaN(rate))
                                            itemInfo.tkRate = (int) Math.round(rate * 100);
                                        
                                        // 该商品的预估佣金
                                        rate = pageObject.optDouble("tkCommFee");
                                        if (!Double.isNaN(rate))
                                            itemInfo.tkCommFee = (int) Math.round(rate * 100);
                                        
                                        rate = pageObject.optDouble("eventRate");
                                        if (!Double.isNaN(rate))
                                            itemInfo.eventRate = (int) Math.round(rate * 100);
                                        
                                        // Without a default, optString yields an empty string for
                                        // each absent field.
                                        itemInfo.title = pageObject.optString("title");
                                        itemInfo.sellerId = pageObject.optString("sellerId");
                                        itemInfo.sellerWw = pageObject.optString("nick");
                                        itemInfo.picUrl = pageObject.optString("pictUrl");
                                    }
                                }
                            }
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
        }
        
        return ret;
    }
    
    /**
     * 检查参数，并得到商品id
     * 
     * @param args 原始args
     * @return 错误代码。成功则为0。
     */
    private int runTask(String... args)
    {
        int ret = 0;
        
        // 1、参数检查预处理
        if (args == null || args.length < 1 || TextUtils.isEmpty(args[0]))
        {
            ret = 1;
        }
        else
        {
            String originalUrl = args[0];
            
            // 直接就是Id的情况
            String strtmp = RegexUtils.findFirst("^\\d+$", originalUrl);
            if (strtmp != null)
            {
                itemId = originalUrl;
                ret = 0;
            }
            // 否则，就应该是url，且将被转到新链接处理
            else if (!TextUtils.isEmpty(strtmp = RegexUtils.findFirst("(http|https)://\\S*", originalUrl)))
            {
                originalUrl = strtmp;

                // 要做跳转的话，需要禁止默认跳转
                Pattern itemIdPattern = Pattern.compile(Constants.ITEM_ID_PATTERN,
                        Pattern.CASE_INSENSITIVE);
                Pattern mobileUrlPattern = Pattern.compile(Constants.MOBILE_URL_PATTERN,
                        Pattern.CASE_INSENSITIVE);
                Matcher m;
                // url holds the current hop. Each pass first tests the item-id pattern, then
                // rewrites a mobile URL to its captured target, and only then fetches the page.
                String url = originalUrl, tmp;
                int hops = 0;
                while (true)
                {
                    // itemId已找到，Break
                    if ((m = itemIdPattern.matcher(url)).find())
                    {
                        itemId = m.group(1);
                        ret = 0;
                        break;
                    }

                    // 移动端
                    if ((m = mobileUrlPattern.matcher(url)).find())
                    {
                        // The rewritten mobile URL is fetched as is and is not tested against the
                        // item-id pattern until the next pass.
                        url = m.group(1);
                    }

                    // 跳转次数有上限: 互相跳转、始终找不到商品id的链接不会一直请求下去
                    if (hops++ > MAX_REDIRECTS)
                    {
                        ret = 257;
                        break;
                    }
                    // 获取跳转结果
                    HttpResponse resp = com.cyvilia.baikexing.net.HttpClient.get(url, null,
                            false);
                    // A null reply means the request itself failed, which ends the loop with 3.
                    if (resp == null)
                    {
                        ret = 3;
                        break;
                    }

                    int statusCode = resp.getStatusLine().getStatusCode();
                    // For the four redirect statuses, the Location header becomes the next url. A
                    // redirect without Location falls through to 257.
                    if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY
                                || statusCode == HttpStatus.SC_MOVED_TEMPORARILY
                                || statusCode == HttpStatus.SC_SEE_OTHER
                                || statusCode == HttpStatus.SC_TEMPORARY_REDIRECT)
                    {
                        // Location
                        Header locationHeader = resp.getFirstHeader("Location");
                        if (locationHeader != null)
                        {
                            url = locationHeader.getValue();
                            continue;
                        }
                    }
                    // 从页面内容中查找跳转地址
                    else if (statusCode == HttpStatus.SC_OK)
                    {
                        try
                        {
                            String htmlContent = com.cyvilia.baikexing.net.HttpClient.readBody(resp);
                            
                            // Markup found by REFRESH_PATTERN is narrowed to its URL=…" fragment.
                            // The text between URL= and the closing quote becomes the next url.
                            if ((tmp = RegexUtils.findFirst(Constants.REFRESH_PATTERN,
                                    htmlContent)) != null
                                        && (tmp = RegexUtils.findFirst("URL=.*?\"",
                                                tmp)) != null)
                            {
                                url = RegexUtils.substringBetween(tmp, "URL=", "\"");
                                continue;
                            }
                            
                            // Failing that, the first match of REDIRECT_URL_PATTERN in the body is
                            // followed.
                            List<String> metaList = RegexUtils.findAll(Constants.REDIRECT_URL_PATTERN,
                                    htmlContent);
                            if (metaList.size() > 0)
                            {
                                url = metaList.get(0);
                                continue;
                            }
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    
                    // Reached when a page offers no next hop: any status other than the redirect
                    // codes and 200, or a 200 page with neither refresh markup nor a redirect
                    // link.
                    ret = 257;
                    break;
                }
            }
            else
            {
                ret = 1;
            }
        }
        
        return ret;
    }
    
    @Override
    protected final JSONObject process(String... args)
    {
        int ret = runTask(args);
        // fetchItemInfo runs only once runTask has produced an id; otherwise runTask's own code is
        // reported.
        if (ret == 0)
        {
            ret = fetchItemInfo(this.itemId);
        }
        
        JSONObject resp = buildResult(ret, 2);
        
        try
        {
            // itemInfo is attached whatever ret is, so a 102 result still carries notInAlimama set
            // to true.
            if (this.itemInfo != null)
            {
                resp.put("itemInfo", this.itemInfo.toJsonObject());
            }
            
        }
        catch (JSONException e)
        {
        }
        
        return resp;
    }
    
    @Override
    public final String getErrorMessage(int errCode)
    {
        // Only 102 has a message of its own here. Every other code, including 256 and 257, goes to
        // ApiTask's mapping.
        switch (errCode)
        {
            case 102:
                return "该商品不存在或未加入淘宝联盟推广";
            default:
                return super.getErrorMessage(errCode);
        }
    }
    
}
