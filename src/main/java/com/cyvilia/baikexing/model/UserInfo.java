/*
 * Holds a user's id and nick, read from and written to the JSON keys id and nick. Missing keys
 * become empty strings rather than nulls.
 */
package com.cyvilia.baikexing.model;

import com.cyvilia.baikexing.account.JsonModel;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserInfo extends JsonModel {
    public String userId;
    public String nick;

    @Override
    protected final void parseJson(JSONObject json) {
        this.userId = json.optString("id", "");
        this.nick = json.optString("nick", "");
    }

    @Override
    public final JSONObject toJsonObject() {
        final JSONObject json = new JSONObject();
        try {
            json.put("id", userId);
            json.put("nick", nick);
        } catch (JSONException e) {
        }
        return json;
    }
}
