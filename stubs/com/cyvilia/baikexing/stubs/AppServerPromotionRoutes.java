/*
 * Adds bind and sign routes on three app server hosts, handled by one instance that start creates
 * only once and that reads AppServerStub's sessions. bind stores mmId and mmNick under the
 * session's login name and replaces any earlier pair. sign returns the md5 of mtk, t, APP_KEY and
 * a built JSON string.
 */
package com.cyvilia.baikexing.stubs;

import com.cyvilia.baikexing.stubs.StubServer.Request;
import com.cyvilia.baikexing.stubs.StubServer.Response;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app server stand-in's promotion calls (m.server.example, m.cloud.example,
 * m.appserver.example): /client/bindTb binds an alimama member to the session's account;
 * /client/tkSign signs the Taobao h5 link call with the token the app sends:
 * sign = md5(mtk&t&appKey&data), data handed back url-encoded. Unknown sessions get 5000401.
 */
public final class AppServerPromotionRoutes {

    static final String APP_KEY = "20170831";

    private static AppServerPromotionRoutes instance;

    private final AppServerStub server;
    /** login name to {member id, nick} */
    private final Map<String, String[]> bound = new ConcurrentHashMap<>();

    private AppServerPromotionRoutes(AppServerStub server) {
        this.server = server;
    }

    public static synchronized AppServerPromotionRoutes start() {
        if (instance == null) {
            instance = new AppServerPromotionRoutes(AppServerStub.start());
            for (String host : new String[] {"m.server.example", "m.cloud.example", "m.appserver.example"}) {
                StubServer.get().on(host, "/client/bindTb", TaobaoStub.json(instance::bind));
                StubServer.get().on(host, "/client/tkSign", TaobaoStub.json(instance::sign));
            }
        }
        return instance;
    }

    /** The member {id, nick} bound to this login name, or null. */
    public String[] boundMember(String loginName) {
        return bound.get(loginName);
    }

    private Response bind(Request request) throws JSONException {
        JSONObject body = AppServerStub.body(request);
        String session = body.optString("sessionId");
        if (!server.isSession(session)) {
            return AppServerStub.reply(5000401, "登录已失效，请重新登录", null);
        }
        if (body.optString("mmId").isEmpty()) {
            return AppServerStub.reply(400, "缺少会员信息", null);
        }
        bound.put(server.sessions.get(session), new String[] {body.optString("mmId"), body.optString("mmNick")});
        return AppServerStub.reply(200, "绑定成功", null);
    }

    private Response sign(Request request) throws JSONException {
        JSONObject body = AppServerStub.body(request);
        if (!server.isSession(body.optString("sessionId"))) {
            return AppServerStub.reply(5000401, "登录已失效，请重新登录", null);
        }
        String data = new JSONObject().put("activityId", body.optString("aid")).put("pid", body.optString("pid"))
                .put("itemId", body.optString("iid")).put("title", body.optString("title"))
                .put("dx", body.optInt("dx")).put("sellerId", body.optString("sellerId"))
                .put("picUrl", body.optString("picUrl")).toString();
        String sign = TaobaoStub.md5(body.optString("mtk") + "&" + body.optLong("t") + "&" + APP_KEY + "&" + data);
        return AppServerStub.reply(200, "ok", new JSONObject().put("sign", sign).put("appKey", APP_KEY)
                .put("data", URLEncoder.encode(data, StandardCharsets.UTF_8)));
    }
}
