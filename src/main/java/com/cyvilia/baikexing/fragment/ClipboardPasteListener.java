/*
 * Click handler for CouponQueryFragment's query button. It pastes the clipboard text into the URL
 * field and extracts the first http or https URL from that field. If the URL parses, it starts the
 * coupon query; otherwise it shows a toast and re-enables the button.
 */
package com.cyvilia.baikexing.fragment;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.cyvilia.baikexing.R;
import com.cyvilia.baikexing.utils.RegexUtils;

import java.net.URI;

final class ClipboardPasteListener implements View.OnClickListener {


    final CouponQueryFragment fragment;

    ClipboardPasteListener(CouponQueryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // 从剪贴板中取得文本设置到EditText中
        ClipboardManager clipboard = (ClipboardManager) fragment.context.getSystemService(Context.CLIPBOARD_SERVICE);
        // This overwrites anything the user typed, and the URL is then read back from the field,
        // not from the clipboard.
        fragment.urlInput.setText(clipboard.getText());
        String urlText = RegexUtils.findFirst("(http|https)://\\S*", CouponQueryFragment.getText(fragment.urlInput));
        // 判断字符串是否为空
        if (TextUtils.isEmpty(urlText)) {
            // 如果为空则Toast提示
            Toast.makeText(fragment.context, R.string.tips_plz_input_item_url, Toast.LENGTH_LONG).show();
            fragment.queryButton.setEnabled(true);
        } else {
            // 有值的情况下判断是否能转为URI
            try {
                // Serves only as a syntax check: URI.create throws IllegalArgumentException on
                // invalid syntax, and the catch below handles it.
                URI.create(urlText);
            } catch (Exception ex) {
                // 不能转为URI则提示用户链接无法识别
                Toast.makeText(fragment.context, "输入的商品链接地址无法识别!", Toast.LENGTH_LONG).show();
                fragment.queryButton.setEnabled(true);
                return;
            }
            // Clipboard queries always pass forPublish as false.
            fragment.queryItem(urlText, false);
        }
    }

}
