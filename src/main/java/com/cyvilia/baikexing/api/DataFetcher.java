/*
 * Fetches the "data" array for a seller id and an item id by filling them, in that order, into
 * Constants.DATA_URL and sending a GET with the session cookies. fetchData stores the array and
 * returns 0, or 3 for no response or a non-200 status, or 4 for a body that does not parse.
 * process adds the array under "data" when there is one.
 */
package com.cyvilia.baikexing.api;

import com.cyvilia.baikexing.account.Constants;
import com.cyvilia.baikexing.net.HttpClient;
import com.cyvilia.baikexing.net.Session;
import com.cyvilia.baikexing.task.ApiTask;

import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 按卖家 id 和商品 id 拉取数据
 */
public final class DataFetcher extends ApiTask {

    private JSONArray data = null;

    private int fetchData(String sellerId, String itemId) {
        int errCode = 0;

        final String url = String.format(Constants.DATA_URL, sellerId, itemId);

        HttpResponse resp = HttpClient.get(url, Session.getCookies(), true);
        if (resp == null || resp.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
            errCode = 3;
        } else {
            String mmInfo = HttpClient.readBody(resp);
            try {
                JSONObject resultJson = new JSONObject(mmInfo);
                // optJSONArray leaves data null when the key is missing or is not an array, while
                // the code stays 0, so a successful result can lack data.
                data = resultJson.optJSONArray("data");
            } catch (JSONException e) {
                // 无效数据
                errCode = 4;
            }
        }

        return errCode;
    }

    @Override
    protected final JSONObject process(String... params) {
        // Expects at least two params: the seller id, then the item id.
        int errCode = fetchData(params[0], params[1]);

        JSONObject resultJson = buildResult(errCode, 9);
        try {
            if (data != null) {
                resultJson.put("data", this.data);
            }
        } catch (JSONException e) {
            // ignore
        }

        return resultJson;
    }

}
