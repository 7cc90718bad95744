/*
 * Gets a row's item and its chosen menu operation, numbered from one.
 */
package com.cyvilia.baikexing.adapter;

import com.cyvilia.baikexing.model.ManagedItem;

public interface ItemOptionListener
{
	void onItemOptionSelected ( ManagedItem item, int operation );
}
