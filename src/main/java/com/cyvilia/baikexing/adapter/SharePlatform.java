/*
 * Drawable resource id and label of one share target.
 */
package com.cyvilia.baikexing.adapter;

public final class SharePlatform
{
	int iconRes;
	String name;
	public SharePlatform ( int iconRes, String name )
	{
		this.iconRes = iconRes;
		this.name = name;
	}
}
