/*
 * Downloads a product's detail JSONP for an item id and unwraps the jQueryfq(...) callback. When
 * the first ret entry starts with SUCCESS:: it builds an ItemExtra with images, item id, subtitle,
 * price and after-coupon price. runTask fills itemExInfo and returns the code, and process
 * attaches itemExInfo whenever it was created. Optional second and third args give the coupon
 * value and the threshold used to choose the price.
 */
package com.cyvilia.baikexing.api;

import android.text.TextUtils;

import com.cyvilia.baikexing.account.Constants;
import com.cyvilia.baikexing.net.HttpClient;
import com.cyvilia.baikexing.task.ApiTask;
import com.cyvilia.baikexing.model.ItemExtra;
import com.cyvilia.baikexing.utils.RegexUtils;

import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拉取商家的商品详情
 */
public final class ItemDetailFetcher extends ApiTask {

    private ItemExtra itemExInfo = null;

    private int runTask(String ... args) {
        int errCode = 0;

        if (args != null && args.length > 0) {
            final String itemId = args[0];

            // Replaces every literal "{itemId}" in the configured URL. Because itemId is the
            // replacement text of replaceAll, any "$" or "\" in it is treated specially.
            final String url = Constants.ITEM_DETAIL_URL.replaceAll("\\{itemId\\}", itemId);

            int couponValue = 0;
            int couponThresholdPrice = 0;
            // Coupon values are read only when both are given. A parse failure leaves both at 0,
            // because couponValue is reset and the threshold is assigned last.
            if (args.length >= 3) {
                try {
                    couponValue = Integer.valueOf(args[1]);
                    couponThresholdPrice = Integer.valueOf(args[2]);
                } catch (NumberFormatException e) {
                    couponValue = 0;
                }
            }

            HttpResponse resp = HttpClient.get(url, null, true);
            if (resp != null && resp.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                String retStr = HttpClient.readBody(resp);
                // The greedy pattern runs to the last ")" on the matched line, and unwrap is given
                // the callback prefix and the closing parenthesis to strip.
                String mt = RegexUtils.findFirst("jQueryfq\\(.*\\)", retStr);
                retStr = RegexUtils.unwrap(mt, "jQueryfq(", ")");
                try {
                    final JSONObject resultObj = new JSONObject(retStr);
                    final JSONArray retArray = resultObj.optJSONArray("ret");
                    if (retArray != null && retArray.length() > 0) {
                        // 检查返回状态是否为 SUCCESS::
                        String retStatus = retArray.optString(0);
                        String matched = RegexUtils.findFirst("^SUCCESS::", retStatus);
                        if (matched != null) {
                            // Created before data is checked, so a SUCCESS reply without data
                            // still gives an empty ItemExtra and code 0.
                            itemExInfo = new ItemExtra();

                            // 解析价格信息
                            final JSONObject dataObj = resultObj.optJSONObject("data");
                            if (dataObj != null) {
                                // 商品信息
                                JSONObject itemObj = dataObj.optJSONObject("item");
                                // 商品图片信息
                                JSONArray imgArray = itemObj.optJSONArray("images");
                                if (imgArray != null) {
                                    int len = imgArray.length();
                                    itemExInfo.images = new String[len];
                                    for (int i = 0; i < len; i++) {
                                        String img = imgArray.optString(i);
                                        // Links that start with "//" get "http:" put in front;
                                        // other links are kept as they are.
                                        if (!TextUtils.isEmpty(img) && RegexUtils.findFirst("^//.*", img) != null) {
                                            img = "http:" + img;
                                        }
                                        // 商品描述图片
                                        itemExInfo.images[i] = img;
                                    }
                                }

                                itemExInfo.itemId = itemObj.optString("itemId");
                                itemExInfo.subtitle = itemObj.optString("subtitle");

                                String priRegex;
                                String targetStr = "";
                                // The value strings of all apiStack entries are joined into one
                                // text for the apiStack price regex to search.
                                JSONArray apiStack = dataObj.optJSONArray("apiStack");
                                if (apiStack != null) {
                                    int len = apiStack.length();
                                    for (int i = 0; i < len; i++) {
                                        JSONObject item = apiStack.optJSONObject(i);
                                        if (item != null) {
                                            final String valueStr = item.optString("value");
                                            targetStr = targetStr + valueStr;
                                        }
                                    }
                                    priRegex = Constants.API_STACK_PRICE_REGEX;
                                } else {
                                    priRegex = null;
                                }
                                // If apiStack is missing or all its values are empty, the mockData
                                // text and its own regex are used instead, so priRegex always has
                                // a value when it is compiled.
                                if (TextUtils.isEmpty(targetStr)) {
                                    // 没有 apiStack 数据时改用 mockData 解析
                                    targetStr = dataObj.optString("mockData", "");
                                    priRegex = Constants.MOCK_DATA_PRICE_REGEX;
                                }

                                // 解析商品价格信息
                                Pattern pricePattern = Pattern.compile(priRegex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
                                Matcher matcher = pricePattern.matcher(targetStr);
                                int candMinPrice = 0;
                                int minPriceAboveThreshold = 0;
                                // Each match's first group is parsed as an integer price, and the
                                // next search starts where the last match ended. Two minimums are
                                // kept, one over all prices and one over prices at or above the
                                // threshold, with 0 meaning none found yet.
                                for (int findPos = 0; matcher.find(findPos); ) {
                                    if (matcher.groupCount() == 1) {
                                        int price = Integer.valueOf(matcher.group(1));
                                        if (candMinPrice == 0 || price < candMinPrice) {
                                            candMinPrice = price;
                                        }
                                        if (price >= couponThresholdPrice && (minPriceAboveThreshold == 0 || price < minPriceAboveThreshold)) {
                                            minPriceAboveThreshold = price;
                                        }
                                        findPos = matcher.end();
                                    }
                                }

                                // 商品价格
                                itemExInfo.price = candMinPrice;
                                // 券后价
                                itemExInfo.priceQh = 0;
                                // Worked example: prices 300, 150 and 500 with threshold 200 and
                                // coupon 50 give price 300 and priceQh 250. With threshold 0,
                                // price is 150 and priceQh stays 0.
                                if (couponThresholdPrice > 0 && minPriceAboveThreshold != 0) {
                                    itemExInfo.price = minPriceAboveThreshold;
                                    itemExInfo.priceQh = minPriceAboveThreshold - couponValue;
                                }
                            }
                        } else {
                            // 返回状态不是 SUCCESS
                            errCode = 4;
                        }
                    } else {
                        // 解析错误
                        errCode = 4;
                    }
                } catch (JSONException e) {
                    // JSON that does not parse gives 258, apart from the 4 used for a missing or
                    // failed ret status.
                    errCode = 258;
                }
            } else {
                errCode = 3;
            }
        } else {
            errCode = 1;
        }

        return errCode;
    }

    @Override
    protected final JSONObject process(String... params) {
        JSONObject resultJson = buildResult(runTask(params), 11);
        try {
            if (itemExInfo != null) {
                resultJson.put("itemExInfo", itemExInfo.toJsonObject());
            }
        } catch (JSONException e) {
            // ignore
        }

        return resultJson;
    }

}
