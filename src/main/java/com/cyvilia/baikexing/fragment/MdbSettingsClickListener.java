/*
 * Opens SettingsActivity from the settings button, using the fragment's context to build the
 * intent.
 */
package com.cyvilia.baikexing.fragment;

import android.content.Intent;
import android.view.View;

import com.cyvilia.baikexing.SettingsActivity;

final class MdbSettingsClickListener implements View.OnClickListener {
	final MdbItemFragment fragment;
	MdbSettingsClickListener(MdbItemFragment f) {
		fragment = f;
	}
	
	@Override
	public final void onClick(View v) {
		Intent intent = new Intent(fragment.context, SettingsActivity.class);
		fragment.startActivity(intent);
	}
}
