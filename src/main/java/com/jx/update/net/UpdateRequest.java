/*
 * Builds and sends the update check. The package name, version code, version name and delta flag
 * go into a JSON body. That body is compressed and posted with a fixed length, and a 200 reply is
 * read in full and parsed into an UpdateResponse. send calls buildParams itself and blocks on the
 * network, so it must run off the main thread.
 */
package com.jx.update.net;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.jx.util.BaseRequest;
import com.jx.util.Compressor;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 更新检查请求, 格式见UpdateResponse.
 */
public final class UpdateRequest extends BaseRequest {
    private static final String UPDATE_SERVER = "http://m.update.example";
    /**
     * Used as both the connect timeout and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT = 15000;

    private final Context context;
    private final boolean delta;

    public UpdateRequest(Context context, boolean delta) {
        super(UPDATE_SERVER);
        this.context = context;
        this.delta = delta;
    }

    @Override
    public String getPath() {
        return "/update";
    }

    @Override
    public JSONObject buildParams() {
        JSONObject json = new JSONObject();
        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            json.put("package", packageName);
            json.put("version_code", info.versionCode);
            json.put("version_name", info.versionName);
            json.put("delta", delta);
        } catch (Exception e) {
        }
        return json;
    }

    /**
     * 同步发送请求, 需在后台线程调用.
     */
    public UpdateResponse send() throws IOException, JSONException {
        // Compressed before the connection opens, so the exact byte count is known for
        // fixed-length streaming.
        byte[] body = Compressor.compressString(buildParams().toString(), "UTF-8");

        HttpURLConnection conn = (HttpURLConnection) new URL(url + getPath()).openConnection();
        try {
            conn.setRequestMethod(getMethod());
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("Content-Encoding", "deflate");
            // Fixed-length mode sends this Content-Length and streams the body without buffering
            // it; writing a different number of bytes than body.length makes the request fail.
            conn.setFixedLengthStreamingMode(body.length);

            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();

            int code = conn.getResponseCode();
            // Any status other than 200 becomes an IOException, so a returned UpdateResponse
            // always comes from a 200 reply.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }

            InputStream in = conn.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                baos.write(buffer, 0, n);
            }
            in.close();
            // The whole stream is collected before decoding, so multi-byte UTF-8 characters split
            // across 4096-byte reads stay intact; a body that is not a JSON object surfaces as
            // JSONException.
            return new UpdateResponse(new JSONObject(baos.toString("UTF-8")));
        } finally {
            // Runs on every path, including the status IOException and a JSON parse failure.
            conn.disconnect();
        }
    }
}
