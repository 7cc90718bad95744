/*
 * Holds process-wide login state: the app server's session id and expiry and three separate cookie
 * maps. All state is static and every accessor is static synchronized, so they all share the lock
 * on Session.class, and the object from getInstance carries nothing of its own. Cookies come in as
 * name/value maps like those HttpClient.readCookies returns and go out as a single header string
 * for HttpClient.
 */
package com.cyvilia.baikexing.net;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 会话: 应用服务器的会话 id 与有效期, 以及联盟、淘宝、h5 接口的 Cookie.
 */
public final class Session {

    private static final Session sInstance = new Session();

    private static String sessionId = "";
    private static long expireTime = 0;
    private static final Map<String, String> alimamaCookies = new HashMap<String, String>();
    private static final Map<String, String> taobaoCookies = new HashMap<String, String>();
    private static final Map<String, String> h5Cookies = new HashMap<String, String>();

    private Session() {
    }

    public static Session getInstance() {
        return sInstance;
    }

    public static synchronized String getSessionId() {
        return sessionId;
    }

    public static synchronized void setSessionId(String id) {
        // A null id is stored as an empty string, so getSessionId never returns null.
        sessionId = id == null ? "" : id;
    }

    public static synchronized long getExpireTime() {
        return expireTime;
    }

    public static synchronized void setExpireTime(long time) {
        expireTime = time;
    }

    /** 联盟 Cookie 头. */
    public static synchronized String getCookies() {
        return toHeader(alimamaCookies);
    }

    public static synchronized String getCookie(String name) {
        return alimamaCookies.get(name);
    }

    /**
     * Merges into the existing cookies, so a name sent again replaces only its own value;
     * setCookies below replaces the whole map instead.
     */
    public static synchronized void saveAlimamaCookies(Map<String, String> cookies) {
        alimamaCookies.putAll(cookies);
    }

    /** 替换联盟 Cookie; null 表示清空. */
    public static synchronized void setCookies(Map<String, String> cookies) {
        alimamaCookies.clear();
        if (cookies != null) {
            alimamaCookies.putAll(cookies);
        }
    }

    public static synchronized String getTaobaoCookies() {
        return toHeader(taobaoCookies);
    }

    /**
     * Replaces all Taobao cookies at once, unlike the merging save methods for the other two maps.
     */
    public static synchronized void setTaobaoCookies(Map<String, String> cookies) {
        taobaoCookies.clear();
        taobaoCookies.putAll(cookies);
    }

    public static synchronized String getH5Cookies() {
        return toHeader(h5Cookies);
    }

    public static synchronized String getH5Cookie(String name) {
        return h5Cookies.get(name);
    }

    public static synchronized void saveH5Cookies(Map<String, String> cookies) {
        h5Cookies.putAll(cookies);
    }

    /**
     * Joins entries as "a=1; b=2" in HashMap order, which is unspecified; an empty map gives null,
     * so HttpClient.execute then sends no Cookie header.
     */
    private static String toHeader(Map<String, String> cookies) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : cookies.entrySet()) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return TextUtils.isEmpty(sb) ? null : sb.toString();
    }
}
