/*
 * Receives search submissions and clear requests from SearchBoxView.
 */
package com.cyvilia.baikexing.view;

public interface SearchBoxListener {
	/**
	 * 点击搜索或输入法的搜索键，keywords 为去掉首尾空白的输入。
	 */
	void onSearchSubmit(String keywords);

	/**
	 * 点击清除按钮。
	 */
	void clearSearchText();
}
