package com.cyvilia.baikexing.adapter;

/**
 * Marker interface with no methods for adapter item types.
 */
public interface ItemMarker
{
	
}
