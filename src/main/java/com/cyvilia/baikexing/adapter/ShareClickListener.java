package com.cyvilia.baikexing.adapter;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.cyvilia.baikexing.ShareActivity;
import com.cyvilia.baikexing.account.Constants;
import com.cyvilia.baikexing.account.UserSettings;
import com.cyvilia.baikexing.model.ManagedItem;
import com.cyvilia.baikexing.utils.PriceFormatter;

import java.util.regex.Matcher;

/**
 * Fills the user's share template from the item and opens ShareActivity.
 */
final class ShareClickListener implements View.OnClickListener
{
	final ManagedItem item;
	final MerchandiseAdapter adapter;
	ShareClickListener ( MerchandiseAdapter adapter, ManagedItem item )
	{
		this.adapter = adapter;
		this.item = item;
	}
	@Override
	public final void onClick ( View v )
	{
		final ManagedItem m = item;
		final UserSettings settings = UserSettings.getInstance ();
		final String tpl = settings.getTemplate ();
		
		// Placeholder names match in any case, so {Title} and {TITLE} both work. A missing price
		// or coupon becomes empty text.
		final String text = tpl.replaceAll ( "\\{(?i)title\\}", Matcher.quoteReplacement ( m.title ) )
							.replaceAll( "\\{(?i)subtitle\\}", ( m.remark == null ) ? "" : Matcher.quoteReplacement ( m.remark ) )
							.replaceAll ( "\\{(?i)price\\}", ( m.price > 0 ) ? PriceFormatter.format ( m.price ) : "" )
							.replaceAll ( "\\{(?i)qhprice\\}", ( m.couponValue > 0 ) ? PriceFormatter.format ( m.price - m.couponValue ) : "" )
							.replaceAll ( "\\{(?i)cvalue\\}", ( m.couponValue > 0 ) ? PriceFormatter.format ( m.couponValue ) : "" )
							.replaceAll ( "\\{(?i)short_url\\}", Matcher.quoteReplacement ( m.shortUrl ) )
							.replaceAll ( "\\{(?i)tkpwd\\}", Matcher.quoteReplacement ( m.tkl ) )
							.replaceAll ( "\\{(?i)site\\}", Matcher.quoteReplacement ( Constants.SITE ) );
		final String[] imgArray = item.imageList;
		// An empty result opens nothing.
		if ( TextUtils.isEmpty ( text ) ) {
			return;
		}
		Intent intent = new Intent ( adapter.context, ShareActivity.class );
		intent.putExtra ( "ex_txt", text );
		intent.putExtra ( "ex_imgs", imgArray );
		intent.putExtra ( "ex_itemId", item.productId );
		adapter.context.startActivity ( intent );
	}
}
