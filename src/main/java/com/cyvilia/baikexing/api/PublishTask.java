/*
 * Sends one publish request. It rebuilds item, commission, optional coupon and share objects from
 * JSON strings, posts their fields together with the current session ID, and maps the reply to a
 * code. process returns that code with result type 14. runTask is static and keeps no state
 * between calls.
 */
package com.cyvilia.baikexing.api;

import android.text.TextUtils;

import com.cyvilia.baikexing.net.CloudHttpClient;
import com.cyvilia.baikexing.net.Session;
import com.cyvilia.baikexing.task.ApiTask;
import com.cyvilia.baikexing.task.MessageBus;
import com.cyvilia.baikexing.model.Commission;
import com.cyvilia.baikexing.model.Coupon;
import com.cyvilia.baikexing.model.ItemInfo;
import com.cyvilia.baikexing.model.ShareInfo;
import com.cyvilia.baikexing.utils.CouponUtils;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public final class PublishTask extends ApiTask {

	private static int runTask(String... params) {
		// param[0]: itemInfo
		// param[1]: commissionInfo
		// param[2]: couponInfo
		// param[3]: shareInfo
		// param[4]: publish
		if (params == null || params.length < 4) return 1;

		ItemInfo itemInfo = new ItemInfo();
		Coupon couponInfo = null;
		ShareInfo shareInfo = new ShareInfo();
		Commission commission = new Commission();
		int publish = 0;
		
		try {
			itemInfo.fromJson(new JSONObject(params[0]));
			commission.fromJson(new JSONObject(params[1]));
			if (!TextUtils.isEmpty(params[2])) {
				couponInfo = new Coupon();
				couponInfo.fromJson(new JSONObject(params[2]));
			}
			shareInfo.fromJson(new JSONObject(params[3]));
            if (params.length > 4) {
                String temp = params[4];
                if (!TextUtils.isEmpty(temp))
                    publish = Integer.parseInt(temp);
            }
		} catch (JSONException e) {
			// Any JSON argument that fails to parse gives 1, the same code as too few arguments.
			return 1;
		}
		
		final String url = "https://m.server.example/client/publish";
		
		JSONObject json = new JSONObject();
		
		// A JSONException while building the body is swallowed, and the request is still sent with
		// the fields put so far.
		try {
			json.put("sessionId", Session.getSessionId());
            json.put("publish", publish);
			json.put("mId", itemInfo.itemId);
			json.put("token", shareInfo.password);
			json.put("shortUrl", shareInfo.url);
			json.put("commRate", commission.rate);
			json.put("commType", commission.type);
			
			if (couponInfo != null) {
				JSONObject jsonCoupon = new JSONObject();
				jsonCoupon.put("cId", couponInfo.activityId);
				jsonCoupon.put("sId", couponInfo.shopId);
				// The total is remaining plus used; for example, 30 remaining and 70 used send
				// 100.
				jsonCoupon.put("totalCount", couponInfo.restCount + couponInfo.usedCount);
				jsonCoupon.put("restCount", couponInfo.restCount);
				// Index 0 of the returned array is sent as value and index 1 as cond.
				int[] valCond = CouponUtils.getPrices(couponInfo);
				jsonCoupon.put("value", valCond[0]);
				jsonCoupon.put("cond", valCond[1]);
				jsonCoupon.put("usage", couponInfo.usage);
				jsonCoupon.put("period", couponInfo.period);
				json.put("couponInfo", jsonCoupon);
			}
		} catch (JSONException e) {
		}
		
		try {
			HttpResponse response = CloudHttpClient.post(url, json.toString().getBytes());
			if (response != null && response.getStatusLine().getStatusCode() == 200) {
				JSONObject result = new JSONObject(CloudHttpClient.readBody(response));
				int statusCode = result.optInt("code");
				if (statusCode != 200) {
					// These three codes also dispatch the server's msg as message 2456 before
					// returning. Every body code other than 200 yields 521.
					if (statusCode == 5000403 || statusCode == 5000402 || statusCode == 5000401) {
					    String alimamaToken = result.optString("msg");
					    MessageBus.getInstance().dispatch(2456, 0, 0, alimamaToken);
						return 521;
					}
					return 521;
				} else {
					return 0;
				}
			} else {
				// No response, or an HTTP status other than 200.
				return 3;
			}
		} catch (JSONException ex) {
		}
		
		// Reached only when the reply body could not be parsed.
		return 4;
	}

	@Override
	protected JSONObject process(String... params) {
		int errCode = runTask(params);
		return buildResult(errCode, 14);
	}

}
