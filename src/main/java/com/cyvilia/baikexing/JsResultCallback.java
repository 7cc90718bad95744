/*
 * Receives the script result of AutoFillClickListener's evaluateJavascript call and discards it,
 * keeping only its owning listener.
 */
package com.cyvilia.baikexing;

import android.webkit.ValueCallback;

final class JsResultCallback implements ValueCallback
{
	final AutoFillClickListener owner;
	JsResultCallback ( AutoFillClickListener owner )
	{
		this.owner = owner;
	}
	@Override
	public final void onReceiveValue ( Object value )
	{
	}
	
}
