/*
 * Gets the holder and new state when a user toggles its checkbox.
 */
package com.cyvilia.baikexing.adapter;

public interface CheckChangeListener
{
	void onCheckChanged ( CheckBoxViewHolder holder, boolean checked );
}
