/*
 * Keeps a TabHost and a ViewPager in step: the constructor makes this object the pager's adapter,
 * the tab-change listener and a page-change listener. A tab click moves the pager to the same
 * index and a swipe selects the matching tab, so addTab must pair tab i with fragment i.
 */
package com.cyvilia.baikexing.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.cyvilia.baikexing.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public final class TabPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener
{
	private Context context;
	private TabHost tabHost;
	private ViewPager viewPager;
	private List<BaseFragment> fragments;
	
	public TabPagerAdapter ( Context context, FragmentManager fm, TabHost tabHost, ViewPager pager )
	{
		super ( fm );
		this.context = context;
		this.tabHost = tabHost;
		this.viewPager = pager;
		fragments = new ArrayList<BaseFragment> ();
		
		viewPager.setAdapter ( this );
		tabHost.setOnTabChangedListener ( this );
		viewPager.addOnPageChangeListener ( this );
	}
	@Override
	public final Fragment getItem ( int position )
	{
		return fragments.get ( position );
	}
	@Override
	public final int getCount ()
	{
		return fragments == null ? 0 : fragments.size ();
	}
	public final void setPageListener ( PageScrollListener listener )
	{
		this.pageListener = listener;
	}
	public final void addTab ( TabHost.TabSpec tabSpec, BaseFragment fragment )
	{
		// Each tab gets a PagerTabContentFactory as content, and its fragment is appended at the
		// same index as the new tab.
		tabSpec.setContent ( new PagerTabContentFactory ( context ) );
		fragments.add ( fragment  );
		tabHost.addTab ( tabSpec );
		notifyDataSetChanged ();
	}
	@Override
	public final void onTabChanged ( String tabId )
	{
        // Coming from onPageSelected the pager is already on this index, so setCurrentItem fires
        // nothing more; after a tab click, the resulting onPageSelected sets the tab already
        // current, which TabHost ignores.
        int position = tabHost.getCurrentTab ();
        viewPager.setCurrentItem ( position );
    }
	@Override
	public final void onPageScrollStateChanged ( int state )
	{
		 
	}
	private boolean scrollReported = false;
	@Override
	public final void onPageScrolled ( int position, float positionOffset, int positionOffsetPixels )
	{
		// Sets the flag the first time page 0 rests at offset zero while a listener is set;
		// nothing clears it, so this happens once per adapter.
		if ( position == 0 && positionOffset == 0F && !scrollReported && pageListener != null ) {
			scrollReported = true;
		}
	}
	@Override
	public final void onPageSelected ( int position )
	{
		TabWidget widget = tabHost.getTabWidget ();
		// Blocking descendant focus during setCurrentTab stops the tab widget from taking focus
		// from the page; the previous setting is restored after.
		int oldFocusability = widget.getDescendantFocusability ();
	    widget.setDescendantFocusability ( ViewGroup.FOCUS_BLOCK_DESCENDANTS );
	    tabHost.setCurrentTab ( position );
	    widget.setDescendantFocusability ( oldFocusability );
	}
	private PageScrollListener pageListener;
}
