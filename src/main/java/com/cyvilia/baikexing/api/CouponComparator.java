/*
 * Orders coupons by two flags: hidden before visible and, within the same visibility, unexpired
 * before expired; coupons equal on both flags compare as 0.
 */
package com.cyvilia.baikexing.api;

import com.cyvilia.baikexing.model.Coupon;

import java.util.Comparator;

// hidden coupons first, then those that have not expired
final class CouponComparator implements Comparator<Coupon> {

	@Override
	public int compare(Coupon c1, Coupon c2) {
		
		if (c1.hidden == c2.hidden) {
			if (c1.expired == c2.expired) {
				return 0;
			} else if (c1.expired) {
				return 1;
			} else {
				return -1;
			}
		}
		
		if (c1.hidden) {
			return -1;
		} else {
			return 1;
		}
	}

}
