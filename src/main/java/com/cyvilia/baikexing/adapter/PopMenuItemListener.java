/*
 * Forwards a row's menu choice, for the item it was built with, to the adapter's
 * ItemOptionListener; opening and closing the menu do nothing.
 */
package com.cyvilia.baikexing.adapter;

import com.cyvilia.baikexing.model.ManagedItem;
import com.cyvilia.baikexing.view.PopMenuListener;
import com.cyvilia.baikexing.view.PopMenuToggleButton;

final class PopMenuItemListener implements PopMenuListener
{
	final ManagedItem item;
	final MerchandiseAdapter adapter;
	PopMenuItemListener ( MerchandiseAdapter adapter, ManagedItem item )
	{
		this.adapter = adapter;
		this.item = item;
	}
	@Override
	public final void onPopMenuOpened ( PopMenuToggleButton button )
	{
		 
	}
	@Override
	public final void onPopMenuSelected ( PopMenuToggleButton button, int groupPosition, int itemPosition )
	{
		// Menu positions 0, 1 and 2 become operations 1, 2 and 3; groupPosition is not consulted.
		int operation = itemPosition + 1;
		if ( adapter.listener != null ) {
			adapter.listener.onItemOptionSelected ( item, operation );
		}
	}
	@Override
	public final void onPopMenuClosed ( PopMenuToggleButton button )
	{
		 
	}
	
}
