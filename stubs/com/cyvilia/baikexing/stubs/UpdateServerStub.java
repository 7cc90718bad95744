/*
 * Holds the newest published version and the bytes of each published file. publish registers a
 * download route at /apk/<code>.apk and records the name, notes, size, md5 and an http address.
 * check inflates the zlib-wrapped request body and answers 400 if it does not inflate or parse as
 * JSON. It reports update true only when the published code is greater than version_code, which
 * reads as 0 when missing.
 */
package com.cyvilia.baikexing.stubs;

import com.cyvilia.baikexing.stubs.StubServer.Request;
import com.cyvilia.baikexing.stubs.StubServer.Response;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the update server (m.update.example). POST /update takes the deflated JSON
 * {"package","version_code","version_name","delta"} and answers whether the newest published
 * version is newer than version_code, with that version's name, notes, size, md5 and download
 * path. The newest version is the stand-in's state, set only by {@link #publish}; the stand-in
 * serves each published file at its path (publishing a version again replaces its file).
 */
public final class UpdateServerStub {

    private static final String HOST = "m.update.example";

    private static UpdateServerStub instance;

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private volatile JSONObject newest;
    private volatile int newestCode;

    private UpdateServerStub() {
    }

    /** Starts the stand-in (once) and returns it. */
    public static synchronized UpdateServerStub start() {
        if (instance == null) {
            instance = new UpdateServerStub();
            StubServer.get().on(HOST, "/update", instance::check);
        }
        return instance;
    }

    /** Publishes a version as the newest: size and md5 are computed from the file. */
    public synchronized void publish(int versionCode, String versionName, String notes, byte[] file) {
        String path = "/apk/" + versionCode + ".apk";
        files.put(path, file);
        StubServer.get().on(HOST, path, this::download);
        JSONObject release = new JSONObject();
        try {
            release.put("version", versionName);
            release.put("update_log", notes);
            release.put("size", file.length);
            release.put("md5", md5(file));
            release.put("path", "http://" + HOST + path);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        newest = release;
        newestCode = versionCode;
    }

    private Response check(Request request) {
        JSONObject asked;
        try {
            asked = new JSONObject(new String(inflate(request.body), StandardCharsets.UTF_8));
        } catch (DataFormatException | JSONException e) {
            Response bad = Response.text("text/plain", "bad request");
            bad.status = 400;
            return bad;
        }
        JSONObject release = newest;
        try {
            if (release == null || newestCode <= asked.optInt("version_code")) {
                return Response.json(new JSONObject().put("update", false));
            }
            JSONObject reply = new JSONObject(release.toString());
            reply.put("update", true);
            return Response.json(reply);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Response download(Request request) {
        Response r = new Response();
        r.contentType = "application/vnd.android.package-archive";
        r.body = files.get(request.path);
        return r;
    }

    private static byte[] inflate(byte[] body) throws DataFormatException {
        Inflater inflater = new Inflater();
        inflater.setInput(body);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!inflater.finished()) {
            int n = inflater.inflate(buffer);
            if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                throw new DataFormatException("truncated");
            }
            out.write(buffer, 0, n);
        }
        inflater.end();
        return out.toByteArray();
    }

    private static String md5(byte[] file) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(file)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
