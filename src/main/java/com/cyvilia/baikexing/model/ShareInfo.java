/*
 * Holds the share URL and password of a promotion, copied from and to the JSON keys url and
 * password. A null object in parseJson leaves both fields at their current values, which start as
 * empty strings.
 */
package com.cyvilia.baikexing.model;

import com.cyvilia.baikexing.account.JsonModel;

import org.json.JSONException;
import org.json.JSONObject;

public final class ShareInfo extends JsonModel {
    public String url = "";
    public String password = "";

    @Override
    protected final void parseJson(JSONObject json) {
        if (json != null) {
            this.url = json.optString("url");
            this.password = json.optString("password");
        }
    }

    @Override
    public final JSONObject toJsonObject() {
        final JSONObject json = new JSONObject();
        try {
            json.put("url", url);
            json.put("password", password);
        } catch (JSONException e) {
        }
        return json;
    }
}
