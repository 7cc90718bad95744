/*
 * Makes sure an item has a joined campaign whose commission rate meets the caller's minimum,
 * applies for one when needed, and reports the commission that will apply. process reads the
 * params, then fetchCampaigns loads and ranks the campaigns. Through the shared hasData and
 * useHigherRate flags it decides whether applyForCampaign or exitJoinedCampaigns runs next. Every
 * step writes the same commission object and campaigns list, so a later step overrides an earlier
 * one. Rates are integers at 100 times the server's decimal value.
 */
package com.cyvilia.baikexing.api;

import android.text.TextUtils;

import com.cyvilia.baikexing.account.Constants;
import com.cyvilia.baikexing.net.HttpClient;
import com.cyvilia.baikexing.net.Session;
import com.cyvilia.baikexing.task.ApiTask;
import com.cyvilia.baikexing.model.CampaignInfo;
import com.cyvilia.baikexing.model.Commission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 把指定的校验是否开启消息推广, 如果没有, 就申请推广. 得到实际的佣金数值.
 * 
 */

public final class CampaignApplyTask extends ApiTask {

    private String tbToken = null;
    private String itemId = null;
    private String pvid = null;
    private int minRate = 0;
    private int targetRate = 0;
    private String sellerNick = "";
    /**
     * Sorted highest rate first by fetchCampaigns; stays null when the fetch fails or the reply
     * has no data array, and is then reported as an empty array.
     */
    private List<CampaignInfo> campaigns;
    /**
     * Set when the target is more than about 5% above the minimum; cleared when a listed, freely
     * joinable campaign comes within 95% of the target.
     */
    private boolean useHigherRate = false; // 是否使用比最低比率高的提点
    /**
     * Cleared once any campaign pays at least the minimum and needs no manual audit; process then
     * applies for a campaign, and otherwise exits joined campaigns.
     */
    private boolean hasData = false;
    /**
     * Type 1 holds a joined campaign's rate, type 2 the minimum rate and type 3 the target rate.
     */
    private Commission commission = new Commission();
    private boolean requireAudit = true;

    /**
     * Returns 0 on success, 3 when the list request fails or is not HTTP 200, and 4 when the reply
     * or its info lacks ok or cannot be parsed.
     */
    private int fetchCampaigns() {
        int errCode = 0;
        long t = System.currentTimeMillis();
        String url = String.format(Constants.CAMPAIGN_LIST_URL, itemId, t, tbToken, pvid);
        HttpResponse resp = HttpClient.get(url, Session.getCookies(), true);
        if (resp != null && resp.getStatusLine().getStatusCode() == 200) {
            hasData = true;
            // Example: a target of 2200 against a minimum of 2000 gives 209000 > 200000, so the
            // target is tried; a target of 2100 gives 199500, so it is not.
            useHigherRate = targetRate * 95 > minRate * 100;
            if (useHigherRate) {
                commission.rate = targetRate;
                commission.type = 3;
            } else {
                commission.rate = minRate;
                commission.type = 2;
            }
            String campaignJson = HttpClient.readBody(resp);
            try {
                JSONObject campaignJs = new JSONObject(campaignJson);
                JSONObject info = campaignJs.optJSONObject("info");
                if (isOk(campaignJs) && isOk(info)) {
                    JSONArray data = campaignJs.optJSONArray("data");
                    if (data != null) {
                        campaigns = new LinkedList<CampaignInfo>();
                        int n = data.length();
                        boolean exist = false;
                        for (int i = 0; i < n; i++) {
                            JSONObject jobj = data.optJSONObject(i);
                            if (jobj != null) {
                                CampaignInfo cmp = new CampaignInfo();
                                // A server rate of 20.5 becomes 2050, which is on the same scale
                                // as minRate and targetRate.
                                cmp.commissionRate = (int) Math.round(100 * jobj.optDouble("commissionRate", 0));
                                cmp.campaignId = jobj.optString("CampaignID");
                                cmp.campaignName = jobj.optString("CampaignName");
                                cmp.campaignType = jobj.optString("CampaignType");
                                cmp.avgCommission = jobj.optString("AvgCommission");
                                cmp.exist = jobj.optBoolean("Exist");
                                cmp.existStatus = jobj.optInt("ExistStatus", 0);
                                cmp.manualAudit = jobj.optInt("manualAudit");
                                cmp.shopKeeperId = jobj.optString("ShopKeeperID");
                                cmp.properties = jobj.optString("Properties");
                                campaigns.add(cmp);
                                // A target of 2200 is matched by a rate of 2090, since 209000 >=
                                // 209000; a campaign like that without audit makes forcing the
                                // target unnecessary.
                                if (useHigherRate && cmp.commissionRate * 100 >= targetRate * 95) {
                                    if (!requireAudit) {
                                        useHigherRate = false;
                                    } else if (cmp.manualAudit == 0) {
                                        useHigherRate = false;
                                    }
                                }
                                if (cmp.commissionRate >= minRate) {
                                    if (!requireAudit) {
                                        hasData = false;
                                    } else if (cmp.manualAudit == 0) {
                                        hasData = false;
                                    }
                                }
                                // A joined campaign with status 2 supplies the commission as type
                                // 1, while any joined campaign sets exist, whatever its status.
                                if (cmp.exist) {
                                    if (cmp.existStatus == 2) {
                                        commission.rate = cmp.commissionRate;
                                        commission.type = 1;
                                    }
                                    exist = true;
                                }
                            }
                        }
                        // Descending order lets applyForCampaign stop at the first rate below the
                        // minimum.
                        Collections.sort(campaigns, new CommissionComparator());
                        // No campaign came close to the target, so the target is kept and hasData
                        // records whether anything is joined; process then exits joined campaigns
                        // only if it is true.
                        if (useHigherRate) {
                            hasData = exist;
                            commission.rate = targetRate;
                            commission.type = 3;
                            return errCode;
                        }
                    }
                } else {
                    errCode = 4;

                }
            } catch (JSONException e) {
                errCode = 4;
            }
        } else {
            errCode = 3;
        }
        return errCode;
    }

