/*
 * Robolectric tests for the cloud library tab (0) and the my-items tab (3), plus static helpers
 * the other test classes reuse. They cover loading, paging, search, the sort and filter menus, row
 * actions and thumbnails. Data is seeded through AppServerStub, TaobaoStub and publish, which runs
 * the app's own PublishTask. Screens are driven by clicks, pop-menu picks, dialog buttons and
 * simulated pulls. Real sleeps let server threads answer, and main-looper idling delivers their
 * results; settle uses the serial AsyncTask executor to the same end.
 */
package com.cyvilia.baikexing;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvilia.baikexing.account.Constants;
import com.cyvilia.baikexing.account.UserSettings;
import com.cyvilia.baikexing.adapter.ImageDownloader;
import com.cyvilia.baikexing.api.ItemStatusTask;
import com.cyvilia.baikexing.api.PublishTask;
import com.cyvilia.baikexing.media.ImageItem;
import com.cyvilia.baikexing.media.ImageItemFactory;
import com.cyvilia.baikexing.model.ManagedItem;
import com.cyvilia.baikexing.model.Product;
import com.cyvilia.baikexing.stubs.AppServerStub;
import com.cyvilia.baikexing.stubs.StubServer;
import com.cyvilia.baikexing.stubs.TaobaoStub;
import com.cyvilia.baikexing.sync.IdCache;
import com.cyvilia.baikexing.task.TaskManager;
import com.cyvilia.baikexing.view.SwipyRefreshLayout;

import java.io.File;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The cloud library and my-items tabs, their pictures (ShareTest, PromotionTest and
 * CouponQueryTest use the helpers too).
 */
@RunWith(RobolectricTestRunner.class)
public class ItemListsTest {

    /**
     * Toast text shown when a pull comes too soon after the previous load.
     */
    static final String TOO_FAST = "别刷这么快啊，亲~";

    /**
     * Up to 200 rounds of 50 ms looper time and 20 ms real sleep. Unlike waitFor it never asserts,
     * so callers check the outcome themselves.
     */
    static void until(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            idle(50);
            Thread.sleep(20);
        }
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits until the tasks queued so far have answered and their results are delivered. */
    static void settle() throws InterruptedException {
        // A marker task on the serial executor runs only after everything queued before it, so its
        // countdown means those tasks have finished. The ten-second wait gives up silently. The
        // idle that follows delivers their results on the main looper.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        idle(100);
    }

    /** The pull throttle reads the wall clock: six seconds pass for real. */
    static void sixSecondsLater() throws InterruptedException {
        // The idle then runs whatever the looper had scheduled for the same span.
        Thread.sleep(6000);
        idle(6000);
    }

