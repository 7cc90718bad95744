/*
 * Keeps a fixed reference to one WebViewActivity, given at construction.
 */
package com.cyvilia.baikexing;

final class ActivityHolder
{
	final WebViewActivity activity;
	ActivityHolder ( WebViewActivity activity )
	{
		this.activity = activity;
	}
}
