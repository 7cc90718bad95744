/*
 * Posts a phone number, password and verification code as JSON to the server's registe endpoint.
 * process reports the code with result type 13 and adds the server message when one was read.
 * runTask returns 0 when the body code is 200 and 3 when there is no response or the HTTP status
 * is not 200. Any other body code, or a parse error, gives -1.
 */
package com.cyvilia.baikexing.api;

import com.cyvilia.baikexing.net.CloudHttpClient;
import com.cyvilia.baikexing.task.ApiTask;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public final class RegisterTask extends ApiTask {

	public String message;
	
	private int runTask(String... params) {
		String phoneNum = params[0];
		String password = params[1];
		String verifyCode = params[2];

		JSONObject jsonSend = new JSONObject();
		
		final String url = "https://m.server.example/client/registe";
		try {
			jsonSend.put("phoneNum", phoneNum);
			jsonSend.put("password", password);
			jsonSend.put("verifyCode", verifyCode);
			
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
		JSONObject result = buildResult(errCode, 13);
		try {
			if (message != null) result.put("msg", message);
		} catch (JSONException e) {
		}
		return result;
	}

}
