/*
 * Leaves search mode when the back button is tapped, by calling the fragment's resetSearch.
 */
package com.cyvilia.baikexing.fragment;

import android.view.View;

final class CdbBackClickListener implements View.OnClickListener {
	final CdbItemFragment fragment;
	CdbBackClickListener(CdbItemFragment f) {
		fragment = f;
	}
	
	@Override
	public final void onClick(View v) {
		fragment.resetSearch();
	}
}
