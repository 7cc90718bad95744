/*
 * Carries the commission rate, type and id of a promoted item. It reads and writes them under the
 * JSON keys rate, type and cid, and toString renders them as a short text.
 */
package com.cyvilia.baikexing.model;

import android.text.TextUtils;

import com.cyvilia.baikexing.account.JsonModel;

import org.json.JSONException;
import org.json.JSONObject;

public final class Commission extends JsonModel {
    /**
     * 佣金比例 8% ==> 800
     */
    public int rate = 0;
    /**
     * Type 3 is the value ItemPromotionTask checks to choose its alternate promotion and
     * share-link arguments.
     */
    public int type = 0;
    public String commissionId = null;

    @Override
    protected final void parseJson(JSONObject json) {
        if (json != null) {
            this.rate = json.optInt("rate");
            this.type = json.optInt("type");
            // cid defaults to null, and toJsonObject omits it when null or empty, so an empty id
            // comes back null after a round trip.
            this.commissionId = json
                    .optString("cid", null);
        }
    }

    @Override
    public final JSONObject toJsonObject() {
        final JSONObject json = new JSONObject();
        try {
            json.put("rate", this.rate);
            json.put("type", this.type);
            if (!TextUtils.isEmpty(commissionId)) {
                json.put("cid", this.commissionId);
            }
        } catch (JSONException e) {
        }
        return json;
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder();
        // The rate is in hundredths of a percent: 800 gives 8.00 and prints as "8.00%  " followed
        // by the type label. Unknown types add no label.
        final float rate = this.rate / 100.0f;
        sb.append(String.format("%.2f%%  ", rate));
        switch (type) {
            case 1:
                sb.append("定向计划");
                break;
            case 2:
                sb.append("通用");
                break;
            case 3:
                sb.append("鹊桥");
                break;
            default:
                break;
        }
        return sb.toString();
    }
}
