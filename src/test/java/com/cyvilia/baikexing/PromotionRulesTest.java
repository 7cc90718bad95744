/*
 * Checks each step of the promotion chain on its own, against the AlimamaStub and TaobaoStub
 * servers, by running one ApiTask at a time and reading the JSON it returns. Every test starts
 * behind the app login through PromotionTest.behindLogin and signs a member in through
 * PromotionTest.signIn, so all three tests share that setup. The tests then change static
 * Constants URLs and session state to drive single steps into their failure codes. Because those
 * changes are static, each test restores them by calling AlimamaStub.loginValues() again before
 * any later step that has to succeed.
 */
package com.cyvilia.baikexing;

import static com.cyvilia.baikexing.PromotionTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyvilia.baikexing.account.Constants;
import com.cyvilia.baikexing.api.AdzoneGuideFetcher;
import com.cyvilia.baikexing.api.CampaignApplyTask;
import com.cyvilia.baikexing.api.ItemDetailFetcher;
import com.cyvilia.baikexing.api.ItemLookupTask;
import com.cyvilia.baikexing.api.ShareLinkTask;
import com.cyvilia.baikexing.api.ShareSignTask;
import com.cyvilia.baikexing.net.Session;
import com.cyvilia.baikexing.stubs.AlimamaStub;
import com.cyvilia.baikexing.stubs.StubServer;
import com.cyvilia.baikexing.stubs.TaobaoStub;
import com.cyvilia.baikexing.task.ApiTask;

