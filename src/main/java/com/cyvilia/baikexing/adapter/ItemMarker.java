package com.cyvilia.baikexing.adapter;

/**
 * The callback an ImageHolder keeps for clicks on its image. It has no methods, so a click does
 * nothing.
 */
public interface ItemMarker
{
	
}
