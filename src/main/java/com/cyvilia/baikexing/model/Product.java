/*
 * Holds a listed product, with prices and commission as integers, read from and written to JSON
 * under keys such as mId, name and imgUrl that differ from the field names. The getters turn the
 * stored integers into display values: a full item URL, the price after the coupon, the rate as a
 * percent and the campaign-type label. ManagedItem builds on its parseJson and toJsonObject.
 */
package com.cyvilia.baikexing.model;

import com.cyvilia.baikexing.account.Constants;
import com.cyvilia.baikexing.account.JsonModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Left non-final, with overridable parseJson and toJsonObject, so subclasses can add their own
 * keys after calling these versions.
 */
public class Product extends JsonModel {
    public String productId;
    public String imageUrl;
    public String title;
    public String couponUrl;
    public int price; // 原始价格
    public int couponValue; // 分

    /**
     * 预期收入
     */
    public int commission; // 分
    /**
     * 佣金率 3000 ==> 30.00%
     */
    public int rate;
    /**
     * 1 定向 2 通用 3 鹊桥
     */
    public int campaignType;
    public int finalPrice; // 分
    public int couponRestCount;
    public int couponUsedCount;
    public int sales; // 销量

    @Override
    protected void parseJson(JSONObject json) {
        // Missing keys give empty strings and zeros.
        this.productId = json.optString("mId");
        this.title = json.optString("name");
        this.imageUrl = json.optString("imgUrl");
        this.price = json.optInt("price");
        this.couponValue = json.optInt("couponValue");
        this.couponUrl = json.optString("couponUrl");
        this.commission = json.optInt("commission");
        this.rate = json.optInt("rate");
        this.campaignType = json.optInt("campaignType");
        this.finalPrice = json.optInt("finalPrice");
        this.couponRestCount = json.optInt("cRestCount");
        this.couponUsedCount = json.optInt("cUsedCount");
        this.sales = json.optInt("sales");
    }

    @Override
    public JSONObject toJsonObject() {
        final JSONObject json = new JSONObject();
        try {
            json.put("mId", this.productId);
            json.put("name", this.title);
            json.put("imgUrl", this.imageUrl);
            json.put("price", this.price);
            json.put("couponValue", couponValue);
            json.put("couponUrl", this.couponUrl);
            json.put("commission", commission);
            json.put("rate", rate);
            json.put("campaignType", campaignType);
            json.put("finalPrice", finalPrice);
            json.put("cRestCount", couponRestCount);
            json.put("cUsedCount", couponUsedCount);
            json.put("sales", sales);
        } catch (JSONException ignored) {
        }
        return json;
    }

    /**
     * Joins Constants.ITEM_URL_PREFIX with productId; a null productId appears as the text "null".
     */
    public final String getItemUrl() {
        return Constants.ITEM_URL_PREFIX + this.productId;
    }

    /**
     * Subtracts the coupon value before dividing by 100. For example, price 2990 and couponValue
     * 500 give 24.9, and a coupon worth more than the price gives a negative result.
     */
    public final float getPriceAfterCoupon() {
        return (this.price - couponValue) / 100.0f;
    }

    /**
     * For example, 3000 gives 30.0, matching the scale in the rate comment.
     */
    public final float getRatePercent() {
        return this.rate / 100.0f;
    }

    /**
     * Maps codes 1 to 3 to the labels listed in the campaignType comment; any other code gets the
     * fallback label instead of failing.
     */
    public final String getCampaignTypeName() {
        String typeName;
        switch (this.campaignType) {
            case 1:
                typeName = "定向";
                break;
            case 2:
                typeName = "通用";
                break;
            case 3:
                typeName = "鹊桥";
                break;
            default:
                typeName = "未知";
                break;
        }
        return typeName;
    }
}
