/*
 * Decodes the file behind a CachedImage into a bitmap scaled toward the grid size and sets it on
 * the CachedImage. Decoded bitmaps are cached by file path, so another CachedImage for the same
 * path reuses the bitmap without decoding again.
 */
package com.cyvilia.baikexing.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import com.cyvilia.baikexing.R;
import com.cyvilia.baikexing.media.CachedImage;

import java.io.File;
import java.io.FileNotFoundException;

public final class BitmapLoader {
	private int gridSize;
	/**
	 * There is no sizeOf override, so each entry counts as one and the limit is 100 bitmaps of any
	 * pixel size.
	 */
	private LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(
			100);

	BitmapLoader(Context context) {
		Resources res = context.getResources();
		gridSize = res.getDimensionPixelSize(R.dimen.default_grid_size);
	}

	final void loadBitmap(CachedImage cachedImage) throws FileNotFoundException {
		// Locking the CachedImage stops two threads from decoding the same image. The second
		// caller finds it loaded and returns.
		synchronized (cachedImage) {
			try {
				if (cachedImage.isLoaded()) {
					return;
				}

				String filePath = cachedImage.getItem().path;
				Bitmap bitmap = bitmapCache.get(filePath);

				// The file must still exist even when the cache already holds its bitmap; a
				// missing file throws before any cached bitmap is handed out.
				File imageFile = new File(filePath);
				if (!imageFile.exists()) {
					throw new FileNotFoundException(filePath);
				}

				try {
					if (bitmap == null) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(filePath, options);
						int maxValue = Math
								.max(options.outWidth, options.outHeight);
						options.inJustDecodeBounds = false;
						// Example: a longest side of 1200 with a grid of 300 gives a sample size
						// of 4; a side smaller than the grid gives 0, which BitmapFactory treats
						// as 1.
						options.inSampleSize = maxValue / gridSize;
						bitmap = BitmapFactory.decodeFile(filePath, options);

						if (bitmap == null) {
							// A file that exists but fails to decode is deleted and reported as
							// not found.
							imageFile.delete();
							throw new FileNotFoundException(filePath);
						}

						bitmapCache.put(filePath, bitmap);
					}

					if (bitmap != null) {
						cachedImage.setBitmap(bitmap);
					}
				} catch (OutOfMemoryError e) {
					// After the cache is emptied the image stays unloaded, so a later call tries
					// the decode again.
					bitmapCache.evictAll();
				}

			} catch (FileNotFoundException e) {
				// Only a missing or undecodable file reaches the caller; other exceptions end the
				// call with the image left unloaded.
				throw e;
			} catch (Exception e) {
			}
		}
	}
}
