/*
 * Makes sure the session owns a guide named Constants.GUIDE_NAME with site type 14 and an ad zone
 * named Constants.ADZONE_NAME under it, creating either one when it is absent, then reports the
 * member, guide and ad zone ids. process retries queryGuide, which requests a new guide and
 * returns 5 when no match exists, and gives up with 144. On success it calls queryAdzone, which
 * uses memberId and guideId from queryGuide and the pvid it reads itself, and falls back to
 * createAdzone when no listed zone matches. The four fields are shared state, filled in that
 * order.
 */
package com.cyvilia.baikexing.api;

import android.text.TextUtils;

import com.cyvilia.baikexing.account.Constants;
import com.cyvilia.baikexing.net.HttpClient;
import com.cyvilia.baikexing.net.Session;
import com.cyvilia.baikexing.task.ApiTask;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拉取导购、推广位信息，如果对应信息不存在，那么极可能触发服务器创建逻辑
 */
public final class AdzoneGuideFetcher extends ApiTask {

    /**
     * Set by queryGuide from the matching guide, then compared with each listed zone's memberid in
     * queryAdzone; it stays "" until a guide matches.
     */
    private String memberId = "";
    private String guideId = "";
    /**
     * Comes from either the zone listing or a create reply, and is returned only when the whole
     * flow ends with 0.
     */
    private String adzoneId = "";
    /**
     * Starts empty, so the first zone listing is requested with an empty pvid; the listing's
     * info.pvid replaces it before createAdzone sends it.
     */
    private String pvid = "";

    /**
     * Posts a create form with the configured name, category 14 and the session's _tb_token_
     * cookie. The reply is not read and 0 is always returned, so only the next queryGuide call
     * shows whether creation worked.
     */
    private static int createGuide() {
        final String url = Constants.CREATE_GUIDE_URL;

        final String token = Session.getCookie("_tb_token_");

        List<NameValuePair> params = new ArrayList<NameValuePair>(7);
        params.add(new BasicNameValuePair("name", Constants.GUIDE_NAME));
        params.add(new BasicNameValuePair("categoryId", "14"));
        params.add(new BasicNameValuePair("account1", "123123123"));
        params.add(new BasicNameValuePair("t", System.currentTimeMillis() + ""));
        params.add(new BasicNameValuePair("pvid", ""));
        params.add(new BasicNameValuePair("_tb_token_", token));

        // 创建导购
        HttpClient.post(url, params, Session.getCookies());

        return 0;
    }

    /**
     * Starts at 4, so a reply that fails the isOk checks, lacks data or does not parse ends as 4.
     * A null response returns 3 at once, and the HTTP status is not checked here.
     */
    private int queryGuide() {
        int errCode = 4;

        long timestamp = System.currentTimeMillis();

        final String token = Session.getCookie("_tb_token_");

        final String url = String.format(Constants.GUIDE_LIST_URL, timestamp, token);

        // 拉取导购
        HttpResponse resp = HttpClient.get(url, Session.getCookies(), true);
        if (resp == null) {
            return 3;
        }
        try {
            JSONObject resultObj = new JSONObject(HttpClient.readBody(resp));
            JSONObject info = resultObj.optJSONObject("info");
            if (isOk(resultObj) && isOk(info)) {
                JSONObject data = resultObj.optJSONObject("data");
                if (data != null) {
                    JSONArray guideList = data.optJSONArray("guideList");
                    if (guideList != null && guideList.length() > 0) {
                        int len = guideList.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject guide = guideList.optJSONObject(i);
                            if (guide != null) {
                                String name = guide.optString("name");
                                String siteType = guide.optString("siteType");
                                // 确保导购存在，siteType符合要求，且名称正确
                                if ("14".equalsIgnoreCase(siteType) && Constants.GUIDE_NAME.equalsIgnoreCase(name)) {
                                    memberId = guide.optString("memberID");
                                    guideId = guide.optString("guideID");
                                    // A match with an empty guideID or memberID does not end the
                                    // scan, so a later entry can still match; the fields keep the
                                    // last matched values.
                                    if (!TextUtils.isEmpty(guideId) && !TextUtils.isEmpty(memberId)) {
                                        return 0;
                                    }
                                }
                            }
                        }
                        // 没有符合要求的导购，创建后重新拉取
                        createGuide();
                        errCode = 5;
                    } else {
                        // 创建导购
                        createGuide();
                        errCode = 5;
                    }
                }
            }
        } catch (JSONException e) {
            // ignore
        }

