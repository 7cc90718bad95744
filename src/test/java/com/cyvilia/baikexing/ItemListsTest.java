package com.cyvilia.baikexing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import android.os.SystemClock;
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
import com.cyvilia.baikexing.view.SwipyRefreshLayout;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ItemListsTest {

    // ---- helpers (ShareTest uses them too) ----

    static void until(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Waits until the tasks queued so far have answered and their results are delivered. */
    static void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static void wifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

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

    /** Publishes an item as the app does after a transfer (coupon in yuan; 0 for none). */
    static void publish(String mId, int rate, int coupon, int rest) throws Exception {
        String couponInfo = coupon == 0 ? "" : new JSONObject().put("denomination", coupon)
                .put("rest_count", rest).put("used_count", 3).toString();
        new PublishTask().execute(new JSONObject().put("itemId", mId).toString(),
                new JSONObject().put("rate", rate).put("type", 2).toString(), couponInfo,
                new JSONObject().put("url", "https://s.click.taobao.com/" + mId).put("password", "￥" + mId + "￥").toString(),
                "0").get(10, TimeUnit.SECONDS);
    }

    static MainActivity start(int tab) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.switchToTab(tab);
        loaded(main, tab);
        return main;
    }

    static View page(MainActivity main, int tab) {
        return main.tabFragments[tab].getView();
    }

    static ListView list(MainActivity main, int tab) {
        return page(main, tab).findViewById(R.id.lv_items);
    }

    /** Waits until the tab's list is no longer loading. */
    static void loaded(MainActivity main, int tab) throws InterruptedException {
        SwipyRefreshLayout swipe = page(main, tab).findViewById(R.id.swip_container);
        until(() -> !swipe.isRefreshing());
    }

    static List<Product> items(ListView list) {
        List<Product> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add((Product) list.getAdapter().getItem(i));
        }
        return items;
    }

    static List<String> ids(ListView list) {
        List<String> ids = new ArrayList<>();
        for (Product p : items(list)) {
            ids.add(p.productId);
        }
        return ids;
    }

    static View row(ListView list, String mId) {
        int position = ids(list).indexOf(mId);
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens a pop menu and picks an entry. */
    static void pick(View menuButton, int position) {
        menuButton.performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, position, position);
    }

    /**
     * Pull up: a finger drag up from the list's bottom. Pull down: what the support layout does
     * once its spinner settles (its settle animation never ends without drawing).
     */
    static void pull(MainActivity main, int tab, boolean up) {
        ListView list = list(main, tab);
        list.setSelection(up ? list.getCount() - 1 : 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        SwipyRefreshLayout swipe = page(main, tab).findViewById(R.id.swip_container);
        if (!up) {
            swipe.setRefreshing(true);
            swipe.onRefresh();
            return;
        }
        long t = SystemClock.uptimeMillis();
        float[] ys = {300, 280, 200, 100};
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, 100, ys[i], 0));
        }
    }

    static void search(MainActivity main, int tab, String keyword) {
        ViewGroup box = page(main, tab).findViewById(R.id.search_box);
        ((EditText) box.getChildAt(0)).setText(keyword);
        box.getChildAt(2).performClick();
    }

    /** The pull throttle reads the wall clock: let six seconds pass for real. */
    static void sixSecondsLater() throws InterruptedException {
        Thread.sleep(6000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    /** The cloud library of n items c0..: even ones 连衣裙 in 女装 (1), odd ones 运动鞋 in 男装 (2). */
    static AppServerStub cloud(String login, int n) throws Exception {
        AppServerStub server = BehindLogin.begin(login);
        server.clearCloudItems();
        for (int i = 0; i < n; i++) {
            server.addCloudItem(item("c" + i, (i % 2 == 0 ? "连衣裙 " : "运动鞋 ") + i, 5000 + i, 1 + i % 2)
                    .put("commission", i * 7 % 25 * 10).put("couponValue", 500).put("cRestCount", 10));
        }
        return server;
    }

    // ---- cloud library tab ----

    @Test
    public void cloudTabLoadsSortsFiltersAndSearches() throws Exception {
        cloud("cloud-menus", 25);
        MainActivity main = start(0);
        ListView list = list(main, 0);
        assertEquals(20, list.getCount());
        assertEquals("c24", ids(list).get(0));
        assertEquals("连衣裙 24", text(row(list, "c24"), R.id.tv_name));

        search(main, 0, "运动鞋");
        loaded(main, 0);
        assertEquals(12, list.getCount());
        assertTrue(items(list).stream().allMatch(p -> p.title.startsWith("运动鞋")));
        page(main, 0).findViewById(R.id.btn_back).performClick();
        loaded(main, 0);
        assertEquals(20, list.getCount());

        pick(page(main, 0).findViewById(R.id.pop_menu_btn_2), 4);
        loaded(main, 0);
        assertEquals("c7", ids(list).get(0));
        pick(page(main, 0).findViewById(R.id.pop_menu_btn_3), 1);
        loaded(main, 0);
        assertEquals(13, list.getCount());
        List<Product> items = items(list);
        for (int i = 0; i < items.size(); i++) {
            assertTrue(items.get(i).title.startsWith("连衣裙"));
            assertTrue(i == 0 || items.get(i - 1).commission >= items.get(i).commission);
        }
    }

    @Test
    public void pullsAppendOrReplaceAtMostOnceInSixSecondsAndFailuresKeepTheList() throws Exception {
        cloud("pulls", 3);
        for (int i = 0; i < 3; i++) {
            publish("c" + i, 100, 0, 0);
        }
        Constants.PAGE_SIZE = 2;
        MainActivity main = start(3);
        ListView[] lists = {list(main, 0), list(main, 3)};
        List<String> page1 = Arrays.asList("c2", "c1");
        List<String> all = Arrays.asList("c2", "c1", "c0");
        pull(main, 3, true);
        assertEquals("别刷这么快啊，亲~", ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(page1, ids(lists[0]));
        assertEquals(page1, ids(lists[1]));

        sixSecondsLater();
        for (int tab : new int[] {0, 3}) {
            main.switchToTab(tab);
            pull(main, tab, true);
            loaded(main, tab);
            ShadowToast.reset();
            pull(main, tab, false);
            assertEquals("别刷这么快啊，亲~", ShadowToast.getTextOfLatestToast());
        }
        settle();
        assertEquals(all, ids(lists[0]));
        assertEquals(all, ids(lists[1]));

        sixSecondsLater();
        for (int tab : new int[] {0, 3}) {
            main.switchToTab(tab);
            pull(main, tab, false);
            loaded(main, tab);
            assertEquals(page1, ids(lists[tab / 3]));
        }

        Constants.PAGE_SIZE = 0;
        for (int tab : new int[] {0, 3}) {
            main.switchToTab(tab);
            pick(page(main, tab).findViewById(tab == 0 ? R.id.pop_menu_btn_2 : R.id.pop_menu_btn_1), 2);
            loaded(main, tab);
            assertEquals(tab == 0 ? "获取商品库信息失败" : "获取已选商品库信息失败", ShadowToast.getTextOfLatestToast());
            assertEquals(page1, ids(lists[tab / 3]));
        }
    }

    @Test
    public void cloudRowsMarkPromotedItemsRoutePromotionAndOpenTaobao() throws Exception {
        AppServerStub server = BehindLogin.begin("cloud-promote");
        server.clearCloudItems();
        server.addCloudItem(item("pr-mine", "已推广的", 3000, 1));
        server.addCloudItem(item("pr-coupon", "有券的", 3000, 1).put("couponValue", 300).put("cRestCount", 5));
        server.addCloudItem(item("pr-none", "没券的", 3000, 1).put("couponValue", 300).put("cRestCount", 0));
        publish("pr-mine", 1000, 0, 0);
        MainActivity main = start(0);
        ListView list = list(main, 0);
        TextView promote = row(list, "pr-mine").findViewById(R.id.btn_promote);
        assertEquals("已推广", promote.getText().toString());
        assertFalse(promote.isEnabled());

        row(list, "pr-coupon").findViewById(R.id.btn_promote).performClick();
        until(() -> main.tabHost.getCurrentTab() == 1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        for (int button : new int[] {android.content.DialogInterface.BUTTON_POSITIVE, android.content.DialogInterface.BUTTON_NEGATIVE}) {
            main.switchToTab(0);
            row(list, "pr-none").findViewById(R.id.btn_promote).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            int tab = button == android.content.DialogInterface.BUTTON_POSITIVE ? 2 : 1;
            until(() -> main.tabHost.getCurrentTab() == tab);
            assertEquals(tab, main.tabHost.getCurrentTab());
            ShadowAlertDialog.reset();
        }

        main.switchToTab(0);
        for (boolean installed : new boolean[] {false, true}) {
            if (installed) {
                install("com.taobao.taobao");
            }
            View title = row(list, "pr-coupon").findViewById(R.id.tv_name);
            shadowOf(main).clearNextStartedActivities();
            title.performClick();
            Intent open = shadowOf(main).getNextStartedActivity();
            assertEquals(installed, open != null && "com.taobao.taobao".equals(open.getComponent().getPackageName()));
            assertEquals(installed ? "https://item.taobao.com/item.htm?id=pr-coupon" : null, open == null ? null : open.getDataString());
        }
    }

    // ---- my items tab ----

    @Test
    public void myTabPagesSearchesSortsAndFiltersByCategoryAndShelf() throws Exception {
        AppServerStub server = BehindLogin.begin("mine-menus");
        server.addCloudItem(item("k1", "保温杯 k1", 3000, 10));
        server.addCloudItem(item("k2", "口红 k2", 9000, 4));
        server.addCloudItem(item("k3", "保温杯 k3", 4000, 10));
        publish("k1", 300, 0, 0);
        publish("k2", 900, 0, 0);
        publish("k3", 600, 0, 0);
        Constants.PAGE_SIZE = 2;
        MainActivity main = start(3);
        ListView list = list(main, 3);
        assertEquals(Arrays.asList("k3", "k2"), ids(list));
        search(main, 3, "保温杯");
        loaded(main, 3);
        assertEquals(Arrays.asList("k3", "k1"), ids(list));
        page(main, 3).findViewById(R.id.btn_back).performClick();
        loaded(main, 3);
        assertEquals(Arrays.asList("k3", "k2"), ids(list));

        View page = page(main, 3);
        String[][] expected = {{"k2", "k3"}, {"k3", "k1"}, {}, {"k3", "k1"}};
        int[][] picks = {{R.id.pop_menu_btn_1, 3}, {R.id.pop_menu_btn_2, 10}, {R.id.pop_menu_btn_3, 2}, {R.id.pop_menu_btn_3, 1}};
        for (int i = 0; i < picks.length; i++) {
            pick(page.findViewById(picks[i][0]), picks[i][1]);
            loaded(main, 3);
            assertEquals(Arrays.asList(expected[i]), ids(list));
        }
    }

    @Test
    public void rowMenuTopsShelvesAndDeletesAsTheServerAnswers() throws Exception {
        BehindLogin.begin("mine-ops");
        for (String id : new String[] {"op-a", "op-b", "op-c"}) {
            publish(id, 500, 0, 0);
        }
        MainActivity main = start(3);
        ListView list = list(main, 3);
        pick(row(list, "op-a").findViewById(R.id.btn_more_op), 0);
        settle();
        assertTrue(text(row(list, "op-a"), R.id.tv_name).startsWith("[置顶]"));

        pick(row(list, "op-b").findViewById(R.id.btn_more_op), 1);
        settle();
        assertEquals(View.VISIBLE, row(list, "op-b").findViewById(R.id.image_cover).getVisibility());
        assertEquals(0, ((ManagedItem) items(list).get(ids(list).indexOf("op-b"))).isOnline);

        pick(row(list, "op-c").findViewById(R.id.btn_more_op), 2);
        assertEquals("确定要删除该商品吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(ids(list).contains("op-c"));

        // deleted behind this screen's back: the server refuses, the row stays as it was
        new ItemStatusTask().execute("op-a", "1", "3").get(10, TimeUnit.SECONDS);
        pick(row(list, "op-a").findViewById(R.id.btn_more_op), 0);
        settle();
        assertTrue(text(row(list, "op-a"), R.id.tv_name).startsWith("[置顶]"));
        pick(page(main, 3).findViewById(R.id.pop_menu_btn_3), 2);
        loaded(main, 3);
        assertEquals(Arrays.asList("op-b"), ids(list));
        pick(page(main, 3).findViewById(R.id.pop_menu_btn_3), 1);
        loaded(main, 3);
        assertEquals(Arrays.asList(), ids(list));
    }

    @Test
    public void expiredItemsAskBeforeShelvingAndGoToTheCouponQuery() throws Exception {
        BehindLogin.begin("mine-expired");
        publish("ex-1", 500, 5, 0);
        MainActivity main = start(3);
        ListView list = list(main, 3);
        TextView button = row(list, "ex-1").findViewById(R.id.btn_share);
        assertEquals("查优惠", button.getText().toString());
        button.performClick();
        until(() -> main.tabHost.getCurrentTab() == 2);
        assertEquals(2, main.tabHost.getCurrentTab());

        main.switchToTab(3);
        pick(row(list, "ex-1").findViewById(R.id.btn_more_op), 1);
        settle();
        assertEquals(0, ((ManagedItem) items(list).get(0)).isOnline);
        pick(row(list, "ex-1").findViewById(R.id.btn_more_op), 1);
        assertEquals("该商品的优惠券已失效，仍要上架吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> main.tabHost.getCurrentTab() == 2);
        assertEquals(2, main.tabHost.getCurrentTab());
        settle();
        assertEquals(0, ((ManagedItem) items(list).get(0)).isOnline);
    }

    @Test
    public void shareOpensTheShareScreenWithTheTemplateFilled() throws Exception {
        AppServerStub server = BehindLogin.begin("mine-share");
        server.addCloudItem(item("sh-1", "纯棉T恤", 2990, 1));
        publish("sh-1", 500, 5, 20);
        MainActivity main = start(3);
        row(list(main, 3), "sh-1").findViewById(R.id.btn_share).performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("纯棉T恤 券后24.9元 https://s.click.taobao.com/sh-1 ￥sh-1￥", share.getStringExtra("ex_txt"));
        assertEquals("sh-1", share.getStringExtra("ex_itemId"));
        assertEquals(Arrays.asList(AppServerStub.imageUrl("sh-1", 0)), Arrays.asList(share.getStringArrayExtra("ex_imgs")));
    }

    // ---- list images ----

    @Test
    public void thumbnailsDownloadDecodeAndShowButOnlyOnWifiWhenAsked() throws Exception {
        cloud("images", 2);
        UserSettings.getInstance().setDimInWifi(true);
        wifi(false);
        MainActivity main = start(0);
        ListView list = list(main, 0);
        File file = new File(ImageItemFactory.create("c1", AppServerStub.imageUrl("c1", 0)).path);
        file.delete();
        for (int i = 0; i < 30 && !file.exists(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertFalse(file.exists());

        wifi(true);
        pick(page(main, 0).findViewById(R.id.pop_menu_btn_2), 1);
        loaded(main, 0);
        ImageView image = row(list, "c1").findViewById(R.id.image_view);
        until(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 120);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(120, shown.getHeight());
        assertEquals(BitmapFactory.decodeFile(file.getPath()).getPixel(60, 60), shown.getPixel(60, 60));
    }

    @Test
    public void downloaderAnswersWithItsStatusCodes() throws Exception {
        cloud("downloader", 1);
        ImageItem held = ImageItemFactory.create("c0", AppServerStub.imageUrl("c0", 0));
        new File(held.path).delete();
        UserSettings.getInstance().setDimInWifi(true);
        wifi(false);
        assertEquals(1, ImageDownloader.download(ImageItemFactory.create("c0", "")));
        assertEquals(10, ImageDownloader.download(held));
        UserSettings.getInstance().setDimInWifi(false);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(11, ImageDownloader.download(held));
        wifi(false);
        assertEquals(3, ImageDownloader.download(ImageItemFactory.create("c0", AppServerStub.imageUrl("c0", 5))));
        assertEquals(4, ImageDownloader.download(ImageItemFactory.create("c0", "http://m.server.example/client/cloud/list")));
        assertFalse(new File(held.path).exists());
        assertEquals(0, ImageDownloader.download(held));
        assertEquals(120, BitmapFactory.decodeFile(held.path).getWidth());
    }
}
