/*
 * Image holder with an extra cover view whose clicks go to this holder's own click handling and
 * whose visibility can be toggled.
 */
package com.cyvilia.baikexing.adapter;

import android.view.View;

import com.cyvilia.baikexing.R;

public class CoverViewHolder extends ImageHolder {
	protected View coverView;

	public CoverViewHolder(View itemView)
	{
		super (itemView);

		coverView = itemView.findViewById (R.id.image_cover);
		coverView.setOnClickListener (this);
	}

	public final void setCoverVisible (boolean show)
	{
		if (coverView != null)
		{
			if (show)
			{
				coverView.setVisibility (View.VISIBLE);
			}
			else
			{
				// GONE also frees the cover's layout space.
				coverView.setVisibility (View.GONE);
			}
		}
	}
}
