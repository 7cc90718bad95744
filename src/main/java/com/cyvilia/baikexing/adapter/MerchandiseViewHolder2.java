package com.cyvilia.baikexing.adapter;

import android.view.View;
import android.widget.TextView;

/**
 * Views of one product row, found once per inflated row. footer0 shows only when the coupon value
 * is zero or less. footer1, footer2 and the divider show otherwise.
 */
public final class MerchandiseViewHolder2 extends BaseViewHolder {

	final MerchandiseAdapter2 adapter;
	protected MerchandiseViewHolder2(final MerchandiseAdapter2 adapter){
		this.adapter = adapter;
	}

	TextView nameView;							/** 商品的名称*/
	TextView finalPriceView; 					/** 券后价格*/
	TextView couponValueView;					/** 优惠券金额 */
	TextView commRateView;						/** 收益比 */
	TextView commissionView; 					/** 佣金金额 */
	TextView promoteButton;
	TextView  footer0View;	
	View footerDividerView;				/**Item的footer部分的分割线*/
	TextView  footer1View;						/** 优惠券剩余数量 */
	TextView  footer2View;						/** 优惠券已领取数量 */
	TextView footer3View;						/** 已出售的商品数量 */

}
