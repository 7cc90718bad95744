/*
 * Watches a login WebView: after each page finishes loading, if its URL matches
 * WebViewActivity.URL_PATTERN, the cookies for that URL and for a fixed second site are parsed and
 * stored through Session. The activity then ends with RESULT_OK and its taskId as "task_id". Pages
 * whose URL does not match just load and nothing else happens.
 */
package com.cyvilia.baikexing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyvilia.baikexing.net.HttpClient;
import com.cyvilia.baikexing.net.Session;

import java.util.Map;
import java.util.regex.Matcher;

final class LoginWebViewClient extends WebViewClient
{
	final WebViewActivity activity;
	LoginWebViewClient ( WebViewActivity activity )
	{
		this.activity = activity;
	}
	@Override
	public final void onPageStarted ( WebView view, String url, Bitmap favicon )
	{
		super.onPageStarted ( view, url, favicon );
	}
	@Override
	public final void onPageFinished ( WebView view, String url )
	{
		super.onPageFinished ( view, url );
		CookieManager cm = CookieManager.getInstance ();
		Matcher m = WebViewActivity.URL_PATTERN.matcher ( url );
		// find accepts a match anywhere inside the URL, not only a match of the whole URL.
		if ( m.find () ) {
			Map<String, String> newCookies = HttpClient.parseCookies ( cm.getCookie ( url ) );
			Session.saveAlimamaCookies ( newCookies );
			
			Map<String, String> taobaoCookies = HttpClient.parseCookies ( cm.getCookie ( "http://www.taobao.com" ) );
			Session.setTaobaoCookies ( taobaoCookies );
			
			Intent intent = new Intent ();
			intent.putExtra ( "task_id", activity.taskId );
			activity.setResult ( Activity.RESULT_OK, intent );
			activity.finish ();
		}
	}	
}
