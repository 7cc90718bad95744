package com.cyvilia.baikexing.stubs;

import com.cyvilia.baikexing.stubs.StubServer.Request;
import com.cyvilia.baikexing.stubs.StubServer.Response;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's own server (m.server.example, m.cloud.example, m.appserver.example: one
 * server). Sign-up keeps a fresh code per phone number (no SMS: {@link #codeFor} reads it); the
 * licence check behind /client/login always refuses; sessions exist only when a test or a try
 * grants one with {@link #grantSession}. Session-bound calls with an unknown session answer
 * 5000401.
 */
public final class AppServerStub {

    private static AppServerStub instance;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    /** phone number to password hash */
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** session id to login name */
    final Map<String, String> sessions = new ConcurrentHashMap<>();

    private AppServerStub() {
    }

    /** Starts the stand-in (once) and returns it. */
    public static synchronized AppServerStub start() {
        if (instance == null) {
            instance = new AppServerStub();
            instance.register(StubServer.get());
        }
        return instance;
    }

    private void register(StubServer server) {
        for (String host : new String[] {"m.server.example", "m.cloud.example", "m.appserver.example"}) {
            server.on(host, "/client/verifyCode", this::verifyCode);
            server.on(host, "/client/registe", this::registerAccount);
            server.on(host, "/client/login", this::login);
            server.on(host, "/client/logout", this::logout);
        }
    }

    /** The code last sent to this phone number, or null. */
    public String codeFor(String phoneNum) {
        return codes.get(phoneNum);
    }

    public boolean hasAccount(String phoneNum) {
        return accounts.containsKey(phoneNum);
    }

    /** Grants a session for a login name: how tests and tries begin behind the login. */
    public String grantSession(String loginName) {
        String id = UUID.randomUUID().toString();
        sessions.put(id, loginName);
        return id;
    }

    public boolean isSession(String sessionId) {
        return sessionId != null && sessions.containsKey(sessionId);
    }

    static JSONObject body(Request request) {
        try {
            return new JSONObject(request.bodyText());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    static Response reply(int code, String msg, Object info) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("msg", msg);
            if (info != null) {
                json.put("info", info);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return Response.json(json);
    }

    /** The reply for a session-bound call whose session is unknown, or null when it is known. */
    Response checkSession(JSONObject body) {
        return isSession(body.optString("sessionId")) ? null : reply(5000401, "登录已失效，请重新登录", null);
    }

    private Response verifyCode(Request request) {
        String phone = body(request).optString("phoneNum");
        if (!phone.matches("1\\d{10}")) {
            return reply(400, "手机号不正确", null);
        }
        if (accounts.containsKey(phone)) {
            return reply(409, "该手机号已注册", null);
        }
        codes.put(phone, String.format("%06d", random.nextInt(1000000)));
        return reply(200, "ok", null);
    }

    private Response registerAccount(Request request) {
        JSONObject body = body(request);
        String phone = body.optString("phoneNum");
        String code = codes.get(phone);
        if (accounts.containsKey(phone)) {
            return reply(409, "该手机号已注册", null);
        }
        if (code == null || !code.equals(body.optString("verifyCode"))) {
            return reply(401, "验证码错误", null);
        }
        codes.remove(phone);
        accounts.put(phone, body.optString("password"));
        return reply(200, "注册成功", null);
    }

    /** The last login request the app sent (name, password hash, activation code). */
    public volatile JSONObject lastLogin;

    /** The licence check: the stand-in hands out no session, no days and no addresses. */
    private Response login(Request request) {
        lastLogin = body(request);
        return reply(403, "激活码无效或已过期", null);
    }

    private Response logout(Request request) {
        Response refused = checkSession(body(request));
        if (refused != null) {
            return refused;
        }
        sessions.remove(body(request).optString("sessionId"));
        return reply(200, "ok", null);
    }
}
