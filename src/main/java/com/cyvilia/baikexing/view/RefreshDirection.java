/*
 * Which ends may refresh; the TOP, BOTTOM, BOTH order matches the layout values 0, 1, 2 read by
 * SwipyRefreshLayout.
 */
package com.cyvilia.baikexing.view;

/**
 * 允许的刷新方向：TOP 下拉重新加载，BOTTOM 上拉加载下一页，BOTH 两者皆可。
 */
public enum RefreshDirection {
	TOP, BOTTOM, BOTH
}
