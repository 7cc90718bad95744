/*
 * On click it reads the input, builds a JSON request of type 1 with the content and a publish flag
 * of 1 or 0, and passes both the JSON string and the raw text to the fragment's transferUrl.
 */
package com.cyvilia.baikexing.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts a transfer of the input text; publishing follows the check box.
 */
final class TransferClickListener implements View.OnClickListener {

    final TransferFragment fragment;

    TransferClickListener(TransferFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        String text = TransferFragment.getText(fragment.originInput);
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(fragment.context, "请输入商品链接或包含链接的文本", Toast.LENGTH_SHORT).show();
            return;
        }
        // org.json's put throws only for a null key or a non-finite number, neither of which
        // occurs here, so the empty catch is not reached.
        JSONObject transInfo = new JSONObject();
        try {
            transInfo.put("type", 1);
            transInfo.put("content", text);
            transInfo.put("publish", fragment.publishCheck.isChecked() ? 1 : 0);
        } catch (JSONException ignored) {
        }
        // 任务结束时 515/516 消息重新启用按钮
        if (fragment.transferUrl(transInfo.toString(), text) == 0) {
            // Only a zero result disables the button; any other return leaves it enabled.
            v.setEnabled(false);
        }
    }
}
