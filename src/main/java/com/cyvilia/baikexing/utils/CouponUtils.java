/*
 * Converts a coupon's whole-yuan face value and spending threshold to cents by multiplying each by
 * 100.
 */
package com.cyvilia.baikexing.utils;

import com.cyvilia.baikexing.model.Coupon;

public final class CouponUtils {

    private CouponUtils() {
    }

    /**
     * 优惠券的面额与使用门槛, 单位为分: {面额, 门槛}. 券页面上是整数元, 例如满 199 元减 10 元得
     * {1000, 19900}.
     */
    public static int[] getPrices(Coupon coupon) {
        return new int[] { coupon.denomination * 100, coupon.condition * 100 };
    }
}
