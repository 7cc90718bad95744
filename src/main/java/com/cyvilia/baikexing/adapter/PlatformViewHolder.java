/*
 * Icon and name views of one share-platform row, cached as its tag.
 */
package com.cyvilia.baikexing.adapter;

import android.widget.ImageView;
import android.widget.TextView;

final class PlatformViewHolder
{
	ImageView iconView;
	TextView nameView;
}
