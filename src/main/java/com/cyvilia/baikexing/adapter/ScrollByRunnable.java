/*
 * Scrolls the listener's list by a fixed pixel offset when run; MerchandiseScrollListener posts it
 * after rows are appended.
 */
package com.cyvilia.baikexing.adapter;

import android.annotation.TargetApi;
import android.os.Build;

final class ScrollByRunnable implements Runnable{

	final MerchandiseScrollListener owner;
	final int offset;
	
	ScrollByRunnable(final MerchandiseScrollListener owner,int offset){
		
		this.owner = owner;
		this.offset = offset;
	}
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public final void run ()
	{
		// scrollListBy exists only from KitKat, so older devices skip the scroll.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			owner.adapter.listView.scrollListBy (offset);
		}
	}
	
}
