/*
 * Tests ShareActivity with helpers from ItemListsTest. open() publishes an item with n pictures,
 * taps share on its row in the my-items tab and checks the ex_txt, ex_imgs and ex_itemId extras
 * before building the screen from that intent. cell() and shown() reach a picker cell and tell
 * when its picture has loaded, and tap() clicks a platform entry and returns what it started. The
 * tests cover the nine-picture limit, the clipboard copy, the intent each platform sends, and that
 * image threads end when the screen is destroyed.
 */
package com.cyvilia.baikexing;

import static com.cyvilia.baikexing.ItemListsTest.install;
import static com.cyvilia.baikexing.ItemListsTest.item;
import static com.cyvilia.baikexing.ItemListsTest.publish;
import static com.cyvilia.baikexing.ItemListsTest.row;
import static com.cyvilia.baikexing.ItemListsTest.start;
import static com.cyvilia.baikexing.ItemListsTest.until;
import static com.cyvilia.baikexing.ItemListsTest.wifi;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.cyvilia.baikexing.account.UserSettings;
import com.cyvilia.baikexing.media.ImageItemFactory;
import com.cyvilia.baikexing.stubs.AppServerStub;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /** Opens the share screen from the my-items tab's share button, for an item with n pictures. */
    static ShareActivity open(String mId, int n) throws Exception {
        AppServerStub server = BehindLogin.begin(mId);
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            urls.add(AppServerStub.imageUrl(mId, i));
        }
        // The title holds a literal $1, and the expected share text keeps it unchanged.
        server.addCloudItem(item(mId, "帆布包$1", 5900, 7).put("imageList", new JSONArray(urls)));
        publish(mId, 800, 10, 50);
        // Images are set to load only on Wi-Fi and Wi-Fi is switched on, so the pictures do load.
        UserSettings.getInstance().setImagesOnlyOnWifi(true);
        wifi(true);
        MainActivity main = start(3);
        row(main, 3, mId).findViewById(R.id.btn_share).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("帆布包$1 券后49元 https://s.click.taobao.com/" + mId + " ￥" + mId + "￥", intent.getStringExtra("ex_txt"));
        assertEquals(urls, asList(intent.getStringArrayExtra("ex_imgs")));
        assertEquals(mId, intent.getStringExtra("ex_itemId"));
        return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
    }

    /**
     * Scrolls position into view and runs pending main-looper work; the first visible position is
     * subtracted because the grid holds child views only for visible cells.
     */
    static View cell(GridView grid, int position) {
        grid.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    /**
     * A cell counts as loaded when its bitmap is 120 pixels wide; the drawable must be a
     * BitmapDrawable or the cast fails.
     */
    static boolean shown(View cell) {
        return ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.image_view)).getDrawable()).getBitmap().getWidth() == 120;
    }

    @Test
    public void shareScreenShowsTheImagesAndLimitsTheSelection() throws Exception {
        ShareActivity share = open("share-grid", 10);
        GridView grid = share.findViewById(R.id.picker_grid);
        assertEquals(10, grid.getCount());
        for (int i = 0; i < 10; i++) {
            View cell = cell(grid, i);
            until(() -> shown(cell));
            assertTrue(shown(cell));
            CheckBox box = cell.findViewById(R.id.check_icon);
            box.performClick();
            // The first nine clicks check their box and show the cover; the tenth is refused,
            // stays unchecked without a cover and raises the toast checked below.
            assertEquals(i < 9, box.isChecked());
            assertEquals(i < 9 ? View.VISIBLE : View.GONE, cell.findViewById(R.id.image_cover).getVisibility());
        }
        assertEquals("不要太贪心", ShadowToast.getTextOfLatestToast());
        assertEquals(9, share.imageAdapter.getSelected().length);
        // Unchecking one picture frees a place, so the tenth can now be checked and the count
        // stays nine.
        cell(grid, 0).findViewById(R.id.check_icon).performClick();
        CheckBox last = cell(grid, 9).findViewById(R.id.check_icon);
        last.performClick();
        assertTrue(last.isChecked());
        assertEquals(9, share.imageAdapter.getSelected().length);
    }

    /**
     * Passes the index as both position and id, and returns the next started activity, or null
     * when none was started.
     */
    static Intent tap(ShareActivity share, int platform) {
        GridView platforms = share.findViewById(R.id.grid_platform);
        platforms.performItemClick(platforms.getChildAt(platform), platform, platform);
        return shadowOf(share).getNextStartedActivity();
    }

    @Test
    public void platformsCopyTheTextAndSendThePickedImagesToInstalledApps() throws Exception {
        ShareActivity share = open("share-send", 3);
        GridView grid = share.findViewById(R.id.picker_grid);
        ClipboardManager clipboard = (ClipboardManager) share.getSystemService(Context.CLIPBOARD_SERVICE);
        // Entries 2 and 3 open the same package, and each entry has its own not-installed toast.
        String[] apps = {"com.tencent.mobileqq", "com.qzone", "com.tencent.mm", "com.tencent.mm"};
        String[] missing = {"请先安装QQ", "请先安装QQ空间", "请先安装微信", "请先安装微信"};
        List<Uri> picked = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            View cell = cell(grid, i);
            until(() -> shown(cell));
            cell.findViewById(R.id.check_icon).performClick();
            // The expected uri of each picked picture is the local file ImageItemFactory.create
            // gives for its url.
            picked.add(Uri.fromFile(new File(ImageItemFactory.create("share-send", AppServerStub.imageUrl("share-send", i)).path)));
        }
        // With nothing installed no activity starts, yet the share text still lands on the
        // clipboard.
        for (int p = 0; p < 4; p++) {
            assertNull(tap(share, p));
            assertEquals(share.shareText, clipboard.getText().toString());
            assertEquals(missing[p], ShadowToast.getTextOfLatestToast());
        }
        // Once installed, each entry sends both pictures, in pick order, to its package with
        // ACTION_SEND_MULTIPLE.
        for (int p = 0; p < 4; p++) {
            install(apps[p]);
            Intent sent = tap(share, p);
            assertEquals(asList(apps[p], Intent.ACTION_SEND_MULTIPLE, picked),
                    asList(sent.getComponent().getPackageName(), sent.getAction(), (Object) sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM)));
        }
        assertTrue(new File(picked.get(1).getPath()).exists());

        cell(grid, 0).findViewById(R.id.check_icon).performClick();
        Intent one = tap(share, 3);
        assertEquals(asList(Intent.ACTION_SEND, picked.get(1)), asList(one.getAction(), (Uri) one.getParcelableExtra(Intent.EXTRA_STREAM)));
        cell(grid, 1).findViewById(R.id.check_icon).performClick();
        // With no picture, entries 0 and 1 send the text as text/plain, while 2 and 3 start
        // nothing and entry 3's toast asks for a picture.
        for (int p = 0; p < 4; p++) {
            Intent text = tap(share, p);
            assertEquals(p < 2 ? asList(Intent.ACTION_SEND, "text/plain", share.shareText) : null, text == null ? null
                    : asList(text.getAction(), text.getType(), text.getStringExtra(Intent.EXTRA_TEXT)));
        }
        assertEquals("发送到朋友圈必须选择图片", ShadowToast.getTextOfLatestToast());
    }

    static Set<Thread> imageThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && t.getClass().getSimpleName().matches("(Load|Download)Thread")) {
                threads.add(t);
            }
        }
        return threads;
    }

    @Test
    public void closingTheShareScreenEndsItsImageThreads() throws Exception {
        AppServerStub server = BehindLogin.begin("share-close");
        String[] urls = {AppServerStub.imageUrl("share-close", 0), AppServerStub.imageUrl("share-close", 1)};
        server.addCloudItem(item("share-close", "帆布包", 5900, 7).put("imageList", new JSONArray(asList(urls))));
        wifi(true);
        // Threads that exist beforehand are recorded so only those this screen adds count.
        Set<Thread> before = imageThreads();
        ActivityController<ShareActivity> share = Robolectric.buildActivity(ShareActivity.class, new Intent()
                .putExtra("ex_txt", "帆布包").putExtra("ex_imgs", urls).putExtra("ex_itemId", "share-close")).setup();
        View cell = cell(share.get().findViewById(R.id.picker_grid), 1);
        until(() -> shown(cell));
        assertTrue(shown(cell));
        assertTrue(imageThreads().size() > before.size());
        share.pause().stop().destroy();
        // After destroy every image thread must be one from before; containsAll instead of
        // equality lets older ones end meanwhile.
        until(() -> before.containsAll(imageThreads()));
        assertTrue(before.containsAll(imageThreads()));
    }
}
