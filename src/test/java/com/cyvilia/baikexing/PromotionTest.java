/*
 * Drives the transfer tab from end to end: text goes into the input, the transfer button runs the
 * promotion chain against the AlimamaStub and TaobaoStub servers, and the tests read the output
 * field, the commission table, toasts, dialogs and started intents. The static helpers
 * behindLogin, signIn, idleUntil and output are also used by PromotionRulesTest and other tests.
 * Tasks run off the main thread and post their results through the main looper, so every check
 * first polls through idleUntil until the expected view state or toast appears. Member binding
 * lives in the static fields Constants.AUTHORIZED_MEMBER_ID and Constants.bindTbUser, which signIn
 * sets and the binding tests change directly.
 */
package com.cyvilia.baikexing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvilia.baikexing.account.Constants;
import com.cyvilia.baikexing.account.UserSettings;
import com.cyvilia.baikexing.fragment.TransferFragment;
import com.cyvilia.baikexing.model.Product;
import com.cyvilia.baikexing.net.HttpClient;
import com.cyvilia.baikexing.net.Session;
import com.cyvilia.baikexing.stubs.AlimamaStub;
import com.cyvilia.baikexing.stubs.AppServerPromotionRoutes;
import com.cyvilia.baikexing.stubs.TaobaoStub;
import com.cyvilia.baikexing.task.MessageBus;
import com.cyvilia.baikexing.task.TaskManager;

