/*
 * Shows each string of a list as a centred text row built in code; setItems keeps the caller's
 * list by reference and refreshes.
 */
package com.cyvilia.baikexing.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvilia.baikexing.R;

import java.util.ArrayList;
import java.util.List;

public final class StringListAdapter extends BaseAdapter
{
	private List<String> items = new ArrayList<String> ();
	private Context context;
	public StringListAdapter ( Context context )
	{
		this.context = context;
	}
	public final void setItems ( List<String> items )
	{
		// The list is not copied, so later changes to it show only after another
		// notifyDataSetChanged.
		this.items = items;
		notifyDataSetChanged ();
	}
	@Override
	public final int getCount ()
	{
		return items.size ();
	}
	@Override
	public final Object getItem ( int position )
	{
		return items.get ( position );
	}
	@Override
	public final long getItemId ( int position )
	{
		return position;
	}
	@Override
	public final View getView ( int position, View convertView, ViewGroup parent )
	{
		
		View view = convertView;
		// Styling is applied only when a TextView is created; padding is in pixels and the text
		// size is 13 sp. Text is set on every call so reused rows show their new string.
		if ( view == null ) {
			TextView tv = new TextView ( context );
			view = tv;
			tv.setBackgroundColor ( Color.TRANSPARENT );
			tv.setTextColor ( context.getResources ().getColor ( R.color.main_color ) );
			tv.setGravity ( Gravity.CENTER );
			tv.setPadding ( 15, 20, 15, 20 );
			tv.setTextSize ( TypedValue.COMPLEX_UNIT_SP, 13 );
		}
		TextView tv = (TextView) view;
		String text = items.get ( position );
		tv.setText ( text );
		return view;
	}
	
}
