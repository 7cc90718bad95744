/*
 * Holds a one-element attribute array, R.attr.direction, for reading a custom styled attribute.
 */
package com.cyvilia.baikexing;

public final class StyleableIds{
	// 自定义属性资源ID
	public static final int[] styleableIds = {R.attr.direction};
}
