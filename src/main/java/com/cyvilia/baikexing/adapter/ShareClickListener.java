/*
 * Builds share text from the user's template in UserSettings and the row's item, then opens
 * ShareActivity with that text, the item's image list and its product id.
 */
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
		final UserSettings settings = UserSettings.getInstance ();
		final String tpl = settings.getTemplate ();
		
		// Each placeholder name is matched ignoring case, so {Title} works too; quoteReplacement
		// keeps $ or \ in item values literal. Subtitle is blank without a remark, and the price
		// fields are blank when price or couponValue is not positive; qhprice is price minus
		// couponValue, e.g. 5000 and 1000 give 4000 before formatting.
		final String text = tpl.replaceAll ( "\\{(?i)title\\}", Matcher.quoteReplacement ( item.title ) )
							.replaceAll( "\\{(?i)subtitle\\}", ( item.remark == null ) ? "" : Matcher.quoteReplacement ( item.remark ) )
							.replaceAll ( "\\{(?i)price\\}", ( item.price > 0 ) ? PriceFormatter.format ( item.price ) : "" )
							.replaceAll ( "\\{(?i)qhprice\\}", ( item.couponValue > 0 ) ? PriceFormatter.format ( item.price - item.couponValue ) : "" )
							.replaceAll ( "\\{(?i)cvalue\\}", ( item.couponValue > 0 ) ? PriceFormatter.format ( item.couponValue ) : "" )
							.replaceAll ( "\\{(?i)short_url\\}", Matcher.quoteReplacement ( item.shortUrl ) )
							.replaceAll ( "\\{(?i)tkpwd\\}", Matcher.quoteReplacement ( item.tkl ) )
							.replaceAll ( "\\{(?i)site\\}", Matcher.quoteReplacement ( Constants.SITE ) );
		// An empty result, for example from an empty template, opens nothing.
		if ( TextUtils.isEmpty ( text ) ) {
			return;
		}
		Intent intent = new Intent ( adapter.context, ShareActivity.class );
		intent.putExtra ( "ex_txt", text );
		intent.putExtra ( "ex_imgs", item.imageList );
		intent.putExtra ( "ex_itemId", item.productId );
		adapter.context.startActivity ( intent );
	}
}
