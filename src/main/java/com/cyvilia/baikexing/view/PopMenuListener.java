/*
 * Callbacks from PopMenuToggleButton for opening, closing and choosing an item.
 */
package com.cyvilia.baikexing.view;

/**
 * 弹出菜单的打开、关闭和选择。oldPosition 为 -1 表示之前没有选中项。
 */
public interface PopMenuListener {
	void onPopMenuOpened(PopMenuToggleButton view);

	void onPopMenuClosed(PopMenuToggleButton view);

	/**
	 * Picking the already selected item again gives equal oldPosition and newPosition.
	 */
	void onPopMenuSelected(PopMenuToggleButton view, int oldPosition, int newPosition);
}
