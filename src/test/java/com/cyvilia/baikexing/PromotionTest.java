package com.cyvilia.baikexing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvilia.baikexing.account.Constants;
import com.cyvilia.baikexing.account.UserSettings;
import com.cyvilia.baikexing.fragment.TransferFragment;
import com.cyvilia.baikexing.net.HttpClient;
import com.cyvilia.baikexing.net.Session;
import com.cyvilia.baikexing.stubs.AlimamaStub;
import com.cyvilia.baikexing.stubs.AppServerPromotionRoutes;
import com.cyvilia.baikexing.stubs.TaobaoStub;
import com.cyvilia.baikexing.task.TaskManager;

import java.time.Duration;
import java.time.LocalDate;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PromotionTest {

    AlimamaStub alimama;
    TaobaoStub taobao;
    MainActivity main;

    @Before
    public void begin() {
        BehindLogin.begin("13900000005");
        AlimamaStub.loginValues();
        alimama = AlimamaStub.start();
        taobao = TaobaoStub.start();
        AppServerPromotionRoutes.start();
        Session.setCookies(null);
        TaskManager.getInstance().removeTask(86);
        TaskManager.getInstance().removeTask(100);
        ShadowToast.reset();
    }

    /** Signs a member in on the stand-in and keeps the cookies as the web login does; bound when asked. */
    void signIn(String name, String id, boolean bound) {
        alimama.addMember(name, "pw-" + name, id, name + "的店");
        Session.setCookies(HttpClient.parseCookies(alimama.login(name, "pw-" + name)));
        Constants.AUTHORIZED_MEMBER_ID = bound ? id : "";
        Constants.bindTbUser = bound ? name + "的店" : "";
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    TransferFragment transferTab() {
        main = Robolectric.setupActivity(MainActivity.class);
        main.switchToTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        return (TransferFragment) main.tabFragments[1];
    }

    String transfer(TransferFragment tab, String text) throws InterruptedException {
        ((EditText) tab.getView().findViewById(R.id.et_orign_info)).setText(text);
        tab.getView().findViewById(R.id.btn_transfer).performClick();
        TextView result = tab.getView().findViewById(R.id.et_result);
        idleUntil(() -> result.length() > 0 || String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("转链"));
        return result.getText().toString();
    }

    static String rowValue(ViewGroup table, int row) {
        return ((TextView) ((ViewGroup) table.getChildAt(row)).getChildAt(1)).getText().toString();
    }

    @Test
    public void transferLinkWithCouponFillsTheTemplate() throws Exception {
        taobao.addItem("5001", "保温杯", "316不锈钢", "s50", "杯子小店", 12900, 9900);
        taobao.addCoupon("s50", "a5001", 99, 20, 100, LocalDate.now().plusDays(5), false);
        alimama.promote("5001", 5.5, 0);
        signIn("mm1", "701", true);
        UserSettings.getInstance().setTemplate("{title}|{subtitle}|{price}|{QHPRICE}|{cvalue}|{short_url}|{tkpwd}|{site}");
        TransferFragment tab = transferTab();
        ((CheckBox) tab.getView().findViewById(R.id.chb_publish_after_transfer)).setChecked(true);
        String out = transfer(tab, "好物 https://item.taobao.com/item.htm?id=5001 领券 "
                + "https://uland.taobao.com/coupon/edetail?activityId=a5001&itemId=5001");
        assertTrue(out, out.matches("保温杯\\|316不锈钢\\|99\\|79\\|20\\|https://s\\.click\\.taobao\\.com/t\\?e=\\w+\\|￥\\w+￥\\|https://m\\.server\\.example/"));
        ViewGroup table = tab.getView().findViewById(R.id.table_commissions);
        assertEquals("5.50%  通用", rowValue(table, table.getChildCount() - 1));
        // this branch's app-server stand-in has no /client/publish yet: the app reports the refused publish
        assertEquals("转链成功，发布失败", ShadowToast.getTextOfLatestToast());
        tab.getView().findViewById(R.id.btn_copy_output).performClick();
        assertEquals(out, ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        assertTrue(tab.getView().findViewById(R.id.btn_share).isEnabled());
        assertTrue(tab.getView().findViewById(R.id.btn_transfer).isEnabled());
    }
}
