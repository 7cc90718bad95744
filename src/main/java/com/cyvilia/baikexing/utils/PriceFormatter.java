package com.cyvilia.baikexing.utils;

import com.cyvilia.baikexing.model.Coupon;

import java.math.BigDecimal;

public final class PriceFormatter {

    private PriceFormatter() {
    }

    /**
     * 分转为元的文本, 去掉末尾的 0: 2990 得 "29.9", 500 得 "5".
     */
    public static String format(int fen) {
        return BigDecimal.valueOf(fen, 2).stripTrailingZeros().toPlainString();
    }

    /**
     * {面额, 门槛}, 单位为分; 见 CouponUtils.getPrices.
     */
    public static int[] getValueAndCondition(Coupon coupon) {
        return CouponUtils.getPrices(coupon);
    }

    /**
     * 同 getValueAndCondition: 第 0 项为面额.
     */
    public static int[] getCouponValues(Coupon coupon) {
        return CouponUtils.getPrices(coupon);
    }
}
