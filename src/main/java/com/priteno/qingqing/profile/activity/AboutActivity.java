/*
 * Shows a static about page: after injection it enables JavaScript and a UTF-8 default text
 * encoding on the injected WebView, then loads the bundled about.html asset, and the top back
 * button closes the screen.
 */
package com.priteno.qingqing.profile.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.priteno.core.ui.activity.BaseActivity;
import com.priteno.qingqing.R;
import com.valtano.xutils.ViewUtils;
import com.valtano.xutils.view.annotation.ContentView;
import com.valtano.xutils.view.annotation.ViewInject;
import com.valtano.xutils.view.annotation.event.OnClick;

@ContentView(R.layout.set_about_layout)
public class AboutActivity extends BaseActivity{
	
	@ViewInject(R.id.top_menu_back)
	private LinearLayout backBtn;
	
	@ViewInject(R.id.about_webview)
	private WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Injection has to run before webView is used below, or the field is still null.
		ViewUtils.inject(this);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultTextEncodingName("UTF-8");
		webView.setWebChromeClient(new WebChromeClient());
		webView.loadUrl("file:///android_asset/about.html");
	}
	
	@OnClick(R.id.top_menu_back)
	public void toBack(View v){
		finish();
	}
}
