/*
 * Plain field holder for one product row, filled once by createItemView and read by bindView on
 * every rebind.
 */
package com.cyvilia.baikexing.adapter;

import android.view.View;
import android.widget.TextView;

/**
 * Views of one product row, found once per inflated row. The footer text shows only when the coupon
 * value is zero or less. The rest and used counts and the divider show otherwise.
 */
public final class CloudMerchandiseViewHolder extends BaseViewHolder {

	TextView nameView;							/** 商品的名称*/
	TextView finalPriceView; 					/** 券后价格*/
	TextView couponValueView;					/** 优惠券金额 */
	TextView commRateView;						/** 收益比 */
	TextView commissionView; 					/** 佣金金额 */
	/**
	 * A TextView working as a button: bindView sets its label, enabled state and click listener.
	 */
	TextView promoteButton;
	/**
	 * bindView changes only its visibility, never its text, so its wording comes from the layout.
	 */
	TextView  footerTextView;	
	View footerDividerView;				/**Item的footer部分的分割线*/
	TextView  footerRestView;						/** 优惠券剩余数量 */
	TextView  footerUsedView;						/** 优惠券已领取数量 */
	TextView salesView;						/** 已出售的商品数量 */

}
