/*
 * Keeps one pop menu open at a time and turns a new selection into a sort or category reload.
 */
package com.cyvilia.baikexing.fragment;

import com.cyvilia.baikexing.view.PopMenuListener;
import com.cyvilia.baikexing.view.PopMenuToggleButton;

final class CdbPopMenuListener implements PopMenuListener {
	final CdbItemFragment fragment;
	CdbPopMenuListener(CdbItemFragment f) {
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
		// Positions pass through unchanged; for example, the third sort label gives
		// sortByOrder(2).
		if (oldPosition == newPosition) {
			return;
		}

		if (view == fragment.popMenuBtn2) {
			fragment.sortByOrder(newPosition);
		} else if (view == fragment.popMenuBtn3) {
			fragment.filterByCategory(newPosition);
		}
	}
}
