/*
 * Asks the union context endpoint, with the stored session cookies, whether the session is logged
 * in, and checks that the returned member id equals the configured authorized id. checkLogin sends
 * the request and maps each outcome to an error code, filling accountInfo once a logged-in reply
 * is seen. process wraps that code with buildResult and attaches the account as "tba" when it was
 * parsed. accountInfo is filled before the id checks, so it is attached even when the code is
 * nonzero.
 */
package com.cyvilia.baikexing.api;

import android.text.TextUtils;

import com.cyvilia.baikexing.account.Constants;
import com.cyvilia.baikexing.net.HttpClient;
import com.cyvilia.baikexing.net.Session;
import com.cyvilia.baikexing.task.ApiTask;
import com.cyvilia.baikexing.model.UserInfo;

import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检查用户是否已经完成阿里妈妈用户的登录操作
 */
public final class AccountFetcher extends ApiTask {

    /**
     * Filled only once the reply reports a login, and null after network, parse or not-logged-in
     * failures; process uses that null to decide whether to add "tba".
     */
    private UserInfo accountInfo = null;

    /**
     * Works through a fixed ladder of checks, and each failure picks its own code. No response, a
     * non-200 status or an empty body give 3. Missing data, bad JSON or an empty member id give 4.
     * noLogin true gives 2, an empty configured id gives 7, a different id gives 8 and a match
     * gives 0.
     */
    private int checkLogin() {
        int errCode;
        final Session session = Session.getInstance();
        HttpResponse resp = HttpClient.get("http://pub.alimama.com/common/getUnionPubContextInfo.json",
                Session.getCookies(), true);
        if (resp == null || resp.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
            errCode = 3;
        } else {
            String loginInfo = HttpClient.readBody(resp);
            if (TextUtils.isEmpty(loginInfo)) {
                errCode = 3;
            } else {
                try {
                    JSONObject loginJson = new JSONObject(loginInfo);
                    JSONObject data = loginJson.optJSONObject("data");
                    if (data == null) {
                        errCode = 4;
                    } else {
                        // A missing noLogin flag counts as logged in, so an incomplete reply is
                        // caught by the member id check below.
                        boolean noLogin = data.optBoolean("noLogin", false);
                        if (noLogin) {
                            // 尚未登录
                            errCode = 2;
                        } else {
                            accountInfo = new UserInfo();
                            accountInfo.userId = data.optString("memberid");
                            accountInfo.nick = data.optString("mmNick");
                            if (TextUtils.isEmpty(accountInfo.userId)) {
                                errCode = 4;
                            } else {
                                // An empty configured id is reported as 7, not as a mismatch, so
                                // no account passes when none is configured.
                                if (TextUtils.isEmpty(Constants.AUTHORIZED_MEMBER_ID)) {
                                    errCode = 7;
                                } else {
                                    // 如果有效验证通过
                                    if (Constants.AUTHORIZED_MEMBER_ID.equals(accountInfo.userId)) {
                                        errCode = 0;
                                    } else {
                                        errCode = 8;
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    errCode = 4;
                }
            }
        }

        return errCode;
    }

    @Override
    protected final JSONObject process(String... params) {
        // checkLogin must run before the accountInfo test below, because it fills that field as a
        // side effect.
        JSONObject resultJson = buildResult(checkLogin(), 0);

        try {
            if (this.accountInfo != null) {
                resultJson.put("tba", this.accountInfo.toJsonObject());
            }
        } catch (JSONException e) {
            // ignore
        }

        return resultJson;
    }

}
