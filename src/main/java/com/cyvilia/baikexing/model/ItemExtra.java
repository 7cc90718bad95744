/*
 * Holds extra item details, namely a subtitle, two integer prices and an image list, read from and
 * written to JSON under the same keys. ItemPromotionTask fills it from the item-extra reply and
 * puts it into its combined result.
 */
package com.cyvilia.baikexing.model;

import com.cyvilia.baikexing.account.JsonModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ItemExtra extends JsonModel {
    public String itemId = "";
    public String subtitle = "";
    public int price = 0;
    public int priceQh = 0;
    /**
     * Stays null when the JSON has no images array, and toJsonObject then omits the key. An empty
     * array is kept and written back as an empty array.
     */
    public String[] images = null;

    @Override
    protected final void parseJson(JSONObject json) {
        if (json != null) {
            this.itemId = json.optString("itemId");
            this.subtitle = json.optString("subtitle");
            this.price = json.optInt("price");
            this.priceQh = json.optInt("priceQh");
            final JSONArray gimgs = json.optJSONArray("images");
            if (gimgs != null) {
                final int count = gimgs.length();
                this.images = new String[count];
                // Entries are read with optString in array order, so the image order survives a
                // round trip.
                for (int i = 0; i < count; i++)
                    this.images[i] = gimgs.optString(i);
            }
        }
    }

    @Override
    public final JSONObject toJsonObject() {
        final JSONObject json = new JSONObject();
        try {
            json.put("itemId", itemId);
            json.put("subtitle", subtitle);
            json.put("price", price);
            json.put("priceQh", priceQh);
            if (images != null) {
                final JSONArray arr = new JSONArray();
                for (String img : this.images)
                    arr.put(img);
                json.put("images", arr);
            }
        } catch (JSONException e) {
        }
        return json;
    }
}
