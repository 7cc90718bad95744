/*
 * Loads the url extra in a WebView with JavaScript on and caching off, exposes an ActivityHolder
 * to page scripts as jxtaogou, and routes navigation through LoginWebViewClient. The result is
 * preset to RESULT_CANCELED carrying the task id, so leaving early reports that outcome. The
 * screen closes on resume whenever AccountStore.sEnabled is set.
 */
package com.cyvilia.baikexing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cyvilia.baikexing.account.AccountStore;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Pattern;

public class WebViewActivity extends Activity {
    /**
     * Case-insensitive prefix match for either scheme of this page address.
     */
    final static Pattern URL_PATTERN = Pattern.compile("^(http|https)://www.alimama.com/index.htm", Pattern.CASE_INSENSITIVE);

    /**
     * Task id from the task_id extra, 0 when absent, echoed back in the result intent.
     */
    protected int taskId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        Intent intent = getIntent();
        String taskUrl = intent.getStringExtra("url");
        taskId = intent.getIntExtra("task_id", 0);

        // 默认为失败
        intent = new Intent();
        intent.putExtra("task_id", taskId);
        // Set before any page loads, so every exit path returns at least this result.
        setResult(Activity.RESULT_CANCELED, intent);

        final WebView webView = (WebView) findViewById(R.id.wv_content);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.addJavascriptInterface(new ActivityHolder(this), "jxtaogou");
        webView.setWebViewClient(new LoginWebViewClient(this));
        webView.loadUrl(taskUrl);

        // The fill button gets the same WebView instance that the page loaded into.
        findViewById(R.id.btn_fill_form).setOnClickListener(new AutoFillClickListener(this, webView));
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
		if(AccountStore.sEnabled)
			finish();
	}
}
