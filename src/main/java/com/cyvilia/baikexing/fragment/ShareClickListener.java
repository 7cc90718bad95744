/*
 * On click it reads the fragment's result text and fields at that moment, so it always uses the
 * latest transfer, and starts ShareActivity with extras "ex_txt", "ex_imgs" and "ex_itemId".
 */
package com.cyvilia.baikexing.fragment;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.cyvilia.baikexing.ShareActivity;

/**
 * Opens ShareActivity with the transfer output, the item's images and its id.
 */
final class ShareClickListener implements View.OnClickListener {

    final TransferFragment fragment;

    ShareClickListener(TransferFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        String text = TransferFragment.getText(fragment.resultText);
        // No result text means nothing happens at all, not even a message.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        Intent intent = new Intent(fragment.context, ShareActivity.class);
        intent.putExtra("ex_txt", text);
        // Images and item id are added only when present, so ShareActivity may get text alone and
        // must cope with the other two extras missing.
        if (fragment.itemExInfo != null) {
            intent.putExtra("ex_imgs", fragment.itemExInfo.images);
        }
        if (fragment.itemInfo != null) {
            intent.putExtra("ex_itemId", fragment.itemInfo.itemId);
        }
        fragment.startActivity(intent);
    }
}
