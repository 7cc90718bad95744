/*
 * Wraps an AlertDialog created once in the constructor; message and buttons are set on that
 * instance and show displays it, with button texts resolved from resource ids through the dialog's
 * context.
 */
package com.cyvilia.baikexing.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 确认对话框：一段消息，“是”“否”两个按钮，点击任一按钮后关闭。
 */
public final class ConfirmDialog {
	private final AlertDialog dialog;

	public ConfirmDialog(Context context) {
		// create() builds the dialog without showing it, so message and buttons can be set before
		// show.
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
		// The AlertDialog closes itself after the listener runs, and the button text is loaded
		// from the dialog's context.
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, dialog.getContext().getText(textId),
				listener);
	}

	public final void setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, dialog.getContext().getText(textId),
				listener);
	}

	public final void show() {
		dialog.show();
	}
}
