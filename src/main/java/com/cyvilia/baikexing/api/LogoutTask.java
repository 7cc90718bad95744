/*
 * Posts a session ID as JSON. process reports the outcome with result type 20, the numeric code
 * under retCode, and the server message when one was read. runTask returns 0 when the body code is
 * 200 and 3 when there is no response or the HTTP status is not 200. Any other body code, or a
 * parse error, gives -1.
 */
package com.cyvilia.baikexing.api;

import com.cyvilia.baikexing.net.CloudHttpClient;
import com.cyvilia.baikexing.task.ApiTask;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public final class LogoutTask extends ApiTask {

	public String message = null;

	private int runTask(String... params) {
		String sessionId = params[0];
		final String url = "https://m.server.example/client/logout";
		
		try {
			JSONObject jsonSend = new JSONObject();
			jsonSend.put("sessionId", sessionId);
			
			HttpResponse response = CloudHttpClient.post(url, jsonSend.toString().getBytes());
			if (response != null && response.getStatusLine().getStatusCode() == 200) {
				JSONObject json = new JSONObject(CloudHttpClient.readBody(response));
				int statusCode = json.optInt("code");
				message = json.optString("msg", "");
				
				if (statusCode == 200) {
					return 0;
				}
			} else {
				return 3;
			}
		} catch (JSONException ex) {
		}
		
		return -1;
	}

	@Override
	protected JSONObject process(String... params) {
		int errCode = runTask(params);
		JSONObject result = buildResult(errCode, 20);
		try {
			result.put("retCode", errCode);
			if (message != null) result.put("msg", message);
		} catch (JSONException e) {
		}
		return result;
	}

}