    /**
     * Walks the campaigns from the highest rate, reusing an active joined one or applying to the
     * first eligible one. It returns 0 on reuse or an accepted application, 4 for a reply that is
     * not ok, 3 on HTTP failure, and 512 when none qualifies. It is only reached after hasData was
     * cleared inside the fetch loop, so campaigns is set.
     */
    private int applyForCampaign() {
        for (Iterator<CampaignInfo> iterator = campaigns.iterator(); iterator.hasNext();) {
            CampaignInfo cmp = iterator.next();
            if (requireAudit) {
                // A higher-paying campaign that needs audit is passed over for a lower one that
                // does not.
                if (cmp.manualAudit == 1) {
                    continue;
                }
            }
            if (cmp.commissionRate < minRate) {
                // The list is sorted, so all remaining campaigns are below the minimum too.
                break;
            }
            if (cmp.existStatus == 2) {
                commission.rate = cmp.commissionRate;
                commission.type = 1;
                commission.commissionId = cmp.campaignId;
                return 0;
            }
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("campId", cmp.campaignId));
            params.add(new BasicNameValuePair("keeperid", cmp.shopKeeperId));
            params.add(new BasicNameValuePair("applyreason", Constants.APPLY_REASON));
            params.add(new BasicNameValuePair("_tb_token_", tbToken));
            params.add(new BasicNameValuePair("pvid", pvid));
            HttpResponse resp = HttpClient.post(Constants.CAMPAIGN_APPLY_URL, params, Session.getCookies());
            if (resp != null && resp.getStatusLine().getStatusCode() == 200) {
                String applyJson = HttpClient.readBody(resp);
                try {
                    JSONObject applyJs = new JSONObject(applyJson);
                    JSONObject info = applyJs.optJSONObject("info");
                    if (isOk(applyJs) && isOk(info)) {
                        cmp.exist = true;
                        // Without audit the join takes effect at once and sets the commission;
                        // otherwise status 1 marks a pending application, the commission keeps its
                        // earlier value and 0 is still returned.
                        if (cmp.manualAudit == 0) {
                            cmp.existStatus = 2;
                            commission.rate = cmp.commissionRate;
                            commission.type = 1;
                            commission.commissionId = cmp.campaignId;
                        } else {
                            cmp.existStatus = 1;
                        }
                        return 0;
                    } else {
                        return 4;
                    }
                } catch (JSONException e) {
                    // An unreadable reply counts as this campaign failing, and the next campaign
                    // is tried.
                    continue;
                }
            } else {
                return 3;
            }
        }

