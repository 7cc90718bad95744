/*
 * Robolectric tests for the coupon query tab. Each test seeds the TaobaoStub with items and
 * coupons and the AlimamaStub with promotions and campaigns, then signs in. It either copies a
 * link and presses the tab's query button, or arrives from a cloud-item promotion. Results are
 * read from the coupon list, the commission table and the text the transfer tab produces.
 */
package com.cyvilia.baikexing;

import static com.cyvilia.baikexing.PromotionTest.idleUntil;
import static com.cyvilia.baikexing.PromotionTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvilia.baikexing.model.Coupon;
import com.cyvilia.baikexing.stubs.AlimamaStub;
import com.cyvilia.baikexing.stubs.AppServerStub;
import com.cyvilia.baikexing.stubs.TaobaoStub;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CouponQueryTest {

    final AlimamaStub alimama = AlimamaStub.start();
    final TaobaoStub taobao = TaobaoStub.start();
    MainActivity main;
    View queryTab;

    @Before
    public void begin() {
        PromotionTest.behindLogin();
    }

    /** Copies text, opens the coupon tab and presses its paste-and-query button. */
    void query(String clip, boolean waitForResult) throws InterruptedException {
        // A new MainActivity on every call, so main and queryTab always refer to the latest
        // screen.
        main = Robolectric.setupActivity(MainActivity.class);
        main.switchToTab(2);
        // The tab switch posts fragment work to the looper; idling makes the tab's view exist
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        queryTab = main.tabFragments[2].getView();
        ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).setText(clip);
        View button = queryTab.findViewById(R.id.btn_query);
        button.performClick();
        // With waitForResult false the condition holds at once, for queries refused before any
        // request; otherwise it waits for the button to be enabled again.
        idleUntil(() -> !waitForResult || button.isEnabled());
    }

    /**
     * Of five coupons on shop s60, p602 and h605 have expired and p603 has none left. That leaves
     * h604 (hidden) and p601 (public), hidden first. The table shows the campaign's 9.5 as 9.50%.
     * Prices are in hundredths: 25900 is 259, less the 50 coupon gives 209. A transfer from a
     * manual query leaves the publish box unticked.
     */
    @Test
    public void queryListsHiddenThenPublicLiveCouponsAndTransfersFromARow() throws Exception {
        taobao.addItem("6001", "电饭煲", "3升", "s60", "厨电店", 29900, 25900);
        LocalDate later = LocalDate.now().plusDays(9);
        taobao.addCoupon("s60", "p601", 200, 30, 50, later, false);
        taobao.addCoupon("s60", "p602", 100, 10, 50, LocalDate.now().minusDays(2), false);
        taobao.addCoupon("s60", "p603", 100, 20, 0, later, false);
        taobao.addCoupon("s60", "h604", 250, 50, 5, later, true);
        taobao.addCoupon("s60", "h605", 250, 80, 5, LocalDate.now().minusDays(1), true);
        alimama.promote("6001", 6, 0);
        alimama.addCampaign("s60", "c601", "厨电定向", 9.5, 1);
        signIn("mq1", "801", true);
        query("快看 https://item.taobao.com/item.htm?id=6001 好价", true);
        ListView list = queryTab.findViewById(R.id.lv_coupons);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("h604", ((Coupon) list.getAdapter().getItem(0)).activityId);
        assertEquals("p601", ((Coupon) list.getAdapter().getItem(1)).activityId);
        ViewGroup brief = queryTab.findViewById(R.id.table_commission_brief);
        assertEquals("9.50%", ((TextView) ((ViewGroup) brief.getChildAt(1)).getChildAt(2)).getText().toString());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("【隐】", ((TextView) row.findViewById(R.id.tv_coupon_desc)).getText().toString());
        assertEquals("满250元减50元", ((TextView) row.findViewById(R.id.tv_coupon_usage)).getText().toString());
        DateTimeFormatter day = DateTimeFormatter.ofPattern("yyyy.MM.dd");
        assertEquals(later.minusDays(30).format(day) + "-" + later.format(day),
                ((TextView) row.findViewById(R.id.tv_coupon_period)).getText().toString());
        row.findViewById(R.id.btn_transfer).performClick();
        assertTrue(PromotionTest.output(main.tabFragments[1]).startsWith("电饭煲 券后209元 https://s.click.taobao.com/"));
        assertFalse(((CheckBox) main.tabFragments[1].getView().findViewById(R.id.chb_publish_after_transfer)).isChecked());
    }

    /**
     * The cloud item carries no coupon data, so promoting asks first, and the positive button runs
     * the coupon query. A transfer from the first found row ticks the publish box. 9900 is 99,
     * less the 10 coupon gives 89.
     */
    @Test
    public void cloudPromoteWithNoCouponLeftQueriesFirstAndTheRowTransferPublishes() throws Exception {
        taobao.addItem("6003", "电水壶", "1.7升", "s62", "小家电店", 9900);
        taobao.addCoupon("s62", "p621", 50, 10, 20, LocalDate.now().plusDays(3), false);
        alimama.promote("6003", 5, 0);
        signIn("mq3", "803", true);
        AppServerStub.start().addCloudItem(new JSONObject().put("mId", "6003").put("name", "电水壶").put("price", 9900));
        main = ItemListsTest.start(0);
        CheckBox publish = main.tabFragments[1].getView().findViewById(R.id.chb_publish_after_transfer);
        assertFalse(publish.isChecked());
        ItemListsTest.row(main, 0, "6003").findViewById(R.id.btn_promote).performClick();
        ItemListsTest.press(DialogInterface.BUTTON_POSITIVE);
        ListView list = main.tabFragments[2].getView().findViewById(R.id.lv_coupons);
        idleUntil(() -> list.getAdapter().getCount() > 0);
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_transfer).performClick();
        assertTrue(PromotionTest.output(main.tabFragments[1]).startsWith("电水壶 券后89元 https://s.click.taobao.com/"));
        assertTrue(publish.isChecked());
    }

    /**
     * An empty clipboard is refused with a toast before any request. An item the AlimamaStub does
     * not promote and that has no coupons shows the not-in-alimama tip and the no-coupon toast.
     */
    @Test
    public void itemOutsideAlimamaWithoutCouponsShowsTipAndToast() throws Exception {
        taobao.addItem("6002", "扫把", "", "s61", "杂货店", 1200);
        signIn("mq2", "802", true);
        query("", false);
        assertEquals("请先复制商品链接", ShadowToast.getTextOfLatestToast());
        query("https://item.taobao.com/item.htm?id=6002", true);
        assertEquals(View.VISIBLE, queryTab.findViewById(R.id.tv_tips_not_in_alimama).getVisibility());
        assertEquals("未查询到优惠券信息", ShadowToast.getTextOfLatestToast());
    }
}
