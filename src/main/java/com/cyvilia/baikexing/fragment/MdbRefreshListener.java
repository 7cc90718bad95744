/*
 * Turns a pull into a full reload from the top or a next-page load from the other end, and refuses
 * any pull within 6 seconds of the last accepted load.
 */
package com.cyvilia.baikexing.fragment;

import android.widget.Toast;

import com.cyvilia.baikexing.view.RefreshDirection;
import com.cyvilia.baikexing.view.RefreshListener;

final class MdbRefreshListener implements RefreshListener {
	final MdbItemFragment fragment;
	MdbRefreshListener(MdbItemFragment f) {
		fragment = f;
	}
	
	@Override
	public final void onRefresh(final RefreshDirection direction) {
		boolean startedRefreshing = false;
		final long currentTime = System.currentTimeMillis();
		// at most one refresh every 6 seconds
		if (currentTime - fragment.lastAccessTime >= 6000L) {
			// loadingMore is set before each request so onSynced replaces the list on a top reload
			// and appends on a next page. Example: if the last accepted load was at 10000 ms, a
			// pull at 14000 ms is only 4000 ms later and is refused.
			if (direction == RefreshDirection.TOP) {
				// 重新加载
				fragment.loadingMore = false;
				fragment.dataSource.reload();
			} else {
				// 加载下一页
				fragment.loadingMore = true;
				fragment.dataSource.loadNextPage();
			}
			fragment.lastAccessTime = currentTime;
			startedRefreshing = true;
		}

		if (!startedRefreshing) {
			Toast.makeText(fragment.context, "别刷这么快啊，亲~", Toast.LENGTH_SHORT)
					.show();
			// Clears the spinner shown for the gesture, since no load will end it through
			// onSynced.
			fragment.refreshLayout.setRefreshing(false);
		}
	}
}
