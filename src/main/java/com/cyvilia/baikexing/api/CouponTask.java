/*
 * Looks up a seller's price-volume coupons on the cart JSON endpoint, sending the Taobao session
 * cookies, and returns them as couponArray. process calls runTask, which checks the seller id,
 * sends the request and parses the reply into the coupons field. process then wraps the code with
 * buildResult type 10 and, whenever coupons was built, appends each Coupon's JSON form.
 */
package com.cyvilia.baikexing.api;

import android.text.TextUtils;

import com.cyvilia.baikexing.net.Session;
import com.cyvilia.baikexing.task.ApiTask;
import com.cyvilia.baikexing.model.Coupon;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CouponTask extends ApiTask
{
    
    /**
     * Stays null until a 200 reply with a priceVolumes array is parsed. process treats null as
     * "emit nothing", while an empty list still produces an empty couponArray.
     */
    private List<Coupon> coupons;
    
    private int runTask(String... args)
    {
        int ret = 0;
        
        // A missing or empty seller id returns 1 and no request is made.
        if (args == null || args.length < 1 || TextUtils.isEmpty(args[0]))
        {
            ret = 1;
        }
        else
        {
            String sellerId = args[0];
            
            // 1、发起http请求
            StringBuilder url = new StringBuilder("https://cart.taobao.com/json/GetPriceVolume.do?sellerId=");
            url.append(sellerId);
            
            HttpResponse resp = com.cyvilia.baikexing.net.HttpClient.get(url.toString(),
                    Session.getTaobaoCookies(), true);
            
            // A missing reply and a non-200 status both count as 3.
            if (resp == null || resp.getStatusLine().getStatusCode() != 200)
            {
                ret = 3;
            }
            else
            {
                try
                {
                    String strResp = com.cyvilia.baikexing.net.HttpClient.readBody(resp);
                    JSONObject root = new JSONObject(strResp);
                    
                    // 2、解析结果
                    JSONArray priceVolumes = root.optJSONArray("priceVolumes");
                    // A reply without priceVolumes leaves coupons null but still returns 0, so the
                    // caller gets success with no couponArray key.
                    if (priceVolumes != null)
                    {
                        coupons = new ArrayList<Coupon>();
                        Coupon item = null;
                        JSONObject obj = null;
                        
                        int length = priceVolumes.length();
                        for (int i = 0; i < length; i++)
                        {
                            obj = priceVolumes.optJSONObject(i);
                            // Entries that are not objects are skipped. Each coupon starts with
                            // hidden false and takes only its activityId from the entry's id.
                            if (obj != null)
                            {
                                item = new Coupon();
                                item.hidden = false;
                                item.activityId = obj.optString("id");
                                
                                coupons.add(item);
                            }
                        }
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
    
    @Override
    protected final JSONObject process(String... args)
    {
        int ret = runTask(args);
        JSONObject resp = buildResult(ret, 10);
        
        // The check is on coupons rather than on ret, so the array is attached whenever parsing
        // reached the price-volume list.
        if (coupons != null)
        {
            JSONArray jsonArray = new JSONArray();
            for (Coupon item : coupons)
            {
                jsonArray.put(item.toJsonObject());
            }
            
            try
            {
                resp.put("couponArray", jsonArray);
            }
            catch (JSONException e)
            {
            }
        }
        
        return resp;
    }
    
}
