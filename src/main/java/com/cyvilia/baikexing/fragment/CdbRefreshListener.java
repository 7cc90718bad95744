/*
 * Decides what a pull does: a top pull reloads the current loader, and a pull from the other end
 * asks it for the next page. Any pull within 6 seconds of the last accepted load is refused with a
 * toast.
 */
package com.cyvilia.baikexing.fragment;

import android.widget.Toast;

import com.cyvilia.baikexing.view.RefreshDirection;
import com.cyvilia.baikexing.view.RefreshListener;

final class CdbRefreshListener implements RefreshListener {
	final CdbItemFragment fragment;
	CdbRefreshListener(CdbItemFragment f) {
		fragment = f;
	}
	
	@Override
	public final void onRefresh(final RefreshDirection direction) {
		boolean startedRefreshing = false;
		// The tab check comes before the time check, so an invalid tab also falls through to the
		// refusal toast.
		if (fragment.currentTab >= 0 && fragment.currentTab <= 1) {
			final long currentTime = System.currentTimeMillis();
			// at most one refresh every 6 seconds
			if (currentTime - fragment.lastAccessTime >= 6000L) {
				if (direction == RefreshDirection.TOP) {
					// loadingMore is set before the request, so onSynced replaces the list on a
					// reload and appends on a next page.
					fragment.loadingMore = false;
					// 重新加载
					fragment.dataSources[fragment.currentTab].reload();
				} else {
					fragment.loadingMore = true;
					// 加载下一页
					fragment.dataSources[fragment.currentTab].loadNextPage();
				}
				fragment.lastAccessTime = currentTime;
				startedRefreshing = true;
			}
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
