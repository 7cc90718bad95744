/*
 * Case-insensitive regex helpers that report null for null text or no match, plus plain prefix,
 * suffix and delimiter slicing; every call compiles its pattern afresh.
 */
package com.cyvilia.baikexing.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 正则工具. 与其他地方编译服务器下发的表达式一样不区分大小写; 文本为 null 或没有匹配时返回 null.
 */
public final class RegexUtils {

    private RegexUtils() {
    }

    private static Matcher matcher(String regex, String text) {
        // No caching: the pattern is compiled on every call, and an invalid expression throws
        // PatternSyntaxException.
        return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(text);
    }

    /**
     * 整个文本匹配时返回文本本身.
     */
    public static String match(String regex, String text) {
        if (text == null) return null;
        // matches() requires the whole text to match, so "abc" against "b" gives null.
        return matcher(regex, text).matches() ? text : null;
    }

    /**
     * 第一处匹配的文本.
     */
    public static String findFirst(String regex, String text) {
        if (text == null) return null;
        Matcher m = matcher(regex, text);
        return m.find() ? m.group() : null;
    }

    /**
     * 每一处匹配各取一项: 有分组时取第 1 组, 否则取整个匹配.
     */
    public static List<String> findAll(String regex, String text) {
        if (text == null) return null;
        Matcher m = matcher(regex, text);
        List<String> list = new ArrayList<String>();
        while (m.find()) {
            // group(1) is null when that group took no part in a match, so the list can contain
            // null items.
            list.add(m.groupCount() > 0 ? m.group(1) : m.group());
        }
        // An empty result is reported as null rather than an empty list, so callers must check for
        // null.
        return list.isEmpty() ? null : list;
    }

    /**
     * 第一处匹配的各个分组 (第 1 组起).
     */
    public static List<String> findGroups(String regex, String text) {
        if (text == null) return null;
        Matcher m = matcher(regex, text);
        if (!m.find()) return null;
        // With a match but no groups in the pattern this yields an empty list, not null.
        List<String> list = new ArrayList<String>(m.groupCount());
        for (int i = 1; i <= m.groupCount(); i++) {
            list.add(m.group(i));
        }
        return list;
    }

    /**
     * 去掉首尾的包裹, 例如 unwrap("cb({...})", "cb(", ")") 得 "{...}"; 不是这样包裹的文本原样返回.
     */
    public static String unwrap(String text, String prefix, String suffix) {
        // The length check rejects overlapping prefix and suffix, e.g. text "ab", prefix "ab",
        // suffix "b" is returned unchanged instead of making substring(2, 1) throw.
        if (text != null && text.length() >= prefix.length() + suffix.length()
                && text.startsWith(prefix) && text.endsWith(suffix)) {
            return text.substring(prefix.length(), text.length() - suffix.length());
        }
        return text;
    }

    /**
     * open 第一次出现之后到其后第一个 close 之间的文本; 找不到时为 null.
     */
    public static String substringBetween(String text, String open, String close) {
        if (text == null) return null;
        int start = text.indexOf(open);
        if (start < 0) return null;
        // Searching for close starts after open, so "a[b]c" with "[" and "]" gives "b", and "[]"
        // gives the empty string.
        start += open.length();
        int end = text.indexOf(close, start);
        return end < 0 ? null : text.substring(start, end);
    }
}
