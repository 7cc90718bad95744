package com.cyvilia.baikexing.fragment;

import android.content.DialogInterface;

import com.cyvilia.baikexing.task.MessageBus;

/**
 * couponId holds the item id passed from onItemOptionSelected. It is dispatched as the message
 * payload when the user confirms.
 */
final class MdbCouponExpiredListener implements DialogInterface.OnClickListener {
	final MdbItemFragment fragment;
	final String couponId;
	MdbCouponExpiredListener(MdbItemFragment f, String couponId) {
		fragment = f;
		this.couponId = couponId;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		MessageBus.getInstance().dispatch(272, 1, 0,
				couponId);
	}
}
