/*
 * Handles taps on the share-platform grid: it reads the selected images, copies the share text to
 * the clipboard with a toast, then dispatches by grid position.
 */
package com.cyvilia.baikexing;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.cyvilia.baikexing.media.ImageItem;

final class ShareItemClickListener implements AdapterView.OnItemClickListener {
    final ShareActivity activity;

    ShareItemClickListener(ShareActivity shareActivity) {
        activity = shareActivity;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onItemClick(AdapterView<?> listView, View item, int position, long which) {
        ImageItem[] items = activity.imageAdapter.getSelected();

        // Uses the deprecated text-only setText, hence the suppression; the copy happens before
        // the position switch, so any tap copies the text.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(activity.shareText);
        Toast.makeText(activity.getBaseContext(), "文本内容已复制到剪贴板", Toast.LENGTH_LONG).show();

        // Positions 0 to 3 select QQ, Qzone, WeChat friends and Moments; any other position does
        // nothing beyond the clipboard copy.
        switch(position) {
            case 0:
                activity.shareToQq(items);
                break;
            case 1:
                activity.shareToQzone(items);
                break;
            case 2:
                activity.shareToWeChat(items);
                break;
            case 3:
                activity.shareToMoments(items);
                break;
            default: break;
        }
    }
}
