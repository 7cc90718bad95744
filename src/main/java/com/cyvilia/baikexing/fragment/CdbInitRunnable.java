package com.cyvilia.baikexing.fragment;

final class CdbInitRunnable implements Runnable {
	final CdbItemFragment fragment;
	CdbInitRunnable(CdbItemFragment f) {
		fragment = f;
	}
	
	@Override
	public final void run() {
		if (fragment.currentTab < 0 || fragment.currentTab > 1)
			return;
		final long currentTime = System.currentTimeMillis();
		// Starts the first full load unless one was accepted within 6 seconds. loadingMore is
		// false, so results replace the list. The spinner shows only while that load runs.
		if (currentTime - fragment.lastAccessTime >= 6000L) {
			fragment.refreshLayout.setRefreshing(true);
			fragment.loadingMore = false;
			fragment.dataSources[fragment.currentTab].reload();
			fragment.lastAccessTime = currentTime;
		}
	}
}
