/*
 * Registers JSON, page and form routes on the shared StubServer, all served by one instance that
 * start creates only once, and keeps members, sessions, promoted item rates and shop campaigns in
 * memory. A test calls start, then seeds data with addMember, promote and addCampaign. login, or a
 * post to the login form, then issues a random cookie2 and a token. Most member calls check both
 * before they read or change the member's guides, adzones and joined campaigns. Signing in again
 * replaces the member's token, so requests that still carry the old token fail. Item lookups,
 * share links, passwords and coupon activities come from the TaobaoStub instance that start
 * creates.
 */
package com.cyvilia.baikexing.stubs;

import static com.cyvilia.baikexing.stubs.TaobaoStub.json;

import com.cyvilia.baikexing.account.Constants;
import com.cyvilia.baikexing.stubs.StubServer.Request;
import com.cyvilia.baikexing.stubs.StubServer.Response;
import com.cyvilia.baikexing.stubs.TaobaoStub.Item;
import com.cyvilia.baikexing.stubs.TaobaoStub.ShopCoupon;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the alimama affiliate site (pub.alimama.com, www.alimama.com, login.alimama.com):
 * members a test or a try adds, who sign in on the login page (cookie2 and _tb_token_ cookies);
 * each member's guides, adzones and joined campaigns; the Taobao stand-in's items that a test puts
 * up for promotion, with their rates and their shops' campaigns. The base page hands out a visitor
 * cookie; share links and passwords come from the Taobao stand-in's short links. Calls that need a
 * member answer {"ok":false} without a signed-in cookie2 and its _tb_token_.
 * {@link #loginValues()} fills Constants with the addresses and patterns of both stand-ins, as the
 * app's login reply would.
 */
public final class AlimamaStub {

    static final class Member {
        String memberId, nick, password, token;
        final List<String[]> guides = new CopyOnWriteArrayList<>(); // guideId, name, siteType
        final List<String[]> adzones = new CopyOnWriteArrayList<>(); // adzoneId, siteId, name
        /** campaign id to {page id, status}: 1 waiting for the shop, 2 approved */
        final Map<String, String[]> joined = new ConcurrentHashMap<>();
    }

    static final class Campaign {
        String id, name, sellerId;
        double rate;
        int manualAudit;
    }

    private static AlimamaStub instance;

    private final SecureRandom random = new SecureRandom();
    private final AtomicLong ids = new AtomicLong(10000);
    private final TaobaoStub taobao;
    private final Map<String, Member> members = new ConcurrentHashMap<>();
    /** cookie2 to member */
    private final Map<String, Member> sessions = new ConcurrentHashMap<>();
    /** item id to {tkRate, eventRate} in percent */
    private final Map<String, double[]> promoted = new ConcurrentHashMap<>();
    private final Map<String, Campaign> campaigns = new ConcurrentHashMap<>();

    private AlimamaStub(TaobaoStub taobao) {
        this.taobao = taobao;
    }

    /** Starts this stand-in and the Taobao one it takes items from. */
    public static synchronized AlimamaStub start() {
        if (instance == null) {
            instance = new AlimamaStub(TaobaoStub.start());
            StubServer s = StubServer.get();
            String pub = "pub.alimama.com";
            s.on(pub, "/common/getUnionPubContextInfo.json", json(instance::context));
            s.on(pub, "/common/site/generalize/guideList.json", json(instance::guideList));
            s.on(pub, "/common/site/generalize/guideAdd.json", json(instance::guideAdd));
            s.on(pub, "/common/adzone/adzoneManage.json", json(instance::adzoneList));
            s.on(pub, "/common/adzone/selfAdzoneCreate.json", json(instance::adzoneCreate));
            s.on(pub, "/items/search.json", json(instance::search));
            s.on(pub, "/shopdetail/campaigns.json", json(instance::campaignList));
            s.on(pub, "/pubauc/applyForCommonCampaign.json", json(instance::campaignApply));
            s.on(pub, "/campaign/joinedCampaigns.json", json(instance::joinedList));
            s.on(pub, "/campaign/exitCampaign.json", json(instance::campaignExit));
            s.on(pub, "/common/code/getAuctionCode.json", json(instance::shareLink));
            s.on(pub, "/shopdetail/activities.json", json(instance::activities));
            s.on("www.alimama.com", "/", request -> TaobaoStub.html("阿里妈妈").cookie("cna", instance.hex(12)));
            s.on("www.alimama.com", "/index.htm", request -> TaobaoStub.html("阿里妈妈 - 首页"));
            s.on("login.alimama.com", "/member/login.htm", request -> instance.loginPage(""));
            s.on("login.alimama.com", "/member/login.do", instance::loginForm);
        }
        return instance;
    }

    /** Fills Constants with what a login reply gives: the two stand-ins' addresses and patterns. */
    public static void loginValues() {
        String pub = "https://pub.alimama.com";
        Constants.ITEM_ID_REGEX = "[?&]item_?id=(\\d+)";
        Constants.ACTIVITY_ID_REGEX = "[?&]activity_?id=(\\w+)";
        Constants.COUPON_INFO_REGEX = "data-id=\"(\\w+)\">满(\\d+)元减(\\d+)元 有效期([\\d.]+)-([\\d.]+)<";
        Constants.HOT_ITEM_REGEX = "优惠券已抢光";
        Constants.API_STACK_PRICE_REGEX = "\"priceMoney\":\"(\\d+)\"";
        Constants.MOCK_DATA_PRICE_REGEX = "\"priceCent\":(\\d+)";
        Constants.ITEM_ID_PATTERN = "^https?://item\\.taobao\\.com/item\\.htm\\?(?:\\S*&)?id=(\\d+)";
        Constants.MOBILE_URL_PATTERN = "^(https?://s\\.click\\.taobao\\.com/t\\?e=\\w+)&\\S*";
        Constants.REFRESH_PATTERN = "<meta http-equiv=\"refresh\"[^>]*>";
        Constants.REDIRECT_URL_PATTERN = "var url = '([^']+)'";
        Constants.JSONP_PATTERN = "^\\s*\\w+\\((.*)\\)\\s*$";
        Constants.CLICK_URL_PATTERN = "^https?://uland\\.taobao\\.com/coupon/edetail\\?\\S*";
        Constants.ALIMAMA_WWW_BASEURL = "https://www.alimama.com/";
        Constants.authUrl = "https://login.alimama.com/member/login.htm";
        Constants.GUIDE_LIST_URL = pub + "/common/site/generalize/guideList.json?t=%d&_tb_token_=%s";
        Constants.CREATE_GUIDE_URL = pub + "/common/site/generalize/guideAdd.json";
        Constants.ADZONE_LIST_URL = pub + "/common/adzone/adzoneManage.json?t=%d&pvid=%s&_tb_token_=%s";
        Constants.CREATE_ADZONE_URL = pub + "/common/adzone/selfAdzoneCreate.json";
        Constants.ITEM_SEARCH_URL = pub + "/items/search.json?q=";
        Constants.CAMPAIGN_LIST_URL = pub + "/shopdetail/campaigns.json?itemId=%s&t=%d&_tb_token_=%s&pvid=%s";
        Constants.CAMPAIGN_APPLY_URL = pub + "/pubauc/applyForCommonCampaign.json";
        Constants.PAGE_LIST_URL = pub + "/campaign/joinedCampaigns.json?nick=%s&t=%d&_tb_token_=%s";
        Constants.PAGE_APPLY_URL = pub + "/campaign/exitCampaign.json";
        Constants.SHARE_LINK_URL = pub + "/common/code/getAuctionCode.json?";
        Constants.DATA_URL = pub + "/shopdetail/activities.json?sellerId=%s&itemId=%s";
        Constants.ITEM_DETAIL_URL = "https://h5api.m.taobao.com" + TaobaoStub.H5_DETAIL_PATH + "?id={itemId}&callback=jQueryfq";
        Constants.MTOP_H5_API_URL = "https://h5api.m.taobao.com" + TaobaoStub.H5_LINK_PATH + "?v=1.0";
        Constants.ITEM_URL_PREFIX = "https://item.taobao.com/item.htm?id=";
        Constants.GUIDE_NAME = "手机导购";
        Constants.ADZONE_NAME = "转链推广位";
        Constants.APPLY_REASON = "手机导购推广，申请加入";
        Constants.SITE = "https://m.server.example/";
        Constants.cp02 = 3600000L;
    }

    /** Adds a member who signs in with this name and password. */
    public void addMember(String loginName, String password, String memberId, String nick) {
        Member m = new Member();
        m.memberId = memberId;
        m.nick = nick;
        m.password = password;
        members.put(loginName, m);
    }

    /** Puts a Taobao stand-in item up for promotion at these rates (percent; eventRate 0: none). */
    public void promote(String itemId, double tkRate, double eventRate) {
        promoted.put(itemId, new double[] {tkRate, eventRate});
    }

    /** Adds a campaign of a shop at a rate (percent); manualAudit 1 means the shop approves each member. */
    public void addCampaign(String sellerId, String campaignId, String name, double rate, int manualAudit) {
        Campaign c = new Campaign();
        c.id = campaignId;
        c.name = name;
        c.sellerId = sellerId;
        c.rate = rate;
        c.manualAudit = manualAudit;
        campaigns.put(campaignId, c);
    }

    /** The web login: the cookies ("cookie2=..; _tb_token_=..") that signing in leaves, or null. */
    public String login(String loginName, String password) {
        Member m = members.get(loginName);
        if (m == null || !m.password.equals(password)) {
            return null;
        }
        String cookie2 = hex(16);
        m.token = hex(6);
        sessions.put(cookie2, m);
        return "cookie2=" + cookie2 + "; _tb_token_=" + m.token;
    }

    private String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append(String.format("%02x", random.nextInt(256)));
        }
        return sb.toString();
    }

    private static Response ok(Object data) throws JSONException {
        return ok(data, null);
    }

    /** {"ok":true,"info":{"ok":true,"pvid":..},"data":..}; pvid names the page view of a list. */
    private static Response ok(Object data, String pvid) throws JSONException {
        return Response.json(new JSONObject().put("ok", true).put("data", data)
                .put("info", new JSONObject().put("ok", true).put("message", JSONObject.NULL).putOpt("pvid", pvid)));
    }

    private static Response fail(String message) throws JSONException {
        return Response.json(new JSONObject().put("ok", false)
                .put("info", new JSONObject().put("ok", false).put("message", message)));
    }

    private Member member(Request request) {
        return sessions.get(request.cookies.getOrDefault("cookie2", ""));
    }

    /** The signed-in member when the call carries the member's _tb_token_, else null. */
    private Member signedIn(Request request, Map<String, String> params) {
        Member m = member(request);
        return m != null && m.token.equals(params.get("_tb_token_")) ? m : null;
    }

    private Response context(Request request) throws JSONException {
        Member m = member(request);
        JSONObject data = m == null ? new JSONObject().put("noLogin", true)
                : new JSONObject().put("noLogin", false).put("memberid", m.memberId).put("mmNick", m.nick);
        return Response.json(new JSONObject().put("data", data));
    }

    private Response guideList(Request request) throws JSONException {
        Member m = signedIn(request, request.query);
        if (m == null) {
            return fail("nologin");
        }
        JSONArray list = new JSONArray();
        for (String[] g : m.guides) {
            list.put(new JSONObject().put("guideID", g[0]).put("name", g[1]).put("siteType", g[2])
                    .put("memberID", m.memberId));
        }
        return ok(new JSONObject().put("guideList", list));
    }

    private Response guideAdd(Request request) throws JSONException {
        Map<String, String> form = request.form();
        Member m = signedIn(request, form);
        if (m == null) {
            return fail("nologin");
        }
        if (form.getOrDefault("name", "").trim().isEmpty()) {
            return fail("导购名称不能为空");
        }
        m.guides.add(new String[] {String.valueOf(ids.incrementAndGet()), form.get("name"), form.get("categoryId")});
        return ok(new JSONObject());
    }

    private Response adzoneList(Request request) throws JSONException {
        Member m = signedIn(request, request.query);
        if (m == null) {
            return fail("nologin");
        }
        JSONArray list = new JSONArray();
        for (String[] a : m.adzones) {
            list.put(new JSONObject().put("adzoneid", a[0]).put("siteid", a[1]).put("name", a[2])
                    .put("memberid", m.memberId));
        }
        return ok(new JSONObject().put("pagelist", list), hex(8));
    }

    private Response adzoneCreate(Request request) throws JSONException {
        Map<String, String> form = request.form();
        Member m = signedIn(request, form);
        if (m == null) {
            return fail("nologin");
        }
        String siteId = form.getOrDefault("siteid", "");
        boolean guide = false;
        for (String[] g : m.guides) {
            guide |= g[0].equals(siteId);
        }
        if (!guide || !"add".equals(form.get("selectact"))) {
            return fail("导购不存在");
        }
        String id = String.valueOf(ids.incrementAndGet());
        m.adzones.add(new String[] {id, siteId, form.get("newadzonename")});
        return ok(new JSONObject().put("adzoneId", id));
    }

    private Response search(Request request) throws JSONException {
        String itemId = request.query.getOrDefault("q", "");
        Item item = taobao.items.get(itemId);
        double[] rates = promoted.get(itemId);
        JSONObject data = new JSONObject();
        if (item == null || rates == null) {
            data.put("head", new JSONObject().put("status", "NORESULT"));
        } else {
            JSONObject special = new JSONObject();
            for (Campaign c : campaigns.values()) {
                if (c.sellerId.equals(item.sellerId)) {
                    special.put(c.id, c.rate);
                }
            }
            double fee = Math.round(item.minPrice() * rates[0] / 100) / 100.0;
            data.put("head", new JSONObject().put("status", "OK")).put("pageList", new JSONArray().put(new JSONObject()
                    .put("auctionId", item.id).put("title", item.title).put("sellerId", item.sellerId)
                    .put("nick", item.nick).put("pictUrl", "https:" + item.picUrl(0)).put("tkRate", rates[0])
                    .put("eventRate", rates[1]).put("tkCommFee", fee).put("tkSpecialCampaignIdRateMap", special)));
        }
        return ok(data, hex(8));
    }

    private List<Campaign> campaignsOf(String sellerId) {
        List<Campaign> list = new ArrayList<>();
        for (Campaign c : campaigns.values()) {
            if (c.sellerId.equals(sellerId)) {
                list.add(c);
            }
        }
        list.sort((a, b) -> a.id.compareTo(b.id));
        return list;
    }

    private Response campaignList(Request request) throws JSONException {
        Member m = signedIn(request, request.query);
        Item item = taobao.items.get(request.query.getOrDefault("itemId", ""));
        if (m == null || item == null) {
            return fail(m == null ? "nologin" : "宝贝不存在");
        }
        JSONArray list = new JSONArray();
        for (Campaign c : campaignsOf(item.sellerId)) {
            String[] joined = m.joined.get(c.id);
            list.put(new JSONObject().put("CampaignID", c.id).put("CampaignName", c.name).put("CampaignType", "定向")
                    .put("commissionRate", c.rate).put("AvgCommission", String.format("%.2f", c.rate))
                    .put("Exist", joined != null).put("ExistStatus", joined == null ? 0 : Integer.parseInt(joined[1]))
                    .put("manualAudit", c.manualAudit).put("ShopKeeperID", c.sellerId));
        }
        return ok(list);
    }

    private Response campaignApply(Request request) throws JSONException {
        Map<String, String> form = request.form();
        Member m = signedIn(request, form);
        Campaign c = campaigns.get(form.getOrDefault("campId", ""));
        if (m == null || c == null || !c.sellerId.equals(form.get("keeperid"))) {
            return fail(m == null ? "nologin" : "计划不存在");
        }
        m.joined.put(c.id, new String[] {String.valueOf(ids.incrementAndGet()), c.manualAudit == 0 ? "2" : "1"});
        return ok(new JSONObject());
    }

    /** The member's joined campaigns of the shop with this nick. */
    private Response joinedList(Request request) throws JSONException {
        Member m = signedIn(request, request.query);
        if (m == null) {
            return fail("nologin");
        }
        String sellerId = null;
        for (Item item : taobao.items.values()) {
            if (item.nick.equals(request.query.get("nick"))) {
                sellerId = item.sellerId;
            }
        }
        JSONArray list = new JSONArray();
        for (Campaign c : campaignsOf(String.valueOf(sellerId))) {
            String[] joined = m.joined.get(c.id);
            if (joined != null) {
                list.put(new JSONObject().put("id", joined[0]).put("campaignId", c.id).put("status", Integer.parseInt(joined[1])));
            }
        }
        return ok(new JSONObject().put("pagelist", list));
    }

    private Response campaignExit(Request request) throws JSONException {
        Map<String, String> form = request.form();
        Member m = signedIn(request, form);
        if (m == null) {
            return fail("nologin");
        }
        String page = form.getOrDefault("pubCampaignid", "");
        return m.joined.values().removeIf(j -> j[0].equals(page)) ? ok(new JSONObject()) : fail("计划不存在");
    }

    private Response shareLink(Request request) throws JSONException {
        Map<String, String> q = request.query;
        Member m = signedIn(request, q);
        if (m == null) {
            return fail("nologin");
        }
        boolean adzone = false;
        for (String[] a : m.adzones) {
            adzone |= a[0].equals(q.get("adzoneid")) && a[1].equals(q.get("siteid"));
        }
        Item item = taobao.items.get(q.getOrDefault("auctionid", ""));
        if (!adzone || item == null || !promoted.containsKey(item.id)) {
            return fail(adzone ? "该宝贝不支持推广" : "推广位不存在");
        }
        String target = TaobaoStub.itemUrl(item.id) + "&pid=mm_" + m.memberId + "_" + q.get("siteid") + "_" + q.get("adzoneid");
        return ok(new JSONObject().put("shortLinkUrl", taobao.shorten(target)).put("taoToken", taobao.password(target)));
    }

    /** The shop's activities that are not in its public coupon list. */
    private Response activities(Request request) throws JSONException {
        JSONArray list = new JSONArray();
        for (ShopCoupon c : taobao.couponsOf(request.query.getOrDefault("sellerId", ""), true)) {
            list.put(new JSONObject().put("activity_id", c.activityId).put("seller_id", c.sellerId));
        }
        return Response.json(new JSONObject().put("data", list));
    }

    private Response loginPage(String error) {
        return TaobaoStub.html("<form method=\"post\" action=\"/member/login.do\"><p>" + error + "</p>"
                + "<input id=\"username\" name=\"username\"><input id=\"password\" name=\"password\" type=\"password\">"
                + "<button id=\"submit-btn\" disabled>登录</button></form>");
    }

    private Response loginForm(Request request) {
        Map<String, String> form = request.form();
        String cookies = login(form.getOrDefault("username", ""), form.getOrDefault("password", ""));
        if (cookies == null) {
            return loginPage("账号或密码错误");
        }
        Response r = Response.redirect("https://www.alimama.com/index.htm");
        for (String pair : cookies.split("; ")) {
            r.headers.add(new String[] {"Set-Cookie", pair + "; Domain=.alimama.com; Path=/"});
        }
        return r;
    }
}
