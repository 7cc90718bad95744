/*
 * Keeps one pop menu open at a time and routes a new selection to the matching fragment query:
 * button 3 to status, button 1 to order and button 2 to category.
 */
package com.cyvilia.baikexing.fragment;

import com.cyvilia.baikexing.view.PopMenuListener;
import com.cyvilia.baikexing.view.PopMenuToggleButton;

final class MdbPopMenuListener implements PopMenuListener {
	final MdbItemFragment fragment;
	MdbPopMenuListener(MdbItemFragment f) {
		fragment = f;
	}
	
	@Override
	public final void onPopMenuOpened(PopMenuToggleButton view) {
		// Closing the previous menu first keeps at most one menu open.
		if (fragment.activeMenu != null) {
			fragment.activeMenu.closeMenu();
		}
		fragment.activeMenu = view;
	}

	@Override
	public final void onPopMenuClosed(PopMenuToggleButton view) {
		// Clears activeMenu only while the closing menu is still the recorded one, so a late close
		// cannot clear a newer menu.
		if (fragment.activeMenu == view) {
			fragment.activeMenu = null;
		}
	}

	@Override
	public final void onPopMenuSelected(PopMenuToggleButton view, int oldPosition,
			int newPosition) {
		// Re-picking the same position does nothing; otherwise the position passes unchanged as
		// the query value.
		if (oldPosition == newPosition) {
			return;
		}

		if (view == fragment.popMenuBtn3) {
			fragment.filterByStatus(newPosition);
		} else if (view == fragment.popMenuBtn1) {
			fragment.sortByOrder(newPosition);
		} else if (view == fragment.popMenuBtn2) {
			fragment.filterByCategory(newPosition);
		}
	}
}
