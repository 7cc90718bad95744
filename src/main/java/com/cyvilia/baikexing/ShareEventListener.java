/*
 * Selection observer registered by ShareActivity; it ignores every selection change and keeps only
 * the activity reference.
 */
package com.cyvilia.baikexing;

import com.cyvilia.baikexing.media.DataObserver;

final class ShareEventListener implements DataObserver {
	final ShareActivity activity;

	ShareEventListener(ShareActivity shareActivity) {
		this.activity = shareActivity;
	}

	@Override
	public final void onSelectionChanged(String eventName, boolean enabled) {
	}
}
