/*
 * Posts a raw JSON byte body to the app's own server through the shared execute, with no cookies
 * and redirects off.
 */
package com.cyvilia.baikexing.net;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

/**
 * 向应用自己的服务器发送 JSON 数据.
 */
public final class CloudHttpClient extends HttpClient {

    private CloudHttpClient() {
    }

    public static HttpResponse post(String url, byte[] data) {
        try {
            HttpPost post = new HttpPost(url);
            ByteArrayEntity entity = new ByteArrayEntity(data);
            entity.setContentType("application/json; charset=UTF-8");
            post.setEntity(entity);
            return execute(post, null, false);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
