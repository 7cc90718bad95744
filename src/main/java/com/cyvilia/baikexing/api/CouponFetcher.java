/*
 * Takes a product or coupon link, pulls activity and item ids out of it with configured regexes,
 * downloads the page at that link and scrapes coupon details from the body. process does all of
 * this in one pass. It returns the Coupon under couponInfo whenever one was created, with code 0
 * once a non-empty body was read, 261 for an empty body and 1 for missing input.
 */
package com.cyvilia.baikexing.api;

import android.text.TextUtils;

import com.cyvilia.baikexing.account.Constants;
import com.cyvilia.baikexing.net.HttpClient;
import com.cyvilia.baikexing.task.ApiTask;
import com.cyvilia.baikexing.model.Coupon;
import com.cyvilia.baikexing.utils.RegexUtils;

import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拉取优惠券和商品id
 */
public final class CouponFetcher extends ApiTask {

    private Coupon coupon = null;

    @Override
    protected final JSONObject process(String... params) {
        int errCode;
        if (params != null && params.length > 0) {
            // 第一个参数：商品或者优惠券的链接
            final String url = params[0];
            if (TextUtils.isEmpty(url)) {
                errCode = 1;
            } else {
                String itemId = "";
                List<String> activityIdList = RegexUtils.findGroups(Constants.ACTIVITY_ID_REGEX, url);
                // Takes the first captured group, or "" when nothing matches.
                String activityId = activityIdList != null && activityIdList.size() > 0 ? activityIdList.get(0) : "";

                List<String> itemIdList = RegexUtils.findGroups(Constants.ITEM_ID_REGEX, url);
                if (itemIdList != null && itemIdList.size() > 0) {
                    itemId = itemIdList.get(0);
                }

                // Created before the download, so couponInfo is present even with a 261 result.
                coupon = new Coupon();

                // The raw get result, which may be null, goes straight to readBody; an empty body
                // gives 261.
                final String respString = HttpClient.readBody(HttpClient.get(url, null, true));
                if (TextUtils.isEmpty(respString)) {
                    errCode = 261;
                } else {
                    List<String> couponInfoList = RegexUtils.findGroups(Constants.COUPON_INFO_REGEX, respString);
                    // Exactly five groups are needed, in this order: id, condition, denomination,
                    // start and end. Any other count falls through to the hot-item check.
                    // Non-numeric amounts make Integer.valueOf throw, which is not caught here.
                    if (couponInfoList != null && couponInfoList.size() == 5) {
                        coupon.couponId = couponInfoList.get(0);
                        coupon.condition = Integer.valueOf(couponInfoList.get(1));
                        coupon.denomination = Integer.valueOf(couponInfoList.get(2));
                        coupon.effectiveStart = couponInfoList.get(3);
                        coupon.effectiveEnd = couponInfoList.get(4);
                        // For example, condition 100 and denomination 20 give "满100元减20元".
                        coupon.usage = "满" + coupon.condition + "元减" + coupon.denomination + "元";
                        coupon.period = coupon.effectiveStart + "-" + coupon.effectiveEnd;
                        coupon.isHot = false;
                        coupon.expired = false;
                    } else if (RegexUtils.findFirst(Constants.HOT_ITEM_REGEX, respString) != null) {
                        coupon.isHot = true;
                    }

                    // Even when neither pattern matched, the coupon gets the ids and the code is
                    // 0, with other fields left at their defaults.
                    coupon.activityId = activityId;
                    coupon.itemId = itemId;
                    errCode = 0;
                }
            }
        } else {
            errCode = 1;
        }

        JSONObject resultJson = buildResult(errCode, 3);
        try {
            if (coupon != null) {
                resultJson.put("couponInfo", coupon.toJsonObject());
            }
        } catch (JSONException e) {
            // ignore
        }

        return resultJson;
    }

}
