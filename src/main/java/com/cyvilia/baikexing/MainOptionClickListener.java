/*
 * Dialog button handler that opens MainActivity's task web view for the option value fixed at
 * construction, ignoring which button fired.
 */
package com.cyvilia.baikexing;

import android.content.DialogInterface;

final class MainOptionClickListener implements DialogInterface.OnClickListener {
	final MainActivity activity;
	final int option;

	MainOptionClickListener(MainActivity mainActivity, int selectedOption) {
		activity = mainActivity;
		option = selectedOption;
	}

	@Override
	public  final void onClick(DialogInterface dialog, int which) {
		activity.openTaskWebView(option);
	}
}