import java.time.Duration;
import java.time.LocalDate;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PromotionTest {

    final AlimamaStub alimama = AlimamaStub.start();
    final TaobaoStub taobao = TaobaoStub.start();
    /**
     * This is set only by transferTab, so tests that use main must call transferTab first.
     */
    MainActivity main;

    /** Behind the login, with the promotion stand-ins' login values and no alimama sign-in yet. */
    @Before
    public void begin() {
        behindLogin();
    }

    /**
     * The order matters: the app login comes first, then the stub's login values and the
     * app-server promotion routes, and the toast history is cleared last so that toast checks see
     * only this test's toasts.
     */
    static void behindLogin() {
        BehindLogin.begin("13900000005");
        AlimamaStub.loginValues();
        AppServerPromotionRoutes.start();
        ShadowToast.reset();
    }

    /** Signs a member in on the stand-in and keeps the cookies as the web login does; bound when asked. */
    static void signIn(String name, String id, boolean bound) {
        // start() is called again here to reach the running stub from a static method; members
        // added this way are kept alongside whatever the test instance set up.
        AlimamaStub alimama = AlimamaStub.start();
        alimama.addMember(name, "pw-" + name, id, name + "的店");
        // The cookie string from the stub's login is parsed and stored exactly as the web login
        // would leave it, so later tasks find an alimama session.
        Session.setCookies(HttpClient.parseCookies(alimama.login(name, "pw-" + name)));
        // When unbound, both fields are left empty, which makes the transfer ask to bind; the shop
        // name comes from the addMember call above.
        Constants.AUTHORIZED_MEMBER_ID = bound ? id : "";
        Constants.bindTbUser = bound ? name + "的店" : "";
    }

    /**
     * Polls at most 400 rounds, each advancing the main looper by 50 ms and sleeping 20 ms so
     * background tasks can progress, which is about 20 s of looper time and 8 s of wall time. It
     * returns quietly on timeout, leaving the caller's assertion to fail.
     */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    TransferFragment transferTab() {
        // The tab switch has to be idled through before tabFragments[1] has a view to look up.
        main = Robolectric.setupActivity(MainActivity.class);
        main.switchToTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        return (TransferFragment) main.tabFragments[1];
    }

    /**
     * Only enters the text and presses the button; it does not wait, so dialogs and toasts have to
     * be awaited by the caller.
     */
    static void click(TransferFragment tab, String text) {
        ((EditText) tab.getView().findViewById(R.id.et_orign_info)).setText(text);
        tab.getView().findViewById(R.id.btn_transfer).performClick();
    }

    static String transfer(TransferFragment tab, String text) throws InterruptedException {
        click(tab, text);
        return output(tab);
    }

    /** The transfer tab's output once it shows, or "" after a failure toast. */
    static String output(Fragment tab) throws InterruptedException {
        TextView result = tab.getView().findViewById(R.id.et_result);
        // String.valueOf turns a missing toast into "null", which keeps startsWith from throwing;
        // the "转链" prefix matches the transfer-failure toast.
        idleUntil(() -> result.length() > 0 || String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("转链"));
        return result.getText().toString();
    }

    /**
     * Each table row is a ViewGroup whose second child holds the value text.
     */
    static String rowValue(ViewGroup table, int row) {
        return ((TextView) ((ViewGroup) table.getChildAt(row)).getChildAt(1)).getText().toString();
    }

    @Test
    public void transferLinkWithCouponFillsTheTemplate() throws Exception {
        taobao.addItem("5001", "保温杯", "316不锈钢", "s50", "杯子小店", 12900, 9900);
        taobao.addCoupon("s50", "a5001", 99, 20, 100, LocalDate.now().plusDays(5), false);
        alimama.promote("5001", 5.5, 0);
        signIn("mm1", "701", true);
        // Placeholders named in braces are replaced by the transfer's fields, and the "|"
        // separators make each field checkable in the pattern below.
        UserSettings.getInstance().setTemplate("{title}|{subtitle}|{price}|{QHPRICE}|{cvalue}|{short_url}|{tkpwd}|{site}");
        TransferFragment tab = transferTab();
        ((CheckBox) tab.getView().findViewById(R.id.chb_publish_after_transfer)).setChecked(true);
        String out = transfer(tab, "好物 https://item.taobao.com/item.htm?id=5001 领券 "
                + "https://uland.taobao.com/coupon/edetail?activityId=a5001&itemId=5001");
        // The item's second price, 9900, renders as 99, and {QHPRICE} is 79, that is 99 minus the
        // 20 that {cvalue} shows.
        assertTrue(out, out.matches("保温杯\\|316不锈钢\\|99\\|79\\|20\\|https://s\\.click\\.taobao\\.com/t\\?e=\\w+\\|￥\\w+￥\\|https://m\\.server\\.example/"));
        ViewGroup table = tab.getView().findViewById(R.id.table_commissions);
        // The last row of the commission table shows the promote rate 5.5 as "5.50%".
        assertEquals("5.50%  通用", rowValue(table, table.getChildCount() - 1));
        View mine = ItemListsTest.row(ItemListsTest.start(3), 3, "5001");
        assertEquals("保温杯", ItemListsTest.text(mine.findViewById(R.id.tv_name)));
        assertEquals("券后价 ¥79.00", ItemListsTest.text(mine.findViewById(R.id.tv_final_price)));
        assertEquals("分享", ItemListsTest.text(mine.findViewById(R.id.btn_share)));
        // This row's tv_foot_0 must be hidden.
        assertEquals(View.GONE, mine.findViewById(R.id.tv_foot_0).getVisibility());
        tab.getView().findViewById(R.id.btn_copy_output).performClick();
        assertEquals(out, ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        tab.getView().findViewById(R.id.btn_share).performClick();
        // Share opens an activity whose extras carry the output text and the item id.
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(out, share.getStringExtra("ex_txt"));
        assertEquals("5001", share.getStringExtra("ex_itemId"));
        // The button is disabled while a transfer runs, so being enabled again shows the run has
        // finished.
        assertTrue(tab.getView().findViewById(R.id.btn_transfer).isEnabled());
    }

    @Test
    public void emptyTextAndFailedStepsAreRefused() throws Exception {
        taobao.addItem("5002", "旧款", "", "s50", "杯子小店", 1000);
        signIn("mm2", "702", true);
        TransferFragment tab = transferTab();
        click(tab, "");
        assertEquals("请输入商品链接或包含链接的文本", ShadowToast.getTextOfLatestToast());
        // Text without any link is rejected before any request is sent.
        click(tab, "没有链接的文字");
        assertEquals("参数非法", ShadowToast.getTextOfLatestToast());
        // The unpromoted item fails at lookup, so the output stays empty and the toast carries the
        // codes.
        assertEquals("", transfer(tab, "https://item.taobao.com/item.htm?id=5002"));
        assertEquals("转链失败:102:2:该商品不存在或未加入淘宝联盟推广", ShadowToast.getTextOfLatestToast());
        assertTrue(tab.getView().findViewById(R.id.btn_transfer).isEnabled());
        // a success without the item and share sections
        MessageBus.getInstance().dispatch(515, 0, 0, "{}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(" 券后元  ", ((TextView) tab.getView().findViewById(R.id.et_result)).getText().toString());
    }

    @Test
    public void cloudLibraryPromotePublishesWithItsCoupon() throws Exception {
        // The "$1" in the title must come out literally in the output, not as a replacement group.
        taobao.addItem("5003", "雨伞$1", "晴雨两用", "s53", "伞铺", 5900);
        taobao.addCoupon("s53", "a5003", 50, 15, 10, LocalDate.now().plusDays(1), false);
        alimama.promote("5003", 7, 0);
        signIn("mm3", "703", true);
        TransferFragment tab = transferTab();
        // Leaving tab 1 first proves that message 265 switches back to the transfer tab.
        main.switchToTab(0);
        Product product = new Product();
        product.fromJson(new JSONObject().put("mId", "5003").put("couponUrl",
                "https://uland.taobao.com/coupon/edetail?activityId=a5003&itemId=5003").put("cRestCount", 10).put("couponValue", 1500));
        // what the cloud library row's promote button sends
        MessageBus.getInstance().dispatch(265, 0, 0, product.toString());
        // The price 5900 renders as 59, and the coupon value 1500 as 15, giving the after-coupon
        // price of 44.
        assertTrue(output(tab).startsWith("雨伞$1 券后44元 https://s.click.taobao.com/"));
        assertEquals(1, main.tabHost.getCurrentTab());
        assertTrue(((CheckBox) tab.getView().findViewById(R.id.chb_publish_after_transfer)).isChecked());
    }

    /**
     * Waits until the latest dialog differs from before; pass null to wait for the first dialog,
     * or the previous one to wait for a new dialog.
     */
    AlertDialog awaitDialog(AlertDialog before) throws InterruptedException {
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void invalidCouponAsksWhetherToGoOn() throws Exception {
        taobao.addItem("5004", "台灯", "护眼", "s54", "灯具店", 8800);
        // The coupon's date is yesterday, so the chain finds it invalid and asks before going on.
        taobao.addCoupon("s54", "a5004", 80, 10, 5, LocalDate.now().minusDays(1), false);
        alimama.promote("5004", 4, 0);
        signIn("mm4", "704", true);
        TransferFragment tab = transferTab();
        click(tab, "https://item.taobao.com/item.htm?id=5004 https://uland.taobao.com/coupon/edetail?activityId=a5004&itemId=5004");
        View button = tab.getView().findViewById(R.id.btn_transfer);
        AlertDialog ask = awaitDialog(null);
        assertEquals(main.getString(R.string.user_confirm_coupon_invalid), shadowOf(ask).getMessage().toString());
        // Declining ends the run: the button is enabled again and no campaign task is left behind.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(button.isEnabled());
        assertFalse(TaskManager.getInstance().hasCampaignTask());
        button.performClick();
        awaitDialog(ask).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Going on without the coupon leaves the after-coupon price empty in the output.
        assertTrue(output(tab).startsWith("台灯 券后元 https://s.click.taobao.com/"));
    }

    @Test
    public void alimamaLoginPageSignsInAndTheTransferGoesOn() throws Exception {
        taobao.addItem("5005", "毛巾", "纯棉", "s55", "家纺店", 1990, 2590);
        alimama.promote("5005", 10, 0);
        signIn("mm5", "705", true);
        // Clearing the cookies leaves no alimama session, so the transfer opens the login page for
        // a result; the saved username and password are there for the fill-form button.
        Session.setCookies(null);
        UserSettings.getInstance().setUsername("mm5");
        UserSettings.getInstance().setPassword("pw-mm5");
        TransferFragment tab = transferTab();
        click(tab, "https://item.taobao.com/item.htm?id=5005");
        idleUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
        WebView page = web.findViewById(R.id.wv_content);
        assertEquals(Constants.authUrl, shadowOf(page).getLastLoadedUrl());
        web.findViewById(R.id.btn_fill_form).performClick();
        // The fill-form button injects the saved username and password into the page's form fields
        // through JavaScript.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("ctrl.value='mm5'; }ctrl = $('#password')[0];if (ctrl) { ctrl.value='pw-mm5';"));
        // the login form's answer leaves its cookies in the WebView, then the home page finishes loading
        for (String cookie : alimama.login("mm5", "pw-mm5").split("; ")) {
            CookieManager.getInstance().setCookie("https://www.alimama.com", cookie);
        }
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://www.alimama.com/index.htm");
        assertTrue(web.isFinishing());
        // The activity result is handed back to main by hand, which lets the paused transfer
        // resume with the new cookies.
        shadowOf(main).receiveResult(open, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        assertTrue(output(tab).matches("毛巾 券后元 https://s\\.click\\.taobao\\.com/t\\?e=\\w+ ￥\\w+￥"));
    }

    @Test
    public void unboundMemberIsBoundAndAnotherIsSentToLogIn() throws Exception {
        taobao.addItem("5006", "拖鞋", "防滑", "s56", "鞋店", 1500);
        alimama.promote("5006", 3, 0);
        signIn("mm6", "706", false);
        TransferFragment tab = transferTab();
        click(tab, "https://item.taobao.com/item.htm?id=5006");
        AlertDialog ask = awaitDialog(null);
        assertEquals("是否将淘宝账号 mm6的店 绑定到当前账号？", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the bind continues the transfer, and the member id is saved both locally and
        // on the app server for the phone number set in behindLogin.
        assertTrue(output(tab).startsWith("拖鞋 券后元"));
        assertEquals("706", Constants.AUTHORIZED_MEMBER_ID);
        assertEquals("706", AppServerPromotionRoutes.start().boundMember("13900000005")[0]);
        // signIn with bound set to false empties the binding fields, so they are set back to mm6
        // to make the signed-in mm7 a different account from the bound one.
        signIn("mm7", "707", false);
        Constants.AUTHORIZED_MEMBER_ID = "706";
        Constants.bindTbUser = "mm6的店";
        click(tab, "https://item.taobao.com/item.htm?id=5006");
        // The previous dialog is passed in so this waits for the new prompt rather than returning
        // the old bind dialog.
        ask = awaitDialog(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("请使用已绑定的淘宝账号 mm6的店 登录阿里妈妈，现在去登录吗？", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming opens the alimama login page, whose URL is passed as the "url" extra.
        assertEquals(Constants.authUrl, shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("url"));
    }
}
