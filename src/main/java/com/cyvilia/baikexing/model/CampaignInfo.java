/*
 * Holds one campaign entry from a promotion reply. parseJson copies its ten fields from the JSON
 * object, and toJsonObject writes them back under the same keys, so ItemPromotionTask can rebuild
 * its combined result from the parsed entries.
 */
package com.cyvilia.baikexing.model;

import com.cyvilia.baikexing.account.JsonModel;

import org.json.JSONException;
import org.json.JSONObject;

public final class CampaignInfo extends JsonModel {
    public String campaignId;
    public String campaignName;
    public String campaignType;
    /**
     * Kept as the string sent in the JSON, not parsed into a number.
     */
    public String avgCommission;
    public boolean exist;
    public int existStatus;
    public int commissionRate;
    public int manualAudit;
    public String shopKeeperId;
    public String properties;

    @Override
    protected final void parseJson(JSONObject json) {
        // Missing keys give empty strings, false or zero rather than nulls. The keys are
        // case-sensitive and mix capitalised names with commissionRate and manualAudit, so a
        // renamed key has to change in both methods.
        this.commissionRate = json.optInt("commissionRate", 0);
        this.campaignId = json.optString("CampaignID");
        this.campaignName = json.optString("CampaignName");
        this.campaignType = json.optString("CampaignType");
        this.avgCommission = json.optString("AvgCommission");
        this.exist = json.optBoolean("Exist");
        this.existStatus = json.optInt("ExistStatus", 0);
        this.manualAudit = json.optInt("manualAudit");
        this.shopKeeperId = json.optString("ShopKeeperID");
        this.properties = json.optString("Properties");
    }

    @Override
    public final JSONObject toJsonObject() {
        final JSONObject json = new JSONObject();
        // A JSONException from put is swallowed, and the object is returned as built so far.
        try {
            json.put("commissionRate", commissionRate);
            json.put("CampaignID", campaignId);
            json.put("CampaignName", campaignName);
            json.put("CampaignType", campaignType);
            json.put("AvgCommission", avgCommission);
            json.put("Exist", exist);
            json.put("ExistStatus", existStatus);
            json.put("manualAudit", manualAudit);
            json.put("ShopKeeperID", shopKeeperId);
            json.put("Properties", properties);
        } catch (JSONException e) {
        }
        return json;
    }
}
