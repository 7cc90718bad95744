/*
 * For an expired item's button, posts the product id to the MessageBus singleton with the fixed
 * codes 272, 2 and 0; handling happens wherever that message is consumed.
 */
package com.cyvilia.baikexing.adapter;

import android.view.View;

import com.cyvilia.baikexing.task.MessageBus;
import com.cyvilia.baikexing.model.ManagedItem;

final class QueryCouponClickListener implements View.OnClickListener
{
	final ManagedItem item;
	final MerchandiseAdapter adapter;
	QueryCouponClickListener ( MerchandiseAdapter adapter, ManagedItem item )
	{
		this.adapter = adapter;
		this.item = item;
	}
	@Override
	public final void onClick ( View v )
	{
		MessageBus.getInstance().dispatch ( 272, 2, 0, item.productId );
	}
}
