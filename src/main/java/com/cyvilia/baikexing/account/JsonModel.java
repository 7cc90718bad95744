/*
 * Base for models filled from a JSONObject: fromJson ignores null and hands anything else to the
 * subclass's parseJson.
 */
package com.cyvilia.baikexing.account;

import org.json.JSONObject;

public abstract class JsonModel {

    protected abstract void parseJson(JSONObject jo);

    /**
     * Returning null here makes toString fall back to Object.toString unless a subclass overrides
     * this.
     */
    public JSONObject toJsonObject() {
        return null;
    }

    public final void fromJson(JSONObject jo) {
        if (jo != null) {
            parseJson(jo);
        }
    }

    @Override
    public String toString() {
        JSONObject jo = toJsonObject();
        if (jo != null) {
            return jo.toString();
        }
        return super.toString();
    }
}
