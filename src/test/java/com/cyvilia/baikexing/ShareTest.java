package com.cyvilia.baikexing;

import static com.cyvilia.baikexing.ItemListsTest.install;
import static com.cyvilia.baikexing.ItemListsTest.item;
import static com.cyvilia.baikexing.ItemListsTest.list;
import static com.cyvilia.baikexing.ItemListsTest.publish;
import static com.cyvilia.baikexing.ItemListsTest.row;
import static com.cyvilia.baikexing.ItemListsTest.start;
import static com.cyvilia.baikexing.ItemListsTest.until;
import static com.cyvilia.baikexing.ItemListsTest.wifi;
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
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /** Opens the share screen from the my-items tab for an item with n pictures. */
    static ShareActivity open(String mId, int n) throws Exception {
        AppServerStub server = BehindLogin.begin(mId);
        JSONArray images = new JSONArray();
        for (int i = 0; i < n; i++) {
            images.put(AppServerStub.imageUrl(mId, i));
        }
        server.addCloudItem(item(mId, "帆布包", 5900, 7).put("imageList", images));
        publish(mId, 800, 10, 50);
        UserSettings.getInstance().setDimInWifi(true);
        wifi(true);
        MainActivity main = start(3);
        row(list(main, 3), mId).findViewById(R.id.btn_share).performClick();
        return Robolectric.buildActivity(ShareActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static View cell(GridView grid, int position) {
        grid.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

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
            assertEquals(i < 9, box.isChecked());
            assertEquals(i < 9 ? View.VISIBLE : View.GONE, cell.findViewById(R.id.image_cover).getVisibility());
        }
        assertEquals("不要太贪心", ShadowToast.getTextOfLatestToast());
        assertEquals(9, share.imageAdapter.getSelected().length);
        cell(grid, 0).findViewById(R.id.check_icon).performClick();
        CheckBox last = cell(grid, 9).findViewById(R.id.check_icon);
        last.performClick();
        assertTrue(last.isChecked());
        assertEquals(9, share.imageAdapter.getSelected().length);
    }

    @Test
    public void platformsCopyTheTextAndSendThePickedImagesToInstalledApps() throws Exception {
        ShareActivity share = open("share-send", 3);
        GridView grid = share.findViewById(R.id.picker_grid);
        GridView platforms = share.findViewById(R.id.grid_platform);
        ClipboardManager clipboard = (ClipboardManager) share.getSystemService(Context.CLIPBOARD_SERVICE);
        String[] apps = {"com.tencent.mobileqq", "com.qzone", "com.tencent.mm", "com.tencent.mm"};
        String[] missing = {"请先安装QQ", "请先安装QQ空间", "请先安装微信", "请先安装微信"};
        List<Uri> picked = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            View cell = cell(grid, i);
            until(() -> shown(cell));
            cell.findViewById(R.id.check_icon).performClick();
            picked.add(Uri.fromFile(new File(ImageItemFactory.create("share-send", AppServerStub.imageUrl("share-send", i)).path)));
        }
        for (int p = 0; p < 4; p++) {
            platforms.performItemClick(platforms.getChildAt(p), p, p);
            assertEquals(share.shareText, clipboard.getText().toString());
            assertEquals(missing[p], ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(share).getNextStartedActivity());
        }
        assertTrue(share.shareText.startsWith("帆布包 券后49元 "));

        for (String app : apps) {
            install(app);
        }
        for (int p = 0; p < 4; p++) {
            platforms.performItemClick(platforms.getChildAt(p), p, p);
            Intent sent = shadowOf(share).getNextStartedActivity();
            assertEquals(apps[p], sent.getComponent().getPackageName());
            assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
            assertEquals(picked, sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
            assertTrue(new File(picked.get(1).getPath()).exists());
        }

        cell(grid, 0).findViewById(R.id.check_icon).performClick();
        platforms.performItemClick(platforms.getChildAt(3), 3, 3);
        Intent one = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertEquals(picked.get(1), one.getParcelableExtra(Intent.EXTRA_STREAM));
        cell(grid, 1).findViewById(R.id.check_icon).performClick();
        for (int p = 0; p < 4; p++) {
            platforms.performItemClick(platforms.getChildAt(p), p, p);
            Intent text = shadowOf(share).getNextStartedActivity();
            assertEquals(p < 2, text != null);
            if (text != null) {
                assertEquals(Arrays.asList(Intent.ACTION_SEND, "text/plain", share.shareText),
                        Arrays.asList(text.getAction(), text.getType(), text.getStringExtra(Intent.EXTRA_TEXT)));
            } else {
                assertTrue(ShadowToast.getTextOfLatestToast().endsWith("必须选择图片"));
            }
        }
    }
}
