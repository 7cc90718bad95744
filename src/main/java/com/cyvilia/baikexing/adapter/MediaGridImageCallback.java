/*
 * Receives bitmaps from the grid's ImageLoader and shows each one only if its item's row is on
 * screen; off-screen items are left for getView to request again when bound.
 */
package com.cyvilia.baikexing.adapter;

import android.graphics.Bitmap;

import com.cyvilia.baikexing.media.ImageItem;

final class MediaGridImageCallback implements LoadListener {

	final MediaGridAdapter mediaGrid;
	MediaGridImageCallback(final MediaGridAdapter mediaGrid){
		this.mediaGrid = mediaGrid;
	}
	
	@Override
	public final void onLoaded(ImageItem item, Bitmap bmp) {
		CheckBoxViewHolder h = mediaGrid.findHolder(item);
		if (h != null) {
			h.showBitmap(bmp);
		}
	}
}
