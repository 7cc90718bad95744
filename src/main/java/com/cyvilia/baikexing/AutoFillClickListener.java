/*
 * On click, fills the page's username and password fields in a WebView with the values from
 * UserSettings and re-enables the submit button, by running a script built here.
 */
package com.cyvilia.baikexing;

import android.os.Build;
import android.view.View;
import android.webkit.WebView;

import com.cyvilia.baikexing.account.UserSettings;

final class AutoFillClickListener implements View.OnClickListener
{
	final WebViewActivity activity;
	final WebView webView;
	AutoFillClickListener ( WebViewActivity activity, WebView webView )
	{
		this.activity = activity;
		this.webView = webView;
	}
	/**
	 * 将保存的账号密码填入登录表单，并启用提交按钮
	 */
	@Override
	public final void onClick ( View v )
	{
		final UserSettings settings = UserSettings.getInstance ();
			
		StringBuilder sb = new StringBuilder ();
		sb.append ( "{ " );
		sb.append ( "var ctrl = $('#username')[0];" );
		sb.append ( "if (ctrl) { ctrl.value='" ).append ( escapeJs ( settings.getUsername () ) ).append ( "'; }" );
		sb.append ( "ctrl = $('#password')[0];" );
		sb.append ( "if (ctrl) { ctrl.value='" ).append ( escapeJs ( settings.getPassword () ) ).append ( "'; }" );
		sb.append ( "ctrl = $('#submit-btn');" );
		sb.append ( "if (ctrl) { ctrl.removeAttr('disabled'); }" );
		sb.append ( "}" );
		
		final String jsCode = sb.toString ();
		// evaluateJavascript exists from KITKAT on and hands the result to JsResultCallback; older
		// versions run the same code as a javascript: URL.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
			webView.evaluateJavascript ( jsCode, new JsResultCallback ( this ) );
		}else {
			webView.loadUrl ( "javascript:" + jsCode );
		}
	}
	// 转义后才能安全地放入单引号括起的 JS 字符串
	private static String escapeJs ( String value )
	{
		if ( value == null ) {
			return null;
		}
		// Backslashes are escaped first so the ones added in front of quotes and line breaks are
		// not doubled again; for example it's becomes it\'s, which stays inside the single-quoted
		// literal.
		return value.replace ( "\\", "\\\\" ).replace ( "'", "\\'" ).replace ( "\n", "\\n" ).replace ( "\r", "\\r" );
	}
}
