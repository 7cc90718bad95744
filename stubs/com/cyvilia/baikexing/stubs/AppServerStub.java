package com.cyvilia.baikexing.stubs;

import com.cyvilia.baikexing.stubs.StubServer.Request;
import com.cyvilia.baikexing.stubs.StubServer.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's own server (m.server.example, m.cloud.example, m.appserver.example: one
 * server). Sign-up keeps a fresh code per phone number (no SMS: {@link #codeFor} reads it); the
 * licence check behind /client/login always refuses; sessions exist only when a test or a try
 * grants one with {@link #grantSession}. Session-bound calls with an unknown session, or with one
 * sent over plain http, answer 5000401.
 * <p>Items: each login name's own items ("my items") fill from /client/publish; the cloud library
 * holds what is published with publish=1 and what a test or try adds ({@link #addCloudItem}).
 * Both lists page, sort, filter and search as the app asks; /client/my/itemStatus tops, shelves
 * and deletes; /client/my/idList tells the ids changed since a stamp. Item pictures are PNGs
 * drawn here and served from img.alicdn.com for the items held.
 */
public final class AppServerStub {

    private static AppServerStub instance;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    /** phone number to password hash */
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** session id to login name */
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** login name to its own items, by id */
    private final Map<String, Map<String, JSONObject>> myItems = new ConcurrentHashMap<>();
    /** the cloud library, by id */
    private final Map<String, JSONObject> cloudItems = new LinkedHashMap<>();
    /** change stamps: every publish or status change takes the next one */
    private final AtomicLong stamps = new AtomicLong();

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
            server.on(host, "/client/publish", this::publish);
            server.on(host, "/client/cloud/list", this::cloudList);
            server.on(host, "/client/my/list", this::myList);
            server.on(host, "/client/my/idList", this::idList);
            server.on(host, "/client/my/itemStatus", this::itemStatus);
        }
        server.on("img.alicdn.com", IMAGE_PATH, this::image);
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

    /** The JSON body; a session id sent over plain http is not honoured (it counts as none). */
    static JSONObject body(Request request) {
        try {
            JSONObject body = new JSONObject(request.bodyText());
            if (!request.secure) {
                body.remove("sessionId");
            }
            return body;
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

    // ---- items ----

    private static final String IMAGE_PATH = "/imgextra/item.png";

    /** The address of an item's n-th picture, as this stand-in serves it. */
    public static String imageUrl(String mId, int n) {
        return "http://img.alicdn.com" + IMAGE_PATH + "?mId=" + mId + "&n=" + n;
    }

    /**
     * Adds an item to the cloud library (wire names: mId, name, price, couponValue, cRestCount,
     * cUsedCount, rate, commission, campaignType, sales, couponUrl, and categoryId 1..14). An item
     * without pictures gets one (imgUrl) served here; imageList defaults to that one.
     */
    public synchronized void addCloudItem(JSONObject item) {
        JSONObject copy = copy(item);
        String mId = copy.optString("mId");
        try {
            if (!copy.has("imgUrl")) {
                copy.put("imgUrl", imageUrl(mId, 0));
            }
            if (!copy.has("imageList")) {
                copy.put("imageList", new JSONArray().put(copy.optString("imgUrl")));
            }
            copy.put("finalPrice", copy.optInt("price") - copy.optInt("couponValue"));
            copy.put("ts", stamps.incrementAndGet()).put("pubTs", stamps.get());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        cloudItems.put(mId, copy);
    }

    /** Empties the cloud library. */
    public synchronized void clearCloudItems() {
        cloudItems.clear();
    }

    private static JSONObject copy(JSONObject item) {
        try {
            return new JSONObject(item.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<String, JSONObject> itemsOf(JSONObject body) {
        return myItems.computeIfAbsent(sessions.get(body.optString("sessionId")), k -> new LinkedHashMap<>());
    }

    /**
     * Adds or updates the session's item from the promotion the app made: the link, the
     * commission and the coupon come from the request, title, price and pictures from the cloud
     * library when it holds the item, else from the Taobao stand-in's item of that id. The coupon
     * counts as expired when the Taobao stand-in's activity of that id has ended, has none left or
     * is not there. publish=1 also puts the item into the cloud library.
     */
    private synchronized Response publish(Request request) throws IOException {
        JSONObject body = body(request);
        Response refused = checkSession(body);
        if (refused != null) {
            return refused;
        }
        String mId = body.optString("mId");
        if (mId.isEmpty()) {
            return reply(400, "商品id为空", null);
        }
        Map<String, JSONObject> mine = itemsOf(body);
        try {
            JSONObject item = mine.get(mId);
            if (item == null) {
                JSONObject known = cloudItems.get(mId);
                item = new JSONObject().put("mId", mId).put("isOnline", 1).put("isTop", 0).put("remark", "");
                for (String key : new String[] {"name", "imgUrl", "imageList", "price", "sales", "categoryId"}) {
                    if (known != null && known.has(key)) {
                        item.put(key, known.get(key));
                    }
                }
                TaobaoStub.Item sold = TaobaoStub.start().items.get(mId);
                if (known == null && sold != null) {
                    String first = "https:" + sold.picUrl(0);
                    item.put("name", sold.title).put("price", sold.minPrice()).put("imgUrl", first)
                            .put("imageList", new JSONArray().put(first).put("https:" + sold.picUrl(1)));
                }
                if (!item.has("imgUrl")) {
                    item.put("imgUrl", imageUrl(mId, 0)).put("imageList", new JSONArray().put(imageUrl(mId, 0)));
                }
            }
            JSONObject coupon = body.optJSONObject("couponInfo");
            int couponValue = coupon == null ? 0 : coupon.optInt("value");
            int rest = coupon == null ? 0 : coupon.optInt("restCount");
            TaobaoStub.ShopCoupon live = coupon == null ? null : TaobaoStub.start().coupons.get(coupon.optString("cId"));
            int finalPrice = item.optInt("price") - couponValue;
            int rate = body.optInt("commRate");
            item.put("tkl", body.optString("token")).put("shortUrl", body.optString("shortUrl"))
                    .put("rate", rate).put("campaignType", body.optInt("commType"))
                    .put("couponValue", couponValue).put("cRestCount", rest)
                    .put("cUsedCount", coupon == null ? 0 : coupon.optInt("totalCount") - rest)
                    .put("isExpired", coupon != null && (live == null || live.rest <= 0
                            || LocalDate.now().isAfter(live.end)) ? 1 : 0)
                    .put("finalPrice", finalPrice).put("commission", (int) ((long) finalPrice * rate / 10000))
                    .put("ts", stamps.incrementAndGet()).put("pubTs", stamps.get());
            mine.put(mId, item);
            if (body.optInt("publish") == 1) {
                JSONObject shared = copy(item);
                JSONObject known = cloudItems.get(mId);
                if (known != null && known.has("categoryId")) {
                    shared.put("categoryId", known.get("categoryId"));
                }
                cloudItems.put(mId, shared);
            }
        } catch (JSONException e) {
            return reply(400, "参数错误", null);
        }
        return reply(200, "ok", null);
    }

    private synchronized Response cloudList(Request request) {
        JSONObject body = body(request);
        Response refused = checkSession(body);
        return refused != null ? refused : page(body, new ArrayList<>(cloudItems.values()), false);
    }

    private synchronized Response myList(Request request) {
        JSONObject body = body(request);
        Response refused = checkSession(body);
        return refused != null ? refused : page(body, new ArrayList<>(itemsOf(body).values()), true);
    }

    /**
     * One page of the items that pass the category (0 all), status (0 all, 1 on shelf, 2 off
     * shelf) and keyword, in the asked order: 0 or 1 newest, 2 largest coupon, 3 most sold,
     * 4 highest rate, 5 highest commission; topped items first in one's own list.
     */
    private static Response page(JSONObject body, List<JSONObject> items, boolean topFirst) {
        int page = body.optInt("page");
        int pageSize = body.optInt("pageSize");
        if (page < 1 || pageSize < 1) {
            return reply(400, "分页参数无效", null);
        }
        int categoryId = body.optInt("categoryId");
        int status = body.optInt("status");
        String keyword = body.optString("keyword").toLowerCase();
        items.removeIf(item -> (categoryId != 0 && item.optInt("categoryId") != categoryId)
                || (status == 1 && item.optInt("isOnline") != 1) || (status == 2 && item.optInt("isOnline") != 0)
                || !item.optString("name").toLowerCase().contains(keyword));
        String[] keys = {"pubTs", "pubTs", "couponValue", "sales", "rate", "commission"};
        int order = body.optInt("order");
        String key = order >= 0 && order < keys.length ? keys[order] : "pubTs";
        Comparator<JSONObject> byOrder = Comparator.comparingLong(item -> -item.optLong(key));
        items.sort(topFirst ? Comparator.<JSONObject>comparingInt(item -> -item.optInt("isTop")).thenComparing(byOrder) : byOrder);
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * pageSize; i < Math.min(items.size(), page * pageSize); i++) {
            list.put(items.get(i));
        }
        try {
            return reply(200, "ok", new JSONObject().put("totalCount", items.size())
                    .put("totalPage", (items.size() + pageSize - 1) / pageSize).put("itemList", list));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The ids of the session's items changed after the stamp ts, and the stamp now. */
    private synchronized Response idList(Request request) {
        JSONObject body = body(request);
        Response refused = checkSession(body);
        if (refused != null) {
            return refused;
        }
        long since = body.optLong("ts");
        JSONArray ids = new JSONArray();
        for (JSONObject item : itemsOf(body).values()) {
            if (item.optLong("ts") > since) {
                ids.put(item.optString("mId"));
            }
        }
        try {
            return reply(200, "ok", new JSONObject().put("ts", stamps.get()).put("idList", ids));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * op 1 sets isTop, op 2 sets isOnline to status, op 3 with status 1 deletes, on each of the
     * comma-separated mIds; nothing changes when one of them is not the session's.
     */
    private synchronized Response itemStatus(Request request) {
        JSONObject body = body(request);
        Response refused = checkSession(body);
        if (refused != null) {
            return refused;
        }
        Map<String, JSONObject> mine = itemsOf(body);
        List<String> ids = Arrays.asList(body.optString("mIds").split(","));
        int op = body.optInt("op");
        int status = body.optInt("status");
        if (op < 1 || op > 3 || status < 0 || status > 1 || ids.isEmpty()) {
            return reply(400, "参数错误", null);
        }
        if (!mine.keySet().containsAll(ids)) {
            return reply(404, "商品不存在", null);
        }
        try {
            for (String id : ids) {
                if (op == 3) {
                    if (status == 1) {
                        mine.remove(id);
                    }
                } else {
                    mine.get(id).put(op == 1 ? "isTop" : "isOnline", status).put("ts", stamps.incrementAndGet());
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return reply(200, "ok", null);
    }

    /** A picture of a held item: a PNG whose colour comes from its address. */
    private synchronized Response image(Request request) throws IOException {
        String url = imageUrl(request.query.get("mId"), Integer.parseInt(request.query.getOrDefault("n", "-1")));
        boolean held = false;
        List<JSONObject> all = new ArrayList<>(cloudItems.values());
        for (Map<String, JSONObject> mine : myItems.values()) {
            all.addAll(mine.values());
        }
        for (JSONObject item : all) {
            JSONArray images = item.optJSONArray("imageList");
            held |= url.equals(item.optString("imgUrl"));
            for (int i = 0; images != null && i < images.length(); i++) {
                held |= url.equals(images.optString(i));
            }
        }
        if (!held) {
            Response missing = Response.text("text/plain", "not found");
            missing.status = 404;
            return missing;
        }
        return picture(url);
    }

    /** A picture for an address: a 120 x 120 PNG whose colour comes from the address. */
    static Response picture(String url) throws IOException {
        Response picture = new Response();
        picture.contentType = "image/png";
        picture.body = png(120, 120, url.hashCode() & 0xffffff);
        return picture;
    }

    /** A w x h PNG in one colour (8-bit RGB, no filter). */
    static byte[] png(int w, int h, int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < h; y++) {
                deflate.write(0);
                for (int x = 0; x < w; x++) {
                    deflate.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] {8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(name);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
