/*
 * Base holder that carries one public ImageHolder reference; its protected constructor limits
 * creation to subclasses and this package.
 */
package com.cyvilia.baikexing.adapter;

public class BaseViewHolder {
	public ImageHolder imageHolder;
	
	protected BaseViewHolder(){
		
	}
}
