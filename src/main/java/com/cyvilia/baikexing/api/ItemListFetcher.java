/*
 * Fetches a JSON array of products from a list URL the caller gives and maps each object to a
 * Product, turning yuan amounts into integer hundredths and setting the commission type by
 * substring. runTask fills curPage and items. It returns 0, or 3 for no response or a non-200
 * status, or 4 for a body that does not parse, or 1 when the URL is missing or empty. process adds
 * curPage and the items to the result only on 0.
 */
package com.cyvilia.baikexing.api;

import android.text.TextUtils;

import com.cyvilia.baikexing.net.HttpClient;
import com.cyvilia.baikexing.task.ApiTask;
import com.cyvilia.baikexing.model.Product;
import com.cyvilia.baikexing.utils.RegexUtils;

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
public final class ItemListFetcher extends ApiTask {

    private int curPage = 0;
    private List<Product> items = null;

    private int runTask(String... params) {
        // Starts at 1, so a null or empty params array or an empty URL returns 1 without a
        // request.
        int errCode = 1;
        if (params != null && params.length > 0) {
            // 第一个参数：商品列表接口的链接
            final String url = params[0];
            if (!TextUtils.isEmpty(url)) {
                if (params.length > 1) {
                    // An optional second param gives the page number, 1 by default; non-numeric
                    // text makes parseInt throw.
                    curPage = Integer.parseInt(params[1]);
                } else {
                    curPage = 1;
                }

                HttpResponse resp = HttpClient.get(url, null, true);
                if (resp != null && resp.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                    final String str = HttpClient.readBody(resp);
                    try {
                        JSONArray array = new JSONArray(str);
                        int len = array.length();
                        this.items = new ArrayList<Product>(len);
                        for (int i = 0; i < len; i++) {
                            JSONObject obj = array.optJSONObject(i);
                            // Entries that are not objects are skipped, so items can be shorter
                            // than the array.
                            if (obj != null) {
                                Product prod = new Product();
                                prod.productId = obj.optString("itemid");
                                prod.title = obj.optString("itemtitle");
                                prod.imageUrl = obj.optString("itempic");
                                // optInt truncates a fractional amount before scaling, so 5.9
                                // becomes 500.
                                prod.couponValue = obj.optInt("couponmoney") * 100;
                                // The listed end price is after the coupon, so the coupon is added
                                // back to get the original price: itemendprice 19.9 and
                                // couponmoney 5 give 1990 + 500 = 2490.
                                prod.price = (int) Math.round(obj.optDouble("itemendprice") * 100) + prod.couponValue;
                                prod.couponUrl = obj.optString("couponurl");
                                prod.commission = (int) Math.round(obj.optDouble("tkmoney") * 100);
                                // Scaled by 100 and rounded like the amounts above, so 12.5
                                // becomes 1250.
                                prod.rate = (int) Math.round(obj.optDouble("tkrates") * 100);
                                String ctStr = obj.optString("tktype");
                                // Three fixed substrings are tested in order and map to types 1, 2
                                // and 3; the first one found wins, and none found gives 0.
                                if (RegexUtils.findFirst("\u5b9a\u5411", ctStr) != null) {
                                    prod.campaignType = 1;
                                } else if (RegexUtils.findFirst("\u901a\u7528", ctStr) != null) {
                                    prod.campaignType = 2;
                                } else if (RegexUtils.findFirst("\u9e4a\u6865", ctStr) != null) {
                                    prod.campaignType = 3;
                                } else {
                                    prod.campaignType = 0;
                                }

                                this.items.add(prod);
                            }
                        }
                        // Success even when the array is empty, which gives an empty itemList.
                        errCode = 0;
                    } catch (JSONException e) {
                        // 无效数据
                        errCode = 4;
                    }
                } else {
                    errCode = 3;
                }
            }
        }

        return errCode;
    }

    @Override
    protected final JSONObject process(String... params) {
        int errCode = runTask(params);

        JSONObject resultJson = buildResult(errCode, 16);
        try {
            if (errCode == 0) {
                resultJson.put("curPage", curPage);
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
