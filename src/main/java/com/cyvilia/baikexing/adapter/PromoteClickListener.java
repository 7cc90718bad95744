/*
 * On a product tap, dispatches code 265 with the product's string form right away when its coupon
 * has both a remaining count and a value. Otherwise a ConfirmDialog asks first, where No
 * dispatches that same message and Yes dispatches code 272 with the product id.
 */
package com.cyvilia.baikexing.adapter;

import android.view.View;

import com.cyvilia.baikexing.R;
import com.cyvilia.baikexing.task.MessageBus;
import com.cyvilia.baikexing.model.Product;
import com.cyvilia.baikexing.view.ConfirmDialog;

final class PromoteClickListener implements View.OnClickListener {

	final BaseMerchandiseAdapter adapter;
	final Product product;

	PromoteClickListener(final BaseMerchandiseAdapter adapter,final Product product){
		
		this.adapter = adapter;
		this.product = product;
	}
	
	@Override
	public final void onClick(View view) {
		
		MessageBus dispatcher = MessageBus.getInstance();
		// Either field being zero is enough to ask.
		if(product.couponRestCount == 0 || product.couponValue == 0){

			ConfirmDialog dialog  = new ConfirmDialog(adapter.context);
			dialog.setMessage(R.string.user_confirm_query_coupon_before_promote);
			dialog.setNegativeButton(R.string.btn_txt_no, new PromoteDirectListener(this,dispatcher));
			dialog.setPositiveButton(R.string.btn_txt_yes, true, new PromoteCouponListener(this,dispatcher));
			dialog.show();

		}else{
			
			/**
			 * 优惠券还有余额，放行无须询问
			 */
			dispatcher.dispatch(265, 0, 0,
					product.toString());
		}

	}

}
