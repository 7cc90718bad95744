/*
 * Turns an amount in fen into yuan text with no trailing zeros.
 */
package com.cyvilia.baikexing.utils;

import java.math.BigDecimal;

public final class PriceFormatter {

    private PriceFormatter() {
    }

    /**
     * 分转为元的文本, 去掉末尾的 0: 2990 得 "29.9", 500 得 "5".
     */
    public static String format(int fen) {
        // valueOf(fen, 2) moves the decimal point exactly, and toPlainString avoids exponent
        // notation after stripping, e.g. 1000 gives "10" rather than "1E+1".
        return BigDecimal.valueOf(fen, 2).stripTrailingZeros().toPlainString();
    }
}
