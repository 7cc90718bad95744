package com.cyvilia.baikexing.fragment;

import android.content.DialogInterface;

import com.cyvilia.baikexing.task.MessageBus;

/**
 * The item id from onItemOptionSelected is dispatched as the message payload when the user
 * confirms.
 */
final class MdbCouponExpiredListener implements DialogInterface.OnClickListener {
	final String itemId;
	MdbCouponExpiredListener(String itemId) {
		this.itemId = itemId;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		MessageBus.getInstance().dispatch(272, 1, 0,
				itemId);
	}
}
