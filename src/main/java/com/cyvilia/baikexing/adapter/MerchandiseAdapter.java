/*
 * Binds managed items to list rows: createItemView inflates a row and stores its child views in a
 * MerchandiseViewHolder tag, and bindView fills that holder from items at a position. Each bind
 * attaches new click and menu listeners that hold that row's item, so a recycled row acts on the
 * item bound last. Menu choices reach the ItemOptionListener through PopMenuItemListener. The
 * remove and set methods change items in memory by product id and refresh only when something
 * matched.
 */
package com.cyvilia.baikexing.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvilia.baikexing.R;
import com.cyvilia.baikexing.media.ImageItem;
import com.cyvilia.baikexing.model.ManagedItem;
import com.cyvilia.baikexing.model.Product;
import com.cyvilia.baikexing.view.PopMenuToggleButton;

import java.util.ArrayList;
import java.util.List;

public final class MerchandiseAdapter extends BaseMerchandiseAdapter
{
	/**
	 * Read by PopMenuItemListener at selection time; while null, menu choices are dropped.
	 */
	ItemOptionListener listener = null;
	public MerchandiseAdapter ( Context context, ListView listView )
	{
		super ( context, listView );
	}
	public final void setListener ( ItemOptionListener listener )
	{
		this.listener = listener;
	}
	@Override
	protected final View createItemView ( ViewGroup parent )
	{
		
		LayoutInflater inflater = LayoutInflater.from ( context );
		View view = inflater.inflate ( R.layout.cloud_merchandise_item_of_mine, parent, false );
		
		MerchandiseViewHolder holder = new MerchandiseViewHolder ();
		holder.titleView = (TextView) view.findViewById ( R.id.tv_name );
		holder.priceView = (TextView) view.findViewById ( R.id.tv_final_price );
		holder.couponView = (TextView) view.findViewById ( R.id.tv_coupon_value );
		holder.commRateView = (TextView) view.findViewById ( R.id.tv_comm_rate );
		holder.commissionView = (TextView) view.findViewById ( R.id.tv_commission_value );
		holder.shareButton = (TextView) view.findViewById ( R.id.btn_share );
		holder.moreButton = (PopMenuToggleButton) view.findViewById ( R.id.btn_more_op );
		
		holder.footerTextView = (TextView) view.findViewById ( R.id.tv_foot_0 );
		holder.footerDivider = view.findViewById ( R.id.footer_divider_1 );
		holder.footerRestView = (TextView) view.findViewById ( R.id.tv_foot_1 );
		holder.footerUsedView = (TextView) view.findViewById ( R.id.tv_foot_2 );
		holder.salesView = (TextView) view.findViewById ( R.id.tv_foot_3 );
		
		// The menu button is set up once per inflated row; bindView only replaces its entries and
		// listener.
		holder.moreButton.init ();
		holder.moreButton.applyDefaults ();
		holder.moreButton.bindToggle ();
		holder.imageHolder = new CoverViewHolder ( view );
		holder.imageHolder.setCallback ( this );
		view.setTag ( holder );
		return view;
	}
	@Override
	protected final void bindView ( View view, int pos )
	{
		
		MerchandiseViewHolder holder = (MerchandiseViewHolder) view.getTag ();
		ManagedItem item = (ManagedItem) items.get ( pos );
		Resources resources = context.getResources ();
		
		// Only exactly 1 gets the pinned title format; setTopStatus stores only 0 or 1, so this
		// agrees with the menu's nonzero test for values set there.
		if ( item.isTop == 1 ) {
			holder.titleView.setText ( Html.fromHtml ( resources.getString ( R.string.fmt_top_title, item.title ) ) );
		}else {
			holder.titleView.setText ( item.title );
		}
		holder.priceView.setText ( Html.fromHtml ( resources.getString ( R.string.fmt_final_price, item.getPriceAfterCoupon () ) ) );
		holder.couponView.setText ( resources.getString ( R.string.fmt_coupon_value, item.couponValue / 100 ) );
		holder.commRateView.setText ( resources.getString ( R.string.fmt_comm_rate, item.getCampaignTypeName (), item.getRatePercent () ) );
		// Dividing by 100F keeps the fraction, e.g. a commission of 1234 is passed to the format
		// as 12.34.
		holder.commissionView.setText ( Html.fromHtml ( resources.getString ( R.string.fmt_commission, item.commission / 100F ) ) );
		
		// Both branches set all four footer views because a recycled row may still show the other
		// layout.
		if ( item.couponValue <= 0 || item.isExpired != 0 ) {//未设置券   或 优惠券过期
			holder.footerTextView.setVisibility ( View.VISIBLE );
			holder.footerRestView.setVisibility ( View.GONE );
			holder.footerDivider.setVisibility ( View.GONE );
			holder.footerUsedView.setVisibility ( View.GONE );
		}else {
			holder.footerTextView.setVisibility ( View.GONE );
			holder.footerRestView.setVisibility ( View.VISIBLE );
			holder.footerDivider.setVisibility ( View.VISIBLE );
			holder.footerUsedView.setVisibility ( View.VISIBLE );
			holder.footerRestView.setText ( resources.getString ( R.string.fmt_c_rest, item.couponRestCount ) );
			holder.footerUsedView.setText ( resources.getString ( R.string.fmt_c_used, item.couponUsedCount ) );
		}
		
		holder.salesView.setText ( resources.getString ( R.string.fmt_sales, item.sales ) );
		holder.titleView.setOnClickListener ( new OpenTaobaoClickListener ( this, item ) );
		((CoverViewHolder) holder.imageHolder ).setCoverVisible ( item.isOnline == 0 );
		
		boolean isExpired = item.isExpired != 0;
		// An expired item's share button becomes a coupon-query button; text, background and
		// listener are reset on every bind because rows are recycled.
		if ( isExpired ) {
			holder.shareButton.setText ( R.string.btn_txt_op_query_coupon );
			holder.shareButton.setBackgroundResource ( R.drawable.main_grep_button_bg  );
			holder.shareButton.setOnClickListener ( new QueryCouponClickListener ( this, item ) );
		}else {
			holder.shareButton.setText ( R.string.btn_txt_op_share );
			holder.shareButton.setBackgroundResource ( R.drawable.main_button_bg  );
			holder.shareButton.setOnClickListener ( new ShareClickListener ( this, item ) );
		}
		
		// Menu order is fixed: pin entry, shelf entry, delete. PopMenuItemListener adds one to the
		// position, so for an item with isTop 1 and isOnline 0 the entries unpin, put on shelf and
		// delete arrive as operations 1, 2 and 3.
		List<String> menuItems = new ArrayList<String> ( 3 );
		if ( item.isTop != 0 ) {
			menuItems.add ( "取消置顶" );
		}else {
			menuItems.add ( "置顶" );
		}
		if ( item.isOnline != 0 ) {
			menuItems.add ( "下架" );
		}else {
			menuItems.add ( "上架" );
		}
		menuItems.add ( "删除" );
		
		holder.moreButton.setMenuItems ( menuItems );
		holder.moreButton.setPopMenuListener ( new PopMenuItemListener ( this, item ) );
	}
	/**
	 * For each id, removes the first product in items and the first image in models whose id
	 * matches ignoring case, then refreshes once if anything went; null or empty input does
	 * nothing.
	 */
	public final void removeByIds ( String[] itemIds )
	{
		if ( itemIds == null || itemIds.length <= 0 ) {
			return;
		}
		boolean found = false;
		for ( String itemId : itemIds ) {
			for ( Product p : items ) {
				if ( p.productId.equalsIgnoreCase ( itemId ) ) {
					items.remove ( p );
					found = true;
					// Leaving the loop right after remove keeps the for-each iterator from going
					// on over the changed list.
					break;
				}
			}
			for ( ImageItem item : models ) {
				if ( item.itemId.equalsIgnoreCase ( itemId ) ) {
					models.remove ( item );
					found = true;
					break;
				}
			}
		}
		if ( found ) {
			notifyDataSetChanged ();
		}
		
	}
	/**
	 * Sets isOnline on the first product matching each id; any nonzero shelfState is stored as 1.
	 * Every item is cast to ManagedItem, as bindView does.
	 */
	public final void setShelfStatus ( String[] itemIds, int shelfState )
	{
		if ( itemIds == null || itemIds.length <= 0 ) {
			return;
		}
		boolean found = false;
		for ( String itemId : itemIds ) {
			for ( Product p : items ) {
				if ( p.productId.equalsIgnoreCase ( itemId ) ) {
					((ManagedItem) p).isOnline = (shelfState == 0) ? 0 : 1;
					found = true;
					break;
				}
			}
		}
		if ( found ) {
			notifyDataSetChanged ();
		}
		
	}
	/**
	 * Same as setShelfStatus but for isTop: a nonzero topState becomes 1, which bindView shows as
	 * the pinned title.
	 */
	public final void setTopStatus ( String[] itemIds, int topState )
	{
		if ( itemIds == null || itemIds.length <= 0 ) {
			return;
		}
		boolean found = false;
		for ( String itemId : itemIds ) {
			for ( Product p : items ) {
				if ( p.productId.equalsIgnoreCase ( itemId ) ) {
					((ManagedItem) p).isTop = (topState == 0) ? 0 : 1;
					found = true;
					break;
				}
			}
		}
		if ( found ) {
			notifyDataSetChanged ();
		}
		
	}
	
}
