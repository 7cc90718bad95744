/*
 * Leaves search mode when the back button is tapped, by calling the fragment's resetSearch.
 */
package com.cyvilia.baikexing.fragment;

import android.view.View;

final class MdbBackClickListener implements View.OnClickListener {
	final MdbItemFragment fragment;
	MdbBackClickListener(MdbItemFragment f) {
		fragment = f;
	}
	
	@Override
	public final void onClick(View v) {
		fragment.resetSearch();
	}
}
