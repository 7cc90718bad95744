/*
 * Receives bitmaps from a merchandise adapter's image loader and shows each one only when
 * findHolder locates a holder for its item.
 */
package com.cyvilia.baikexing.adapter;

import android.graphics.Bitmap;

import com.cyvilia.baikexing.media.ImageItem;

final class MerchandiseImageCallback implements LoadListener {

	final BaseMerchandiseAdapter adapter;

	MerchandiseImageCallback(final BaseMerchandiseAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public final void onLoaded(ImageItem item, Bitmap bmp) {
		ImageHolder h = adapter.findHolder(item);
		if (h != null) {
			h.showBitmap(bmp);
		}
	}
}
