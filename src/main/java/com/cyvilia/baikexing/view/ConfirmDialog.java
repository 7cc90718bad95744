package com.cyvilia.baikexing.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * 确认对话框：一段消息，“是”“否”两个按钮。否定按钮点击后总是关闭；肯定按钮在 dismiss 为 false 时
 * 点击后保持打开。
 */
public final class ConfirmDialog implements View.OnClickListener {
	private final AlertDialog dialog;
	private DialogInterface.OnClickListener positiveListener = null;
	private boolean positiveDismiss = true;

	public ConfirmDialog(Context context) {
		dialog = new AlertDialog.Builder(context).create();
	}

	public final void setMessage(int resId) {
		dialog.setMessage(dialog.getContext().getText(resId));
	}

	public final void setMessage(CharSequence message) {
		dialog.setMessage(message);
	}

	public final void setPositiveButton(int textId, boolean dismiss,
			DialogInterface.OnClickListener listener) {
		positiveListener = listener;
		positiveDismiss = dismiss;
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, dialog.getContext().getText(textId),
				listener);
	}

	public final void setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, dialog.getContext().getText(textId),
				listener);
	}

	public final void show() {
		dialog.show();
		if (!positiveDismiss) {
			// 替换 AlertDialog 自带的点击处理，点击后不关闭
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(this);
		}
	}

	/**
	 * 不自动关闭的肯定按钮。
	 */
	@Override
	public final void onClick(View v) {
		positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
	}
}
