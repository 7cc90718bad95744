/*
 * Called when a pull-down or pull-up refresh starts.
 */
package com.cyvilia.baikexing.view;

/**
 * direction 为 TOP（下拉）或 BOTTOM（上拉），表示用户拉动的一端。
 */
public interface RefreshListener {
	void onRefresh(RefreshDirection direction);
}