    static ConnectivityManager network() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Sets a connected active network: Wi-Fi when on, mobile otherwise. Tests pass null directly
     * to mean no network.
     */
    static void wifi(boolean on) {
        shadowOf(network()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Registers a bare package with the shadow package manager, enough for an installed-package
     * check to find it.
     */
    static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static JSONObject item(String mId, String name, int price, int category) throws Exception {
        return new JSONObject().put("mId", mId).put("name", name).put("price", price).put("categoryId", category);
    }

    /** Publishes an item as the app does after a transfer (coupon in yuan, 0 for none; rest left at Taobao). */
    static void publish(String mId, int rate, int coupon, int rest) throws Exception {
        // A coupon is always created at the TaobaoStub, valid until tomorrow; couponInfo decides
        // whether the published item refers to it.
        TaobaoStub.start().addCoupon("s-" + mId, "a-" + mId, 0, coupon, rest, LocalDate.now().plusDays(1), false);
        String couponInfo = coupon == 0 ? "" : new JSONObject().put("aid", "a-" + mId).put("denomination", coupon).put("rest_count", rest).toString();
        // Waits up to ten seconds for the task, so the item is on the server before the caller
        // goes on.
        new PublishTask().execute(new JSONObject().put("itemId", mId).toString(),
                new JSONObject().put("rate", rate).put("type", 2).toString(), couponInfo, new JSONObject()
                        .put("url", "https://s.click.taobao.com/" + mId).put("password", "￥" + mId + "￥").toString(),
                "0").get(10, TimeUnit.SECONDS);
    }

    /** The cloud library of n items c0..: even ones 连衣裙 in 女装 (1), odd ones 运动鞋 in 男装 (2). */
    static AppServerStub cloud(String login, int n) throws Exception {
        AppServerStub server = BehindLogin.begin(login);
        server.clearCloudItems();
        for (int i = 0; i < n; i++) {
            // Worked values: c3 is 运动鞋 3, price 5003, category 2, commission 3*7%25*10 = 210. c7
            // gives 49%25 = 24, so 240, the highest of the first 25.
            server.addCloudItem(item("c" + i, (i % 2 == 0 ? "连衣裙 " : "运动鞋 ") + i, 5000 + i, 1 + i % 2)
                    .put("commission", i * 7 % 25 * 10).put("couponValue", 500).put("cRestCount", 10));
        }
        return server;
    }

    /**
     * Creates and shows MainActivity, switches tab, and waits for that tab's first load before
     * returning.
     */
    static MainActivity start(int tab) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.switchToTab(tab);
        ids(main, tab);
        return main;
    }

    static View page(MainActivity main, int tab) {
        return main.tabFragments[tab].getView();
    }

    static ListView list(MainActivity main, int tab) {
        return page(main, tab).findViewById(R.id.lv_items);
    }

    /**
     * Reads through the adapter, so items whose rows are not laid out are included.
     */
    static List<Product> items(ListView list) {
        List<Product> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add((Product) list.getAdapter().getItem(i));
        }
        return items;
    }

    /** The ids the tab lists once it has stopped loading. */
    static List<String> ids(MainActivity main, int tab) throws InterruptedException {
        // The refreshing flag dropping marks the end of a load; if it never drops, whatever is
        // listed after polling is returned.
        SwipyRefreshLayout swipe = page(main, tab).findViewById(R.id.swip_container);
        until(() -> !swipe.isRefreshing());
        List<String> ids = new ArrayList<>();
        items(list(main, tab)).forEach(p -> ids.add(p.productId));
        return ids;
    }

    /**
     * ListView only keeps child views for visible positions, so the row is scrolled into view
     * first. The index is then taken relative to the first visible position; an id that is not
     * listed gives a null view.
     */
    static View row(MainActivity main, int tab, String mId) throws InterruptedException {
        ListView list = list(main, tab);
        int position = ids(main, tab).indexOf(mId);
        list.setSelection(position);
        idle(50);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Opens a pop menu (a tab's own or a row's) and picks an entry. */
    static void pick(View menuButton, int position) {
        menuButton.performClick();
        // The pop menu is a PopupWindow whose content is a ListView; the pick is sent to that list
        // by position.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, position, position);
    }

    static void pick(MainActivity main, int tab, int menu, int position) {
        pick(page(main, tab).findViewById(menu), position);
    }

    /** Presses a dialog button; the dialog calls its listener and closes from the looper. */
    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // idle(0) runs only tasks already due, which is when the listener runs and the dialog
        // closes.
        idle(0);
    }

