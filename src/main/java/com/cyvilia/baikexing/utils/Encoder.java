/*
 * Reversibly encodes text as the Base64 form of its UTF-8 bytes and decodes it back, so a value
 * stored with encode must be read with decode, which uses the same charset and flag.
 */
package com.cyvilia.baikexing.utils;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * 本地保存的密码与设置所用的编码: UTF-8 字节的 Base64, 可逆.
 */
public final class Encoder {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private Encoder() {
    }

    public static String encode(String text) {
        // NO_WRAP keeps the output on one line with no trailing newline, and decode expects that
        // same form.
        return Base64.encodeToString(text.getBytes(UTF8), Base64.NO_WRAP);
    }

    /**
     * 空串解码为空串.
     */
    public static String decode(String text) {
        return new String(Base64.decode(text, Base64.NO_WRAP), UTF8);
    }
}
