/*
 * TabHost calls createTabContent per tab; each call returns a new blank View with zero minimum
 * size, and the tag is ignored.
 */
package com.cyvilia.baikexing.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * Gives the TabHost an empty content view; the ViewPager shows the pages.
 */
final class PagerTabContentFactory implements TabHost.TabContentFactory
{
	private final Context context;
	PagerTabContentFactory ( Context context )
	{
		this.context = context;
	}
	@Override
	public final View createTabContent ( String tag )
	{
		View v = new View ( context );
		v.setMinimumWidth ( 0 );
		v.setMinimumHeight ( 0 );
		return v;
	}
}
