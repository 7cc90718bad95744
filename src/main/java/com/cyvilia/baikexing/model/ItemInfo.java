/*
 * Holds the looked-up item: title, ids, seller details, rates, picture and an optional integer
 * list called crates. ItemPromotionTask takes itemId and pvid for its requests, and tkRate,
 * eventRate and sellerWw for the promotion request. It uses title, sellerId and picUrl for the
 * share-link request.
 */
package com.cyvilia.baikexing.model;

import com.cyvilia.baikexing.account.JsonModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ItemInfo extends JsonModel {
    public String title = "";
    public boolean notInAlimama = false;
    public String itemId = "";
    public boolean hasCampaign = false;
    public String pvid = "";
    public int eventRate = 0;
    public int tkRate = 0;
    public int tkCommFee = 0;
    public String sellerId = "";
    public String sellerWw = "";
    public String extra = "";
    public String picUrl = "";
    /**
     * crateCount mirrors the length of crates, and toJsonObject tests it, not the array, to decide
     * whether to write the list.
     */
    public int crateCount = 0;
    public int[] crates = null;

    @Override
    protected final void parseJson(JSONObject json) {
        if (json != null) {
            this.title = json.optString("title", "");
            this.notInAlimama = json.optBoolean("notInAlimama", false);
            this.itemId = json.optString("itemId");
            this.hasCampaign = json.optBoolean("hasCampaign", false);
            this.pvid = json.optString("pvid");
            this.eventRate = json.optInt("eventRate", 0);
            this.tkRate = json.optInt("tkRate", 0);
            this.tkCommFee = json.optInt("tkCommFee", 0);
            this.sellerId = json.optString("sellerId");
            // The JSON key sellerWW differs in case from the field name, and it has to match in
            // both methods.
            this.sellerWw = json.optString("sellerWW");
            this.picUrl = json.optString("picUrl");
            // crates is read only when hasCampaign is true; otherwise any crates array in the JSON
            // is ignored, and crateCount and crates stay as they were.
            if (this.hasCampaign) {
                final JSONArray carr = json.optJSONArray("crates");
                if (carr != null) {
                    this.crateCount = carr.length();
                    this.crates = new int[crateCount];
                    for (int i = 0; i < this.crateCount; i++)
                        this.crates[i] = carr.optInt(i);
                }
            }
        }
    }

    @Override
    public final JSONObject toJsonObject() {
        final JSONObject json = new JSONObject();
        try {
            json.put("title", this.title);
            json.put("notInAlimama", this.notInAlimama);
            json.put("itemId", this.itemId);
            json.put("hasCampaign", this.hasCampaign);
            json.put("pvid", this.pvid);
            json.put("eventRate", this.eventRate);
            json.put("tkRate", this.tkRate);
            json.put("tkCommFee", this.tkCommFee);
            json.put("sellerId", this.sellerId);
            json.put("sellerWW", this.sellerWw);
            json.put("picUrl", this.picUrl);
            // Written only when crateCount is above zero, so an empty list is left out.
            if (crateCount > 0) {
                final JSONArray arr = new JSONArray();
                for (int i = 0; i < crateCount; i++)
                    arr.put(crates[i]);
                json.put("crates", arr);
            }
        } catch (JSONException e) {
        }
        return json;
    }
}
