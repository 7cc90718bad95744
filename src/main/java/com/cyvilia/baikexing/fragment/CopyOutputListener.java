/*
 * Copies TransferFragment's result text to the system clipboard when clicked, and confirms with a
 * toast. A null or empty result gives a failure toast instead.
 */
package com.cyvilia.baikexing.fragment;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

final class CopyOutputListener implements View.OnClickListener {


    final TransferFragment fragment;

    CopyOutputListener(TransferFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {

        String text = TransferFragment.getText(fragment.resultText);
        // TextUtils.isEmpty treats null and "" alike, so both take the failure branch and the
        // clipboard is left untouched.
        if (!TextUtils.isEmpty(text)) {
            // 得到剪贴板管理器
            ClipboardManager cmb = (ClipboardManager) fragment.context.getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setText(text);
            Toast.makeText(fragment.context, "文本内容已复制到剪贴板", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(fragment.context, "未能复制到剪贴板，内容为空或手机不支持", Toast.LENGTH_LONG).show();
        }
    }
}
