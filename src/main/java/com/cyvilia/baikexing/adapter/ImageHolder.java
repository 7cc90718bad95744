/*
 * Wraps the ImageView of one item view and records which image item it shows and whether a bitmap
 * has really been set. bind resets the view to hidden for a new item. showBitmap or
 * showPlaceholder then makes it visible. isBoundTo lets a caller check that the shown bitmap
 * belongs to a given item.
 */
package com.cyvilia.baikexing.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.cyvilia.baikexing.R;
import com.cyvilia.baikexing.media.ImageItem;

public class ImageHolder implements View.OnClickListener
{
    protected ImageView imageView;
    protected boolean loaded = false;

    protected ImageItem item = null;

    private ItemMarker callback;

    public ImageHolder(View itemView)
    {
        imageView = (ImageView)itemView.findViewById(R.id.image_view);
        imageView.setOnClickListener(this);
    }

    public final boolean isBoundTo(ImageItem item)
    {
        // True only when showBitmap got a non-null bitmap since the last bind and the given item
        // equals the bound one.
        return loaded && this.item != null && this.item.equals(item);
    }

    // Binds the image item this view draws
    public final void bind(ImageItem item)
    {
        this.item = item;
        loaded = false;
        imageView.setVisibility(View.INVISIBLE);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    public final void showBitmap(Bitmap bmp)
    {
        imageView.setVisibility(View.VISIBLE);
        // A null bitmap still makes the view visible, but loaded stays false and whatever image
        // was set before stays in place.
        if (bmp != null)
        {
            imageView.setImageBitmap(bmp);
            loaded = true;
        }
    }

    public final void showPlaceholder()
    {
        imageView.setImageResource(R.drawable.empty_select_photo_list_icon);
        imageView.setVisibility(View.VISIBLE);
    }

    public final ImageItem getItem()
    {
        return item;
    }

    public final void setCallback(ItemMarker cb)
    {
        this.callback = cb;
    }

    @Override
    public void onClick(View v)
    {
    }
}
