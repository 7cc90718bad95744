package com.cyvilia.baikexing.fragment;

final class MdbInitRunnable implements Runnable {
	final MdbItemFragment fragment;
	MdbInitRunnable(MdbItemFragment f) {
		fragment = f;
	}
	
	@Override
	public final void run() {
		fragment.refreshLayout.setRefreshing(true);

		final long currentTime = System.currentTimeMillis();
		// Starts the first full load unless one was accepted within 6 seconds, replacing the list.
		if (currentTime - fragment.lastAccessTime >= 6000L) {
			fragment.loadingMore = false;
			fragment.dataSource.save();
			fragment.lastAccessTime = currentTime;
		}
	}
}
