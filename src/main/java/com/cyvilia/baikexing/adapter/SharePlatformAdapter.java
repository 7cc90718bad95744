/*
 * Adapter over four fixed share targets, each an icon and a label, added in the constructor; the
 * list is private and only filled there, so positions never change.
 */
package com.cyvilia.baikexing.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvilia.baikexing.ApplicationImpl;
import com.cyvilia.baikexing.R;

import java.util.ArrayList;
import java.util.List;

public final class SharePlatformAdapter extends BaseAdapter
{
	private List<SharePlatform> platforms = new ArrayList<SharePlatform> ( 4 );
	public SharePlatformAdapter ()
	{
		platforms.add ( new SharePlatform ( R.drawable.share_qq, "QQ" ) );
		platforms.add ( new SharePlatform ( R.drawable.share_qzone, "QQ空间" ) );
		platforms.add ( new SharePlatform ( R.drawable.share_wechat, "微信" ) );
		platforms.add ( new SharePlatform ( R.drawable.share_wxcircle, "微信朋友圈" ) );
	}
	
	@Override
	public final int getCount ()
	{
		
		return platforms.size ();
	}
	
	@Override
	public final Object getItem ( int position )
	{
		
		return platforms.get ( position );
	}
	
	@Override
	public final long getItemId ( int position )
	{
		
		// The position serves as a stable id because the list never changes.
		return position;
	}
	
	@Override
	public final View getView ( int position, View convertView, ViewGroup parent )
	{
		
		// A new row is inflated with the application context and gets a fresh holder as its tag,
		// while a recycled row reuses the holder from its tag. Icon and name are set on every
		// call, so a reused row shows the current target.
		PlatformViewHolder holder;
		View view = convertView;
		if ( view == null ) {
			LayoutInflater inflater = LayoutInflater.from ( ApplicationImpl.getAppContext () );
			view = inflater.inflate ( R.layout.share_platform_item, parent, false );
			holder = new PlatformViewHolder ();
			holder.iconView = (ImageView) view.findViewById ( R.id.iv_icon );
			holder.nameView = (TextView) view.findViewById ( R.id.tv_platform );
			view.setTag ( holder );
		}else {
			holder = (PlatformViewHolder) view.getTag ();
		}
		SharePlatform item = platforms.get ( position );
		holder.iconView.setImageResource ( item.iconRes );
		holder.nameView.setText ( item.name );
		return view;
	}
	
}
