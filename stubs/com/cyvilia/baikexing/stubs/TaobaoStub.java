/*
 * Keeps items, shop coupons, issued link codes and h5 tokens in concurrent maps, and serves
 * Taobao-like pages, jsonp and redirects from them once start registers its routes. addItem also
 * registers two picture routes per item, and addCoupon dates each coupon from 30 days before its
 * end. Coupon pages and the h5 call show a coupon only when its seller matches, and public lists
 * skip hidden coupons. The h5 link call takes two rounds: without a live token it fails and sets a
 * fresh 30-minute _m_h5_tk cookie, and a repeat signed as md5 of token, t, appKey and data gets a
 * short link and a password.
 */
package com.cyvilia.baikexing.stubs;

import com.cyvilia.baikexing.stubs.StubServer.Request;
import com.cyvilia.baikexing.stubs.StubServer.Response;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Taobao (cart.taobao.com, shop.m.taobao.com, item.taobao.com, uland.taobao.com,
 * s.click.taobao.com, h5api.m.taobao.com, img.alicdn.com): the items and shop coupons a test or a
 * try adds, and each item's two pictures (PNGs drawn here); the
 * seller's public coupons (GetPriceVolume); each coupon's page; the item detail jsonp; item pages and
 * the short links made here, which lead to them; and the h5 API, which hands out a token cookie and
 * answers a call signed with it by making a coupon link.
 */
public final class TaobaoStub {

    static final String H5_LINK_PATH = "/h5/mtop.union.link.create/1.0/";
    static final String H5_DETAIL_PATH = "/h5/item.detail/1.0/";
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy.MM.dd");
    private static final long TOKEN_LIFE = 30 * 60 * 1000L;

    /** One item of a shop; prices of its SKUs in fen. */
    static final class Item {
        String id, title, subtitle, sellerId, nick;
        int[] prices;

        /** The scheme-less address of the item's n-th picture (0 or 1), which this stand-in serves. */
        String picUrl(int n) {
            return "//img.alicdn.com/bao/" + id + "_" + n + ".jpg";
        }

        int minPrice() {
            int min = prices[0];
            for (int p : prices) {
                min = Math.min(min, p);
            }
            return min;
        }
    }

    /** One coupon activity of a shop: spend condition yuan, save value yuan. */
    static final class ShopCoupon {
        String activityId, couponId, sellerId;
        int condition, value, rest;
        LocalDate start, end;
        boolean hidden;
    }

    /** A route whose reply is built with org.json, which throws checked exceptions. */
    interface JsonRoute {
        Response handle(Request request) throws JSONException;
    }

