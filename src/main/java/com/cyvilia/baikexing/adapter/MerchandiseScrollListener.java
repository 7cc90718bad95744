/*
 * Pauses image preloading while the list moves and resumes it once idle. When rows are appended
 * while the old last row is in view, it scrolls down a little so the new rows show.
 */
package com.cyvilia.baikexing.adapter;

import android.widget.AbsListView;

final class MerchandiseScrollListener implements AbsListView.OnScrollListener {

	final BaseMerchandiseAdapter adapter;
	protected int lastItemCount = 0;

	MerchandiseScrollListener(final BaseMerchandiseAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public final void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			adapter.imageLoader.pausePreload();
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			adapter.imageLoader.onScroll();
			adapter.imageLoader.resumePreload();
			break;
		}
	}

	@Override
	public final void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		adapter.refreshVisible();

		int deltaY = 0;
		
			
		if(visibleItemCount > 0 ){
			/**
			 * 滚动距离取可见item平均高度的2/3，新数据追加后用来向下滚动
			 */
			deltaY = adapter.listView.getHeight() * 2 / (visibleItemCount * 3);
		}

		int last = adapter.listView.getLastVisiblePosition();
		if (totalItemCount != lastItemCount) {

			// A lastItemCount of 0 skips the first fill, and the last visible row must be the old
			// final position.
			if (totalItemCount > lastItemCount && lastItemCount != 0
					&& last == (lastItemCount - 1)) {

				adapter.listView.post(new ScrollByRunnable(this,deltaY));
			}

			lastItemCount = totalItemCount;

		}
	}

}
