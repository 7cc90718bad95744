/*
 * Caches the six views of one coupon row so getView looks them up only once per inflated row.
 */
package com.cyvilia.baikexing.adapter;

import android.widget.Button;
import android.widget.TextView;

final class CouponViewHolder {
	TextView descView;	// 优惠券详情
	TextView expiredDescView;	//优惠券过期或不存在
	TextView countView;	// 优惠券剩余数量
	TextView usageView;	// 优惠券使用条件
	TextView periodView;	// 优惠券生效期限
	Button transferButton; // 提交转链的按钮
}