    /**
     * Pull up: a finger drag up at the list's bottom. Pull down: what the support layout does
     * once its spinner settles (that animation never ends without drawing).
     */
    static void pull(MainActivity main, int tab, boolean up) {
        ListView list = list(main, tab);
        // A pull up starts from the last row and a pull down from the first, the positions where
        // each direction is taken.
        list.setSelection(up ? list.getCount() - 1 : 0);
        idle(50);
        SwipyRefreshLayout swipe = page(main, tab).findViewById(R.id.swip_container);
        // For a pull down the refresh state and callback are set by hand; for a pull up the touch
        // events below must start the load.
        swipe.setRefreshing(!up);
        if (!up) {
            swipe.onRefresh();
        }
        // Four events 10 ms apart: down at y 300, moves at 230 and 160, up at 90, a 210 px drag
        // upward.
        for (int i = 0, y = 300; up && i < 4; i++, y -= 70) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            swipe.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, action, 100, y, 0));
        }
    }

    static void search(MainActivity main, int tab, String keyword) {
        // The box's first child takes the keyword; its third child starts the search.
        ViewGroup box = page(main, tab).findViewById(R.id.search_box);
        ((EditText) box.getChildAt(0)).setText(keyword);
        box.getChildAt(2).performClick();
    }

    /** An id list whose answer went with an earlier test's looper leaves IdCache waiting: end it. */
    @Before
    public void endPendingIdList() {
        IdCache.getInstance().onResult(new JSONObject());
    }

    /** Answers arrive before the looper goes; promotions and coupon queries wait for a login: drop them. */
    @After
    public void settleAndDropStartedTasks() throws InterruptedException {
        settle();
        // The same two task ids BehindLogin removes.
        TaskManager.getInstance().removeTask(86);
        TaskManager.getInstance().removeTask(100);
    }

    /**
     * Twenty of 25 items load first, c24 leading. Searching 运动鞋 lists all twelve odd items, and
     * back restores the page. Menu 2 entry 4 gives the order that puts c7 (240, the highest
     * commission) first. Menu 3 entry 1 then keeps the thirteen even items, still in falling
     * commission.
     */
    @Test
    public void cloudTabLoadsSearchesSortsAndFilters() throws Exception {
        cloud("cloud-menus", 25);
        MainActivity main = start(0);
        assertEquals(20, ids(main, 0).size());
        assertEquals("c24", ids(main, 0).get(0));
        assertEquals("连衣裙 24", text(row(main, 0, "c24").findViewById(R.id.tv_name)));

        search(main, 0, "运动鞋");
        assertEquals(12, ids(main, 0).size());
        assertTrue(items(list(main, 0)).stream().allMatch(p -> p.title.startsWith("运动鞋")));
        page(main, 0).findViewById(R.id.btn_back).performClick();
        assertEquals(20, ids(main, 0).size());

        pick(main, 0, R.id.pop_menu_btn_2, 4);
        assertEquals("c7", ids(main, 0).get(0));
        pick(main, 0, R.id.pop_menu_btn_3, 1);
        assertEquals(13, ids(main, 0).size());
        List<Product> items = items(list(main, 0));
        for (int i = 0; i < items.size(); i++) {
            assertTrue(items.get(i).title.startsWith("连衣裙"));
            assertTrue(i == 0 || items.get(i - 1).commission >= items.get(i).commission);
        }
    }

    /**
     * Three published items with PAGE_SIZE 2. The first pull comes right after the initial load
     * and is refused. Six seconds later each tab pages from [c2, c1] to all three. Tab 3's pull
     * succeeding right after tab 0's shows the throttle is kept per tab; an immediate pull down is
     * refused. After six more seconds a pull down replaces the list with the first page. A menu
     * pick with PAGE_SIZE 0 then fails, keeps the rows and toasts that tab's load error.
     */
    @Test
    public void pullsAppendOrReplaceAtMostOnceInSixSecondsAndFailuresKeepTheList() throws Exception {
        cloud("pulls", 3);
        for (int i = 0; i < 3; i++) {
            publish("c" + i, 100, 0, 0);
        }
        Constants.PAGE_SIZE = 2;
        MainActivity main = start(3);
        pull(main, 3, true);
        assertEquals(TOO_FAST, ShadowToast.getTextOfLatestToast());
        settle();
        sixSecondsLater();
        for (int tab : new int[] {0, 3}) {
            main.switchToTab(tab);
            assertEquals(asList("c2", "c1"), ids(main, tab));
            pull(main, tab, true);
            assertEquals(asList("c2", "c1", "c0"), ids(main, tab));
            ShadowToast.reset();
            pull(main, tab, false);
            assertEquals(TOO_FAST, ShadowToast.getTextOfLatestToast());
        }
        settle();
        sixSecondsLater();
        for (int tab : new int[] {0, 3}) {
            main.switchToTab(tab);
            assertEquals(3, ids(main, tab).size());
            pull(main, tab, false);
            assertEquals(asList("c2", "c1"), ids(main, tab));
            Constants.PAGE_SIZE = 0;
            pick(main, tab, tab == 0 ? R.id.pop_menu_btn_2 : R.id.pop_menu_btn_1, 2);
            assertEquals(asList("c2", "c1"), ids(main, tab));
            assertEquals(tab == 0 ? "获取商品库信息失败" : "获取已选商品库信息失败", ShadowToast.getTextOfLatestToast());
            Constants.PAGE_SIZE = 2;
        }
    }

    /**
     * A published item shows a disabled 已推广 button. An item with coupons left switches to tab 1
     * with no dialog. One with none left asks: positive goes to the query tab, negative to tab 1.
     * Tapping a title starts an intent with the item link only once the package is installed.
     */
    @Test
    public void cloudRowsMarkPromotedItemsRoutePromotionAndOpenTaobao() throws Exception {
        AppServerStub server = cloud("cloud-promote", 0);
        server.addCloudItem(item("pr-mine", "已推广的", 3000, 1));
        server.addCloudItem(item("pr-coupon", "有券的", 3000, 1).put("couponValue", 300).put("cRestCount", 5));
        server.addCloudItem(item("pr-none", "券已领完", 3000, 1).put("couponValue", 300).put("cRestCount", 0));
        publish("pr-mine", 1000, 0, 0);
        MainActivity main = start(0);
        TextView promote = row(main, 0, "pr-mine").findViewById(R.id.btn_promote);
        assertEquals("已推广", text(promote));
        assertFalse(promote.isEnabled());

        android.app.Dialog before = ShadowAlertDialog.getLatestAlertDialog();
        row(main, 0, "pr-coupon").findViewById(R.id.btn_promote).performClick();
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, main.tabHost.getCurrentTab());
        for (int button : new int[] {BUTTON_POSITIVE, BUTTON_NEGATIVE}) {
            main.switchToTab(0);
            row(main, 0, "pr-none").findViewById(R.id.btn_promote).performClick();
            press(button);
            int tab = button == BUTTON_POSITIVE ? 2 : 1;
            until(() -> main.tabHost.getCurrentTab() == tab);
            assertEquals(tab, main.tabHost.getCurrentTab());
        }

        main.switchToTab(0);
        for (boolean installed : new boolean[] {false, true}) {
            if (installed) {
                install("com.taobao.taobao");
            }
            View title = row(main, 0, "pr-coupon").findViewById(R.id.tv_name);
            shadowOf(main).clearNextStartedActivities();
            title.performClick();
            Intent open = shadowOf(main).getNextStartedActivity();
            assertEquals(installed ? "com.taobao.taobao https://item.taobao.com/item.htm?id=pr-coupon" : null,
                    open == null || open.getData() == null ? null : open.getComponent().getPackageName() + " " + open.getData());
        }
    }

    /**
     * PAGE_SIZE 2 with k3 newest. Searching 保温杯 lists k3 and k1. Menu 1 entry 3 puts k2, the
     * highest rate (900), first. Menu 2 entry 10 keeps the category-10 items k3 and k1. The shelf
     * picks on menu 3 then apply on top of that category: entry 2 lists nothing and entry 1 brings
     * back k3 and k1.
     */
    @Test
    public void myTabSearchesSortsAndFiltersByCategoryAndShelf() throws Exception {
        AppServerStub server = BehindLogin.begin("mine-menus");
        server.addCloudItem(item("k1", "保温杯 k1", 3000, 10));
        server.addCloudItem(item("k2", "口红 k2", 9000, 4));
        server.addCloudItem(item("k3", "保温杯 k3", 4000, 10));
        publish("k1", 300, 0, 0);
        publish("k2", 900, 0, 0);
        publish("k3", 600, 0, 0);
        Constants.PAGE_SIZE = 2;
        MainActivity main = start(3);
        assertEquals(asList("k3", "k2"), ids(main, 3));
        search(main, 3, "保温杯");
        assertEquals(asList("k3", "k1"), ids(main, 3));
        page(main, 3).findViewById(R.id.btn_back).performClick();
        assertEquals(asList("k3", "k2"), ids(main, 3));

        String[][] expected = {{"k2", "k3"}, {"k3", "k1"}, {}, {"k3", "k1"}};
        int[][] picks = {{R.id.pop_menu_btn_1, 3}, {R.id.pop_menu_btn_2, 10}, {R.id.pop_menu_btn_3, 2}, {R.id.pop_menu_btn_3, 1}};
        for (int i = 0; i < picks.length; i++) {
            pick(main, 3, picks[i][0], picks[i][1]);
            assertEquals(asList(expected[i]), ids(main, 3));
        }
    }

    /**
     * Row menu entry 0 marks op-a as topped. Entry 1 takes op-b off the shelf, showing its cover
     * image. Entry 2 asks before deleting op-c, and after the answers only op-b and op-a remain.
     * The shelf filters at the end show op-a counted with neither shelf once the server has
     * deleted it.
     */
    @Test
    public void rowMenuTopsShelvesAndDeletesAsTheServerAnswers() throws Exception {
        BehindLogin.begin("mine-ops");
        for (String id : new String[] {"op-a", "op-b", "op-c"}) {
            publish(id, 500, 0, 0);
        }
        MainActivity main = start(3);
        pick(row(main, 3, "op-a").findViewById(R.id.btn_more_op), 0);
        pick(row(main, 3, "op-b").findViewById(R.id.btn_more_op), 1);
        pick(row(main, 3, "op-c").findViewById(R.id.btn_more_op), 2);
        assertEquals("确定要删除该商品吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(BUTTON_POSITIVE);
        settle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(text(row(main, 3, "op-a").findViewById(R.id.tv_name)).startsWith("[置顶]"));
        assertEquals(View.VISIBLE, row(main, 3, "op-b").findViewById(R.id.image_cover).getVisibility());
        assertEquals(asList("op-b", "op-a"), ids(main, 3));

        // deleted elsewhere: the server refuses, the row stays as it was
        new ItemStatusTask().execute("op-a", "1", "3").get(10, TimeUnit.SECONDS);
        pick(row(main, 3, "op-a").findViewById(R.id.btn_more_op), 0);
        settle();
        assertTrue(text(row(main, 3, "op-a").findViewById(R.id.tv_name)).startsWith("[置顶]"));
        pick(main, 3, R.id.pop_menu_btn_3, 2);
        assertEquals(asList("op-b"), ids(main, 3));
        pick(main, 3, R.id.pop_menu_btn_3, 1);
        assertEquals(asList(), ids(main, 3));
    }

    /**
     * The item's only coupon has none left, so its share button reads 查优惠 and opens the coupon
     * query tab. The first row-menu pick takes the item off the shelf. The second, putting it
     * back, only raises the expired-coupon question, so isOnline is 0 both times. Confirming opens
     * the query tab.
     */
    @Test
    public void expiredItemsAskBeforeShelvingAndGoToTheCouponQuery() throws Exception {
        BehindLogin.begin("mine-expired");
        publish("ex-1", 500, 5, 0);
        MainActivity main = start(3);
        TextView button = row(main, 3, "ex-1").findViewById(R.id.btn_share);
        assertEquals("查优惠", text(button));
        button.performClick();
        until(() -> main.tabHost.getCurrentTab() == 2);
        assertEquals(2, main.tabHost.getCurrentTab());

        main.switchToTab(3);
        for (int i = 0; i < 2; i++) {
            pick(row(main, 3, "ex-1").findViewById(R.id.btn_more_op), 1);
            settle();
            assertEquals(0, ((ManagedItem) items(list(main, 3)).get(0)).isOnline);
        }
        assertEquals("该商品的优惠券已失效，仍要上架吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(BUTTON_POSITIVE);
        until(() -> main.tabHost.getCurrentTab() == 2);
        assertEquals(2, main.tabHost.getCurrentTab());
    }

    /**
     * Under the Wi-Fi-only setting on a mobile network, showing row c1 writes no file within 30
     * polls. After switching to Wi-Fi, a menu pick reloads the list and a 120 px square picture
     * appears. Its centre pixel matches the downloaded file.
     */
    @Test
    public void thumbnailsDownloadDecodeAndShowButOnlyOnWifiWhenAsked() throws Exception {
        cloud("images", 2);
        // Deleted first, so a file existing later can only come from a new download.
        File file = new File(ImageItemFactory.create("c1", AppServerStub.imageUrl("c1", 0)).path);
        file.delete();
        UserSettings.getInstance().setImagesOnlyOnWifi(true);
        wifi(false);
        MainActivity main = start(0);
        row(main, 0, "c1");
        for (int i = 0; i < 30 && !file.exists(); i++) {
            idle(50);
            Thread.sleep(50);
        }
        assertFalse(file.exists());

        wifi(true);
        pick(main, 0, R.id.pop_menu_btn_2, 1);
        ImageView image = row(main, 0, "c1").findViewById(R.id.image_view);
        until(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 120);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(120, shown.getHeight());
        assertEquals(BitmapFactory.decodeFile(file.getPath()).getPixel(60, 60), shown.getPixel(60, 60));
    }

    /**
     * Each call is paired with the status it returns. 1 for an empty URL. 10 on mobile under the
     * Wi-Fi-only setting. 11 with no network. 3 for c0's index-5 image URL. 4 for a JSON list URL
     * or an untyped reply. 0 for a good download, which writes a 120 px wide file.
     */
    @Test
    public void downloaderAnswersWithItsStatusCodes() throws Exception {
        cloud("downloader", 1);
        ImageItem held = ImageItemFactory.create("c0", AppServerStub.imageUrl("c0", 0));
        new File(held.path).delete();
        UserSettings.getInstance().setImagesOnlyOnWifi(true);
        wifi(false);
        assertEquals(1, ImageDownloader.download(ImageItemFactory.create("c0", "")));
        assertEquals(10, ImageDownloader.download(held));
        UserSettings.getInstance().setImagesOnlyOnWifi(false);
        shadowOf(network()).setActiveNetworkInfo(null);
        assertEquals(11, ImageDownloader.download(held));
        wifi(false);
        assertEquals(3, ImageDownloader.download(ImageItemFactory.create("c0", AppServerStub.imageUrl("c0", 5))));
        assertEquals(4, ImageDownloader.download(ImageItemFactory.create("c0", "http://m.server.example/client/cloud/list")));
        // A route whose reply has no content type; the downloader still answers 4 and writes no
        // file.
        StubServer.get().on("img.alicdn.com", "/untyped.png", request -> {
            StubServer.Response untyped = new StubServer.Response();
            untyped.contentType = null;
            return untyped;
        });
        assertEquals(4, ImageDownloader.download(ImageItemFactory.create("c0", "https://img.alicdn.com/untyped.png")));
        // None of the failed calls wrote the file, so the last download starts from nothing.
        assertFalse(new File(held.path).exists());
        assertEquals(0, ImageDownloader.download(held));
        assertEquals(120, BitmapFactory.decodeFile(held.path).getWidth());
    }
}