import java.time.LocalDate;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The rules the promotion chain's steps rest on, each step run alone against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PromotionRulesTest {

    /**
     * Field initialisers start both stubs for every test instance, so items, campaigns and members
     * added in one test method are set up again from scratch in the next.
     */
    final AlimamaStub alimama = AlimamaStub.start();
    final TaobaoStub taobao = TaobaoStub.start();

    @Before
    public void begin() {
        // This is the same setup PromotionTest uses, so the app login, the login values and the
        // app-server routes match in both test classes.
        PromotionTest.behindLogin();
    }

    /**
     * Runs the task with the given arguments and blocks for at most 30 seconds for its JSON
     * answer; a slower task throws TimeoutException, which fails the test.
     */
    static JSONObject run(ApiTask task, String... args) throws Exception {
        return task.execute(args).get(30, TimeUnit.SECONDS);
    }

    /**
     * Reduces a lookup to "retCode:itemId", for example "0:7001", so that a single string
     * comparison checks both the code and the item the link resolved to.
     */
    static String lookup(String link) throws Exception {
        JSONObject r = run(new ItemLookupTask(), link);
        return r.optInt("retCode") + ":" + r.optJSONObject("itemInfo").optString("itemId");
    }

    @Test
    public void guideAndAdzoneAreMadeOnceAndEveryLinkFormLeadsToTheItem() throws Exception {
        taobao.addItem("7001", "书包", "大容量", "s70", "箱包店", 8900);
        taobao.addItem("7002", "笔袋", "", "s70", "箱包店", 900);
        alimama.promote("7001", 4.35, 0);
        signIn("mr1", "901", true);
        JSONObject ids = run(new AdzoneGuideFetcher()).getJSONObject("data");
        // A second fetch returning the same data shows that the guide and adzone are created only
        // once and reused after that.
        assertEquals(ids.toString(), run(new AdzoneGuideFetcher()).getJSONObject("data").toString());
        // The share link made here comes back as a short URL, which the loop below must be able to
        // resolve back to item 7001.
        String shortUrl = run(new ShareLinkTask(), "7001", "", ids.getString("adzoneid"), ids.getString("siteid"), "1", "")
                .getJSONObject("shareInfo").getString("url");
        // These cover a bare id, item.htm with extra query parameters, detail.htm, the short URL
        // with an appended parameter, and a coupon page whose itemId parameter names the item.
        for (String link : new String[] {"7001", "https://item.taobao.com/item.htm?spm=a1&id=7001",
                "https://item.taobao.com/detail.htm?id=7001", shortUrl + "&sm=app",
                "https://uland.taobao.com/coupon/edetail?activityId=none&itemId=7001"}) {
            assertEquals(link, "0:7001", lookup(link));
        }
        // A page that names no item gives 257 rather than an item.
        assertEquals(257, run(new ItemLookupTask(), "https://www.alimama.com/index.htm").optInt("retCode"));
        // Item 7002 exists but was never promoted, so the lookup still names it but returns 102.
        assertEquals("102:7002", lookup("https://item.taobao.com/item.htm?id=7002"));
        // The promote rate 4.35 comes back as tkRate 435, which is the rate times 100.
        assertEquals(435, run(new ItemLookupTask(), "7001").getJSONObject("itemInfo").getInt("tkRate"));
        // The route redirects to itself, so this check passes only if the lookup stops following
        // redirects and returns 257 instead of looping.
        StubServer.get().on("s.click.taobao.com", "/loop", request -> StubServer.Response.redirect("https://s.click.taobao.com/loop"));
        assertEquals(257, run(new ItemLookupTask(), "https://s.click.taobao.com/loop").optInt("retCode"));
        // An id the Taobao stub does not know makes the detail fetch return 4.
        assertEquals(4, run(new ItemDetailFetcher(), "7999").optInt("retCode"));
        // answers that are no JSON fail the step
        Constants.ADZONE_LIST_URL = "https://item.taobao.com/item.htm?id=7001&t=%d&pvid=%s&_tb_token_=%s";
        assertEquals(4, run(new AdzoneGuideFetcher()).optInt("retCode"));
        Constants.SHARE_LINK_URL = "https://item.taobao.com/item.htm?id=7001&";
        assertEquals(4, run(new ShareLinkTask(), "7001", "", ids.getString("adzoneid"), ids.getString("siteid"), "1", "").optInt("retCode"));
        // loginValues() puts the overridden URLs back; a second member is then signed in so that
        // only the blank guide name can cause the 144.
        AlimamaStub.loginValues();
        signIn("mr2", "902", true);
        Constants.GUIDE_NAME = "";
        assertEquals(144, run(new AdzoneGuideFetcher()).optInt("retCode"));
    }

    /**
     * Reduces a campaign application to "type:rate:cid:campaignCount", with the rate scaled by
     * 100, as in 8 becoming 800.
     */
    static String commission(String itemId, int minRate, int eventRate, String nick) throws Exception {
        JSONObject r = run(new CampaignApplyTask(), itemId, "pv", "" + minRate, "" + eventRate, nick);
        JSONObject c = r.getJSONObject("commInfo");
        return c.getInt("type") + ":" + c.getInt("rate") + ":" + c.optString("cid")
                + ":" + r.getJSONArray("campaignInfo").length();
    }

    @Test
    public void commissionTakesOpenCampaignOrEventRateAndLeavesWorsePlans() throws Exception {
        taobao.addItem("7101", "水杯", "", "s71", "杯店", 1900);
        taobao.addItem("7102", "饭盒", "", "s72", "饭盒店", 2900);
        taobao.addItem("7103", "筷子", "", "s73", "筷子店", 990);
        alimama.addCampaign("s71", "c711", "公开计划", 8, 0);
        alimama.addCampaign("s71", "c712", "审核计划", 12, 1);
        alimama.addCampaign("s73", "c731", "低佣计划", 4, 0);
        signIn("mr3", "903", true);
        // Shop s71 has an open plan at 8 and a reviewed plan at 12, both listed, and the open
        // plan's 800 is taken over the floor of 500.
        assertEquals("1:800:c711:2", commission("7101", 500, 0, "杯店"));
        // Shop s72 has no campaigns, so type 3 carries the event rate of 2000 and cid stays empty.
        assertEquals("3:2000::0", commission("7102", 500, 2000, "饭盒店"));
        // The only plan, at 4, gives 400, which beats the floor of 300, so that plan is taken.
        assertEquals("1:400:c731:1", commission("7103", 300, 0, "筷子店"));
        // With the floor raised to 600 the same 400 plan is worse, so type 2 keeps 600, and the
        // plan is still listed with ExistStatus 5.
        JSONObject r = run(new CampaignApplyTask(), "7103", "pv", "600", "0", "筷子店");
        assertEquals("2:600", r.getJSONObject("commInfo").getInt("type") + ":" + r.getJSONObject("commInfo").getInt("rate"));
        assertEquals(5, r.getJSONArray("campaignInfo").getJSONObject(0).getInt("ExistStatus"));
        // an application the site does not take is no success
        taobao.addItem("7104", "汤勺", "", "s74", "勺店", 500);
        alimama.addCampaign("s74", "c741", "公开计划", 9, 0);
        // Appending to the apply URL makes the site refuse the application, which must come back
        // as 3 and not as a success.
        Constants.CAMPAIGN_APPLY_URL += "-gone";
        assertEquals(3, run(new CampaignApplyTask(), "7104", "pv", "500", "0", "勺店").optInt("retCode"));
    }

    /**
     * Signs a share for item 7201 of shop s72x with a fixed pid, changing only the activity id,
     * and returns the retCode.
     */
    static int sign(String activityId) throws Exception {
        return run(new ShareSignTask(), activityId, "mm_1_2_3", "7201", "衣架", "1", "s72x", "").optInt("retCode");
    }

    @Test
    public void signedLinkFetchesAndRenewsTheTokenWithinItsRetries() throws Exception {
        taobao.addItem("7201", "衣架", "", "s72x", "衣架店", 1500);
        taobao.addCoupon("s72x", "a7201", 10, 3, 9, LocalDate.now().plusDays(3), false);
        // The activity must exist so that the session-ended path below has an activity to toast on
        // and finish.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Starting with an empty _m_h5_tk forces the first sign to fetch a token before it
        // succeeds.
        Session.saveH5Cookies(Collections.singletonMap("_m_h5_tk", ""));
        assertEquals(0, sign("a7201"));
        // After the stub expires its tokens, a success shows the task renews the token within its
        // retries.
        taobao.expireH5Tokens();
        assertEquals(0, sign("a7201"));
        // An activity id with no coupon gives 261 even though the token is good.
        assertEquals(261, sign("a7299"));
        // The MTOP endpoint now answers with an item page that is not JSON, and the token is
        // emptied again, which gives 272.
        Constants.MTOP_H5_API_URL = "https://item.taobao.com/item.htm?id=7201";
        Session.saveH5Cookies(Collections.singletonMap("_m_h5_tk", ""));
        assertEquals(272, sign("a7201"));
        AlimamaStub.loginValues();
        assertEquals(0, sign("a7201"));
        // An ended session gives 4 and, once the main looper runs, posts the re-login toast and
        // finishes MainActivity.
        Session.setSessionId("ended");
        assertEquals(4, sign("a7201"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }
}
