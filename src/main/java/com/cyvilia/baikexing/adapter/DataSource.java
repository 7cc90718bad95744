/*
 * Supplies the loader's prefetch with an item count and an image item for each position.
 */
package com.cyvilia.baikexing.adapter;

import com.cyvilia.baikexing.media.ImageItem;

public interface DataSource
{
    public int count();

    public ImageItem getImageItem(int position);
}
