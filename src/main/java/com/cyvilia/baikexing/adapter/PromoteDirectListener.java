/*
 * No handler for PromoteClickListener's dialog: dispatches code 265 with the product's string
 * form, the same message sent when no confirmation is needed.
 */
package com.cyvilia.baikexing.adapter;

import android.content.DialogInterface;

import com.cyvilia.baikexing.task.MessageBus;

final class PromoteDirectListener implements DialogInterface.OnClickListener {

	final PromoteClickListener owner;
	final MessageBus dispatcher;
	
	PromoteDirectListener(final PromoteClickListener owner,final MessageBus dispatcher){
		
		this.owner = owner;
		this.dispatcher = dispatcher;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {

		dispatcher.dispatch(265, 0, 0,
				owner.product.toString());
	}

}
