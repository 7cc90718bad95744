/*
 * Callback through which the loader hands over each decoded bitmap with its item.
 */
package com.cyvilia.baikexing.adapter;

import android.graphics.Bitmap;

import com.cyvilia.baikexing.media.ImageItem;

interface LoadListener
{
    void onLoaded(ImageItem item, Bitmap bmp);
}
