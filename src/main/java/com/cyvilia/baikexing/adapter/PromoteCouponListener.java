/*
 * Yes handler for PromoteClickListener's dialog: dispatches code 272 with first argument 3 and the
 * owning listener's product id.
 */
package com.cyvilia.baikexing.adapter;

import android.content.DialogInterface;

import com.cyvilia.baikexing.task.MessageBus;

final class PromoteCouponListener implements DialogInterface.OnClickListener {

	final PromoteClickListener owner;
	final MessageBus dispatcher;
	
	PromoteCouponListener(final PromoteClickListener owner,final MessageBus dispatcher){
		
		this.owner = owner;
		this.dispatcher = dispatcher;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {

		dispatcher.dispatch(272, 3, 0, owner.product.productId);
	}

}
