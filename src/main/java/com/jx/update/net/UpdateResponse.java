/*
 * Holds the parsed update-check reply as public fields. The constructor reads them once with opt
 * getters, so absent keys fall back to defaults instead of throwing.
 */
package com.jx.update.net;

import com.jx.util.JsonBase;

import org.json.JSONObject;

/**
 * 更新检查的应答.
 *
 * 请求: POST http://m.update.example/update, 请求体为Deflater(zlib)压缩的UTF-8 JSON
 * (Content-Encoding: deflate, Content-Type: application/json):
 *   {"package": "com.example.app", "version_code": 12, "version_name": "1.2", "delta": false}
 * 应答: 未压缩的UTF-8 JSON, HTTP 200:
 *   {"update": true, "version": "1.3", "update_log": "...", "size": 1234567,
 *    "md5": "32位十六进制", "path": "http://.../app.apk"}
 * 没有比version_code更新的版本时为 {"update": false}, 其余字段可省略.
 */
public class UpdateResponse extends JsonBase {
    public boolean hasUpdate;
    public String version;
    public String updateLog;
    public long size;
    public String md5;
    public String path;

    /**
     * json为null时表示检查失败, hasUpdate为false.
     */
    public UpdateResponse(JSONObject json) {
        super(json);
        // With a null json, every field keeps its Java default: false, null strings and zero size.
        // That differs from the empty strings given for keys missing from a real reply.
        if (json != null) {
            // A reply of just update false still yields version, md5 and path as empty strings and
            // size 0.
            hasUpdate = json.optBoolean("update", false);
            version = json.optString("version", "");
            updateLog = json.optString("update_log", "");
            size = json.optLong("size", 0);
            md5 = json.optString("md5", "");
            path = json.optString("path", "");
        }
    }
}
