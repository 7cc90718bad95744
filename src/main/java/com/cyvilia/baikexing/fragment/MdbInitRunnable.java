package com.cyvilia.baikexing.fragment;

final class MdbInitRunnable implements Runnable {
	final MdbItemFragment fragment;
	MdbInitRunnable(MdbItemFragment f) {
		fragment = f;
	}
	
	@Override
	public final void run() {
		final long currentTime = System.currentTimeMillis();
		// Starts the first full load unless one was accepted within 6 seconds, replacing the list.
		// The spinner shows only while that load runs.
		if (currentTime - fragment.lastAccessTime >= 6000L) {
			fragment.refreshLayout.setRefreshing(true);
			fragment.loadingMore = false;
			fragment.dataSource.reload();
			fragment.lastAccessTime = currentTime;
		}
	}
}
