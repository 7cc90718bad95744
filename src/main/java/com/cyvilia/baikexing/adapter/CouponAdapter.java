/*
 * List adapter that shows Coupon rows, each with a description, remaining count, usage condition,
 * validity period and a transfer button, or only an expiry notice when the coupon is expired. The
 * item info and promote mode set here are read by CouponTransferListener when a row's button is
 * tapped, so setItemInfo must be called before any tap.
 */
package com.cyvilia.baikexing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.cyvilia.baikexing.R;
import com.cyvilia.baikexing.model.Coupon;
import com.cyvilia.baikexing.model.ItemInfo;

import java.util.ArrayList;
import java.util.List;

public final class CouponAdapter extends BaseAdapter {

	protected Context context = null;
	protected ItemInfo itemInfo = null;
	protected boolean promoteMode = false;
	/**
	 * Holds the caller's list itself: setCoupons stores the reference, so clear() empties that
	 * same list.
	 */
	protected List<Coupon> coupons ;

	public CouponAdapter(Context context) {

		super();
		this.context = context;
		this.coupons = new ArrayList<Coupon>();
	}

	public final void setItemInfo(ItemInfo itemInfo) {
		this.itemInfo = itemInfo;
	}

	public final void setPromoteMode(boolean promoteMode) {
		this.promoteMode = promoteMode;
	}

	public final synchronized void setCoupons(List<Coupon> couponList) {
		this.coupons = couponList;
		notifyDataSetChanged();
	}

	@Override
	public final int getCount() {
		return coupons.size();
	}

	@Override
	public final Object getItem(int position) {
		return coupons.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}


	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		
		CouponViewHolder viewHolder = null;
		
		// A recycled row already carries its CouponViewHolder as the tag, so the views are looked
		// up only once per inflated row.
		if(null == convertView){
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.coupon_list_item, parent,false);
			viewHolder = new CouponViewHolder();
			
			viewHolder.descView = (TextView) convertView
					.findViewById(R.id.tv_coupon_desc);
			viewHolder.expiredDescView = (TextView) convertView
					.findViewById(R.id.tv_coupon_desc_expired);
			viewHolder.countView = (TextView) convertView
					.findViewById(R.id.tv_coupon_count);
			viewHolder.usageView = (TextView) convertView
					.findViewById(R.id.tv_coupon_usage);
			viewHolder.periodView = (TextView) convertView
					.findViewById(R.id.tv_coupon_period);
			viewHolder.transferButton = (Button) convertView
					.findViewById(R.id.btn_transfer);

			convertView.setTag(viewHolder);
		}else{
			viewHolder = (CouponViewHolder)convertView.getTag();
		}
		

		
		Coupon coupon = coupons.get(position);

		// Every view's visibility is set on both branches because a recycled row may still show
		// the other state.
		if (coupon.expired) {
			viewHolder.expiredDescView.setText("优惠券不存在或已过期");
			
			viewHolder.expiredDescView.setVisibility(View.VISIBLE);
			viewHolder.descView.setVisibility(View.INVISIBLE);
			viewHolder.countView.setVisibility(View.INVISIBLE);
			viewHolder.usageView.setVisibility(View.INVISIBLE);
			viewHolder.periodView.setVisibility(View.INVISIBLE);
			// GONE rather than INVISIBLE, so an expired row reserves no space for the button.
			viewHolder.transferButton.setVisibility(View.GONE);

		} else {

			// The prefix marks hidden versus public coupons from coupon.hidden.
			String prefix = coupon.hidden ? "【隐】" :"【公】"; 
			/**
			 * 优惠券描述
			 */

			String desc = prefix + coupon.description;
			viewHolder.descView.setText(desc);

			// The total is remaining plus used: 3 left and 7 used shows 剩3张(共10张).
			viewHolder.countView.setText("剩" + coupon.restCount + "张" + "(共"
					+ (coupon.restCount + coupon.usedCount) + "张" + ")");

			/**
			 * 优惠券的使用条件（优惠券金额）
			 */

			viewHolder.usageView.setText(coupon.usage);
 
			/**
			 * 优惠券的有效期
			 */

			viewHolder.periodView.setText(coupon.period);

			viewHolder.expiredDescView.setVisibility(View.GONE);
			viewHolder.descView.setVisibility(View.VISIBLE);
			viewHolder.countView.setVisibility(View.VISIBLE);
			viewHolder.usageView.setVisibility(View.VISIBLE);
			viewHolder.periodView.setVisibility(View.VISIBLE);
			viewHolder.transferButton.setVisibility(View.VISIBLE);
			
			// A fresh listener on each bind ties the button to this row's current coupon, since
			// recycling reuses the same button.
			viewHolder.transferButton.setOnClickListener(new CouponTransferListener(this,coupon));

		}

		return convertView;
	}

	public final synchronized void clear() {
		coupons.clear();
		notifyDataSetChanged();
	}
}