    static StubServer.Route json(JsonRoute route) {
        return request -> {
            try {
                return route.handle(request);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        };
    }

    private static TaobaoStub instance;

    private final SecureRandom random = new SecureRandom();
    final Map<String, Item> items = new ConcurrentHashMap<>();
    final Map<String, ShopCoupon> coupons = new ConcurrentHashMap<>();
    /** short link code or password to the address it leads to */
    private final Map<String, String> links = new ConcurrentHashMap<>();
    /** h5 token to its expiry */
    private final Map<String, Long> h5Tokens = new ConcurrentHashMap<>();

    private TaobaoStub() {
    }

    public static synchronized TaobaoStub start() {
        if (instance == null) {
            instance = new TaobaoStub();
            StubServer server = StubServer.get();
            server.on("cart.taobao.com", "/json/GetPriceVolume.do", json(instance::priceVolumes));
            server.on("shop.m.taobao.com", "/shop/coupon.htm", instance::couponPage);
            server.on("uland.taobao.com", "/coupon/edetail", instance::couponLanding);
            server.on("item.taobao.com", "/item.htm", instance::itemPage);
            server.on("item.taobao.com", "/detail.htm", instance::oldItemPage);
            server.on("s.click.taobao.com", "/t", instance::shortLink);
            server.on("h5api.m.taobao.com", H5_DETAIL_PATH, json(instance::itemDetail));
            server.on("h5api.m.taobao.com", H5_LINK_PATH, json(instance::h5Link));
        }
        return instance;
    }

    /** Adds an item sold by a seller, with the price of each SKU in fen. */
    public void addItem(String id, String title, String subtitle, String sellerId, String nick, int... prices) {
        Item item = new Item();
        item.id = id;
        item.title = title;
        item.subtitle = subtitle;
        item.sellerId = sellerId;
        item.nick = nick;
        item.prices = prices;
        items.put(id, item);
        for (int n = 0; n < 2; n++) {
            String url = "https:" + item.picUrl(n);
            StubServer.get().on("img.alicdn.com", url.substring("https://img.alicdn.com".length()),
                    request -> AppServerStub.picture(url));
        }
    }

    /**
     * Adds a coupon activity to a shop: spend {@code condition} yuan, save {@code value} yuan, until
     * {@code end}; {@code rest} coupons left. A hidden one is not in the shop's public list.
     */
    public void addCoupon(String sellerId, String activityId, int condition, int value, int rest,
            LocalDate end, boolean hidden) {
        ShopCoupon c = new ShopCoupon();
        c.sellerId = sellerId;
        c.activityId = activityId;
        c.couponId = "C" + activityId;
        c.condition = condition;
        c.value = value;
        c.rest = rest;
        c.start = end.minusDays(30);
        c.end = end;
        c.hidden = hidden;
        coupons.put(activityId, c);
    }

    /** Lets every h5 token handed out so far run out, as time would. */
    public void expireH5Tokens() {
        h5Tokens.replaceAll((token, expiry) -> 0L);
    }

    List<ShopCoupon> couponsOf(String sellerId, boolean hidden) {
        List<ShopCoupon> list = new ArrayList<>();
        for (ShopCoupon c : coupons.values()) {
            if (c.sellerId.equals(sellerId) && c.hidden == hidden) {
                list.add(c);
            }
        }
        list.sort((a, b) -> a.activityId.compareTo(b.activityId));
        return list;
    }

    static String itemUrl(String itemId) {
        return "https://item.taobao.com/item.htm?id=" + itemId;
    }

    /** A short link to a target address: https://s.click.taobao.com/t?e=CODE. */
    String shorten(String target) {
        String code = code(8);
        links.put(code, target);
        return "https://s.click.taobao.com/t?e=" + code;
    }

    /** A password (￥CODE￥) that opens a target address in the Taobao app. */
    String password(String target) {
        String code = code(11);
        links.put(code, target);
        return "￥" + code + "￥";
    }

    private String code(int length) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static Response html(String body) {
        return Response.text("text/html;charset=UTF-8",
                "<html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>");
    }

    static Response notFound() {
        Response r = html("页面不存在");
        r.status = 404;
        return r;
    }

    /** The coupon's line on its page, or why there is none. */
    static String couponLine(ShopCoupon c) {
        if (c == null || LocalDate.now().isAfter(c.end)) {
            return "<p class=\"coupon-none\">该优惠券不存在或已过期</p>";
        }
        if (c.rest <= 0) {
            return "<p class=\"coupon-none\">优惠券已抢光</p>";
        }
        return "<div class=\"coupon\" data-id=\"" + c.couponId + "\">满" + c.condition + "元减" + c.value
                + "元 有效期" + c.start.format(DAY) + "-" + c.end.format(DAY) + "</div>";
    }

    private Response priceVolumes(Request request) throws JSONException {
        JSONArray list = new JSONArray();
        for (ShopCoupon c : couponsOf(request.query.getOrDefault("sellerId", ""), false)) {
            list.put(new JSONObject().put("id", c.activityId).put("condition", c.condition).put("price", c.value));
        }
        return Response.json(new JSONObject().put("priceVolumes", list));
    }

    private Response couponPage(Request request) {
        ShopCoupon c = coupons.get(request.query.getOrDefault("activity_id", ""));
        if (c != null && !c.sellerId.equals(request.query.get("seller_id"))) {
            c = null;
        }
        return html("<h1>店铺优惠券</h1>" + couponLine(c));
    }

    /** The coupon page that coupon click links lead to: the coupon and a way to the item. */
    private Response couponLanding(Request request) {
        Item item = items.get(request.query.getOrDefault("itemId", ""));
        if (item == null) {
            return notFound();
        }
        ShopCoupon c = coupons.get(request.query.getOrDefault("activityId", ""));
        if (c != null && !c.sellerId.equals(item.sellerId)) {
            c = null;
        }
        return html("<h1>" + item.title + "</h1>" + couponLine(c)
                + "<script>var url = '" + itemUrl(item.id) + "';</script><a href=\"javascript:location.href=url\">领券购买</a>");
    }

    private Response itemPage(Request request) {
        Item item = items.get(request.query.getOrDefault("id", ""));
        return item == null ? notFound() : html("<h1>" + item.title + "</h1><p>" + item.subtitle + "</p>");
    }

    /** The old item address, which sends the browser on to the item page. */
    private Response oldItemPage(Request request) {
        Item item = items.get(request.query.getOrDefault("id", ""));
        return item == null ? notFound()
                : Response.text("text/html;charset=UTF-8", "<html><head><meta http-equiv=\"refresh\" content=\"0; URL="
                        + itemUrl(item.id) + "\"></head></html>");
    }

    private Response shortLink(Request request) {
        String target = links.get(request.query.getOrDefault("e", ""));
        return target == null ? notFound() : Response.redirect(target);
    }

    /** jQueryfq({...}): the item's SKU prices, subtitle and images. */
    private Response itemDetail(Request request) throws JSONException {
        Item item = items.get(request.query.getOrDefault("id", ""));
        JSONObject reply = new JSONObject();
        if (item == null) {
            reply.put("ret", new JSONArray().put("FAIL_BIZ_ITEM_NOT_FOUND::宝贝不存在"));
        } else {
            JSONArray skus = new JSONArray();
            JSONArray mock = new JSONArray();
            for (int p : item.prices) {
                skus.put(new JSONObject().put("price", new JSONObject().put("priceMoney", String.valueOf(p))));
                mock.put(new JSONObject().put("priceCent", p));
            }
            JSONObject value = new JSONObject().put("skuCore", new JSONObject().put("sku2info", skus));
            reply.put("ret", new JSONArray().put("SUCCESS::调用成功")).put("data", new JSONObject()
                    .put("item", new JSONObject().put("itemId", item.id).put("title", item.title)
                            .put("subtitle", item.subtitle)
                            .put("images", new JSONArray().put(item.picUrl(0)).put(item.picUrl(1))))
                    .put("apiStack", new JSONArray().put(new JSONObject().put("name", "esi").put("value", value.toString())))
                    .put("mockData", new JSONObject().put("skus", mock).toString()));
        }
        return Response.text("application/javascript;charset=UTF-8", "jQueryfq(" + reply + ")");
    }

    /**
     * The signed h5 call. Without a live token cookie it hands out a new one; with one, the sign must
     * be md5(token&t&appKey&data); the data names an item and an activity of its shop, and the answer
     * is a short link and a password to that coupon's page.
     */
    private Response h5Link(Request request) throws JSONException {
        String callback = request.query.getOrDefault("callback", "mtopjsonp1");
        String cookie = request.cookies.getOrDefault("_m_h5_tk", "");
        String token = cookie.contains("_") ? cookie.substring(0, cookie.indexOf('_')) : "";
        Long expiry = h5Tokens.get(token);
        JSONObject reply = new JSONObject().put("api", "mtop.union.link.create").put("v", "1.0");
        if (expiry == null || expiry < System.currentTimeMillis()) {
            String fresh = md5(code(16));
            long until = System.currentTimeMillis() + TOKEN_LIFE;
            h5Tokens.put(fresh, until);
            reply.put("ret", new JSONArray().put(token.isEmpty() ? "FAIL_SYS_TOKEN_EMPTY::令牌为空"
                    : "FAIL_SYS_TOKEN_EXOIRED::令牌过期"));
            return Response.text("application/javascript;charset=UTF-8", callback + "(" + reply + ")")
                    .cookie("_m_h5_tk", fresh + "_" + until).cookie("_m_h5_tk_enc", md5(fresh + until));
        }
        String data = request.query.getOrDefault("data", "");
        String sign = md5(token + "&" + request.query.get("t") + "&" + request.query.get("appKey") + "&" + data);
        if (!sign.equals(request.query.get("sign"))) {
            reply.put("ret", new JSONArray().put("FAIL_SYS_ILLEGAL_SIGN::非法签名"));
        } else {
            JSONObject args = new JSONObject(data);
            Item item = items.get(args.optString("itemId"));
            ShopCoupon c = coupons.get(args.optString("activityId"));
            if (item == null || c == null || !c.sellerId.equals(item.sellerId)) {
                reply.put("ret", new JSONArray().put("FAIL_BIZ_ACTIVITY_NOT_FOUND::活动不存在"));
            } else {
                String target = "https://uland.taobao.com/coupon/edetail?activityId=" + c.activityId + "&itemId="
                        + item.id + "&pid=" + URLEncoder.encode(args.optString("pid"), StandardCharsets.UTF_8);
                reply.put("ret", new JSONArray().put("SUCCESS::调用成功")).put("data",
                        new JSONObject().put("url", shorten(target)).put("password", password(target)));
            }
        }
        return Response.text("application/javascript;charset=UTF-8", callback + "(" + reply + ")");
    }
}
