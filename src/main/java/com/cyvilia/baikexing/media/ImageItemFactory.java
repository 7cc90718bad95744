/*
 * Builds an ImageItem whose id is derived from the image URL, so the same URL always yields the
 * same id and cache path.
 */
package com.cyvilia.baikexing.media;

import android.content.Context;

import com.cyvilia.baikexing.ApplicationImpl;

import java.io.File;
import java.util.UUID;

/**
 * 由商品 id 和图片地址生成 ImageItem, 缓存文件放在应用的图片缓存目录.
 */
public final class ImageItemFactory {

    private ImageItemFactory() {
    }

    public static ImageItem create(String itemId, String url) {
        ImageItem item = new ImageItem();
        item.itemId = itemId;
        item.url = url;
        // The selection key is the raw URL, while the cache id is its hash.
        item.key = url;
        // A name-based UUID of the URL bytes in the platform charset; String.valueOf turns a null
        // URL into "null", so every null-URL item gets one shared id.
        item.id = UUID.nameUUIDFromBytes(String.valueOf(url).getBytes()).toString();
        Context context = ApplicationImpl.getAppContext();
        // External cache can be unavailable and return null, in which case the internal cache
        // directory is used.
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        // The path is the cache dir, then "images", then the id; the directory is not created
        // here.
        item.path = new File(new File(dir, "images"), item.id).getPath();
        return item;
    }
}
