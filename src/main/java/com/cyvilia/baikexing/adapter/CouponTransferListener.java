/*
 * Sends the adapter's item info and the tapped coupon as one JSON string over the MessageBus with
 * code 264, with the first argument 1 in promote mode and 0 otherwise. A JSON error shows a long
 * toast instead of dispatching.
 */
package com.cyvilia.baikexing.adapter;

import android.view.View;
import android.widget.Toast;

import com.cyvilia.baikexing.task.MessageBus;
import com.cyvilia.baikexing.model.Coupon;

import org.json.JSONException;
import org.json.JSONObject;

final class CouponTransferListener implements View.OnClickListener {

	final CouponAdapter adapter;
	final Coupon coupon;

	CouponTransferListener(final CouponAdapter adapter, final Coupon coupon) {
		this.adapter = adapter;
		this.coupon = coupon;
	}

	@Override
	public final void onClick(View view) {
		
		JSONObject root = new JSONObject();

		try {
			// Throws if setItemInfo was never called on the adapter.
			root.put("itemInfo", adapter.itemInfo.toJsonObject());
			root.put("couponInfo", coupon.toJsonObject());
			
			String str = root.toString();

			MessageBus.getInstance().dispatch(
					264,
					adapter.promoteMode ? 1 : 0, 0, str);

		} catch (JSONException e) {
			Toast.makeText(adapter.context, "参数错误，无法转链", Toast.LENGTH_LONG)
					.show();
		}
	}
}
