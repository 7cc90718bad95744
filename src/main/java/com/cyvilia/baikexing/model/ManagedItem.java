/*
 * Extends Product with listing flags, a short URL, tkl text, a remark and an image list. Each
 * method first runs the Product version and then adds these keys to the same JSON object, so the
 * shared keys are handled in one place.
 */
package com.cyvilia.baikexing.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ManagedItem extends Product {
    /**
     * The three flags are ints as sent in the JSON rather than booleans, and a missing key reads
     * as 0.
     */
    public int isOnline;
    public int isExpired;
    public int isTop;
    public String shortUrl;
    public String tkl;
    public String remark;
    public String[] imageList;

    @Override
    protected final void parseJson(JSONObject json) {
        super.parseJson(json);
        this.isOnline = json.optInt("isOnline");
        this.isExpired = json.optInt("isExpired");
        this.isTop = json.optInt("isTop");
        this.shortUrl = json.optString("shortUrl");
        this.tkl = json.optString("tkl");
        this.remark = json.optString("remark");
        // imageList keeps its previous value when the array is missing.
        final JSONArray images = json.optJSONArray("imageList");
        if (images != null) {
            final int count = images.length();
            this.imageList = new String[count];
            for (int i = 0; i < count; i++)
                this.imageList[i] = images.optString(i);
        }

    }

    @Override
    public final JSONObject toJsonObject() {
        // Starts from Product's object, so the shared keys are written by Product alone.
        final JSONObject json = super.toJsonObject();
        try {
            json.put("isOnline", this.isOnline);
            json.put("isExpired", this.isExpired);
            json.put("isTop", this.isTop);
            json.put("shortUrl", this.shortUrl);
            json.put("tkl", this.tkl);
            json.put("remark", this.remark);
            // A null or empty image list is left out, so an empty list comes back null after a
            // round trip.
            if (this.imageList != null && this.imageList.length > 0) {
                final JSONArray array = new JSONArray();
                for (String img : this.imageList)
                    array.put(img);
                json.put("imageList", array);
            }
        } catch (JSONException e) {
        }
        return json;
    }
}
