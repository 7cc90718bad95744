/*
 * Static helpers for HTTP calls to web pages. get and post build a request and pass it to execute,
 * which adds the fixed User-Agent and any Cookie header and runs it with timeouts; every failure
 * comes back as null. Callers then read the body with readBody and the cookies with readCookies,
 * and parseCookies splits a Cookie-style string into a map.
 */
package com.cyvilia.baikexing.net;

import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * 网络请求: 联盟/淘宝页面的 GET/POST, 带 Cookie 头; 失败时返回 null.
 */
public class HttpClient {

    /**
     * Sent on every request, so servers always see the same mobile browser string.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36 Mobile Safari/537.36";

    protected HttpClient() {
    }

    /**
     * A new client is built per call with a 15 s connect and 30 s socket timeout;
     * useSystemProperties makes it follow JVM proxy settings, and a null or empty cookie string
     * sends no Cookie header.
     */
    protected static HttpResponse execute(HttpUriRequest request, String cookies, boolean followRedirects) {
        request.setHeader("User-Agent", USER_AGENT);
        if (!TextUtils.isEmpty(cookies)) {
            request.setHeader("Cookie", cookies);
        }
        RequestConfig config = RequestConfig.custom().setConnectTimeout(15000).setSocketTimeout(30000)
                .setRedirectsEnabled(followRedirects).build();
        CloseableHttpClient client = HttpClientBuilder.create().useSystemProperties()
                .setDefaultRequestConfig(config).build();
        try {
            // The response is returned unread; the caller reads the body, usually through
            // readBody.
            return client.execute(request);
        } catch (IOException e) {
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Only GET lets the caller choose whether redirects are followed.
     */
    public static HttpResponse get(String url, String cookies, boolean followRedirects) {
        try {
            return execute(new HttpGet(url), cookies, followRedirects);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static HttpResponse post(String url, List<NameValuePair> params, String cookies) {
        try {
            HttpPost post = new HttpPost(url);
            // UrlEncodedFormEntity can throw UnsupportedEncodingException, an IOException, which
            // ends in a null response.
            post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            return execute(post, cookies, false);
        } catch (IOException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * 读取响应体; 无响应或读取失败返回 null.
     */
    public static String readBody(HttpResponse response) {
        if (response == null || response.getEntity() == null) {
            return null;
        }
        try {
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 响应中 Set-Cookie 的名/值.
     */
    public static Map<String, String> readCookies(HttpResponse response) {
        Map<String, String> cookies = new HashMap<String, String>();
        // Assumes a non-null response; each Set-Cookie header keeps only its part before the first
        // ';', so "sid=abc; Path=/; HttpOnly" gives sid=abc, and a later header with the same name
        // overwrites an earlier one.
        for (Header header : response.getHeaders("Set-Cookie")) {
            String value = header.getValue();
            int end = value.indexOf(';');
            cookies.putAll(parseCookies(end < 0 ? value : value.substring(0, end)));
        }
        return cookies;
    }

    /**
     * 解析 "a=1; b=2" 形式的 Cookie 头.
     */
    public static Map<String, String> parseCookies(String header) {
        Map<String, String> cookies = new HashMap<String, String>();
        if (TextUtils.isEmpty(header)) {
            return cookies;
        }
        for (String pair : header.split(";")) {
            int eq = pair.indexOf('=');
            // eq > 0 skips pairs with no '=' and pairs with no name; the value keeps everything
            // after the first '=', so "t=a=b" gives t = "a=b".
            if (eq > 0) {
                cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        return cookies;
    }
}
