/*
 * Requests one page of products from the app server's cloud list endpoint, posting UTF-8 JSON that
 * carries the session id, page, page size, order, category and an optional keyword. runTask reads
 * the positional params, sends the request and stores the page number, the totals and the parsed
 * Product list in fields. process copies these fields into the result only when runTask returned
 * 0. Certain server codes also dispatch the server's msg text on MessageBus.
 */
package com.cyvilia.baikexing.api;

import android.text.TextUtils;

import com.cyvilia.baikexing.account.Constants;
import com.cyvilia.baikexing.net.CloudHttpClient;
import com.cyvilia.baikexing.net.Session;
import com.cyvilia.baikexing.task.ApiTask;
import com.cyvilia.baikexing.task.MessageBus;
import com.cyvilia.baikexing.model.Product;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拉取商品列表
 */
public final class CloudListFetcher extends ApiTask {

    private List<Product> items = null;
    private int curPage = 0;
    private int totalCount = 0;
    private int totalPage = 0;

    /**
     * Params are positional: page, pageSize, order, categoryId, keyword. Missing trailing ones
     * keep their defaults: page 1, the configured size, order 0, category 0 and no keyword. For
     * example, ("2") gives page 2 with the default size. Non-numeric text makes parseInt throw
     * NumberFormatException, which is not caught here.
     */
    private int runTask(String... params) {
        int errCode = 0;

        int page = 1;
        // A configured size that is not positive falls back to 30; for example, PAGE_SIZE 0 gives
        // 30.
        int defSize = Constants.PAGE_SIZE <= 0 ? 30 : Constants.PAGE_SIZE;
        int pageSize = defSize;
        int order = 0;
        int categoryId = 0;
        String keyword = null;

        if (params != null) {
            int len = params.length;
            page = len > 0 ? Integer.parseInt(params[0]) : page;
            // A size the caller passes is used as given; only the configured default is bounded.
            pageSize = len > 1 ? Integer.parseInt(params[1]) : defSize;
            order = len > 2 ? Integer.parseInt(params[2]) : order;
            categoryId = len > 3 ? Integer.parseInt(params[3]) : categoryId;
            keyword = len > 4 ? params[4] : keyword;
        }

        byte[] postData = null;
        JSONObject post = new JSONObject();
        try {
            post.put("sessionId", Session.getSessionId());
            post.put("page", page);
            post.put("pageSize", pageSize);
            post.put("order", order);
            post.put("categoryId", categoryId);
            if (!TextUtils.isEmpty(keyword)) {
                post.put("keyword", keyword);
            }

            // Taken from the request, so it records the page that was asked for, not one echoed by
            // the server.
            curPage = page;

            // If encoding or JSON building throws, postData stays null.
            postData = post.toString().getBytes("utf-8");
        } catch (JSONException | UnsupportedEncodingException e) {
            // 应该不会出现
        }

        final String url = "https://m.appserver.example/client/cloud/list";
        HttpResponse resp = CloudHttpClient.post(url, postData);
        if (resp != null && resp.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
            try {
                JSONObject resultObj = new JSONObject(CloudHttpClient.readBody(resp));
                int responseCode = resultObj.optInt("code");
                // Only a body code of 200 counts as success. The three listed codes also dispatch
                // message 2456 with the server's msg before failing with 1024, and any other code
                // fails with 1024 without a message.
                switch (responseCode) {
                    case 5000401:
                    case 5000403:
                    case 5000402: {
                        MessageBus.getInstance().dispatch(2456, 0, 0, resultObj.optString("msg"));
                        errCode = 1024;
                        break;
                    }
                    case 200: {
                        JSONObject infoObj = resultObj.optJSONObject("info");
                        totalCount = infoObj.optInt("totalCount");
                        totalPage = infoObj.optInt("totalPage");
                        JSONArray itemList = infoObj.optJSONArray("itemList");
                        // A missing itemList leaves items null, so the result has no itemList even
                        // though the code is 0; an empty array gives an empty list.
                        if (itemList != null) {
                            int len = itemList.length();
                            items = new ArrayList<>(len);
                            for (int i = 0; i < len; i++) {
                                Product prod = new Product();
                                // A non-object entry gives null to fromJson, and that Product is
                                // still added.
                                prod.fromJson(itemList.optJSONObject(i));
                                items.add(prod);
                            }
                        }
                        break;
                    }
                    default: {
                        errCode = 1024;
                        break;
                    }
                }
            } catch (JSONException e) {
                errCode = 1024;
            }
        } else {
            // Both no response and a non-200 status end up here.
            errCode = 3;
        }
        return errCode;
    }

    @Override
    protected final JSONObject process(String... params) {
        int errCode = runTask(params);

        JSONObject resultJson = buildResult(errCode, 15);
        try {
            // Totals and items are added only on success; on failure the result holds only what
            // buildResult put in.
            if (errCode == 0) {
                resultJson.put("curPage", curPage);
                resultJson.put("totalCount", totalCount);
                resultJson.put("totalPage", totalPage);

                if (items != null) {
                    JSONArray postArray = new JSONArray();
                    for (Product p : items) {
                        postArray.put(p.toJsonObject());
                    }
                    resultJson.put("itemList", postArray);
                }
            }
        } catch (JSONException e) {
            // ignore
        }

        return resultJson;
    }

}
