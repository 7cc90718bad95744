package com.cyvilia.baikexing.api;

import com.cyvilia.baikexing.account.Constants;
import com.cyvilia.baikexing.net.CloudHttpClient;
import com.cyvilia.baikexing.net.Session;
import com.cyvilia.baikexing.task.ApiTask;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in with a name, a password hash and an activation code. On success it copies many values
 * from the reply into Constants and hands the session id to Session.
 */
public final class LoginTask extends ApiTask {
	private String loginName = null;
	private String sessionId = null;
	private String message;
	private int versionCode = 0;
	private int days = 0;
	
	/**
	 * Expects params[0..2]. Returns 0 on success, 3 when there is no response or the HTTP status
	 * is not 200, and 4 for a JSON error, a body code other than 200, or a reply without "info".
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
				// msg is kept even when the body code signals failure, so the server's text
				// reaches the caller.
				message = json.optString("msg", "");
				
				if (statusCode == 200) {
					JSONObject info = json.optJSONObject("info");
					if (info != null) {
						// Only reached with an "info" object, so loginName stays null in the
						// result for any failed login.
						this.loginName = loginName;
						sessionId = info.optString("sessionId", "");
						
						// When a key is absent the field keeps its current value instead of being
						// reset to 0.
						if (info.has("versionCode")) {
							versionCode = info.optInt("versionCode");
						}
						if (info.has("days")) {
							days = info.optInt("days");
						}
						
						String jsonString = info.optString("r00", "");
						Constants.r00 = jsonString;
						// optString without a fallback gives an empty string for a missing key, so
						// none of these Constants become null.
						Constants.r01 = info.optString("r01");
						Constants.r02 = info.optString("r02");
						Constants.r03 = info.optString("r03");
						Constants.r04 = info.optString("r04");
						
						jsonString = info.optString("u00", "");
						Constants.u00 = jsonString;
						jsonString = info.optString("cp00", "");
						Constants.cp00 = jsonString;
						jsonString = info.optString("site", "");
						Constants.site = jsonString;
						
						Constants.u01 = info.optString("u01");
						Constants.r05 = info.optString("r05");
						Constants.r06 = info.optString("r06");
						Constants.r07 = info.optString("r07");
						Constants.r08 = info.optString("r08");
						Constants.r09 = info.optString("r09");
						Constants.u02 = info.optString("u02");
						Constants.u03 = info.optString("u03");
						Constants.r10 = info.optString("r10");
						Constants.r11 = info.optString("r11");
						Constants.u04 = info.optString("u04");
						Constants.u05 = info.optString("u05");
						Constants.r12 = info.optString("r12");
						Constants.u06 = info.optString("u06");
						Constants.u07 = info.optString("u07");
						Constants.u16 = info.optString("u16");
						Constants.u08 = info.optString("u08");
						Constants.u09 = info.optString("u09");
						Constants.u10 = info.optString("u10");
						Constants.u11 = info.optString("u11");
						Constants.cp03 = info.optString("cp03");
						Constants.cp04 = info.optString("cp04");
						Constants.u12 = info.optString("u12");
						Constants.u13 = info.optString("u13");
						Constants.u14 = info.optString("u14");
						Constants.u15 = info.optString("u15");
						Constants.cp05 = info.optString("cp05");
						
						Constants.cp01 = info.optInt("cp01");
						// PublishFlow adds this to the current time to set the session expiry, so
						// it is read as milliseconds; a missing key gives 0.
						Constants.cp02 = info.optLong("cp02");
						
						Constants.mmId = info.optString("mmId");
						Constants.mmNick = info.optString("mmNick");
						
						// The session id is handed over last, after every Constants value is
						// written.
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
	protected JSONObject runInBackground(String... params) {
		int errCode = runTask(params);
		JSONObject result = buildResult(errCode, 12);
		try {
			// These keys are added even on failure; put with a null value removes the key rather
			// than storing null.
			result.put("msg", message);
			result.put("loginName", loginName);
			result.put("versionCode", versionCode);
			result.put("days", days);
		} catch (JSONException e) {
		}
		return result;
	}
}