        return 512;
    }

    /**
     * Returns 0 when both the reply and its info report ok, 4 otherwise or on a parse failure, and
     * 3 without an HTTP 200 response.
     */
    private int exitCampaign(String pageId, String cookie) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("pubCampaignid", pageId));
        params.add(new BasicNameValuePair("t", System.currentTimeMillis() + ""));
        params.add(new BasicNameValuePair("pvid", pvid));
        params.add(new BasicNameValuePair("_tb_token_", tbToken));
        HttpResponse resp = HttpClient.post(Constants.PAGE_APPLY_URL, params, cookie);
        try {
            if (resp != null && resp.getStatusLine().getStatusCode() == 200) {
                String pageApplyJson = HttpClient.readBody(resp);
                JSONObject pageApplyJs = new JSONObject(pageApplyJson);
                JSONObject info = pageApplyJs.optJSONObject("info");
                if (isOk(pageApplyJs) && isOk(info)) {
                    return 0;
                } else {
                    return 4;
                }
            } else {
                return 3;
            }
        } catch (JSONException e) {
            return 4;
        }
    }

    /**
     * Exits every joined page with status 2 or lower, so the target or minimum rate applies
     * instead. The code becomes 4 once HTTP 200 arrives and 0 only when a pagelist array exists. A
     * failed exit neither stops the loop nor changes the code.
     */
    private int exitJoinedCampaigns() {
        int errCode = 3;
        long t = System.currentTimeMillis();
        String url = String.format(Constants.PAGE_LIST_URL, sellerNick, t, tbToken);
        String cookie = Session.getCookies();
        HttpResponse resp = HttpClient.get(url, cookie, true);
        if (resp != null && resp.getStatusLine().getStatusCode() == 200) {
            errCode = 4;
            try {
                JSONObject pageListJs = new JSONObject(HttpClient.readBody(resp));
                JSONObject info = pageListJs.optJSONObject("info");
                if (isOk(pageListJs) && isOk(info)) {
                    JSONObject data = pageListJs.optJSONObject("data");
                    if (data != null) {
                        JSONArray pcJs = data.optJSONArray("pagelist");
                        if (pcJs != null) {
                            errCode = 0;
                            int n = pcJs.length();
                            for (int i = 0; i < n; i++) {
                                JSONObject pageJs = pcJs.optJSONObject(i);
                                if (pageJs != null) {
                                    String pageId = pageJs.optString("id");
                                    String pageCampId = pageJs.optString("campaignId");
                                    int status = pageJs.optInt("status");
                                    if (status <= 2 && !TextUtils.isEmpty(pageId)) {
                                        int ret = exitCampaign(pageId, cookie);
                                        if (ret == 0) {
                                            if (campaigns != null) {
                                                for (Iterator<CampaignInfo> iterator = campaigns.iterator(); iterator.hasNext();) {
                                                    CampaignInfo cmp = iterator.next();
                                                    // Ids are matched ignoring case, and status 5 marks
                                                    // the campaign as exited in the reported list.
                                                    if (cmp.campaignId.equalsIgnoreCase(pageCampId)) {
                                                        cmp.exist = false;
                                                        cmp.existStatus = 5;
                                                    }
                                                }
                                            }
                                            // Only a rate taken from a joined campaign falls back
                                            // to the minimum; a type 3 target is kept.
                                            if (commission.type == 1) {
                                                commission.rate = minRate;
                                                commission.type = 2;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    errCode = 4;
                }
            } catch (JSONException e) {
                errCode = 4;
            }
        }
        return errCode;
    }

    /**
     * Expects itemId, pvid, minimum rate, target rate and seller nick. Fewer than five params give
     * code 1 and skip all requests.
     */
    @Override
    protected final JSONObject process(String[] params) {
        int errCode = 0;
        if (params == null || params.length < 5) {
            errCode = 1;
        } else {
            itemId = params[0];
            pvid = params[1];
            minRate = Integer.valueOf(params[2]);
            targetRate = Integer.valueOf(params[3]);
            sellerNick = params[4];
            tbToken = Session.getCookie("_tb_token_");
        }
        if (errCode == 0) {
            errCode = fetchCampaigns();
            if (errCode == 0) {
                if (!hasData) {
                    if (!useHigherRate) {
                        errCode = applyForCampaign();
                    }
                } else {
                    // Its code is ignored, so the result still carries 0 from fetchCampaigns.
                    exitJoinedCampaigns();
                }
            }
        }
        // commInfo and campaignInfo are added whatever the code, so a failed run still reports the
        // commission object and any campaigns read.
        JSONObject result = buildResult(errCode, 4);
        try {
            result.put("commInfo", commission.toJsonObject());
            JSONArray cmpInfos = new JSONArray();
            if (campaigns != null) {
                for (Iterator<CampaignInfo> iterator = campaigns.iterator(); iterator.hasNext();) {
                    CampaignInfo cmp = iterator.next();
                    cmpInfos.put(cmp.toJsonObject());
                }
            }
            result.put("campaignInfo", cmpInfos);
        } catch (JSONException e) {
            // no-op
        }
        return result;
    }

}
