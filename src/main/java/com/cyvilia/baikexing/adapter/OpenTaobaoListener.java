/*
 * Opens a product's item URL in a specific external app's detail activity, in a new task, but only
 * when that app's package is installed; otherwise the tap does nothing.
 */
package com.cyvilia.baikexing.adapter;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.cyvilia.baikexing.model.Product;
import com.cyvilia.baikexing.utils.AppUtils;

final class OpenTaobaoListener implements View.OnClickListener {

	final BaseMerchandiseAdapter adapter;
	final Product product;
	
	OpenTaobaoListener(final BaseMerchandiseAdapter adapter,final Product product){
		
		this.adapter = adapter;
		this.product = product;
	}
	
	@Override
	public final void onClick(View view) {

		// Any failure while checking or launching is swallowed, so the tap then has no visible
		// effect.
		try{
			if(AppUtils.isInstalled(adapter.context, "com.taobao.taobao")){
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(product.getItemUrl()));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setClassName("com.taobao.taobao", "com.taobao.tao.detail.activity.DetailActivity");
				adapter.context.startActivity(intent);			
			}	
		}catch(Exception e){
					
		}
	}

}
