/*
 * Delegates URL matching to RegexUtils.match, so matching ignores case and must cover the whole
 * URL.
 */
package com.cyvilia.baikexing.utils;

public final class UrlUtils {

    private UrlUtils() {
    }

    /**
     * 链接整个匹配 pattern 时返回链接, 否则 (包括链接为 null) 返回 null.
     */
    public static String match(String pattern, String url) {
        return RegexUtils.match(pattern, url);
    }
}
