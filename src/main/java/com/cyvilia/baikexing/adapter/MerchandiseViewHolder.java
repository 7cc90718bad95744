/*
 * View cache for one merchandise row, kept as the row's tag so bindView can refill it;
 * footerTextView alternates with the divider, rest and used views.
 */
package com.cyvilia.baikexing.adapter;

import android.view.View;
import android.widget.TextView;

import com.cyvilia.baikexing.view.PopMenuToggleButton;

final class MerchandiseViewHolder extends BaseViewHolder
{
	TextView titleView;
	TextView priceView;
	TextView couponView;
	TextView commRateView;
	TextView commissionView;
	TextView shareButton;
	PopMenuToggleButton moreButton;
	
	TextView footerTextView;
	
	TextView footerRestView;
	View footerDivider;
	TextView footerUsedView;
	TextView salesView;
}
