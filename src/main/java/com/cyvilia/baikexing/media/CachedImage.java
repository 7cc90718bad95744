/*
 * One cache entry pairs a fixed ImageItem with a bitmap that may arrive later on another thread.
 */
package com.cyvilia.baikexing.media;

import android.graphics.Bitmap;

/**
 * ImageLoader 中一张图片的缓存项, 解码后持有 Bitmap.
 */
public final class CachedImage {
    private final ImageItem item;
    private Bitmap bitmap;

    public CachedImage(ImageItem item) {
        this.item = item;
    }

    public ImageItem getItem() {
        return item;
    }

    public synchronized Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Getter, setter and isLoaded share the instance lock, so a bitmap set on one thread is seen
     * by readers on another; setting null makes the entry unloaded again.
     */
    public synchronized void setBitmap(Bitmap bmp) {
        bitmap = bmp;
    }

    public synchronized boolean isLoaded() {
        return bitmap != null;
    }
}
