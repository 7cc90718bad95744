/*
 * Screen for sharing an item's images and text. onCreate reads image paths, text and item id from
 * the intent extras, then fills a selectable image grid and a platform grid. Tapping a platform
 * makes ShareItemClickListener pass the selected images to one of the share methods. Each method
 * checks that the target app is installed, then builds an explicit SEND or SEND_MULTIPLE intent of
 * file URIs for that app's share activity. The screen closes on resume whenever
 * AccountStore.sEnabled is set.
 */
package com.cyvilia.baikexing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.GridView;
import android.widget.Toast;

import com.cyvilia.baikexing.account.AccountStore;
import com.cyvilia.baikexing.adapter.MediaGridAdapter;
import com.cyvilia.baikexing.adapter.SharePlatformAdapter;
import com.cyvilia.baikexing.media.SelectionModel;
import com.cyvilia.baikexing.media.ImageItem;
import com.cyvilia.baikexing.media.ImageItemFactory;
import com.cyvilia.baikexing.utils.AppUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends Activity {
    /**
     * Text from the ex_txt extra; it is copied to the clipboard on every platform tap and sent
     * with the shares.
     */
    String shareText ="";

    private GridView pickerGrid;
    private GridView platformGrid;
    /**
     * Package-visible so that ShareItemClickListener can read the current image selection.
     */
    MediaGridAdapter imageAdapter;

    /**
     * Selection state shared with the image adapter and observed by ShareEventListener.
     */
    private SelectionModel selectionModel;
    /**
     * Item id from the ex_itemId extra, passed with each path to ImageItemFactory.
     */
    private String itemId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        pickerGrid = (GridView) findViewById(R.id.picker_grid);
        platformGrid = (GridView) findViewById(R.id.grid_platform);

        Intent intent = getIntent();
        String[] imagePaths = intent.getStringArrayExtra("ex_imgs");
        this.shareText = intent.getStringExtra("ex_txt");
        itemId = intent.getStringExtra("ex_itemId");

        selectionModel = new SelectionModel();
        selectionModel.addObserver(new ShareEventListener(this));
        imageAdapter = new MediaGridAdapter(getBaseContext(), pickerGrid);
        imageAdapter.setSelectionModel(selectionModel);
        // Without an ex_imgs extra the grid gets no items, so the shares carry no images.
        if(imagePaths != null)
        {
            // One ImageItem per path, in the order the extra lists them.
            List<ImageItem> items = new ArrayList<ImageItem>(imagePaths.length);
            for(String path : imagePaths) {
                items.add(ImageItemFactory.create(itemId, path));
            }
            imageAdapter.setItems(items);
        }
        pickerGrid.setAdapter(imageAdapter);

        platformGrid.setAdapter(new SharePlatformAdapter());
        platformGrid.setOnItemClickListener(new ShareItemClickListener(this));
    }
    
	/**
	 * 分享图片到微信朋友圈
	 * 
	 * @param items
	 *            选中的图片
	 */
	protected final void shareToMoments(ImageItem[] items) {
		// Moments sharing needs package com.tencent.mm installed and at least one image; if either
		// is missing, a toast is shown and nothing is launched.
		Context context = getBaseContext();
		if(!AppUtils.isInstalled(context, "com.tencent.mm")) {
			Toast.makeText(context, "请先安装微信", Toast.LENGTH_LONG).show();
			return;
		}

		if(items == null || items.length <= 0) {
			Toast.makeText(context, "发送到朋友圈必须选择图片", Toast.LENGTH_SHORT).show();
			return;
		}

		Intent intent = new Intent();
		// Two or more images go as SEND_MULTIPLE with a URI list and exactly one goes as SEND with
		// a single stream; for example, 3 selected images give a list of 3 file URIs.
		if(items.length > 1) {
			intent.setAction(Intent.ACTION_SEND_MULTIPLE);
			ArrayList<Uri> uris = new ArrayList<Uri>(items.length);
			for(ImageItem item : items) {
				uris.add(Uri.fromFile(new File(item.path)));
			}
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}
		else{
			intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(items[0].path)));
		}
		// NEW_TASK opens the target in its own task; the read-grant flag goes with the file URIs.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The explicit component targets the timeline share screen directly, so no chooser is
        // shown.
        intent.setClassName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
        intent.setType("image/*");
        // The share text travels under the Kdescription key for this screen.
        intent.putExtra("Kdescription", shareText);
        startActivity(intent);
	}

    /**
     * 分享图片到微信好友
     * @param items 选中的图片
     */
    protected final void shareToWeChat(ImageItem[] items) {
        // Same install check and non-empty image check as shareToMoments.
        Context context = getBaseContext();

        if(!AppUtils.isInstalled(context, "com.tencent.mm")) {
            Toast.makeText(context, "请先安装微信", Toast.LENGTH_LONG).show();
            return;
        }

        if(items == null || items.length <= 0) {
            Toast.makeText(context, "发送到微信必须选择图片", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setClassName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");

        // Always SEND_MULTIPLE, even for one image, so the target receives a URI list; no text
        // extra is added here.
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Uri> uris = new ArrayList<Uri>(items.length);
        for(ImageItem item : items) {
            uris.add(Uri.fromFile(new File(item.path)));
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.setType("image/*");
        startActivity(intent);
    }

    /**
     * 分享到QQ空间，未安装QQ空间时给出提示
     */
    protected final void shareToQzone(ImageItem[] items) {
        // A missing app only triggers a toast; unlike the WeChat paths, an empty selection is
        // allowed and shares plain text instead.
        Context context = getBaseContext();
        if(!AppUtils.isInstalled(context, "com.qzone")) {
            Toast.makeText(getBaseContext(), "请先安装QQ空间", Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent();
            // CLEAR_TASK combined with NEW_TASK clears any existing task of the target activity
            // before it launches.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClassName("com.qzone", "com.qzonex.module.operation.ui.QZonePublishMoodActivity");

            if(items == null || items.length <=0) {
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
            }
            else
            {
                if(items.length > 1)
                {
                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    ArrayList<Uri> uris = new ArrayList<Uri>(items.length);
                    for(ImageItem item : items) {
                        uris.add(Uri.fromFile(new File(item.path)));
                    }
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                }
                else
                {
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(items[0].path)));
                }
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
            }

            // Launch failures are reported through MobclickAgent instead of propagating.
            try {
                startActivity(intent);
            } catch (Exception error) {
                MobclickAgent.reportError(context, error);
            }
        }
    }

    /**
     * 分享到QQ
     */
    protected final void shareToQq(ImageItem[] items) {
    	// The first installed of three package names wins, checked in this order; an empty name
    	// after the checks means none was found.
    	String packageName = "";
    	Context context = getBaseContext();

		if(AppUtils.isInstalled(context, "com.tencent.mobileqq"))
			packageName = "com.tencent.mobileqq";
		else if(AppUtils.isInstalled(context, "com.tencent.hd.qq"))
			packageName = "com.tencent.hd.qq";
		else if(AppUtils.isInstalled(context, "com.tencent.qqlite"))
			packageName = "com.tencent.qqlite";
		
		if(TextUtils.isEmpty(packageName)) {
			Toast.makeText(getBaseContext(), "请先安装QQ", Toast.LENGTH_LONG).show();
			return;
		}

        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The same activity class name is used whichever package was chosen.
        intent.setClassName(packageName, "com.tencent.mobileqq.activity.JumpActivity");

        if (items == null || items.length <= 0) {
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
        } else {
            if (items.length > 1) {
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                ArrayList<Uri> uris = new ArrayList<Uri>(items.length);
                for (ImageItem item : items) {
                    uris.add(Uri.fromFile(new File(item.path)));
                }
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            } else {
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(items[0].path)));
            }
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
        }
        // The text is put again after the branch, so EXTRA_TEXT is present in every case.
        intent.putExtra(Intent.EXTRA_TEXT, shareText);

        startActivity(intent);
    }

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
		// A successful login clears sEnabled; while it is set, this screen closes on every resume.
		if(AccountStore.sEnabled)
			finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Stops the adapter's image loading before the activity is torn down.
		imageAdapter.stopLoading();
		super.onDestroy();
	}
}
