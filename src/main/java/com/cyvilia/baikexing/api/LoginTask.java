/*
 * Posts a login name, password hash and activation code as JSON. On success it copies the server's
 * configuration strings and numbers into static Constants fields and stores the session ID in
 * Session. process runs runTask once and wraps the resulting code with the message, login name,
 * version code and days that runTask left in instance fields. Those fields keep their defaults
 * when the login does not succeed. runTask returns 0 on success, 3 when there is no response or
 * the HTTP status is not 200, and 4 in every other case.
 */
package com.cyvilia.baikexing.api;

import com.cyvilia.baikexing.account.Constants;
import com.cyvilia.baikexing.net.CloudHttpClient;
import com.cyvilia.baikexing.net.Session;
import com.cyvilia.baikexing.task.ApiTask;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public final class LoginTask extends ApiTask {
	/**
	 * Set only on a successful login, so process reports null here for any failure.
	 */
	private String loginName = null;
	private String sessionId = null;
	/**
	 * Taken from any reply body that parsed; stays null when no body was read.
	 */
	private String message;
	private int versionCode = 0;
	private int days = 0;
	
	/**
	 * params must hold at least three entries in this order: login name, password hash, activation
	 * code.
	 */
	private int runTask(String... params) {
		String loginName = params[0];
		String pwdMd5 = params[1];
		String activeCode = params[2];
		final String url = "https://m.server.example/client/login";
		
		try {
			JSONObject jsonSend = new JSONObject();
			jsonSend.put("loginName", loginName);
			jsonSend.put("password", pwdMd5);
			jsonSend.put("activeCode", activeCode);
			
			HttpResponse response = CloudHttpClient.post(url, jsonSend.toString().getBytes());
			if (response != null && response.getStatusLine().getStatusCode() == 200) {
				JSONObject json = new JSONObject(CloudHttpClient.readBody(response));
				int statusCode = json.optInt("code");
				message = json.optString("msg", "");
				
				// A body code other than 200, or a reply without an info object, falls through to
				// the final return 4, the same code as a parse error.
				if (statusCode == 200) {
					JSONObject info = json.optJSONObject("info");
					if (info != null) {
						this.loginName = loginName;
						sessionId = info.optString("sessionId", "");
						
						// versionCode and days change only when their key is present, so a reply
						// without them keeps 0.
						if (info.has("versionCode")) {
							versionCode = info.optInt("versionCode");
						}
						if (info.has("days")) {
							days = info.optInt("days");
						}
						
						// Every key below is read whether present or not: an absent string key
						// yields the empty string and an absent number yields 0. A partial reply
						// therefore blanks the matching Constants field rather than keeping its
						// old value.
						String jsonString = info.optString("r00", "");
						Constants.ITEM_ID_REGEX = jsonString;
						Constants.ACTIVITY_ID_REGEX = info.optString("r01");
						Constants.COUPON_INFO_REGEX = info.optString("r02");
						Constants.HOT_ITEM_REGEX = info.optString("r03");
						Constants.API_STACK_PRICE_REGEX = info.optString("r04");
						
						jsonString = info.optString("u00", "");
						Constants.ALIMAMA_WWW_BASEURL = jsonString;
						jsonString = info.optString("cp00", "");
						Constants.GUIDE_NAME = jsonString;
						jsonString = info.optString("site", "");
						Constants.SITE = jsonString;
						
						Constants.authUrl = info.optString("u01");
						Constants.MOCK_DATA_PRICE_REGEX = info.optString("r05");
						Constants.ITEM_ID_PATTERN = info.optString("r06");
						Constants.MOBILE_URL_PATTERN = info.optString("r07");
						Constants.REFRESH_PATTERN = info.optString("r08");
						Constants.REDIRECT_URL_PATTERN = info.optString("r09");
						Constants.GUIDE_LIST_URL = info.optString("u02");
						Constants.CREATE_GUIDE_URL = info.optString("u03");
						Constants.JSONP_PATTERN = info.optString("r10");
						Constants.CLICK_URL_PATTERN = info.optString("r11");
						Constants.ADZONE_LIST_URL = info.optString("u04");
						Constants.CREATE_ADZONE_URL = info.optString("u05");
						Constants.URL_PATTERN = info.optString("r12");
						Constants.ITEM_SEARCH_URL = info.optString("u06");
						Constants.CAMPAIGN_LIST_URL = info.optString("u07");
						Constants.URL_SUFFIX = info.optString("u16");
						Constants.CAMPAIGN_APPLY_URL = info.optString("u08");
						Constants.PAGE_LIST_URL = info.optString("u09");
						Constants.PAGE_APPLY_URL = info.optString("u10");
						Constants.SHARE_LINK_URL = info.optString("u11");
						Constants.ADZONE_NAME = info.optString("cp03");
						Constants.APPLY_REASON = info.optString("cp04");
						Constants.DATA_URL = info.optString("u12");
						Constants.ITEM_DETAIL_URL = info.optString("u13");
						Constants.MTOP_H5_API_URL = info.optString("u14");
						Constants.ITEM_URL_PREFIX = info.optString("u15");
						Constants.DEFAULT_TEMPLATE = info.optString("cp05");
						
						Constants.PAGE_SIZE = info.optInt("cp01");
						// PublishFlow adds this value to the current time in milliseconds to set
						// the session expiry.
						Constants.cp02 = info.optLong("cp02");
						
						Constants.AUTHORIZED_MEMBER_ID = info.optString("mmId");
						Constants.bindTbUser = info.optString("mmNick");
						
						Session.getInstance();
						Session.setSessionId(sessionId);
						return 0;
					}
				}
			} else {
				return 3;
			}
		} catch (JSONException e1) {
			return 4;
		}
		
		return 4;
	}

	@Override
	protected JSONObject process(String... params) {
		int errCode = runTask(params);
		// Passes 12 alongside the error code; the extra fields are added even when the login
		// failed.
		JSONObject result = buildResult(errCode, 12);
		try {
			result.put("msg", message);
			result.put("loginName", loginName);
			result.put("versionCode", versionCode);
			result.put("days", days);
		} catch (JSONException e) {
		}
		return result;
	}
}