        return errCode;
    }

    /**
     * Posts selectact add with the guide id from queryGuide, the current pvid and the token. On a
     * 200 reply whose result and info pass isOk, a non-empty data.adzoneId gives 0. A reply that
     * fails isOk gives 4, no response or a non-200 status gives 3, and anything else gives 147.
     */
    private int createAdzone() {
        int errCode;

        final String token = Session.getCookie("_tb_token_");

        final String url = Constants.CREATE_ADZONE_URL;

        // 需要创建推广位
        List<NameValuePair> params = new ArrayList<NameValuePair>(8);
        params.add(new BasicNameValuePair("tag", "29"));
        params.add(new BasicNameValuePair("gcid", "8"));
        params.add(new BasicNameValuePair("siteid", guideId));
        params.add(new BasicNameValuePair("selectact", "add")); // 注意: add 表示新建推广位
        params.add(new BasicNameValuePair("newadzonename", Constants.ADZONE_NAME));
        params.add(new BasicNameValuePair("t", System.currentTimeMillis() + ""));
        params.add(new BasicNameValuePair("pvid", pvid));
        params.add(new BasicNameValuePair("_tb_token_", token));

        HttpResponse resp = HttpClient.post(url, params, Session.getCookies());
        if (resp != null && resp.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
            try {
                JSONObject resultObj = new JSONObject(HttpClient.readBody(resp));
                JSONObject info = resultObj.optJSONObject("info");
                if (isOk(resultObj) && isOk(info)) {
                    JSONObject data = resultObj.optJSONObject("data");
                    if (data != null) {
                        adzoneId = data.optString("adzoneId");
                        if (!TextUtils.isEmpty(adzoneId)) {
                            return 0;
                        }
                    }
                } else {
                    return 4;
                }
            } catch (JSONException e) {
                // ignore
            }
            // Reached after a parse error as well as when data or adzoneId is missing or empty.
            errCode = 147;
        } else {
            errCode = 3;
        }

        return errCode;
    }

    /**
     * Lists ad zones. On a 200 reply whose result and info pass isOk, it stores pvid and scans
     * pagelist for an entry whose memberid, siteid and name equal memberId, guideId and
     * ADZONE_NAME. These comparisons are exact and case-sensitive, unlike in queryGuide. The first
     * match with a non-empty adzoneid gives 0.
     */
    private int queryAdzone() {
        int errCode = 4;

        long timestamp = System.currentTimeMillis();

        final String token = Session.getCookie("_tb_token_");

        final String url = String.format(Constants.ADZONE_LIST_URL, timestamp, pvid, token);

        // 拉取推广位
        HttpResponse resp = HttpClient.get(url, Session.getCookies(), true);
        if (resp != null && resp.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
            try {
                JSONObject resultObj = new JSONObject(HttpClient.readBody(resp));
                JSONObject info = resultObj.optJSONObject("info");
                if (isOk(resultObj) && isOk(info)) {
                    // Has to be stored here because createAdzone, which may run below, sends pvid.
                    pvid = info.optString("pvid", "");
                    JSONObject data = resultObj.optJSONObject("data");
                    if (data != null) {
                        // 解析推广位 id
                        JSONArray pageList = data.optJSONArray("pagelist");
                        if (pageList != null) {
                            int size = pageList.length();
                            for (int i = 0; i < size; i++) {
                                JSONObject page = pageList.optJSONObject(i);
                                if (page != null) {
                                    String mid = page.optString("memberid");
                                    String gid = page.optString("siteid");
                                    String aid = page.optString("adzoneid");
                                    String name = page.optString("name");
                                    if (memberId.equals(mid) && guideId.equals(gid) && Constants.ADZONE_NAME.equals(name)) {
                                        adzoneId = aid;
                                        if (!TextUtils.isEmpty(adzoneId)) {
                                            return 0;
                                        }
                                    }
                                }
                            }
                        }

                        // 不存在推广位，开始创建
                        errCode = createAdzone();
                    }
                }
            } catch (JSONException e) {
                errCode = 4;
            }
        } else {
            errCode = 3;
        }

        return errCode;
    }

    @Override
    protected final JSONObject process(String... params) {
        // retry++ compares the old value, so retries 0, 1 and 2 pass and the check on retry 3 sets
        // 144. queryGuide, and so createGuide, runs at most four times.
        int retry = 0;
        int errCode;
        while (true) {
            errCode = queryGuide();
            if (errCode != 5) {
                break;
            }
            // 重试次数用完
            if (retry++ >= 3) {
                errCode = 144;
                break;
            }
        }

        // The zone lookup compares against guideId and memberId, which are filled only when
        // queryGuide returned 0.
        if (errCode == 0) {
            errCode = queryAdzone();
        }

        JSONObject resultJson = buildResult(errCode, 1);
        try {
            // The data keys follow the service's own spellings: memberID, siteid and adzoneid.
            if (errCode == 0) {
                // 失败的情况下不需要提交数据
                JSONObject data = new JSONObject();
                data.put("memberID", memberId);
                data.put("siteid", guideId);
                data.put("adzoneid", adzoneId);
                resultJson.put("data", data);
            }
        } catch (JSONException e) {
            // ignore
        }

        return resultJson;
    }
}
