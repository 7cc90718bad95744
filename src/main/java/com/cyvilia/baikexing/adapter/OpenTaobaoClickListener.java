/*
 * Opens the item's URL in a named app's detail activity when a row title is tapped, and only if
 * that app is installed.
 */
package com.cyvilia.baikexing.adapter;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.cyvilia.baikexing.model.ManagedItem;
import com.cyvilia.baikexing.utils.AppUtils;

final class OpenTaobaoClickListener implements View.OnClickListener
{
	final ManagedItem item;
	final MerchandiseAdapter adapter;
	OpenTaobaoClickListener ( MerchandiseAdapter adapter, ManagedItem item )
	{
		this.adapter = adapter;
		this.item = item;
	}
	@Override
	public final void onClick ( View v )
	{
		// Any launch failure, such as the named activity being absent, is swallowed so the tap
		// does nothing.
		try {
			if ( AppUtils.isInstalled ( adapter.context, "com.taobao.taobao" ) ) {
				     Intent intent = new Intent ();
				     intent.setAction ( Intent.ACTION_VIEW ) ;
				     intent.setData ( Uri.parse ( item.getItemUrl () ) );
				     // NEW_TASK lets startActivity work even when adapter.context is not an
				     // Activity.
				     intent.setFlags ( Intent.FLAG_ACTIVITY_NEW_TASK );
			         intent.setClassName ( "com.taobao.taobao", "com.taobao.tao.detail.activity.DetailActivity" );
			         adapter.context.startActivity ( intent );
			}
		}catch ( Exception e ) {}
	}
}
