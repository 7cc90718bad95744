/*
 * Holds a coupon's details, copying each field from its JSON key in parseJson and writing it back
 * under the same key in toJsonObject. ItemPromotionTask reads expired to stop at an expired
 * coupon, and reads activityId to build the share link.
 */
package com.cyvilia.baikexing.model;

import com.cyvilia.baikexing.account.JsonModel;

import org.json.JSONException;
import org.json.JSONObject;

public final class Coupon extends JsonModel {
    public String description = "";
    public int restCount = 0;
    public int usedCount = 0;
    public String usage = "";
    public String period = "";
    public String activityId = "";
    public String shopId = "";
    public boolean hidden = false;
    public String couponId = "";
    public String itemId = "";
    /**
     * 使用门槛与面额, 按券页面上的整数元记.
     */
    public int condition = 0;
    public int denomination = 0;
    public String effectiveStart = "";
    public String effectiveEnd = "";
    public boolean isHot = false;
    /**
     * Starts true, and parseJson also defaults it to true when the key is missing, so a coupon
     * counts as expired unless the JSON says otherwise.
     */
    public boolean expired = true;

    @Override
    protected final void parseJson(JSONObject json) {
        // A null object leaves every field at its current value, which for a new coupon means
        // expired.
        if (json != null) {
            this.expired = json.optBoolean("expired", true);
            this.description = json.optString("desc", "");
            this.restCount = json.optInt("rest_count", 0);
            this.usedCount = json.optInt("used_count", 0);
            this.usage = json.optString("usage", "");
            this.period = json.optString("period", "");
            // The short keys aid and sid map to activityId and shopId and have to stay in step
            // with toJsonObject.
            this.activityId = json.optString("aid", "");
            this.shopId = json.optString("sid", "");
            this.hidden = json.optBoolean("hidden", false);
            this.couponId = json.optString("coupon_id", "");
            this.itemId = json.optString("item_id", "");
            // Read with optInt, so a fractional number in the JSON is cut to an integer.
            this.condition = json.optInt("condition", 0);
            this.denomination = json.optInt("denomination", 0);
            this.effectiveStart = json.optString("start", "");
            this.effectiveEnd = json.optString("end", "");
            this.isHot = json.optBoolean("hot", false);
        }
    }

    @Override
    public final JSONObject toJsonObject() {
        final JSONObject json = new JSONObject();
        // A JSONException from put is swallowed, and the object is returned as built so far.
        try {
            json.put("expired", this.expired);
            json.put("desc", this.description);
            json.put("rest_count", this.restCount);
            json.put("used_count", this.usedCount);
            json.put("usage", this.usage);
            json.put("period", this.period);
            json.put("aid", this.activityId);
            json.put("sid", this.shopId);
            json.put("hidden", this.hidden);
            json.put("coupon_id", this.couponId);
            json.put("item_id", this.itemId);
            json.put("condition", this.condition);
            json.put("denomination", this.denomination);
            json.put("start", this.effectiveStart);
            json.put("end", this.effectiveEnd);
            json.put("hot", this.isHot);
        } catch (JSONException e) {
        }
        return json;
    }
}
