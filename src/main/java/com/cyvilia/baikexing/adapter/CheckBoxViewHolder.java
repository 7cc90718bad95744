/*
 * Row holder whose checkbox reports user toggles to a CheckChangeListener and whose cover is shown
 * while checked.
 */
package com.cyvilia.baikexing.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.cyvilia.baikexing.R;

public final class CheckBoxViewHolder extends CoverViewHolder implements CompoundButton.OnCheckedChangeListener
{
	protected CheckBox checkBox;
	private CheckChangeListener listener;
	public CheckBoxViewHolder ( View itemView )
	{
		super ( itemView );
		checkBox = (CheckBox) itemView.findViewById ( R.id.check_icon );
	}
	public final void setChecked ( boolean checked )
	{
		// Detaching the listener first keeps this programmatic change, such as rebinding a
		// recycled row, from firing onCheckChanged; the holder is attached again right after.
		checkBox.setOnCheckedChangeListener ( null );
		checkBox.setChecked ( checked );
		checkBox.setOnCheckedChangeListener ( this );
		setCoverVisible ( checked ); 
	}
	public final void setCheckChangeListener ( CheckChangeListener listener )
	{
		this.listener = listener;
	}
	@Override
	public final void onCheckedChanged ( CompoundButton buttonView, boolean isChecked )
	{
		if ( listener != null ) {
			listener.onCheckChanged ( this, isChecked );
		}
	}
	
}
